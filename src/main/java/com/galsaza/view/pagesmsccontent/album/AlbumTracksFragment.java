/*
 * Shows the tracks of one album as a list under a blurred cover banner, and lets the user play or
 * pause them, save the album as a preset, or pick a track for an alarm. setAlbum must run before
 * onActivityCreated, because loading and the banner both read album. loadTracks asks AlbumApi for
 * one page of 50 items; albumCallback hands each response to appendTracks, which converts items
 * with toTrackInfo, adds them to the shared tracks list and gives that list to the adapter.
 * refreshPlayState then compares the device's current status with the listed tracks to set the
 * play button. The loading flag, page, hasMore and tracks are shared by these steps.
 */
package com.galsaza.view.pagesmsccontent.album;

import android.content.res.Resources;
import android.graphics.Bitmap;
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
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.ximalaya.TrackAdapter;
import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.api.ximalaya.XmlyItem;
import com.galsaza.app.WAApplication;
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

public class AlbumTracksFragment extends BaseGenreFragment
{
    /**
     * onScroll writes both values and they are read when scrolling stops; lastVisibleItem is an
     * exclusive end, e.g. first 3 with 5 visible gives 8.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;

    /**
     * Bound to the looper of the thread that constructs the fragment; refreshPlayState,
     * updatePlayButton and update post their button and adapter work through it.
     */
    Handler handler = new Handler();
    /**
     * Set by loadTracks and cleared by both callback branches; while it is true, loadTracks
     * ignores new calls and onLoadMore does not advance the page.
     */
    private boolean loading = false;

    View headerContainer;
    private Button presetButton;
    private ImageView headerImage;
    private Button playButton;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;


    /**
     * Must be called before the fragment reaches onActivityCreated and initPageViews, which read
     * album's id, title and cover without a null check.
     */
    public void setAlbum(XmlyItem album)
    {
        this.album = album;
    }

    private XmlyItem album = null;

