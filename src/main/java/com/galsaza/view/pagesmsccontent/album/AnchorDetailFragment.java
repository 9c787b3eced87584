/*
 * Shows a paged list of albums for one anchor and lets the user open an album or a search screen.
 * Each album page is requested from AlbumApi with ten items per call. Each reply goes to
 * loadCallback, which appends it to tracks and pushes the whole list to the adapter. The loading,
 * hasMore and pageIndex fields share the paging state between loadTracks, the pull-to-refresh
 * listener and the callback. setMenuInfo must be called before the views are built and the first
 * load starts, because menuInfo is dereferenced without a null check.
 */
package com.galsaza.view.pagesmsccontent.album;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.ximalaya.AnchorListAdapter;
import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.api.ximalaya.XmlyItem;
import com.galsaza.api.ximalaya.AnchorInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.genre.BaseGenreFragment;
import com.galsaza.view.pagesmsccontent.ximalaya.XmlySearchFragment;

import java.util.ArrayList;
import java.util.List;

public class AnchorDetailFragment extends BaseGenreFragment {

    /**
     * Runs only the 15-second progress-dialog timeout. It is cleared before each new load and when
     * the view is destroyed.
     */
    Handler handler = new Handler();
    /**
     * Set in loadTracks and cleared by both callback paths, so at most one album request is
     * outstanding at a time.
     */
    private boolean loading = false;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;

    private AnchorInfo menuInfo = null;

    /**
     * Holds every album received so far. Each page is appended, so the adapter always gets the
     * full accumulated list.
     */
    private List<XmlyItem> tracks = new ArrayList();
    /**
     * True only when the most recent successful reply held at least one album. An error also sets
     * it to false.
     */
    private boolean hasMore = false;
    /**
     * One-based page number for the next request. It starts at page 1 and moves forward only in
     * onLoadMore.
     */
    private int pageIndex = 1;

    AnchorListAdapter adapter = null;

    View headerView;

    /**
     * Supplies the name used for the title and the id used in every album request.
     */
    public void setMenuInfo(AnchorInfo f) {
        menuInfo = f;
    }

