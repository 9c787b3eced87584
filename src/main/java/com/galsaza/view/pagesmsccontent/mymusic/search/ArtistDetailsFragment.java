/*
 * Shows the songs of one artist. createView inflates and wires the layout. initAdapterAndParams
 * installs a MusicListAdapter2, builds a MusicQuery for the artist and starts loadArtistSongs,
 * which queries the music library on a worker thread. The worker merges the results into the
 * adapter's list, sorts them by track number, caches pinyin for their sort keys in a static map,
 * then posts to the handler to give the list to the adapter and toggle the empty view. Adapter
 * select and play callbacks come back into onItemSelected and playSongs.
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
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.local.MusicListAdapter2;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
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

/**
 * Artist details page listing the artist's songs.
 */
public class ArtistDetailsFragment extends MyMusicBaseFragment {

    /**
     * Static and synchronized because it is shared by all instances and written from the loader
     * thread; maps a sort key (title, album or artist, per the query's sortType) to its pinyin,
     * and no entry is ever removed here.
     */
    public static final Map<String, String> cachedNames = Collections.synchronizedMap(new HashMap<String, String>());

    View headerView;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    protected TextView emptyView = null;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the loader thread uses it to return there for dialog and adapter work.
     */
    protected Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Written by the loader thread and read later by the runnable it posts, which hands it to the
     * adapter.
     */
    private List<AlbumInfo> songs = null;
    /**
     * Defaults to "" so the toUpperCase in initViews and the replace in initAdapterAndParams work
     * even if setArtist is never called; passing null to setArtist would make both throw.
     */
    private String artist = "";
    private MusicQuery queryParams = null;


    public void setArtist(String anArtist) {
        this.artist = anArtist;
    }


    @Override
    public void initSearchData(Bundle savedinstance) {
        super.initSearchData(savedinstance);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is reused across calls; it is first detached from its old parent because a
        // view can have only one parent, and adding it again would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_normal_local_music_artist_details, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        initViews();
        setListeners();
        // onContentChanged only reaches the empty initData; the songs are loaded from
        // initAdapterAndParams instead.
        onContentChanged();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the destroyed hierarchy be collected; a null
        // refreshLayout is also what the loader's posted runnable checks to skip UI work after the
        // view is gone.
        super.onDestroyView();
        contentView = null;
        listView = null;
        queryParams = null;
        rootView = null;
        resources = null;
        backButton = null;
        moreButton = null;
        titleView = null;
        emptyView = null;
        refreshLayout = null;
        cachedData = null;
        refreshLayout = null;
        listView = null;
        gridView = null;
        contentView = null;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE rather than GONE, so the button still keeps its space in the header.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);
        emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        initContentView(rootView);


        titleView.setText(artist.toUpperCase());

