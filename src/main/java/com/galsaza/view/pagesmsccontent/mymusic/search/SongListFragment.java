/*
 * Shows a list of search results handed in through setSongs under a title chosen by setType, where
 * 0 is song, 1 is artist and 2 is album. Both setters must be called before the view is created.
 * The fragment loads nothing itself: onActivityCreated attaches a SearchResultAdapter and binds
 * the given list. Row actions either play a song or open ArtistDetailFragment for its artist or
 * ArtistDetailsFragment for its album. Row clicks open the options menu, and hide events redraw
 * the list through handler.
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
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.search.SearchResultAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class SongListFragment extends MyMusicBaseFragment {

    @SuppressWarnings("unused")
    private View header;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    protected TextView emptyView = null;
    /**
     * Bound to the Looper of the thread that constructs the fragment; refreshAdapter posts its
     * list update through it.
     */
    protected Handler handler = new Handler();

    private Resources resources = null;
    private List<AlbumInfo> songs = null;
    /**
     * Picks the title in initViews and is also passed to bindSongs, where it becomes the adapter's
     * position. The default 0 gives the song title.
     */
    private int type = 0;
    public static final Map<String, String> coverPaths = Collections.synchronizedMap(new HashMap<String, String>());

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The list is kept by reference and bound in onActivityCreated; a null or empty list shows the
     * empty message.
     */
    public void setSongs(List<AlbumInfo> songs) {
        this.songs = songs;
    }

    /**
     * Reuses a surviving rootView the same way ArtistDetailFragment does, detaching it from its
     * old parent so it can be returned again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_normal_local_music_song_list, null);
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

    /**
     * The adapter must be attached before bindSongs, which finds it through listView and binds
     * nothing if it is absent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((PullableListViewWithControl) listView).setCanPullDown(false);
        ((PullableListViewWithControl) listView).setCanPullUp(false);

        listView.setAdapter(createAdapter());
        bindSongs(type, songs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only views and resources are released; songs and type stay set, so a later
        // onActivityCreated can bind them again.
        contentView = null;
        listView = null;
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

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        header = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE rather than GONE, so the button keeps its space in the header and the title
        // does not shift.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);
        emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        initContentView(rootView);

        String titleText = "";
        // A type outside 0 to 2 leaves the title empty.
        switch (type) {
            case 0:
                titleText = getString(R.string.txt_ttpod_search_song);
                break;
            case 1:
                titleText = getString(R.string.txt_ttpod_artist);
                break;
            case 2:
                titleText = getString(R.string.txt_ttpod_search_album);
                break;
            default:
                break;
        }
        titleView.setText(StringResources.translate(titleText.toUpperCase()));
        setEmptyText(rootView, resources.getString(R.string.txt_msg_search_empty));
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
        // Both callbacks complete immediately; pulling is also turned off in onActivityCreated.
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
            // Marks the adapter as scrolling when movement starts; only refreshAdapter clears the
            // flag in this class.
            @Override
            public void onScrollStart(AbsListView view, int scrollState) {
                SearchResultAdapter adapter = getSongAdapter();
                if (adapter != null) {
                    adapter.setScrolling(true);
                }
            }

            @Override
            public void onScrolling(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            // Reloads only the first visible row's cover, using that song's albumArtUri unchanged,
            // at an 80-pixel-dimension square with the adapter's placeholder used while loading
            // and on error.
            @Override
            public void onScrollIdle(AbsListView view, int firstVisibleItem) {
                SearchResultAdapter adapter = getSongAdapter();
                if (adapter != null) {
                    ImageView imageView = PullRefreshFragment.findImageViewByTag(listView, firstVisibleItem, R.id.vicon);
                    if (imageView != null) {
                        AlbumInfo info = (AlbumInfo) adapter.getItem(firstVisibleItem);
                        int px80 = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);
                        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(px80, px80);
                        ImageLoadConfig imageLoadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false)
                                .setAsBitmap(true)
                                .setPlaceHolderResId(adapter.getPlaceholderResId())
                                .setErrorResId(adapter.getPlaceholderResId())
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(size)
                                .build();
                        GlideMgtUtil.loadStringRes(context, imageView, info.albumArtUri, imageLoadConfig, null);
                    }
                }
            }
        });


    }

    @Override
    public void initData() {
        // initState is empty; the list is bound in onActivityCreated instead.
        initState();
    }

    private void initState() {
    }

    /**
     * Starts playback of the whole list at position under a local-music header, then shows the
     * player; the host must be a MusicContentPagersActivity.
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
     * position must index songs. Options 6 and 7 are disabled when the song's artist or album is
     * null, blank or "<unknown>" in any letter case, and enabled otherwise, before showOptions
     * displays them.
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

    private SearchResultAdapter createAdapter() {
        SearchResultAdapter adapter = new SearchResultAdapter(getActivity());
        adapter.setOnItemActionListener(new SearchResultAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(int position, int action, List<AlbumInfo> songs) {
                // 0 plays, 1 opens the artist, 2 opens the album
                if (action == 0) {
                    playSongAt(position, songs);
                } else if (action == 1) {
                    // The artist name has to be set before the fragment is added, because
                    // ArtistDetailFragment reads it when it builds its views.
                    ArtistDetailFragment fragment = new ArtistDetailFragment();
                    fragment.setArtistName(songs.get(position).artist);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                    // After the new fragment is added over R.id.vfrag, this fragment is passed to
                    // attachFragment. Action values other than 0, 1 and 2 do nothing.
                    FragmentUtils.attachFragment(getActivity(), SongListFragment.this);
                } else if (action == 2) {
                    ArtistDetailsFragment fragment = new ArtistDetailsFragment();
                    // The album name is passed to setArtist of ArtistDetailsFragment.
                    fragment.setArtist(songs.get(position).album);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                    FragmentUtils.attachFragment(getActivity(), SongListFragment.this);
                }
            }
        });
        adapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> songs) {
                onSongClicked(position, songs);
            }
        });
        return adapter;
    }

    /**
     * Unwraps the HeaderViewListAdapter that ListView uses when headers or footers exist. The
     * method returns null when listView has been cleared, or when no adapter has been set.
     */
    private SearchResultAdapter getSongAdapter() {
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
                SearchResultAdapter musicListAdapter = (SearchResultAdapter) headerViewListAdapter.getWrappedAdapter();
                return musicListAdapter;
            } else {
                ListAdapter listAdapter = listView.getAdapter();
                return (SearchResultAdapter) listAdapter;
            }
        } else {
            return null;
        }
    }

    /**
     * The first argument arrives as type from onActivityCreated. The empty view is toggled
     * directly and needs initViews to have run. Nothing happens when no adapter is attached.
     */
    private void bindSongs(int position, List<AlbumInfo> songs) {
        SearchResultAdapter adapter = getSongAdapter();
        if (adapter != null) {
            if (songs != null && songs.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.setPosition(position);
            adapter.setItems(songs);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posted to handler, and the adapter is looked up inside the runnable, because listView may be
     * cleared before it runs. The empty message reflects the adapter's items at that moment.
     */
    private void refreshAdapter() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchResultAdapter adapter = getSongAdapter();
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
     * Only fragment-hide events are handled; any other data is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FragmentEvent) {
            FragmentEvent fragmentEvent = (FragmentEvent) data;
            FragmentEventType type = fragmentEvent.getType();
            if (type == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshAdapter();
            }
        }
    }

}
