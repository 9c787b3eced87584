/*
 * Shows the tracks stored in one fixed favoriteManager folder as a list, topped by a header
 * holding a blurred album-art banner, a play/pause button and a preset button. createView finds,
 * wires and themes the views, and onActivityCreated then calls reloadList. reloadList calls
 * refreshContent to choose between the empty state and the list and to set the header, then
 * installs a fresh AlbumInfoAdapter. Taps open an options popup, while long presses and the play
 * button send the folder to PlaybackService.playQueue. The observer callback reloads the list on a
 * hide event, and play state is read from WAApplication.instance.currentDevice.
 */
package com.galsaza.view.pagesmsccontent.favorite;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AlbumInfoAdapter;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.MediaUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FavoriteFragment extends PresetPageSimpleFragment
{
    /**
     * Once initPageViews adds headerView, getAdapter can return a HeaderViewListAdapter wrapping
     * the AlbumInfoAdapter, so addToFavorites and the long-click listener unwrap it before use.
     */
    ListView listView;
    TextView emptyTextView;
    View emptyLayout;
    ImageView emptyImageView;
    TextView titleView;
    Button backButton;
    Button moreButton;
    TextView emptyTipView2,emptyTipView3;

    /**
     * Used for the empty message only when AppConfig.useEmptyLayout is false; otherwise the
     * emtpy_layout view is shown and hidden instead.
     */
    TextView emptyLabel = null;

    /**
     * Inflated once in initPageViews; setPlayButtonState changes nothing while it is still null.
     */
    View headerView = null;
    ImageView headerBgView = null;
    ImageView playButton = null;
    ImageView presetButton = null;
    /**
     * Kept in its original case for the ShareInfo built in playAll, while titleView shows an
     * uppercased copy.
     */
    String title = "";

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
     * reloads posted from update run on that thread.
     */
    Handler handler = new Handler();

    /**
     * Set in initPageViews, so applyTheme, refreshContent and the empty-label setup all depend on
     * initPageViews running first.
     */
    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtils.cleanUp(getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // contentView is the inherited root that every findViewById here searches; inflating with
        // a null parent means the layout root's own layout_* attributes are not applied.
        contentView = inflater.inflate(R.layout.frag_menu_favorite, null);

        // Order matters: initPageViews finds the views and loads resources, bindPageListeners wires
        // moreButton and backButton, and finishPageSetup themes views that must already be found.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built only here, after the view exists; reloadList does
        // nothing while listView is still null.
        reloadList();
    }

    @Override
    public void initPageViews()
    {
        resources = WAApplication.instance.getResources();
        listView = (ListView)contentView.findViewById(R.id.vlist);
        titleView = (TextView)contentView.findViewById(R.id.vtitle);
        backButton = (Button)contentView.findViewById(R.id.vback);
        moreButton = (Button)contentView.findViewById(R.id.vmore);
        emptyLayout = contentView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView)contentView.findViewById(R.id.emtpy_textview);
        emptyLabel = (TextView)contentView.findViewById(R.id.id_lable_empty);
        emptyImageView = (ImageView)contentView.findViewById(R.id.img_empty);

        title = getString(R.string.title_favourite);
        // Only the displayed text is uppercased; the title field keeps its original form.
        titleView.setText(title.toUpperCase());
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(contentView);

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);
        // The header is full screen width and two fifths of it tall, e.g. 1080 px wide gives 1080
        // * 2 / 5 = 432 px; multiplying before dividing keeps integer division from truncating 2 /
        // 5 to 0.
        headerView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
        headerBgView = (ImageView)headerView.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView)headerView.findViewById(R.id.vplay);
        presetButton = (ImageView)headerView.findViewById(R.id.vpreset);
        // Both tip views live in contentView, not in the header layout.
        emptyTipView2 = (TextView) contentView.findViewById(R.id.emtpy_textview_tip2);
        // Html.fromHtml is given an image getter so image tags inside the hint markup render as
        // drawables rather than placeholders.
        emptyTipView2.setText(Html.fromHtml(HtmlTextHelper.getFavoritesHint(), HtmlTextHelper.getImageGetter(getActivity()), null));
        emptyTipView3 = (TextView) contentView.findViewById(R.id.emtpy_textview_tip3);
        emptyTipView3.setText(Html.fromHtml(HtmlTextHelper.getFavoritesTipHint(), HtmlTextHelper.getImageGetter(getActivity()), null));

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                togglePlayback();
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                playAll();
            }
        });
        // The header is added here, before reloadList first sets an adapter; from then on ListView
        // wraps every adapter it is given in a HeaderViewListAdapter.
        listView.addHeaderView(headerView);

        // Puts the placeholder text on whichever empty view the config selects; refreshContent
        // repeats this each time the folder turns out empty.
        if (AppConfig.useEmptyLayout) {
            setEmptyTextRes(contentView, R.string.empty_place_holder);
        } else {
            emptyLabel.setText(resources.getString(R.string.empty_place_holder));
        }

    }

    @Override
    public void bindPageListeners()
    {
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        bindClickListener(backButton);
    }

    @Override
    public void finishPageSetup() {
        // presetButton is made visible in every theme, while playButton is made visible only in
        // the largeTextTheme branch of applyTheme.
        presetButton.setVisibility(View.VISIBLE);
        applyTheme();
    }

    /**
     * Picks exactly one of three branches by precedence: customHeaderTheme is checked first, then
     * largeTextTheme, otherwise the default colours, so when both flags are set only the custom
     * header branch runs.
     */
    private void applyTheme() {
        RelativeLayout contentLayout = (RelativeLayout) contentView
                .findViewById(R.id.vcontent);
        if (AppFlags.customHeaderTheme) {
            RelativeLayout headlayout = (RelativeLayout) contentView
                    .findViewById(R.id.vheader);
            headlayout.setBackgroundColor(ThemeColors.headerBackground);
            contentLayout.setBackgroundColor(resources
                    .getColor(R.color.content_bg));
            emptyLabel.setTextColor(ThemeColors.pressedText);

            if (emptyLayout != null)
                emptyLayout.setBackgroundColor(ThemeColors.contentBackground);

            if (emptyTextView != null)
                emptyTextView.setTextColor(ThemeColors.pressedText);

            // Nested inside the custom header branch: the accent colour replaces the pressedText
            // colour just set, and the empty icon is replaced by a tinted bitmap.
            if (AppFlags.tintEmptyIcon) {
                emptyTextView.setTextColor(ThemeColors.activeAccent);
                // Looked up by name; when no drawable is found, the empty image keeps whatever the
                // layout gave it.
                Drawable image = StringResources.getDrawableByName(WAApplication.instance,
                        0,
                        "sourcemanage_favourite_001_an");
                if (image != null) {
                    Bitmap b = StringResources.tintToBitmap(WAApplication.instance,
                            image, ThemeColors.accentPrimary);

                    if (emptyImageView != null)
                        emptyImageView.setImageBitmap(b);
                }
            }
        }
        else if (AppFlags.largeTextTheme) {
            // getDimension already returns scaled pixels, so the size is applied in PX units;
            // passing it as SP would scale it a second time.
            titleView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.ts_20));
            emptyTipView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.ts_15));
            emptyTipView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.ts_15));
            if (emptyTextView != null) {
                emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.ts_bigger));
            }

            RelativeLayout headlayout = (RelativeLayout) contentView
                    .findViewById(R.id.vheader);
            headlayout.setBackgroundColor(ThemeColors.headerBackground);

            contentLayout.setBackgroundColor(resources
                    .getColor(R.color.content_bg));

            emptyLabel.setTextColor(ThemeColors.pressedText);
            if (emptyLayout != null)
                emptyLayout.setBackgroundColor(ThemeColors.contentBackground);

            // Only this branch colours the list itself; the other two colour the surrounding
            // layouts.
            listView.setBackgroundColor(ThemeColors.contentBackground);
            playButton.setVisibility(View.VISIBLE);

        }
        else {
            contentLayout.setBackgroundColor(ThemeColors.contentBackground);

            emptyLabel.setTextColor(ThemeColors.pressedText);
            if (emptyLayout != null)
                emptyLayout.setBackgroundColor(ThemeColors.contentBackground);

            if (emptyTextView != null)
                emptyTextView.setTextColor(ThemeColors.pressedText);


            // The empty-state icon is tinted inactiveGray unless AppFlags.useMutedAccent selects
            // the muted accent.
            int colorMask = ThemeColors.inactiveGray;
            if (AppFlags.useMutedAccent) {
                colorMask = ThemeColors.accentMuted;
            }

            Drawable image = StringResources.tintDrawable(
                    WAApplication.instance,
                    StringResources.getDrawableByName(WAApplication.instance,
                            0,
                            "sourcemanage_favourite_001_an"), colorMask);

            if (emptyImageView != null)
                emptyImageView.setImageDrawable(image);
        }

    }

    /**
     * Builds a new adapter on each call: reads the folder, shows or hides the empty view the same
     * way refreshContent does, picks a list type from the theme flags and attaches the click and
     * long-click handlers.
     */
    private AlbumInfoAdapter createAdapter()
    {
        List<AlbumInfo> list = favoriteManager.getTracksInFolder("@Favorite5_@_2_@_0Default");

        if (list.size() == 0) {
            if (AppConfig.useEmptyLayout) {
                setEmptyLayoutVisibility(contentView, true);
            } else {
                emptyLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (AppConfig.useEmptyLayout) {
                setEmptyLayoutVisibility(contentView, false);
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
        }

        AlbumInfoAdapter adapter = new AlbumInfoAdapter(getActivity());
        // Both the large-text and custom-header themes use the local-phone row type; every other
        // theme uses TYPE_THIRD.
        if (AppFlags.largeTextTheme || AppFlags.customHeaderTheme) {
            adapter.setListType(AlbumInfoAdapter.ListType.TYPE_LOCAL_PHONE);
        } else {
            adapter.setListType(AlbumInfoAdapter.ListType.TYPE_THIRD);
        }
        adapter.setData(list);

        // A tap hands the adapter's list and position to showSongList, enables the option entries,
        // then opens the options popup anchored on listView.
        adapter.setItemClickListener(new AlbumInfoAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position, List<AlbumInfo> mlist) {
                showSongList(mlist, position);
                setOption0Enabled(true);
                refreshOption3();
                // Entries whose source type contains "Ximalaya" have options 6 and 7 disabled; all
                // others get them enabled, so the flags are reset on every tap.
                if (mlist.get(position).getSourceType()
                        .contains("Ximalaya")) {
                    setOption6Enabled(false);
                    setOption7Enabled(false);
                } else {
                    setOption6Enabled(true);
                    setOption7Enabled(true);
                }
                showOptions(listView);
            }
        });
        adapter.setItemLongClickListener(new AlbumInfoAdapter.ItemLongClickListener()
        {
            @Override
            public void onItemLongClick(int position, List<AlbumInfo> mlist) {
                // The queue is rebuilt from the adapter currently installed in listView, unwrapped
                // if needed, with its URLs resolved by MediaUtils.resolveMediaUrls, rather than
                // from the mlist passed in.
                List<AlbumInfo> listFile = null;
                if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                    AlbumInfoAdapter listFileadapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) listView
                            .getAdapter()).getWrappedAdapter();
                    listFile = MediaUtils.resolveMediaUrls(listFileadapter
                            .getData());
                } else {
                    AlbumInfoAdapter listFileadapter = (AlbumInfoAdapter) listView
                            .getAdapter();
                    listFile = MediaUtils.resolveMediaUrls(listFileadapter
                            .getData());
                }

                // listName gets ShareInfo.uniqueSuffix() appended on each call, while sourceName
                // stays the fixed queue name.
                org.teleal.cling.support.c.a.b.e.PlaylistHeader metadata = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                String queueName = "MyFavouriteQueue";
                metadata.listName = queueName + ShareInfo.uniqueSuffix();
                metadata.sourceName = queueName;
                metadata.searchUrl = "";
                metadata.isRadio = false;

                // Playback starts at the long-pressed position within the resolved list.
                PlaybackService.playQueue(metadata,
                        listFile, position);

                showAlbum();
            }
        });

        return adapter;
    }

    /**
     * 设置列表为空时空界面的显示与消失
     */
    @Override
    protected void setEmptyLayoutVisibility(View root, boolean visiblity) {
        // Nothing changes when root is null or has no emtpy_layout; hiding uses GONE so the empty
        // view takes no space.
        if (root != null) {
            View emptyView = root.findViewById(R.id.emtpy_layout);
            if (emptyView != null) {
                if (visiblity) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public void addToFavorites() {
        super.addToFavorites();
        AlbumInfoAdapter adapter;

        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        } else {
            adapter = (AlbumInfoAdapter) listView.getAdapter();
        }
        optionsPopup.songs.remove(optionsPopup.selectedPosition);
        refreshContent();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing without a selected device and play status; it matches the playing track by
     * playUri, unlike isCurrentInFavorites, which compares artist, album and title.
     */
    public void refreshPlayButton() {
        DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
        if (selectedDevice != null && selectedDevice.playStatus != null) {
            PlayStatus status = selectedDevice.playStatus;

            boolean found = false;

            // getTracksInFolder is called again for the bound check and for each element on every
            // pass.
            for (int index = 0; index < favoriteManager.getTracksInFolder(
                    "@Favorite5_@_2_@_0Default").size(); index++) {
                if (status.albumInfo.playUri
                        .equals(favoriteManager.getTracksInFolder(
                                "@Favorite5_@_2_@_0Default")
                                .get(index).playUri)) {
                    found = true;
                    break;
                }
            }
            // Shows the device's own state only when the playing URI is in the folder; otherwise
            // the button is drawn as STOPPED.
            if (found) {
                setPlayButtonState(status.getPlayState());
            } else {
                setPlayButtonState("STOPPED");
            }
        }
    }

    /**
     * Does nothing until initPageViews has found listView; refreshContent runs first so the empty
     * state and header are current before the new adapter is installed.
     */
    public void reloadList() {
        if (listView != null) {
            refreshContent();

            AlbumInfoAdapter adapter = createAdapter();
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // postInvalidate may be called from any thread and only schedules a redraw.
            listView.postInvalidate();
        }
    }

    /**
     * Maps three state strings to drawables: STOPPED and PAUSED_PLAYBACK share the pause icon,
     * PLAYING gets the play icon, and any other string leaves the background unchanged; state must
     * be non-null because it is the receiver of equals.
     */
    private void setPlayButtonState(String state) {
        if (headerView != null) {
            if (state.equals("STOPPED")) {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            } else if (state.equals("PLAYING")) {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
            } else if (state.equals("PAUSED_PLAYBACK")) {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            }
        }

    }

    private void refreshContent() {
        List<AlbumInfo> list = favoriteManager.getTracksInFolder("@Favorite5_@_2_@_0Default");

        if (list.size() == 0) {
            if (AppConfig.useEmptyLayout) {
                setEmptyLayoutVisibility(contentView, true);
            } else {
                emptyLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (AppConfig.useEmptyLayout) {
                setEmptyLayoutVisibility(contentView, false);
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
        }

        // With tracks present the list is shown, but the header button and banner are updated only
        // when a device is selected, e.g. three favorites and no currentDevice leaves the list
        // visible and the header untouched.
        if (list.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
            if (selectedDevice != null) {
                PlayStatus status = selectedDevice.playStatus;

                // isCurrentInFavorites returns true only when playStatus is non-null, so status is
                // never null when getPlayState is called here.
                if (isCurrentInFavorites()) {
                    setPlayButtonState(status.getPlayState());
                } else {
                    setPlayButtonState("STOPPED");
                }
                // Called only in the non-empty branch, which loadHeaderImage relies on because it
                // reads the folder's first track.
                loadHeaderImage();
            }
        } else {
            // The empty branch hides the list only once the header exists, and sets the
            // placeholder text again before showing the empty view.
            if (headerView != null) {
                listView.setVisibility(View.GONE);
            }
            if (AppConfig.useEmptyLayout) {
                setEmptyTextRes(contentView, R.string.empty_place_holder);
                setEmptyLayoutVisibility(contentView, true);
            } else {
                emptyLabel.setText(resources
                        .getString(R.string.empty_place_holder));
                emptyLabel.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * True when the device's current track has the same artist, album and title as some folder
     * entry, stopping at the first match; the current track's three fields are the receivers of
     * equals, so they must be non-null.
     */
    private boolean isCurrentInFavorites() {
        DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
        boolean isCurrentInFavorites = false;
        if (selectedDevice != null) {
            PlayStatus status = selectedDevice.playStatus;
            if (status != null) {
                String curArtist = status.albumInfo.artist;
                String curAlbum = status.albumInfo.album;
                String curTitle = status.albumInfo.title;
                for (int index = 0; index < favoriteManager.getTracksInFolder(
                        "@Favorite5_@_2_@_0Default").size(); index++) {
                    AlbumInfo album = favoriteManager.getTracksInFolder(
                            "@Favorite5_@_2_@_0Default")
                            .get(index);
                    if (curArtist.equals(album.artist)
                            && curAlbum.equals(album.album)
                            && curTitle.equals(album.title)) {
                        isCurrentInFavorites = true;
                        break;
                    }
                }
            }
        }
        return isCurrentInFavorites;
    }

    /**
     * Collects the folder's remote tracks into a preset, but a single local-music entry cancels
     * the whole preset and shows a toast instead.
     */
    private void playAll() {
        List<AlbumInfo> list = favoriteManager.getTracksInFolder("@Favorite5_@_2_@_0Default");

        List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();

        // Entries without a play URI are skipped; a local entry aborts the preset
        boolean localExist = false;
        // E.g. [A remote, B with blank URI, C local, D remote]: A is added, B is skipped, C sets
        // localExist and breaks the loop, so D is never read and only the toast appears.
        for (AlbumInfo album : list) {
            // Trimming means a whitespace-only URI counts as empty; playUri itself must be
            // non-null.
            if (album.playUri.trim().length() > 0) {
                if (album.getSourceType()
                        .equals(org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC)) {
                    localExist = true;
                    break;
                } else {
                    albumList.add(album);
                }
            }
        }

        if (localExist) {
            Toast.makeText(getActivity(),
                    R.string.idea_home_toast_001,
                    Toast.LENGTH_LONG).show();
        } else {
            // The preset carries the fragment title and the fixed queue name, with zero index,
            // zero count and empty URL and subtitle, and is handed to addPreset.
            ShareInfo info = new ShareInfo();
            info.activity = getActivity();
            info.anchorView = contentView;
            info.id = 0;
            info.subtitle = "";
            info.title = title;
            info.startIndex = 0;
            info.count = 0;
            info.url = "";

            info.albumList = albumList;
            info.name = "MyFavouriteQueue";
            info.queueTitle = "MyFavouriteQueue";
            info.enabled = false;
            addPreset(info);
        }
    }

    /**
     * When the playing track is in the folder this cycles play state; otherwise it queues the
     * whole resolved folder from index 0 and opens the album view, doing nothing at all without a
     * selected device.
     */
    private void togglePlayback() {
        DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
        if (selectedDevice != null) {
            PlayStatus status = selectedDevice.playStatus;

            if (isCurrentInFavorites()) {

                String state = status.getPlayState();

                // E.g. PLAYING calls pause and records PAUSED_PLAYBACK; any state not listed calls
                // nothing and writes the same string back.
                if (state.equals("STOPPED")) {
                    WAApplication.instance.getPlayerController().play();
                    state = "PLAYING";
                } else if (state.equals("PLAYING")) {
                    WAApplication.instance.getPlayerController().pause();
                    state = "PAUSED_PLAYBACK";
                } else if (state.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayerController().play();
                    state = "PLAYING";
                }

                // The new state is written into the shared PlayStatus at once, without waiting for
                // the device to report it, so later refreshes read the same value.
                status.setPlayState(state);
                setPlayButtonState(state);
            } else {

                List<AlbumInfo> listFile = MediaUtils.resolveMediaUrls(favoriteManager.getTracksInFolder("@Favorite5_@_2_@_0Default"));

                // Built the same way as in the long-click handler, with a suffixed list name and
                // fixed source name.
                org.teleal.cling.support.c.a.b.e.PlaylistHeader metadata = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                String queueName = "MyFavouriteQueue";
                metadata.listName = queueName + ShareInfo.uniqueSuffix();
                metadata.sourceName = queueName;
                metadata.searchUrl = "";
                metadata.isRadio = false;

                PlaybackService.playQueue(metadata,
                        listFile, 0);

                showAlbum();
            }
        }
    }

    /**
     * Loads the first favorite's album art at screen width by ttpod_header_height, using
     * global_banner as both placeholder and error image; success sets a blurred copy as the header
     * background and failure sets the default banner.
     */
    private void loadHeaderImage() {
        ImageLoadConfig.OverrideSize ov = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, (int) (getResources().getDimension(R.dimen.ttpod_header_height)));
        GlideMgtUtil.loadBitmap(
                getContext(),
                favoriteManager.getTracksInFolder("@Favorite5_@_2_@_0Default").get(0).albumArtUri,
                ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false)
                        .setAsBitmap(true)
                        .setPlaceHolderResId(R.drawable.global_banner)
                        .setErrorResId(R.drawable.global_banner)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                        .setSize(ov)
                        .build(), new BitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        BlurBannerHelper.setBlurredImage(headerBgView, bitmap);
                    }

                    @Override
                    public void onError() {
                        DefaultImageHelper.setDefaultImage(headerBgView, getActivity(), R.drawable.global_banner);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only FragmentEvent and SettingEvents.PlayerEvent payloads are handled; other
        // notifications are ignored.
        if((data instanceof FragmentEvent)) {
            FragmentEvent event = (FragmentEvent)data;

            if(event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if(handler != null) {
                    // The reload is posted rather than run inline, and checks isAdded when it runs
                    // because the fragment may have been detached in between.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (FavoriteFragment.this.isAdded())
                                FavoriteFragment.this.reloadList();
                        }
                    });
                }
            }
        } else if(data instanceof SettingEvents.PlayerEvent) {
            // Player events are forwarded to onDataRefresh.
            onDataRefresh();
        }
    }

    @Override
    public void onDataRefresh() {}
}
