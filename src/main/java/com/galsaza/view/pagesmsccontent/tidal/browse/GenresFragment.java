/*
 * A top-level page that loads every genre once the activity exists, shows them as one group in a
 * GenreListAdapter, and opens a TidalGenreFragment for the genre the user taps. createView sets up
 * views and listeners, and onActivityCreated calls loadGenres, which shows a progress dialog with
 * a 15-second fallback and then posts the API request. genresCallback stores the reply in genres,
 * which the item click listener reads by position, and setGenreItems passes the grouped list to
 * the adapter on the handler.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.tidal.GenreListAdapter;
import com.galsaza.model.tidal.CategoryGroup;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.BackNavigator;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GenresFragment extends TidalRefreshFragment implements Observer {
    private Button backButton = null;
    private Button moreButton = null;

    private TextView titleView = null;

    private Handler handler = new Handler();

    private Resources resources = null;

    /**
     * Set by a successful, non-empty reply. The click listener uses the adapter position directly
     * as an index into this list.
     */
    private List<TidalCategory> genres = null;

    private ListView genreListView = null;
    private GenreListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. A kept view still attached to an old
        // parent is detached first, because a view can't be added while it has a parent.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_genres_main, null);
        } else {
            if (pageContentView.getParent() != null) ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
        }

        initPageViews();

        bindPageListeners();

        finishPageSetup();

        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs on each activity creation, so a recreated view fetches the genres again.
        loadGenres();
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(pageContentView);

        genreListView = (ListView) pageContentView.findViewById(R.id.vlist);

        titleView.setText(StringResources.getString("tidal_Genres").toUpperCase());
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        adapter = new GenreListAdapter(getActivity());
        genreListView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        adapter.setOnItemClickListener(new GenreListAdapter.PlaylistClickListener() {
            @Override
            public void onItemClick(int position, String url) {
                TidalGenreFragment fragment = new TidalGenreFragment();

                TidalCategory category = new TidalCategory();
                // The child page gets a copy made by TidalCategory.copy, not the stored instance.
                category = TidalCategory.copy(genres.get(position));

                fragment.setGenre(category);
                // The child page goes into R.id.vfrag and this page is only hidden, so its view
                // and loaded list are still there when the user goes back.
                BackNavigator.addFragment(getActivity(), R.id.vfrag, fragment, true);
                BackNavigator.hideFragment(getActivity(), GenresFragment.this);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }

    @Override
    public void finishPageSetup() {
        loadDeezerOptions();
    }

    private void loadDeezerOptions() {
    }

    private void loadGenres() {
        WAApplication.instance.showProgressDialog(this.getActivity(), true, StringResources.getString("tidal_Loading____"));

        // Hides the dialog after 15 seconds as a fallback. It is not cancelled on success, so it
        // still runs after a fast reply.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);

        setEmptyLayoutShown(false);

        // The request is posted instead of called directly, so it starts on a later pass of the
        // main loop, after the empty layout has been hidden.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TidalApi.loadGenres("220x146", genresCallback);
            }
        });
    }

    TidalApi.DiscoveryCallback genresCallback = new TidalApi.DiscoveryCallback() {
        @Override
        public void onSuccess(List<TidalCategory> categories) {
            if (handler != null) {
                // For a non-empty reply, the dialog is hidden by setGenreItems after the adapter
                // has been updated. An empty or null reply hides the dialog here and shows the
                // empty message.
                if (categories != null && categories.size() > 0) {
                    setEmptyLayoutShown(false);
                    genres = categories;

                    // All genres go into a single group
                    List<CategoryGroup> categoryGroups = new ArrayList<>();
                    if (genres != null) {
                        // All genres go into one group with id -1 and name "genres", in the order
                        // the API returned them.
                        CategoryGroup group = new CategoryGroup();
                        group.id = -1;
                        group.name = "genres";
                        group.items.addAll(genres);
                        categoryGroups.add(group);
                    }
                    setGenreItems(categoryGroups);
                } else {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    setEmptyLayoutShown(true);
                }
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // The empty message appears only if the adapter has no data yet, so a failed reload
            // keeps an earlier list visible.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);

                        if (adapter != null) {
                            if (adapter.getData() != null && adapter.getData().size() > 0) {
                                setEmptyLayoutShown(false);
                            } else {
                                setEmptyLayoutShown(true);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Posts to the handler so the adapter update and the dialog dismissal run together on the main
     * thread.
     */
    private void setGenreItems(final List<CategoryGroup> itemMap) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(itemMap);
                    adapter.notifyDataSetChanged();
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }
    }

    /**
     * Back uses BackNavigator.goBack. More opens a TidalSearchFragment in R.id.vfrag and hides
     * this page instead of removing it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                BackNavigator.goBack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment searchFragment = new TidalSearchFragment();
                BackNavigator.addFragment(getActivity(), R.id.vfrag, searchFragment, true);
                BackNavigator.hideFragment(getActivity(), GenresFragment.this);
            }
        }
    };
}
