/*
 * Shows one artist's tracks as a paged list that can be extended by pulling up. setArtistName must
 * be called before the view is built, because initViews uses the name for the title and
 * onActivityCreated uses it for the query. onActivityCreated attaches the adapter, builds the
 * query and calls reload, which shows a progress dialog and runs loadArtists on the calling
 * thread. loadArtists appends the page to the adapter's data, sorts everything by track number,
 * advances the page and posts the adapter update through the handler. When scrolling stops, cover
 * art is loaded for the row at that position; selecting a row opens the options panel, and playing
 * hands the list to PlaybackService.
 */
package com.galsaza.view.pagesmsccontent.mymusic.detail;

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
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.local.MusicListAdapter2;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

public class ArtistDetailsFragment extends MyMusicBaseFragment {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private TextView emptyTextView = null;
    private Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Holds the merged, sorted list from the last loadArtists call; the posted UI runnable reads
     * it from this field.
     */
    private List<AlbumInfo> artists = null; //专辑对象集
    /**
     * Defaults to empty rather than null, since initViews calls toUpperCase and onActivityCreated
     * calls replace on it.
     */
    private String artistName = "";
    /**
     * Built once in onActivityCreated; its page field goes up by one after each non-empty result,
     * so the next load fetches the following page.
     */
    private MusicQuery request = null;
    private View headerView;

    public void setArtistName(String text) {
        artistName = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated; a reused one is first detached
        // from its old parent, because a view with a parent cannot be added to another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_local_music_artist_details, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        initViews();
        setListeners();
        updateTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set adapter
        listView.setAdapter(createAdapter());
        // Single quotes are doubled to escape them, so an artist named O'Neil becomes O''Neil in
        // the query.
        this.request = new MusicQuery(true, 50, 1, 0, artistName.replace("'", "''"), true);
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetLoadState();
    }

