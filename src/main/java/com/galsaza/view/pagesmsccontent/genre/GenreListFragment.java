/*
 * Shows one category's content in two tabs that share a single list adapter. One tab lists the
 * category's genres, fetched in one request; the other lists anchors, fetched in pages of 50. The
 * shared mode field decides which list the adapter shows, which list cover images are read from,
 * and which fragment a tap opens. Each fetch callback adds results to its own list, but pushes
 * that list to the adapter only when its tab is the current mode, so a late reply never replaces
 * the other tab's rows. setCategory must be called before the views are built, because the title
 * and both requests read category.
 */
package com.galsaza.view.pagesmsccontent.genre;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.ximalaya.ClassifyAdapter;
import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.api.ximalaya.AnchorInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.album.AnchorDetailFragment;
import com.galsaza.view.pagesmsccontent.ximalaya.XmlySearchFragment;
import com.galsaza.view.pagesmsccontent.ximalayaanchor.XmlyGenreAlbumFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * rootView, listView and refreshLayout are not declared here, so they are inherited and must be
 * set up by the base class before initPageViews uses them.
 */
public class GenreListFragment extends BaseGenreFragment {

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    /**
     * Supplies the id sent with every fetch and the upper-cased title; a null category makes
     * onActivityCreated and initPageViews throw.
     */
    AnchorInfo category = null;
    /**
     * Guards the genre fetch; both firstPageCallback outcomes reset it.
     */
    private boolean loading = false;
    /**
     * Guards the anchor fetch; both pagedCallback outcomes reset it.
     */
    private boolean loadingAlbums = false;
    ClassifyAdapter adapter;
    private RadioGroup tabGroup = null;
    private RadioButton genreButton = null;
    private RadioButton anchorButton = null;
    private LinearLayout tabLayout;
    // 0 = genre tab, 1 = anchor tab
    private int mode = 0;
    /**
     * After onActivityCreated this holds the "all" entry first, with fetched genres appended after
     * it.
     */
    private List<AnchorInfo> genres = new ArrayList<>();
    /**
     * Grows with every non-empty anchor page and is never cleared here, so pages accumulate in
     * order.
     */
    private List<AnchorInfo> albums = new ArrayList<>();
    private boolean reserved = false;
    /**
     * True when the last anchor page returned at least one item, false after an empty page or an
     * error; onLoadMore only advances page while it is true.
     */
    private boolean hasMore = false;
    private int reservedPage = 1;

    public void setCategory(AnchorInfo category) {
        this.category = category;
    }

    @Override
    public void onCreate(Bundle states) {
        super.onCreate(states);
        // Unregisters this fragment from both observables right after the base setup, so it gets
        // no device or update notifications from them.
        CurrentDeviceStore.getInstance().deleteObserver(this);
        UpdateNotifier.getInstance().deleteObserver(this);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_xmly_classify;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setProgressVisible(true);
        if (allItem == null) {
            allItem = new AnchorInfo();
        }
        // The "all" entry carries the category's own id rather than a genre id.
        allItem.id = category.id;
        allItem.title = WAApplication.instance.getResources().getString(R.string.txt_xmly_genre_all);
        allItem.isAllItem = true;
        // Added before the fetch starts, so fetched genres land after it. The callbacks' empty
        // checks also count it: a fetch that returns nothing leaves one row, so the genre tab
        // still shows content instead of the empty message.
        genres.add(allItem);
        loadGenres();
    }

