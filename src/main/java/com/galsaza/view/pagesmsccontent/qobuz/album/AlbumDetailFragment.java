/*
 * Shows one album's detail page: a header with cover art, artist, disc and track counts and
 * duration; the album's track list; and a grid of similar albums from the same genre. After the
 * entry animation ends, it shows a progress dialog and starts two requests: the album detail
 * request fills albumInfo and tracks, and the similar-albums request fills the grid. Each callback
 * sets its own loaded flag, and the dialog is hidden once both are set. Header buttons play the
 * album, toggle shuffle, save a preset, or open an options sheet; opening the sheet first fetches
 * the user's favorites so the first option reads add or remove. setAlbum must be called before the
 * view is built, because the title, header, requests and URLs all read album.
 */
package com.galsaza.view.pagesmsccontent.qobuz.album;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.AlbumsAdapter;
import com.galsaza.adapter.qobuz.TracksAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DidlItem;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumContent;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.event.EventBus;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.TimeFormatUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzAlbumFragment;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.similar.SimilarAlbumsFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Random;

public class AlbumDetailFragment extends QobuzBaseFragment {
    /**
     * Runs on the main thread. It repaints the play-mode button from the message sent after the
     * shuffle toggle, and it also carries delayed work and network callback results back onto the
     * UI thread. Each message must carry the "play mode" key that handleClick puts in the bundle;
     * without it, mode is null here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String mode = msg.getData().getString("play mode");
            if (mode.equals("mode shuffle")) {
                playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_highlighted);
            } else {
                playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_default);
            }
        }
    };

    /**
     * Taken from the application rather than the fragment, and set in onCreate before super, so it
     * is ready when initPageViews and updateHeader read dimensions and strings.
     */
    private Resources resources = null;

    private ExpendListView trackList = null;
    private ExpendGridView albumGrid = null;
    private View gridLayout = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    private ImageView headBg = null;
    private ImageView albumIcon = null;
    private Button playButton = null;
    private Button playModeButton = null;
    private Button presetButton = null;
    private TextView infoText1 = null;
    private TextView infoText2 = null;
    private TextView infoText3 = null;
    private TextView infoText4 = null;

    private TextView groupTitle = null;
    private TextView groupMoreButton = null;

    private TracksAdapter trackAdapter;
    private AlbumsAdapter gridAdapter = null;

    /**
     * Replaced wholesale by albumCallback with the track list of the detail response. Positions in
     * this list are the indices used by playTrack, selectedIndex and the track adapter.
     */
    private List<QobuzItem> tracks = new ArrayList<QobuzItem>();
    /**
     * Replaced by showRelatedAlbums with the filtered similar-albums list. Grid positions index
     * straight into it.
     */
    private List<QobuzItem> albums = new ArrayList<QobuzItem>();
    /**
     * The summary passed in through setAlbum. It drives the title, the header, both requests and
     * the request URLs, and most methods dereference it without a null check once the user can
     * act.
     */
    private AlbumInfo album = null;
    /**
     * Starts as an empty object, so the null checks in presetAlbum and the favorites code read
     * empty fields until albumCallback stores the detail info.
     */
    private AlbumInfo albumInfo = new AlbumInfo();

    /**
     * Flipped by the play-mode button and starts off. It is never read back from the player, so it
     * only reflects this page's last toggle.
     */
    private boolean shuffleOn = false;
    /**
     * Row of the track whose menu button was last tapped. It is used by containsTrack, the
     * favorites calls and the add-to-playlist option.
     */
    private int selectedIndex = 0;