        setEmptyText(rootView, resources.getString(R.string.txt_msg_search_empty));
        showEmptyView(false);
    }

    @Override
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // Both callbacks complete at once, since initAdapterAndParams disables pulling up and down
        // on the list.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

                pullToRefreshLayout.loadmoreCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                refreshLayout.loadmoreCompleted();
            }

        });

        listView.setOnScrollListener(new AbsScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state marks the adapter as loading; the flag is cleared
                // again by the loader and by refreshAdapter.
                MusicListAdapter2 adapter = getListAdapter();
                if (adapter != null) {
                    adapter.setLoading(true);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollIdle(AbsListView view, int firstVisibleItem) {
                MusicListAdapter2 adapter = getListAdapter();
                if (adapter != null) {
                    // Only the row whose icon is tagged with the first visible position gets its
                    // art loaded when scrolling stops.
                    ImageView imgview = PullRefreshFragment.findImageViewByTag(listView, (Integer) firstVisibleItem, R.id.vicon);
                    if (imgview != null) {
                        AlbumInfo song = (AlbumInfo) adapter.getItem(firstVisibleItem);
                        if (song != null) {
                            String albumArtUri = song.albumArtUri.replaceAll("http://##:" + PhoneFileServer.port, "");

                            int size = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);
                            ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(size, size);
                            // Square px80 bitmap, using memory cache and caching the source on
                            // disk, with one drawable used both as placeholder and on error.
                            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true)
                                    .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_007_an)
                                    .setErrorResId(R.drawable.sourcemanage_mymusic_007_an)
                                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                    .setSize(overrideSize).build();
                            GlideMgtUtil.loadStringRes(context, imgview, albumArtUri, config, null);
                        }

                    }
                }
            }
        });
    }

    @Override
    public void onContentChanged() {

        initData();
    }

    public void initData() {

    }

    @Override
    public void initAdapterAndParams(Bundle savedInstanceState) {
        super.initAdapterAndParams(savedInstanceState);

        MusicListAdapter2 adapter = createAdapter();
        listView.setAdapter(adapter);

        ((PullableListViewWithControl) listView).setCanPullDown(false);
        ((PullableListViewWithControl) listView).setCanPullUp(false);

        // Single quotes in the artist name are doubled to escape them as an SQL string literal,
        // e.g. O'Neil becomes O''Neil.
        queryParams = new MusicQuery(true, 50, 1, 1, artist.replace("'", "''"), true);

        loadArtistSongs();

    }

    private void loadArtistSongs() {
        // The dialog is shown on the calling thread before the worker starts and is closed in the
        // runnable the worker posts back.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));

        // Each call starts a new thread, and none is cancelled when the view is destroyed.
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadSongsInBackground();
            }
        }).start();
    }

    /**
     * Text that is not an int, including null (parseInt throws NumberFormatException for it),
     * yields 0, so such songs sort first.
     */
    private static int parseTrackNumber(String trackNumber) {
        try {
            return Integer.parseInt(trackNumber);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected Comparator<AlbumInfo> createTrackComparator() {
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                return compareByTrack(lhs, rhs);
            }

            public int compareByTrack(AlbumInfo lhs, AlbumInfo rhs) {


                int rv = 0;
                // Sorts ascending by track number. A trackNumber that does not hold an int
                // sorts as 0.
                if (parseTrackNumber(lhs.trackNumber) > parseTrackNumber(rhs.trackNumber)) {
                    rv = 1;
                } else if (parseTrackNumber(lhs.trackNumber) == parseTrackNumber(rhs.trackNumber)) {
                    rv = 0;
                } else if (parseTrackNumber(lhs.trackNumber) < parseTrackNumber(rhs.trackNumber)) {
                    rv = -1;
                }
                // Equal track numbers return 0; Collections.sort is stable, so such songs keep
                // their merged order.
                return rv;
            }
        };
    }

    private void loadSongsInBackground() {
        // Returns null once listView is cleared, and then nothing is loaded.
        final MusicListAdapter2 adapter = getListAdapter();

        if (adapter != null) {
            Collection<AlbumInfo> queryResult = MusicLibrary.query(queryParams);
            List<AlbumInfo> original = adapter.getItems();
            List<AlbumInfo> result = new ArrayList<AlbumInfo>();

            // A non-empty adapter list is reused itself, so new results are appended to it: 10
            // items plus 5 results gives 15; otherwise a fresh list is used.
            if (original != null && original.size() > 0) {
                result = original;
            }

            if (queryResult != null) {
                result.addAll(queryResult);
                cacheDisplayNames(queryResult);
            }

            // A null comparator leaves the merged list in merge order.
            Comparator<AlbumInfo> comparator = createTrackComparator();
            if (comparator != null) {
                Collections.sort(result, comparator);

            }

            songs = result;

            // The page only advances when the query returned rows, so an empty result leaves the
            // next query on the same page.
            if (queryParams != null && queryResult != null && queryResult.size() > 0) {
                queryParams.page++;
            }

            adapter.setLoading(false);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    // The dialog is closed first; a null refreshLayout means onDestroyView ran, so
                    // no list UI is touched.
                    if (refreshLayout == null) {
                        return;
                    }
                    final List<AlbumInfo> items = songs;

                    adapter.setSelectedPosition(0);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    adapter.setLoading(false);

                    refreshLayout.loadmoreCompleted();

                    if (items != null && items.size() > 0) {
                        showEmptyView(false);
                    } else {
                        showEmptyView(true);
                    }
                    // Art URLs are swapped in place for cached ones after the adapter has the
                    // list; the second post redraws the rows with them.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).albumArtUri = MusicHelper.getCachedArtUrl(items.get(i));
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
    }

    private void cacheDisplayNames(Collection<AlbumInfo> apSongs) {
        for (AlbumInfo song : apSongs) {
            String key = null, value = null;
            // Songs are skipped if null or if queryParams was cleared by onDestroyView; a sortType
            // outside 0..2 leaves key null, so that song is skipped too.
            if (queryParams == null || song == null) continue;
            switch (queryParams.sortType) {
                case 2:
                    key = song.title; //title
                    break;
                case 1:
                    key = song.album; // album
                    break;
                case 0:
                    key = song.artist; // artist
            }
            if (key == null) continue;
            // A key already cached needs no database lookup.
            if (ArtistDetailsFragment.cachedNames.containsKey(key))
                continue;

            // extract pinyin
            value = PinyinDatabase.getPinyin(key);
            // On a database miss the pinyin is computed with an empty separator and stored, so
            // later loads find it in the database.
            if (value == null) {
                value = PinyinUtils.toPinyinWithSeparator(key, "");
                if (value != null) {
                    // save extracted pinyin into database
                    PinyinDatabase.insertPinyin(key, value);
                }
            }

            if (value != null) {
                ArtistDetailsFragment.cachedNames.put(key, value);
            }
        }
    }

    protected void playSongs(int position, List<AlbumInfo> items) {
        // Marks the playlist as local music, not radio, with an empty search URL.
        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        item.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        item.searchUrl = "";
        item.isRadio = false;

        // Playback starts at the given position; the host activity must be a
        // MusicContentPagersActivity or the cast throws.
        PlaybackService.playItems(item, items, position);
        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
    }

    public void onItemSelected(int position, List<AlbumInfo> items) {

        showSongList(items, position);
        setRestricted(false);
        loadOptions();

        AlbumInfo currenItem = items.get(position);
        boolean isArtistVisible = false;
        // Options 6 and 7 are enabled only for a non-null, non-blank name that is not "<UNKNOWN>"
        // in any case; "<unknown>" and "   " both leave them disabled.
        if (currenItem.artist != null && !currenItem.artist.toUpperCase().equals("<UNKNOWN>") && currenItem.artist.trim().length() != 0) {
            isArtistVisible = true;
        }
        setOption6Enabled(isArtistVisible);

        boolean isAlbumVisible = false;
        if (currenItem.album != null && !currenItem.album.toUpperCase().equals("<UNKNOWN>") && currenItem.album.trim().length() != 0) {
            isAlbumVisible = true;
        }
        setOption7Enabled(isAlbumVisible);
        setupListView(listView);
    }

    /**
     * Routes the adapter's select and play callbacks to this fragment's onItemSelected and
     * playSongs.
     */
    private MusicListAdapter2 createAdapter() {
        MusicListAdapter2 adapter = new MusicListAdapter2(getActivity());

        adapter.setItemSelectListener(new MusicListAdapter2.ItemSelectListener() {

            @Override
            public void onItemSelected(int position, List<AlbumInfo> items) {
                ArtistDetailsFragment.this.onItemSelected(position, items);
            }

        });
        adapter.setPlayListener(new MusicListAdapter2.PlayListener() {

            @Override
            public void onPlay(int position, List<AlbumInfo> items) {
                ArtistDetailsFragment.this.playSongs(position, items);
            }
        });

        return adapter;
    }

    private MusicListAdapter2 getListAdapter() {
        MusicListAdapter2 adapter = null;

        if (listView != null) {
            // A list with header or footer views wraps its adapter in a HeaderViewListAdapter, so
            // it is unwrapped to reach the MusicListAdapter2.
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter hadapter = (HeaderViewListAdapter) listView.getAdapter();
                adapter = (MusicListAdapter2) hadapter.getWrappedAdapter();
            } else {
                adapter = (MusicListAdapter2) listView.getAdapter();
            }
        }

        return adapter;
    }

    private void refreshAdapter() {
        // Posted so the adapter and empty view are changed on the handler's thread, whatever
        // thread calls this.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    MusicListAdapter2 adapter = getListAdapter();
                    if (adapter != null) {
                        adapter.setLoading(false);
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

    @Override
    public void update(Observable observable, Object data) {
        // A fragment-hide event redraws the list and rechecks empty state; a player event calls
        // onDataRefresh, which does nothing here; any other data is ignored.
        if (data instanceof FragmentEvent) {
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshAdapter();
            }
        } else if (data instanceof SettingEvents.PlayerEvent) {
            onDataRefresh();
        }
    }

    @Override
    public void onDataRefresh() {

    }

}
