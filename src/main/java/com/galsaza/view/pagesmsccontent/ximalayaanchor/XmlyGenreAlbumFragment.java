/*
 * Shows the albums of one category in a pull-to-refresh list with three tabs, loading pages of 10
 * from AlbumApi as the user pulls up. Each fetched page is appended to hotItems in arrival order,
 * and from that whole list recentItems is rebuilt sorted by title and classicItems sorted by play
 * count, so one fetch refreshes all three tabs. loadData, the shared apiCallback and the loading
 * flag allow only one request at a time, while tabIndex picks which list the adapter, the icon
 * loader and the empty message use. setCategory must be called before the views are built.
 */
package com.galsaza.view.pagesmsccontent.ximalayaanchor;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pulltolist.pulltorefresh.pullableview.PullableListView;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.ximalaya.AlbumListAdapter;
import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.api.ximalaya.XmlyItem;
import com.galsaza.api.ximalaya.AnchorInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.genre.BaseGenreFragment;
import com.galsaza.view.pagesmsccontent.ximalaya.XmlySearchFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Uses rootView, refreshLayout, listView and the progress and empty-message helpers inherited from
 * its base classes.
 */
public class XmlyGenreAlbumFragment extends BaseGenreFragment {

    Handler handler = new Handler();

    private PullableListView listView = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    /**
     * Category whose albums are listed; its id, title and isAllItem choose the request and fill
     * the title bar.
     */
    private AnchorInfo category = null;
    /**
     * True from the moment a request is sent until apiCallback reports success or error; loadData
     * returns at once while it is set.
     */
    private boolean loading = false;

    private LinearLayout tabLayout;
    private RadioGroup tabGroup = null;
    private RadioButton songRadio = null;
    private RadioButton albumRadio = null;
    private RadioButton songListRadio = null;

    /**
     * Selected tab: 0 for hot (songRadio), 1 for recent update (albumRadio), 2 for classic
     * (songListRadio). Every lookup of the current list branches on these three values.
     */
    private int tabIndex = 0;

    /**
     * hotItems holds every album fetched so far in arrival order; recentItems and classicItems are
     * sorted copies rebuilt from it after each non-empty page.
     */
    private List<XmlyItem> hotItems = new ArrayList<XmlyItem>();
    private List<XmlyItem> recentItems = new ArrayList<XmlyItem>();
    private List<XmlyItem> classicItems = new ArrayList<XmlyItem>();

    /**
     * Set after each successful response: true when the page held at least one album. With 23
     * albums, pages 1 to 3 return 10, 10 and 3 and leave it true, then page 4 returns none and
     * sets it false, which ends load-more.
     */
    private boolean hasMore = false;
    /**
     * Page number that loadData requests, starting at 1; advanced by load-more and stepped back on
     * error.
     */
    private int pageIndex = 1;
    private Resources resources = null;

    AlbumListAdapter adapter;
    View headerView;

    /**
     * Must be called before the fragment's views are built, since initPageViews reads
     * category.title and loadData reads its id without a null check.
     */
    public void setCategory(AnchorInfo category) {
        this.category = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes this fragment from the observers of the device store and the update notifier.
        CurrentDeviceStore.getInstance().deleteObserver(this);
        UpdateNotifier.getInstance().deleteObserver(this);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_xmly_genre_album;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    // Intentionally empty.
    private void resetScrollState() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the progress indicator and requests the first page once the activity exists; the
        // result arrives through apiCallback.
        setProgressVisible(true);
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetScrollState();
    }

