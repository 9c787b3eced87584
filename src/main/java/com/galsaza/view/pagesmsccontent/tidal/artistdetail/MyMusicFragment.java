/*
 * Shows a user account's saved playlists, artists, albums and tracks in four tabs, rendering
 * artists and albums as a grid and playlists and tracks as a list. A tab change sets currentTab,
 * rebuilds the content with a fresh adapter through refreshListView, then reuses the cached list
 * or starts a request. The shared callbacks store and show a reply only when currentTab and the
 * reported category still match. showItems must follow refreshListView because it finds the
 * adapter inside tabContainer. A track tap plays the list on the current device or, in alarm mode,
 * passes the choice to the alarm screen.
 */
package com.galsaza.view.pagesmsccontent.tidal.artistdetail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableGridView;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.adapter.tidal.MusicAdapter;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.PlaylistItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.model.tidal.event.EventType;
import com.galsaza.model.tidal.event.LoginStatusEvent;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds one content layout at a time inside tabContainer, swapped by refreshListView whenever the
 * tab changes. The Observer interface lets update receive fragment-visibility and login events
 * that trigger a refetch or a redraw of the track rows.
 */
public class MyMusicFragment extends TidalRefreshFragment implements Observer
{
    private Button             backButton          = null;
    private Button             moreButton          = null;
    private TextView           titleView           = null;
    private ImageView          headerImage         = null;
    static private int         defaultSelection    = 0;
    private LinearLayout tabHostLayout;
    private Button             heartButton         = null;
    private Button             presetButton        = null;
    private Button             playButton          = null;

    private RelativeLayout     tabContainer        = null;

    /**
     * Set to true by the pull-up load-more gesture on the tracks tab. It is reset to false by
     * fetchItems after the request is issued and by finishPageSetup when the view is rebuilt.
     */
    private boolean            loadingMore         = false;
    /**
     * Created when the fragment object is constructed, so it posts to that thread's looper.
     * Network callbacks use it to move list and overlay updates back onto that thread.
     */
    private Handler            uiHandler           = new Handler();
    /**
     * Kept as one shared instance so fetchPlaylists can cancel the pending fallback with
     * removeCallbacks before posting a new one. The anonymous runnables posted by fetchItems and
     * onTidalFavorite are separate objects and are not cancelled that way.
     */
    private Runnable           hideLoadingTimeout  = new Runnable() {

        @Override
        public void run()
        {
            WAApplication.instance.showLoading(getHostActivity(), false, null);
        }
    };
    private RadioGroup         tabRadioGroup       = null;
    private RadioButton        playlistsRadio      = null;
    private RadioButton        artistsRadio        = null;
    private RadioButton        albumsRadio         = null;
    private RadioButton        tracksRadio         = null;

    /**
     * The values 0..3 must match the checks in refreshListView, showItems, updateTabBackground and
     * both callbacks.
     */
    private int                currentTab          = 0;

    private Resources          resources           = null;

    /**
     * Filled by playlistsCallback on the first step of a playlist load. Every place that shows
     * playlists appends this list after userPlaylists.
     */
    private List<MusicItem> onlinePlaylists = null;
    /**
     * Replaced by contentCallback on the second step of a playlist load. Its entries come first in
     * the combined playlist list, so a tapped position below its size selects one of these.
     */
    private List<MusicItem> userPlaylists   = null;
    /**
     * Each cached list stays null until its first successful non-empty reply. Login events clear
     * it in place, after which the tab handler sees size zero and fetches again.
     */
    private List<MusicItem> artists         = null;
    private List<MusicItem> albums          = null;
    private List<MusicItem> tracks          = null;
    public static List<MusicItem> cachedPlaylists = null;
    public static List<MusicItem> cachedTracks = null;
    /**
     * Read from AccountManager by sourceId each time the views are built. The fetch methods take
     * userId from it with an empty-string fallback, and they read sessionId from it directly.
     */
    private ItemInfo tidalAccount                    = null;

