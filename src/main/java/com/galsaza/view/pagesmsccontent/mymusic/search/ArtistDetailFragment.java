/*
 * Shows the local songs of one artist, whose name is given through setArtistName before the view
 * is created. onCreateView builds or reuses the view, and onActivityCreated attaches a
 * MusicListAdapter2 and builds a MusicQuery from the name. loadSongsInBackground then runs
 * fetchSongs on a new thread, which queries MusicLibrary, merges the results with the adapter's
 * items and sorts them by track number. The UI work is posted back through handler. The scroll
 * listener flags the adapter while the list moves and, once it is idle, reloads the cover of the
 * first visible row. The static coverPaths map is shared by every instance.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.local.MusicListAdapter2;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;
import org.c.a.PhoneFileServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class ArtistDetailFragment extends MyMusicBaseFragment {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    protected TextView emptyView = null;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment. fetchSongs and refreshAdapter post adapter and view updates through
     * it, so those updates never run on the worker thread.
     */
    protected Handler handler = new Handler();

    private Resources resources = null;
    /**
     * Written by fetchSongs on the worker thread and read later by the runnable it posts to
     * handler; this field hands the merged, sorted list across threads.
     */
    private List<AlbumInfo> songs = null;
    /**
     * Defaults to an empty string, so initViews (toUpperCase) and onActivityCreated (replace)
     * still work if setArtistName is never called; a null name would throw there.
     */
    private String artistName = "";
    /**
     * Built in onActivityCreated and nulled in onDestroy. Its page counter advances only after a
     * query that returns songs.
     */
    private MusicQuery query = null;
    /**
     * Synchronized because cacheCovers fills it from the worker thread. Keys are song titles,
     * artists or albums, depending on query.sortType, and values are the pinyin strings produced
     * for them. The map is static, so entries persist across fragment instances; nothing here
     * removes them.
     */
    public static final Map<String, String> coverPaths = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Must be called before the fragment's view is created: initViews uses the name for the title
     * and onActivityCreated uses it for the query.
     */
    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * rootView can outlive an earlier view creation. A View may have only one parent, so a reused
     * rootView is first removed from its old parent, or returning it would fail when the container
     * adds it. The inflate call passes a null parent, so the root's layout params are not resolved
     * against container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_normal_local_music_artist_details, null);
        } else {
            ViewGroup cacheView = (ViewGroup) rootView.getParent();
            if (cacheView != null) {
                cacheView.removeView(rootView);
            }
        }
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    View header;

    /**
     * The refresh listener only completes, so pulling in both directions is turned off. The
     * adapter must be set before loading starts, because fetchSongs finds it through listView and
     * returns at once if it is absent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((PullableListViewWithControl) listView).setCanPullDown(false);
        ((PullableListViewWithControl) listView).setCanPullUp(false);

        listView.setAdapter(createAdapter());
        // single quotes are doubled for the query
        query = new MusicQuery(true, 50, 1, 0, artistName.replace("'", "''"), true);
        loadSongsInBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the view references lets the runnable posted by fetchSongs detect, through
        // refreshLayout being null, that the fragment is gone and skip its UI work.
        contentView = null;
        listView = null;
        query = null;
        artistName = null;
        rootView = null;
        resources = null;

        backButton = null;
        moreButton = null;
        titleView = null;
        emptyView = null;
        refreshLayout = null;
        pageLayout = null;
        refreshLayout = null;
        listView = null;
        gridView = null;
        contentView = null;
    }

    /**
     * setListeners runs right after this and uses refreshLayout and listView. This class never
     * assigns them, so they must be set by the base-class init calls here, before setListeners
     * runs.
     */
    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        header = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        initPageView(rootView);
        emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        initContentView(rootView);

        titleView.setText(artistName.toUpperCase());
        setEmptyText(rootView, resources.getString(R.string.txt_msg_search_empty));
        // The empty message stays hidden until the first load decides whether any songs exist, so
        // it does not flash while loading.
        showEmptyView(false);

    }

    @Override
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        // Both callbacks complete immediately; no refresh or paging is triggered from a pull.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });

        listView.setOnScrollListener(new AbsScrollListener() {
            // Marks the adapter as scrolling as soon as movement starts. In this class the flag is
            // cleared only by fetchSongs and refreshAdapter.
            @Override
            public void onScrollStart(AbsListView view, int scrollState) {
                MusicListAdapter2 adapter = getArtistAdapter();
                if (adapter != null) {
                    adapter.setScrolling(true);
                }
            }

            @Override
            public void onScrolling(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            // Only the cover of the first visible row is reloaded when scrolling stops; other rows
            // keep what the adapter gave them.
            @Override
            public void onScrollIdle(AbsListView view, int firstVisibleItem) {
                MusicListAdapter2 adapter = getArtistAdapter();
                if (adapter != null) {
                    ImageView imageView = PullRefreshFragment.findImageViewByTag(listView, firstVisibleItem, R.id.vicon);
                    if (imageView != null) {
                        AlbumInfo info = (AlbumInfo) adapter.getItem(firstVisibleItem);
                        if (info != null) {
                            // drop the local server prefix from the cover address
                            String artUri = info.albumArtUri.replaceAll("http://##:" + PhoneFileServer.port, "");
                            // The target is an 80-pixel-dimension square, so the decode size
                            // matches the row icon instead of the full image. The memory cache
                            // stays on, the source image is cached on disk, and the adapter's
                            // placeholder is used both while loading and on error.
                            int px80 = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);
                            ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(px80, px80);
                            ImageLoadConfig imageLoadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                    .setSkipMemoryCache(false)
                                    .setAsBitmap(true)
                                    .setPlaceHolderResId(adapter.getPlaceholderResId())
                                    .setErrorResId(adapter.getPlaceholderResId())
                                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(size)
                                    .build();
                            GlideMgtUtil.loadStringRes(context, imageView, artUri, imageLoadConfig, null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        // initState is empty, so nothing is prepared here; data loading starts in
        // onActivityCreated, after the adapter is attached.
        initState();
    }

    private void initState() {
    }

    /**
     * The progress dialog is shown on the calling thread and dismissed in the runnable that
     * fetchSongs posts back to handler. The query itself runs on a new plain thread.
     */
    private void loadSongsInBackground() {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.get("mymusic_Please_wait"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSongs();
            }
        }).start();
    }

    /**
     * Runs on the worker thread. The new results are appended to the adapter's current list when
     * it has items, otherwise to a fresh list, and the merged list is sorted by track. For
     * example, results with tracks "10", "2" and "x" come out as x (0), 2, 10. The page counter
     * moves on only after a non-empty result, so an empty query leaves it in place.
     */
    private void fetchSongs() {
        final MusicListAdapter2 adapter = getArtistAdapter();
        // onDestroy nulls query, so this thread keeps its own reference.
        final MusicQuery currentQuery = query;
        if (adapter == null || currentQuery == null) {
            return;
        }
        // MusicLibrary.query may return null; in that case nothing is added and no covers are
        // cached.
        Collection<AlbumInfo> songsNow = MusicLibrary.query(currentQuery);
        List<AlbumInfo> all = adapter.getItems();
        if (all == null || all.size() <= 0) {
            all = new ArrayList<>();
        }
        if (songsNow != null) {
            all.addAll(songsNow);
            // Only the newly fetched songs are passed on, not the whole merged list, so keys
            // already present from earlier pages are not looked up again.
            cacheCovers(songsNow);

        }
        Comparator<AlbumInfo> comparator = createSongComparator();
        if (comparator != null) {
            Collections.sort(all, comparator);
        }

        songs = all;
        if (songsNow != null && songsNow.size() > 0) {
            currentQuery.page++;
        }

        adapter.setScrolling(false);
        // The dialog is dismissed before the destroyed-fragment check, so it closes even when the
        // view is already gone.
        handler.post(new Runnable() {


            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                if (refreshLayout == null) {
                    return;
                }
                List<AlbumInfo> data = songs;
                adapter.setPosition(0);
                adapter.setItems(data);
                adapter.notifyDataSetChanged();
                adapter.setScrolling(false);
                refreshLayout.loadmoreCompleted();

                // data is the list built above, which is non-null, so only its size decides which
                // view shows.
                if (data != null && data.size() > 0) {
                    showEmptyView(false);
                } else {
                    showEmptyView(true);
                }
                // Each item's albumArtUri is replaced with MusicHelper's cached URL after the list
                // is first shown. The second post re-notifies the adapter on a later pass of the
                // message loop, so the rows redraw with the replaced URLs.
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).albumArtUri = MusicHelper.getCachedArtUrl(data.get(i));
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Orders by track number parsed as an int, so "9" comes before "10", unlike string order.
     * A track that is missing or not a decimal integer is ordered as 0.
     */
    protected Comparator<AlbumInfo> createSongComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo l1, AlbumInfo l2) {
                return compareByTrack(l1, l2);
            }

            // Compares the two ints instead of subtracting them, so extreme values such as
            // Integer.MIN_VALUE against Integer.MAX_VALUE cannot overflow into the wrong sign.
            // Collections.sort is stable, so songs with equal tracks, for example two unparseable
            // ones both read as 0, keep their merged order.
            public int compareByTrack(AlbumInfo l1, AlbumInfo l2) {
                int t1 = parseTrack(l1.track);
                int t2 = parseTrack(l2.track);
                if (t1 > t2) {
                    return 1;
                } else if (t1 == t2) {
                    return 0;
                } else if (t1 < t2) {
                    return -1;
                }
                return 0;
            }
        };
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for malformed text, so
     * null, "", " 7" and "7a" all give 0. "03" gives 3 and "+7" gives 7.
     */
    private static int parseTrack(String track) {
        try {
            return Integer.parseInt(track);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Runs on the worker thread and reads the query field on each pass, so if onDestroy nulls it
     * midway the remaining songs are skipped. The key is the title when sortType is 2, the artist
     * when it is 0, and the album when it is 1; any other sortType, or a null field, skips the
     * song. A key already in coverPaths is not looked up again. Otherwise PinyinDatabase is
     * consulted first, and on a miss the value is computed with PinyinUtils and stored in the
     * database before it goes into the map.
     */
    private void cacheCovers(Collection<AlbumInfo> songs) {
        for (AlbumInfo song : songs) {
            if (query == null || song == null) {
                continue;
            }

            String key = null;

            if (query.sortType == 2) {
                key = song.title;
            } else if (query.sortType == 0) {
                key = song.artist;
            } else if (query.sortType == 1) {
                key = song.album;
            }

            if (key == null) {
                continue;
            }

            if (coverPaths.containsKey(key)) {
                continue;
            }

            String cachePath = PinyinDatabase.getPinyin(key);
            if (cachePath == null) {
                cachePath = PinyinUtils.toPinyinWithSeparator(key, "");
                if (cachePath != null) {
                    PinyinDatabase.insertPinyin(key, cachePath);
                }
            }
            if (cachePath != null) {
                coverPaths.put(key, cachePath);
            }
        }
    }

    /**
     * Hands the whole list and the start index to PlaybackService under a local-music header with
     * an empty search URL that is not marked as radio. The cast requires the host activity to be a
     * MusicContentPagersActivity.
     */
    protected void playSongAt(int position, List<AlbumInfo> songs) {
        org.teleal.cling.support.c.a.b.e.PlaylistHeader playItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        playItem.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        playItem.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        playItem.searchUrl = "";
        playItem.isRadio = false;
        PlaybackService.playSongs(playItem, songs, position);

        ((MusicContentPagersActivity) getActivity()).showPlayView(true);

    }

    /**
     * position must be a valid index into songs. The song list and the options are loaded first,
     * then options 6 and 7 are toggled from the clicked song, so showOptions displays that enable
     * state. Because null is tested before toUpperCase, a null field simply disables its option.
     * "<unknown>" in any letter case, "", and "   " also disable it.
     */
    public void onSongClicked(final int position, final List<AlbumInfo> songs) {
        showSongList(songs, position);
        setRestricted(false);
        loadOptions();
        AlbumInfo currentSong = songs.get(position);
        if (currentSong.artist == null || currentSong.artist.toUpperCase().equals("<UNKNOWN>") || currentSong.artist.trim().length() == 0) {
            setOption6Enabled(false);
        } else {
            setOption6Enabled(true);
        }
        if (currentSong.album == null || currentSong.album.toUpperCase().equals("<UNKNOWN>") || currentSong.album.trim().length() == 0) {
            setOption7Enabled(false);
        } else {
            setOption7Enabled(true);
        }
        showOptions(listView);
    }

    /**
     * Row selection opens the options menu through onSongClicked, while the play action goes to
     * playSongAt. Each receives the adapter's list and the chosen index.
     */
    private MusicListAdapter2 createAdapter() {
        MusicListAdapter2 adapter = new MusicListAdapter2(getActivity());
        adapter.setItemSelectListener(new MusicListAdapter2.ItemSelectListener() {
            @Override
            public void onItemSelected(int position, List<AlbumInfo> all) {
                onSongClicked(position, all);
            }
        });
        adapter.setPlayListener(new MusicListAdapter2.PlayListener() {
            @Override
            public void onPlay(int position, List<AlbumInfo> all) {
                playSongAt(position, all);
            }
        });
        return adapter;
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are present,
     * so the wrapped adapter is unwrapped here. The method returns null when listView has been
     * cleared by onDestroy, or when no adapter has been set yet. Any other adapter type would fail
     * the cast.
     */
    private MusicListAdapter2 getArtistAdapter() {
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
                MusicListAdapter2 musicListAdapter = (MusicListAdapter2) headerViewListAdapter.getWrappedAdapter();
                return musicListAdapter;
            } else {
                ListAdapter listAdapter = listView.getAdapter();
                return (MusicListAdapter2) listAdapter;
            }
        } else {
            return null;
        }
    }

    /**
     * Posted to handler so it runs on that thread even when update is called from elsewhere. The
     * adapter is looked up inside the runnable because listView may be nulled by the time it runs.
     * The scrolling flag is cleared, the list redraws, and the empty message is shown only when
     * the adapter has no items.
     */
    private void refreshAdapter() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MusicListAdapter2 adapter = getArtistAdapter();
                    if (adapter != null) {
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();
                        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
                            showEmptyView(false);
                        } else {
                            showEmptyView(true);
                        }
                    }
                }
            });
        }
    }


    /**
     * Kept empty here; update routes player events to it, so those events do nothing in this
     * fragment.
     */
    @Override
    public void onContentChanged() {

    }

    /**
     * Only a fragment-hide event refreshes the list; player events reach the empty
     * onContentChanged, and other data is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FragmentEvent) {
            FragmentEvent fragmentEvent = (FragmentEvent) data;
            FragmentEventType type = fragmentEvent.getType();
            if (type == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshAdapter();
            }
        } else if (data instanceof SettingEvents.PlayerEvent) {
            onContentChanged();
        }
    }

}