    /**
     * Holds every converted track across all loaded pages; appendTracks and onError hand this same
     * list to the adapter.
     */
    private List<com.galsaza.model.AlbumInfo> tracks = new ArrayList<com.galsaza.model.AlbumInfo>();
    /**
     * True only when the last response yielded at least one playable track; page starts at 1 and
     * also goes into the share and playlist request URLs.
     */
    private boolean hasMore = false;
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.frag_menu_xmly_anchor_detail;
    }

    @Override
    public boolean isActive()
    {
        // Always reports the fragment as active.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    	// The progress view stays up until a callback calls delayHideLoading.
    	setProgressVisible(true);
    	loadTracks();
    	
        // The banner is full screen width by two fifths of it, e.g. 1080 px wide gives 1080 x 432;
        // this matches the header's layout params in initPageViews.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth*2 / 5);
        ImageLoadConfig loadCfg = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)

                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size)
                .build();
        // On success the bitmap is blurred into the header image; on failure the default banner
        // drawable is set instead.
        GlideMgtUtil.loadBitmap(getContext(), album.coverUrl, loadCfg, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bmp) {
                BlurBannerHelper.setBlurredImage(headerImage,bmp);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerImage,getActivity(),R.drawable.global_banner);
            }
        });

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        resetPaging();
    }

    @Override
    public void initPageViews()
    {
    	resources = WAApplication.instance.getResources();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent, so its size is set explicitly below; AbsListView.LayoutParams
        // are used because the view becomes a list header.
        View header = inflater.inflate(R.layout.frag_menu_content_ttpod_viewheader, null);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth*2 / 5);
        header.setLayoutParams(layoutParams);
        headerImage = (ImageView) header.findViewById(R.id.vcontent_header_img);
        // The title bar controls come from rootView, while the preset and play buttons live in the
        // inflated list header.
        headerContainer = rootView.findViewById(R.id.vheader);
        presetButton = (Button) header.findViewById(R.id.vpreset);
        playButton = (Button) header.findViewById(R.id.vplay);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        titleView.setText(album.title.toUpperCase());
        setEmptyText(rootView, WAApplication.instance.getResources().getString(R.string.txt_label_nothing));
        initContentView(rootView);
        adapter = createAdapter();
        // The header is added before setAdapter, which older ListView versions require; it takes
        // list position 0, so track positions are shifted by one.
        listView.addHeaderView(header);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        // The empty view stays hidden until a response shows that no tracks exist.
        setEmptyLayoutShown(false);
    }

    @Override
    public void bindPageListeners()
    {
        // Opens the search screen in the vfrag container, then attaches this fragment again.
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // 显示喜马拉雅搜索界面
                XmlySearchFragment frag = new XmlySearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentUtils.attachFragment(getActivity(), AlbumTracksFragment.this);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                FragmentUtils.popBackStack(getActivity());
            }
        });

    	// The pull gesture is completed at once, without waiting for any data.
    	refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) 
			{
				pullToRefreshLayout.refreshCompleted();
				resetPaging();
				adapter.setScrolling(false);
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
			{
				// The page number advances only when the last response produced tracks and no
				// request is in flight; otherwise the same page is requested again.
				if(hasMore && !loading)
					page++;
				// If a request is still in flight, loadTracks ignores this call.
				loadTracks();
			}});  
        presetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareAlbum();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                togglePlayback();
            }
        });
    }

    /**
     * Defers artwork loading while the list moves: state 0 is the idle state, and any other state
     * marks the adapter as scrolling.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int state)
        {
            adapter.setScrolling(state != 0);
            if (state == 0)
            {
                // Once the list is idle, artwork is loaded only for the rows on screen.
                loadVisibleImages(firstVisibleItem, lastVisibleItem);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisible,
                             int visibleCount, int totalCount)
        {
            firstVisibleItem = firstVisible;
            lastVisibleItem = firstVisible + visibleCount;
        }
    };

    /**
     * Load images when scroll state changed
     *
     * @param start start position
     * @param end   end position
     */
    private void loadVisibleImages(int start, int end)
    {
        // Child views are walked from index 0 while the data index is the list position minus one,
        // because position 0 is the header; e.g. first 3 and last 8 map children 0 to 4 onto
        // tracks 2 to 6.
        List<com.galsaza.model.AlbumInfo> list = adapter.getData();
        int count = 0;
        for (int i = (start - 1); i < end - 1; i++)
        {
            View v = listView.getChildAt(count);
            if (v != null)
            {
                ImageView artwork = (ImageView) v.findViewById(R.id.vicon);
                if (artwork != null)
                {
                    // Each icon is requested at 80-pixel-dimension size, with the adapter's
                    // default icon as placeholder and error image.
                    int px80 = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);

                    ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(px80, px80);
                    ImageLoadConfig loadCfg = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false)
                            .setAsBitmap(true)

                            .setPlaceHolderResId(adapter.getDefaultIconRes())
                            .setErrorResId(adapter.getDefaultIconRes())
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(size)
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), artwork, list.get(i).imageUrl, loadCfg, null);
                }
            }
            count++;
        }
    }

    /**
     * Does nothing until at least one track is listed; otherwise it builds a ShareInfo for the
     * current page with 50 per page, attaches the whole track list and passes it to addPreset.
     */
    private void shareAlbum()
    {
        if (adapter != null)
        {
            List<com.galsaza.model.AlbumInfo> list = adapter.getData();
            if (list != null && list.size() > 0)
            {
                ShareInfo shareInfo = new ShareInfo();
                String url = String.format("http://3rd.ximalaya.com/albums/%s/tracks?i_am=%s&per_page=%s&is_asc=true&page=%s&uni=xxx",
                        album.id, "YOUR_XIMALAYA_APP_ID", 50, page);
                shareInfo.activity = getActivity();
                shareInfo.anchorView = rootView;
                shareInfo.sourceId = 0;
                shareInfo.url = url;
                shareInfo.title = album.title;
                shareInfo.page = page;
                shareInfo.type = 1;
                shareInfo.presetDetail = album.coverUrl;
                shareInfo.albumList = list;
                shareInfo.name = album.title + ShareInfo.getNameSuffix();
                shareInfo.source = "Ximalaya";
                shareInfo.isLocal = false;
                addPreset(shareInfo);
            }
        }
    }

    /**
     * Update play state
     */
    private void refreshPlayState()
    {
        // The button shows the device's real state only when the device is playing one of this
        // album's tracks; otherwise it is set as STOPPED.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DeviceInfo info = WAApplication.instance.currentDevice;
                    if (info != null)
                    {
                        PlayStatus status = info.playStatus;
                        if (isAlbumPlaying())
                            updatePlayButton(status.getPlayState());
                        else
                            updatePlayButton("STOPPED");
                    }
                }
            });
        }
    }

    /**
     * Detect if current album is playing
     */
    private boolean isAlbumPlaying()
    {
        // Scans the listed tracks linearly for one whose title, album and creator all equal those
        // of the device's current item; returns false when there is no device or no tracks.
        DeviceInfo info = WAApplication.instance.currentDevice;
        boolean same = false;
        if (info != null)
        {
            PlayStatus status = info.playStatus;
            List<com.galsaza.model.AlbumInfo> tracks = adapter.getData();
            if (tracks != null && tracks.size() > 0)
            {
                for (int i = 0; i < tracks.size(); i++)
                {
                    com.galsaza.model.AlbumInfo info2 = tracks.get(i);
                    if (status.albumInfo.title.equals(info2.title) && status.albumInfo.album.equals(info2.album) && status.albumInfo.creator.equals(info2.creator))
                    {
                        same = true;
                        break;
                    }
                }
            }
        }
        return same;
    }

    /**
     * Toggle state between play and pause
     */
    private void togglePlayback()
    {
        // In alarm mode the press always selects track 0. Otherwise, if this album is already
        // playing, STOPPED and PAUSED_PLAYBACK resume to PLAYING and PLAYING pauses to
        // PAUSED_PLAYBACK; the new state is stored locally so the button changes before the device
        // reports back.
        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info != null)
        {

            if(isAlarmMode)
            {
                playTrack(0);
            }
            else {
                // Any other state string is left unchanged but is still written back and shown.
                PlayStatus status = info.playStatus;
                if (isAlbumPlaying())
                {
                    String state = status.getPlayState();
                    if (state.equals("STOPPED"))
                    {
                        WAApplication.instance.getPlayController().play();
                        state = "PLAYING";
                    }
                    else if (state.equals("PLAYING"))
                    {
                        WAApplication.instance.getPlayController().pause();
                        state = "PAUSED_PLAYBACK";
                    }
                    else if (state.equals("PAUSED_PLAYBACK"))
                    {
                        WAApplication.instance.getPlayController().play();
                        state = "PLAYING";
                    }

                    status.setPlayState(state);
                    updatePlayButton(state);
                }
                else
                    playTrack(0);
            }
        }
    }

    /**
     * Builds a playlist header for the album's track request and either hands it to the alarm
     * picker or starts playback from position; an empty list does nothing.
     */
    private void playTrack(int position)
    {
        TrackAdapter adapter = getAdapter();
        if (adapter != null)
        {
            List<com.galsaza.model.AlbumInfo> tracks = adapter.getData();
            if (tracks != null && tracks.size() > 0)
            {
                PlaylistHeader item = new PlaylistHeader();
                item.listName = album.title;
                item.sourceName = "Ximalaya";
                item.searchUrl = String.format("http://3rd.ximalaya.com/albums/%s/tracks?i_am=%s&per_page=%s&is_asc=true&page=%s&uni=xxx",
                        album.id, "YOUR_XIMALAYA_APP_ID", 50, page);
                item.isRadio = false;
                if(isAlarmMode)
                {
                    // The alarm index is one-based text, e.g. position 0 is stored as "1", and the
                    // name becomes the track title, a dash, then the album title.
                    item.lastPlayIndex = ""+(position+1);
                    item.listName = tracks.get(position).title + " - " +album.title;
                    sendToAlarmSelect(item,tracks);
                }
                else {
                    // Plays the whole accumulated list starting at position, then shows the album
                    // view.
                    PlaybackService.playList(item, tracks, position, new Object[0]);
                    showAlbum();
                }
            }
        }
    }


    /**
     * Wraps the playlist and tracks as a keyed music group labelled with the list name; the cast
     * requires the host activity to be AlarmMusicSelectActivity, otherwise a ClassCastException is
     * thrown.
     */
    private void sendToAlarmSelect(PlaylistHeader item, List<com.galsaza.model.AlbumInfo> tracks)
    {
        MusicGroup group = new MusicGroup(item, tracks);
        KeyValueItem vals = new KeyValueItem("Ximalaya", group);
        vals.setLabel(item.listName);
        ((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(vals);
    }
    /**
     * Update play button state
     *
     * @param status
     */
    private void updatePlayButton(final String status)
    {
        // Does nothing in alarm mode. STOPPED and PAUSED_PLAYBACK set the pause drawable and
        // PLAYING sets the play drawable; any other string leaves the button as it is.
        if(!isAlarmMode)
        {
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (status.equals("STOPPED"))
                        {
                            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                        } else if (status.equals("PLAYING"))
                        {
                            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                        } else if (status.equals("PAUSED_PLAYBACK"))
                        {
                            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void finishPageSetup()
    {
        // The preset button is hidden when the app config hides presets or when the fragment is
        // picking alarm music.
        if (AppConfig.hidePreset|| isAlarmMode)
        {
            presetButton.setVisibility(View.GONE);
        }
        else
        {
            presetButton.setVisibility(View.VISIBLE);
        }

        resetHeader();
    }

    private void resetHeader()
    {
    }

    private Resources resources = null;

    TrackAdapter adapter = null;

    /**
     * Requests the current page with 50 items per page; the progress dialog is hidden by
     * delayHideLoading in the callbacks.
     */
    private void loadTracks()
    {
        if (!loading)
        {
            loading = true;
            resetPaging();
            WAApplication.instance.showProgressDialog(getActivity(), true,
                    getString(R.string.pleasewait));
            AlbumApi.getTracks(album.id, page, 50, albumCallback);
        }
    }

    /**
     * Items without a play URL are dropped. hasMore reflects only this page, so a page of 50 with
     * no playable items sets it false and the next load-more asks for the same page again.
     */
    private void appendTracks(List<XmlyItem> list)
    {
        List<com.galsaza.model.AlbumInfo> extras = new ArrayList<com.galsaza.model.AlbumInfo>();
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                com.galsaza.model.AlbumInfo info = toTrackInfo(list.get(i));
                if (info != null)
                {
                    extras.add(info);
                }
            }
        }

        if (extras == null || extras.size() == 0)
        {
            hasMore = false;
        }
        else
            hasMore = true;

        if (extras != null && extras.size() > 0)
            tracks.addAll(extras);

        TrackAdapter adapter = getAdapter();
        List<com.galsaza.model.AlbumInfo> tracks = this.tracks;
        // Play and preset are disabled and the empty view shown only when the accumulated list is
        // empty; they are enabled again once tracks are listed.
        if (tracks == null || tracks != null && tracks.size() <= 0)
        {
            playButton.setEnabled(false);
            presetButton.setEnabled(false);
            setEmptyLayoutShown(true);
        }
        else
        {
            playButton.setEnabled(true);
            presetButton.setEnabled(true);
        }
        if (adapter != null)
        {
            // The adapter receives the fragment's own list, so tracks added later appear after the
            // next notifyDataSetChanged.
            adapter.setData(tracks);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the item has no play URL. Duration and size are left at 0, creator copies
     * the artist so isAlbumPlaying compares artists, and the small cover goes to imageUrl while
     * the large one goes to coverUrl.
     */
    private com.galsaza.model.AlbumInfo toTrackInfo(XmlyItem info)
    {
        com.galsaza.model.AlbumInfo trackInfo = null;
        if (info.playUrl != null)
        {
            XimalayaTrack track = new XimalayaTrack();
            track.songId = info.id;
            track.title = info.title;
            track.artist = info.artist;
            track.creator = info.artist;
            track.duration = 0;
            track.album = this.album.title;
            track.fileSize = 0;
            track.source = "Ximalaya";
            track.type = 0;
            track.imageUrl = info.coverUrl;
            track.playUrl = info.playUrl;
            track.coverUrl = info.coverUrlLarge;
            track.playCount = info.playCount;
            trackInfo = track;
        }
        return trackInfo;
    }

    private void resetPaging()
    {
    }

    /**
     * Receives the album's track list
     */
    AlbumApi.AlbumApiCallback albumCallback = new AlbumApi.AlbumApiCallback()
    {

        // loading is cleared first so the next page can be requested, and play state is refreshed
        // last because isAlbumPlaying reads the newly set adapter data.
        @Override
        public void onSuccess(List<XmlyItem> list)
        {
            loading = false;
            finishLoadMore();
            appendTracks(list);
            delayHideLoading();
            refreshPlayState();
        }

        @Override
        public void onError(Throwable error)
        {
            // A failed request stops further paging and keeps the tracks already loaded; finally
            // makes sure loading is hidden even on the early return.
            error.printStackTrace();
            loading = false;
            hasMore = false;
            finishLoadMore();
            try
            {
                TrackAdapter adapter = getAdapter();
                if (adapter == null)
                    return;

                if (tracks == null || tracks != null && tracks.size() <= 0)
                {
                    setEmptyLayoutShown(true);
                }

                adapter.setData(tracks);
                adapter.notifyDataSetChanged();
            }
            finally
            {
                delayHideLoading();
            }
        }
    };

    /**
     * Create track list adapter
     */
    private TrackAdapter createAdapter()
    {
        // A row tap plays from that row, or picks it in alarm mode; a row action opens the options
        // menu with options 4 on, 6 and 7 off and option 3 refreshed.
        TrackAdapter adapter = new TrackAdapter(getActivity());
        adapter.setAlarmMode(isAlarmMode);
        adapter.setOnItemClickListener(new TrackAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int type, List<com.galsaza.model.AlbumInfo> list)
            {
                playTrack(type);
            }
        });
        adapter.setOnItemActionListener(new TrackAdapter.OnItemActionListener()
        {
            @Override
            public void onItemAction(int type, List<com.galsaza.model.AlbumInfo> list)
            {
                showSongList(list, type);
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

    private TrackAdapter getAdapter()
    {
        if (adapter != null)
        {
            return adapter;
        }
        return null;
    }

    private void refreshAdapter() {
        TrackAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void update(Observable observable,Object data)
    {
        super.update(observable,data);
        // On a hide event the list and the play button are refreshed on the handler's thread.
        if ( data instanceof FragmentEvent )
        {
            FragmentEvent event = (FragmentEvent)data;
            FragmentEventType type = event.getType();
            if ( type == FragmentEventType.TYPE_FRAGMENT_HIDE )
            {
                //刷新collection
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshAdapter();
                        refreshPlayState();
                    }
                });

            }

        }
    }



}
