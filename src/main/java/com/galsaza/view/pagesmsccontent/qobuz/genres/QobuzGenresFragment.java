/*
 * Genre filter page for Qobuz: the view is built once, the genres are fetched through QobuzApi and
 * shown in a multiple-choice list whose ticks mirror each genre's selected flag. Ticking or
 * unticking updates that flag at once. Back closes the activity with nothing changed; confirm
 * writes the ticked genres out, posts a FilterEvent on the EventBus and closes the activity.
 */
package com.galsaza.view.pagesmsccontent.qobuz.genres;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.EventBus;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.favorites.QobuzFavoritesFragment;
import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The genre filter: the catalogue's genres, each ticked or not. Confirming keeps the ticked ids
 * (PlayerManager, read by the home lists' requests), hands the genres to the favourites and
 * purchases filters (QobuzFavoritesFragment.favoriteItems) and tells the page it came from: genre
 * type 3 the home page, 1 the favourites, 2 the purchases.
 */
public class QobuzGenresFragment extends QobuzBaseFragment {
    private final Handler handler = new Handler();
    /**
     * Left at 0 unless set, which confirm treats like 3: the home-page filter event.
     */
    private int genreType = 0;
    /**
     * Empty until the fetch returns, so confirming before then stores an empty id string and an
     * empty genre list.
     */
    private List<QobuzItem> genres = new ArrayList<QobuzItem>();
    private ListView genreList;

    public void setGenreType(int type) {
        genreType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_genres, null);
            ((TextView) contentView.findViewById(R.id.vtitle)).setText(StringResources.getString("qobuz_Genres"));
            genreList = (ListView) contentView.findViewById(R.id.vlist);
            genreList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list's checked state is read after the click has toggled it, so the flag
                    // follows what the row now shows.
                    genres.get(position).selected = genreList.isItemChecked(position);
                }
            });
            contentView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            ((Button) contentView.findViewById(R.id.vconfirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
            // Only on first creation; a reused view keeps the ticks the user set.
            loadGenres();
        }
        return contentView;
    }

    private void loadGenres() {
        QobuzApi.getGenres(new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGenres(items);
                    }
                });
            }
        });
    }

    private void showGenres(List<QobuzItem> items) {
        // The fetched items become the model; their selected flags, as returned, decide the
        // initial ticks.
        genres = items;
        List<String> names = new ArrayList<String>();
        for (QobuzItem genre : genres) {
            names.add(genre.name);
        }
        // Row positions match genre positions, which both the click listener and the tick loop
        // rely on.
        genreList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < genres.size(); i++) {
            genreList.setItemChecked(i, genres.get(i).selected);
        }
    }

    private void confirm() {
        StringBuilder ids = new StringBuilder();
        for (QobuzItem genre : genres) {
            if (genre.selected) {
                // Joins the ticked ids with commas and no leading comma: ticked ids 10 and 64, in
                // list order, give "10,64"; none ticked gives an empty string.
                ids.append(ids.length() == 0 ? "" : ",").append(genre.id);
            }
        }
        PlayerManager.getInstance().setSelectedGenreIds(ids.toString());
        PlayerManager.getInstance().setGenreList(genres);
        // The same list object is shared with the favourites page, so later changes to its flags
        // show there too.
        QobuzFavoritesFragment.favoriteItems = genres;
        // 1 picks the favourites event, 2 the purchases event, and any other value the home-page
        // event.
        QobuzEventType type = genreType == 1 ? QobuzEventType.Type_Favorites_Filter_Genres
                : genreType == 2 ? QobuzEventType.Type_Purchases_Filter_Genres : QobuzEventType.Type_MainPage_Filter_Genres;
        EventBus.getInstance().post(new FilterEvent(type));
        getActivity().finish();
    }
}
