/*
 * Builds the Tidal Discovery page, which has three optional sections: playlists, albums and
 * tracks. On every resume, loadDiscovery shows a progress dialog and asks TidalApi for the
 * category list. discoveryLoadListener keeps that list in items and passes it to
 * requestCategories, which fetches one page per section type and counts the requests in
 * pendingLoads. categoryLoadListener stores each section's result, and once completedLoads reaches
 * pendingLoads, refreshSections shows the sections that have data or the empty page. Taps on items
 * open detail fragments, start playback or pick an alarm source, and the More labels open the full
 * list fragments.
 */
package com.galsaza.view.pagesmsccontent.tidal.discovery;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import com.galsaza.view.pagesmsccontent.tidal.discovery.TidalTracksFragment;
import com.galsaza.view.pagesmsccontent.tidal.discovery.TidalTracksFragment2;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update can react to fragment hide events by redrawing the tracks
 * list.
 */
public class DiscoveryFragment extends TidalRefreshFragment implements Observer {

    /**
     * Private and static, and nothing in this class assigns it, so every category request and
     * playback URL here starts at offset 0.
     */
    private static int startIndex = 0;

    /*
     * 一级标题UI
     */
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * The Handler binds to the looper of the thread that constructs the fragment; it is used to
     * post API work and results and to schedule the progress dialog timeouts.
     */
    private Handler handler = new Handler();

    // 资源
    private Resources resources = null;

    /*
     * Playlists 一级列表的布局
     */
    private LinearLayout playlistsContent = null;
    private RelativeLayout playlistsTitleLayout = null;
    private TextView playlistsGroupTitle = null;
    private TextView playlistsMore = null;
    private ExpendGridView playlistsGrid = null;

    /*
     * Albums 一级列表的布局
     */
    private LinearLayout albumsContent = null;
    private RelativeLayout albumsTitleLayout = null;
    private TextView albumsGroupTitle = null;
    private TextView albumsMore = null;
    private ExpendGridView albumsGrid = null;

    /*
     * Tracks 一级列表的布局
     */
    private LinearLayout tracksContent = null;
    private RelativeLayout tracksTitleLayout = null;
    private TextView tracksGroupTitle = null;
    private TextView tracksMore = null;
    private ExpendListView tracksList = null;

    /*
     * 整体布局
     */
    private LinearLayout contentLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    /*
     * category item
     */
    private List<TidalCategory> items = null;

    /*
     * 各个section数据源
     */
    private List<MusicItem> playlistsData = null;
    /**
     * Each section's data is replaced wholesale by categoryLoadListener; null and empty lists are
     * both treated as "no data" by refreshSections.
     */
    private List<MusicItem> albumsData = null;
    private List<MusicItem> tracksData = null;

    /*
     * 各个section的adapter
     */
    private TrackListAdapter playlistsAdapter = null;
    private TrackListAdapter albumsAdapter = null;
    /**
     * The two grid sections share TrackListAdapter, while the tracks list uses TrackListAdapter3,
     * which also reports track data through tracksLoadListener.
     */
    private TrackListAdapter3 tracksAdapter = null;

    // 多个section数据加载监听
    private static int pendingLoads = 0;
    /**
     * Both counters are static, so every instance shares them and they keep growing across
     * reloads; the refresh checks use completedLoads >= pendingLoads, so after a second load
     * (pending 6) the refresh runs once the sixth callback arrives.
     */
    private static int completedLoads = 0;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in contentView and reused, so views, adapters and listeners
        // are set up only on the first createView call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_tidal_universe, null);

            // initPageViews must run first, because bindPageListeners attaches listeners to the
            // views and adapters it creates.
            initPageViews();
            bindPageListeners();
            // Runs last because applyTheme reads resources and the section title views that
            // initPageViews assigns.
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        // Cached for applyThemeColors, which loads the section icons from it.
        resources = WAApplication.instance.getResources();