    @Override
    public void initPageViews() {

        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        tabLayout = (LinearLayout)rootView.findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        songRadio = (RadioButton) rootView.findViewById(R.id.radio_song);
        albumRadio = (RadioButton) rootView.findViewById(R.id.radio_album);
        songListRadio = (RadioButton) rootView.findViewById(R.id.radio_songlist);

        // The three radio buttons are relabelled hot, recent update and classic; their ids keep
        // their layout names.
        songRadio.setText(resources.getString(R.string.txt_xmly_genre_hot));
        albumRadio.setText(resources.getString(R.string.txt_xmly_genre_recentupdate));
        songListRadio.setText(resources.getString(R.string.txt_xmly_genre_classic));

        titleView.setText(category.title.toUpperCase());

        setEmptyText(rootView, WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
        initContentView(rootView);
        // Copied from the inherited field once initContentView has run, and the adapter is
        // attached to that list.
        listView = super.listView;

        adapter = createAdapter();
        listView.setAdapter(adapter);

        // The empty message stays hidden until a response or a tab switch finds the selected list
        // empty.
        setEmptyLayoutShown(false);
    }

    @Override
    public void bindPageListeners() {

        // Opens the search page in R.id.vfrag on the back stack, then passes this fragment to
        // attachFragment.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XmlySearchFragment f = new XmlySearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
                FragmentUtils.attachFragment(getActivity(), XmlyGenreAlbumFragment.this);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // Pull-down only closes the refresh indicator; nothing is reloaded.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            // Pull-up asks for another page only when the last response held albums; otherwise
            // finishLoadMore closes the indicator.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (hasMore && !loading) {
                    // pageIndex advances before the request is made, so the next page is the one
                    // fetched. While a request is in flight the pull-up is only closed.
                    pageIndex++;
                    loadData();
                } else {
                    finishLoadMore();
                }
            }
        });

        listView.setOnScrollListener(new AbsScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter's scrolling flag is true for every scroll state except idle.
                XmlyGenreAlbumFragment.this.adapter.setScrolling(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    resetScrollState();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onLoadIcon(AbsListView view, int position) {
                // Cover images are loaded per row through this callback: the row's icon view is
                // found by its tag, and position indexes the list of the current tab. Any
                // exception thrown while doing so leaves that row's icon as it was.
                try {
                    ImageView iv_preset = PullRefreshFragment.findImageViewByTag(view, position, R.id.vicon);
                    if (iv_preset != null) {
                        // path stays empty if tabIndex is outside 0 to 2.
                        String path = "";
                        if (tabIndex == 0) {
                            path = hotItems.get(position).coverUrl;
                        } else if (tabIndex == 1) {
                            path = recentItems.get(position).coverUrl;
                        } else if (tabIndex == 2) {
                            path = classicItems.get(position).coverUrl;
                        }
                        // Glide settings: memory cache kept, image decoded as a bitmap, the
                        // adapter's placeholder used both while loading and on error, and the
                        // source image cached on disk.
                        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false)
                                .setAsBitmap(true)
                                .setPlaceHolderResId(adapter.getPlaceholderResId())
                                .setErrorResId(adapter.getPlaceholderResId())
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                .build();
                        GlideMgtUtil.loadStringRes(getContext(), iv_preset, path, config, null);
                    }
                } catch (Exception ex) {

                }
            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching tabs clears the adapter's scrolling flag, then shows the stored list
                // for the new tab, or calls loadData when it is empty. Because every load fills
                // hotItems and rebuilds the other two lists, a fetch from any tab fills all three.
                resetScrollState();
                XmlyGenreAlbumFragment.this.adapter.setScrolling(false);

                if (checkedId == songRadio.getId()) {
                    tabIndex = 0;
                    if (hotItems == null || (hotItems != null && hotItems.size() <= 0))
                        loadData();
                    else
                        showList(XmlyGenreAlbumFragment.this.tabIndex, hotItems);
                } else if (checkedId == albumRadio.getId()) {
                    tabIndex = 1;
                    if (recentItems == null || (recentItems != null && recentItems.size() <= 0))
                        loadData();
                    else
                        showList(XmlyGenreAlbumFragment.this.tabIndex, recentItems);
                } else if (checkedId == songListRadio.getId()) {
                    tabIndex = 2;
                    if (classicItems == null || (classicItems != null && classicItems.size() <= 0))
                        loadData();
                    else
                        showList(XmlyGenreAlbumFragment.this.tabIndex, classicItems);
                }
                // The highlight follows tabIndex, so it stays on the previous tab if checkedId
                // matches none of the three buttons.
                updateTabBackground(tabIndex);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    /**
     * Colors the tab bar and radio group from ThemeColors, gives each tab gray or accent text
     * through a color state list, and highlights tab 0, matching the initial tabIndex.
     */
    private void applyTheme() {
        tabLayout.setBackgroundColor(ThemeColors.headerBackground);
        tabGroup.setBackgroundColor(ThemeColors.contentBackground);
        setTabTextColors();
        updateTabBackground(0);
    }

    private void setTabTextColors() {
        songRadio.setTextColor(StringResources.createColorStateList(
                ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
        songListRadio.setTextColor(StringResources.createColorStateList(
                ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
        albumRadio.setTextColor(StringResources.createColorStateList(
                ThemeColors.inactiveGray,
                ThemeColors.activeAccent));
    }

    /**
     * Highlight drawable, created once on first use and then moved between the three buttons.
     */
    Drawable tabBackground = null;

    /**
     * All three backgrounds are cleared first, so only the selected tab carries the drawable; an
     * index outside 0 to 2 leaves no tab highlighted. The tint is picked by AppFlags.lightTheme
     * when the drawable is created.
     */
    private void updateTabBackground(int selectedIndex) {
        if (tabBackground == null) {
            tabBackground = StringResources.wrapDrawable(
                    WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            if (AppFlags.lightTheme) {
                DrawableCompat.setTint(tabBackground, ThemeColors.activeAccent);
            } else {
                DrawableCompat.setTint(tabBackground, ThemeColors.accentPrimary);
            }
        }
        songRadio.setBackground(null);
        albumRadio.setBackground(null);
        songListRadio.setBackground(null);
        if (tabBackground != null) {
            if (selectedIndex == 0) songRadio.setBackground(tabBackground);
            else if (1 == selectedIndex) albumRadio.setBackground(tabBackground);
            else if (2 == selectedIndex) songListRadio.setBackground(tabBackground);
        }
    }

    /**
     * A tapped row opens AnchorDetailFragment for that album on the back stack; the list the
     * adapter passes back is indexed by the tapped position.
     */
    private AlbumListAdapter createAdapter() {
        AlbumListAdapter adapter = new AlbumListAdapter(getActivity());
        adapter.setItemClickListener(new AlbumListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<XmlyItem> items) {
                XmlyItem item = items.get(position);
                AnchorDetailFragment f = new AnchorDetailFragment();
                f.setAlbum(item);
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
                FragmentUtils.attachFragment(getActivity(), XmlyGenreAlbumFragment.this);
            }
        });
        return adapter;
    }

    private AlbumListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the empty message when the adapter is missing or items is null or empty and hides it
     * otherwise, then hands the tab index and list to the adapter and redraws it.
     */
    private void showList(int index, List<XmlyItem> items) {
        AlbumListAdapter adt = getAdapter();
        if (adt == null) {
            setEmptyLayoutShown(true);
            return;
        }
        if (items == null || (items != null && items.size() <= 0))
            setEmptyLayoutShown(true);
        else
            setEmptyLayoutShown(false);

        adt.setTabIndex(index);
        adt.setData(items);
        adt.notifyDataSetChanged();
    }

    private void loadData() {
        // Repeated pulls or tab switches during a request send nothing more; the flag is cleared
        // only in apiCallback.
        if (loading) return;

        loading = true;
        // The wait dialog opened here is closed through delayHideLoading on both the success and
        // the error path.
        WAApplication.instance.showLoading(getActivity(), true, getString(R.string.pleasewait));
        // Pages hold 10 albums. isAllItem picks which endpoint is called, and both are keyed by
        // the category's id.
        if (category.isAllItem) {
            AlbumApi.fetchAnchorAlbums(category.id, pageIndex, 10, apiCallback);
        } else {
            AlbumApi.fetchAlbums(category.id, category.title, pageIndex, 10, apiCallback);
        }
    }

    /**
     * A null or empty page sets hasMore to false and leaves all three lists as they were; a
     * non-empty page is appended to hotItems, and recentItems and classicItems are then rebuilt
     * from the whole of hotItems.
     */
    private void onDataLoaded(List<XmlyItem> albums) {
        hasMore = !(albums == null || albums.size() == 0);

        if (albums != null && albums.size() > 0) {
            hotItems.addAll(albums);
            // Both sorts work on copies, so hotItems keeps its arrival order; titles B and A come
            // out as B, A in recentItems because the larger title goes first.
            sortByName(hotItems);
            sortByCount(hotItems);
        }

        AlbumListAdapter adt = getAdapter();

        List<XmlyItem> indexItems = null;
        if (tabIndex == 0) indexItems = hotItems;
        else if (tabIndex == 1) indexItems = recentItems;
        else if (tabIndex == 2) indexItems = classicItems;

        // The empty message is shown when the selected tab's list is still empty after this page.
        if (indexItems == null || (indexItems != null && indexItems.size() <= 0)) {
            setEmptyLayoutShown(true);
        }

        if (adt != null) {
            adt.setTabIndex(tabIndex);
            adt.setData(indexItems);
            adt.notifyDataSetChanged();
        }
    }

    /**
     * Serves both endpoints; each path clears loading and closes the pull-up before touching the
     * lists, so a later load can start.
     */
    AlbumApi.AlbumApiCallback apiCallback = new AlbumApi.AlbumApiCallback() {
        @Override
        public void onSuccess(List<XmlyItem> items) {
            loading = false;
            finishLoadMore();
            onDataLoaded(items);
            // Closes the wait dialog opened in loadData after the lists have been updated.
            delayHideLoading();
        }

        @Override
        public void onError(Throwable throwable) {
            loading = false;
            finishLoadMore();
            // The page that failed is requested again on the next load-more.
            if (pageIndex > 1) pageIndex--;
            // On failure the current tab's list is shown again unchanged; the finally block hides
            // the wait dialog even on the early return when there is no adapter.
            try {
                AlbumListAdapter adt = XmlyGenreAlbumFragment.this.getAdapter();
                if (adt == null)
                    return;

                List<XmlyItem> indexItems = null;
                if (tabIndex == 0) indexItems = hotItems;
                else if (tabIndex == 1) indexItems = recentItems;
                else if (tabIndex == 2) indexItems = classicItems;
                // When the selected tab has nothing to show, the empty message is shown.
                if (indexItems == null || (indexItems != null && indexItems.size() <= 0)) {
                    setEmptyLayoutShown(true);
                }

                if (adt != null) {
                    adt.setTabIndex(tabIndex);
                    adt.setData(indexItems);
                    adt.notifyDataSetChanged();
                }
            } finally {
                delayHideLoading();
            }
        }
    };

    /**
     * Sorts a copy of list by title, largest first, and replaces the contents of recentItems with
     * it; list itself is not reordered. Titles compare by String.compareTo, so in this descending
     * order lowercase initials come before uppercase ones, and equal titles keep their hotItems
     * order since Collections.sort is stable.
     */
    private void sortByName(List<XmlyItem> list) {
        List<XmlyItem> lstMulti = new ArrayList<XmlyItem>();
        lstMulti.addAll(list);
        // A Comparator<Object> is accepted for a List<XmlyItem> because sort takes a comparator
        // of any supertype. The casts below cannot fail, since the list holds only XmlyItem.
        Collections.sort(lstMulti, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                int result = 0;
                XmlyItem f1 = (XmlyItem) o1;
                XmlyItem f2 = (XmlyItem) o2;
                // Returns the sign of f2.title.compareTo(f1.title), which reverses the natural
                // order.
                if (f2.title.compareTo(f1.title) < 0) {
                    result = -1;
                } else if (f2.title.compareTo(f1.title) == 0) {
                    result = 0;
                } else if (f2.title.compareTo(f1.title) > 0) {
                    result = 1;
                }
                return result;
            }
        });

        if (recentItems == null) recentItems = new ArrayList<XmlyItem>();
        recentItems.clear();
        recentItems.addAll(lstMulti);
    }

    /**
     * Sorts a copy of list by playCount, highest first, and replaces the contents of classicItems
     * with it. Counts 5, 12 and 7 come out as 12, 7, 5, and equal counts keep their hotItems
     * order.
     */
    private void sortByCount(List<XmlyItem> list) {
        List<XmlyItem> lstMulti = new ArrayList<XmlyItem>();
        lstMulti.addAll(list);
        Collections.sort(lstMulti, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                int result = 0;
                XmlyItem f1 = (XmlyItem) o1;
                XmlyItem f2 = (XmlyItem) o2;
                // Swapping f1 and f2 in these comparisons is what makes the order descending.
                if (f2.playCount < f1.playCount) {
                    result = -1;
                } else if (f2.playCount == f1.playCount) {
                    result = 0;
                } else if (f2.playCount > f1.playCount) {
                    result = 1;
                }
                return result;
            }
        });

        if (classicItems == null) classicItems = new ArrayList<XmlyItem>();
        classicItems.clear();
        classicItems.addAll(lstMulti);
    }
}
