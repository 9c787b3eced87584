/*
 * Shows the device's local music in four tabs (songs, singers, albums and folders) through one
 * list adapter whose tab index and data are swapped whenever the tab changes. The first visit to a
 * tab runs a MusicLibrary query on the calling thread, caches pinyin sort keys, merges the result
 * into that tab's list field, sorts it and posts a Runnable that gives each item an index letter
 * and pushes the list into the adapter. Later visits reuse the cached list through updateList. The
 * side bar jumps to the first row for a letter, and a tapped row either plays the song list or
 * opens a singer, album or folder detail fragment.
 */
package com.galsaza.view.pagesmsccontent.mymusic.detail;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.local.MusicListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.model.folder.FolderQuery;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.custom_view.SideBar;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;
import com.galsaza.view.pagesmsccontent.mymusic.pinyin.PinyinConverter;
import com.galsaza.view.pagesmsccontent.mymusic.search.LocalMusicSearchFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import app.core.AppConfig;
import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

public class LocalMusicDetailFragment extends MyMusicBaseFragment {

    /**
     * Static, so every instance shares it: it holds the current tab (0 songs, 1 singers, 2 albums,
     * 3 folders) and is set back to 0 on resume, in setupViews and just before a folder detail
     * opens.
     */
    public static int MODE_HISTACK_FOLDERID = 0;

    /**
     * Empty-state text; updateList toggles its visibility directly, while the other paths go
     * through updateEmptyView.
     */
    protected TextView emptyView;

    /**
     * Bound to the looper of the thread that constructs the fragment; every adapter update in this
     * class is posted through it, so the list changes only after the current call returns.
     */
    protected Handler handler = new Handler();
    //分组查询得到的结果
    FolderQuery folderQuery;

    private View vheader;
    private Button vback, vmore;
    private TextView vtitle;
    /**
     * One query per tab, each paged by raising its page field after a non-empty result; they
     * differ only in the last constructor argument (2, 0 and 1), the same values cachePinyinKeys
     * checks in sortType to pick title, artist or album.
     */
    private MusicQuery mediaQuery, singerQuery, albumQuery;
    private Resources resources;
    private LinearLayout tabhost_layout;
    private RadioGroup radiogroup;
    private RadioButton radio_one, radio_two, radio_three, radio_four;
    /**
     * Visible tab, 0 to 3; the play listener, the load-more handler and the posted updates read it
     * when they run, not when they were set up.
     */
    private int mCurrentMusicTabIndex;
    // 保存本地音乐列表
    private List<AlbumInfo> musicListAll;
    // 保存本地音乐歌手列表
    private List<AlbumInfo> musicSingerListAll;
    // 保存本地音乐专辑列表
    private List<AlbumInfo> musicAlbumListAll;
    // 保存本地文件夹列表
    private List<AlbumInfo> musicFolderListAll;
    // 已去重的文件夹条目
    private List<AlbumInfo> musicFolderList = new ArrayList<AlbumInfo>();

    /**
     * Container for the letter side bar and the popup text view that shows the touched letter.
     */
    private View rl_sort;
    private SideBar sideBar;
    private TextView dialog;

    /**
     * Static, synchronized and shared by all instances: maps a raw title, artist or album name to
     * its pinyin string; cachePinyinKeys fills it and the three comparators read it.
     */
    public static final Map<String, String> cachedPinyin = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    public void onResume() {
        // Every resume resets the shared mode to the songs tab, whichever radio button is still
        // checked.
        MODE_HISTACK_FOLDERID = 0;
        super.onResume();
    }