        // 一级标题内容
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);

        // 搜索
        moreButton.setVisibility(View.VISIBLE);

        initPageView(contentView);
        titleView.setText(StringResources.getString("tidal_TIDAL_Discovery").toUpperCase());

        // Playlists
        playlistsContent = (LinearLayout) contentView.findViewById(R.id.content_playlists);
        playlistsTitleLayout = (RelativeLayout) contentView.findViewById(R.id.vtitle_playlists);
        playlistsGroupTitle = (TextView) contentView.findViewById(R.id.grounp_playlists);
        playlistsMore = (TextView) contentView.findViewById(R.id.vmore_playlists);
        playlistsGrid = (ExpendGridView) contentView.findViewById(R.id.vgrid_playlists);
        playlistsMore.setText(StringResources.getString("tidal_More"));
        playlistsAdapter = new TrackListAdapter(getActivity(), "playlists", 2);
        playlistsGrid.setAdapter(playlistsAdapter);

        playlistsGroupTitle.setText(StringResources.getString("tidal_Playlists").toUpperCase());
        // Every section starts hidden; only refreshSections makes a section visible, and only when
        // its data list is non-empty.
        playlistsContent.setVisibility(View.GONE);

        // Albums
        albumsContent = (LinearLayout) contentView.findViewById(R.id.content_albums);
        albumsTitleLayout = (RelativeLayout) contentView.findViewById(R.id.vtitle_albums);
        albumsGroupTitle = (TextView) contentView.findViewById(R.id.grounp_albums);
        albumsMore = (TextView) contentView.findViewById(R.id.vmore_albums);
        albumsGrid = (ExpendGridView) contentView.findViewById(R.id.vgrid_albums);
        albumsMore.setText(StringResources.getString("tidal_More"));
        albumsAdapter = new TrackListAdapter(getActivity(), "albums", 2);
        albumsGrid.setAdapter(albumsAdapter);

        albumsGroupTitle.setText(StringResources.getString("tidal_Albums").toUpperCase());
        albumsContent.setVisibility(View.GONE);

        // tracks
        tracksContent = (LinearLayout) contentView.findViewById(R.id.content_tracks);
        tracksTitleLayout = (RelativeLayout) contentView.findViewById(R.id.vtitle_tracks);
        tracksGroupTitle = (TextView) contentView.findViewById(R.id.grounp_tracks);
        tracksMore = (TextView) contentView.findViewById(R.id.vmore_tracks);
        tracksList = (ExpendListView) contentView.findViewById(R.id.vgrid_tracks);
        tracksMore.setText(StringResources.getString("tidal_More"));
        tracksAdapter = new TrackListAdapter3(getActivity(), 10);
        // isAlarmMode comes from the parent fragment; the adapter receives the same flag that
        // playTrack uses to choose between playback and alarm selection.
        tracksAdapter.setAlarmMode(isAlarmMode);
        tracksList.setAdapter(tracksAdapter);

        tracksGroupTitle.setText(StringResources.getString("tidal_Tracks").toUpperCase());
        tracksContent.setVisibility(View.GONE);

        // 整个页面
        contentLayout = (LinearLayout) contentView.findViewById(R.id.layout_content);
        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.emtpy_layout);

        // 空视图
        emptyText = (TextView) contentView.findViewById(R.id.emtpy_textview);
        // This text shows in emptyLayout when no section has data or the category request fails.
        emptyText.setText(StringResources.getString("tidal_NO_Result"));
    }

    @Override
    public void bindPageListeners() {
        // All five views share one listener, which tells them apart by comparing view references.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playlistsMore.setOnClickListener(clickListener);
        albumsMore.setOnClickListener(clickListener);
        tracksMore.setOnClickListener(clickListener);

        // listener
        playlistsAdapter.setOnItemClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int pos) {
                openPlaylist(pos);
            }
        });

        albumsAdapter.setOnItemClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int pos) {
                openAlbum(pos);
            }
        });

        tracksAdapter.setOnItemClickListener(new TrackListAdapter3.TrackClickListener() {
            @Override
            public void onItemClick(int pos) {
                playTrack(pos);
            }
        });

        // The tracks adapter passes its track data back through tracksLoadListener, which opens
        // the song options for that data.
        tracksAdapter.setTrackDataListener(tracksLoadListener);
    }

    private void playTrack(int pos) {
        // 当前正在播放的item
        if (!isAlarmMode && isNowPlaying(tracksData.get(pos))) {
            // The tapped track already matches the device's current title, artist and album, so
            // playback is not restarted; setLoading(false) only brings up the play view. Alarm
            // mode skips this check.
            setLoading(false);
            return;
        }

        // tracks
        List<MusicItem> tracks = tracksData;

        // With no tracks there is nothing to queue, so nothing happens.
        if (tracks == null || tracks.size() <= 0)
            return;

        int len = tracks.size();
        int k = 0;
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        int queuePos = pos;
        // Example: with five tracks where index 1 converts to null and pos is 3, list holds the
        // tracks from indices 0, 2, 3 and 4, and queuePos becomes 2, which is where index 3 now
        // sits.
        for (k = 0; k < len; k++) {
            // Items that convert to null are skipped, so queuePos moves back once for each item
            // skipped before pos to keep it aligned with the list.
            AlbumInfo musicItem = MusicItem.toAlbumInfo(tracks.get(k));
            if (musicItem != null) {
                list.add(musicItem);
            } else if (k < pos) {
                queuePos--;
            }
        }
        // The page title is used as the playlist name for the queue header.
        String menuName = titleView.getText().toString();

        // 查找tracks所在的category
        k = 0;
        boolean found = false;
        int trackSeq = -1;
        // The first category with tracks is the same one requestCategories chose for the tracks
        // section, so the URL matches the list on screen.
        for (k = 0; k < items.size(); k++) {
            TidalCategory cate = items.get(k);
            if (cate != null) {
                if (cate.hasTracks) {
                    found = true;
                    trackSeq = k;
                    break;
                }
            }
        }

        if (found) {
            TidalCategory trackCategory = items.get(trackSeq);
            if (trackCategory == null)
                return;

            // Uses the same "discovery" type, startIndex and page size of 50 as the tracks request
            // in requestCategories.
            String url = TidalUrlBuilder.buildCategoryUrl("discovery", trackCategory.path, "tracks", startIndex, 50);

            PlaylistHeader didlItem = new PlaylistHeader();
            didlItem.listName = menuName;
            didlItem.sourceName = "Tidal";
            didlItem.searchUrl = url;
            didlItem.isRadio = false;

            // In alarm mode the label combines the track title and the localized Discovery name,
            // and the raw pos is passed on instead of queuePos.
            if (isAlarmMode) {
                didlItem.listName = tracks.get(pos).title + " - " + StringResources.getString("tidal_TIDAL_Discovery");
                addToAlarm(didlItem, pos);
            } else {
                PlaybackService.play(didlItem, list, queuePos);
                // Playback gets the converted queue and the adjusted position; setLoading(true)
                // then shows a loading dialog that hides itself after 3 seconds.
                setLoading(true);
            }
        }
    }

    private void addToAlarm(PlaylistHeader didlItem, int pos) {
        PresetResource didlResource = new PresetResource();
        didlResource.searchUrl = didlItem.searchUrl;
        // Stores pos + 1, so the first track in the section is saved as 1.
        didlResource.startIndex = pos + 1;

        KeyValueItem kvItem = new KeyValueItem("Tidal", didlResource);
        // The cast requires the host activity to be AlarmMusicSelectActivity whenever this runs;
        // any other host throws ClassCastException.
        kvItem.setLabel(didlItem.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(kvItem);
    }

    private void openAlbum(int pos) {
        TidalTracksDetailFragment detailsFragment = new TidalTracksDetailFragment();

        MusicItem mitem = albumsData.get(pos);
        // Album details are looked up by detailId, so the album id is copied into it on the
        // MusicItem held in albumsData.
        mitem.detailId = mitem.albumId;

        detailsFragment.setItemAndType(mitem, "albums");
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailsFragment, true);
        // Every navigation from this page uses the same pair of steps: add the new fragment to the
        // vfrag container with the back-stack flag set, then call attachFragment with this
        // fragment.
        FragmentUtils.attachFragment(getActivity(), this);
    }

    private void openPlaylist(int pos) {
        TidalTracksDetailFragment detailsFragment = new TidalTracksDetailFragment();

        detailsFragment.setItemAndType(playlistsData.get(pos), "playlists");
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailsFragment, true);
        FragmentUtils.attachFragment(getActivity(), this);
    }

    @Override
    public void finishPageSetup() {
        // The parent setup runs first; theming is then applied to the views created in
        // initPageViews.
        super.finishPageSetup();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data reloads on every resume, including when the user returns from a detail or More
        // fragment.
        loadDiscovery();
    }

    private void loadDiscovery() {
        // The loading dialog is shown at once and hidden after 20 seconds if no callback has
        // hidden it sooner.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }

        }, 20000);

        setProgressVisible(false);

        // The category request is posted, so it runs after the current work on the handler's
        // thread has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TidalApi.getDiscoveryCategories(discoveryLoadListener);
            }
        });
    }

    /**
     * 为每种类型取第一个category并请求其数据
     */
    private void requestCategories(List<TidalCategory> cates) {
        // Null or empty input sends no request and leaves the counters unchanged.
        if (cates != null && cates.size() > 0) {
            int len = cates.size();

            boolean hasPlaylists = false;
            int playlistsSeq = -1;
            boolean hasAlbums = false;
            int albumsSeq = -1;
            boolean hasTracks = false;
            int tracksSeq = -1;
            int k = 0;
            // Only the first category offering each type is used, and one category can supply more
            // than one section. Example: for [A (playlists, albums), B (tracks)], playlists and
            // albums both come from A and tracks from B, and pendingLoads grows by 3.
            for (k = 0; k < len; k++) {
                TidalCategory cate = cates.get(k);

                if (cate != null) {
                    if (!hasPlaylists && cate.hasPlaylists) {
                        hasPlaylists = true;
                        playlistsSeq = k;
                        pendingLoads++;
                    }

                    if (!hasAlbums && cate.hasAlbums) {
                        hasAlbums = true;
                        albumsSeq = k;
                        pendingLoads++;
                    }

                    if (!hasTracks && cate.hasTracks) {
                        hasTracks = true;
                        tracksSeq = k;
                        pendingLoads++;
                    }
                }
            }

            // If no category offers any of the three types, no request is made, so the dialog is
            // hidden here and the sections stay hidden.
            if (!hasPlaylists && !hasAlbums && !hasTracks) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }

            if (hasPlaylists) {
                // Each type asks for its own image size; all three types request 50 items from
                // startIndex and report to the same categoryLoadListener.
                TidalApi.getCategoryItems("discovery", cates.get(playlistsSeq).path, "playlists", "320x214", startIndex, 50,
                        categoryLoadListener);
            }

            if (hasAlbums) {
                TidalApi.getCategoryItems("discovery", cates.get(albumsSeq).path, "albums", "160x160", startIndex, 50, categoryLoadListener);
            }

            if (hasTracks) {
                TidalApi.getCategoryItems("discovery", cates.get(tracksSeq).path, "tracks", "320x320", startIndex, 50, categoryLoadListener);
            }
        }
    }

    private void refreshSections() {
        // playlists是否加载到数据
        boolean emptyPlaylists = false;

        // Null and empty are treated the same, whether the request failed or returned no items.
        if (playlistsData == null || playlistsData.size() == 0) {
            emptyPlaylists = true;
        }

        // albums
        boolean emptyAlbums = false;
        if (albumsData == null || albumsData.size() == 0) {
            emptyAlbums = true;
        }

        // tracks
        boolean emptyTracks = false;
        if (tracksData == null || tracksData.size() == 0) {
            emptyTracks = true;
        }

        // 三个版块都没有数据，显示空提示页面；三个版块中有一个有数据，则显示版块
        if (emptyPlaylists && emptyAlbums && emptyTracks) {
            // All three sections are empty, so the whole content area is swapped for the empty
            // page.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            showEmptyState(true);
        } else {
            // playlist
            if (emptyPlaylists) {
                playlistsContent.setVisibility(View.GONE);
            } else {
                playlistsContent.setVisibility(View.VISIBLE);
                // The adapter is given the list object itself, then told to redraw.
                playlistsAdapter.setData(playlistsData);
                playlistsAdapter.notifyDataSetChanged();
            }

            // albums
            if (emptyAlbums) {
                albumsContent.setVisibility(View.GONE);
            } else {
                albumsContent.setVisibility(View.VISIBLE);
                albumsAdapter.setData(albumsData);
                albumsAdapter.notifyDataSetChanged();
            }

            // tracks
            if (emptyTracks) {
                tracksContent.setVisibility(View.GONE);
            } else {
                tracksContent.setVisibility(View.VISIBLE);
                tracksAdapter.setData(tracksData);
                tracksAdapter.notifyDataSetChanged();
            }

            // The dialog is hidden once all sections have been updated.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }

    }

    /**
     * 当前正在播放的项
     */
    private boolean isNowPlaying(MusicItem item) {
        // An item matches only when its title, artist and album all equal those of the current
        // device's playing item; with no current device the result is false.
        boolean ret = false;
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus status = deviceInfo.playStatus;
            if (status.albumInfo.title.equals(item.title) && status.albumInfo.artist.equals(item.artist)
                    && status.albumInfo.album.equals(item.album)) {
                ret = true;
            }
        }

        return ret;
    }

    private void setLoading(boolean bLoading) {
        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
        if (bLoading) {
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
            // The loading dialog hides itself after 3 seconds; nothing else here hides it.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }

            }, 3000);
        }
    }

    private void showEmptyState(boolean show) {
        // Exactly one of contentLayout and emptyLayout is visible after each call.
        if (show) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The three More handlers pass the full category list and the current title to the list
     * fragments; tracks uses TidalTracksFragment2 and setSource instead of TidalTracksFragment and
     * setCategories.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 返回
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            }
            // 搜索
            else if (v == moreButton) {
                TidalSearchFragment searchFrag = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, searchFrag, true);
                FragmentUtils.attachFragment(getActivity(), DiscoveryFragment.this);
            }
            // playlists more
            else if (v == playlistsMore) {

                TidalTracksFragment tracksFragment = new TidalTracksFragment();
                tracksFragment.setCategories(items, titleView.getText().toString(), "playlists");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment, true);
                FragmentUtils.attachFragment(getActivity(), DiscoveryFragment.this);
            }
            // albums more
            else if (v == albumsMore) {
                TidalTracksFragment tracksFragment = new TidalTracksFragment();
                tracksFragment.setCategories(items, titleView.getText().toString(), "albums");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment, true);
                FragmentUtils.attachFragment(getActivity(), DiscoveryFragment.this);
            }
            // tracks more
            else if (v == tracksMore) {
                TidalTracksFragment2 tracksFragment = new TidalTracksFragment2();
                tracksFragment.setSource(items, titleView.getText().toString(), "tracks");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment, true);
                FragmentUtils.attachFragment(getActivity(), DiscoveryFragment.this);
            }
        }
    };

    /**
     * Both outcomes are posted to handler so that view changes run on that handler's thread.
     */
    TidalApi.DiscoveryCallback discoveryLoadListener = new TidalApi.DiscoveryCallback() {
        @Override
        public void onSuccess(final List<TidalCategory> cates) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // items is set before requestCategories runs because playTrack and the
                        // More handlers read it later; an empty result shows the empty page
                        // instead.
                        if (cates != null && cates.size() > 0) {
                            showEmptyState(false);
                            items = cates;
                            requestCategories(cates);
                        } else {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showEmptyState(true);
                        }
                    }
                });
            } else {
                // Without a handler, only the dialog is hidden and the views are not changed.
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {

            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A failed category request hides the dialog and shows the empty page.
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);

                        // 显示提示页
                        showEmptyState(true);
                    }
                });
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    };

    /**
     * categoryLoadListener playlists、albums、tracks
     */
    TidalApi.TidalListCallback categoryLoadListener = new TidalApi.TidalListCallback() {

        @Override
        public void onSuccess(final String itemType, int trackPosition, final List<MusicItem> items) {
            // The count goes up before anything else, so even a result that is dropped because
            // handler is null still counts toward the refresh check.
            completedLoads++;

            if (handler != null) {

                // itemType picks the section; any other value is counted but its data is not
                // stored.
                if (itemType.equals("playlists")) {
                    playlistsData = items;
                } else if (itemType.equals("albums")) {
                    albumsData = items;
                } else if (itemType.equals("tracks")) {
                    tracksData = items;
                }

                // 全部数据加载完成后刷新页面
                if (completedLoads >= pendingLoads) {
                    refreshSections();
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed section still counts as finished, so the other sections are shown; its data
            // field keeps whatever value it held before.
            completedLoads++;

            // 全部数据加载完成后刷新页面
            if (completedLoads >= pendingLoads) {
                refreshSections();
            }
        }
    };

    TrackListAdapter3.TrackDataListener tracksLoadListener = new TrackListAdapter3.TrackDataListener() {

        @Override
        public void onTrackData(int startIndex, List<MusicItem> items) {

            // The startIndex parameter hides the static field, so showSongList gets the index the
            // adapter reported. Items that convert to null are left out.
            if (items != null && items.size() > 0) {
                int len = items.size();
                int k = 0;
                List<AlbumInfo> adapterList = new ArrayList<AlbumInfo>();
                for (k = 0; k < len; k++) {
                    AlbumInfo musicItem = MusicItem.toAlbumInfo(items.get(k));
                    if (musicItem != null) {
                        adapterList.add(musicItem);
                    }
                }

                showSongList(adapterList, startIndex);

                // Sets up the options menu through the parent class: option 0 is disabled, options
                // 4, 5 and 6 are enabled, option 3 is refreshed, and the menu is then shown for
                // tracksList.
                setOption0Enabled(false);
                loadOptions();
                setOption4Enabled(true);
                setOption6Enabled(true);
                setOption5Enabled(true);
                refreshOption3();

                showOptions(tracksList);
            }
        }
    };

    @Override
    public void update(Observable observable, final Object data) {
        // The parent class handles the event first; a hide event then makes the tracks adapter
        // redraw its rows on the handler's thread.
        super.update(observable, data);

        if (data instanceof FragmentEvent) {

            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {

                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (tracksAdapter != null)
                                tracksAdapter.notifyDataSetChanged();
                        }

                    });
                }
            }
        }
    }

    private void applyTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        // Section icons are tinted with lightText, while titles, More labels and the More icon use
        // pressedText.
        int themeColor = ThemeColors.pressedText;
        int themeNormalColor = ThemeColors.lightText;

        Drawable drawable = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_005), themeNormalColor);

        // playlists
        if (drawable != null) {
            // setCompoundDrawables draws with the drawable's existing bounds, so they are set to
            // its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            playlistsGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        playlistsGroupTitle.setTextColor(themeColor);

        // 三个版块共用的 more 图标
        Drawable moreDrawable = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.select_icon_menu_local_more), ThemeColors.pressedText);
        // One tinted More drawable is shared by all three More labels; setting its bounds again
        // before each use gives the same values each time.
        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            playlistsMore.setCompoundDrawables(null, null, moreDrawable, null);
        }
        playlistsMore.setTextColor(themeColor);

        // albums
        drawable = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_009), themeNormalColor);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        albumsGroupTitle.setTextColor(themeColor);

        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            albumsMore.setCompoundDrawables(null, null, moreDrawable, null);
        }
        albumsMore.setTextColor(themeColor);

        // tracks
        drawable = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_010), themeNormalColor);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tracksGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        tracksGroupTitle.setTextColor(themeColor);

        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            tracksMore.setCompoundDrawables(null, null, moreDrawable, null);
        }
        tracksMore.setTextColor(themeColor);
    }

}