    @Override
    public void initViews() {
        this.resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);

        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        initContentView(rootView);
        titleView.setText(artistName.toUpperCase());
        setEmptyText(rootView, this.resources.getString(R.string.txt_msg_search_empty));
        updateEmptyView(false);
    }

    @Override
    public void setListeners() {
        // click back
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        // Only pull-up load-more runs a query, through reload, which fetches the next page;
        // pull-down refresh just ends the indicator.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshLayout.loadmoreCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                reload();
            }
        });
        // scroll list
        listView.setOnScrollListener(new AbsScrollListener() {
            @Override
            public void onScrollBusy(AbsListView view, int scrollState) {
                MusicListAdapter2 adapter = currentAdapter();
                if (adapter != null) {
                    adapter.setScrolling(true);
                }
            }

            @Override
            public void onScrolling(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollIdle(AbsListView view, int position) {
                MusicListAdapter2 adapter = currentAdapter();
                if (adapter != null) {
                    // Art is loaded only if an ImageView for that position was found in the list.
                    ImageView imgView = PullRefreshFragment.findImageViewByTag(listView, position, R.id.vicon);
                    if (imgView != null) {
                        AlbumInfo albumInfo = (AlbumInfo) adapter.getItem(position);
                        // Every cover is requested as a square whose side is the px120 dimension,
                        // with the adapter's default icon as both placeholder and error image.
                        int side = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px120);
                        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(side, side);
                        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false)
                                .setAsBitmap(true)
                                .setPlaceHolderResId(adapter.getDefaultIconResId())
                                .setErrorResId(adapter.getDefaultIconResId())
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                .setSize(size)
                                .build();
                        GlideMgtUtil.loadStringRes(getActivity().getApplicationContext(), imgView, albumInfo.albumArtUri, config,null);
                    }
                }
            }
        });
    }

    /**
     * Shows a progress dialog and then loads on the calling thread; loadArtists hides the dialog
     * once the query returns.
     */
    private void reload() {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        loadArtists();
    }

    /**
     * Queries the current page and merges it with what the adapter already holds. It then caches
     * pinyin keys, sorts and advances the page, and the adapter update is posted to the handler.
     */
    private void loadArtists() {
        resetLoadState();
        final MusicListAdapter2 adapter = currentAdapter();
        if (adapter == null) return;
        Collection<AlbumInfo> artists = MusicLibrary.query(request);
        WAApplication.instance.showProgressDialog(getActivity(), false, null);
        List<AlbumInfo> items = adapter.getData();
        List<AlbumInfo> tmp = new ArrayList<AlbumInfo>();
        // A non-empty list returned by adapter.getData() is appended to directly, so successive
        // pages add up in one list. Otherwise a fresh list is used.
        if (items != null && items.size() > 0) {
            tmp = items;
        }
        if (artists != null) {
            tmp.addAll(artists);
            cacheSortKeys(artists);
        }

        // sort items
        Comparator<AlbumInfo> comparator = createComparator();
        // The whole merged list is sorted again on every load, so rows from a new page can land
        // among earlier rows.
        if (comparator != null) Collections.sort(tmp, comparator);

        this.artists = tmp;
        // The page advances only when this query returned rows. Example: a result of 50 rows moves
        // page up by one, while 0 rows leaves it, so the next load-more asks for the same page
        // again.
        if (artists != null && artists.size() > 0) {
            request.page++;
        }
        adapter.setScrolling(false);
        // update ui
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> infos = ArtistDetailsFragment.this.artists;
                adapter.setSelectedIndex(0);
                adapter.setData(infos);
                adapter.notifyDataSetChanged();
                adapter.setScrolling(false);
                refreshLayout.loadmoreCompleted();
                // The empty view is shown only when the merged list is null or has no rows.
                if (null != infos && infos.size() > 0) {
                    updateEmptyView(false);
                } else {
                    updateEmptyView(true);
                }
            }
        });
    }

    /**
     * create a comparator for sort items.
     *
     * @return Comparator
     */
    protected Comparator<AlbumInfo> createComparator() {
        // Orders by track number compared as integers, so "2" sorts before "10", unlike string
        // order. Tracks that do not parse as a decimal int sort after all numbered tracks.
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo infoA, AlbumInfo infoB) {
                return compareTracks(infoA, infoB);
            }

            // Example: tracks "2" and "10" parse to 2 and 10 and give -1. "A1" parses to
            // Integer.MAX_VALUE and so follows both. Two tracks that fail to parse compare equal,
            // and because Collections.sort is stable they keep their relative order.
            public int compareTracks(AlbumInfo infoA, AlbumInfo infoB) {
                int num = 0;
                int trackA = parseTrack(infoA.track);
                int trackB = parseTrack(infoB.track);
                if (trackA > trackB) {
                    num = 1;
                } else if (trackA == trackB) {
                    num = 0;
                } else if (trackA < trackB) {
                    num = -1;
                }
                return num;
            }
        };
    }

    /**
     * Any string that Integer.parseInt rejects, including null, empty, padded or out-of-range
     * text, maps to Integer.MAX_VALUE.
     */
    private static int parseTrack(String track) {
        try {
            return Integer.parseInt(track);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Static, so one map is shared by every instance; the synchronized wrapper guards the
     * individual get, containsKey and put calls. It maps a display name to its pinyin key.
     */
    private static final Map<String, String > sortKeyCache =  Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Takes the name from title, artist or album when request.sortType is 2, 0 or 1; any other
     * sortType skips the item. A key is looked up in PinyinDatabase, or computed with PinyinUtils
     * and written back to the database. Names already in the map, and names whose key stays null,
     * are not stored.
     */
    private void cacheSortKeys(final Collection<AlbumInfo> infos) {
        for (final AlbumInfo info : infos) {
            if (this.request == null || info == null) continue;

            String name = null;
            if (this.request.sortType == 2) {
                name = info.title;
            } else if (this.request.sortType == 0) {
                name = info.artist;
            } else if (this.request.sortType == 1) {
                name = info.album;
            }

            if (name == null || sortKeyCache.containsKey(name)) continue;

            String key =  PinyinDatabase.getPinyin(name);
            if (key == null) {
                key = PinyinUtils.toPinyinWithSeparator(name, "");
                if (key != null) {
                    PinyinDatabase.insertPinyin(name, key);
                }
            }

            if (key != null) {
                sortKeyCache.put(name, key);
            }
        }
    }

    /**
     * Builds a local-music playlist header with an empty search URL and starts playback at index
     * within the given list. It then casts the host activity to MusicContentPagersActivity to show
     * the player, which throws ClassCastException under any other host.
     */
    protected void playSongs(int index, List<AlbumInfo> audios) {
        org.teleal.cling.support.c.a.b.e.PlaylistHeader dd = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        dd.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        dd.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        dd.searchUrl = "";
        dd.isRadio = false;
        PlaybackService.play(dd, audios, index, new Object[0]);

        MusicContentPagersActivity mActivity = (MusicContentPagersActivity) getActivity();
        mActivity.showPlayView(true);
    }

    /**
     * Opens the options panel for the chosen row. Option 9 is disabled unconditionally. Options 6
     * and 7 are enabled only when the artist or album is non-null, non-blank and not "<UNKNOWN>"
     * in any letter case; for example, an artist of "<unknown>" uppercases to a match and disables
     * option 6.
     */
    public void onItemSelected(int index, List<AlbumInfo> albumInfoList) {
        showSongList(albumInfoList, index);
        setOption9Enabled(false);

        loadOptions();
        AlbumInfo albumInfo = albumInfoList.get(index);
        if (albumInfo.artist != null && !albumInfo.artist.toUpperCase().equals("<UNKNOWN>") && albumInfo.artist.trim().length() != 0) {
            setOption6Enabled(true);
        } else {
            setOption6Enabled(false);
        }
        if (albumInfo.album != null && !albumInfo.album.toUpperCase().equals("<UNKNOWN>") && albumInfo.album.trim().length() != 0) {
            setOption7Enabled(true);
        } else {
            setOption7Enabled(false);
        }
        showOptions(listView);
    }

    /**
     * The adapter's selection and play callbacks are routed back to this fragment's onItemSelected
     * and playSongs.
     */
    private MusicListAdapter2 createAdapter() {
        MusicListAdapter2 adapter = new MusicListAdapter2(getActivity());
        adapter.setItemSelectListener(new MusicListAdapter2.ItemSelectListener() {
            @Override
            public void onItemSelected(int selectedIndex, List<AlbumInfo> albumInfoList) {
                ArtistDetailsFragment.this.onItemSelected(selectedIndex, albumInfoList);
            }
        });
        adapter.setPlayListener(new MusicListAdapter2.PlayListener() {
            @Override
            public void onPlay(int index, List<AlbumInfo> albums) {
                playSongs(index, albums);
            }
        });
        return adapter;
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are present,
     * so that case is unwrapped and callers get the MusicListAdapter2 either way. Returns null
     * while listView is unset.
     */
    private MusicListAdapter2 currentAdapter() {
        MusicListAdapter2 adapter = null;
        if (listView != null) {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) listView.getAdapter();
                adapter = (MusicListAdapter2) wrapperAdapter.getWrappedAdapter();
            } else {
                adapter = (MusicListAdapter2) listView.getAdapter();
            }
        }
        return adapter;
    }

    private void resetLoadState() {

    }

    /**
     * Posts a redraw of the adapter and sets the empty view from the adapter's own data, not from
     * the artists field.
     */
    private void refreshEmptyState() {

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MusicListAdapter2 adapter = currentAdapter();
                    if (adapter != null) {
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();

                        if (null != adapter.getData() && adapter.getData().size() > 0) {
                            updateEmptyView(false);
                        } else {
                            updateEmptyView(true);
                        }
                    }
                }
            });
    }

    /**
     * Observer callback; only a FragmentEvent of type TYPE_FRAGMENT_HIDE triggers
     * refreshEmptyState, and all other notifications are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshEmptyState();
            }
        }
    }

}
