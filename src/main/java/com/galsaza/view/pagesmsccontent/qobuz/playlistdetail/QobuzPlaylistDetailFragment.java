/*
 * Shows one Qobuz playlist as a page: a header with up to four cover images, owner, track count,
 * duration and privacy, above a list of its tracks. The page also lets the user play, shuffle,
 * preset and manage the playlist. setPlaylist supplies the playlist before the view exists,
 * onCreateView builds the header from it, and after the entry animation refreshTracks loads the
 * tracks into trackList and the TrackAdapter. The per-track and playlist "more" actions first
 * query the Qobuz API for favorites or for the user's playlists to set isFavorite, then build
 * songOptions and show them in the inherited optionsPopup, where the chosen entry's id picks the
 * action. API callbacks hand all view work to the handler, which also redraws the play mode
 * button.
 */
package com.galsaza.view.pagesmsccontent.qobuz.playlistdetail;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.qobuz.TrackAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.event.EventBus;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.TimeFormatUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.dialog.InputDialog;
import com.galsaza.view.dialog.ListPickerDialog;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Random;

/**
 * Page fragment driven by the QobuzBaseFragment hooks initPageViews, bindPageListeners,
 * finishPageSetup, loadOptions and showOptions. State shared between the asynchronous flows lives
 * in fields: trackList, selectedIndex, showingTracks and isFavorite here, plus the inherited
 * optionsShown, songOptions, optionsPopup and appendTask.
 */