    /**
     * albumsLoaded belongs to the detail request and tracksLoaded to the similar-albums request.
     * Both are reset when the loads start, and the progress dialog is hidden only by whichever
     * callback finds both flags true.
     */
    boolean albumsLoaded = false;
    boolean tracksLoaded = false;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };
    /**
     * Chooses the track menu or the album menu, and which favorites list is requested: true for a
     * track row's menu, false for the header's more button.
     */
    private boolean showingTracks = true;
    /**
     * Set from the favorites response just before the sheet is shown. It decides whether option 3
     * adds or removes.
     */
    private boolean inFavorites = false;

    /**
     * Only stores the reference; it must be called before the fragment's view is created.
     */
    public void setAlbum(AlbumInfo album) {
        this.album = album;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources are fetched before super.onCreate so they are available to any view setup that
        // follows.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and then reused, so returning from the back
        // stack does not rebuild views, listeners or adapters.
        if (null == pageContentView) {
            pageContentView = inflater.inflate(R.layout.frag_newrelease_detail, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onFragAnimationEnd() {
        super.onFragAnimationEnd();
        // The dialog also closes itself after 5000 ms even if the requests are still pending; the
        // 100 ms delay then starts both loads together. Their callbacks may arrive in either
        // order, because the two flags decide when to hide.
        showLoading(StringResources.get("qobuz_Loading____"), true, 5000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAlbumInfo();
                loadTracksPage();
            }
        }, 100);
    }

    /**
     * When showing, it also schedules a hide after waitTime, and that hide runs even if a callback
     * already closed the dialog. When not showing, it hides at once and waitTime is ignored.
     */
    protected void showLoading(String text, boolean showing, long waitTime) {
        if (showing) {
            WAApplication.instance.showProgressDialog(getActivity(), true, text);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, waitTime);
        } else {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }


    @Override
    public void initPageViews() {
        headBg = (ImageView) pageContentView.findViewById(R.id.vhead_bg);
        albumIcon = (ImageView) pageContentView.findViewById(R.id.vicon);
        playButton = (Button) pageContentView.findViewById(R.id.vplay);
        playModeButton = (Button) pageContentView.findViewById(R.id.vplaymode);
        presetButton = (Button) pageContentView.findViewById(R.id.vpreset);

        infoText1 = (TextView) pageContentView.findViewById(R.id.vtxt1);
        infoText2 = (TextView) pageContentView.findViewById(R.id.vtxt2);
        infoText3 = (TextView) pageContentView.findViewById(R.id.vtxt3);
        infoText4 = (TextView) pageContentView.findViewById(R.id.vtxt4);

        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        emptyLayout = (RelativeLayout) pageContentView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) pageContentView.findViewById(R.id.emtpy_textview);
        trackList = (ExpendListView) pageContentView.findViewById(R.id.vlist);

        groupTitle = (TextView) pageContentView.findViewById(R.id.vgroup1);
        groupMoreButton = (TextView) pageContentView.findViewById(R.id.vgroupmore);

        gridLayout = pageContentView.findViewById(R.id.vgridlayout);
        albumGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid);
        // Two columns with px20 spacing both ways and px20 padding on the left and right only.
        albumGrid.setNumColumns(2);
        albumGrid.setHorizontalSpacing((int) resources.getDimension(R.dimen.px20));
        albumGrid.setVerticalSpacing((int) resources.getDimension(R.dimen.px20));
        albumGrid.setPadding((int) resources.getDimension(R.dimen.px20), 0, (int) resources.getDimension(R.dimen.px20), 0);

        trackList.setFocusable(false);
        albumGrid.setFocusable(false);

        groupTitle.setText(StringResources.get("qobuz_Similar_Albums"));

        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);
        // The title is shown upper-cased; a null title gives an empty string, and a null album
        // leaves the title unchanged.
        if (null != album) {
            titleView.setText(null == album.title ? "" : album.title.toUpperCase());
        }
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        trackAdapter = new TracksAdapter(getActivity());
        trackList.setAdapter(trackAdapter);
        // The albums adapter is given this fragment as well as the activity.
        gridAdapter = new AlbumsAdapter(getActivity(), this);
        albumGrid.setAdapter(gridAdapter);
        showEmptyView(false);
        // The header is filled from the summary album alone, so it appears before either network
        // request returns.
        updateHeader();
    }

    /*
     * Wires up click handling for the header buttons, the track list
     * and the similar albums grid.
     */
    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        groupMoreButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        playModeButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);

        // Tapping a row plays the whole album starting at that row's index.
        trackAdapter.setOnTrackClickListener(new TracksAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int i) {
                playTrack(i);
            }
        });

        // The menu button records the row first, because containsTrack and the option handlers
        // read selectedIndex after the favorites request returns.
        trackAdapter.setOnTrackMenuListener(new TracksAdapter.OnTrackMenuListener() {
            @Override
            public void onMenuClick(int i) {
                selectedIndex = i;
                loadTrackOptions();
            }
        });

        // Opens another detail page for the tapped similar album and adds it to the back stack.
        // position is a grid position in albums, the same list the adapter was given.
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumDetailFragment b = new AlbumDetailFragment();
                b.setAlbum((AlbumInfo) albums.get(position));
                replaceFragment(getActivity(), R.id.vfrag, b, true);
            }
        });

    }

    /**
     * Dispatches on the identity of the clicked view; views not listed here are ignored.
     */
    private void handleClick(View v) {
        if (v == moreButton) {
            // The more button does nothing until the detail request has filled tracks.
            if (tracks != null && tracks.size() > 0) {
                loadAlbumOptions();
            }
        } else if (v == backButton) {
            FragmentUtils.popBackStack(getActivity());
        } else if (v == playButton) {
            // Play always starts from the first track.
            playTrack(0);
        } else if (v == playModeButton) {
            // With no tracks the toggle does nothing and shuffleOn keeps its value.
            int trackCount = (tracks == null ? 0 : tracks.size());
            if (trackCount > 0) {
                shuffleOn = (shuffleOn ? false : true);
                String modeStr;
                int mode;
                int start;
                // Example: with 12 tracks, turning shuffle on sends mode 2 and starts at a random
                // index from 0 to 11; turning it off sends mode 0 and starts at 0. The mode is set
                // on the player before playback starts.
                if (shuffleOn) {
                    modeStr = "mode shuffle";
                    mode = 2;
                    start = new Random().nextInt(trackCount);
                } else {
                    modeStr = "mode list";
                    mode = 0;
                    start = 0;
                }
                WAApplication.instance.getPlayController().setPlayMode(mode);
                playTrack(start);

                // The button is repainted through the handler message, keyed "play mode" with the
                // chosen mode string.
                Message msgUpdateProcess = new Message();
                Bundle bundleUpdateProcess = new Bundle();
                bundleUpdateProcess.putString("play mode", modeStr);
                msgUpdateProcess.setData(bundleUpdateProcess);
                handler.sendMessage(msgUpdateProcess);
            }
        } else if (v == presetButton) {
            presetAlbum();
        } else if (v == groupMoreButton) {
            // The similar-albums page gets this album, the group's heading text, and the current
            // filtered albums list.
            SimilarAlbumsFragment b = new SimilarAlbumsFragment();
            b.setSource(album, groupTitle.getText().toString());
            b.setAlbums(albums);
            replaceFragment(getActivity(), R.id.vfrag, b, true);
        }
    }

    /**
     * Nothing happens while tracks is empty. Only TrackParams entries become DIDL items; any other
     * QobuzItem in tracks is skipped.
     */
    private void presetAlbum() {
        if (tracks != null && tracks.size() > 0) {
            List<DidlItem> dList = new ArrayList<DidlItem>();
            for (int i = 0; i < tracks.size(); i++) {
                QobuzItem item = tracks.get(i);
                new DidlItem();
                if (item instanceof TrackParams) {
                    // The album name comes from the summary album, while the ids, art and artist
                    // come from albumInfo. parseId turns a missing or non-numeric id into 0.
                    DidlItem didl = ((TrackParams) tracks.get(i)).toDidlItem(tracks.get(i));
                    didl.album = (null == album.title ? "" : album.title);
                    didl.albumId = parseId(null == albumInfo ? "" : albumInfo.albumId);
                    didl.albumArtURI = (null == albumInfo ? "" : albumInfo.imageUrl);
                    didl.artist = (null == albumInfo ? "" : albumInfo.artistName);
                    didl.creator = null == albumInfo ? "" : albumInfo.artistName;
                    didl.artistId = parseId(null == albumInfo ? "" : albumInfo.artistId);
                    dList.add(didl);
                }
            }

            // The preset carries the DIDL list, source "Qobuz" and the album title; name is
            // assigned twice and ends as the album title. The url is the album get request with
            // the album id and the user's auth token.
            ShareInfo info = new ShareInfo();
            info.activity = getActivity();
            info.anchorView = pageContentView;
            info.id = 0L;
            info.name = "";
            info.position = 0;
            info.type = 0;
            info.albumList = dList;
            info.source = "Qobuz";
            info.extra = null;
            info.local = false;
            info.title = album.title;
            info.presetDetail = album.imageUrl;
            info.name = album.title;
            info.url = String.format("https://www.qobuz.com/api.json/0.2/album/get?album_id=%s&app_id=%s&user_auth_token=%s", album.albumId, "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getUserInfo().authToken);
            addPreset(info);
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
     * "12345" gives 12345 while null, "" or "abc" all give 0.
     */
    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Needs a non-empty tracks list. index is a position in tracks: callers pass 0, a random index
     * or a tapped row. The header names the list after the album and carries the album get URL
     * with the user's auth token.
     */
    private void playTrack(int index) {
        if (tracks != null && tracks.size() > 0) {
            org.teleal.cling.support.c.a.b.e.PlaylistHeader dItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            dItem.sourceName = "Qobuz";
            // The quality value from PlayerManager is stored as a string.
            dItem.quality = "" + PlayerManager.getInstance().getQuality();
            dItem.listName = album.title; // album title
            dItem.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/album/get?album_id=%s&app_id=%s&user_auth_token=%s", album.albumId, "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getUserInfo().authToken);
            // one empty entry per track
            List<DidlItem> songs = new ArrayList<DidlItem>();
            for (int i = 0; i < tracks.size(); i++) {
                songs.add(new DidlItem());
            }
            // After handing the list to PlaybackService, the host is cast to
            // MusicContentPagersActivity to show the player, so the fragment must be hosted by
            // that activity.
            PlaybackService.playList(dItem, songs, index, new Object[0]);
            ((MusicContentPagersActivity) getActivity()).showPlayView(true);
        }
    }

    /**
     * Sets the flags first and then requests the favorite tracks. The sheet itself opens only from
     * the request's callback.
     */
    private void loadTrackOptions() {
        showingTracks = true;
        optionsShown = true;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.get("qobuz_Loading____"));
        requestData("tracks");
    }

    /**
     * Same flow as the track options, but it asks for favorite albums and leads to the album menu.
     */
    private void loadAlbumOptions() {
        showingTracks = false;
        optionsShown = true;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.get("qobuz_Loading____"));
        requestData("albums");
    }

    /**
     * Appends four options with ids 3, 4, 5 and 6. loadOptions clears songOptions first, and the
     * selection handler checks these ids rather than positions.
     */
    private void buildTrackMenu() {
        SongOption option0 = new SongOption();
        option0.checked = true;
        option0.enabled = true;
        {
            option0.id = 3;
            if (inFavorites) {
                option0.iconResId = R.drawable.icon_option0;
                option0.title = resources.getString(R.string.Delete_from_Favorites);
            } else {
                option0.iconResId = R.drawable.icon_option1;
                option0.title = StringResources.get("qobuz_Add_to_Favorites");
            }
        }
        songOptions.add(option0);

        SongOption option1 = new SongOption();
        option1.checked = true;
        option1.enabled = true;
        {
            option1.id = 4;
            option1.iconResId = R.drawable.icon_option2;
            option1.title = StringResources.get("qobuz_Add_to_Playlists");
        }
        songOptions.add(option1);

        SongOption option2 = new SongOption();
        option2.checked = true;
        option2.enabled = true;
        {
            option2.id = 5;
            option2.iconResId = R.drawable.icon_option3;
            option2.title = StringResources.get("qobuz_Play_next");
            DeviceInfo curDevice = WAApplication.instance.currentDevice;
            // Play next is enabled only when there is a current device whose play status kind
            // contains one of the two song-list kinds. With no device it is disabled.
            if (null != curDevice && (curDevice.playStatus.getKind().contains("SONGLIST-NETWORK") || curDevice.playStatus.getKind().contains("SONGLIST-LOCAL"))) {
                option2.enabled = true;
            } else {
                option2.enabled = false;
            }
        }
        songOptions.add(option2);

        SongOption option3 = new SongOption();
        option3.checked = true;
        option3.enabled = true;
        {
            option3.id = 6;
            option3.iconResId = R.drawable.icon_option4_an;
            option3.title = StringResources.get("qobuz_See_Artist");
        }
        songOptions.add(option3);

    }

    /**
     * Appends options with ids 3, 4, 6 and 7. The album menu has no play-next option, and its
     * extra entry, id 7, opens the description page.
     */
    private void buildAlbumMenu() {
        SongOption option0 = new SongOption();
        option0.checked = true;
        option0.enabled = true;
        {
            option0.id = 3;
            if (inFavorites) {
                option0.iconResId = R.drawable.icon_option0;
                option0.title = resources.getString(R.string.Delete_from_Favorites);
            } else {
                option0.iconResId = R.drawable.icon_option1;
                option0.title = StringResources.get("qobuz_Add_to_Favorites");
            }
        }
        songOptions.add(option0);

        SongOption option1 = new SongOption();
        option1.checked = true;
        option1.enabled = true;
        {
            option1.id = 4;
            option1.iconResId = R.drawable.icon_option2;
            option1.title = StringResources.get("qobuz_Add_to_Playlists");
        }
        songOptions.add(option1);

        SongOption option2 = new SongOption();
        option2.checked = true;
        option2.enabled = true;
        {
            option2.id = 6;
            option2.iconResId = R.drawable.icon_option4_an;
            option2.title = StringResources.get("qobuz_See_Artist");
        }
        songOptions.add(option2);

        SongOption option3 = new SongOption();
        option3.checked = true;
        option3.enabled = true;
        {
            option3.id = 7;
            option3.iconResId = R.drawable.intercome_intercomhome_006;
            option3.title = StringResources.get("qobuz_Description");
        }
        songOptions.add(option3);

    }

    /**
     * The menu is rebuilt only while the fragment is active; otherwise songOptions keeps its
     * previous contents.
     */
    @Override
    public void loadOptions() {
        if (isActive()) {
            if (null != songOptions) {
                songOptions.clear();
            }
            if (showingTracks) {
                buildTrackMenu();
            } else {
                buildAlbumMenu();
            }
        }
    }

    /**
     * Builds the item list shown at the top of the sheet, then the options. In track mode, every
     * entry of tracks is cast to TrackParams and converted, and selectedIndex marks the row. In
     * album mode, a single item with the album's title, artist and art is shown at position 0.
     */
    @Override
    protected void showOptions(View view) {

        List<com.galsaza.model.AlbumInfo> songList = new ArrayList<com.galsaza.model.AlbumInfo>();
        if (showingTracks) {
            for (int i = 0; i < tracks.size(); i++) {
                TrackParams temp = (TrackParams) tracks.get(i);
                DidlItem didl = temp.toDidlItem(temp);
                didl.title = temp.title;
                didl.artist = album.artistName;
                didl.albumArtURI = album.imageUrl;
                didl.albumId = parseId(album.albumId);
                didl.artistId = parseId(album.artistId);
                didl.creator = album.artistName;
                // The album name is attached only when the track has a non-empty id.
                if (null != tracks && !StringUtils.isEmpty(temp.trackId)) {
                    didl.album = (null == album.title ? "" : album.title);
                }
                if (null != didl) {
                    songList.add(didl);
                }
            }
            showSongList(songList, selectedIndex);
        } else {
            DidlItem didl = new DidlItem();
            didl.title = album.title;
            didl.artist = album.artistName;
            didl.albumArtURI = album.imageUrl;
            songList.add(didl);
            showSongList(songList, 0);
        }

        // Options are rebuilt after the list is set. Both cancel and selection clear optionsShown,
        // so a favorites response that arrives later does not reopen the sheet.
        loadOptions();
        optionsPopup.setOptions(songOptions);
        optionsPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
            @Override
            public void onCancel() {
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });
        optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {
            @Override
            public void onItemSelected(int f, List<SongOption> option) {
                // f is a position in songOptions; each handler looks up the option at f and
                // branches on its id.
                optionsShown = false;
                if (showingTracks) {
                    onTrackMenuSelected(f);
                } else {
                    onAlbumMenuSelected(f);
                }
                optionsPopup.dismiss();
            }
        });

    }

    /**
     * Handles the track menu: id 3 toggles the favorite state of the selected track, 4 opens the
     * playlist activity, 5 queues the track next, and 6 opens the artist page.
     */
    private void onTrackMenuSelected(int f) {
        SongOption option = songOptions.get(f);
        if (option.id == 3) {
            if (inFavorites) {
                removeFromFavorites();
            } else {
                addFavorite();
            }
        } else if (option.id == 4) {
            Intent detailIntent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            detailIntent.putExtra("TabQobuzMgtActivity_data_item", album);
            // Only the selected track is passed, wrapped in a one-element list.
            detailIntent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) Arrays.asList(new QobuzItem[]{tracks.get(selectedIndex)}));
            startActivity(detailIntent);
        } else if (option.id == 5) {
            appendTask.copyFrom(appendTask);
            // The base class's append task is filled in as a non-radio "CurrentQueue" entry from
            // Qobuz, with the album get URL and the current quality, before appendTrack is called.
            appendTask.listName = "CurrentQueue";
            appendTask.sourceName = "Qobuz";
            appendTask.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/album/get?album_id=%s&app_id=%s&user_auth_token=%s", album.albumId, "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getUserInfo().authToken);
            appendTask.isRadio = false;
            appendTask.quality = "" + PlayerManager.getInstance().getQuality();
            appendTrack(option);
        } else if (option.id == 6) {
            ArtistFragment detail = new ArtistFragment();
            detail.setArtist(album);
            replaceFragment(getActivity(), R.id.vfrag, detail, true);
        }
    }

    /**
     * Handles the album menu: id 3 toggles the album's favorite state, 4 passes the whole album to
     * the playlist activity, 6 opens the artist page, and 7 opens the description page.
     */
    private void onAlbumMenuSelected(int f) {
        SongOption option = songOptions.get(f);
        if (option.id == 3) {
            if (inFavorites) {
                removeFromFavorites();
            } else {
                addFavorite();
            }
        } else if (option.id == 4) {
            Intent detailIntent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            detailIntent.putExtra("TabQobuzMgtActivity_data_item", album);
            // The whole tracks list is passed, cast to Serializable.
            detailIntent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) tracks);
            ((MusicContentPagersActivity) getActivity()).startActivity(detailIntent);
        } else if (option.id == 6) {
            ArtistFragment detail = new ArtistFragment();
            detail.setArtist(album);
            replaceFragment(getActivity(), R.id.vfrag, detail, true);
        } else if (option.id == 7) {
            QobuzAlbumFragment detail = new QobuzAlbumFragment();
            // The description page gets the full detail info as the booklet plus the summary
            // album.
            detail.setBooklet(albumInfo);
            detail.setAlbum(album);
            replaceFragment(getActivity(), R.id.vfrag, detail, true);
        }
    }

    /**
     * trackOrAlbum is "tracks" or "albums". On success the result is used only while optionsShown
     * is still true. On failure, inFavorites is set to false and the sheet is still shown, so the
     * first option offers to add.
     */
    private void requestData(String trackOrAlbum) {
        QobuzApi.getFavorites(trackOrAlbum, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                // The success path checks optionsShown before posting, while the failure path
                // checks it inside the posted runnable.
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread: it sets inFavorites, closes the dialog and
                            // opens the sheet, in that order, so the menu is built with the right
                            // favorite state.
                            boolean bIsFavorite = false;
                            if (showingTracks) {
                                bIsFavorite = containsTrack(items);
                            } else {
                                bIsFavorite = containsAlbum(items);
                            }
                            if (bIsFavorite) {
                                inFavorites = true;
                            } else {
                                inFavorites = false;
                            }
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showOptions(pageContentView);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable ex, int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (optionsShown) {
                            inFavorites = false;
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showOptions(pageContentView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Compares the selected track's trackId with each TrackParams in the favorites list and skips
     * other item types. Example: if selectedIndex is 2, that track's id is "77", and any favorite
     * has id "77", the result is true. An empty favorites list or empty tracks gives false.
     */
    private boolean containsTrack(List<QobuzItem> items) {
        boolean bRet = false;
        if (items != null && items.size() > 0) {
            if (tracks != null && tracks.size() > 0) {
                TrackParams track = (TrackParams) tracks.get(selectedIndex);
                int length = items.size();
                for (int i = 0; i < length; i++) {
                    QobuzItem item = items.get(i);
                    if (item instanceof TrackParams) {
                        TrackParams track2 = (TrackParams) item;
                        if (track.trackId.equals(track2.trackId)) {
                            bRet = true;
                            break;
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Compares albumInfo.id with the albumId of each AlbumInfo in the favorites list and stops at
     * the first match. An empty list or a null albumInfo gives false.
     */
    private boolean containsAlbum(List<QobuzItem> items) {
        boolean bRet = false;
        if (items != null && items.size() > 0) {
            if (albumInfo == null) {
                bRet = false;
            } else {
                int length = items.size();
                for (int i = 0; i < length; i++) {
                    QobuzItem item = items.get(i);
                    if (item instanceof AlbumInfo) {
                        AlbumInfo item2 = (AlbumInfo) item;
                        if (albumInfo.id.equals(item2.albumId)) {
                            bRet = true;
                            break;
                        }
                    }
                }
            }
        }
        return bRet;
    }

    /**
     * Track mode sends the selected track's id with "track_ids"; album mode sends albumInfo.id
     * with "album_ids", or an empty string when albumInfo is null. On success a delete event goes
     * to the EventBus straight from the callback; on failure a toast is posted through the
     * handler.
     */
    private void removeFromFavorites() {
        String detailMode;
        String ids;
        if (showingTracks) {
            TrackParams track = (TrackParams) tracks.get(selectedIndex);
            detailMode = "track_ids";
            ids = track.trackId;
        } else {
            detailMode = "album_ids";
            ids = null == albumInfo ? "" : albumInfo.id;
        }

        QobuzApi.deleteFavorites(detailMode, ids, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> items) {
                FilterEvent event = new FilterEvent(QobuzEventType.Type_Delete_Albums);
                EventBus.getInstance().post(event);
            }

            @Override
            public void onFailure(Throwable ex, int errorCode) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showToast(getActivity(), true, StringResources.get("qobuz_Delete_fail"));
                        }
                    });
                }
            }
        });

    }

    /**
     * Built like the removal, but it also keeps the item's name for the toasts. On success it
     * posts an add event and a toast of the name followed by the lower-cased added text; on
     * failure it shows the name followed by the lower-cased failure text.
     */
    private void addFavorite() {
        String detailMode;
        String ids;
        String itemName;
        if (showingTracks) {
            TrackParams track = (TrackParams) tracks.get(selectedIndex);
            ids = track.trackId;
            itemName = track.title;
            detailMode = "track_ids";
        } else {
            detailMode = "album_ids";
            ids = null == albumInfo ? "" : albumInfo.id;
            itemName = null == albumInfo ? "" : albumInfo.title;
        }
        // The name is copied into a final local so the anonymous callback can read it.
        final String name3 = itemName;

        QobuzApi.addFavorites(detailMode, ids, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> items) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            FilterEvent event = new FilterEvent(QobuzEventType.Type_Add_Albums);
                            EventBus.getInstance().post(event);
                            WAApplication.instance.showToast(getActivity(), true, name3 + " " + resources.getString(R.string.added_to_favorites).toLowerCase());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable ex, int errorCode) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showToast(getActivity(), true, name3 + " " + StringResources.get("qobuz_Added_failed").toLowerCase());
                        }
                    });
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
    }

    /**
     * Fills the header from the summary album. Example: trackCount 1 shows "1 " plus the singular
     * track string, and 12 shows "12 " plus the plural Tracks string. The cover is loaded with
     * radius 15, and the background is blurred and sized to the screen width by the header height.
     */
    private void updateHeader() {
        if (album != null) {
            infoText2.setText(album.mediaCount + " " + StringResources.get("qobuz_Disc"));
            infoText1.setText(album.artistName);
            infoText3.setText("" + album.trackCount + " " + (album.trackCount <= 1 ? resources.getString(R.string.track) : StringResources.get("qobuz_Tracks")));
            infoText4.setText(TimeFormatUtils.formatDuration(album.duration));

            ImageLoadConfig opt = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false).setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setRadius(15)
                    .build();
            GlideMgtUtil.loadStringRes(getContext(), albumIcon, album.imageUrl, opt, null);

            ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
            ImageLoadConfig opt2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false).setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setBlur(true)
                    .setSize(overrideSize)
                    .build();
            GlideMgtUtil.loadStringRes(getContext(), headBg, album.imageUrl, opt2, null);
        }
    }

    /**
     * Resets albumsLoaded and requests the detail. When album is null no request is made, the flag
     * stays false, and only the 5000 ms timeout closes the dialog.
     */
    private void loadAlbumInfo() {
        albumsLoaded = false;
        if (album != null) {
            QobuzApi.getAlbumDetail(album.albumId, albumCallback);
        }
    }

    /**
     * Resets tracksLoaded and fetches up to 50 similar albums for the album's genreId, starting at
     * offset 0.
     */
    private void loadTracksPage() {
        tracksLoaded = false;
        if (album != null) {
            QobuzApi.getSimilarAlbums(album.genreId, 0, 50, tracksCallback);
        }
    }

    /**
     * Despite its name, this receives the similar-albums result. Success hands the items to
     * showRelatedAlbums, which moves onto the UI thread. The dialog closes here only if the detail
     * callback has already finished.
     */
    QobuzApi.QobuzApiCallback tracksCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> items) {
            showRelatedAlbums(items);
            tracksLoaded = true;
            if (albumsLoaded && tracksLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

        @Override
        public void onFailure(Throwable ex, int errorCode) {
            // On failure the flag is still set, so a failed request does not keep the dialog open
            // once the other request has finished.
            tracksLoaded = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (albumsLoaded && tracksLoaded) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }
                }
            });
        }

    };

    /**
     * The first item is cast to AlbumContent, which supplies both albumInfo and the track list. A
     * null or empty result, or a null first item, leaves the previous tracks in place, and the
     * flag is set either way.
     */
    QobuzApi.QobuzApiCallback albumCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> items) {
            if (items != null && items.size() > 0) {
                if (items.get(0) != null) {
                    albumInfo = ((AlbumContent) items.get(0)).info;
                    tracks = ((AlbumContent) items.get(0)).tracks;
                    // The adapter update is posted to the UI thread by refreshTrackList.
                    refreshTrackList();
                }
            }
            albumsLoaded = true;

            if (albumsLoaded && tracksLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

        @Override
        public void onFailure(Throwable ex, int errorCode) {
            albumsLoaded = true;

            if (albumsLoaded && tracksLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

    };

    /**
     * Runs on the UI thread and treats every item as an AlbumInfo. Each item's id is copied into
     * itemId, and the first item matching this album's itemId is removed, so 50 results that
     * include this album show 49. A null or empty result hides the whole similar-albums section.
     */
    private void showRelatedAlbums(final List<QobuzItem> items) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != items && items.size() != 0) {
                        // drop the album shown on this page from its similar albums
                        for (int i = 0; i < items.size(); i++) {
                            AlbumInfo info = (AlbumInfo) items.get(i);
                            info.itemId = info.id;
                            if (info.itemId.equals(album.itemId)) {
                                items.remove(info);
                                break;
                            }
                        }
                        // albums now refers to the same filtered list, so grid positions line up
                        // with the adapter's items.
                        albums = items;

                        gridLayout.setVisibility(View.VISIBLE);
                        gridAdapter.setItemType(4);
                        gridAdapter.setItems(albums);
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        gridLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * tracks is read when the runnable runs, not when it is posted, so the newest list reaches the
     * adapter. Nothing happens before the adapter exists.
     */
    private void refreshTrackList() {
        if (handler != null && trackAdapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackAdapter.setItems(tracks);
                    trackAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Shows the layout with the no-results text, or hides it; initPageViews hides it.
     */
    private void showEmptyView(boolean isShow) {
        if (isShow) {
            emptyLayout.setVisibility(View.VISIBLE);
            String text = resources.getString(R.string.global_none_search);
            emptyText.setText(text);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On a fragment hide event, the adapter is refreshed from the current tracks list; other
     * events are left to the base class.
     */
    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        if (arg instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) arg;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                refreshTrackList();
            }
        }
    }
}