    private PinyinConverter mPinyinConverter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // assignIndexLetters needs this converter to turn each sort name into pinyin before taking
        // its first letter.
        mPinyinConverter = PinyinConverter.getInstance();


    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; a reused view is detached from its old
        // parent first, because Android throws when a view that still has a parent is added to
        // another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_local_music_folder_detail, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                viewGroup.removeView(rootView);
            }
        }
        // All three run on every call, so view lookups and listeners are set again even when
        // rootView is reused.
        this.initViews();
        this.setListeners();
        this.setupViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be attached before loadSongs, because getCurrentAdapter reads it back
        // from listView and the song loader does nothing when it finds none.
        MusicListAdapter2 adapter = createAdapter();
        listView.setAdapter(adapter);
        // Each query is built with the library's current song count at this moment.
        mediaQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 2);
        singerQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 0);
        albumQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 1);
        // Songs is the starting tab, so only songs load here; the other tabs load the first time
        // they are selected.
        mCurrentMusicTabIndex = 0;

        loadSongs();

    }

    @Override
    public void initViews() {
        // Strings come from the application's resources rather than the activity's.
        resources = WAApplication.instance.getResources();
        vheader = rootView.findViewById(R.id.vheader);
        vback = (Button) rootView.findViewById(R.id.vback);
        vtitle = (TextView) rootView.findViewById(R.id.vtitle);
        vmore = (Button) rootView.findViewById(R.id.vmore);
        // Hidden by default and shown only when search is enabled in the app config; its click
        // opens the local search fragment.
        vmore.setVisibility(View.INVISIBLE);
        initPageView(rootView);
        if (AppConfig.searchEnabled) {
            vmore.setVisibility(View.VISIBLE);
        }
        emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        tabhost_layout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabhost_layout.setVisibility(View.VISIBLE);
        radiogroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);

        radio_one = (RadioButton) rootView.findViewById(R.id.radio_one);
        radio_two = (RadioButton) rootView.findViewById(R.id.radio_two);
        radio_three = (RadioButton) rootView.findViewById(R.id.radio_three);
        radio_four = (RadioButton) rootView.findViewById(R.id.radio_four);


        radio_one.setText(resources.getString(R.string.msc_mobile_loc_music));
        radio_two.setText(resources.getString(R.string.msc_mobile_loc_singer));
        radio_three.setText(resources.getString(R.string.msc_mobile_loc_special));
        radio_four.setText(resources.getString(R.string.msc_mobile_loc_folder));
        this.initContentView(rootView);
        vtitle.setText(resources.getString(R.string.my_music_phone).toUpperCase());
        this.setEmptyText(rootView, resources.getString(R.string.txt_msg_search_empty));
        // The empty message starts hidden until a load decides otherwise.
        updateEmptyView(false);

        rl_sort = rootView.findViewById(R.id.rl_sidebar);
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        dialog = (TextView) rootView.findViewById(R.id.dialog);

        rl_sort.setVisibility(View.VISIBLE);
        // The side bar writes the letter being touched into the dialog text view.
        sideBar.setTextView(dialog);
        sideBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setListeners() {
        vback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        vmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalMusicSearchFragment fragment = new LocalMusicSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);

            }
        });


        // Pull-down refresh reloads nothing; it only ends the refresh animation.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {


                // Every tab only ends the load-more state; no further page is fetched from here,
                // although each loader advances its query page after a non-empty result.
                if (mCurrentMusicTabIndex == 0) {
                    refreshLayout.loadmoreCompleted();

                } else if (mCurrentMusicTabIndex == 1) {
                    refreshLayout.loadmoreCompleted();
                } else if (mCurrentMusicTabIndex == 2) {
                    refreshLayout.loadmoreCompleted();
                } else {
                    refreshLayout.loadmoreCompleted();
                }
            }
        });
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The checked button's view id is passed on, and selectTab compares it with each
                // button's id rather than with a 0 to 3 index.
                selectTab(checkedId);

            }
        });


        listView.setOnScrollListener(new AbsScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollStat) {
                //滚动时暂停加载图片
                MusicListAdapter2 adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onLoadImage(AbsListView view, int position) {
                //停止滚动后加载图片
                final MusicListAdapter2 adapter = getCurrentAdapter();
                if (adapter != null) {
                    // The row's icon is found by a tag equal to its position, so a row that is off
                    // screen gives null and is skipped.
                    ImageView iv = PullRefreshFragment.findImageViewByTag(listView, Integer.valueOf(position), R.id.vicon);
                    if (iv != null) {
                        AlbumInfo itemAlbumInfo = (AlbumInfo) adapter.getItem(position);
                        // Art is decoded as a bitmap at a square size of the px120 dimension, with
                        // the adapter's default image as both placeholder and error image, and the
                        // source image cached on disk.
                        int px = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px120);
                        ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(px, px);
                        int defResId = adapter.getDefaultImageResId();
                        final ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false)
                                .setAsBitmap(true)
                                .setPlaceHolderResId(defResId).setErrorResId(defResId)
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                .setSize(overrideSize)
                                .build();
                        GlideMgtUtil.loadStringRes(getActivity().getApplicationContext(), iv, itemAlbumInfo.albumArtUri, config, null);
                    }

                }

            }
        });


    }


    @Override
    public void setupViews() {
        // Resets the shared mode whenever views are set up; no other setup happens here.
        MODE_HISTACK_FOLDERID = 0;
    }


    /**
     * 切换标签页
     */
    private void selectTab(int index) {
        // Each branch records the tab in both the field and the static mode, then shows the cached
        // list if it has items or else runs that tab's loader, so a cached list that is still
        // empty triggers a fresh query on every visit.
        if (index == radio_one.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            mCurrentMusicTabIndex = 0;
            MODE_HISTACK_FOLDERID = 0;
            if (musicListAll != null && musicListAll.size() > 0) {
                updateList(mCurrentMusicTabIndex, musicListAll);
            } else {
                loadSongs();
            }
        } else if (index == radio_two.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            mCurrentMusicTabIndex = 1;
            MODE_HISTACK_FOLDERID = 1;
            if (musicSingerListAll != null && musicSingerListAll.size() > 0) {
                updateList(mCurrentMusicTabIndex, musicSingerListAll);
            } else {
                loadSingers();
            }
        } else if (index == radio_three.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            MODE_HISTACK_FOLDERID = 2;
            mCurrentMusicTabIndex = 2;
            if (musicAlbumListAll != null && musicAlbumListAll.size() > 0) {
                updateList(mCurrentMusicTabIndex, musicAlbumListAll);
            } else {
                loadAlbums();
            }
        } else if (index == radio_four.getId()) {
            // Folder rows carry no index letters, so the side bar is hidden on this tab alone.
            sideBar.setVisibility(View.INVISIBLE);
            mCurrentMusicTabIndex = 3;
            MODE_HISTACK_FOLDERID = 3;
            if (musicFolderListAll != null && musicFolderListAll.size() > 0) {
                updateList(mCurrentMusicTabIndex, musicFolderListAll);
            } else {
                loadFolders();
            }
        }
    }

    private void loadSingers() {
        // The progress dialog appears here and the page loader hides it as soon as the query
        // returns.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        loadSingersPage();
    }

    private void loadSingersPage() {
        clearPending();

        final MusicListAdapter2 adapter = getCurrentAdapter();
        if (adapter != null) {
            // The singer query runs synchronously on the calling thread, before anything is
            // posted.
            Collection<AlbumInfo> result = MusicLibrary.query(singerQuery);
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            List<AlbumInfo> mediaList = new ArrayList<AlbumInfo>();

            // New results are appended to the cached singer list in place when it has items, so
            // earlier pages stay and the whole list is sorted again together.
            if (musicSingerListAll != null && musicSingerListAll.size() > 0) {
                mediaList = musicSingerListAll;
            }

            if (result != null) {
                mediaList.addAll(result);
                cachePinyinKeys(singerQuery, result);
            }
            Comparator<AlbumInfo> comparator = createArtistComparator();
            if (comparator != null) {
                Collections.sort(mediaList, comparator);
            }
            musicSingerListAll = mediaList;
            if (result != null && result.size() > 0) {
                // The page advances only after a non-empty result, so an empty page is asked for
                // again on the next call.
                singerQuery.page++;
            }
            adapter.setScrolling(false);
            // The adapter update is posted and reads musicSingerListAll when it runs, so it sees
            // the list as it is at that moment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<AlbumInfo> mediaList = musicSingerListAll;
                    //获取之前数据，修改状态
                    adapter.setTabIndex(mCurrentMusicTabIndex);
                    //获取排序和分组后的数据
                    mediaList = assignIndexLetters(mediaList, 2);
                    adapter.setData(mediaList);
                    adapter.notifyDataSetChanged();

                    adapter.setScrolling(false);
                    // Ends any load-more animation, then shows the empty message only when the
                    // grouped list has no items.
                    refreshLayout.loadmoreCompleted();
                    if (mediaList != null && mediaList.size() > 0) {
                        updateEmptyView(false);
                    } else {
                        updateEmptyView(true);
                    }
                }
            });
        }

    }

    private void loadAlbums() {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        // A Timer hides the progress dialog again after 15000 ms however the load went; that call
        // runs on the Timer's own thread, not on the handler's.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000L);
        loadAlbumsPage();
    }

    private void loadAlbumsPage() {
        clearPending();
        final MusicListAdapter2 adapter = getCurrentAdapter();
        if (adapter != null) {
            // Same flow as the singer loader: query, append to the cached album list, cache pinyin
            // keys, sort by album name and advance the page only on a non-empty result.
            Collection<AlbumInfo> result = MusicLibrary.query(albumQuery);
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            List<AlbumInfo> mediaList = new ArrayList<AlbumInfo>();

            if (musicAlbumListAll != null && musicAlbumListAll.size() > 0) {
                mediaList = musicAlbumListAll;
            }
            if (result != null) {
                mediaList.addAll(result);
                cachePinyinKeys(albumQuery, result);
            }
            Comparator<AlbumInfo> comparator = createAlbumComparator();
            if (comparator != null) {
                Collections.sort(mediaList, comparator);
            }
            musicAlbumListAll = mediaList;
            if (result != null && result.size() > 0) {
                albumQuery.page++;
            }
            adapter.setScrolling(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<AlbumInfo> mediaList = musicAlbumListAll;
                    //获取之前数据，修改状态
                    adapter.setTabIndex(mCurrentMusicTabIndex);
                    //获取排序和分组后的数据
                    mediaList = assignIndexLetters(mediaList, 3);
                    adapter.setData(mediaList);
                    adapter.notifyDataSetChanged();

                    adapter.setScrolling(false);
                    refreshLayout.loadmoreCompleted();
                    // Group type 3 keyed the index letters on album names before this check.
                    if (mediaList != null && mediaList.size() > 0) {
                        updateEmptyView(false);
                    } else {
                        updateEmptyView(true);
                    }

                }
            });

        }

    }

    private void loadFolders() {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        // A new folder query is made on every call, while the folder list fields keep everything
        // that earlier calls merged.
        folderQuery = new FolderQuery(true, 0, 1);
        loadFoldersPage();
    }


    private void loadFoldersPage() {
        clearPending();
        // Unlike the other loaders, this runs the query even when no adapter is attached; the
        // adapter is checked only inside the posted update.
        Collection<AlbumInfo> result = MusicLibrary.query(folderQuery);
        WAApplication.instance.showProgressDialog(getActivity(), false, null);
        showFolders(result);
    }

    private void showFolders(Collection<AlbumInfo> result) {
        // mergeFolders folds the unseen entries of this result into the merged folder list and
        // returns that list.
        final List<AlbumInfo> mediaList = mergeFolders(result);

        if (mediaList == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (musicFolderListAll != null && musicFolderListAll.size() > 0) {
                            updateEmptyView(false);
                        } else {
                            updateEmptyView(true);
                        }

                        MusicListAdapter2 adapter = getCurrentAdapter();
                        if (adapter != null) {
                            adapter.setTabIndex(mCurrentMusicTabIndex);
                            adapter.setData((List<AlbumInfo>) null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        } else {

            // The merged list may be the same object as musicFolderListAll, already changed in
            // place by mergeFolders.
            musicFolderListAll = mediaList;
            if (result != null && result.size() > 0) {
                folderQuery.page++;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MusicListAdapter2 adapter = getCurrentAdapter();
                        if (adapter != null) {
                            refreshLayout.loadmoreCompleted();
                            adapter.setScrolling(false);
                            adapter.setTabIndex(mCurrentMusicTabIndex);
                            adapter.setData(musicFolderListAll);
                            adapter.notifyDataSetChanged();

                            if (musicFolderListAll != null && musicFolderListAll.size() > 0) {
                                updateEmptyView(false);
                            } else {
                                updateEmptyView(true);
                            }

                        }
                    }
                });
            }

        }
    }

    /**
     * Returns the entries of topFolders whose uniqueKey is not yet in musicFolderList, and appends
     * them to musicFolderList so that later calls skip them; null input gives null. Every entry is
     * cast to CategoryItem. Example: musicFolderList holds keys k1 and k2 and the batch has k2 and
     * k3, so only the k3 entry is returned and added.
     */
    private List<AlbumInfo> filterNewItems(Collection<AlbumInfo> topFolders) {

        List<AlbumInfo> newFolders = null;
        if (topFolders == null) {
            newFolders = null;
        } else {
            List<AlbumInfo> folders = new ArrayList<>(topFolders);
            newFolders = new ArrayList<>();
            for (int i = 0; i < folders.size(); i++) {
                AlbumInfo newFolder = folders.get(i);
                boolean exists = false;
                for (int j = 0, size = musicFolderList.size(); j < size; j++) {
                    AlbumInfo f = musicFolderList.get(j);
                    if (f != null) {
                        if (((CategoryItem) newFolder).uniqueKey.equals(((CategoryItem) f).uniqueKey)) {
                            exists = true;
                            break;
                        }
                    }
                }

                if (!exists) {
                    newFolders.add(newFolder);
                }
            }
            if (newFolders != null) {
                musicFolderList.addAll(newFolders);
            }
        }

        return newFolders;
    }


    //合并文件夹并修正文件夹歌曲数
    private List<AlbumInfo> mergeFolders(Collection<AlbumInfo> result) {
        // Folds each new entry into one row per folderId: an entry whose folderId already has a
        // row adds 1 to that row's itemCount, otherwise it becomes a new row whose own itemCount
        // rises by 1, renamed if its name clashes with the row of another folder. When the cached
        // folder list has items it is changed in place.
        List<AlbumInfo> newFolders = filterNewItems(result);
        List<AlbumInfo> allFolders = new ArrayList<AlbumInfo>();
        if (musicFolderListAll != null && musicFolderListAll.size() > 0) {
            allFolders = musicFolderListAll;
        }

        if (newFolders != null && newFolders.size() > 0) {
            for (int i = 0; i < newFolders.size(); i++) {
                AlbumInfo newFolder = newFolders.get(i);
                if (newFolder == null)
                    continue;

                String name = ((CategoryItem) newFolder).folderName;
                // index counts the renames for this entry, and each rename restarts the scan from
                // the first row.
                int index = 0;

                boolean done = false;
                while (!done) {
                    boolean folderModified = false;
                    boolean removeChild = false;
                    for (int j = 0; j < allFolders.size(); j++) {
                        AlbumInfo folder = allFolders.get(j);
                        if (folder == null) {
                            continue;
                        }

                        // Same folder: this entry is counted in the existing row and is not added.
                        if (((CategoryItem) newFolder).folderId.equals(((CategoryItem) folder).folderId)) {
                            folderModified = true;
                            removeChild = false;
                            done = true;
                            //修正文件夹内歌曲数量
                            ((CategoryItem) folder).itemCount += 1;
                            break;
                        }

                        // Name clash with a different folder, so the base name plus the next
                        // number is tried. Example: rows Music and Music1 exist and a new folder
                        // is named Music; the first scan gives Music1, the second gives Music2,
                        // and the third finds no clash, so the row is added as Music2.
                        if (name.equals(((CategoryItem) folder).folderName)) {
                            removeChild = false;
                            index += 1;
                            name = ((CategoryItem) newFolder).folderName + index;
                            folderModified = true;
                            removeChild = true;
                            break;
                        }
                    }

                    if (done) {
                        break;
                    }
                    // 名称重复时用新名称重新比较
                    if (folderModified && removeChild) {
                        continue;
                    }

                    // A full scan found neither the folderId nor the name, so the entry counts
                    // itself, takes its final unique name and is appended as a new row.
                    if (removeChild == false) {
                        ((CategoryItem) newFolder).itemCount += 1;
                    }

                    ((CategoryItem) newFolder).folderName = name;
                    allFolders.add(newFolder);
                    break;
                }
            }
        }


        // Never null, even for null input: an empty list or the cached folder list comes back.
        return allFolders;
    }


    protected void playAll(int position, List<AlbumInfo> mediaList) {
        // Builds a playlist header marked as local music, with an empty search URL and no radio
        // flag.
        org.teleal.cling.support.c.a.b.e.PlaylistHeader cdil = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        cdil.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        cdil.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        cdil.searchUrl = "";
        cdil.isRadio = false;
        // Playback starts from the tapped position, then the host activity is cast to
        // MusicContentPagersActivity to show the player, so this fragment must live in that
        // activity.
        PlaybackService.playMusicList(cdil, mediaList, position);
        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
    }


    public void showDetail(int pos, List<AlbumInfo> mediaList) {

        // Called by the adapter's item-select callback; after the option setup, two options are
        // enabled only when the item has a real artist or album.
        this.showSongList(mediaList, pos);
        this.setRestricted(false);
        this.loadOptions();

        AlbumInfo albumInfo = mediaList.get(pos);

        // A name counts as missing when it is null, blank after trimming, or <UNKNOWN> in any
        // case; for example <unknown> upper-cases to <UNKNOWN> and disables the option.
        if (albumInfo.artist != null && !albumInfo.artist.toUpperCase().equals("<UNKNOWN>") && albumInfo.artist.trim().length() != 0) {
            this.setOption6Enabled(true);
        } else {
            this.setOption6Enabled(false);
        }
        if (albumInfo.album != null && !albumInfo.album.toUpperCase().equals("<UNKNOWN>") && albumInfo.album.trim().length() != 0) {
            this.setOption7Enabled(true);
        } else {
            this.setOption7Enabled(false);
        }


        scrollToTop(listView);

    }

    private MusicListAdapter2 createAdapter() {
        // Selecting a row opens the detail options, while play is routed by the tab that is
        // current at the moment of the tap.
        MusicListAdapter2 adapter = new MusicListAdapter2(getActivity());
        adapter.setItemSelectListener(new MusicListAdapter2.ItemSelectListener() {
            @Override
            public void onSelect(int pos, List<AlbumInfo> mediaList) {
                showDetail(pos, mediaList);
            }
        });

        adapter.setPlayListener(new MusicListAdapter2.PlayListener() {
            @Override
            public void onPlay(int pos, List<AlbumInfo> mediaList) {
                // Tab 0 plays the whole list from the tapped song; tabs 1 and 2 open a detail
                // fragment filtered by the row's artist or album; tab 3 opens a folder view with
                // the ids of every entry in that folder.
                if (mCurrentMusicTabIndex == 0) {
                    playAll(pos, mediaList);
                } else if (mCurrentMusicTabIndex == 1) {
                    ArtistDetailsFragment aDF = new ArtistDetailsFragment();
                    aDF.setArtistName(mediaList.get(pos).artist);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, aDF, true);
                } else if (mCurrentMusicTabIndex == 2) {
                    // The album tab passes the album name to setArtist of the search package's
                    // detail fragment.
                    com.galsaza.view.pagesmsccontent.mymusic.search.ArtistDetailsFragment albumFragment = new com.galsaza.view.pagesmsccontent.mymusic.search.ArtistDetailsFragment();
                    albumFragment.setArtist(mediaList.get(pos).album);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, albumFragment, true);
                } else if (mCurrentMusicTabIndex == 3) {
                    MODE_HISTACK_FOLDERID = 0;
                    AlbumInfo info = mediaList.get(pos);
                    LocalPhoneMusicFragment fragment = new LocalPhoneMusicFragment();
                    // Item ids come from musicFolderList, which holds every entry, not from the
                    // merged one-row-per-folder list.
                    fragment.setArtistFilter(info, getItemIdsByFolder(((CategoryItem) info).folderId));
                    if (getActivity() != null) {
                        FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                    }
                }
            }
        });
        return adapter;
    }

    private MusicListAdapter2 getCurrentAdapter() {
        // listView wraps its adapter in a HeaderViewListAdapter once headers or footers exist, so
        // the inner adapter is unwrapped; the list must hold a MusicListAdapter2, directly or
        // wrapped. Gives null before listView exists.
        MusicListAdapter2 adapter = null;
        if (listView != null) {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (MusicListAdapter2) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (MusicListAdapter2) listView.getAdapter();
            }
        }
        return adapter;
    }

    private void updateList(final int index, final List<AlbumInfo> mediaLists) {
        // The whole update is posted; the tab checks read mCurrentMusicTabIndex when the Runnable
        // runs, while the adapter gets the index passed in, and selectTab sets both to the same
        // value first.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Tabs 0, 1 and 2 map to group types 1, 2 and 3, meaning title, artist and
                    // album; for example the singers tab gives group type 2, so the index letters
                    // come from artist names.
                    int groupType = 1;
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    final MusicListAdapter2 adapter = getCurrentAdapter();
                    if (adapter != null) {
                        if (mediaLists != null && mediaLists.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        adapter.setTabIndex(index);
                        if (mCurrentMusicTabIndex == 0 || mCurrentMusicTabIndex == 1 || mCurrentMusicTabIndex == 2) {
                            // Only the letter-grouped tabs bind the side bar to this adapter; the
                            // folder tab gets its data as given, with no index letters.
                            sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                                @Override
                                public void onTouchingLetterChanged(String s) {
                                    Log.i("SIDE_BAR", s);
                                    //该字母首次出现的位置
                                    int position = adapter.getPositionForLetter(s.charAt(0));
                                    // getPositionForLetter gives -1 when no row has that letter;
                                    // otherwise the list jumps to the row and then scrolls
                                    // smoothly to the same position.
                                    if (position != -1) {
                                        listView.setSelection(position);
                                        listView.smoothScrollToPosition(position);
                                    }
                                }
                            });
                            if (mCurrentMusicTabIndex != 0) {
                                if (mCurrentMusicTabIndex == 1) {
                                    groupType = 2;
                                } else if (mCurrentMusicTabIndex == 2) {
                                    groupType = 3;
                                }
                            }

                            List<AlbumInfo> list = assignIndexLetters(mediaLists, groupType);
                            adapter.setData(list);

                        } else {
                            adapter.setData(mediaLists);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }


    private void clearPending() {
    }

    private List<String> getItemIdsByFolder(String folder) {
        // Collects the itemId, as a string, of every entry in musicFolderList with the given
        // folderId, in list order; the result is empty when nothing matches.
        List<String> list = new ArrayList<String>();
        if (musicFolderList != null && musicFolderList.size() > 0) {

            for (int i = 0; i < musicFolderList.size(); i++) {
                AlbumInfo info = musicFolderList.get(i);
                if (((CategoryItem) info).folderId.equals(folder)) {
                    list.add("" + ((CategoryItem) info).itemId);
                }
            }
        }
        return list;
    }


    protected Comparator<AlbumInfo> createTitleComparator() {
        // Compares cached pinyin, ignoring case, when both titles have an entry; if either is
        // missing it falls back to PinyinComparator on the raw titles, so keys cached by
        // cachePinyinKeys for the same query let the sort skip the conversion.
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo obj1, AlbumInfo obj2) {
                String key1 = cachedPinyin.get(obj1.title);
                String key2 = cachedPinyin.get(obj2.title);
                if (key1 != null && key2 != null) {
                    return key1.compareToIgnoreCase(key2);
                }
                return PinyinComparator.comparePinyinIgnoreCase(obj1.title, obj2.title);
            }
        };
    }


    protected Comparator<AlbumInfo> createAlbumComparator() {
        // Same rule as the title comparator, keyed on the album name.
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo obj1, AlbumInfo obj2) {
                String key1 = cachedPinyin.get(obj1.album);
                String key2 = cachedPinyin.get(obj2.album);
                if (key1 != null && key2 != null) {
                    return key1.compareToIgnoreCase(key2);
                }
                return PinyinComparator.comparePinyinIgnoreCase(obj1.album, obj2.album);
            }
        };
    }


    protected Comparator<AlbumInfo> createArtistComparator() {
        // Same rule as the title comparator, keyed on the artist name.
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo obj1, AlbumInfo obj2) {
                String key1 = cachedPinyin.get(obj1.artist);
                String key2 = cachedPinyin.get(obj2.artist);
                if (key1 != null && key2 != null) {
                    return key1.compareToIgnoreCase(key2);
                }
                return PinyinComparator.comparePinyinIgnoreCase(obj1.artist, obj2.artist);
            }
        };
    }

    private void cachePinyinKeys(MusicQuery categoryQuery, Collection<? extends AlbumInfo> list) {
        // For each item picks the name field that matches the query's sortType (2 title, 0 artist,
        // 1 album), caching nothing for any other value and skipping null items or names. A name
        // already in memory is left alone; otherwise the pinyin database is asked first, and only
        // on a miss is the pinyin computed with an empty separator and stored in both the database
        // and memory.
        for (AlbumInfo item : list) {
            if (categoryQuery == null || item == null)
                continue;

            String name = null;
            int orderBy = categoryQuery.sortType;
            if (orderBy == 2) {
                name = item.title;
            } else if (orderBy == 0) {
                name = item.artist;
            } else if (orderBy == 1) {
                name = item.album;
            }
            if (name == null)
                continue;

            if (!cachedPinyin.containsKey(name)) {
                String pinyin = PinyinDatabase.getPinyin(name);
                if (pinyin == null) {
                    pinyin = PinyinUtils.toPinyinWithSeparator(name, "");
                    if (pinyin != null) {
                        PinyinDatabase.insertPinyin(name, pinyin);
                    }
                }

                if (pinyin != null) {
                    cachedPinyin.put(name, pinyin);
                }
            }
        }
    }


    // 获取歌曲
    private void loadSongs() {

        // The dialog appears here and loadSongsPage hides it once the query returns, as on the
        // other tabs.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        loadSongsPage();
    }

    private void loadSongsPage() {
        clearPending();
        final MusicListAdapter2 adapter = getCurrentAdapter();
        if (adapter != null) {
            Collection<AlbumInfo> result = MusicLibrary.query(mediaQuery);
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            // Adds to the cached song list in place when it is non-empty, so earlier pages
            // stay in the list and everything is sorted again together. A fresh list is used only
            // when the cached song list has no data.
            List<AlbumInfo> mediaList = musicListAll;
            List<AlbumInfo> records = new ArrayList<AlbumInfo>();

            if (mediaList == null || mediaList.size() <= 0) {
                mediaList = records;
            }
            if (result != null) {
                mediaList.addAll(result);
                cachePinyinKeys(mediaQuery, result);
            }
            Comparator<AlbumInfo> comparator = createTitleComparator();
            if (comparator != null) {
                Collections.sort(mediaList, comparator);
            }
            musicListAll = mediaList;
            // An empty result leaves mediaQuery.page where it was.
            if (result != null && result.size() > 0) {
                mediaQuery.page++;
            }
            adapter.setScrolling(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<AlbumInfo> mediaList = musicListAll;
                    //获取之前数据，修改状态
                    adapter.setTabIndex(mCurrentMusicTabIndex);
                    //获取排序和分组后的数据
                    mediaList = assignIndexLetters(mediaList, 1);
                    // Group type 1 keyed the index letters on song titles.
                    adapter.setData(mediaList);
                    adapter.notifyDataSetChanged();

                    adapter.setScrolling(false);
                    refreshLayout.loadmoreCompleted();
                    if (mediaList != null && mediaList.size() > 0) {
                        updateEmptyView(false);
                    } else {
                        updateEmptyView(true);
                    }

                    // The song loader binds the side bar itself, because the first load comes
                    // straight here without going through updateList.
                    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                        @Override
                        public void onTouchingLetterChanged(String s) {
                            Log.i("SIDE_BAR", s);
                            //该字母首次出现的位置
                            int position = adapter.getPositionForLetter(s.charAt(0));
                            if (position != -1) {
                                listView.setSelection(position);
                                listView.smoothScrollToPosition(position);
                            }
                        }
                    });
                }
            });

        }

    }

    /**
     * 设置排序关键字和索引字母
     */
    private List<AlbumInfo> assignIndexLetters(List<AlbumInfo> dataList, int groupType) {
        // Changes each item in place, setting its sort key and index letter, and returns a new
        // list holding the same items in the same order; null input gives null. Group types 1, 2
        // and 3 take the title, artist or album, and an empty name becomes ##.
        List<AlbumInfo> letterList = null;

        if (dataList == null) {
            letterList = null;
        } else {
            letterList = new ArrayList<AlbumInfo>();

            for (int i = 0; i < dataList.size(); i++) {
                AlbumInfo item = dataList.get(i);
                String name = "";
                if (groupType == 1) {
                    name = dataList.get(i).getTitle();
                } else if (groupType == 2) {
                    name = dataList.get(i).getArtist();
                } else if (groupType == 3) {
                    name = dataList.get(i).getAlbum();
                }
                if (TextUtils.isEmpty(name)) {
                    name = "##";
                }

                item.setSortKey(name);
                String pinyin = mPinyinConverter.toPinyin(name);
                // Only the first character of the pinyin counts: if the converted string starts
                // with k, the letter is K, while a first character such as 3 or a symbol fails the
                // [A-Z] match and gives #.
                String indexLetter = pinyin.substring(0, 1)
                        .toUpperCase();
                if (indexLetter.matches("[A-Z]")) {
                    item.setIndexLetter(indexLetter.toUpperCase());
                } else {
                    item.setIndexLetter("#");
                }
                letterList.add(item);
            }


        }
        return letterList;
    }

    /***
     * 更新空界面状态
     */
    private void refreshEmptyState() {
        // Re-checks the empty message against whatever data the adapter already holds, without
        // reloading, and clears the scrolling flag.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MusicListAdapter2 adapter = getCurrentAdapter();
                    if (adapter != null) {
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();

                        if (adapter.getData() != null && adapter.getData().size() > 0) {
                            updateEmptyView(false);
                        } else {
                            updateEmptyView(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * observer接口
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only a fragment-hide event is handled; every other notification is ignored.
        if (data instanceof FragmentEvent) {

            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshEmptyState();
            }
        }
    }


}