    private Resources resources = null;

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_xmly_anchor_detail;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the progress indicator and starts the request for page 1.
        setProgressVisible(true);
        loadTracks();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshList();
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        // Throws if setMenuInfo was not called first.
        titleView.setText(menuInfo.name.toUpperCase());
        setEmptyText(rootView, WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
        initContentView(rootView);
        adapter = createAdapter();
        listView.setAdapter(adapter);
        // The empty layout stays hidden until a reply leaves the accumulated list empty.
        setEmptyLayoutShown(false);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XmlySearchFragment f = new XmlySearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
                FragmentUtils.attachFragment(getActivity(), AnchorDetailFragment.this);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout view) {
                refreshList();
                view.refreshCompleted();
                adapter.setScrolling(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout view) {
                // Advance to the next page only when the last page returned albums and no request
                // is in flight
                if (hasMore == true && !loading) {
                    // For example, if page 1 returned 10 albums, hasMore is true and the next pull
                    // requests page 2. After an empty reply or an error, the same page is
                    // requested again.
                    pageIndex++;
                }
                // Called even when the page did not advance; loadTracks ignores the call while a
                // request is in flight.
                loadTracks();
            }
        });

        listView.setOnScrollListener(new AbsScrollListener() {
            @Override
            public void handleScrollStateChanged(AbsListView view, int scrollState) {
                // Set on every state change: true while the list moves, false once it is idle.
                adapter.setScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    refreshList();
                }

            }

            @Override
            public void handleScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void loadItemImage(AbsListView view, int position) {
                try {
                    // Looks up the icon view tagged for this list position. It returns null when
                    // that row is not currently shown, and then no image is loaded.
                    ImageView iconView = PullRefreshFragment.findImageViewByTag(view, position, R.id.vicon);
                    if (iconView != null) {
                        // The position indexes the same tracks list that the adapter was given.
                        String path = tracks.get(position).coverUrl;
                        // Uses the adapter's default image both as the placeholder and on failure,
                        // keeps the memory cache and caches source data on disk.
                        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true).setPlaceHolderResId(adapter.getDefaultImageRes()).setErrorResId(adapter.getDefaultImageRes()).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                        GlideMgtUtil.loadStringRes(getContext(), iconView, path, config, null);
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending timeout so it does not run after the view is gone.
        stopLoading();
    }

    private void stopLoading() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);

    }

    private void refreshList() {

    }

    private void loadTracks() {
        if (loading == false) {
            loading = true;
            refreshList();
            WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
            // Clears an earlier timeout so only the one for the current request is pending.
            handler.removeCallbacksAndMessages(null);
            // Hide the progress dialog after 15 seconds in case no response arrives
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 15000);
            // Asks for up to ten albums of the current page; the reply arrives in loadCallback.
            AlbumApi.getAnchorAlbums(menuInfo.id, pageIndex, 10, loadCallback);
        }
    }

    /**
     * Both paths close the dialog, clear loading and finish the load-more gesture before touching
     * the list.
     */
    AlbumApi.AlbumApiCallback loadCallback = new AlbumApi.AlbumApiCallback() {
        @Override
        public void onSuccess(List<XmlyItem> o) {
            // The dialog is hidden as soon as a reply arrives. The 15-second runnable may still run
            // later and hide it a second time.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            finishLoadMore();
            showTracks(o);
            delayHideLoading();
        }

        @Override
        public void onError(Throwable e) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            // Stops page advancement, so the next load-more retries the page that failed.
            hasMore = false;
            finishLoadMore();
            try {
                AnchorListAdapter adapter = getAdapter();
                if (adapter == null) {
                    return;
                }
                // The empty layout is shown only when no album has been received at all; earlier
                // pages stay listed.
                if (tracks == null || tracks != null && tracks.size() <= 0) {
                    setEmptyLayoutShown(true);
                }
                adapter.setItems(tracks);
                adapter.notifyDataSetChanged();

            } finally {
                // Runs even when the early return above is taken.
                delayHideLoading();
            }
        }
    };

    private void showTracks(List<XmlyItem> tracks) {
        // hasMore depends only on this reply. For example, a reply of 3 albums sets it to true,
        // and an empty or null reply sets it to false.
        if (tracks == null || tracks.size() == 0) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        if (tracks != null && tracks.size() > 0) {
            this.tracks.addAll(tracks);
        }

        AnchorListAdapter adapter = getAdapter();
        List<XmlyItem> list = this.tracks;
        // This checks the accumulated list, not the reply, so an empty last page still leaves
        // earlier albums listed.
        if (list == null || list != null && list.size() <= 0) {
            setEmptyLayoutShown(true);
        }
        if (adapter != null) {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }

    private AnchorListAdapter createAdapter() {
        AnchorListAdapter adapter = new AnchorListAdapter(getActivity());
        adapter.setOnAnchorClickListener(new AnchorListAdapter.OnAnchorClickListener() {
            @Override
            public void onAnchorClick(int position, List<XmlyItem> allAlbums) {
                // Acts only while an adapter exists. The album is taken from the list the adapter
                // passes in, then its tracks fragment is added to the back stack.
                AnchorListAdapter adapter = getAdapter();
                if (adapter != null) {
                    XmlyItem info = allAlbums.get(position);

                    AlbumTracksFragment f = new AlbumTracksFragment();
                    f.setAlbum(info);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
                    FragmentUtils.attachFragment(getActivity(), AnchorDetailFragment.this);
                }
            }
        });
        return adapter;
    }

    /**
     * Returns the adapter built in initPageViews, or null before that.
     */
    private AnchorListAdapter getAdapter() {
        return adapter;
    }
}
