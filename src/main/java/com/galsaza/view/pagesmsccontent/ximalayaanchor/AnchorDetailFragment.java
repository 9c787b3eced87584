/*
 * Shows one Ximalaya album's tracks as a scrolling list under a blurred cover banner, with play,
 * preset, search and set-choice controls. After setAlbum supplies the album, onActivityCreated
 * requests pages of 50 tracks through AlbumApi. loadCallback converts the returned items that have
 * a play URL into AlbumInfo tracks, appends them to the accumulated tracks list and pushes that
 * list into the TrackAdapter. Row clicks and the play button go through playTrack, which hands the
 * list either to PlaybackService or, in alarm mode, to the hosting alarm selection activity. The
 * play button's look comes from the current device's PlayStatus and is refreshed after each
 * successful load and when a fragment-hide event arrives.
 */
package com.galsaza.view.pagesmsccontent.ximalayaanchor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.ximalaya.TrackAdapter;
import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.api.ximalaya.XmlyItem;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.MusicGroup;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.ximalaya.XimalayaTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.ChooseSetsPopup;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.genre.BaseGenreFragment;
import com.galsaza.view.pagesmsccontent.ximalaya.XmlySearchFragment;
import app.core.AppConfig;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Relies on the base genre fragment for the list view, refresh layout, alarm-mode flag, progress
 * and empty-state views, preset saving and the options menu used below.
 */
public class AnchorDetailFragment extends BaseGenreFragment {

    /**
     * Created when the fragment is constructed; play-button updates and hide-event refreshes are
     * posted to it rather than run inline.
     */
    Handler handler = new Handler();
    /**
     * True while a track request is in flight. While it is set, loadTracks refuses to start
     * another request and onLoadMore does not advance the page, until the callback clears it.
     */
    private boolean loading = false;
    private Button chooseSetupButton = null;
    private ImageView headerImage;
    private Button presetButton;
    private Button playButton;
    View headerView;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    /**
     * Updated on every scroll callback so that loadVisibleIcons knows which list positions are on
     * screen when scrolling stops. lastVisibleItem is exclusive, so a first position of 4 with 6
     * visible rows stores 10.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;
    private XmlyItem album = null;
    /**
     * Accumulates the converted tracks across loaded pages; both addTracks and the error path give
     * the adapter this whole list rather than only the latest page.
     */
    private List<AlbumInfo> tracks = new ArrayList<>();
    TrackAdapter adapter;
    /**
     * Set true when the last response produced at least one playable track, and false when it
     * produced none or the request failed; onLoadMore uses it to decide whether to advance the
     * page.
     */
    private boolean hasMore = false;
    /**
     * Page number sent to AlbumApi and written into the share and playback query URLs.
     */
    private int page = 1;
    /**
     * Must be called before the fragment's views are created, because onActivityCreated,
     * initPageViews and loadTracks all dereference album.
     */
    public void setAlbum(XmlyItem a) {
        album = a;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_xmly_anchor_detail;
    }

    public void resetPage() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress indicator is shown and the first page of tracks is requested before the
        // banner image starts loading.
        setProgressVisible(true);

        loadTracks();

