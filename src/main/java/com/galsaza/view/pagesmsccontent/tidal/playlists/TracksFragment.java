/*
 * Lists the tracks of one category, loading 50 at a time from a running offset and appending each
 * page to the list already shown. A caller must pass the category through setCategory before the
 * view exists; onActivityCreated then requests the first page. tracksCallback adds each page to
 * tracks, advances trackCount, which is the next offset, and posts the whole list to TrackAdapter
 * through handler. The loading flag blocks overlapping requests until a callback or finishLoading
 * clears it. Tapping a track opens TidalTracksDetailFragment, and a hide event makes update post
 * the adapter's current list to it again.
 */
package com.galsaza.view.pagesmsccontent.tidal.playlists;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackAdapter;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TracksFragment extends TidalRefreshFragment implements Observer {
   
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    /**
     * Kept in a field so loadTracks can remove it before posting it again; each load restarts a
     * 20-second window after which the dialog is dismissed.
     */
    private Runnable dismissTimeout = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };
    
    private TrackAdapter trackAdapter = null;

    private String categoryName = "";
    private String categoryKey = "";
    private TidalCategory category = null;
    
    private Resources resources = null;
    
    /**
     * Accumulated tracks: the first non-empty page's list object is stored as it is, and later
     * pages are appended to that same list.
     */
    private List<MusicItem> tracks = null;
    
    /**
     * True from the start of a request until tracksCallback, onError or finishLoading clears it;
     * while set, loadTracks returns at once.
     */
    private boolean loading = false;
    /**
     * Offset reported with the most recent non-empty page; it is compared with trackCount to
     * decide whether to stop requesting.
     */
    private int lastOffset = 0;
    /**
     * Total tracks received so far, also used as the next request offset: after two full pages of
     * 50 it is 100, so the next request starts at 100.
     */
    private int trackCount = 0;
    private int unusedCounter1 = 0;
    private int unusedCounter2 = 0;
    private int unusedCounter3 = 0;
    private int unusedCounter4 = 0;
    
    /**
     * Must be called before the view is created, because initPageViews builds the title from
     * categoryName. A null category is ignored, leaving any previous values, and then
     * onActivityCreated shows the empty layout.
     */
    public void setCategory(TidalCategory category, String categoryKey) {
        if (category != null) {
            this.category = category;
            this.categoryName = category.name;
            this.categoryKey = categoryKey;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_playlists_listview_tracks, null);
        } else {
            if (pageContentView.getParent() != null) {
                ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
            }
        }
        // Order matters: initPageViews creates the buttons and trackAdapter that bindPageListeners
        // uses.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // trackCount starts at 0, so the first request begins at offset 0; without a category no
        // request is made and only the empty layout shows.
        if (category != null) {
            loadTracks(category.path, categoryKey, trackCount);
        } else {
            setEmptyLayoutShown(true);
        }
        
    }
    
    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button)pageContentView.findViewById(R.id.vback);
        titleView = (TextView)pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button)pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        initContentView(pageContentView);
        // categoryName defaults to "", so the title is blank if setCategory was never called.
        titleView.setText(categoryName.toUpperCase());
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);
        trackAdapter = new TrackAdapter(getActivity());
        listView.setAdapter(trackAdapter);
    }
    
    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                if(pullToRefreshLayout != null) {
                    // Pull-down refresh is closed at once and reloads nothing; new data comes only
                    // through load-more.
                    pullToRefreshLayout.refreshCompleted(); 
                }
                if (trackAdapter == null) {
                }
            }
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The load-more indicator is closed before the request, because loadTracks shows
                // its own dialog and does nothing while a load is in progress.
                pullToRefreshLayout.loadmoreCompleted();
                if (category == null) {
                    return;
                }
                loadTracks(category.path, categoryKey, trackCount);
            }
        });
        trackAdapter.setTrackClickListener(new TrackAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                // position indexes the adapter's list, which is the one last passed in through
                // showTracks.
                MusicItem mTrack = trackAdapter.getTracks().get(position);
                if (trackAdapter != null) {
                    TidalTracksDetailFragment mTrackDetailFragment = new TidalTracksDetailFragment();
                    // categoryKey, received from PlaylistsFragment, is passed along with the
                    // track.
                    mTrackDetailFragment.setItemAndType(mTrack, categoryKey);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, mTrackDetailFragment, true);
                    FragmentUtils.attachFragment(getActivity(), TracksFragment.this);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        loadDeezerOptions();
    }

    private void loadDeezerOptions() {
    }
    
    TidalApi.TidalListCallback tracksCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onTracksLoaded(String categoryKey, int offset, List<MusicItem> tracks) {
            // The dialog is dismissed on the callback's own thread without posting, and
            // dismissTimeout is left scheduled.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            TracksFragment.this.loading = false;
            finishLoadMore();
            if (handler == null) {
                return;
            }
            // An empty page changes neither counter; the empty layout appears only if nothing was
            // loaded before, so reaching the end leaves the list as it is.
            if (tracks == null || tracks.size() <= 0) {
                if (TracksFragment.this.tracks == null || TracksFragment.this.tracks.size() <= 0) {
                    setEmptyLayoutShown(true);
                }
                return;
            }
            setEmptyLayoutShown(false);
            // With a first page at offset 0 holding 50 tracks, lastOffset becomes 0 and trackCount
            // 50; a second page at offset 50 with 50 tracks gives 50 and 100.
            lastOffset = offset;
            trackCount = trackCount + tracks.size();
            if (TracksFragment.this.tracks == null) {
                TracksFragment.this.tracks = tracks;
            } else {
                TracksFragment.this.tracks.addAll(tracks);
            }
            // The same accumulated list is passed each time, so the adapter always receives every
            // page loaded so far.
            showTracks(TracksFragment.this.tracks);
        }
        @Override
        public void onError(Throwable e) {
            loading = false;
            finishLoadMore();
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (trackAdapter != null) {
                        if (trackAdapter.getTracks() == null || trackAdapter.getTracks().size() <= 0) {
                            setEmptyLayoutShown(true);
                        } else {
                            setEmptyLayoutShown(false);
                        }
                    }
                }
            });
        }
    };
    
    private void loadTracks(final String category, final String categoryKey, final int index) {
        if (loading) {
            return;
        }
        loading = true;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
        // Dismiss the loading dialog in case the request never returns
        handler.removeCallbacks(dismissTimeout);
        handler.postDelayed(dismissTimeout, 20000);
        setEmptyLayoutShown(false);
        // Every track has already been loaded
        if ((lastOffset == trackCount) && (lastOffset != 0)) {
            finishLoading();
            return;
        }
        // The page size of 50 and the trackCount offset passed in as index decide how far each
        // page advances; the other literal arguments are passed as given.
        TidalApi.getCategoryTracks("moods", category, categoryKey, "320x214", index, 50, tracksCallback);
    }
    
    private void finishLoading() {    
        if (handler == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            finishLoadMore();
            return;
        }
        // removeCallbacksAndMessages(null) drops every pending runnable on handler, including
        // dismissTimeout and any showTracks update still queued, before the reset is posted.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                TracksFragment.this.loading = false;
                finishLoadMore();
            }
        });
    }

    /**
     * Adapter updates go through handler so they run on its looper whatever thread delivered the
     * callback.
     */
    private void showTracks(final List<MusicItem> tracks) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackAdapter.setTracks(tracks);
                    trackAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment mSearch = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, mSearch, true);
                FragmentUtils.attachFragment(getActivity(), TracksFragment.this);
            }
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent)data;
            FragmentEventType type = event.getType();
            // On a hide event, the adapter's own list is set again and redrawn; nothing happens
            // when it is null or empty.
            if (type == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (trackAdapter != null) {
                    List<MusicItem> tracks = trackAdapter.getTracks();
                    if (tracks != null && tracks.size() > 0) {
                        showTracks(tracks);
                    }
                }
            }
        }
    }
}
