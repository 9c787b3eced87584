/*
 * Shows one singer's songs and albums in a pull-to-refresh list topped by a blurred banner header
 * and a tab header, with play and preset buttons. Songs arrive page by page through
 * SongApi.getSongs into songListener, which hands them to mergeSongs. mergeSongs converts them,
 * drops repeats and sorts them, then posts the adapter update to handler. Albums come through
 * SongApi.getAlbums and albumListener. The loading flag, the songs and albums lists and currentTab
 * are shared by both tabs. setSinger must run before onActivityCreated, and initPageViews before
 * finishPageSetup, because later steps read singer and resources.
 */
package com.galsaza.view.pagesmsccontent.ttpodsinger;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.SongListAdapter;
import com.galsaza.api.ttpod.SongApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.RawSong;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.data.InfoBean;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;
import com.galsaza.view.pagesmsccontent.album.list.AlbumListFragment;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;

import app.core.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

/**
 * Keeps two result lists and shows one of them through a single SongListAdapter, switching the
 * adapter type between 0 for songs and 1 for albums.
 */
public class TtpodSingerSongsFragment extends PresetPageSimpleFragment {

    /**
     * Shown whenever the list has no real rows; updateEmptyView recomputes it on the handler after
     * each data change.
     */
    TextView emptyLabel = null;
    /**
     * Snapshot of the adapter data taken in onPause and onStop, restored into a fresh adapter by
     * onActivityCreated when the fragment is not loading for the first time.
     */
    List<AlbumInfo> cachedSongs = null;
    /**
     * Every UI update from a callback goes through this handler. Several methods call
     * removeCallbacksAndMessages(null), which drops all pending posts, including queued button or
     * empty-view updates.
     */
    Handler handler = new Handler();
    private InfoBean singer = null;
    /**
     * One-based song page number, saved and restored through the instance state under the key
     * "mSearchPage".
     */
    private int searchPage = 1;
    /**
     * Raised on pull in the album tab but never sent with a request.
     */
    private int albumPage = 1;
    /**
     * Single guard shared by loadSongs and loadAlbums, so an album request cannot start while a
     * song request is pending, and the reverse. Each callback clears it.
     */
    private boolean loading = false;
    /**
     * Set in onCreate and cleared in onActivityCreated just before the first loadSongs, so the
     * banner, title and first request run once per creation.
     */
    private boolean firstLoad = false;
    private final int pageSize = 50;
    /**
     * totalCount and pageTotal come from the song callback; loadedCount adds up the raw entries
     * received. When totalCount is non-zero and equals loadedCount, loadSongs stops requesting.
     * For example, a total of 120 is reached after pages of 50, 50 and 20.
     */
    private int totalCount = 0;
    private int loadedCount = 0;
    private int pageTotal = 0;
    private View tabView = null;
    private LinearLayout tabHostLayout = null;
    private RadioGroup songTabGroup = null;
    private RadioGroup headerRadioGroup = null;
    private RadioButton songRadio = null;
    private RadioButton albumRadio = null;
    /**
     * True when the last song page gave at least one playable song. A pull raises searchPage only
     * when this is true, so after an empty page or an error the same page is asked for again.
     */
    private boolean hasMoreSongs = false;
    private boolean hasMoreAlbums = false;
    /**
     * 0 for the songs tab, 1 for the albums tab. The same value is used as the adapter type and as
     * the child index of the radio button to check in each radio group.
     */
    private int currentTab = 0;
    /**
     * Both lists are replaced with new merged lists on the handler rather than changed in place,
     * so the adapter holds whichever list object was set last.
     */
    private List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
    private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
    private Resources resources = null;
    PTRListView songListView;
    Button backButton;
    TextView titleView;
    ImageView headerImage;
    Button presetButton;
    Button playButton;
    /**
     * Handles the single album response. It appends the result to the albums already held and
     * shows the albums only when the posted runnable runs.
     */
    SongApi.AlbumCallback albumListener = new SongApi.AlbumCallback() {
        @Override
        public void onSuccess(final List<AlbumInfo> list) {
            loading = false;
            if (songListView.isRefreshing()) {
                songListView.onRefreshComplete();
            }
            // New albums are appended without any repeat check, unlike songs in mergeSongs.
            ArrayList<AlbumInfo> merged = new ArrayList<AlbumInfo>(albums);
            if (list == null || list.size() == 0) {
                hasMoreAlbums = false;
            } else {
                merged.addAll(list);
                hasMoreAlbums = true;
            }
            if (handler != null) {
                // Clearing the queue cancels every pending post on handler, not only album
                // updates. albums is replaced only when this runnable runs, so the next merge
                // starts from whatever albums held at callback time.
                handler.removeCallbacksAndMessages(null);
                final ArrayList<AlbumInfo> finalMerged = merged;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the handler. The list is shown even if the user has moved
                        // to the songs tab in the meantime.
                        SongListAdapter adapter = getSongAdapter();
                        if (adapter != null) {
                            int size = finalMerged == null ? 0 : finalMerged.size();
                            if (finalMerged == null || finalMerged != null && size <= 0) {
                                emptyLabel.setVisibility(View.VISIBLE);
                            }
                            adapter.setType(1);
                            adapter.setData(finalMerged);
                            adapter.notifyDataSetChanged();
                            albums = finalMerged;
                            updateEmptyView();
                        }
                    }
                });
            }
            // Closes the progress dialog right away, before the posted runnable has updated the
            // list.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }

        @SuppressWarnings("static-access")
        @Override
        public void onError(Throwable throwable) {
            // Keeps whatever albums were already held and shows them again. The toast is wrapped
            // in try so that any exception while building or showing it does not stop the list
            // update.
            loading = false;
            try {
                WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getResources()
                        .getString(R.string.error_no_albums));
            } catch (Exception e) {

            }
            SongListAdapter adapter = getSongAdapter();
            if (adapter != null) {
                if (albums == null || (albums != null && albums.size() <= 0)) {
                    emptyLabel.setVisibility(View.VISIBLE);
                }
                adapter.setType(1);
                adapter.setData(albums);
                adapter.notifyDataSetChanged();
                if (songListView.isRefreshing()) {
                    songListView.onRefreshComplete();
                }
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    };
    SongApi.SongCallback songListener = new SongApi.SongCallback() {
        @Override
        public void onSuccess(final List<RawSong> list, int t, int pt) {
            loading = false;
            if (songListView.isRefreshing()) {
                songListView.onRefreshComplete();
            }
            pageTotal = pt;
            totalCount = t;
            songListView.onRefreshComplete();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            // Counts raw entries before convertToSong drops songs without URLs and mergeSongs
            // drops repeats, so loadedCount can be larger than songs.size().
            loadedCount += list.size();

            mergeSongs(list);
            updateEmptyView();
        }

        @SuppressWarnings("static-access")
        @Override
        public void onError(Throwable throwable) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            hasMoreSongs = false;
            try {
                WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getResources().getString(
                        R.string.error_no_singers));
            } catch (Exception e) {
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            SongListAdapter adapter = getSongAdapter();
            if (adapter != null) {
                if (songs == null || (songs != null && songs.size() <= 0)) {
                    emptyLabel.setVisibility(View.VISIBLE);
                }
                adapter.setType(0);
                adapter.setData(songs);
                adapter.notifyDataSetChanged();
                if (songListView.isRefreshing()) {
                    songListView.onRefreshComplete();
                }
                updateEmptyView();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            searchPage = savedInstanceState.getInt("mSearchPage");
            loading = false;
        }
        firstLoad = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSearchPage", searchPage);
        loading = false;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_ttpod_singer_songs_content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        songListView.setAdapter(createAdapter());

        loading = false;
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            if (!firstLoad) {
                if (cachedSongs != null) {
                    adapter.setData(cachedSongs);
                    adapter.notifyDataSetChanged();
                }
                updateEmptyView();
            } else {
                setProgressVisible(true);

                // Only albumArtUri is read from this object later in the method; it carries the
                // singer image URL to the loader.
                AlbumInfo info = new AlbumInfo();
                info.singerId = singer.id;
                info.artist = singer.name;
                info.creator = info.artist;
                info.albumArtUri = singer.imageUrl;
                info.albumId = 0l;

                headerImage.setImageResource(R.drawable.global_banner);
                // The loaded bitmap is sized to the full screen width by the ttpod_header_height
                // dimension. A successful load is shown blurred, and a failed one falls back to
                // the default banner.
                ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth,
                        (int) getResources().getDimension(R.dimen.ttpod_header_height));
                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false).setAsBitmap(true)
                        .setPlaceHolderResId(R.drawable.global_banner)
                        .setErrorResId(R.drawable.global_banner)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(size)
                        .build();
                GlideMgtUtil.loadBitmap(getContext(), info.albumArtUri, config, new BitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bm) {
                        BlurBannerHelper.setBlurredImage(headerImage, bm);
                    }

                    @Override
                    public void onError() {
                        DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.global_banner);
                    }
                });
                // Pulling up at the list end triggers onRefresh, which loads the next song page.
                songListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                songListView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
                titleView.setText(singer.name.toUpperCase());

                firstLoad = false;
                loadSongs();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            cachedSongs = adapter.getData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            cachedSongs = adapter.getData();
        }
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        /* 增加HeaderView */
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.frag_menu_content_ttpod_viewheader,
                null);
        view.setLayoutParams(new AbsListView.LayoutParams(
                WAApplication.instance.screenWidth,
                ((WAApplication.instance.screenWidth) * 2 / 5)));
        headerImage = view.findViewById(R.id.vcontent_header_img);
        presetButton = view.findViewById(R.id.vpreset);
        playButton = view.findViewById(R.id.vplay);
        songListView = pageContentView.findViewById(R.id.vlist);
        backButton = pageContentView.findViewById(R.id.vback);
        titleView = pageContentView.findViewById(R.id.vtitle);
        emptyLabel = pageContentView.findViewById(R.id.vlabelempty);
        tabHostLayout = pageContentView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);
        headerRadioGroup = pageContentView.findViewById(R.id.songinfo_radiogroup);
        songRadio = pageContentView.findViewById(R.id.radio_song);
        albumRadio = pageContentView.findViewById(R.id.radio_album);

        songListView.getRefreshableView().addHeaderView(view);
        titleView.setText(getString(R.string.title_ttpod));
        tabView = LayoutInflater.from(getActivity()).inflate(R.layout.item_ttpod_tab_singer_songs, null);
        songTabGroup = tabView.findViewById(R.id.songinfo_radiogroup);
        songListView.getRefreshableView().addHeaderView(tabView);
        headerImage.measure(0, 0);
    }

    @Override
    public void bindPageListeners() {
        songListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                if (currentTab == 0) {
                    if (hasMoreSongs) {
                        searchPage++;
                    }
                    loadSongs();
                } else if (1 == currentTab) {
                    if (hasMoreAlbums) {
                        albumPage++;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            songListView.onRefreshComplete();
                        }
                    });
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPresetClicked();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayClicked();
            }
        });

        songTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Checking the matching button in headerRadioGroup fires that group's listener, which
            // runs the same branch again. loading stops a second request, and the chain ends
            // because checking a button that is already checked does not fire the listener again.
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Both radio groups compare against ids of the buttons in pageContentView. The tab
                // header layout must therefore use the same radio_song and radio_album ids.
                if (i == songRadio.getId()) {
                    if (songListView.isRefreshing()) {
                        songListView.onRefreshComplete();
                    }
                    // Pulling stays enabled only while the counts differ. With no page received
                    // yet, 0 equals 0, so pulling is disabled.
                    if (totalCount != loadedCount) {
                        songListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    } else {
                        songListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    currentTab = 0;
                    setPlayEnabled(true);
                    if (songs != null && songs.size() > 0) {
                        refreshList(currentTab, songs);
                    } else {
                        loadSongs();
                    }
                } else if (i == albumRadio.getId()) {
                    if (songListView.isRefreshing()) {
                        songListView.onRefreshComplete();
                    }
                    // The albums tab has no paging, so pulling is turned off and the play and
                    // preset buttons are disabled.
                    songListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    currentTab = 1;
                    setPlayEnabled(false);
                    if (albums != null && albums.size() > 0) {
                        refreshList(currentTab, albums);
                    } else {
                        loadAlbums();
                    }
                }
                // Relies on the song button being child 0 and the album button child 1 of the
                // other group.
                RadioButton radioButton = (RadioButton) headerRadioGroup.getChildAt(currentTab);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        });
        headerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Mirror of the songTabGroup listener for the tab copy in tabHostLayout. It syncs
            // songTabGroup back by the same child index.
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == songRadio.getId()) {
                    if (songListView.isRefreshing()) {
                        songListView.onRefreshComplete();
                    }
                    if (totalCount != loadedCount) {
                        songListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    } else {
                        songListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    currentTab = 0;
                    setPlayEnabled(true);
                    if (songs != null && songs.size() > 0) {
                        refreshList(currentTab, songs);
                    } else {
                        loadSongs();
                    }
                } else if (i == albumRadio.getId()) {
                    if (songListView.isRefreshing()) {
                        songListView.onRefreshComplete();
                    }
                    songListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    currentTab = 1;
                    setPlayEnabled(false);
                    if (albums != null && albums.size() > 0) {
                        refreshList(currentTab, albums);
                    } else {
                        loadAlbums();
                    }
                }
                RadioButton radioButton = (RadioButton) songTabGroup.getChildAt(currentTab);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        });
        songListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions 0 and 1 are the banner and tab headers added in initPageViews. Once
                // the first visible position is 2 or more, the in-list tabs are off screen and the
                // fixed copy is shown.
                if (firstVisibleItem >= 2) {
                    tabHostLayout.setVisibility(View.VISIBLE);
                } else {
                    tabHostLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        if (AppConfig.disablePreset) {
            presetButton.setVisibility(View.GONE);
        } else {
            presetButton.setVisibility(View.VISIBLE);
        }
        applyTheme();
    }

    private void applyTheme() {
        RelativeLayout rlayout = pageContentView.findViewById(R.id.vcontent);
        // resources is assigned in initPageViews, so this relies on that method having run
        // first.
        headerRadioGroup.setBackgroundColor(resources.getColor(R.color.black));
        songTabGroup.setBackgroundColor(resources.getColor(R.color.content_bg));
        rlayout.setBackgroundColor(resources.getColor(R.color.content_bg));
        emptyLabel.setTextColor(resources.getColor(R.color.white));
        pageContentView.setBackgroundColor(resources.getColor(R.color.content_bg));
    }

    /**
     * Posted to the handler. After setting the button states it posts a second update for the play
     * icon, taken from the device status when its track is in the list and from "STOPPED"
     * otherwise.
     */
    public void setPlayEnabled(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    playButton.setEnabled(true);
                    presetButton.setEnabled(true);
                    presetButton.setBackgroundResource(R.drawable.icon_msc_preset_f);
                } else {
                    playButton.setEnabled(false);
                    presetButton.setEnabled(false);
                    presetButton.setBackgroundResource(R.drawable.icon_msc_preset_p);
                }
                if (isCurrentSongPlaying()) {
                    updatePlayButton(WAApplication.instance.currentDevice.playStatus.getStatus());
                } else {
                    updatePlayButton("STOPPED");
                }
            }
        });
    }

    /**
     * Updates the play icon only when the list has rows and a device is present, and returns early
     * without notifying the adapter when there is no device. Otherwise it always redraws the rows.
     */
    public void refreshPlayState() {
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            List<AlbumInfo> list = adapter.getData();
            if (list.size() > 0) {
                DeviceInfo dev = WAApplication.instance.currentDevice;
                if (dev == null) {
                    return;
                }
                PlayStatus playStatus = dev.playStatus;
                if (isCurrentSongPlaying()) {
                    updatePlayButton(playStatus.getStatus());
                } else {
                    updatePlayButton("STOPPED");
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Despite its name, this returns true when the device's current track equals any row in the
     * adapter by title, album and artist, whatever the play status is. The rows checked are the
     * albums when the albums tab is shown.
     */
    private boolean isCurrentSongPlaying() {
        boolean result = false;
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            DeviceInfo dev = WAApplication.instance.currentDevice;
            if (dev != null) {
                PlayStatus playStatus = dev.playStatus;
                List<AlbumInfo> list = adapter.getData();
                for (int j = 0; j < list.size(); j++) {
                    AlbumInfo song = list.get(j);
                    if (playStatus.albumInfo.title.equals(song.title) && playStatus.albumInfo.album.equals(song.album)
                            && playStatus.albumInfo.artist.equals(song.artist)) {
                        return true;
                    }
                }
                return result;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * When the current track is in the list, this toggles it: STOPPED and PAUSED_PLAYBACK go to
     * PLAYING, and PLAYING goes to PAUSED_PLAYBACK. Any other status is written back unchanged.
     * Otherwise the whole shown list is queued and played from row 0.
     */
    private void onPlayClicked() {
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            DeviceInfo dev = WAApplication.instance.currentDevice;
            if (dev == null) {
                return;
            }
            PlayStatus playStatus = dev.playStatus;
            if (isCurrentSongPlaying()) {
                String status = playStatus.getStatus();
                if (status.equals("STOPPED")) {
                    WAApplication.instance.getPlayController().play();
                    status = "PLAYING";
                } else if (status.equals("PLAYING")) {
                    WAApplication.instance.getPlayController().pause();
                    status = "PAUSED_PLAYBACK";
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayController().play();
                    status = "PLAYING";
                }
                playStatus.setStatus(status);
                updatePlayButton(status);
            } else {
                org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                item.listName = singer.name;
                item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                item.searchUrl = "";
                item.isRadio = false;
                PlaybackService.playList(item, adapter.getData(), 0);
                showAlbum();
            }
        }
    }

    /**
     * STOPPED and PAUSED_PLAYBACK show the pause drawable and PLAYING shows the play drawable. Any
     * other status leaves the button unchanged.
     */
    private void updatePlayButton(final String status) {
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

    /**
     * Does nothing when the list is empty. The preset is named after the singer plus
     * ShareInfo.keySuffix() and is saved through PresetSaver.
     */
    private void onPresetClicked() {
        SongListAdapter adapter = getSongAdapter();
        if (adapter != null) {
            List<AlbumInfo> list = adapter.getData();
            if (list != null && list.size() > 0) {
                ShareInfo value = new ShareInfo();
                // The preset records the page size of 50 (the same as pageSize) and the current
                // searchPage and pageTotal. Only the songs currently shown go into albumList.
                String url = SongApi.getSongsUrl(singer.id, searchPage, 50);
                value.activity = getActivity();
                value.anchorView = pageContentView;
                value.id = 0l;
                value.url = url;
                value.title = singer.name;
                value.page = searchPage;
                value.pageTotal = pageTotal;
                value.presetDetail = singer.imageUrl;
                value.albumList = list;
                value.name = singer.name + ShareInfo.keySuffix();
                value.source = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                value.isContainer = false;
                new PresetSaver().addPreset(value);
            }
        }
    }

    /**
     * A null argument is ignored and the earlier singer is kept.
     */
    public void setSinger(InfoBean singer) {
        if (singer != null) {
            this.singer = singer;
        }
    }

    /**
     * Converts a song page, skipping entries with no URL. It keeps only songs whose playUri is not
     * already in songs and appends them. The merged list is sorted and then published on the
     * handler.
     */
    private void mergeSongs(final List<RawSong> list) {
        final List<AlbumInfo> converted = new ArrayList<AlbumInfo>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                AlbumInfo song = convertToSong(list.get(i));
                if (song != null) {
                    converted.add(song);
                }
            }
        }
        if (converted == null || converted.size() == 0) {
            hasMoreSongs = false;
        } else {
            hasMoreSongs = true;
        }

        final ArrayList<AlbumInfo> merged = new ArrayList<AlbumInfo>(songs);
        ArrayList<AlbumInfo> newSongs = new ArrayList<AlbumInfo>();
        // Only the first len entries, the songs held before this page, are searched. Repeats
        // inside one page are therefore all kept: songs A and B plus a page of B, C and C gives A,
        // B, C, C.
        int len = merged.size();
        if (converted != null) {
            for (AlbumInfo ai : converted) {
                boolean enc = false;
                for (int mi = len - 1; mi >= 0; mi--) {
                    AlbumInfo ei = merged.get(mi);
                    if (ai.playUri.equals(ei.playUri)) {
                        enc = true;
                        break;
                    }
                }
                if (!enc) {
                    ai.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                    newSongs.add(ai);
                }
            }
        }
        merged.addAll(newSongs);

        if (handler != null) {
            // Cancels any earlier queued merge, empty-view or button update before posting this
            // one.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SongListAdapter adapter = getSongAdapter();
                    if (adapter != null) {
                        // Sorts by index, highest first
                        Comparator constant = new Comparator() {
                            @Override
                            public int compare(Object obj, Object obj1) {
                                AlbumInfo left = (AlbumInfo) obj;
                                AlbumInfo right = (AlbumInfo) obj1;

                                int ret;
                                // For example, indexes 3, 7 and 5 come out as 7, 5 and 3, because
                                // a left index above the right one returns -1.
                                if (right.index < left.index) {
                                    ret = -1;
                                } else if (right.index == left.index) {
                                    ret = 0;
                                } else if (right.index > left.index) {
                                    ret = 1;
                                } else {
                                    ret = 0;
                                }
                                return ret;
                            }
                        };
                        Collections.sort(merged, constant);
                        // If the user switched to albums before this ran, the songs are only
                        // stored, and albums are requested when none are held yet.
                        if (currentTab != 0) {
                            songs = merged;
                            if (albums == null || albums.size() == 0) {
                                loadAlbums();
                            }
                            return;
                        }

                        int size = merged == null ? 0 : merged.size();
                        if (merged == null || merged != null && size <= 0) {
                            emptyLabel.setVisibility(View.VISIBLE);
                        }
                        adapter.setType(0);
                        adapter.setData(merged);
                        adapter.notifyDataSetChanged();
                        songs = merged;

                        refreshPlayState();
                        updateEmptyView();
                    }
                }
            });
        }
    }

    /**
     * Returns null when the song has no URL list or an empty one. Count, duration and playUri all
     * come from the last entry of urlList.
     */
    private AlbumInfo convertToSong(final RawSong song) {
        AlbumInfo result = null;
        if (song.urlList != null && song.urlList.size() > 0) {
            result = new AlbumInfo();
            result.songId = song.songId;
            result.title = song.songName;
            result.creator = song.singerName;
            result.artist = song.singerName;
            result.singerId = song.singerId;
            result.album = song.albumName;
            result.albumId = song.albumId;
            result.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
            result.index = song.index;
            result.count = song.urlList.get(song.urlList.size() - 1).count;
            result.duration = song.urlList.get(song.urlList.size() - 1).duration;
            result.playUri = song.urlList.get(song.urlList.size() - 1).url;
        }
        return result;
    }

    private void loadSongs() {
        // Without a play controller, only the empty label is shown and nothing is requested. The
        // progress dialog opens before the end check, so the no-more branch must close it again.
        if (WAApplication.instance.getPlayController() == null) {
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.GONE);
            if (!loading) {
                loading = true;
                WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
                // Requests a page when the counts differ or no total is known yet. For example, a
                // total of 100 with 100 loaded shows the no-more-results toast and disables
                // pulling instead.
                if (!((totalCount != loadedCount) || (totalCount == 0))) {
                    if (handler == null) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    } else {
                        handler.removeCallbacksAndMessages(null);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                                WAApplication.instance.showToast(getActivity(), true,
                                        getActivity().getString(
                                                R.string.msg_ttpod_search_no_more_results));
                                loading = false;
                                if (songListView.isRefreshing()) {
                                    songListView.onRefreshComplete();
                                }
                                songListView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        });
                    }
                } else {
                    SongApi.getSongs(singer.id, searchPage, pageSize, songListener);
                }
            }
        }
    }

    /**
     * Albums come from a single request keyed by singer.id. albumPage is not passed.
     */
    private void loadAlbums() {
        if (WAApplication.instance.getPlayController() == null) {
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.GONE);
            // Uses the same loading flag as loadSongs, so this is skipped while a song page is
            // still pending.
            if (!loading) {
                loading = true;
                WAApplication.instance.showProgressDialog(getActivity(), true,
                        getString(R.string.pleasewait));
                SongApi.getAlbums(singer.id, albumListener);
            }
        }
    }

    /**
     * A row tap opens the options menu for that row, with option 7 enabled only when the row has a
     * non-blank album name. A play tap in the songs tab queues the whole list from that row. In
     * the albums tab it opens an AlbumListFragment whose source URL is formatted from the row's
     * albumId.
     */
    private SongListAdapter createAdapter() {
        SongListAdapter adapter = new SongListAdapter(getActivity());
        adapter.setItemClickListener(new SongListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, final List<AlbumInfo> list) {
                showSongList(list, position);
                setOption0Enabled(false);
                refreshOption3();
                setOption6Enabled(false);
                if (list.get(position).album == null || list.get(position).album.trim().length() == 0) {
                    setOption7Enabled(false);
                } else {
                    setOption7Enabled(true);
                }
                showOptions(songListView);
            }
        });

        adapter.setItemPlayListener(new SongListAdapter.ItemPlayListener() {
            @Override
            public void onItemPlay(final int position, final List<AlbumInfo> list) {
                SongListAdapter adapter = getSongAdapter();
                if (adapter != null) {
                    if (currentTab == 0) {
                        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                        item.listName = singer.name;
                        item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                        item.searchUrl = "";
                        item.isRadio = false;

                        PlaybackService.playList(item, adapter.getData(), position);
                        showAlbum();

                    } else if (1 == currentTab) {
                        AlbumInfo ai = adapter.getData().get(position);
                        AlbumListFragment fagf = new AlbumListFragment();
                        String lsturl = String.format("http://api.dongting.com/song/album/%s", "" + ai.albumId);
                        fagf.setSourceItem(ai, true, lsturl);
                        FragmentUtils.addFragment(getActivity(), R.id.vfrag, fagf, true);
                    }

                }
            }
        });
        return adapter;
    }

    /**
     * addHeaderView makes the list wrap its adapter in a HeaderViewListAdapter, so this unwraps
     * it. It returns null before initPageViews has found the list view, and also when no adapter
     * is set.
     */
    private SongListAdapter getSongAdapter() {
        if (songListView != null) {
            return (SongListAdapter)
                    (songListView.getRefreshableView().getAdapter() instanceof
                            HeaderViewListAdapter ? ((HeaderViewListAdapter) songListView
                            .getRefreshableView().getAdapter())
                            .getWrappedAdapter() : (SongListAdapter) songListView
                            .getRefreshableView().getAdapter());
        } else {
            return null;
        }

    }

    /**
     * index is passed straight to setType, so it must be 0 for songs or 1 for albums. With no
     * adapter, only the empty layout is shown.
     */
    private void refreshList(int index, List<AlbumInfo> list) {
        SongListAdapter adapter = getSongAdapter();
        if (adapter == null) {
            setEmptyLayoutShown(true);
            return;
        }
        if (list == null || (list != null && list.size() <= 0)) {
            setEmptyLayoutShown(true);
        } else {
            setEmptyLayoutShown(false);
        }
        adapter.setType(index);
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        updateEmptyView();


    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent fe = (FragmentEvent) data;
            FragmentEventType feType = fe.getType();

            if (feType == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayState();
                    }
                });
            }
        }
    }

    private void updateEmptyView() {
        // Posted, so it runs after data updates queued earlier and counts what the adapter holds
        // at that time.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (songListView != null) {
                        int count = 0;
                        ListAdapter adt = songListView.getRefreshableView().getAdapter();
                        if (adt != null) {
                            // The raw count includes the two header views added in initPageViews.
                            // For example, 12 items with 2 headers and 0 footers leaves 10 real
                            // rows.
                            count = adt.getCount() - songListView.getRefreshableView().getHeaderViewsCount() -
                                    songListView.getRefreshableView().getFooterViewsCount();
                        }
                        if (count > 0) {
                            emptyLabel.setVisibility(View.GONE);
                        } else {
                            emptyLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
