/*
 * Shows one album as a list whose first two rows are headers: one with the cover and option,
 * preset and play buttons, and one with the title, genre, artist, release date and label. The
 * track rows come from TrackAdapter. The caller sets the album, and optionally a selected track
 * and library mode, before the view is created. After the entry animation, a delayed task requests
 * album details, plus the library track list in library mode. Their callbacks fill the adapter,
 * bind the title header, scroll to the selected track and sync the play button. Tapping a track or
 * Play starts playback through PlaybackService, or in alarm mode hands a preset resource to
 * AlarmMusicSelectActivity.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.RhapsodyTrackLoader;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.api.rhapsody.AccountManager;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.KeyedItemCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;
import app.core.AppConfig;
import app.core.ThemeColors;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * Relies on the base fragment for shared members such as resources, ptrListView, isAlarmMode,
 * sourceId, rhapsodyHandler and the options popup helpers.
 */
public class RhapsodyAlbumFragment extends RhapsodyBaseFragment {
    View header;

    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    /**
     * Set through setAlbum before the view is built; initHeader, the click handlers and the load
     * task all read it. In non-library mode it is replaced by the album load response.
     */
    private AlbumItem album = null;
    /**
     * Compared with CatalogItem.id in scrollToSelectedTrack once tracks arrive; empty or null
     * means no scrolling.
     */
    private String selectedTrackId = null;
    /**
     * Picks the library tracks URL over the catalog URL for playback and presets, and makes the
     * load task also fetch the track list.
     */
    private boolean fromLibrary = false;
    /**
     * Notified only from onAlbumActionDone, and only in library mode.
     */
    private OnAlbumChangedListener listener;
    private boolean tracksShown = false;

    private View albumHeaderView = null;
    private Button optionButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private ImageView coverImage = null;

    private View titleHeaderView = null;
    private TextView nameView = null;
    private TextView tagView = null;
    private ImageButton moreImageButton = null;
    private TextView artistView = null;
    private TextView releaseDateView = null;
    private TextView labelView = null;

    private LayoutInflater inflater = null;
    private TrackAdapter adapter = null;