    /**
     * One listener serves the title-bar buttons and the track header buttons and dispatches by
     * view identity. createAlbumHeader reassigns the header button fields, so the comparisons
     * match the most recently built header.
     */
    View.OnClickListener       clickListener       = new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        if (v == backButton)
                                                        {
                                                            // The back button pops this fragment off the host's
                                                            // back stack.
                                                            FragmentUtils.popBackStack(getHostActivity());
                                                        }
                                                        else if (v == moreButton)
                                                        {
                                                            // Opens the search screen on top of this one in the
                                                            // vfrag container. The same add-then-attach pair is
                                                            // used for every detail screen opened from this
                                                            // fragment.
                                                            TidalSearchFragment fragment = new TidalSearchFragment();
                                                            FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, fragment, true);
                                                            FragmentUtils.attachFragment(getHostActivity(), MyMusicFragment.this);
                                                        }
                                                        else if (v == heartButton)
                                                        {

                                                        }
                                                        else if (v == presetButton)
                                                        {
                                                            // The share panel needs the pressed view as its
                                                            // anchor, so the view is passed through to
                                                            // showSharePanel.
                                                            showSharePanel(v);
                                                        }
                                                        else if (v == playButton)
                                                        {
                                                            togglePlayback();
                                                        }
                                                    }
                                                };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is inflated once and reused across view recreation. A reused root is
        // removed from its old parent first, because an Android view that still has a parent
        // cannot be added to another container.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_tidal_mymisic_main, null);
        }
        else
        {
            if (rootView.getParent() != null)
            {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }

        // Order matters. initPageViews finds the views and builds the tab content,
        // bindPageListeners needs the radio button fields it sets, and finishPageSetup themes
        // views that must already exist.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Both playlist lists are cleared so the combined list is rebuilt from fresh replies. The
        // fetch matches the playlists tab, which is the initial value of currentTab.
        onlinePlaylists = null;
        userPlaylists = null;
        fetchPlaylists("playlists");
    }

    @Override
    public void initPageViews()
    {
        this.resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button opens the search screen through clickListener, so it is made visible
        // here.
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(View.VISIBLE);

        tabContainer = (RelativeLayout) rootView.findViewById(R.id.vcontainer);

        // The four radio buttons map to tab values 0 to 3 in this order: playlists, artists,
        // albums and tracks.
        this.tabRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        this.playlistsRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        this.artistsRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        this.albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
        this.tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_four);

        playlistsRadio.setText(StringResources.get("tidal_Playlists"));
        artistsRadio.setText(StringResources.get("tidal_Artists"));
        albumsRadio.setText(StringResources.get("tidal_Albums"));
        tracksRadio.setText(StringResources.get("tidal_Tracks"));

        // The title is the localized heading in upper case.
        titleView.setText(StringResources.get("tidal_My_Music").toUpperCase());

        setEmptyText(rootView, StringResources.get("tidal_NO_Result"));
        // The empty-result view stays hidden until a reply for the current tab turns out to be
        // empty.
        setEmptyLayoutShown(false);

        tidalAccount = AccountManager.getInstance().getAccount(sourceId);
        // Builds the content layout for the current value of currentTab. A rebuilt view therefore
        // shows the layout of the last selected tab, starting with an empty adapter.
        refreshListView();
    }

    @Override
    public void bindPageListeners()
    {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Each branch sets currentTab before calling refreshListView, because that method chooses
        // grid or list and the header from currentTab. The branch then shows the cached list or
        // requests the category. Example: tapping artists with a cached list of 12 skips the
        // request and shows those 12 in the new grid.
        tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == playlistsRadio.getId())
                {
                    currentTab = 0;
                    refreshListView();
                    // Only the online list decides whether to refetch. If the user playlists exist
                    // but the online list is empty, the full two-step load runs again.
                    if (onlinePlaylists == null || onlinePlaylists.size() <= 0)
                    {
                        fetchPlaylists("playlists");
                    }
                    else
                    {
                        // Builds the combined list in the same user-then-online order that the
                        // playlist click handler rebuilds, so tapped positions line up with the
                        // rows shown.
                        List<MusicItem> list = new ArrayList<MusicItem>();
                        if (userPlaylists != null)
                        {
                            list.addAll(userPlaylists);
                        }
                        if (onlinePlaylists != null)
                        {
                            list.addAll(onlinePlaylists);
                        }
                        showItems(list);

                    }
                }
                else if (checkedId == artistsRadio.getId())
                {
                    currentTab = 1;
                    refreshListView();
                    if (artists == null || artists.size() <= 0)
                    {
                        fetchItems("artists", "320x214");
                    }
                    else
                    {
                        showItems(artists);
                    }
                }
                else if (checkedId == albumsRadio.getId())
                {
                    currentTab = 2;
                    refreshListView();
                    // The albums tab has no cache check and requests the albums every time it is
                    // selected.
                    fetchItems("albums", "160x160");
                }
                else if (checkedId == tracksRadio.getId())
                {
                    currentTab = 3;
                    refreshListView();
                    if (tracks == null || tracks.size() <= 0)
                    {
                        fetchItems("tracks", "320x320");
                    }
                    else
                    {
                        // refreshListView just built a new header holding the default image, so
                        // the cover of the first track is loaded into it again.
                        loadHeaderImage(tracks.get(0).coverUrl);
                        showItems(tracks);
                    }
                }
                // The tab index, not a view id, is passed, because updateTabBackground compares
                // its argument against 0 to 3.
                updateTabBackground(currentTab);
            }
        });

    }

    @Override
    public void finishPageSetup()
    {
        // A rebuilt view starts with no pending load-more state before the theme is applied.
        loadingMore = false;
        applyTheme();
    }

    private void applyTheme()
    {
        // Colors come from ThemeColors, so every rebuild of the view picks up the current theme
        // values.
        setEmptyTextColor(rootView, ThemeColors.pressedText);
        if (tabContainer != null)
        {
            tabContainer.setBackgroundColor(ThemeColors.contentBackground);
        }

        tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
        tabRadioGroup.setBackgroundColor(ThemeColors.contentBackground);
        setTabTextColors();
        updateTabBackground(currentTab);
    }

    private void setTabTextColors()
    {
        // Each radio label gets a two-color state list built from the inactive and active theme
        // colors.
        playlistsRadio.setTextColor(StringResources.createColorStates(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        artistsRadio.setTextColor(StringResources.createColorStates(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        albumsRadio.setTextColor(StringResources.createColorStates(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        tracksRadio.setTextColor(StringResources.createColorStates(ThemeColors.inactiveGray, ThemeColors.activeAccent));
    }

    /**
     * Built once on first use and then reused for every tab change.
     */
    Drawable tabDrawable = null;

    private void updateTabBackground(int checkedId)
    {
        if (tabDrawable == null)
        {
            // The tint is chosen when the drawable is first built: the active accent in light
            // mode, otherwise the primary accent. Later calls reuse that tinted drawable.
            tabDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            if (AppFlags.lightMode)
            {
                android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.activeAccent);
            }
            else
            {
                android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
            }
        }

        // All four backgrounds are cleared first, so only the selected tab keeps the drawable. An
        // index outside 0 to 3 leaves all four without a background.
        playlistsRadio.setBackground(null);
        artistsRadio.setBackground(null);
        albumsRadio.setBackground(null);
        tracksRadio.setBackground(null);
        if (tabDrawable != null)
        {
            if (0 == checkedId)
            {
                playlistsRadio.setBackground(tabDrawable);
            }
            else if (1 == checkedId)
            {
                artistsRadio.setBackground(tabDrawable);
            }
            else if (2 == checkedId)
            {
                albumsRadio.setBackground(tabDrawable);
            }
            else if (3 == checkedId)
            {
                tracksRadio.setBackground(tabDrawable);
            }
        }
    }

    /**
     * Converts every track to AlbumInfo, dropping any that convert to null. It then describes the
     * list with a playlist header that carries the localized title and the user URL. position
     * indexes tracks, not the converted list. Nothing happens when tracks is null or empty.
     */
    private void playTracks(int position)
    {
        if (tracks != null && tracks.size() > 0)
        {
            int size = tracks.size();
            List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
            for (int i = 0; i < size; i++)
            {
                AlbumInfo info = MusicItem.toAlbumInfo(tracks.get(i));
                if (info != null)
                {
                    infos.add(info);
                }
            }
            // With no account the user URL is built from an empty user id.
            String userId = tidalAccount == null ? "" : tidalAccount.userId;
            String url = TidalUrlBuilder.buildUserUrl(userId);
            String title = StringResources.get("tidal_My_Music");
            PlaylistHeader didlItem = new PlaylistHeader();
            didlItem.listName = title;
            didlItem.sourceName = "Tidal";
            didlItem.searchUrl = url;
            didlItem.isRadio = false;
            // In alarm mode the label joins the track title and the list title. Example: a track
            // titled Intro gives "Intro - " followed by the localized list title.
            if (isAlarmMode)
            {
                String name = tracks.get(position).title;
                didlItem.listName = name + " - " + title;
                selectTrackForAlarm(didlItem, position);
            }
            else
            {
                // Starts the converted list at the given index on the playback service, then asks
                // the host to show its player view. The cast requires the host to be a
                // MusicContentPagersActivity.
                PlaybackService.playItems(didlItem, infos, position);
                ((MusicContentPagersActivity) getActivity()).showPlayView(true);
            }
        }
    }

    /**
     * Wraps the list URL and a starting index in a preset resource labeled with the list name, and
     * hands it to the alarm screen.
     */
    private void selectTrackForAlarm(PlaylistHeader item, int position)
    {
        PresetResource resource = new PresetResource();
        resource.searchUrl = item.searchUrl;
        // startIndex is one-based. Example: the first track, position 0, is stored as 1.
        resource.startIndex = position + 1;
        KeyValueItem alarmItem = new KeyValueItem("Tidal", resource);
        alarmItem.setLabel(item.listName);

        // The host must be an AlarmMusicSelectActivity. This path is only reached when isAlarmMode
        // is set.
        AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity) getHostActivity();
        activity.onMusicItemSelected(alarmItem);
    }

    /**
     * Does nothing without a current device. In alarm mode it selects the first track. When the
     * device is already playing one of these tracks it cycles the play state; otherwise it starts
     * the list from the first track.
     */
    private void togglePlayback()
    {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null)
        {
            return;
        }

        if (isAlarmMode)
        {
            playTracks(0);
            return;
        }

        // The status strings follow the UPnP transport state names. STOPPED and PAUSED_PLAYBACK
        // resume play, and PLAYING pauses. Any other state falls through unchanged but is still
        // written back.
        PlayStatus ps = deviceInfo.playStatus;
        if (isPlayingFromList())
        {
            String status = ps.getState();
            if (status.equals("STOPPED"))
            {
                WAApplication.instance.getPlaybackService().play();
                status = "PLAYING";
            }
            else if (status.equals("PLAYING"))
            {
                WAApplication.instance.getPlaybackService().pause();
                status = "PAUSED_PLAYBACK";
            }
            else if (status.equals("PAUSED_PLAYBACK"))
            {
                WAApplication.instance.getPlaybackService().play();
                status = "PLAYING";
            }
            // The local play status is updated at once, so the button reflects the new state
            // before the device reports it.
            ps.setState(status);
            updatePlayButton(status);
        }
        else
        {
            playTracks(0);
        }
    }

    /**
     * Returns true when the device's current album info has the same title, album and artist as
     * any track, and stops at the first match. It expects those three fields to be non-null
     * whenever tracks is non-empty. A null device or null list returns false.
     */
    private boolean isPlayingFromList()
    {
        boolean playing = false;
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null)
        {
            return playing;
        }
        final PlayStatus ps = deviceInfo.playStatus;
        List<MusicItem> items = tracks;
        for (int i = 0; items != null && i < items.size(); i++)
        {
            AlbumInfo info = MusicItem.toAlbumInfo(items.get(i));
            if (info != null && ps.albumInfo.title.equals(info.title) && ps.albumInfo.album.equals(info.album) && ps.albumInfo.artist.equals(info.artist))
            {
                playing = true;
                break;
            }
        }

        return playing;
    }

    /**
     * Posts the change to uiHandler so callers on any thread can use it. STOPPED and
     * PAUSED_PLAYBACK set the pause drawable, and PLAYING sets the play drawable. Other states
     * leave the button unchanged, and alarm mode skips the button entirely.
     */
    private void updatePlayButton(final String state)
    {
        if (isAlarmMode)
        {
            return;
        }

        uiHandler.post(new Runnable() {

            @Override
            public void run()
            {
                if (state.equals("STOPPED"))
                {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                }
                else if (state.equals("PLAYING"))
                {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                }
                else if (state.equals("PAUSED_PLAYBACK"))
                {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                }

            }
        });

    }

    /**
     * Expects tracks to be non-null. With tracks present it mirrors the device state on the play
     * button when one of them is playing, and shows the stopped look otherwise. It then redraws
     * the list rows through the adapter.
     */
    public void refreshPlayState()
    {
        if (tracks.size() > 0)
        {
            final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
            if (deviceInfo == null)
                return;
            final PlayStatus ps = deviceInfo.playStatus;
            if (isPlayingFromList())
            {
                updatePlayButton(ps.getState());
            }
            else
            {
                updatePlayButton("STOPPED");
            }
        }
        MusicAdapter la = findListAdapter();
        if (la != null)
        {
            la.notifyDataSetChanged();
        }

    }

    /**
     * Builds share data from the converted tracks and passes it to addPreset. The preset image is
     * taken from the first converted track, so at least one track must convert. It also reads the
     * account's cover URL, so an account must exist for sourceId.
     */
    private void showSharePanel(View v)
    {
        if (tracks != null && tracks.size() > 0)
        {
            List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
            int size = tracks.size();
            for (int i = 0; i < size; i++)
            {
                AlbumInfo info = MusicItem.toAlbumInfo(tracks.get(i));
                if (info != null)
                {
                    infos.add(info);
                }
            }

            String userId = tidalAccount == null ? "" : tidalAccount.userId;
            String url = TidalUrlBuilder.buildUserUrl(userId);
            String title = StringResources.get("tidal_My_Music");
            ShareInfo share = new ShareInfo();
            share.activity = getHostActivity();
            share.anchorView = v;
            share.id = 0;
            share.url = url;
            share.title = title;
            share.position = 0;
            share.offset = 0;
            share.presetDetail = infos.get(0).albumArtUrl;
            share.albumList = infos;
            // A new session id is appended to the title so each share gets its own name.
            share.name = title + ShareInfo.newSessionId();
            share.source = "Tidal";
            share.isLocal = false;
            share.sourceCoverUrl = AccountManager.getInstance().getAccount(sourceId).coverUrl;
            addPreset(share);
        }
    }

    private void fetchPlaylists(final String category)
    {
        // The posted hide is a fallback after 20000 ms in case no callback ever arrives. A new load
        // replaces the earlier load's fallback, so it cannot hide this load's overlay early.
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.get("tidal_Loading____"));
        uiHandler.removeCallbacks(hideLoadingTimeout);
        uiHandler.postDelayed(hideLoadingTimeout, 20000);

        setEmptyLayoutShown(false);
        // The request is posted rather than made directly, so it starts after the current message
        // finishes, for example after onActivityCreated returns. The reply goes to
        // playlistsCallback, which starts the second step.
        uiHandler.post(new Runnable() {

            @Override
            public void run()
            {
                TidalApi.fetchCategory(
                        tidalAccount == null ? "" : tidalAccount.userId,
                        category,
                        tidalAccount.sessionId,
                        "320x214",
                        0,
                        999,
                        playlistsCallback);
            }
        });
    }

    /**
     * Shows the loading overlay, schedules a hide after 15000 ms and requests one category. The
     * reply goes to contentCallback, which ignores it unless currentTab still matches the
     * category.
     */
    private void fetchItems(final String category, String imageSize)
    {
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.get("tidal_Loading____"));
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                WAApplication.instance.showLoading(getHostActivity(), false, null);
            }
        }, 15000);

        setEmptyLayoutShown(false);
        if (loadingMore && tracks != null)
        {
            int pageEnd = tracks.size() + 20;
        }

        TidalApi.fetchItemsPage(
                tidalAccount == null ? "" : tidalAccount.userId,
                category,
                tidalAccount.sessionId,
                imageSize,
                0,
                9999,
                contentCallback);
        // The flag is cleared right after the request is issued, not when the reply arrives.
        loadingMore = false;
    }

    /**
     * Routes the list to the grid or the list adapter by the value of currentTab when the posted
     * runnable runs, not when it is called. A tab change in between sends the items to the new
     * tab's layout.
     */
    private void showItems(final List<MusicItem> items)
    {
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    // Tabs 1 and 2 use the grid layout. updateGridData and updateListOnUi post
                    // once more, so the adapter changes two messages after this call.
                    if (currentTab == 1 || currentTab == 2)
                    {
                        updateGridData(currentTab, items);
                    }
                    else if (currentTab == 0 || currentTab == 3)
                    {
                        updateListOnUi(currentTab, items);
                    }
                }
            });
        }
    }

    /**
     * Replaces whatever is in tabContainer with a layout for currentTab and a new, empty adapter
     * set to the fragment's alarm mode. Any previously shown items are dropped until showItems
     * runs again. The pull listener is bound at the end for both layouts.
     */
    private void refreshListView()
    {
        MusicAdapter la = new MusicAdapter(getHostActivity());
        la.setAlarmMode(isAlarmMode);
        if (tabContainer != null)
        {
            tabContainer.removeAllViews();
        }

        if (currentTab == 1 || currentTab == 2)
        {
            // gridview
            View contentView = LayoutInflater.from(getHostActivity()).inflate(R.layout.frag_gridview_downrefresh_base,
                    null);

            TextView loading = (TextView) contentView.findViewById(R.id.vptr_hint_loading);
            if (loading != null)
            {
                loading.setText(StringResources.get("tidal_Loading____"));
            }
            tabContainer.addView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // initContentView is called after the inflated layout is added under rootView, so
            // anything it looks up through rootView includes the new content.
            initContentView(rootView);

            gridView.setBackgroundColor(ThemeColors.contentBackground);
            gridView.setAdapter(la);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Grid positions map straight to the cached lists because the grid has no
                    // header. The artist tab returns early on an empty list or a null item, which
                    // also skips the attach call below.
                    if (currentTab == 1)
                    {
                        if (artists == null || artists.size() <= 0)
                        {
                            return;
                        }
                        MusicItem musicItem = artists.get(position);
                        if (musicItem == null)
                        {
                            return;
                        }
                        ArtistDetailFragment artistFragment = new ArtistDetailFragment();
                        TidalCategory artist = new TidalCategory();
                        artist.name = musicItem.artist;
                        // The item id is turned into a String by concatenation with an empty
                        // string.
                        artist.path = "" + musicItem.id;
                        artist.imageUrl = musicItem.coverUrl;
                        artistFragment.setArtist(artist, "artists");
                        FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, artistFragment, true);
                    }
                    else if (currentTab == 2)
                    {
                        TidalDetailFragment musicDetailFragment = new TidalDetailFragment();
                        // Album details are opened with the album item and the albums category.
                        musicDetailFragment.setData(albums.get(position), "albums", false, true);
                        FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, musicDetailFragment, true);
                    }
                    FragmentUtils.attachFragment(getHostActivity(), MyMusicFragment.this);
                }
            });

        }
        else if (currentTab == 0 || currentTab == 3)
        {
            // ListView
            View contentView = LayoutInflater.from(getHostActivity()).inflate(R.layout.frag_xmly_pagesearch_base, null);
            TextView loading = (TextView) contentView.findViewById(R.id.vptr_hint_loading);
            if (loading != null)
            {
                loading.setText(StringResources.get("tidal_Loading____"));
            }
            tabContainer.addView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            initContentView(rootView);
            if (AppFlags.lightMode)
            {
                listView.setBackgroundColor(ThemeColors.contentBackground);
            }

            // Only the tracks tab gets the header with play and share. It is added before
            // setAdapter, which list views on older platform levels require. It also makes the
            // list wrap the adapter, which is why adapterOf unwraps it and track positions are
            // shifted by one.
            if (currentTab == 3)
            {
                View v = createAlbumHeader();
                listView.addHeaderView(v);
            }

            listView.setAdapter(la);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The playlist list has no header, so position indexes the rebuilt combined
                    // list directly. Example: with 2 user playlists, position 2 is the first
                    // online playlist.
                    if (currentTab == 0)
                    {
                        TidalDetailFragment musicDetailFragment = new TidalDetailFragment();
                        List<MusicItem> playlists = new ArrayList<MusicItem>();
                        if (userPlaylists != null)
                        {
                            playlists.addAll(userPlaylists);
                        }
                        if (onlinePlaylists != null)
                        {
                            playlists.addAll(onlinePlaylists);
                        }
                        MusicItem mi = playlists.get(position);
                        // The third argument is true when the playlist type equals USER, compared
                        // in upper case on both sides so letter case does not matter. Each
                        // combined item must be a PlaylistItem for the cast.
                        musicDetailFragment.setData(mi, "playlists",
                                ((PlaylistItem) mi).playlistType.toUpperCase().equals("USER".toUpperCase()), false);
                        FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, musicDetailFragment, true);
                        FragmentUtils.attachFragment(getHostActivity(), MyMusicFragment.this);
                    }
                    else if (currentTab == 3 && position > 0)
                    {
                        // position 0 is the album header
                        playTracks(position - 1);
                    }
                }
            });

            // When the adapter reports loaded items, they are converted to AlbumInfo and passed to
            // the inherited song list and option setup, and the options UI is then attached to
            // listView. An empty or null item list does nothing.
            la.setOnItemsLoadedListener(new MusicAdapter.OnItemsLoadedListener() {

                @Override
                public void onItemsLoaded(final int category, List<MusicItem> items)
                {
                    if (items != null && items.size() > 0)
                    {
                        int size = items.size();
                        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
                        for (int i = 0; i < size; i++)
                        {
                            AlbumInfo info = MusicItem.toAlbumInfo(items.get(i));
                            if (info != null)
                            {
                                list.add(info);
                            }
                        }
                        showSongList(list, category);
                        setOption0Enabled(true);
                        refreshOption3();
                        setRestricted(true);
                        setOption6Enabled(true);
                        setOption7Enabled(true);
                        refreshOption5();

                        showOptions(listView);
                    }
                }
            });
        }
        // A pull-down refresh completes at once without reloading. A pull-up load more also
        // completes at once, and only on the tracks tab with tracks already present does it mark
        // loadingMore and request the tracks again.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
            {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
            {
                pullToRefreshLayout.loadmoreCompleted();
                // ListView
                if (currentTab == 3)
                {
                    if (tracks != null && tracks.size() > 0)
                    {
                        loadingMore = true;
                        fetchItems("tracks", "320x320");
                    }
                }

            }
        });

    }

    /**
     * Removes the song selected in the options popup from the account's favorite tracks. It shows
     * a deleting overlay with a 20000 ms fallback hide, and the reply goes to deleteCallback.
     */
    @Override
    public void onTidalFavorite()
    {
        super.onTidalFavorite();
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.get("tidal_Deleting____"));
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                WAApplication.instance.showLoading(getHostActivity(), false, null);
            }
        }, 20000);

        // The popup's selected position indexes its song list. The same index is later used to
        // remove from tracks in deleteCallback.
        AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
        ItemInfo account = AccountManager.getInstance().getAccount(sourceId);
        // userId falls back to an empty string, but the token lookup on the next line reads the
        // account without a null check.
        String userId = account != null ? account.userId : "";
        String token = AccountManager.getInstance().getAccount(sourceId).sessionId;
        TidalApi.removeFavorite(userId, "tracks", "" + info.trackId, token, deleteCallback);
    }

    /**
     * Both outcomes are posted to uiHandler, so the overlay, the messages and the list rebuild run
     * on the fragment's thread.
     */
    private TidalApi.FavoriteCallback deleteCallback = new TidalApi.FavoriteCallback() {

                                                @Override
                                                public void onSuccess(String result)
                                                {
                                                    if (uiHandler != null)
                                                    {
                                                        uiHandler.post(new Runnable() {

                                                            @Override
                                                            public void run()
                                                            {
                                                                WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                WAApplication.instance.showMessage(getHostActivity(), true, StringResources.get("tidal_Delete_success"));
                                                                refreshListView();
                                                                // refreshListView runs before the removal. It
                                                                // rebuilds the list with a new header and an empty
                                                                // adapter, and showItems then refills it.
                                                                // optionsPopup.selectedPosition must index tracks in the
                                                                // same order as selection.items.
                                                                if (tracks != null)
                                                                {
                                                                    // Removes by index, shifting later tracks up.
                                                                    // Example: selectedPosition 2 removes the third
                                                                    // track and the fourth becomes index 2.
                                                                    tracks.remove(optionsPopup.selectedPosition);
                                                                }
                                                                // Deleting the last track shows the empty view.
                                                                // Otherwise the header cover is reloaded from the
                                                                // new first track and the rows are refilled.
                                                                if (tracks == null || tracks.size() <= 0)
                                                                {
                                                                    setEmptyLayoutShown(true);
                                                                }
                                                                else
                                                                {
                                                                    loadHeaderImage(tracks.get(0).coverUrl);
                                                                    showItems(tracks);
                                                                }

                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable error)
                                                {
                                                    if (uiHandler != null)
                                                    {
                                                        uiHandler.post(new Runnable() {

                                                            @Override
                                                            public void run()
                                                            {
                                                                WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                // On failure the list and tracks are left as they
                                                                // were and only a failure message is shown.
                                                                WAApplication.instance.showMessage(getHostActivity(), true, StringResources.get("tidal_Delete_fail"));

                                                            }
                                                        });
                                                    }

                                                }
                                            };

    /**
     * Shared by fetchItems and the second step of the playlist load. For each tab, a non-empty
     * reply replaces the cache and is shown, an empty reply keeps an existing cache untouched, and
     * an empty reply with no cache shows the empty view.
     */
    private TidalApi.TidalListCallback contentCallback = new TidalApi.TidalListCallback() {

                                                  public void onSuccess(String category, int size, List<MusicItem> items)
                                                  {
                                                      if (currentTab == 0)
                                                      {
                                                          if (category.equals("playlists"))
                                                          {
                                                              // The playlist branch proceeds if either the new
                                                              // user playlists or the stored online playlists have
                                                              // entries. The reply is stored even when it is null
                                                              // or empty, and the combined list is then shown.
                                                              if ((items != null && items.size() > 0)
                                                                      || (onlinePlaylists != null && onlinePlaylists.size() > 0))
                                                              {
                                                                  setEmptyLayoutShown(false);
                                                                  userPlaylists = items;
                                                                  List<MusicItem> list = new ArrayList<MusicItem>();
                                                                  if (userPlaylists != null)
                                                                  {
                                                                      list.addAll(userPlaylists);
                                                                  }
                                                                  if (onlinePlaylists != null)
                                                                  {
                                                                      list.addAll(onlinePlaylists);
                                                                  }
                                                                  showItems(list);

                                                              }
                                                              else
                                                              {
                                                                  setEmptyLayoutShown(true);
                                                              }

                                                          }
                                                      }
                                                      else if (currentTab == 1)
                                                      {
                                                          if (category.equals("artists"))
                                                          {
                                                              // Each non-playlist branch hides the overlay as soon
                                                              // as its category matches, before deciding what to
                                                              // show.
                                                              WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                              if (items != null && items.size() > 0)
                                                              {
                                                                  setEmptyLayoutShown(false);
                                                                  artists = items;
                                                                  showItems(artists);
                                                              }
                                                              else if (artists != null && artists.size() > 0)
                                                              {

                                                              }
                                                              else
                                                              {
                                                                  setEmptyLayoutShown(true);
                                                              }
                                                          }
                                                      }
                                                      else if (currentTab == 2)
                                                      {
                                                          if (category.equals("albums"))
                                                          {
                                                              WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                              if (items != null && items.size() > 0)
                                                              {
                                                                  setEmptyLayoutShown(false);
                                                                  albums = items;
                                                                  showItems(albums);
                                                              }
                                                              else if (albums != null && albums.size() > 0)
                                                              {

                                                              }
                                                              else
                                                              {
                                                                  setEmptyLayoutShown(true);
                                                              }
                                                          }
                                                      }
                                                      else if (currentTab == 3)
                                                      {
                                                          if (category.equals("tracks"))
                                                          {
                                                              WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                              if (items != null && items.size() > 0)
                                                              {
                                                                  setEmptyLayoutShown(false);
                                                                  tracks = items;
                                                                  // tracks was just assigned a non-empty list, so the
                                                                  // first cover is always available here.
                                                                  if (tracks != null && tracks.size() > 0)
                                                                  {
                                                                      loadHeaderImage(tracks.get(0).coverUrl);
                                                                  }

                                                                  showItems(tracks);
                                                              }
                                                              else if (tracks != null && tracks.size() > 0)
                                                              {

                                                              }
                                                              else
                                                              {
                                                                  setEmptyLayoutShown(true);
                                                              }
                                                          }
                                                      }
                                                  }

                                                  // Errors are handled per tab on uiHandler. A cached
                                                  // list for the current tab is shown again, and
                                                  // without one the overlay is hidden and the empty
                                                  // view is shown.
                                                  @Override
                                                  public void onError(Throwable error)
                                                  {
                                                      if (currentTab == 0)
                                                      {
                                                          if (uiHandler != null)
                                                          {
                                                              uiHandler.post(new Runnable() {

                                                                  @Override
                                                                  public void run()
                                                                  {
                                                                      WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                      // Only the online list decides between redisplay and
                                                                      // the empty view, matching the tab handler's check.
                                                                      if (onlinePlaylists != null && onlinePlaylists.size() > 0)
                                                                      {
                                                                          List<MusicItem> list = new ArrayList<MusicItem>();
                                                                          if (userPlaylists != null)
                                                                          {
                                                                              list.addAll(userPlaylists);
                                                                          }
                                                                          if (onlinePlaylists != null)
                                                                          {
                                                                              list.addAll(onlinePlaylists);
                                                                          }
                                                                          showItems(list);
                                                                      }
                                                                      else
                                                                      {
                                                                          setEmptyLayoutShown(true);
                                                                      }

                                                                  }
                                                              });
                                                          }
                                                      }
                                                      else if (currentTab == 1)
                                                      {
                                                          if (uiHandler == null)
                                                          {
                                                              WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                          }
                                                          else
                                                          {
                                                              uiHandler.post(new Runnable() {

                                                                  @Override
                                                                  public void run()
                                                                  {
                                                                      // When the cache is shown, the overlay is hidden
                                                                      // later by updateGridData rather than here.
                                                                      if (artists != null && artists.size() > 0)
                                                                      {
                                                                          showItems(artists);
                                                                      }
                                                                      else
                                                                      {
                                                                          WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                          setEmptyLayoutShown(true);
                                                                      }

                                                                  }
                                                              });

                                                          }

                                                      }
                                                      else if (currentTab == 2)
                                                      {
                                                          if (uiHandler == null)
                                                          {
                                                              WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                          }
                                                          else
                                                          {
                                                              uiHandler.post(new Runnable() {

                                                                  @Override
                                                                  public void run()
                                                                  {
                                                                      if (albums != null && albums.size() > 0)
                                                                      {
                                                                          showItems(albums);
                                                                      }
                                                                      else
                                                                      {
                                                                          WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                          setEmptyLayoutShown(true);
                                                                      }
                                                                  }
                                                              });

                                                          }
                                                      }
                                                      else if (currentTab == 3)
                                                      {
                                                          if (uiHandler == null)
                                                          {
                                                              WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                          }
                                                          else
                                                          {
                                                              uiHandler.post(new Runnable() {

                                                                  @Override
                                                                  public void run()
                                                                  {
                                                                      if (tracks != null && tracks.size() > 0)
                                                                      {
                                                                          showItems(tracks);
                                                                      }
                                                                      else
                                                                      {
                                                                          WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                          setEmptyLayoutShown(true);
                                                                      }
                                                                  }
                                                              });

                                                          }
                                                      }

                                                  }
                                              };

    /**
     * First step of the playlist load. It stores the online playlists, then requests the user's
     * playlist items for the same category with the same image size. contentCallback then merges
     * the two lists. A reply that arrives after the user has left the playlists tab is dropped and
     * the second step does not run.
     */
    private TidalApi.TidalListCallback playlistsCallback = new TidalApi.TidalListCallback() {

                                                    public void onSuccess(String category, int size, List<MusicItem> items)
                                                    {
                                                        if (currentTab == 0)
                                                        {
                                                            onlinePlaylists = items;
                                                            String userId = tidalAccount == null ? "" : tidalAccount.userId;
                                                            String imageSize = "320x214";
                                                            // The session id is read from the account without
                                                            // the null fallback used for the user id.
                                                            String sharedToken = tidalAccount.sessionId;
                                                            TidalApi.fetchPlaylistItems(
                                                                    userId,
                                                                    sharedToken,
                                                                    category,
                                                                    imageSize,
                                                                    contentCallback);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable error)
                                                    {
                                                        // Same recovery as contentCallback's playlists
                                                        // branch: show the stored combined list if online
                                                        // playlists exist, otherwise show the empty view.
                                                        if (currentTab == 0)
                                                        {
                                                            if (uiHandler != null)
                                                            {
                                                                uiHandler.post(new Runnable() {

                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        WAApplication.instance.showLoading(getHostActivity(), false, null);
                                                                        if (onlinePlaylists != null && onlinePlaylists.size() > 0)
                                                                        {
                                                                            List<MusicItem> list = new ArrayList<MusicItem>();
                                                                            if (userPlaylists != null)
                                                                            {
                                                                                list.addAll(userPlaylists);
                                                                            }
                                                                            if (onlinePlaylists != null)
                                                                            {
                                                                                list.addAll(onlinePlaylists);
                                                                            }
                                                                            showItems(list);

                                                                        }
                                                                        else
                                                                        {
                                                                            setEmptyLayoutShown(true);
                                                                        }

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                };

    /**
     * Builds a fresh header sized to the full screen width by two fifths of it. Example: a width
     * of 1080 gives a height of 432. It rebinds the header button fields to this header, so older
     * headers no longer match clickListener.
     */
    private View createAlbumHeader()
    {
        View header = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_album_header_001, null);
        header.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
        headerImage = (ImageView) header.findViewById(R.id.vcontent_header_img);
        heartButton = (Button) header.findViewById(R.id.vheart);
        presetButton = (Button) header.findViewById(R.id.vpreset);
        playButton = (Button) header.findViewById(R.id.vplay);

        // In alarm mode or when the config hides presets, the share button is made INVISIBLE, so
        // it keeps its space in the header layout.
        if (isAlarmMode || AppConfig.hidePresetButton)
        {
            if (presetButton != null)
            {
                presetButton.setVisibility(View.INVISIBLE);
            }
        }

        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
        // The heart button is removed from the layout with GONE, though its listener is still set.
        heartButton.setVisibility(View.GONE);

        heartButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        return header;
    }

    /**
     * Loads the cover as a bitmap with memory caching on, the source image cached on disk, and a
     * placeholder and error image. Success shows a blurred version in the header. An error shows
     * the default header image. Both use headerImage as it is when the load finishes, which is the
     * most recently built header.
     */
    private void loadHeaderImage(String url)
    {
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
        GlideMgtUtil.loadBitmap(getContext(), url, config, new BitmapLoadingListener() {

            @Override
            public void onSuccess(Bitmap bitmap)
            {
                BlurBannerHelper.setBlurredImage(headerImage, bitmap);
            }

            @Override
            public void onError()
            {
                DefaultImageHelper.setDefaultImage(headerImage, getHostActivity(), R.drawable.sourcemanage_tidalhome_017);
            }
        });
    }

    /**
     * Looks up the list adapter now and posts the update. The posted step hides the overlay,
     * replaces the adapter's items for the given tab value and redraws. Nothing happens when no
     * list adapter is found.
     */
    private void updateListOnUi(final int category, final List<MusicItem> items)
    {
        final MusicAdapter l = findListAdapter();
        if (l != null && uiHandler != null)
        {
            uiHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    WAApplication.instance.showLoading(getHostActivity(), false, null);
                    l.setItems(category, items);
                    l.notifyDataSetChanged();
                    if (currentTab == 3)
                    {
                        // On the tracks tab the play button is re-synced with the device after the
                        // rows change.
                        refreshPlayState();
                    }
                }
            });

        }
    }

    /**
     * Scans the children of tabContainer for the content_view id and returns the adapter of the
     * last one found, or null. The cast to ListView expects the current content to be the list
     * layout.
     */
    private MusicAdapter findListAdapter()
    {
        MusicAdapter adapter = null;
        if (tabContainer != null)
        {
            int size = tabContainer.getChildCount();
            for (int i = 0; i < size; i++)
            {
                View view = tabContainer.getChildAt(i);
                ListView list = (ListView) view.findViewById(R.id.content_view);
                if (list != null)
                {
                    adapter = adapterOf(list);
                }
            }
        }
        return adapter;
    }

    /**
     * Same flow as updateGridData's list counterpart, without the play-state refresh. Nothing
     * happens when no grid adapter is found.
     */
    public void updateGridData(final int category, final List<MusicItem> items)
    {
        final MusicAdapter adapter = findGridAdapter();
        if (adapter != null && uiHandler != null)
        {
            uiHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    WAApplication.instance.showLoading(getHostActivity(), false, null);
                    adapter.setItems(category, items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Like findListAdapter, but for the grid layout. As a side effect it sets both grid spacings
     * to zero on every lookup.
     */
    private MusicAdapter findGridAdapter()
    {
        MusicAdapter adapter = null;
        if (tabContainer != null)
        {
            int size = tabContainer.getChildCount();
            for (int i = 0; i < size; i++)
            {
                View view = tabContainer.getChildAt(i);
                PullableGridView grid = (PullableGridView) view.findViewById(R.id.content_view);
                if (grid != null)
                {
                    grid.setHorizontalSpacing(0);
                    grid.setVerticalSpacing(0);
                    adapter = adapterOf(grid);
                }
            }
        }
        return adapter;
    }

    /**
     * Returns null for a null list. A list with header views wraps the adapter in a
     * HeaderViewListAdapter, so the wrapped MusicAdapter is unwrapped before the cast.
     */
    public MusicAdapter adapterOf(final ListView list)
    {
        if (list == null)
        {
            return null;
        }

        ListAdapter la = list.getAdapter();
        if (la instanceof HeaderViewListAdapter)
        {
            la = ((HeaderViewListAdapter) la).getWrappedAdapter();
        }
        return (MusicAdapter) la;
    }

    /**
     * Same unwrapping for grids. The result is cast to MusicAdapter, which refreshListView always
     * sets.
     */
    public MusicAdapter adapterOf(final GridView grid)
    {
        if (grid == null)
        {
            return null;
        }

        ListAdapter la = grid.getAdapter();
        if (la instanceof HeaderViewListAdapter)
        {
            la = ((HeaderViewListAdapter) la).getWrappedAdapter();
        }
        return (MusicAdapter) la;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // The superclass handles the event first. This method then adds handling for fragment-hide
        // and login events.
        super.update(observable, data);
        if (data instanceof FragmentEvent)
        {
            FragmentEvent fe = (FragmentEvent) data;
            // When a screen on top is hidden while the tracks tab is open, the cached tracks are
            // pushed through showItems again. updateListOnUi then re-syncs the play button.
            // Nothing happens without a list adapter or tracks.
            if (fe.getEventType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
            {
                if (currentTab == 3)
                {
                    MusicAdapter adapter = findListAdapter();
                    if (adapter == null)
                    {
                        return;
                    }
                    List<MusicItem> items = tracks;
                    if (items == null || items.size() <= 0)
                    {
                        return;
                    }
                    showItems(items);
                }
            }
        }
        else if (data instanceof LoginStatusEvent)
        {
            LoginStatusEvent event = (LoginStatusEvent) data;
            // Each login event clears the matching cache in place and refetches that category. The
            // reply is shown only if the user is on the matching tab. The tracks event has no
            // handling here.
            if (event.getEventType() == EventType.Type_My_Music_Playlists)
            {
                if (onlinePlaylists != null)
                {
                    // The lists are cleared rather than set to null, so the tab handlers see size
                    // zero and fetch again if this reload fails.
                    onlinePlaylists.clear();
                }
                if (userPlaylists != null)
                {
                    userPlaylists.clear();
                }
                fetchPlaylists("playlists");
            }
            else if (event.getEventType() == EventType.Type_My_Music_Artist)
            {
                if (artists != null)
                {
                    artists.clear();
                }
                fetchItems("artists", "320x214");
            }
            else if (event.getEventType() == EventType.Type_My_Music_Album)
            {
                if (albums != null)
                {
                    albums.clear();
                }
                fetchItems("albums", "160x160");
            }
            else if (event.getEventType() == EventType.Type_My_Music_Tracks)
            {
            }
        }
    }
}
