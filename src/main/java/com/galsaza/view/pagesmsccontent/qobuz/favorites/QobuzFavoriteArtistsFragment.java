package com.galsaza.view.pagesmsccontent.qobuz.favorites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.SimilarArtistAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/** The favourites' artists tab: the user's favourite artists; a tap opens the artist. */
public class QobuzFavoriteArtistsFragment extends QobuzBaseFragment {
    private final Handler handler = new Handler();
    private List<QobuzItem> items = new ArrayList<QobuzItem>();
    private SimilarArtistAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_favorite_list, null);
            ListView list = (ListView) contentView.findViewById(R.id.vlist);
            adapter = new SimilarArtistAdapter(getActivity(), this);
            list.setAdapter(adapter);
            adapter.setOnItemClickListener(new SimilarArtistAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    SimilarArtistItem artist = (SimilarArtistItem) items.get(position);
                    ArtistFragment fragment = new ArtistFragment();
                    fragment.setArtist(artist.toAlbumInfo(artist));
                    replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
            });
        }
        load();
        return contentView;
    }

    private void load() {
        QobuzApi.getFavorites("artists", new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items = result;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FilterEvent && (((FilterEvent) data).getType() == QobuzEventType.Type_Delete_Artist
                || ((FilterEvent) data).getType() == QobuzEventType.Type_Delete_Artist)) {
            load();
        }
    }
}
