/*
 * Shows the playlist categories fetched from TidalApi in a single-group list and opens a
 * TracksFragment for the one tapped. createView inflates or reuses the page view, then
 * initPageViews, bindPageListeners and finishPageSetup run in that order. Once the activity
 * exists, loadPlaylistCategories shows a progress dialog, arms a 15-second dismissal and posts the
 * request. playlistsCallback stores the result in playlists, wraps it in one CategoryGroup and
 * posts it to the adapter through handler. The click listener indexes playlists by adapter
 * position, so the stored list and the group the adapter shows must stay the same list.
 */
package com.galsaza.view.pagesmsccontent.tidal.playlists;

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
import com.galsaza.adapter.tidal.GenreListAdapter;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.CategoryGroup;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlaylistsFragment extends TidalRefreshFragment implements Observer {
   
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the callbacks post adapter
     * and dialog work through it, and the load timeout is scheduled on it.
     */
    private Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Set only by a non-empty result in playlistsCallback; an empty or failed reload keeps the
     * previous list, which the adapter also still shows.
     */
    private List<TidalCategory> playlists = null;
    
    private ListView playlistListView = null;
    private GenreListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageContentView outlives view recreation. A reused view must be detached from its old
        // parent before it is returned, because Android refuses to add a view that already has a
        // parent.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_playlists_main, null);
        } else {
            if (pageContentView.getParent() != null) {
                ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
            }
        }
        // Order matters: initPageViews assigns the buttons and the adapter that bindPageListeners
        // dereferences.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPlaylistCategories();
    }
    
    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button)pageContentView.findViewById(R.id.vback);
        titleView = (TextView)pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button)pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        playlistListView = (ListView)pageContentView.findViewById(R.id.vlist);
        titleView.setText(StringResources.getString("tidal_Playlists").toUpperCase());
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        // Hidden until a load finishes; only the callbacks show it, and only when there is nothing
        // to display.
        setEmptyLayoutShown(false);
        adapter = new GenreListAdapter(getActivity());
        playlistListView.setAdapter(adapter);
    }
    
    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        adapter.setPlaylistClickListener(new GenreListAdapter.PlaylistClickListener() {
            @Override
            public void onPlaylistClick(int position, String categoryKey) {
                TracksFragment mTracks = new TracksFragment();
                new TidalCategory();
                // The category comes from playlists at the adapter position, and categoryKey comes
                // from the adapter; setCategory runs before the fragment is added because
                // TracksFragment builds its title from the name when its view is created.
                mTracks.setCategory(TidalCategory.copyOf(playlists.get(position)), categoryKey);
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, mTracks, true);
                FragmentUtils.attachFragment(getActivity(), PlaylistsFragment.this);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        loadDeezerOptions();
    }

    private void loadDeezerOptions() {
    }

    private void loadPlaylistCategories() {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
        // Dismiss the loading dialog in case the request never returns
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);
        setEmptyLayoutShown(false);
        // Posting defers the request to a later pass of the handler's looper, after the dialog and
        // empty-state changes above have been applied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TidalApi.getPlaylistCategories("320x320", playlistsCallback);
            }
        });
    }
    
    TidalApi.DiscoveryCallback playlistsCallback = new TidalApi.DiscoveryCallback() {
        @Override
        public void onSuccess(List<TidalCategory> value) {
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return;
            }
            // A null or empty result dismisses the dialog at once and shows the empty layout;
            // playlists and the adapter keep whatever they held before.
            if (value == null || value.size() <= 0) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                setEmptyLayoutShown(true);
                return;
            }
            setEmptyLayoutShown(false);
            playlists = value;
            List<CategoryGroup> categories = new ArrayList<CategoryGroup>();
            // playlists was just set to a non-empty list, so exactly one group is built: for 12
            // categories, a group of type -1 named "playlists" with 12 items, whose positions 0 to
            // 11 match the indices of playlists.
            if (playlists != null) {
                CategoryGroup mCategoryGroup = new CategoryGroup();
                mCategoryGroup.type = -1;
                mCategoryGroup.name = "playlists";
                mCategoryGroup.items.addAll(playlists);
                categories.add(mCategoryGroup);
            }
            showPlaylists(categories);
        }
        @Override
        public void onError(Throwable e) {
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return;
            }
            // The empty layout is shown only when the adapter has no groups, so a list from an
            // earlier successful load stays visible after a failed reload.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (adapter != null) {
                        if (adapter.getGroups() == null || adapter.getGroups().size() <= 0) {
                            setEmptyLayoutShown(true);
                        } else {
                            setEmptyLayoutShown(false);
                        }
                    }
                }
            });
        }
    };

    /**
     * The dialog is dismissed in the same posted runnable as the adapter update, so it stays up
     * until the list has been populated.
     */
    private void showPlaylists(final List<CategoryGroup> categories) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setGroups(categories);
                    adapter.notifyDataSetChanged();
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity against the fields that initPageViews assigned, so the
            // listener only acts for this page's own two buttons.
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment mSearch = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, mSearch, true);
                FragmentUtils.attachFragment(getActivity(), PlaylistsFragment.this);
            }
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }

}