    @Override
    public void onResume() {
        super.onResume();
        clearPending();
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        tabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        genreButton = (RadioButton) rootView.findViewById(R.id.radio_song);
        anchorButton = (RadioButton) rootView.findViewById(R.id.radio_album);
        genreButton.setText(WAApplication.instance.getResources().getString(R.string.txt_xmly_genre));
        anchorButton.setText(WAApplication.instance.getResources().getString(R.string.txt_xmly_anchor));

        // Throws if the category has no title.
        titleView.setText(category.title.toUpperCase());
        setEmptyText(rootView, WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
        setEmptyLayoutShown(false);

        initContentView(rootView);
        // The adapter can only be attached once initContentView has set up listView.
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the search page in the vfrag container, then passes this fragment to
                // attachFragment.
                XmlySearchFragment frag = new XmlySearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentUtils.attachFragment(getActivity(), GenreListFragment.this);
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
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A pull-down closes the indicator at once and fetches nothing; it only resets the
                // adapter's scrolling flag.
                pullToRefreshLayout.refreshCompleted();
                clearPending();
                adapter.setScrolling(false);
            }

            // Only the anchor tab pages. The page number advances only when the last page returned
            // items and no page request is in flight; otherwise the same page is requested again.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (1 == mode) {
                    if (hasMore && !loadingAlbums) {
                        // Example: page 1 returned 50 items, so hasMore is true and page 2 is
                        // requested. If page 2 comes back empty, hasMore turns false, and the next
                        // pull asks for page 2 again rather than page 3.
                        ++page;
                    }
                    loadAlbums();
                } else if (mode == 0) {
                    // The genre list is not paged, so the load-more indicator is closed straight
                    // away.
                    finishLoadMore();
                }
            }
        });
        listView.setOnScrollListener(new AbsScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter is told whether a scroll is under way; it is also reset when a tab
                // changes or the list is pulled down.
                adapter.setScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    clearPending();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void loadItemImage(AbsListView visibleView, int pos) {
                try {
                    // Returns null when no visible row carries this position's tag, and nothing is
                    // loaded then.
                    ImageView icon = PullRefreshFragment.findImageViewByTag(visibleView, pos, R.id.vicon);
                    if (icon == null) {
                        return;
                    }
                    String coverUrl = "";
                    if (mode == 1) {
                        // The list is picked by the current mode and indexed by the row position;
                        // any exception, such as an index beyond the list, is caught below and the
                        // icon is left as it is.
                        coverUrl = albums.get(pos).coverUrl;
                    } else if (mode == 0) {
                        coverUrl = genres.get(pos).coverUrl;
                    }
                    // Covers are decoded at the px80 square size of the icon rather than at full
                    // size.
                    int size = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);

                    ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(size, size);

                    // Starts from the shared default config; the adapter's placeholder is used
                    // both while loading and on error.
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false)
                            .setAsBitmap(true)
                            .setPlaceHolderResId(adapter.getPlaceholderResId())
                            .setErrorResId(adapter.getPlaceholderResId())
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(overrideSize)
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), icon, coverUrl, config, null);

                } catch (Exception e) {

                }
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                clearPending();
                adapter.setScrolling(false);
                // A tab that already has items redisplays its cached list; only an empty tab
                // triggers a fetch. Because the "all" entry is always present after
                // onActivityCreated, the genre tab normally reuses its cache.
                if (checkedId == genreButton.getId()) {
                    mode = 0;
                    if (genres != null && genres.size() > 0) {
                        showItems(mode, genres);
                    } else {
                        loadGenres();
                    }
                } else if (checkedId == anchorButton.getId()) {
                    mode = 1;
                    if (albums != null && albums.size() > 0) {
                        showItems(mode, albums);
                    } else {
                        loadAlbums();
                    }
                }
                // Moves the highlight drawable to the newly selected tab.
                updateTabBackground(mode);
            }
        });
    }

    /**
     * One-based page number for the anchor fetch; it changes only in onLoadMore.
     */
    int page = 1;

    Handler handler = new Handler();

    private void clearPending() {

    }

    /**
     * Receives anchor pages; a successful page is merged by appendAlbums, which also decides
     * hasMore.
     */
    AlbumApi.ListCallback pagedCallback = new AlbumApi.ListCallback() {
        @Override
        public void onSuccess(List<AnchorInfo> result) {
            loadingAlbums = false;
            finishLoadMore();
            appendAlbums(result);
            delayHideLoading();
        }

        @Override
        public void onError(Throwable e) {
            loadingAlbums = false;
            // A failure stops paging, so the next load-more retries the same page number.
            hasMore = false;
            finishLoadMore();
            try {
                ClassifyAdapter adapter = getAdapter();
                if (adapter == null || mode != 1) {
                    return;
                }
                // On failure the albums already loaded are kept on screen; only when none exist is
                // the empty message shown.
                if (albums == null || albums.size() <= 0) {
                    // The empty message is only shown when no anchors exist yet; otherwise the
                    // rows already loaded stay on screen.
                    setEmptyLayoutShown(true);
                }
                if (adapter != null) {
                    adapter.setMode(1);
                    adapter.setItems(albums);
                    adapter.notifyDataSetChanged();
                }
            } finally {
                delayHideLoading();
            }
        }
    };

    /**
     * Receives the single genre request started by loadGenres.
     */
    AlbumApi.ListCallback firstPageCallback = new AlbumApi.ListCallback() {
        @Override
        public void onSuccess(List<AnchorInfo> result) {
            loading = false;
            finishLoadMore();
            try {
                ClassifyAdapter adapter = getAdapter();
                if (adapter == null) {
                    // With no adapter there is nowhere to show rows, so only the empty message is
                    // shown.
                    setEmptyLayoutShown(true);
                } else {
                    // Example: an empty result with genres holding just the "all" entry still
                    // passes, so one row is shown.
                    if ((result != null && result.size() > 0) || (genres != null && genres.size() > 0)) {
                        setEmptyLayoutShown(false);
                        if (result != null) {
                            genres.addAll(result);
                        }
                        // Genres are appended even when the anchor tab is showing; they appear
                        // when the user switches back, because the tab switch redisplays the
                        // cached list.
                        if (mode == 0) {
                            adapter.setMode(0);
                            adapter.setItems(genres);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        setEmptyLayoutShown(true);
                    }
                }
            } finally {
                delayHideLoading();
            }
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            loading = false;
            finishLoadMore();
            try {
                ClassifyAdapter adapter = getAdapter();
                if (adapter == null || mode != 0) {
                    return;
                }
                if (genres == null || genres.size() <= 0) {
                    setEmptyLayoutShown(true);
                }
                if (adapter != null) {
                    adapter.setMode(0);
                    adapter.setItems(genres);
                    adapter.notifyDataSetChanged();
                }
            } finally {
                delayHideLoading();
            }
        }
    };

    /**
     * Genres and albums each have their own loading flag, so while a request is in flight any
     * further load call of the same kind is dropped, not queued.
     */
    private void loadGenres() {
        if (loading) {
            return;
        }
        loading = true;
        clearPending();
        // Each fetch shows a progress dialog; every callback outcome calls delayHideLoading in a
        // finally block.
        WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
        // The two-argument fetch is used for genres, so there is no page or size here.
        AlbumApi.fetchAlbums(category.id, firstPageCallback);
    }

    private void loadAlbums() {
        // The empty message is hidden before the guard, so even a call that is dropped clears it.
        setEmptyLayoutShown(false);
        if (loadingAlbums) {
            return;
        }
        loadingAlbums = true;
        clearPending();
        WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
        // Requests the current page with 50 items per page; onLoadMore moves the page number.
        AlbumApi.fetchAlbums(category.id, page, 50, pagedCallback);
    }

    private void showItems(int mode, List<AnchorInfo> items) {
        ClassifyAdapter adapter = getAdapter();
        if (adapter == null) {
            setEmptyLayoutShown(true);
        } else {
            // The list is null or has no items exactly when the empty message is shown; the rows
            // are still replaced either way.
            if (items != null && (items == null || items.size() > 0)) {
                setEmptyLayoutShown(false);
            } else {
                setEmptyLayoutShown(true);
            }
            adapter.setMode(mode);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private void appendAlbums(List<AnchorInfo> albums) {
        // hasMore depends only on this page: any item sets it, while an empty or null page clears
        // it.
        if (albums == null || albums.size() == 0) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        if (albums != null && albums.size() > 0) {
            this.albums.addAll(albums);
        }
        // Kept for the anchor tab; the genre tab's list is not replaced.
        if (mode != 1) {
            return;
        }
        ClassifyAdapter adapter = getAdapter();
        List<AnchorInfo> items = this.albums;
        // The empty message appears only when no page has yielded any anchor.
        if (items == null || (items != null && items.size() <= 0)) {
            setEmptyLayoutShown(true);
        }
        if (adapter != null) {
            adapter.setMode(1);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    private Resources resources = null;

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        // Tab strip and radio group are transparent, and the tab text colours switch between
        // inactive gray and the active accent.
        tabLayout.setBackgroundColor(resources.getColor(R.color.transparent));
        tabGroup.setBackgroundColor(resources.getColor(R.color.transparent));
        genreButton.setTextColor(StringResources.colorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        anchorButton.setTextColor(StringResources.colorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        // Highlights the genre tab to match the initial mode 0.
        updateTabBackground(0);

    }

    Drawable tabDrawable = null;

    private void updateTabBackground(int index) {
        // The tinted drawable is built once and then reused; its tint follows
        // AppFlags.activeTheme.
        if (tabDrawable == null) {
            tabDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            if (AppFlags.activeTheme) {
                android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.activeAccent);
            } else {
                android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
            }
        }
        // Both backgrounds are cleared first, so only the tab matching the index keeps the single
        // shared drawable; an index other than 0 or 1 leaves neither highlighted.
        genreButton.setBackground(null);
        anchorButton.setBackground(null);
        if (tabDrawable != null) {
            if (index == 0) {
                genreButton.setBackground(tabDrawable);
            } else if (1 == index) {
                anchorButton.setBackground(tabDrawable);
            }
        }
    }

    /**
     * Created here and in onActivityCreated when null, so it is never null when onActivityCreated
     * fills it in.
     */
    private AnchorInfo allItem = new AnchorInfo();

    private ClassifyAdapter createAdapter() {
        ClassifyAdapter adapter = new ClassifyAdapter(getActivity());
        // A tap is routed by the current mode and uses the list the adapter hands back, so the
        // position indexes the rows being shown.
        adapter.setOnItemClickListener(new ClassifyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<AnchorInfo> items) {
                ClassifyAdapter adapter = getAdapter();
                if (adapter != null) {
                    AnchorInfo item = items.get(position);
                    if (mode == 0) {
                        // Before the genre page opens, the tapped entry's id is overwritten with
                        // the category id, which changes the item stored in genres.
                        item.id = category.id;
                        XmlyGenreAlbumFragment frag = new XmlyGenreAlbumFragment();
                        frag.setCategory(item);
                        FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                        FragmentUtils.attachFragment(getActivity(), GenreListFragment.this);
                    } else if (mode == 1) {
                        // An anchor row opens the anchor detail page with that item.
                        AnchorDetailFragment searchFragment = new AnchorDetailFragment();
                        searchFragment.setMenuInfo(item);
                        FragmentUtils.addFragment(getActivity(), R.id.vfrag, searchFragment, true);
                        FragmentUtils.attachFragment(getActivity(), GenreListFragment.this);
                    }
                }
            }
        });
        return adapter;
    }

    /**
     * Callbacks go through this getter and null-check the result before touching rows.
     */
    private ClassifyAdapter getAdapter() {
        return adapter;
    }

}
