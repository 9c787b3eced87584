/*
 * Shows the phone's local music as four tabs: songs ordered by title, artists, albums and folders.
 * Each tab's first load runs on a worker thread that queries MusicLibrary, pinyin-sorts the
 * results and keeps them in a per-tab list. It then posts to uiHandler, which tags each item with
 * an index letter and hands the list to the single MusicListAdapter. A second worker fills album
 * art afterwards. The static sortKeyCache and selectedTab are shared by every instance, and
 * currentTabIndex decides which field the index letters and item taps use. onCreateView must build
 * the views before onActivityCreated sets the adapter and creates the queries that the loaders
 * read.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

import com.galsaza.utils.ViewUtils;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.adapter.localmusic.MusicListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.model.folder.FolderQuery;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.custom_view.SideBar;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;
import com.galsaza.view.pagesmsccontent.mymusic.data.MusicLoader;
import com.galsaza.view.pagesmsccontent.mymusic.pinyin.PinyinConverter;
import com.galsaza.view.pagesmsccontent.mymusic.detail.LocalPhoneMusicFragment;
import app.core.AppFlags;
import app.core.ThemeColors;
import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * rootView, listView, refreshLayout and the option helpers are not declared here, so they are
 * inherited from MyMusicBaseFragment.
 */
public class LocalMusicFragment extends MyMusicBaseFragment {