public class QobuzPlaylistDetailFragment extends QobuzBaseFragment
{
    /**
     * Created in initPageViews and fed by updateTrackList; its play and more listeners report a
     * row index that is used directly as an index into trackList.
     */
    private TrackAdapter 	trackAdapter;
    /**
     * Created while the fragment is constructed, so it runs posted work on that thread's looper,
     * normally the main thread. Every API callback in this page goes through it before touching
     * views.
     */
    private Handler 		handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runnables passed to post or postDelayed are run directly and never reach
            // handleMessage. Only the message sent from the play mode branch of onViewClick
            // arrives here, and it always carries the "play mode" key.
            super.handleMessage(msg);
            String mode = msg.getData().getString("play mode");
            // "mode shuffle" highlights the button; any other text, which in practice is "mode
            // list", restores the default background.
            if (mode.equals("mode shuffle")){
                playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_highlighted);
            } else {
                playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_default);
            }
        };
    };
    /**
     * Application resources, used for the strings and colors that are not taken from
     * StringResources.
     */
    private Resources 		resources		= null;

    private ExpendListView listView		= null;
    private View 			gridLayout		= null;

    private TextView 		titleText		= null;
    private Button	 		backButton		= null;
    private Button	 		moreButton		= null;
    private RelativeLayout	emptyLayout		= null;
    private TextView 		emptyText		= null;

    private ImageView 		bgImage1		= null;
    private ImageView 		bgImage2		= null;
    private ImageView 		bgImage3		= null;
    private ImageView 		bgImage4		= null;
    private ImageView 		coverIcon1		= null;
    private ImageView 		coverIcon2		= null;
    private ImageView 		coverIcon3		= null;
    private ImageView 		coverIcon4		= null;
    private Button 			playButton		= null;
    private Button 			playModeButton	= null;
    private Button 			presetButton	= null;
    private TextView 		artistText		= null;
    private TextView 		trackCountText	= null;
    private TextView 		durationText	= null;
    private TextView 		privacyText		= null;

    /**
     * Replaced as a whole by updateTrackList with whatever list the API returned, so it may become
     * null or empty. playTrack and the play mode branch check for null; the menu paths expect a
     * non-empty list that holds TrackParams.
     */
    private List<QobuzItem>	trackList			= new ArrayList<QobuzItem>();
    /**
     * Playlist shown on this page. Its images, name, ownerName, playlistId, counts and privacy
     * flags feed the header, the menus and every API call.
     */
    private QobuzTrack 		playlist		= null;
    /**
     * Flipped by each press of the play mode button while tracks are loaded; true means the last
     * press started shuffle playback.
     */
    private boolean 		shuffleEnabled	= false;
    /**
     * Row whose more button was pressed. The favorite check, the track menu header and every track
     * action read the entry at this index.
     */
    private int				selectedIndex	= 0;
    /**
     * Checked only after a successful delete or unsubscribe.
     */
    private boolean			isReadOnly		= false;

    /**
     * Must be called before the view is created, because initPageViews and updateHeader read
     * playlist immediately. With isReadOnly true, a successful delete or unsubscribe posts no
     * event and leaves this page on the back stack.
     */
    public void setPlaylist(QobuzTrack playlist, boolean isReadOnly) {
        this.playlist = playlist;
        this.isReadOnly = isReadOnly;
    }

    /**
     * One listener serves all five header buttons; onViewClick tells them apart by comparing the
     * clicked view with the stored fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            onViewClick(v);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so resources is non-null from that point on.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is kept across view recreations. The layout is inflated and wired only the
        // first time; later calls return the same view with its listeners and adapter intact.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_playlist_detail, null);

            // initPageViews must run first. It finds the buttons and creates the trackAdapter
            // that bindPageListeners attaches listeners to.
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onFragAnimationEnd() {
        // Loading starts 100 ms after the entry animation ends, so the progress dialog and the
        // network request begin once the page transition has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTracks();
            }
        }, 100);
    }

    @Override
     public void onResume() {
        super.onResume();
     }

    @Override
    public void initPageViews() {
        // The four background views and four cover views pair by index with playlist.images[0] to
        // images[3] in updateHeader.
        bgImage1 = (ImageView) contentView.findViewById(R.id.viconbg1);
        bgImage2 = (ImageView) contentView.findViewById(R.id.viconbg2);
        bgImage3 = (ImageView) contentView.findViewById(R.id.viconbg3);
        bgImage4 = (ImageView) contentView.findViewById(R.id.viconbg4);
        coverIcon1 = (ImageView) contentView.findViewById(R.id.vicon1);
        coverIcon2 = (ImageView) contentView.findViewById(R.id.vicon2);
        coverIcon3 = (ImageView) contentView.findViewById(R.id.vicon3);
        coverIcon4 = (ImageView) contentView.findViewById(R.id.vicon4);
        playButton = (Button) contentView.findViewById(R.id.vplay);
        playModeButton = (Button) contentView.findViewById(R.id.vplaymode);
        presetButton = (Button) contentView.findViewById(R.id.vpreset);
        artistText = (TextView) contentView.findViewById(R.id.vtxt1);
        trackCountText = (TextView) contentView.findViewById(R.id.vtxt2);
        durationText = (TextView) contentView.findViewById(R.id.vtxt3);
        privacyText = (TextView) contentView.findViewById(R.id.vtxt4);

        titleText = (TextView) contentView.findViewById(R.id.vtitle);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        emptyLayout	 = (RelativeLayout) contentView.findViewById(R.id.emtpy_layout);
        emptyText	 = (TextView) contentView.findViewById(R.id.emtpy_textview);
        listView = (ExpendListView)contentView.findViewById(R.id.vlist);
        gridLayout = contentView.findViewById(R.id.vgridlayout);

        initPageView(contentView);

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        titleText.setText(playlist.name == null ? "" : playlist.name);
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // The adapter must exist before bindPageListeners runs, because that method sets its play
        // and more listeners.
        trackAdapter = new TrackAdapter(this.getActivity(), this);
        listView.setAdapter(trackAdapter);
        // updateHeader reads playlist directly, so setPlaylist must have supplied a non-null
        // playlist with a non-null images array.
        updateHeader();
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        playModeButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        // A row's play button starts the whole playlist at that row.
        trackAdapter.setPlayListener(new TrackAdapter.PlayListener() {
            @Override
            public void onPlay(int index) {
                playTrack(index);
            }
        });
        // The row is stored in selectedIndex before the favorites request is sent, because the
        // callback, the menu header and the later track actions all read the track at that index.
        trackAdapter.setMoreListener(new TrackAdapter.MoreListener() {
            @Override
            public void onMoreClick(int index) {
                selectedIndex = index;
                loadTrackOptions();
            }
        });
    }

    /**
     * Views are matched by identity against the fields set in initPageViews; a view that matches
     * none does nothing.
     */
    private void onViewClick(View v) {
        if (v == moreButton){
            loadPlaylistOptions();
        } else if ( v == backButton) {
            FragmentUtils.popBackStack(this.getActivity());
        } else if (v == playButton) {
            // The play button always starts the playlist from its first track, regardless of the
            // shuffle state.
            playTrack(0);
        } else if (v == playModeButton) {
            // With no tracks loaded, a null or empty list, the button does nothing and
            // shuffleEnabled keeps its value.
            int count = trackList == null ? 0 : trackList.size();
            if (count > 0) {
                shuffleEnabled = !shuffleEnabled;
                // This local shadows the field, so shuffling never changes the row used by the
                // track menu.
                int selectedIndex = 0;
                int mode = 0;
                String modeText = "mode list";
                if (shuffleEnabled) {
                    // Shuffle starts at a random track: with 5 tracks, nextInt(5) returns one of 0
                    // to 4. Turning shuffle off restarts playback from the first track.
                    Random random = new Random();
                    selectedIndex = random.nextInt(count);
                    mode = 2;
                    modeText = "mode shuffle";
                }
                // Mode 2 is sent for shuffle and 0 for list order, and the controller gets the
                // mode before playTrack starts playback.
                WAApplication.instance.getPlayController().setPlayMode(mode);
                playTrack(selectedIndex);
                // The button background is not changed here; the message carries the mode text to
                // the handler, which picks the drawable.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("play mode", modeText);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        } else if (v == presetButton) {
            presetPlaylist();
        }
    }

    /**
     * Builds a preset from the loaded tracks; with a null or empty track list nothing happens.
     */
    private void presetPlaylist() {
        if (trackList != null && trackList.size() > 0) {
            List<AlbumInfo> albumInfos = new ArrayList<>();
            for(int i = 0; i<trackList.size(); i++) {
                QobuzItem item = trackList.get(i);
                AlbumInfo albumInfo = new AlbumInfo();
                // Entries that are not TrackParams are left out of the preset.
                if(item instanceof TrackParams) {
                    // Each converted track is relabelled with the playlist as its album. albumId
                    // needs playlistId to parse as a long, or parseLong throws
                    // NumberFormatException.
                    albumInfo = ((TrackParams)trackList.get(i)).convert(trackList.get(i));
                    albumInfo.album = playlist.name;
                    albumInfo.albumId = Long.parseLong(playlist.playlistId);
                    albumInfos.add(albumInfo);
                }
            }

            ShareInfo presetInfo = new ShareInfo();
            presetInfo.activity = getActivity();
            presetInfo.anchorView = contentView;
            presetInfo.itemId = 0L;
            presetInfo.extra = "";
            presetInfo.index = 0;
            presetInfo.type = 0;
            presetInfo.albumList = albumInfos;
            presetInfo.source = "Qobuz";
            presetInfo.callback = null;
            presetInfo.local = false;
            presetInfo.title = playlist.name;
            // The first playlist image becomes the preset picture, so images must have at least
            // one entry here.
            presetInfo.presetDetail = playlist.images[0];
            presetInfo.name = playlist.name;
            // The preset stores the playlist fetch URL with extra=tracks and the current user's
            // auth token. It is the same URL that playTrack and the play next action build.
            presetInfo.url = String.format("https://www.qobuz.com/api.json/0.2/playlist/get?app_id=%s&playlist_id=%s&extra=%s&user_auth_token=%s",
                    "YOUR_QOBUZ_APP_ID", playlist.playlistId, "tracks",
                    PlayerManager.getInstance().getUserInfo().userAuthToken);

            addPreset(presetInfo);
        }
    }

    /**
     * Hands the whole playlist to PlaybackService with a start index. The header carries the
     * source name, list name, current quality and the URL from which the tracks can be fetched.
     */
    private void playTrack(int index) {
        PlaylistHeader didlItem = new PlaylistHeader();
        didlItem.sourceName			= "Qobuz";
        didlItem.listName			= playlist.name;
        // Quality is read from PlayerManager at call time and stored as text.
        didlItem.quality			= "" + PlayerManager.getInstance().getQuality();
        // Same playlist URL as in presetPlaylist and the play-next branch. It embeds the
        // user's auth token as read at the time of the call.
        didlItem.searchUrl			= String.format("https://www.qobuz.com/api.json/0.2/playlist/get?app_id=%s&playlist_id=%s&extra=%s&user_auth_token=%s",
                "YOUR_QOBUZ_APP_ID", playlist.playlistId, "tracks",
                PlayerManager.getInstance().getUserInfo().userAuthToken);

        // One AlbumInfo is added per loaded track, so the list length matches trackList and index
        // points into it. A null trackList gives an empty list.
        List<AlbumInfo> albumInfos = new ArrayList<>();
        for (int i = 0; trackList != null && i < trackList.size(); i++) {
            AlbumInfo albumInfo = new AlbumInfo();
            albumInfos.add(albumInfo);
        }
        PlaybackService.playList(didlItem, albumInfos, index, new Object[0]);
        WAApplication.instance.showLoading(getActivity(), false, null);
    }

    /**
     * Chooses which menu loadOptions builds and which handler a selection goes to: true for the
     * per-track menu, false for the playlist menu.
     */
    private boolean showingTracks = true;
    /**
     * Result of the last favorites or playlists query. It is read when the menu is built and when
     * its first entry is chosen; a failed query leaves it false.
     */
    private boolean isFavorite    = false;

    // Loads the favorite tracks, then shows the menu for the selected track.
    private void loadTrackOptions() {
        // showingTracks and optionsShown are set before the request is sent, since its callback
        // reads both.
        showingTracks = true;
        optionsShown = true;
        WAApplication.instance.showProgress(this.getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Only the list of favorite tracks is fetched here; matching it against the selected row
        // happens in the callback.
        loadTracksFor("tracks");
    }
    /**
     * Playlist variant: checks whether this playlist is among the user's playlists. For a playlist
     * the user does not own, that decides whether the menu offers subscribe or unsubscribe.
     */
    private void loadPlaylistOptions() {
        showingTracks = false;
        optionsShown = true;
        WAApplication.instance.showProgress(this.getActivity(), true, StringResources.getString("qobuz_Loading____"));
        loadUserPlaylists();
    }

    private void loadUserPlaylists() {
        QobuzApi.getUserPlaylists(false, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                // The menu opens only while optionsShown is still true, so anything that clears it
                // before the reply arrives stops this request from opening a menu.
                if (optionsShown) {
                    // Posted to the handler because the progress dialog and the popup are views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (containsCurrentPlaylist(items)) {
                                isFavorite = true;
                            } else {
                                isFavorite = false;
                            }

                            WAApplication.instance.showProgress(QobuzPlaylistDetailFragment.this.getActivity(), false, null);
                            showOptions(contentView);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {
                // On failure the menu still opens, and the playlist is treated as not subscribed.
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            isFavorite = false;

                            WAApplication.instance.showProgress(QobuzPlaylistDetailFragment.this.getActivity(), false, null);
                            showOptions(contentView);
                        }
                    });
                }
            }
        });
    }

    /**
     * Track menu ids: 3 toggles the favorite, 4 adds to playlists, 5 plays next, 6 opens the
     * artist and 7 opens the album. onTrackMenuSelected matches on these ids rather than on
     * position, so leaving out id 4 does not shift the other actions.
     */
    private void buildTrackMenu() {
        SongOption option11 = new SongOption();
        option11.checked = true;
        option11.enabled = true;
        option11.id = 3;

        // The first entry follows isFavorite from loadTracksFor: it offers removal when the
        // selected track is already a favorite and adding otherwise.
        if (isFavorite) {
            option11.iconResId = R.drawable.icon_option0;
            option11.title = resources.getString(R.string.Delete_from_Favorites);
        } else {
            option11.iconResId = R.drawable.icon_option1;
            option11.title = StringResources.getString("qobuz_Add_to_Favorites");
        }
        songOptions.add(option11);

        // Add "Add to playlists" menu only if the playlist is not own.
        if (!PlayerManager.getInstance().getUserInfo().userName.equals(playlist.ownerName)) {
            SongOption menu12 = new SongOption();
            menu12.checked = true;
            menu12.enabled = true;
            menu12.id = 4;
            menu12.iconResId = R.drawable.icon_option2;
            menu12.title = StringResources.getString("qobuz_Add_to_Playlists");
            songOptions.add(menu12);
        }

        SongOption menu13 = new SongOption();
        menu13.checked = true;
        menu13.enabled = true;
        menu13.id = 5;
        menu13.iconResId = R.drawable.icon_option3;
        menu13.title = StringResources.getString("qobuz_Play_next");

        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        // Play next stays in the menu but is disabled unless a current device exists and its
        // capabilities contain SONGLIST-NETWORK or SONGLIST-LOCAL.
        if (deviceInfo != null && (deviceInfo.status.getCapabilities().contains("SONGLIST-NETWORK") || deviceInfo.status.getCapabilities().contains("SONGLIST-LOCAL"))) {
            menu13.enabled = true;
        } else {
            menu13.enabled = false;
        }
        songOptions.add(menu13);

        SongOption menu14 = new SongOption();
        menu14.checked = true;
        menu14.enabled = true;
        menu14.id = 6;
        menu14.iconResId = R.drawable.icon_option4_an;
        menu14.title = StringResources.getString("qobuz_See_Artist");
        songOptions.add(menu14);

        SongOption menu15 = new SongOption();
        menu15.checked = true;
        menu15.enabled = true;
        menu15.id = 7;
        menu15.iconResId = R.drawable.icon_option5_an;
        menu15.title = StringResources.getString("qobuz_See_Album");
        songOptions.add(menu15);
    }

    private void buildPlaylistMenu() {
        // Ownership is an exact match of the user name against the owner name. The same test
        // appears in buildTrackMenu, onPlaylistMenuSelected and the delete dialog. They must stay
        // identical, or the built menu and the action chosen for an id would disagree.
        if (PlayerManager.getInstance().getUserInfo().userName.equals(playlist.ownerName)) {
            // Owner menu ids: 3 renames, 4 edits privacy and 5 deletes.
            SongOption menu11 = new SongOption();
            menu11.checked = true;
            menu11.enabled = true;
            menu11.id = 3;
            menu11.iconResId = R.drawable.sourcemanage_qobue_031_selected;
            menu11.title = StringResources.getString("qobuz_Edit_name_of_playlist");
            songOptions.add(menu11);

            SongOption menu12 = new SongOption();
            menu12.checked = true;
            menu12.enabled = true;
            menu12.id = 4;
            menu12.iconResId = R.drawable.sourcemanage_qobue_032_selected;
            menu12.title = StringResources.getString("qobuz_Edit_confidentiality");
            songOptions.add(menu12);

            SongOption menu13 = new SongOption();
            menu13.checked = true;
            menu13.enabled = true;
            menu13.id = 5;
            menu13.iconResId = R.drawable.sourcemanage_qobue_033_selected;
            menu13.title = StringResources.getString("qobuz_Delete");
            songOptions.add(menu13);
        } else {
            // For someone else's playlist there is one entry, id 3, whose title and icon switch
            // between subscribe and unsubscribe according to isFavorite.
            SongOption menu11 = new SongOption();
            menu11.checked = true;
            menu11.enabled = true;
            menu11.id = 3;
            if (isFavorite) {
                menu11.iconResId = R.drawable.intercome_intercomhome_007a;
                menu11.title = StringResources.getString("qobuz_Unsubscribe");
            } else {
                menu11.iconResId = R.drawable.intercome_intercomhome_008a;
                menu11.title = StringResources.getString("qobuz_Subscribe");
            }
            songOptions.add(menu11);
        }
    }

    @Override
    public void loadOptions() {
        // Does nothing unless isActive() is true, leaving songOptions as it was.
        if (isActive()) {
            if (songOptions != null) {
                // Cleared first so that opening the menu again rebuilds it instead of appending a
                // second copy of every entry.
                songOptions.clear();
            }

            if (showingTracks) {
                buildTrackMenu();
            } else {
                buildPlaylistMenu();
            }
        }
    }

    /**
     * In track mode every entry of trackList is cast to TrackParams, so the list must hold only
     * TrackParams here or the cast throws ClassCastException. selectedIndex comes from the row whose
     * more button was pressed. The playlist mode shows a single entry built from the playlist
     * header.
     */
    @Override
    protected void showOptions(View v) {
        // dataList feeds the song list header of the popup through the inherited showSongList.
        List<AlbumInfo> dataList = new ArrayList<AlbumInfo>();
        if (showingTracks) {
            for(int i = 0; i<trackList.size(); i++) {
                TrackParams trackItem = (TrackParams) trackList.get(i);
                AlbumInfo info = trackItem.convert(trackItem);
                info.title  = trackItem.title;
                // Each track is shown with its own title and with the playlist name as its album.
                info.album = playlist.name;
                if (info != null) {
                    dataList.add(info);
                }
            }
            showSongList(dataList, selectedIndex);
        } else {
            AlbumInfo info = new AlbumInfo();
            info.title = playlist.name;
            info.artist = "By " + playlist.ownerName;
            // The playlist header also reads images[0], so an empty images array throws here.
            info.albumArtURI = playlist.images[0];
            dataList.add(info);
            showSongList(dataList, 0);
        }

        // Options are rebuilt after the header list, from the current showingTracks and
        // isFavorite.
        loadOptions();
        optionsPopup.setOptions(songOptions);
        optionsPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Both cancelling and selecting clear optionsShown, marking the menu as closed.
        optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {

            @Override
            public void onCancel() {
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });
        optionsPopup.setOnItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {

            @Override
            public void onItemSelected(int position, List<SongOption> list) {
                optionsShown = false;
                // The selection is routed by the mode that built the menu, and position indexes
                // songOptions as built by loadOptions.
                if (showingTracks) {
                    onTrackMenuSelected(position);
                } else {
                    onPlaylistMenuSelected(position);
                }
                optionsPopup.dismiss();
            }
        });
    }

    /**
     * position indexes songOptions; the action comes from that entry's id.
     */
    private void onTrackMenuSelected(int position) {
        SongOption menu = songOptions.get(position);
        if (menu.id == 3) {
            // isFavorite holds the value computed when the menu was opened.
            if (isFavorite) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        } else if (menu.id == 4) {
            // Starts TabQobuzMgtActivity with an album info carrying the track's artist id and
            // title and this playlist's id, plus a one-element track list holding only trackId and
            // title. Arrays.asList returns a serializable list, so the cast holds.
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            TrackParams selectedItem = (TrackParams)trackList.get(selectedIndex);
            com.galsaza.model.qobuz.album.AlbumInfo item = new com.galsaza.model.qobuz.album.AlbumInfo();
            item.artistId	= selectedItem.artistId;
            item.title	= selectedItem.title;
            item.playlistId	= playlist.playlistId;

            TrackParams track = new TrackParams();
            track.trackId = selectedItem.trackId;
            track.title = selectedItem.title;

            intent.putExtra("TabQobuzMgtActivity_data_item", item);
            intent.putExtra("TabQobuzMgtActivity_tracks",
                    (Serializable) Arrays.asList(track));
            startActivity(intent);
        } else if (menu.id == 5) {
            appendTask.copyFrom(appendTask);
            // Sets up the inherited appendTask to queue into CurrentQueue from Qobuz, not as
            // radio, with the current quality and the playlist URL; appendTrack then uses it.
            appendTask.listName = "CurrentQueue";
            appendTask.sourceName = "Qobuz";
            appendTask.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/playlist/get?app_id=%s&playlist_id=%s&extra=%s&user_auth_token=%s",
                    "YOUR_QOBUZ_APP_ID", playlist.playlistId, "tracks",
                    PlayerManager.getInstance().getUserInfo().userAuthToken);
            appendTask.isRadio = false;
            appendTask.quality = "" + PlayerManager.getInstance().getQuality();

            appendTrack(menu);
        } else if (menu.id == 6) {
            TrackParams selectedItem = (TrackParams)trackList.get(selectedIndex);
            // The artist page receives only the artist id and name of the selected track.
            ArtistFragment fragmentArtist =  new ArtistFragment();
            com.galsaza.model.qobuz.album.AlbumInfo albumParams = new com.galsaza.model.qobuz.album.AlbumInfo();
            albumParams.artistId = selectedItem.artistId;
            albumParams.artistName = selectedItem.artistName;

            fragmentArtist.setArtist(albumParams);
            replaceFragment(getActivity(), R.id.vfrag, fragmentArtist, true);
        } else if (menu.id == 7) {
            AlbumDetailFragment fragmentAlbum = new AlbumDetailFragment();
            TrackParams selectedItem = (TrackParams)trackList.get(selectedIndex);

            // toAlbum builds the album page input from the selected track itself.
            fragmentAlbum.setAlbum(selectedItem.toAlbum(selectedItem));
            replaceFragment(getActivity(), R.id.vfrag, fragmentAlbum, true);
        }
    }
    /**
     * Ownership is tested again with the same check used to build the menu, so each id maps to the
     * matching owner or subscriber action.
     */
    private void onPlaylistMenuSelected(int position) {
        SongOption menu = songOptions.get(position);
        if (PlayerManager.getInstance().getUserInfo().userName.equals(playlist.ownerName)) {
            if (menu.id == 3) {
                showNewPlaylistDialog();
            } else if (menu.id == 4) {
                showPrivacyDialog();
            } else if (menu.id == 5) {
                showDeleteDialog();
            }
        } else {
            if (menu.id == 3) {
                // Unsubscribing goes through the same confirmation dialog as deleting; the dialog
                // chooses unsubscribe because the user is not the owner.
                if (isFavorite) {
                    showDeleteDialog();
                } else {
                    subscribePlaylist();
                }
            }
        }
    }

    /**
     * On success a toast names the playlist. Neither outcome changes isFavorite; the next opening
     * of the menu queries it again.
     */
    private void subscribePlaylist() {
        QobuzApi.subscribePlaylist(playlist.playlistId, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> list) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(QobuzPlaylistDetailFragment.this.getActivity(), true,
                                playlist.name + " " + resources.getString(R.string.has_been_subscribe));
                    }
                });
            }

            @Override
            public void onFailure(Throwable t, int code) {}
        });
    }

    /**
     * Each choice calls renamePlaylist with the current name and a privacy pair: Private gives
     * (false, false), Public (true, false) and Collaborative (false, true).
     */
    private void showPrivacyDialog() {
        ListPickerDialog dialog = new ListPickerDialog(this.getActivity()).reset().setCancelable(true).setTextColor(
                resources.getColor(R.color.color_44a1dc)).setCanceledOnTouchOutside(true);
        dialog.setTitle("");
        dialog.addItem(StringResources.getString("qobuz_Private"), resources.getColor(R.color.color_44a1dc), new ListPickerDialog.ListPickerListener()
        {
            @Override
            public void onItemSelected(int index) {
                renamePlaylist(playlist.name, false, false);
            }
        });
        dialog.addItem(StringResources.getString("qobuz_Public"), resources.getColor(R.color.color_44a1dc), new ListPickerDialog.ListPickerListener()
        {
            @Override
            public void onItemSelected(int index) {
                renamePlaylist(playlist.name, true, false);
            }
        });
        dialog.addItem(StringResources.getString("qobuz_Collaborative"), resources.getColor(R.color.color_44a1dc), new ListPickerDialog.ListPickerListener()
        {
            @Override
            public void onItemSelected(int index) {
                renamePlaylist(playlist.name, false, true);
            }
        });
        // Cancelling the picker changes nothing.
        dialog.setOnCancelListener(new ListPickerDialog.OnCancelListener()
        {
            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Kept in a field so the listener created below can dismiss it.
     */
    InputDialog inputDialog = null;
    /**
     * Reached from the owner's rename entry, id 3; the input starts empty.
     */
    private void showNewPlaylistDialog() {
        inputDialog = new InputDialog(this.getActivity(), R.style.CustomDialog);
        inputDialog.setTitleText(StringResources.getString("qobuz_New_playlist"));
        inputDialog.setMessageText(resources.getString(R.string.enter_a_name_for_the_new_playlist));
        inputDialog.setInputText("");
        inputDialog.setCancelButton(StringResources.getString("qobuz_Cancel"), ThemeColors.activeAccent);
        inputDialog.setConfirmButton(StringResources.getString("qobuz_Save"), ThemeColors.activeAccent);
        inputDialog.setTwoButtonMode(true);

        inputDialog.setInputListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                inputDialog.dismiss();
            }

            @Override
            public void onConfirm(String newName) {
                inputDialog.dismiss();
                // An empty name is ignored. Otherwise the rename keeps the playlist's current
                // public and collaborative flags.
                if (!StringUtils.isEmpty(newName)) {
                    renamePlaylist(newName, playlist.isPublic, playlist.isCollaborative);
                }
            }
        });

        inputDialog.setTextChangedListener(new InputDialog.InputDialogWatcher() {
            @Override
            public void onTextChanged(CharSequence s, Button btn_right) {
            }
        });

        inputDialog.show();
    }

    /**
     * Renaming and privacy changes share this one update call, which always sends the name and
     * both flags.
     */
    private void renamePlaylist(final String name, final boolean isPublic, final boolean isCollaborative) {
        QobuzApi.updatePlaylist(playlist.playlistId, name, isPublic, isCollaborative, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> list) {
                // On success the title and privacy label are updated on the handler thread, and a
                // Type_Edit_Playlist_Name event is posted for other listeners. A failure changes
                // nothing on the page.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            titleText.setText(name);

                            FilterEvent event = new FilterEvent(QobuzEventType.Type_Edit_Playlist_Name);
                            EventBus.getInstance().post(event);

                            // Collaborative takes precedence over public when choosing the label,
                            // the same order updateHeader uses.
                            if (isCollaborative) {
                                privacyText.setText(StringResources.getString("qobuz_Collaborative"));
                            } else {
                                if (isPublic) {
                                    privacyText.setText(StringResources.getString("qobuz_Public"));
                                } else {
                                    privacyText.setText(StringResources.getString("qobuz_Private"));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {}
        });
    }

    /**
     * Kept in a field so that a dialog still showing can be dismissed before a new one opens.
     */
    MessageDialog confirmDialog = null;
    private void showDeleteDialog() {
        // Ensures only one confirmation dialog is on screen at a time.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
        }

        confirmDialog = new MessageDialog(this.getActivity(), R.style.CustomDialog);
        confirmDialog.show();
        confirmDialog.setTitle(StringResources.getString("qobuz_Please_note"));
        confirmDialog.setMessage(StringResources.getString("qobuz_Are_you_sure_want_to_delete_this_playlist_"));
        confirmDialog.setCancelTextAndColor(StringResources.getString("qobuz_Cancel"), ThemeColors.activeAccent);
        confirmDialog.setOptionTextAndColor(StringResources.getString("qobuz_Delete"), ThemeColors.activeAccent);
        confirmDialog.setTwoButtonMode(true);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }

            @Override
            public void onOption() {
                confirmDialog.dismiss();
                // Confirming deletes the playlist for its owner and unsubscribes anyone else,
                // using the same ownership test that built the menu.
                if (PlayerManager.getInstance().getUserInfo().userName.equals(playlist.ownerName)) {
                    deleteOwnPlaylist();
                } else {
                    unsubscribePlaylist();
                }
            }
        });
    }

    /**
     * After a successful delete, unless isReadOnly is set, a Type_Delete_Playlist event is posted
     * and the page pops itself off the back stack. A failure does nothing.
     */
    private void deleteOwnPlaylist() {
        QobuzApi.deletePlaylist(playlist.playlistId, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> list) {
                if (!isReadOnly) {
                    FilterEvent event = new FilterEvent(QobuzEventType.Type_Delete_Playlist);
                    EventBus.getInstance().post(event);

                    FragmentUtils.popBackStack(QobuzPlaylistDetailFragment.this.getActivity());
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {}
        });
    }

    /**
     * Success is handled exactly like a delete: the same Type_Delete_Playlist event and back
     * navigation, both skipped when isReadOnly is set.
     */
    private void unsubscribePlaylist() {
        QobuzApi.unsubscribePlaylist(playlist.playlistId, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> list) {
                if (!isReadOnly) {
                    FilterEvent event = new FilterEvent(QobuzEventType.Type_Delete_Playlist);
                    EventBus.getInstance().post(event);

                    FragmentUtils.popBackStack(QobuzPlaylistDetailFragment.this.getActivity());
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {}
        });
    }

    /**
     * Fetches the user's favorites of the given type, sets isFavorite from whether the selected
     * track is among them, then opens the menu.
     */
    private void loadTracksFor(String type) {
        QobuzApi.getFavorites(type, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean found = false;
                            // The match is checked only in track mode; in playlist mode found
                            // stays false.
                            if (showingTracks) {
                                found = containsCurrentTrack(items);
                            }

                            if (found) {
                                isFavorite = true;
                            } else {
                                isFavorite = false;
                            }

                            WAApplication.instance.showProgress(QobuzPlaylistDetailFragment.this.getActivity(), false, null);
                            showOptions(contentView);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {
                // A failed request still opens the menu, with the track treated as not a favorite.
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            isFavorite = false;

                            WAApplication.instance.showProgress(QobuzPlaylistDetailFragment.this.getActivity(), false, null);
                            showOptions(contentView);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires selectedIndex to be a valid position in trackList. A null or empty list on either
     * side gives false. A match is by trackId against TrackParams entries only; other item types
     * are skipped.
     */
    private boolean containsCurrentTrack(List<QobuzItem> list) {
        if (list != null && list.size() > 0) {
            if (trackList == null || trackList.size() <= 0) {
                return false;
            }

            TrackParams selectedItem = (TrackParams)trackList.get(selectedIndex);
            int size = list.size();
            QobuzItem item = null;
            for(int i=0; i<size; i++) {
                item = list.get(i);
                if (item instanceof TrackParams) {
                    TrackParams track = (TrackParams)item;
                    // The selected track's trackId must be non-null for this comparison.
                    if (selectedItem.trackId.equals(track.trackId)) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * True when any QobuzTrack in the list has the same playlistId as this page's playlist. A null
     * or empty list, or a null playlist, gives false; other item types are skipped.
     */
    private boolean containsCurrentPlaylist(List<QobuzItem> list) {
        if (list != null && list.size() > 0) {
            if (playlist == null) {
                return false;
            }

            QobuzTrack tmp = null;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                QobuzItem item = list.get(i);
                if (item instanceof QobuzTrack) {
                    tmp = (QobuzTrack)item;
                    if (playlist.playlistId.equals(tmp.playlistId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called only from the track menu, which runs while showingTracks is true, so the track branch
     * is the one taken. A failure is reported with a toast.
     */
    private void removeFromFavorites() {
        String key = "";
        String value = "";
        if (showingTracks) {
            TrackParams trackItem = (TrackParams)trackList.get(selectedIndex);
            // The key tells QobuzApi which kind of favorite to remove; here it is track_ids with
            // the selected track's id.
            key = "track_ids";
            value = trackItem.trackId;
        } else {
            key = "album_ids";
            value = playlist.playlistId;
        }
        // Success is silent, and the menu is not refreshed until it is opened again.
        QobuzApi.deleteFavorite(key, value, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> list) {}

            @Override
            public void onFailure(Throwable t, int code) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showToast(QobuzPlaylistDetailFragment.this.getActivity(), true, StringResources.getString("qobuz_Delete_fail"));
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds the selected track to favorites and reports the outcome in a toast built from the item
     * name. From the track menu showingTracks is true, so the track branch is taken.
     */
    public void addToFavorites() {
        String key = "";
        String value = "";
        // Declared final so the callback Runnables can read it.
        final String itemName;
        if (showingTracks) {
            TrackParams trackItem = (TrackParams)trackList.get(selectedIndex);
            key = "track_ids";
            value = trackItem.trackId;
            itemName = trackItem.title;
        } else {
            key = "album_ids";
            value = playlist.playlistId;
            itemName = playlist.name;
        }
        QobuzApi.addFavorite(key, value, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> list) {
                if (handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The success toast is the item name followed by the lowercased
                            // added-to-favorites string; the failure toast uses the lowercased
                            // added-failed string the same way.
                            WAApplication.instance.showToast(QobuzPlaylistDetailFragment.this.getActivity(), true, itemName + " " + resources.getString(R.string.added_to_favorites).toLowerCase());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {
                if (handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showToast(QobuzPlaylistDetailFragment.this.getActivity(), true, itemName + " " + StringResources.getString("qobuz_Added_failed").toLowerCase());
                        }
                    });
                }
            }
        });
    }

    /**
     * No extra setup is needed after initPageViews and bindPageListeners.
     */
    @Override
    public void finishPageSetup() {

    }

    /**
     * Fills the header from playlist alone, without needing the track list.
     */
    private void updateHeader() {
        String url = "";
        // Only indexes 0 to 3 are drawn; further images are ignored, and slots with no image keep
        // their layout visibility. An empty URL hides that slot's cover and background.
        for(int i = 0; i < playlist.images.length; i++) {
            url = playlist.images[i];
            if (i == 0) {
                if (StringUtils.isEmpty(url)) {
                    coverIcon1.setVisibility(View.GONE);
                    bgImage1.setVisibility(View.GONE);
                } else {
                    coverIcon1.setVisibility(View.VISIBLE);
                    bgImage1.setVisibility(View.VISIBLE);
                    // The cover loads as a bitmap with a placeholder and an error image and caches
                    // the source on disk.
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false).setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                    GlideMgtUtil.loadStringRes(getContext(), coverIcon1, url, config, null);

                    // The background loads the same image sized to the screen width by the header
                    // height and blurred. The blur radius drops from 10 for the first image to 8,
                    // 6 and 4 for the next three.
                    ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(
                            WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
                    ImageLoadConfig config2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false)
                            .setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(overrideSize).setBlur(true).setRadius(10)
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), bgImage1, url, config2, null);
                }
            } else if (i == 1) {
                if (StringUtils.isEmpty(url)) {
                    coverIcon2.setVisibility(View.GONE);
                    bgImage2.setVisibility(View.GONE);
                } else {
                    coverIcon2.setVisibility(View.VISIBLE);
                    bgImage2.setVisibility(View.VISIBLE);
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false).setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                    GlideMgtUtil.loadStringRes(getContext(), coverIcon2, url, config, null);

                    ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(
                            WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
                    ImageLoadConfig config2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false)
                            .setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(overrideSize).setBlur(true).setRadius(8)
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), bgImage2, url, config2, null);
                }
            } else if (i == 2) {
                if (StringUtils.isEmpty(url)) {
                    coverIcon3.setVisibility(View.GONE);
                    bgImage3.setVisibility(View.GONE);
                } else {
                    coverIcon3.setVisibility(View.VISIBLE);
                    bgImage3.setVisibility(View.VISIBLE);
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false).setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                    GlideMgtUtil.loadStringRes(getContext(), coverIcon3, url, config, null);

                    ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(
                            WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
                    ImageLoadConfig config2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false)
                            .setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(overrideSize).setBlur(true).setRadius(6)
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), bgImage3, url, config2, null);
                }
            } else if (i == 3) {
                if (StringUtils.isEmpty(url)) {
                    coverIcon4.setVisibility(View.GONE);
                    bgImage4.setVisibility(View.GONE);
                } else {
                    coverIcon4.setVisibility(View.VISIBLE);
                    bgImage4.setVisibility(View.VISIBLE);
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false).setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                    GlideMgtUtil.loadStringRes(getContext(), coverIcon4, url, config, null);

                    ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(
                            WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
                    ImageLoadConfig config2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false)
                            .setAsBitmap(true)
                            .setPlaceHolderResId(R.drawable.global_images)
                            .setErrorResId(R.drawable.global_images)
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(overrideSize).setBlur(true).setRadius(4)
                            .build();
                    GlideMgtUtil.loadStringRes(getContext(), bgImage4, url, config2, null);
                }
            }
        }

        // The owner line is "By " followed by ownerName.
        artistText.setText("By " + playlist.ownerName);

        int numberOfTracks = 0;
        long duration = 0L;
        // Empty counts leave zero. A non-numeric value makes the parse throw
        // NumberFormatException.
        if (!StringUtils.isEmpty(playlist.tracksCount)) {
            numberOfTracks = Integer.parseInt(playlist.tracksCount);
        }
        if (!StringUtils.isEmpty(playlist.duration)) {
            duration = Long.parseLong(playlist.duration);
        }
        // The plural label is used only above one: "12" gives 12 with the plural string, while 0
        // and 1 use the singular one.
        trackCountText.setText(numberOfTracks + " "
                + ((numberOfTracks > 1) ? StringResources.getString("qobuz_Tracks") : resources.getString(R.string.track)));
        durationText.setText(TimeFormatUtils.formatDuration(duration));
        // Collaborative wins over public, and neither flag gives private.
        if (playlist.isCollaborative) {
            privacyText.setText(StringResources.getString("qobuz_Collaborative"));
        } else {
            if (playlist.isPublic) {
                privacyText.setText(StringResources.getString("qobuz_Public"));
            } else {
                privacyText.setText(StringResources.getString("qobuz_Private"));
            }
        }
    }

    /**
     * Hides any previous empty message, shows progress and requests the playlist with its tracks;
     * loadCallback finishes the load.
     */
    private void refreshTracks() {
        showEmptyView(false);
        WAApplication.instance.showProgress(this.getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.getPlaylist("tracks", playlist.playlistId, loadCallback);
    }

    /**
     * Hides progress in both outcomes. On failure the old list and empty state stay as they were.
     */
    QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> items) {
            WAApplication.instance.showProgress(QobuzPlaylistDetailFragment.this.getActivity(), false, null);

            updateTrackList(items);
        }

        @Override
        public void onFailure(Throwable t, int code) {
            WAApplication.instance.showProgress(QobuzPlaylistDetailFragment.this.getActivity(), false, null);
        }
    };

    /**
     * Runs on the handler thread. trackList is replaced by the returned list and the same list is
     * handed to the adapter, so row positions and trackList indexes line up. A null or empty reply
     * shows the empty message.
     */
    private void updateTrackList(final List<QobuzItem> items) {
        if (handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (items != null && items.size() > 0) {
                        showEmptyView(false);
                    } else {
                        showEmptyView(true);
                    }

                    trackList = items;
                    trackAdapter.setItems(trackList);
                    trackAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The empty message uses the global none-search string.
     */
    private void showEmptyView(boolean isEmpty) {
        if(isEmpty) {
            emptyLayout.setVisibility(View.VISIBLE);
            String emptyInfo	= "";
            emptyInfo = resources.getString(R.string.global_none_search);
            emptyText.setText(emptyInfo);

        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives observed events through the base class. On a fragment hide event the list is
     * redrawn on the handler thread; other events only reach the base class.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent)data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                // trackAdapter is null until the view is first built, so events arriving earlier
                // are skipped.
                if (handler != null && trackAdapter != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
}