        // The banner is full screen width and two fifths as tall, matching the list header sized
        // in initPageViews; on a 1080 px wide screen that is 1080 by 432.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth,
                WAApplication.instance.screenWidth * 2 / 5);
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false).setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size)
                .build();
        // On success the bitmap is blurred into the header image. On failure the header falls back
        // to the global banner drawable, which is also the placeholder while loading.
        GlideMgtUtil.loadBitmap(getContext(), album.coverUrl, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BlurBannerHelper.setBlurredImage(headerImage, bitmap);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.global_banner);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void initPageViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // This local header becomes the list's first row and holds the banner image and the preset
        // and play buttons; the field of the same name is assigned separately from the root layout
        // below.
        View headerView = inflater.inflate(R.layout.frag_menu_content_ttpod_viewheader, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth,
                WAApplication.instance.screenWidth * 2 / 5));

        headerImage = (ImageView) headerView.findViewById(R.id.vcontent_header_img);
        presetButton = (Button) headerView.findViewById(R.id.vpreset);
        playButton = (Button) headerView.findViewById(R.id.vplay);

        this.headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        // The page title is the album title in upper case.
        titleView.setText(album.title.toUpperCase());

        setEmptyText(rootView, WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
        initContentView(rootView);

        adapter = createAdapter();

        // The header is added before setAdapter, which older ListView versions require. It also
        // shifts every data row down by one list position.
        listView.addHeaderView(headerView);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        setEmptyLayoutShown(false);

        chooseSetupButton = (Button) rootView.findViewById(R.id.dlg_xmly_choose_setsup_btn);
    }

    /**
     * Passes the scrolling flag to the adapter on every state change. Row icons are loaded only
     * once the list comes to rest, using the range that onScroll recorded.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            adapter.setScrolling(scrollState != SCROLL_STATE_IDLE);
            if (scrollState == SCROLL_STATE_IDLE) {
                loadVisibleIcons(firstVisibleItem, lastVisibleItem);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            AnchorDetailFragment.this.firstVisibleItem = firstVisibleItem;
            AnchorDetailFragment.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        }
    };

    /**
     * Builds a ShareInfo for the current page of this album, with 50 tracks per page and the page
     * count fixed at 1, and passes it with the loaded tracks to savePreset. Does nothing when the
     * adapter or its tracks are missing.
     */
    private void sharePlaylist() {
        if (adapter == null) {
            return;
        }

        List<AlbumInfo> tracks = adapter.getData();
        if (tracks == null || tracks.size() <= 0) {
            return;
        }

        // Uses the same query template as playTrack, filled with the album id, the client
        // identifier, a page size of 50 and the current page, in that order.
        String uri = "http://3rd.ximalaya.com/albums/%s/tracks?i_am=%s&per_page=%s&is_asc=true&page=%s&uni=xxx";
        uri = String.format(uri, album.id, "XIMALAYA_CLIENT_ID", 50, page);

        ShareInfo info = new ShareInfo();
        info.activity = getActivity();
        info.anchorView = rootView;
        info.id = 0L;
        info.url = uri;
        info.title = album.title;
        info.page = page;
        info.pageCount = 1;
        info.presetDetail = album.coverUrl;
        info.albumList = tracks;
        info.name = album.title + ShareInfo.getNameSuffix();
        info.source = "Ximalaya";
        info.isLocal = false;
        savePreset(info);
    }

    /**
     * Returns true when the device's current track matches any loaded track on title, album and
     * creator. Converted tracks carry this album's title as their album, so a match requires the
     * playing track to report that album. Returns false when there is no current device or no
     * loaded track.
     */
    private boolean containsPlayingTrack() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null) {
            return false;
        }
        PlayStatus status = deviceInfo.playStatus;
        List<AlbumInfo> tracks = adapter.getData();
        if (tracks == null || tracks.size() <= 0) {
            return false;
        }

        for (int i = 0; i < tracks.size(); i++) {
            AlbumInfo item = tracks.get(i);
            if (status.albumInfo.title.equals(item.title)
                    && status.albumInfo.album.equals(item.album)
                    && status.albumInfo.creator.equals(item.creator)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The check runs inside the posted runnable. A track from elsewhere, or no match, gives the
     * stopped look.
     */
    private void refreshPlayState() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                    if (deviceInfo == null) {
                        return;
                    }
                    PlayStatus status = deviceInfo.playStatus;
                    if (containsPlayingTrack()) {
                        updatePlayButton(status.getState());
                    } else {
                        updatePlayButton("STOPPED");
                    }
                }
            });
        }
    }

    private void togglePlayback() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null) {
            return;
        }

        // In alarm mode the button always selects the list starting from the first track instead
        // of controlling the device.
        if (isAlarmMode) {
            playTrack(0);
        } else {
            PlayStatus status = deviceInfo.playStatus;
            // When a track from this list is current, STOPPED or PAUSED_PLAYBACK goes to PLAYING
            // and PLAYING goes to PAUSED_PLAYBACK. The new state is written into the shared
            // PlayStatus so the button changes without waiting for the device to report it.
            // Otherwise playback starts from the first track.
            if (containsPlayingTrack()) {
                String playStatus = status.getState();
                if (playStatus.equals("STOPPED")) {
                    WAApplication.instance.getPlayerController().play();
                    playStatus = "PLAYING";
                } else if (playStatus.equals("PLAYING")) {
                    WAApplication.instance.getPlayerController().pause();
                    playStatus = "PAUSED_PLAYBACK";
                } else if (playStatus.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayerController().play();
                    playStatus = "PLAYING";
                }
                // Any other state passes through unchanged, so it is written back and shown as it
                // was.
                status.setState(playStatus);
                updatePlayButton(playStatus);
            } else {
                playTrack(0);
            }
        }
    }

    /**
     * index is a zero-based position in the adapter data; the method does nothing when no tracks
     * are loaded.
     */
    private void playTrack(int index) {
        TrackAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        List<AlbumInfo> trackList = adapter.getData();
        if (trackList == null || trackList.size() <= 0) {
            return;
        }

        PlaylistHeader songItem = new PlaylistHeader();
        songItem.listName = (album.title);
        songItem.sourceName = ("Ximalaya");
        String uri = "http://3rd.ximalaya.com/albums/%s/tracks?i_am=%s&per_page=%s&is_asc=true&page=%s&uni=xxx";
        uri = String.format(uri, album.id, "XIMALAYA_CLIENT_ID", 50, page);
        songItem.searchUrl = (uri);
        songItem.isRadio = false;

        if (isAlarmMode) {
            // The alarm entry stores a one-based index as text, so the first track (index 0) is
            // stored as "1". Its label names the chosen track followed by the album.
            songItem.lastPlayIndex = ("" + (index + 1));
            songItem.listName = (trackList.get(index).title + " - " + album.title);
            sendToAlarmSelect(songItem, trackList);
        } else {
            // Queues the whole loaded list and starts playback at index, then switches to the
            // album view.
            PlaybackService.play(songItem, adapter.getData(), index);
            showAlbum();
        }
    }

    /**
     * Wraps the header and tracks as a Ximalaya music group and passes them to the host activity.
     * In alarm mode that activity must be an AlarmMusicSelectActivity or the cast fails.
     */
    private void sendToAlarmSelect(PlaylistHeader songItem, List<AlbumInfo> trackList) {
        MusicGroup musicGroup = new MusicGroup(songItem, trackList);
        KeyValueItem k = new KeyValueItem("Ximalaya", musicGroup);
        k.setLabel(songItem.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(k);
    }

    /**
     * Returns at once in alarm mode. Otherwise the background change is posted to the handler, and
     * an unrecognized state string leaves the button unchanged.
     */
    private void updatePlayButton(final String status) {
        if (isAlarmMode) {
            return;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status.equals("STOPPED")) {
                        playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                    } else if (status.equals("PLAYING")) {
                        playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                    } else if (status.equals("PAUSED_PLAYBACK")) {
                        playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                    }
                }
            });
        }
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replaces the content of the vfrag container with the search page, adding the
                // change to the back stack, then calls attachFragment with this fragment.
                XmlySearchFragment fragment = new XmlySearchFragment();
                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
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
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down finishes immediately without requesting tracks again; the loaded
                // tracks stay and the adapter's scrolling flag is cleared.
                resetPage();
                pullToRefreshLayout.refreshCompleted();
                adapter.setScrolling(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The page advances only when the last response had tracks and no request is
                // running. loadTracks is still called, and it ignores the call while loading is
                // true. If page 2 comes back empty, hasMore becomes false and the next pull-up
                // requests page 2 again.
                if (AnchorDetailFragment.this.hasMore && !loading) {
                    page += 1;
                }
                loadTracks();
            }
        });

        chooseSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseSetsPopup sets = new ChooseSetsPopup(getActivity());
                // The popup is shown 10 pixels below the button.
                sets.showAsDropDown(v, 0, 10);
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePlaylist();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
    }

    private void loadVisibleIcons(int first, int last) {
        List<AlbumInfo> tracks = adapter.getData();
        // list positions include the header view, so data indices are shifted by one
        for (int i = first - 1, j = 0; i < last - 1; i++, j++) {
            // j counts visible child views from zero while i walks the data. With first 3 and last
            // 7, children 0 to 3 receive the icons of tracks 2 to 5.
            View view = listView.getChildAt(j);
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.vicon);
                if (imageView != null) {
                    // Icons are requested at the px60 dimension in both directions, with the
                    // adapter's default icon as both placeholder and error image.
                    int dimen = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px60);
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false).setAsBitmap(true)
                            .setPlaceHolderResId(adapter.getDefaultIconRes())
                            .setErrorResId(adapter.getDefaultIconRes())
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(new ImageLoadConfig.OverrideSize(dimen, dimen))
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), imageView, tracks.get(i).albumArtUri, config, null);
                }
            }
        }
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();

        // The preset button is shown only when presets are enabled in AppConfig and the fragment
        // is not in alarm mode.
        if (!AppConfig.presetDisabled && !isAlarmMode) {
            presetButton.setVisibility(View.VISIBLE);
        } else {
            presetButton.setVisibility(View.GONE);
        }

        updateEmptyState();
    }

    private void updateEmptyState() {
    }

    private void loadTracks() {
        // Without a player controller, no request is made and the empty layout is shown.
        if (WAApplication.instance.getPlayerController() == null) {
            setEmptyLayoutShown(true);
        } else {
            setEmptyLayoutShown(false);

            // loading is set before the request, so a second call, such as a pull-up during the
            // first load, is ignored until the callback clears the flag.
            if (!loading) {
                loading = true;
                resetPage();
                WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
                // Requests 50 tracks for the current page, the same page size used in the share
                // and playback URLs.
                AlbumApi.getTracks(album.id, page, 50, loadCallback);
            }
        }
    }

    AlbumApi.AlbumApiCallback loadCallback = new AlbumApi.AlbumApiCallback() {
        @Override
        public void onSuccess(List<XmlyItem> albumInfoList) {
            // loading is cleared first so a later pull-up can start the next page; refreshPlayState
            // runs after addTracks because it reads the adapter data.
            loading = false;
            delayHideLoading();
            addTracks(albumInfoList);
            finishLoadMore();
            refreshPlayState();
        }

        @Override
        public void onError(Throwable throwable) {
            throwable.printStackTrace();
            // On failure, paging stops and the adapter is given the tracks already accumulated.
            // finishLoadMore runs in the finally block even when the adapter is missing and the
            // method returns early.
            loading = false;
            hasMore = false;
            delayHideLoading();
            try {
                TrackAdapter adapter = getAdapter();
                if (adapter == null) {
                    return;
                }

                if (tracks == null || tracks.size() <= 0) {
                    setEmptyLayoutShown(true);
                }

                adapter.setData(tracks);
                adapter.notifyDataSetChanged();
            } finally {
                finishLoadMore();
            }
        }
    };

    /**
     * Converts the page, drops items that have no play URL and appends the rest to the accumulated
     * list. hasMore depends only on whether this page contributed anything, so a page of 50 items
     * with 3 unplayable ones appends 47 and keeps hasMore true.
     */
    private void addTracks(List<XmlyItem> tracks) {
        List<AlbumInfo> temp = new ArrayList<AlbumInfo>();
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                AlbumInfo item = convertTrack(tracks.get(i));
                if (item != null) {
                    temp.add(item);
                }
            }
        }

        if (temp == null || temp.size() == 0) {
            hasMore = false;
        } else {
            hasMore = true;
        }

        if (temp != null && temp.size() > 0) {
            this.tracks.addAll(temp);
        }

        TrackAdapter adapter = getAdapter();

        List<AlbumInfo> trackList = this.tracks;
        // Play and preset are disabled, and the empty layout is shown, only when nothing has been
        // accumulated at all. An empty page after earlier results leaves them as they are.
        if (trackList == null || trackList != null && trackList.size() <= 0) {
            playButton.setEnabled(false);
            presetButton.setEnabled(false);
            setEmptyLayoutShown(true);
        }

        if (adapter != null) {
            adapter.setData(trackList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null for items without a play URL, which addTracks skips. Duration, file size and
     * track index are fixed at zero, artist and creator both come from the nickname, and album is
     * set to this album's title, which containsPlayingTrack compares.
     */
    private AlbumInfo convertTrack(XmlyItem info) {
        if (info.playUrl != null) {
            XimalayaTrack track = new XimalayaTrack();
            track.songId = (info.id);
            track.title = (info.title);
            track.artist = (info.nickname);
            track.creator = info.nickname;
            track.duration = 0L;
            track.album = album.title;
            track.fileSize = 0L;
            track.sourceType = "Ximalaya";
            track.trackIndex = 0;
            track.albumArtUri = info.coverUrl;
            track.playUri = info.playUrl;

            track.favoriteCount = info.favoriteCount;
            track.playCount = info.playCount;
            return track;
        }

        return null;
    }

    /**
     * The adapter receives the alarm-mode flag. A row click plays from that row. The row action
     * opens the options menu for that track, with option 4 enabled, options 6 and 7 disabled and
     * option 3 refreshed.
     */
    private TrackAdapter createAdapter() {
        TrackAdapter adapter = new TrackAdapter(getActivity());
        adapter.setAlarmMode(isAlarmMode);
        adapter.setOnItemClickListener(new TrackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index, List<AlbumInfo> track) {
                playTrack(index);
            }
        });
        adapter.setOnItemActionListener(new TrackAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(int position, List<AlbumInfo> list) {
                showSongList(list, position);
                loadOptions();
                setOption4Enabled(true);
                refreshOption3();

                setOption6Enabled(false);
                setOption7Enabled(false);

                showOptions(listView);
            }
        });
        return adapter;
    }

    private TrackAdapter getAdapter() {
        return adapter;
    }

    private void notifyAdapterChanged() {
        TrackAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Only fragment-hide events are handled here, by posting an adapter redraw and a play-button
     * refresh to the handler; every other notification goes only to the base class.
     */
    @Override
    public void update(Observable observable, final Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyAdapterChanged();
                            refreshPlayState();
                        }
                    });
                }
            }
        }
    }


}