    View headerView;
    View listViewLayout;
    View groupBoxView;

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and the worker
     * threads post their view and adapter updates through it.
     */
    protected Handler uiHandler = new Handler();
    /**
     * Maps a title, artist or album string to its pinyin sort key. cacheSortKeys fills it from
     * worker threads, which is why it is wrapped as a synchronized map. All three comparators read
     * it, and because it is static it is shared by every instance.
     */
    public static final Map<String, String> sortKeyCache = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Despite its name, this orders by the title field. When both titles have a cached key, the
     * keys are compared ignoring case; otherwise it falls back to PinyinComparator on the raw
     * titles.
     */
    protected Comparator<AlbumInfo> pathComparator() {
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {

                return compareKeys(lhs, rhs);
            }

            public int compareKeys(AlbumInfo lhs, AlbumInfo rhs) {
                String lkey, rkey;
                lkey = sortKeyCache.get(lhs.title);
                rkey = sortKeyCache.get(rhs.title);
                // Both keys must be present, because comparing one pinyin key against one raw
                // title would mix two different forms of text.
                if (lkey != null && rkey != null) {
                    return lkey.compareToIgnoreCase(rkey);
                }
                return PinyinComparator.comparePinyinIgnoreCase(lhs.title, rhs.title);
            }
        };
    }

    protected TextView emptyTextView;

    /**
     * Set to 0 for songs, 1 for artists, 2 for albums and 3 for folders. Loader callbacks,
     * annotateSortLetters and the play listener all branch on it.
     */
    private int currentTabIndex;

    /**
     * Per-tab caches that stay null until their first load. onTabChecked reuses a non-empty list
     * instead of querying again, and the loaders append new pages to it.
     */
    private List<AlbumInfo> songs;
    private List<AlbumInfo> singers;
    private List<AlbumInfo> specials;
    private List<AlbumInfo> folders;
    /**
     * Every folder entry accepted so far, keyed by uniqueKey. filterNewItems checks it to drop
     * repeats, and listTracksInFolder reads itemIds from it.
     */
    private List<AlbumInfo> allItems = new ArrayList<AlbumInfo>();

    private LinearLayout tabHostLayout;
    private RadioGroup tabRadioGroup;
    private RadioButton musicRadio, singerRadio, specialRadio, folderRadio;
    Drawable tabBackground;

    /**
     * The last tab chosen, shared across instances because it is static. onPause and setupViews
     * reset it to 0, and onTabChecked and the play listener set it.
     */
    public static int selectedTab = 0;
    /**
     * While false, initViews hides the folder radio button.
     */
    private boolean hasFolderTab;

    @Override
    public void onPause() {
        // Reset before the base pause so that a later return starts on the songs tab.
        selectedTab = 0;
        super.onPause();
    }

    private View sideBarLayout;
    private SideBar sideBar;
    private TextView sideBarDialog;

    private PinyinConverter musicCache;
    private MusicLoader musicLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicCache = PinyinConverter.getInstance();
        musicLoader = new MusicLoader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references after the tree is detached. The next onCreateView then sees a null
        // rootView and inflates a fresh layout instead of reusing a stale one.
        detailView = null;
        listView = null;
        rootView = null;
        resources = null;
        backButton = null;
        moreButton = null;
        titleView = null;
        emptyTextView = null;
        refreshLayout = null;
        sideHeader = null;
        refreshLayout = null;
        listView = null;
        overlayView = null;
        detailView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the old rootView is kept, it must be removed from its previous parent first,
        // because a View with a parent throws IllegalStateException when it is added to another
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_normal_local_music_folder_detail, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // initViews must run first, because setListeners and setupViews dereference the buttons,
        // radios and sideBar that it looks up.
        initViews();
        setListeners();
        setupViews();
        return rootView;
    }

    private Button backButton;

    private Button moreButton;

    private TextView titleView;

    private MusicQuery songRequest, singerRequest, albumRequest;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((PullableListViewWithControl) listView).setCanPullDown(false);
        ((PullableListViewWithControl) listView).setCanPullUp(false);
        // The adapter must be set before the first load, because every loader fetches it through
        // currentAdapter and does nothing at all when it is missing.
        MusicListAdapter adapter = createAdapter();
        listView.setAdapter(adapter);

        // The three queries share the song count and differ only in their last argument. After
        // each non-empty result, the matching loader advances that query's page field.
        songRequest = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 2);
        singerRequest = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 0);
        albumRequest = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 1);
        currentTabIndex = 0;
        // The songs tab is the one shown first, so its load starts immediately with
        // currentTabIndex at 0.
        startSongLoad();
    }

    private Resources resources;
    FolderQuery folderRequest;

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button opens a search screen; its click handler is set in setListeners.
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listViewLayout = rootView.findViewById(R.id.vlistview_layout);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        groupBoxView = rootView.findViewById(R.id.vgroupbox);
        tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(View.VISIBLE);
        tabRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        musicRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        singerRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        specialRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
        folderRadio = (RadioButton) rootView.findViewById(R.id.radio_four);
        musicRadio.setText(resources.getString(R.string.msc_mobile_loc_music));
        singerRadio.setText(resources.getString(R.string.msc_mobile_loc_singer));
        specialRadio.setText(resources.getString(R.string.msc_mobile_loc_special));
        folderRadio.setText(resources.getString(R.string.msc_mobile_loc_folder));
        // hasFolderTab alone decides whether the fourth tab can be chosen.
        if (hasFolderTab) {
            folderRadio.setVisibility(View.VISIBLE);
        } else {
            folderRadio.setVisibility(View.GONE);
        }
        ViewUtils.applySkin((ViewGroup) rootView);
        titleView.setText(resources.getString(R.string.my_music_phone).toUpperCase());
        setEmptyText(rootView, resources.getString(R.string.txt_msg_search_empty));
        // The empty message stays hidden until a load reports how many items it found.
        showEmptyView(false);
        this.sideBarLayout = this.rootView.findViewById(R.id.rl_sidebar);
        this.sideBar = (SideBar) this.rootView.findViewById(R.id.sidrbar);
        this.sideBarDialog = (TextView) this.rootView.findViewById(R.id.dialog);
        // The letter strip is shown at once, but its touch handler is attached only when loadSongs
        // or refreshList fills the list.
        sideBarLayout.setVisibility(View.VISIBLE);
        sideBar.setSideTextColor(resources.getColor(R.color.white));
        sideBar.setTextView(sideBarDialog);
        sideBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setListeners() {
        backButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentUtils.popBackStack(getHostActivity());
            }
        });
        moreButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                // AppFlags.newSearchEnabled picks the search screen. Both branches push the new
                // fragment into R.id.vfrag and then call attachFragment with this fragment.
                if (AppFlags.newSearchEnabled) {
                    MyMusicSearchFragment mymusc = new MyMusicSearchFragment();
                    mymusc.setSearchMode(true);
                    FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, mymusc, true);
                    FragmentUtils.attachFragment(getHostActivity(), LocalMusicFragment.this);
                } else {
                    LocalMusicSearchFragment search = new LocalMusicSearchFragment();
                    search.setInContentPager(false);
                    FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, search, true);
                    FragmentUtils.attachFragment(getHostActivity(), LocalMusicFragment.this);
                }

            }
        });
        // Both gestures complete immediately, so no refresh or load-more spinner is left running.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });
        tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChecked(checkedId);
            }
        });
    }

    @Override
    public void setupViews() {
        // A newly built view always begins with tab 0 highlighted, whatever tab was chosen before.
        selectedTab = 0;
        refreshTabColors();
    }

    /**
     * Gives every radio the same inactive and active text colour list, applies the content
     * background where those views exist, and always highlights tab 0.
     */
    private void refreshTabColors() {
        musicRadio.setTextColor(StringResources.createTextColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        singerRadio.setTextColor(StringResources.createTextColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        specialRadio.setTextColor(StringResources.createTextColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        folderRadio.setTextColor(StringResources.createTextColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        if (groupBoxView != null)
            groupBoxView.setBackgroundColor(ThemeColors.contentBackground);
        if (listViewLayout != null)
            listViewLayout.setBackgroundColor(ThemeColors.contentBackground);
        updateTabBackground(0);
        sideBar.setSideTextColor(ThemeColors.pressedText);
    }

    /**
     * One tinted drawable is built lazily and then moved between radios. For example, pos 2 clears
     * all four and sets it on specialRadio. A pos outside 0 to 3 leaves no tab highlighted.
     */
    private void updateTabBackground(int pos) {
        if (tabBackground == null) {
            tabBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            android.support.v4.graphics.drawable.DrawableCompat.setTint(tabBackground, ThemeColors.accentPrimary);
        }

        // Clearing all four first ensures that only one radio shows the shared drawable.
        musicRadio.setBackground(null);
        singerRadio.setBackground(null);
        specialRadio.setBackground(null);
        folderRadio.setBackground(null);

        if (tabBackground != null) {
            if (pos == 0) {
                musicRadio.setBackground(tabBackground);
            } else if (1 == pos) {
                singerRadio.setBackground(tabBackground);
            } else if (2 == pos) {
                specialRadio.setBackground(tabBackground);
            } else if (3 == pos) {
                folderRadio.setBackground(tabBackground);
            }
        }
    }

    /**
     * Called when a tab of the tabhost is checked.
     *
     * @param checkedId -- the check id
     */
    private void onTabChecked(int checkedId) {
        // For each tab this sets currentTabIndex and selectedTab, then either redraws the cached
        // list or starts a query. For example, returning to artists with 12 cached entries calls
        // refreshList(1, singers) without querying. A cached list with no items counts as
        // unloaded, so it is queried again.
        if (checkedId == musicRadio.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            currentTabIndex = 0;
            selectedTab = 0;
            if (songs != null && songs.size() > 0) {
                refreshList(currentTabIndex, songs);
            } else {
                startSongLoad();
            }
        } else if (checkedId == singerRadio.getId()) {
            // INVISIBLE rather than GONE keeps the strip's layout space, so the list width does
            // not change between tabs.
            sideBar.setVisibility(View.INVISIBLE);
            currentTabIndex = 1;
            selectedTab = 1;
            if (singers != null && singers.size() > 0) {
                refreshList(currentTabIndex, singers);
            } else {
                startSingerLoad();
            }
        } else if (checkedId == specialRadio.getId()) {
            sideBar.setVisibility(View.INVISIBLE);
            currentTabIndex = 2;
            selectedTab = 2;
            if (specials != null && specials.size() > 0) {
                refreshList(currentTabIndex, specials);
            } else {
                startSpecialLoad();
            }
        } else if (checkedId == folderRadio.getId()) {
            sideBar.setVisibility(View.INVISIBLE);
            currentTabIndex = 3;
            selectedTab = 3;
            if (folders != null && folders.size() > 0) {
                refreshList(currentTabIndex, folders);
            } else {
                startFolderLoad();
            }
        }
        // If checkedId matched none of the radios, the previous selectedTab is highlighted again.
        updateTabBackground(selectedTab);
    }

    /**
     * Called when singers tab is checked.
     */
    private void startSingerLoad() {
        // The progress dialog opened here is closed by the UI runnable that loadSingers posts.
        WAApplication.instance.showProgress(getHostActivity(), true, StringResources.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadSingers();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. It appends the next page of artists to the cached list, caches
     * their sort keys, sorts the whole list by artist and advances the page only when something
     * came back. For example, 20 cached artists plus 5 new ones gives 25 sorted entries.
     */
    private void loadSingers() {
        final MusicListAdapter adapter = this.currentAdapter();
        if (adapter != null) {
            Collection<AlbumInfo> results = MusicLibrary.query(this.singerRequest);
            List<AlbumInfo> items = new ArrayList<AlbumInfo>();
            // The existing list object is reused so that a later page is appended to it rather
            // than replacing it.
            if (singers != null && singers.size() > 0) {
                items = singers;
            }
            if (results != null) {
                items.addAll(results);
                this.cacheSortKeys(this.singerRequest, results);
            }

            Comparator<AlbumInfo> c = this.artistComparator();
            if (c != null) {
                Collections.sort(items, c);
            }

            this.singers = items;

            // An empty page leaves the page number unchanged, so the same page is requested next
            // time.
            if (results != null && results.size() > 0) {
                singerRequest.page++;
            }

            adapter.setLoadingMore(false);
            this.uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    WAApplication.instance.showProgress(getHostActivity(), false, null);
                    // If the user left the artists tab while the query ran, the cached list is
                    // kept but not shown. A null refreshLayout means the view has already been
                    // destroyed.
                    if (currentTabIndex != 1 || refreshLayout == null) {
                        return;
                    }
                    final List<AlbumInfo> list = singers;
                    adapter.setTabIndex(currentTabIndex);
                    // currentTabIndex is 1 here, so annotateSortLetters takes each index letter
                    // from the artist field.
                    adapter.setItems(annotateSortLetters(list));
                    adapter.notifyDataSetChanged();
                    adapter.setLoadingMore(false);
                    refreshLayout.loadmoreCompleted();
                    if (list != null && list.size() > 0) {
                        showEmptyView(false);
                    } else {
                        showEmptyView(true);
                    }
                }
            });

            // Art URIs are filled on another thread after the list has been posted, so rows may
            // first appear without art and then redraw when the second notify runs.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < singers.size(); i++) {
                        singers.get(i).albumArtUri = MusicHelper.getCachedArtUrl(singers.get(i));
                    }

                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    private void startFolderLoad() {
        WAApplication.instance.showProgress(getHostActivity(), true, StringResources.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
            public void run() {

                // A new FolderQuery is built on every load, while allItems keeps earlier entries,
                // so filterNewItems drops folders that were already seen.
                folderRequest = new FolderQuery(true, 0, 1);
                loadFolders();
            }
        }).start();

    }

    private void loadFolders() {
        // Runs on the worker thread started by startFolderLoad and passes the raw results to
        // applyFolders for merging.
        Collection<AlbumInfo> results = MusicLibrary.queryFolders(folderRequest);
        WAApplication.instance.showProgress(getHostActivity(), false, null);
        applyFolders(results);
    }

    private void applyFolders(Collection<AlbumInfo> results) {
        List<AlbumInfo> newItems = this.mergeFolderItems(results);
        if (newItems == null) {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (folders != null && folders.size() > 0) {
                            showEmptyView(false);
                        } else {
                            showEmptyView(true);
                        }
                        MusicListAdapter adapter = currentAdapter();
                        if (adapter != null) {
                            adapter.setTabIndex(currentTabIndex);
                            adapter.setItems((List<AlbumInfo>) null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } else {
            // mergeFolderItems builds on this.folders when it is non-empty, so this usually stores
            // the same list object after it has grown.
            folders = newItems;
            if (results.size() > 0) {
                folderRequest.page++;
            }
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Folders bypass annotateSortLetters and are passed to the adapter as
                        // merged, with no index letters set.
                        MusicListAdapter adapter = currentAdapter();
                        if (adapter != null) {
                            refreshLayout.loadmoreCompleted();
                            adapter.setLoadingMore(false);
                            adapter.setTabIndex(currentTabIndex);
                            adapter.setItems(folders);
                            adapter.notifyDataSetChanged();
                            if (folders != null && folders.size() > 0) {
                                showEmptyView(false);
                            } else {
                                showEmptyView(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the items whose uniqueKey is not yet in allItems and appends them to allItems. For
     * example, allItems {a,b} and input {b,c} returns [c] and leaves allItems as {a,b,c}. A null
     * input returns null. Every non-null element must be a CategoryItem with a non-null uniqueKey.
     */
    private List<AlbumInfo> filterNewItems(final Collection<AlbumInfo> allAlbums) {
        if (allAlbums == null) {
            return null;
        }

        List<AlbumInfo> newItems = new ArrayList<AlbumInfo>(allAlbums);

        List<AlbumInfo> verifiedItems = new ArrayList<AlbumInfo>();
        for (int i = 0; i < newItems.size(); i++) {
            AlbumInfo newOne = newItems.get(i);
            int existing = 0;
            // allItems grows only after this loop, so two items in one batch that share a
            // uniqueKey are both kept.
            for (int j = 0, size = allItems.size(); j < size; j++) {
                AlbumInfo oldOne = allItems.get(j);
                if (oldOne == null)
                    continue;
                if (((CategoryItem) newOne).uniqueKey.equals(((CategoryItem) oldOne).uniqueKey)) {
                    existing = 1;
                    break;
                }
            }
            if (existing == 0) {
                verifiedItems.add(newOne);
            }
        }
        if (verifiedItems != null) {
            allItems.addAll(verifiedItems);
        }
        return verifiedItems;
    }

    // Folders with the same group key are counted once; colliding display names get a numeric suffix.
    private List<AlbumInfo> mergeFolderItems(final Collection<AlbumInfo> folderIncome) {
        // Each new item is matched by folderId against the current folder list. A match adds one
        // to that entry's itemCount; otherwise the item joins the list under a unique name. For
        // example, with "Music" (id 1) present, a new item with id 2 named "Music" becomes
        // "Music1".
        List<AlbumInfo> newItems = filterNewItems(folderIncome);
        // This local shadows the allItems field and holds the folder list, not the record of every
        // fetched item.
        List<AlbumInfo> allItems = new ArrayList<AlbumInfo>();
        if (this.folders != null && this.folders.size() > 0) {
            allItems = this.folders;
        }

        if (newItems != null && newItems.size() > 0) {
            for (int i = 0; i < newItems.size(); i++) {
                AlbumInfo item = newItems.get(i);
                if (item == null) {
                    continue;
                }
                int c = 0;
                String key = ((CategoryItem) item).folderName;
                boolean needContinue = true;
                // Each pass scans from the start and stops at the first entry that matches either
                // by folderId or by the current name.
                while (needContinue) {
                    boolean existing = false, repeatKey = false;
                    int eIndex = 0;
                    for (int j = 0, size = allItems.size(); j < size; j++) {
                        AlbumInfo dest = allItems.get(j);
                        if (dest == null)
                            continue;
                        if (((CategoryItem) item).folderId.equals(((CategoryItem) dest).folderId)) {
                            eIndex = j;
                            existing = true;
                            break;
                        }
                        if (key.equals(((CategoryItem) dest).folderName)) {
                            repeatKey = true;
                            c++;
                            // The suffix is added to the original name, not the previous key,
                            // giving "Music1", then "Music2", and so on.
                            key = ((CategoryItem) item).folderName + c;
                            break;
                        }
                    }

                    if (existing) {
                        ((CategoryItem) allItems.get(eIndex)).itemCount++;
                        needContinue = false;
                        break;
                    } else if (repeatKey) {
                        // Rescans the list with the new suffixed key. The loop ends once a key is
                        // found that no other entry uses.
                        continue;
                    } else {
                        ((CategoryItem) item).folderName = key;
                        ((CategoryItem) item).itemCount++;
                        allItems.add(item);
                        needContinue = false;
                    }
                }
            }
        }

        return allItems;
    }

    /**
     * Annotates sort letters for a list of song items.
     *
     * @param originalItems -- list of album items
     * @return annotated list of items
     */
    private List<AlbumInfo> annotateSortLetters(List<AlbumInfo> originalItems) {
        // Mutates each item in place and returns a new list holding the same objects. sortName is
        // always the title, but the letter comes from the field for currentTabIndex. For example,
        // on tab 1 an artist whose pinyin starts with "z" gets "Z". A currentTabIndex outside 0 to
        // 3 leaves the pinyin empty, which gives "#".
        if (originalItems == null)
            return null;
        List<AlbumInfo> items = new ArrayList<AlbumInfo>();
        for (int i = 0; i < originalItems.size(); i++) {
            AlbumInfo item = originalItems.get(i);
            item.setSortName(originalItems.get(i).getTitle());
            String pinyin = "";
            switch (this.currentTabIndex) {
                // music
                case 0:
                    pinyin = PinyinUtils.toPinyin(originalItems.get(i).getTitle());
                    break;
                // singers
                case 1:
                    pinyin = PinyinUtils.toPinyin(originalItems.get(i).getArtist());
                    break;
                // special
                case 2:
                    pinyin = PinyinUtils.toPinyin(originalItems.get(i).getAlbum());
                    break;
                // folder
                case 3:
                    pinyin = PinyinUtils.toPinyin(((CategoryItem) originalItems.get(i)).folderName);
                    break;
            }
            // Empty converted text, or any first letter outside A-Z, such as a digit, files the
            // item under "#".
            String letter = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
            if (letter.matches("[A-Z]")) {
                item.setSortLetter(letter.toUpperCase());
            } else {
                item.setSortLetter("#");
            }
            items.add(item);
        }

        return items;
    }

    /**
     * Called when special tab is checked.
     */
    private void startSpecialLoad() {

        // The progress dialog opened here is closed by the UI runnable that loadSpecials posts.
        WAApplication.instance.showProgress(getHostActivity(), true, StringResources.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
            public void run() {

                loadSpecials();
            }
        }).start();
    }

    /**
     * Follows the same pattern as loadSingers, but for albums: append the page, cache sort keys by
     * album, sort with albumComparator and advance the page on a non-empty result.
     */
    private void loadSpecials() {
        final MusicListAdapter adapter = this.currentAdapter();
        if (adapter != null) {
            Collection<AlbumInfo> results = MusicLibrary.query(this.albumRequest);
            List<AlbumInfo> items = new ArrayList<AlbumInfo>();
            if (specials != null && specials.size() > 0) {
                items = specials;
            }
            if (results != null) {
                items.addAll(results);
                this.cacheSortKeys(this.albumRequest, results);
            }

            Comparator<AlbumInfo> c = this.albumComparator();
            if (c != null) {
                Collections.sort(items, c);
            }

            this.specials = items;

            if (results != null && results.size() > 0) {
                albumRequest.page++;
            }

            adapter.setLoadingMore(false);
            this.uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    WAApplication.instance.showProgress(getHostActivity(), false, null);
                    // This update checks only that the view still exists, and labels the adapter
                    // with whatever tab is current when it runs.
                    if (refreshLayout == null) {
                        return;
                    }
                    List<AlbumInfo> list = specials;
                    adapter.setTabIndex(currentTabIndex);
                    adapter.setItems(annotateSortLetters(list));
                    adapter.notifyDataSetChanged();
                    adapter.setLoadingMore(false);
                    refreshLayout.loadmoreCompleted();
                    if (list != null && list.size() > 0) {
                        showEmptyView(false);
                    } else {
                        showEmptyView(true);
                    }
                }
            });

            // Art URIs are filled on another thread after the list has been posted, so rows may
            // first appear without art and then redraw when the second notify runs.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < specials.size(); i++) {
                        specials.get(i).albumArtUri = MusicHelper.getCachedArtUrl(specials.get(i));
                    }

                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    protected void playSongs(int selectedPositon, List<AlbumInfo> songs) {
        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        // The playlist is labelled as local music with an empty search URL and marked as not radio
        // before the list and start position go to PlaybackService.
        item.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        item.searchUrl = "";
        item.isRadio = false;
        PlaybackService.startPlayback(item, songs, selectedPositon, new Object[0]);
        ((MusicContentPagersActivity) getHostActivity()).setPlayerVisible(true);
    }

    /**
     * Opens the options menu for one row, with option 6 tied to the artist and option 7 tied to
     * the album. Each option is enabled only when its field is non-null, not blank and not
     * "<UNKNOWN>" in any letter case. For example, an artist of "<unknown>" disables option 6.
     */
    public void showSongDetail(int position, List<AlbumInfo> aInfos) {
        this.showSongList(aInfos, position);
        this.setRestricted(false);
        loadOptions();
        AlbumInfo ai = aInfos.get(position);
        if (ai.artist != null && !ai.artist.toUpperCase().equals("<UNKNOWN>") && ai.artist.trim().length() != 0) {
            this.setOption6Enabled(true);
        } else {
            this.setOption6Enabled(false);
        }

        if (ai.album != null && !ai.album.toUpperCase().equals("<UNKNOWN>") && ai.album.trim().length() != 0) {
            this.setOption7Enabled(true);
        } else {
            this.setOption7Enabled(false);
        }

        this.showOptions(listView);
    }

    private MusicListAdapter createAdapter() {
        MusicListAdapter adapter = new MusicListAdapter(this.getHostActivity());
        // Both listeners receive the adapter's list and a position within it, not this fragment's
        // cached lists.
        adapter.setOnItemDetailListener(new MusicListAdapter.OnItemDetailListener() {

            @Override
            public void onItemDetail(int position, List<AlbumInfo> albums) {
                showSongDetail(position, albums);
            }
        });

        adapter.setOnItemPlayListener(new MusicListAdapter.OnItemPlayListener() {

            @Override
            public void onItemPlay(int position, List<AlbumInfo> albums) {
                // The action depends on the tab at tap time. Songs start playback; artists open
                // ArtistDetailFragment; albums open ArtistDetailsFragment with the album field;
                // folders open the folder's tracks. Each detail screen is pushed into R.id.vfrag
                // and followed by attachFragment with this fragment.
                if (currentTabIndex == 0) {
                    selectedTab = 0;
                    playSongs(position, albums);
                } else if (currentTabIndex == 1) {
                    selectedTab = 1;
                    ArtistDetailFragment part = new ArtistDetailFragment();
                    part.setArtistName(albums.get(position).artist);
                    FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, part, true);
                    FragmentUtils.attachFragment(getHostActivity(), LocalMusicFragment.this);
                } else if (currentTabIndex == 2) {
                    selectedTab = 2;
                    ArtistDetailsFragment pad = new ArtistDetailsFragment();
                    pad.setArtist(albums.get(position).album);
                    FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, pad, true);
                    FragmentUtils.attachFragment(getHostActivity(), LocalMusicFragment.this);
                } else if (currentTabIndex == 3) {
                    selectedTab = 3;
                    AlbumInfo albumInfo = albums.get(position);
                    LocalPhoneMusicFragment localPhoneMusicFragment = new LocalPhoneMusicFragment();
                    // The folder entry in the list carries the folderId, and its track ids are
                    // gathered from allItems.
                    localPhoneMusicFragment.setArtistFilter(albumInfo, listTracksInFolder(((CategoryItem) albumInfo).folderId));
                    if (getHostActivity() != null) {
                        FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, localPhoneMusicFragment, true);
                        FragmentUtils.attachFragment(getHostActivity(), LocalMusicFragment.this);
                    }
                }
            }
        });

        return adapter;
    }

    /**
     * Collects the itemId, as a string, of every allItems entry whose folderId equals key. For
     * example, two entries in folder "f1" with itemIds 5 and 9 give ["5","9"]. When nothing has
     * been fetched, the result is empty.
     */
    private List<String> listTracksInFolder(String key) {
        List<String> tracks = new ArrayList<String>();
        if (allItems != null && allItems.size() > 0) {
            for (int i = 0; i < allItems.size(); i++) {
                AlbumInfo ai = allItems.get(i);
                if (((CategoryItem) ai).folderId.equals(key)) {
                    tracks.add("" + ((CategoryItem) ai).itemId);
                }
            }
        }

        return tracks;
    }

    private MusicListAdapter currentAdapter() {
        if (listView != null) {
            // A ListView wraps its adapter in HeaderViewListAdapter once headers or footers are
            // added, so the wrapper is unwrapped to reach the MusicListAdapter.
            MusicListAdapter adapter = listView.getAdapter() instanceof HeaderViewListAdapter ? (MusicListAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                    .getWrappedAdapter() : (MusicListAdapter) listView.getAdapter();
            return adapter;
        }

        return null;
    }

    /**
     * Redraws the list from an already cached tab list on the UI thread. It hides the progress
     * dialog, toggles the empty text, re-wires the letter strip and hands the adapter an annotated
     * copy of data.
     */
    private void refreshList(final int tab, final List<AlbumInfo> data) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showProgress(getHostActivity(), false, null);
                    MusicListAdapter adapter = currentAdapter();
                    if (adapter != null) {
                        if (data != null && data.size() > 0) {
                            emptyTextView.setVisibility(View.GONE);
                        } else {
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                        adapter.setTabIndex(tab);
                        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                            @Override
                            public void onTouchingLetterChanged(String s) {
                                Log.i("SIDE_BAR", s);

                                // positionForLetter returns -1 when no row has that letter, and
                                // then the list is left where it is.
                                int position = adapter.positionForLetter(s.charAt(0));
                                if (position != -1) {
                                    listView.setSelection(position);
                                    listView.smoothScrollToPosition(position);
                                }
                            }
                        });
                        adapter.setItems(annotateSortLetters(data));
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Orders by the album field; loadSpecials uses it.
     */
    protected Comparator<AlbumInfo> albumComparator() {
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {

                return compareKeys(lhs, rhs);
            }

            public int compareKeys(AlbumInfo lhs, AlbumInfo rhs) {
                String lkey, rkey;
                lkey = sortKeyCache.get(lhs.album);
                rkey = sortKeyCache.get(rhs.album);
                // Cached keys are compared only when both albums have one; otherwise the raw album
                // names go to PinyinComparator.
                if (lkey != null && rkey != null) {
                    return lkey.compareToIgnoreCase(rkey);
                }
                return PinyinComparator.comparePinyinIgnoreCase(lhs.album, rhs.album);
            }
        };
    }

    /**
     * Orders by the artist field; loadSingers uses it.
     */
    protected Comparator<AlbumInfo> artistComparator() {
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {

                return compareKeys(lhs, rhs);
            }

            public int compareKeys(AlbumInfo lhs, AlbumInfo rhs) {
                String lkey, rkey;
                lkey = sortKeyCache.get(lhs.artist);
                rkey = sortKeyCache.get(rhs.artist);
                // Cached keys are compared only when both artists have one; otherwise the raw
                // artist names go to PinyinComparator.
                if (lkey != null && rkey != null) {
                    return lkey.compareToIgnoreCase(rkey);
                }
                return PinyinComparator.comparePinyinIgnoreCase(lhs.artist, rhs.artist);
            }
        };
    }

    /**
     * Chooses the title, artist or album field by sortType (2, 0 or 1). Text already in the cache
     * is skipped, and otherwise PinyinDatabase is tried before the key is computed and stored
     * there. For example, a new title misses the database, is converted with an empty separator,
     * inserted, then cached.
     */
    private void cacheSortKeys(MusicQuery query, Collection<AlbumInfo> data) {

        for (AlbumInfo file : data) {
            if (query == null || file == null) {
                continue;
            }
            String text = null;
            if (query.sortType == 2) {
                text = file.title;
            } else if (query.sortType == 0) {
                text = file.artist;
            } else if (query.sortType == 1) {
                text = file.album;
            }

            // Any other sortType leaves text null, so such items are skipped, as are texts already
            // converted.
            if (text == null || sortKeyCache.containsKey(text)) {
                continue;
            }

            String pinyin = PinyinDatabase.getPinyin(text);
            if (pinyin == null) {
                pinyin = PinyinUtils.toPinyinWithSeparator(text, "");
                if (pinyin != null) {
                    PinyinDatabase.insertPinyin(text, pinyin);
                }
            }
            if (pinyin != null) {
                sortKeyCache.put(text, pinyin);
            }
        }
    }

    private void startSongLoad() {
        // The progress dialog opened here is closed by the UI runnable that loadSongs posts.
        WAApplication.instance.showProgress(getHostActivity(), true, StringResources.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadSongs();
            }
        }).start();
    }

    /**
     * Runs on a worker thread. The first non-null result becomes songs and later pages are
     * appended to it. The whole list is re-sorted by title each time, and the page advances only
     * when something came back.
     */
    private void loadSongs() {
        final MusicListAdapter adapter = this.currentAdapter();
        if (adapter != null) {
            Collection<AlbumInfo> results = MusicLibrary.query(this.songRequest);
            if (results != null) {
                List<AlbumInfo> items = new ArrayList<AlbumInfo>();
                items.addAll(results);
                if (songs == null) {
                    songs = items;
                } else {
                    songs.addAll(items);
                }
                this.cacheSortKeys(this.songRequest, results);
            }

            Comparator<AlbumInfo> c = this.pathComparator();
            if (c != null && songs != null) {
                Collections.sort(songs, c);
            }

            if (results != null && results.size() > 0) {
                songRequest.page++;
            }

            this.uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    WAApplication.instance.showProgress(getHostActivity(), false, null);
                    if (refreshLayout != null)
                        refreshLayout.loadmoreCompleted();
                    List<AlbumInfo> list = songs;
                    if (list != null && list.size() > 0) {
                        showEmptyView(false);
                    } else {
                        showEmptyView(true);
                    }
                    adapter.setTabIndex(currentTabIndex);
                    List<AlbumInfo> albs = annotateSortLetters(list);
                    // songs is replaced by the annotated list, which is a new list object holding
                    // the same items.
                    songs = albs;

                    // The letter strip is wired only for the songs tab here; other tabs wire it
                    // through refreshList.
                    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                        @Override
                        public void onTouchingLetterChanged(String s) {
                            Log.i("SIDE_BAR", s);

                            int position = adapter.positionForLetter(s.charAt(0));

                            if (position != -1) {
                                listView.setSelection(position);
                                listView.smoothScrollToPosition(position);
                            }
                        }
                    });

                    adapter.setItems(albs);
                    adapter.setLoadingMore(false);
                    adapter.notifyDataSetChanged();
                }
            });

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // songs is checked on every step because this thread reads the field while the
                    // UI runnable may replace it.
                    for (int i = 0; songs != null && i < songs.size(); i++) {
                        songs.get(i).albumArtUri = MusicHelper.getCachedArtUrl(songs.get(i));
                    }

                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * After a covering fragment is hidden, this re-checks the empty state against what the adapter
     * already holds. Only the songs tab has its list reloaded into the adapter.
     */
    private void refreshAfterHide() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    MusicListAdapter adapter = currentAdapter();
                    if (adapter != null) {
                        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
                            if (currentTabIndex == 0) {
                                adapter.setLoadingMore(false);
                                adapter.setItems(songs);
                                adapter.notifyDataSetChanged();
                            }
                            showEmptyView(false);
                        } else {
                            showEmptyView(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FragmentEvent) {
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshAfterHide();
            }
            return;
        }
        if (data instanceof SettingEvents.PlayerEvent) {
            onContentChanged();
            return;
        }
    }

    /**
     * Empty here, so player events cause no change in this class.
     */
    @Override
    public void onContentChanged() {
    }

}