    /**
     * Builds both header rows. The cover row gets the screen width and a fixed height of the
     * width_150 dimension in pixels. With no album the list gets no headers and adapter stays
     * null.
     */
    private void initHeader() {
        albumHeaderView = inflater.inflate(
                R.layout.rhapsody_header_layout, null);
        albumHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                WAApplication.instance.screenWidth, resources.getDimensionPixelOffset(R.dimen.width_150)));

        coverImage = (ImageView) albumHeaderView
                .findViewById(R.id.vcontent_header_img);

        optionButton = (Button) albumHeaderView.findViewById(R.id.voption);
        // INVISIBLE keeps the option button's space in the layout, unlike the GONE used for the
        // preset button.
        optionButton.setVisibility(isAlarmMode ? View.INVISIBLE : View.VISIBLE);
        presetButton = (Button) albumHeaderView.findViewById(R.id.vpreset);
        playButton = (Button) albumHeaderView.findViewById(R.id.vplay);

        // When the preset button is removed, the play button is pinned to the parent's right edge
        // with a width_40 margin so it does not float where the preset used to be.
        if (AppConfig.presetDisabled || isAlarmMode) {
            presetButton.setVisibility(View.GONE);

            RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) playButton
                    .getLayoutParams();
            playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            playParams.rightMargin = resources.getDimensionPixelSize(R.dimen.width_40);
            playButton.setLayoutParams(playParams);
        }

        titleHeaderView = inflater.inflate(
                R.layout.rhapsody_header1_layout, null);
        // Kept hidden until bindAlbumInfo has real data, and hidden again when the album load
        // fails.
        titleHeaderView.setVisibility(View.INVISIBLE);

        nameView = (TextView) titleHeaderView.findViewById(R.id.name);
        tagView = (TextView) titleHeaderView.findViewById(R.id.tag);
        moreImageButton = (ImageButton) titleHeaderView
                .findViewById(R.id.view_more);
        artistView = (TextView) titleHeaderView.findViewById(R.id.artist_name);
        releaseDateView = (TextView) titleHeaderView
                .findViewById(R.id.release_date);
        labelView = (TextView) titleHeaderView.findViewById(R.id.label);

        nameView.setTextColor(ThemeColors.pressedText);
        tagView.setTextColor(ThemeColors.inactiveGray);
        artistView.setTextColor(ThemeColors.inactiveGray);
        releaseDateView.setTextColor(ThemeColors.inactiveGray);
        labelView.setTextColor(ThemeColors.inactiveGray);

        if (album != null) {
            // Headers are added before setAdapter, which older ListView versions require for
            // header views to appear.
            ptrListView.getRefreshableView().addHeaderView(albumHeaderView);
            ptrListView.getRefreshableView().addHeaderView(titleHeaderView);

            adapter = new TrackAdapter();
            adapter.setAlarmMode(isAlarmMode);
            adapter.setCallback(adapterCallback);
            ptrListView.setAdapter(adapter);

            loadCoverImage();
        }
    }

    /**
     * Stores the reference as given; must be called before onCreateView for headers, title and
     * adapter to be set up.
     */
    public void setAlbum(AlbumItem album) {
        this.album = album;
    }

    public void setSelectedTrackId(String selectedTrackId) {
        this.selectedTrackId = selectedTrackId;
    }

    /**
     * Both values are read later, by the load task, by the URL building and by onAlbumActionDone,
     * so set them before the fragment is shown.
     */
    public void setLibraryMode(boolean fromLibrary, OnAlbumChangedListener listener) {
        this.fromLibrary = fromLibrary;
        this.listener = listener;
    }

    /**
     * Views are built only on the first call. Later calls, such as returning from the back stack,
     * reuse the cached pageContentView and its listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (pageContentView == null) {
            pageContentView = inflater.inflate(
                    R.layout.frag_rhapsody_listview, null);

            // Set before initPageViews, because initHeader inflates the headers with it.
            this.inflater = LayoutInflater.from(getActivity());

            // Order matters. bindPageListeners attaches listeners to buttons that only exist after
            // initPageViews and initHeader have found them.
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return pageContentView;
    }

    /**
     * Sets up the top bar and the pull-to-refresh list, then builds the headers. The title is the
     * album title in upper case, or empty with no album.
     */
    @Override
    public void initPageViews() {
        header = pageContentView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);

        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        titleView.setText(album == null ? "" : album.title.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(pageContentView);

        ptrListView = (PTRListView) pageContentView.findViewById(R.id.vlist);
        ptrListView.getRefreshableView().setDivider(
                new ColorDrawable(resources.getColor(
                        R.color.vlist_sperator_gray)));
        // A height of 0 hides row dividers even though a color drawable is set.
        ptrListView.getRefreshableView().setDividerHeight(0);

        initHeader();
    }

    /**
     * The cover URL puts the album id and a fixed 500x500 size into the image path. For id Alb.1
     * the result is imageBase + "/albums/Alb.1/images/500x500.png?montage=1x1".
     */
    private void loadCoverImage() {
        if (album != null) {
            String albumCoverUrl = String.format(
                    RhapsodyApi.imageBase() + "/albums/%s/images/%s.png?montage=1x1",
                    album.id, "500x500");
            loadBitmapInto(coverImage, albumCoverUrl);
        }
    }

    /**
     * Called with the album load response, which in library mode is not the stored album. Only the
     * first genre name is shown, and the tag row is hidden when there is none.
     */
    private void bindAlbumInfo(AlbumItem album) {
        titleView.setText(album.title.toUpperCase());
        nameView.setText(album.title);

        tagView.setVisibility(View.GONE);
        if (album.genres != null && album.genres.names != null
                && album.genres.names.size() > 0) {
            tagView.setText(album.genres.names.get(0));
            tagView.setVisibility(View.VISIBLE);
        }

        if (album.artist != null) {
            // A null artist leaves the artist text unchanged.
            artistView.setText(album.artist.name);
        }

        releaseDateView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Release_Date")
                + ": " + formatDate(album.releaseDate));
        labelView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Label") + ": " +
                (album.label != null ? album.label : ""));
        // Revealed only after every field is filled, so a half-bound header is never shown.
        titleHeaderView.setVisibility(View.VISIBLE);
    }

    /**
     * All six buttons share clickListener, which picks its action by comparing the clicked view's
     * identity.
     */
    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        moreImageButton.setOnClickListener(clickListener);
        optionButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);

        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // When checkSubscription returns true, the tap does nothing further.
                if (checkSubscription())
                    return;

                // Converts the list position to a track index by removing every header row. With
                // only the two headers added in initHeader, position 2 is track 0. Taps on
                // a header give a negative index, which the range check below drops.
                int track = position - ptrListView.getRefreshableView().getHeaderViewsCount();
                if (album != null && album.tracks != null
                        && album.tracks.size() != 0 && track >= 0
                        && track < album.tracks.size()) {
                    // The search URL is the library tracks endpoint in library mode and the public
                    // album tracks endpoint otherwise. The same two URLs are built again in
                    // togglePlayback and savePreset.
                    PlaylistHeader didlItem = new PlaylistHeader();
                    didlItem.listName = album.title;
                    didlItem.sourceName = "Rhapsody";
                    if (fromLibrary) {
                        didlItem.searchUrl = String.format(
                                RhapsodyApi.secureBaseUrl() + "/me/library/albums/%s/tracks",
                                album.id);
                    } else {
                        didlItem.searchUrl = String.format(
                                RhapsodyApi.baseUrl() + "/albums/%s/tracks?apikey=%s",
                                album.id, "YOUR_RHAPSODY_API_KEY");
                    }

                    // In alarm mode the tap picks alarm music instead of playing on the device.
                    if (isAlarmMode) {
                        playTrackAt(didlItem, track);
                    } else {
                        // One empty AlbumInfo per track gives PlaybackService a list as long as
                        // the album, with playback starting at index track. The tracks themselves
                        // are fetched through searchUrl.
                        List<AlbumInfo> albumInfos = new ArrayList<>();
                        for (int i = 0; i < album.tracks.size(); i++) {
                            albumInfos.add(new AlbumInfo());
                        }
                        PlaybackService.playTracks(didlItem, albumInfos, track);
                        setLoading(true);
                    }
                }
            }
        });
    }

    /**
     * startIndex is one-based, so track 0 becomes startIndex 1. The host activity is cast to
     * AlarmMusicSelectActivity, so this works only when that activity hosts the fragment, which is
     * the alarm-mode case.
     */
    private void playTrackAt(PlaylistHeader didlItem, int track) {
        PresetResource resource = new PresetResource();
        resource.searchUrl = didlItem.searchUrl;
        resource.startIndex = track + 1;

        KeyValueItem item = new KeyValueItem("Rhapsody", resource);
        item.setLabel(didlItem.listName);

        ((AlarmMusicSelectActivity) (getActivity())).onMusicItemSelected(item);
    }

    @Override
    public void finishPageSetup() {

    }

    /**
     * Created once in the load task and reused, so its retryCount carries over between loads.
     */
    AlbumLoadCallback albumCallback;

    /**
     * Handles the album detail response from RhapsodyApi.loadAlbum.
     */
    class AlbumLoadCallback implements KeyedItemCallback<AlbumItem, String> {

        private int retryCount = 0;

        @Override
        public void onSuccess(AlbumItem data, String tag) {
            // Passing false to showProgressDialog takes the progress dialog down on both success
            // and failure.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            retryCount = 0;

            // In library mode the album passed in is kept and only its label is copied. Tracks
            // from this response are appended to the adapter only while the track list has not
            // arrived, and album.tracks is left to TrackListCallback.
            if (fromLibrary) {
                album.label = data.label;
                if (trackCallback == null || !trackCallback.loaded) {
                    updateTracks(data.tracks);
                }
            } else {
                // Outside library mode the response replaces the stored album, and its tracks
                // replace the adapter contents.
                album = data;
                adapter.setItems(data.tracks);
            }
            bindAlbumInfo(data);

            // Runs on this response's tracks. In library mode TrackListCallback runs it again with
            // the full list.
            scrollToSelectedTrack(data);
            isAlbumPlaying(data.tracks);
        }

        @Override
        public void onFailure(Throwable error, String msg) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            // Counts failures since the last success. Reaching 3 triggers no further action here.
            retryCount++;
            titleHeaderView.setVisibility(View.INVISIBLE);
            if (retryCount >= 3) {
            }
        }
    }

    /**
     * Created only in library mode. While null, AlbumLoadCallback treats the track list as not yet
     * arrived.
     */
    TrackListCallback trackCallback = null;

    /**
     * Handles the library track list. Both requests are sent together, so they can arrive in
     * either order: album first appends its tracks and then this list replaces them; this list
     * first makes the album response copy only the label.
     */
    class TrackListCallback implements DataLoadCallback<CatalogItem> {

        private int retryCount = 0;
        boolean loaded = false;

        @Override
        public void onSuccess(List<CatalogItem> data) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            retryCount = 0;
            // Tells AlbumLoadCallback to stop appending response tracks once the full list is
            // present.
            loaded = true;
            // Replaces album.tracks and the adapter items outright, dropping any rows appended
            // earlier by the album response.
            album.tracks = data;
            adapter.setItems(album.tracks);
            scrollToSelectedTrack(album);
            isAlbumPlaying(album.tracks);
        }

        @Override
        public void onFailure(Throwable error) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            retryCount++;
            if (retryCount >= 3) {
            }
        }

    }

    /**
     * Builds a ShareInfo for PresetSaver from the same tracks URL used for playback, with the
     * cover URL as presetDetail. Counts and position are zero, and the account token comes from
     * the AccountManager entry for sourceId.
     */
    private void savePreset() {
        if (album != null) {
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.activity = getActivity();
            shareInfo.anchorView = pageContentView;
            shareInfo.trackId = 0;
            if (fromLibrary) {
                shareInfo.url = String.format(
                        RhapsodyApi.secureBaseUrl() + "/me/library/albums/%s/tracks",
                        album.id);
            } else {
                shareInfo.url = String.format(
                        RhapsodyApi.baseUrl() + "/albums/%s/tracks?apikey=%s",
                        album.id, "YOUR_RHAPSODY_API_KEY");
            }
            shareInfo.name = album.title;
            shareInfo.trackCount = 0;
            shareInfo.position = 0;
            shareInfo.presetDetail = String.format(
                    RhapsodyApi.imageBase() + "/albums/%s/images/%s.png?montage=1x1",
                    album.id, "500x500");
            shareInfo.subtitle = null;
            shareInfo.title = album.title;
            shareInfo.source = "Rhapsody";
            shareInfo.metadata = null;
            shareInfo.extraInfo = null;
            shareInfo.enabled = false;

            shareInfo.accountToken = AccountManager.getInstance().getSource(sourceId).data;

            PresetSaver saver = new PresetSaver();
            saver.savePreset(shareInfo);
        }
    }

    /**
     * In alarm mode, hands the album to alarm selection starting at its first track. Otherwise it
     * controls the current device: with this album playing it toggles play and pause, and with
     * anything else playing it starts this album.
     */
    private void togglePlayback() {
        if (isAlarmMode) {
            if (album != null && album.tracks != null
                    && album.tracks.size() != 0) {
                PlaylistHeader didlItem = new PlaylistHeader();
                didlItem.listName = album.title;
                didlItem.sourceName = "Rhapsody";
                if (fromLibrary) {
                    didlItem.searchUrl = String.format(
                            RhapsodyApi.secureBaseUrl() + "/me/library/albums/%s/tracks",
                            album.id);
                } else {
                    didlItem.searchUrl = String.format(
                            RhapsodyApi.baseUrl() + "/albums/%s/tracks?apikey=%s",
                            album.id, "YOUR_RHAPSODY_API_KEY");
                }

                playTrackAt(didlItem, 0);
            }
            return;
        }

        // With no current device there is nothing to control, so the tap is ignored.
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device == null) {
            return;
        }
        PlayStatus status = device.playStatus;

        // isAlbumPlaying also refreshes the button icon from the device state before the toggle.
        if (isAlbumPlaying(album.tracks)) {
            String playState = status.getPlayState();
            // STOPPED and PAUSED_PLAYBACK become PLAYING, and PLAYING becomes PAUSED_PLAYBACK. Any
            // other state is written back unchanged and no command is sent.
            if (playState.equals("STOPPED")) {
                playState = "PLAYING";
                WAApplication.instance.getPlayController().play();
            } else if (playState.equals("PLAYING")) {
                playState = "PAUSED_PLAYBACK";
                WAApplication.instance.getPlayController().pause();
            } else if (playState.equals("PAUSED_PLAYBACK")) {
                playState = "PLAYING";
                WAApplication.instance.getPlayController().play();
            }

            // Stores the expected state locally, so the icon changes at once rather than waiting
            // for the device to report.
            status.setPlayState(playState);
            updatePlayButton(playState);
        } else {
            if (checkSubscription())
                return;

            if (album != null && album.tracks != null
                    && album.tracks.size() != 0) {
                PlaylistHeader didlItem = new PlaylistHeader();
                didlItem.listName = album.title;
                didlItem.sourceName = "Rhapsody";
                if (fromLibrary) {
                    didlItem.searchUrl = String.format(
                            RhapsodyApi.secureBaseUrl() + "/me/library/albums/%s/tracks",
                            album.id);
                } else {
                    didlItem.searchUrl = String.format(
                            RhapsodyApi.baseUrl() + "/albums/%s/tracks?apikey=%s",
                            album.id, "YOUR_RHAPSODY_API_KEY");
                }
                // Starts the album at index 0 with one placeholder entry, unlike a track tap,
                // which passes one entry per track.
                PlaybackService.playTracks(didlItem,
                        Arrays.asList(new AlbumInfo()), 0);
                setLoading(true);
            }
        }
    }

    /**
     * Opens the options popup for the whole album with a one-entry song list. Option 2 is checked
     * and options 0, 1 and 3 to 12 are unchecked.
     */
    private void showAlbumOptions() {
        if (album != null) {
            List<AlbumInfo> list = new ArrayList<AlbumInfo>();
            list.add(RhapsodyItem.fromAlbum(album));

            showSongList(list, 0);
            setOptionChecked(2, true);
            updateCollectionButtons(album);
            addCollection(album);

            setOptionsChecked(false, 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);

            // True means the options popup refers to the whole album, so onNapsterOption2
            // adds the album to a playlist instead of delegating. A track tap sets it back to
            // false.
            tracksShown = true;
            showOptions(pageContentView);
        }
    }

    /**
     * Only in library mode: leaves this page first, then hands the changed album to the listener
     * set by setLibraryMode.
     */
    @Override
    protected void onAlbumActionDone(AlbumItem object) {
        if (fromLibrary) {
            FragmentUtils.popBackStack(getActivity());
            if (listener != null)
                listener.onAlbumChanged(object);
        }
    }

    /**
     * Treats time as epoch milliseconds in the default time zone, with English month names and no
     * space after the comma. For example, 0 in UTC gives "January 1,1970".
     */
    private String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat(
                "MMMM d,yyyy", Locale.ENGLISH);
        return format.format(new Date(time));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (view == moreButton) {
                RhapsodySearchFragment editor = new RhapsodySearchFragment();
                replaceFragment(getActivity(), R.id.vfrag, editor, true);
            } else if (view == moreImageButton) {
                if (album.artist != null) {
                    RhapsodyArtistFragment artist = new RhapsodyArtistFragment();
                    artist.setArtist(album.artist);
                    replaceFragment(getActivity(), R.id.vfrag, artist, true);
                }
            } else if (view == optionButton) {
                showAlbumOptions();
            } else if (view == playButton) {
                togglePlayback();
            } else if (view == presetButton) {
                savePreset();
            }
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows a loading toast for 5000 ms and starts the requests 150 ms later on rhapsodyHandler.
     * album must be set by then, because its id is read inside the task.
     */
    @Override
    protected void onFragAnimationEnd() {
        super.onFragAnimationEnd();

        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);

        rhapsodyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (albumCallback == null) {
                    albumCallback = new AlbumLoadCallback();
                }

                // Library mode asks for both the library track list and the album details, and
                // their callbacks merge the results. Catalog mode asks only for album details,
                // which carry the tracks.
                if (fromLibrary) {
                    if (trackCallback == null) {
                        trackCallback = new TrackListCallback();
                    }
                    RhapsodyApi.loadTracks(sourceId,
                            album.id, true, trackCallback);
                    RhapsodyApi.loadAlbum(album.id, albumCallback);
                } else {
                    RhapsodyApi.loadAlbum(album.id, albumCallback);
                }
            }
        }, 150);
    }

    /**
     * Appends instead of replacing, so it only adds to what the adapter already holds.
     */
    private void updateTracks(List<CatalogItem> tracks) {
        adapter.appendItems(tracks);
    }

    // Returns whether the device is playing one of these Rhapsody tracks and syncs the play button.
    private boolean isAlbumPlaying(List<CatalogItem> tracks) {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device == null) {
            return false;
        }
        PlayStatus status = device.playStatus;
        String sourceName = status.getSourceName();
        if (sourceName.contains("Rhapsody")) {
            if (tracks == null || tracks.size() == 0) {
                updatePlayButton("STOPPED");
                return false;
            }

            for (int i = 0; i < tracks.size(); i++) {
                if (isSameStation(tracks.get(i).id)) {
                    updatePlayButton(status.getPlayState());
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    /**
     * STOPPED and PAUSED_PLAYBACK both set select_icon_mymusic_pause and PLAYING sets
     * select_icon_mymusic_play; other states leave the background as is. Alarm mode never changes
     * the icon.
     */
    private void updatePlayButton(String playState) {
        if (isAlarmMode)
            return;
        if (playState.equals("STOPPED")) {
            playButton
                    .setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (playState.equals("PLAYING")) {
            playButton
                    .setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (playState.equals("PAUSED_PLAYBACK")) {
            playButton
                    .setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    /**
     * Selects the first track whose id equals selectedTrackId, offset by the header rows. With two
     * headers, a match at index 4 selects list row 6. No match leaves the scroll position alone.
     */
    public void scrollToSelectedTrack(AlbumItem data) {
        if (StringUtils.isEmpty(selectedTrackId) || data == null
                || data.tracks == null || data.tracks.size() == 0) {
            return;
        }

        int selectIndex = -1;
        for (int i = 0; i < data.tracks.size(); i++) {
            CatalogItem item = data.tracks.get(i);
            if (selectedTrackId.equals(item.id)) {
                selectIndex = i;
                break;
            }
        }
        if (selectIndex != -1) {
            ptrListView.getRefreshableView().setSelection(selectIndex
                    + ptrListView.getRefreshableView().getHeaderViewsCount());
        }
    }

    /**
     * What option 2 does depends on tracksShown. It is the base action after a track tap, and
     * adding the album to a playlist after the album options button.
     */
    @Override
    public void onNapsterOption2() {
        if (!tracksShown) {
            super.onNapsterOption2();
        } else {// 添加到PlayList
            // Returns before resetting tracksShown, so the flag stays true when the album has no
            // tracks.
            if (album.tracks == null || album.tracks.size() == 0) {
                return;
            }
            MyPlaylistsFragment mpf = new MyPlaylistsFragment();
            // Opens playlist picking for this album. The flag is cleared and the popup closed
            // afterwards, so the next popup starts from the track state.
            mpf.setPickTarget(2, null, album);
            replaceFragment(getActivity(), R.id.vfrag, mpf, true);

            tracksShown = false;
            if (optionsPopup != null && optionsPopup.isShowing()) {
                optionsPopup.dismiss();
            }
        }
    }

    /**
     * On a fragment-hide event, refreshes the rows and the play icon through rhapsodyHandler.post,
     * so both run after the current event finishes.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            if (((FragmentEvent) data).getEventType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                rhapsodyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        isAlbumPlaying(album.tracks);
                    }
                });
            }
        }
    }

    /**
     * Set on the adapter in initHeader and called with the tapped index and the album's track
     * list. It opens options for that one track, and track must be a valid index into tracks.
     */
    RhapsodyTrackLoader.TrackLoadCallback adapterCallback = new RhapsodyTrackLoader.TrackLoadCallback() {
        @Override
        public void onTrackLoaded(int track, List<CatalogItem> tracks) {
            if (tracks != null && tracks.size() != 0) {
                // The popup gets every track as a song list, with track as the current position,
                // so its actions can refer to the full album.
                List<AlbumInfo> list = new ArrayList<AlbumInfo>();
                for (CatalogItem item : tracks) {
                    list.add(RhapsodyItem.fromCatalogItem(item));
                }

                showSongList(list, track);
                setOptionChecked(2, true);
                updateTrackFavoriteButtons(tracks.get(track));
                addTrackToFavorites(tracks.get(track));
                updateFollowButtons(tracks.get(track));
                queryTrackStatus(tracks.get(track));
                updatePlayNextOption();
                // Unlike the album popup, this fixes only options 9, 10, 13 and 14. The others
                // keep whatever state the helper calls above left them in.
                setOptionChecked(9, false);
                setOptionChecked(10, true);
                setOptionChecked(13, false);
                setOptionChecked(14, false);

                // Clears the album flag so option 2 uses the base track behaviour for this popup.
                tracksShown = false;
                showOptions(pageContentView);
            }
        }
    };
}
