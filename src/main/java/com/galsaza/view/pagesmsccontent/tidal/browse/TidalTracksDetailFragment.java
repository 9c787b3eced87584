/*
 * Shows a Tidal album, playlist or artist page. It loads a blurred cover banner, requests the
 * item's tracks and the artist's other albums, and fills both lists only after both requests have
 * reported back. A separate request reads the user's favourites of the matching kind to set the
 * heart button. From the page the user can play a track on the current device, toggle play and
 * pause, add a preset, add or remove the favourite, open another album in a new instance of this
 * class, or pick a track as alarm music when isAlarmMode is set. setItemAndType must run before
 * the page is shown, and network callbacks reach the views through handler.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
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
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.tidal.TidalHomeFragment;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalTracksDetailFragment extends TidalRefreshFragment implements Observer {
    /**
     * Static, so every instance shares it, and nothing in this class changes it from 0. It is the
     * page index passed to the track request and to the preset and play URLs.
     */
    private static int pageNumber = 0;
    // Number of requests that must finish before the lists are shown, and how many have finished.
    private int expectedCount = 0;
    private int completedCount = 0;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private LinearLayout tabLayout = null;
    /**
     * The only assignment of handler, so the many handler != null checks below always pass.
     */
    private Handler handler = new Handler();
    private TrackListAdapter3 tracksAdapter = null;

    /**
     * Its id, artistId, albumId, sessionKey, title and coverUrl feed every request here. When it
     * is a PlaylistItem, its uuid replaces the numeric id.
     */
    private MusicItem item = null;
    /**
     * Case handling differs by method: addFavorite, removeFromFavorites and the adapter setup
     * match "albums" ignoring case, while checkFavorite, loadContents and shareTracks compare
     * exactly.
     */
    private String sourceType = "";

    private Resources resources = null;
    /**
     * Starts false and is set by favoriteCheckCallback. Each successful add or remove flips it,
     * and the heart click picks add or remove from its current value.
     */
    private boolean isFavorite = false;
    private ItemInfo sessionInfo = null;
    /**
     * Holds the last favourites list that checkFavorite scanned.
     */
    private List<MusicItem> playlistItems = null;

    private View headerView = null;
    private ImageView headerImage = null;
    private Button heartButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private TextView playCountView = null;
    private TextView subtitleView = null;
    private ExpendListView tracksList = null;

    private TrackListAdapter albumsAdapter = null;
    private LinearLayout albumsContent = null;
    private RelativeLayout albumsTitleLayout = null;
    private TextView albumsGroupTitle = null;
    private TextView albumsMoreView = null;
    private ExpendGridView albumsGrid = null;

    /**
     * Latest album results from albumsCallback, with the current album already taken out.
     * refreshContent, openAlbum and the albums "more" click read it.
     */
    private List<MusicItem> albumList = null;
    /**
     * Latest track results from tracksCallback. refreshContent hands them to tracksAdapter.
     */
    private List<MusicItem> trackList = null;

    /**
     * Must be called before the fragment is shown: createView and onActivityCreated read item and
     * sourceType. Setting expectedCount to 2 covers the tracks request and the albums request.
     */
    public void setItemAndType(MusicItem item, String sourceType) {
        this.item = item;
        this.sourceType = sourceType;
        expectedCount = 2;
        completedCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedInstanceState) {
        // The inflated view is kept and reused across createView calls. A reused view is first
        // detached from its old parent, because adding a view that already has a parent throws
        // IllegalStateException.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_tracks_detail, null);
        } else {
            ViewParent vp = pageContentView.getParent();

            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(pageContentView);
            }
        }

        // Order matters. initPageViews finds the views and creates both adapters, bindPageListeners
        // attaches listeners to them, and finishPageSetup needs resources, which initPageViews
        // sets.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the bitmap in the memory cache, decodes it as a Bitmap, shows global_images while
        // loading and on error, and caches the source data on disk.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false).setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_images).setErrorResId(R.drawable.global_images)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();

        // Needs item to be set already. A loaded cover is blurred into the header, and a failed
        // load falls back to a fixed Tidal drawable.
        GlideMgtUtil.loadBitmap(getContext(), item.coverUrl, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BlurBannerHelper.setBlurredImage(headerImage, bitmap);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
            }
        });

        // These two requests are the ones that expectedCount counts. loadContents runs the
        // favourite check outside that count.
        loadTracks();
        loadAlbums();

        loadContents();
    }

    private void loadAlbums() {
    // Asks for up to 50 "ALBUMS" entries of the item's artist, starting at offset 0, with 160x160
    // images. The result goes to albumsCallback.
    TidalApi.fetchArtistAlbums("artists", "" + item.artistId, "160x160",
                "ALBUMS", 0, 50, albumsCallback);
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        headerView = pageContentView.findViewById(R.id.content_header);
        // The header takes the full screen width and two fifths of it as height. For example, a
        // width of 1080 gives a 1080x432 header.
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5);
        headerView.setLayoutParams(p2);
        headerImage = (ImageView) pageContentView.findViewById(R.id.vcontent_header_img);
        heartButton = (Button) pageContentView.findViewById(R.id.vheart);
        presetButton = (Button) pageContentView.findViewById(R.id.vpreset);
        playButton = (Button) pageContentView.findViewById(R.id.vplay);

        // INVISIBLE rather than GONE, so the hidden buttons keep their place in the row. The heart
        // is hidden in alarm mode or when AppConfig.hideHeart is set, and the preset when
        // hidePreset is set or in alarm mode.
        heartButton.setVisibility(isAlarmMode ? View.INVISIBLE : View.VISIBLE);

        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
        presetButton.setVisibility(View.VISIBLE);
        if (AppConfig.hidePreset || isAlarmMode)
            presetButton.setVisibility(View.INVISIBLE);

        if (AppConfig.hideHeart)
            heartButton.setVisibility(View.INVISIBLE);

        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        tabLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
        // The tab strip is not used on this page.
        tabLayout.setVisibility(View.GONE);
        tracksList = (ExpendListView) pageContentView.findViewById(R.id.vtracks);

        albumsContent = (LinearLayout) pageContentView.findViewById(R.id.content_albums);
        albumsTitleLayout = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_albums);
        albumsGroupTitle = (TextView) pageContentView.findViewById(R.id.grounp_albums);
        albumsMoreView = (TextView) pageContentView.findViewById(R.id.vmore_albums);
        albumsGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid_albums);

        albumsAdapter = new TrackListAdapter(getActivity(), "ALBUMS", 4);

        albumsGrid.setAdapter(albumsAdapter);

        albumsGroupTitle.setText(StringResources.get("tidal_OTHER_ALBUMS").toUpperCase());
        // The albums section stays hidden until refreshContent finds a non-empty albumList.
        albumsContent.setVisibility(View.GONE);

        albumsMoreView.setText(StringResources.get("tidal_More"));

        // item.title must be non-null here; the same title is also used for the share name and the
        // play list name.
        titleView.setText(item.title.toUpperCase());

        setEmptyText(pageContentView, StringResources.get("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        // Cached here because loadContents reads userId and sessionId from it later.
        sessionInfo = AccountManager.getInstance().getSessionInfo(sourceId);

        tracksAdapter = new TrackListAdapter3(getActivity(), -1);
        tracksAdapter.setAlarmMode(isAlarmMode);
        // Both sides are upper-cased, so "albums", "Albums" and "ALBUMS" all hide the album column
        // on each track row. Every other source type shows it.
        if (sourceType.toUpperCase().equals("albums".toUpperCase())) {
            tracksAdapter.setShowAlbum(false);
        } else {
            tracksAdapter.setShowAlbum(true);
        }

        tracksList.setAdapter(tracksAdapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        heartButton.setOnClickListener(clickListener);
        albumsMoreView.setOnClickListener(clickListener);

        // A grid tap opens that album's own detail page through openAlbum.
        albumsAdapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onAlbumClick(int index) {
                openAlbum(index);
            }
        });

        tracksAdapter.setTrackClickListener(new TrackListAdapter3.TrackClickListener() {
            @Override
            public void onTrackClick(int index) {
                playTrack(index);
            }
        });

        // Runs when the adapter hands over a track list with a row index. Empty or null lists are
        // ignored.
        tracksAdapter.setTrackDataListener(new TrackListAdapter3.TrackDataListener() {
            @Override
            public void onTrackData(int index, List<MusicItem> tracks) {
                if (tracks != null && tracks.size() > 0) {
                    int size = tracks.size();
                    // Tracks that toAlbumInfo turns into null are skipped, so infoList can be
                    // shorter than tracks.
                    List<AlbumInfo> infoList = new ArrayList();

                    for (int i = 0; i < size; i++) {
                        MusicItem item = tracks.get(i);
                        AlbumInfo info = MusicItem.toAlbumInfo(item);

                        if (info != null) {
                            infoList.add(info);
                        }
                    }

                    showSongList(infoList, index);

                    // Sets up the option menu for the chosen song before it is shown anchored on
                    // tracksList.
                    setOption0Enabled(false);
                    refreshOption3();
                    setRestricted(true);

                    setOption6Enabled(true);
                    setOption7Enabled(true);

                    showOptions(tracksList);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        int titleColor = ThemeColors.pressedText;
        int subTitleColor = ThemeColors.lightText;

        // resources was set by initPageViews, which is why createView runs finishPageSetup after
        // it.
        Drawable drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        drawable = StringResources.tintDrawable(WAApplication.instance, drawable, subTitleColor);
        if (drawable != null) {
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
            // the minimum size first. If tinting returns null, the title keeps no icon.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }

        albumsGroupTitle.setTextColor(titleColor);
        albumsMoreView.setTextColor(titleColor);
    }

    /**
     * One listener serves all six clickable views and dispatches on view identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                // Pushes a search page onto the R.id.vfrag container with a back-stack entry, then
                // calls attachFragment on this fragment.
                TidalSearchFragment fragment = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalTracksDetailFragment.this);
            } else if (v == playButton) {
                togglePlayback();
            } else if (v == presetButton) {
                shareTracks(v);
            } else if (v == heartButton) {
                if (isFavorite) {
                    removeFromFavorites();
                } else {
                    addFavorite();
                }
            } else if (v == albumsMoreView) {
                // Hands over the same albumList shown in the grid, which already excludes the
                // current album.
                SimilarAlbumsFragment fragment = new SimilarAlbumsFragment();
                fragment.setAlbums(albumList, sourceType);
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    /**
     * Builds a preset from the tracks currently in the adapter. It does nothing when the adapter
     * is null or holds no tracks.
     */
    private void shareTracks(View v) {
        if (tracksAdapter == null)
            return;


        List<MusicItem> tracks = tracksAdapter.getTracks();
        if (tracks != null && tracks.size() > 0) {
            List<AlbumInfo> infoList = new ArrayList();
            String id = "";

            int size = tracks.size();
            for (int i = 0; i < size; i++) {
                MusicItem item = tracks.get(i);
                AlbumInfo info = MusicItem.toAlbumInfo(item);

                if (info != null) {
                    infoList.add(info);
                }
            }

            // Playlists are keyed by uuid. The exact "albums" type uses albumId, which openAlbum
            // copies from id. Every other type, including "ALBUMS", "EPSANDSINGLES" and
            // "COMPILATIONS", uses item.id.
            if (item instanceof PlaylistItem) {
                id = ((PlaylistItem) item).uuid;
            } else {
                if (sourceType.equals("albums")) {
                    id = "" + item.albumId;
                } else if (sourceType.equals("ALBUMS") || sourceType.equals("EPSANDSINGLES") || sourceType.equals("COMPILATIONS")) {
                    id = "" + item.id;
                } else {
                    id = "" + item.id;
                }
            }

            String audioUrl = "";

            // Only the exact "playlists" type gets a playlist URL, always with page 0. Other types
            // get a preset URL built with pageNumber.
            if (sourceType.equals("playlists")) {
                audioUrl = TidalUrlBuilder.buildPlaylistUrl("playlists", id, 0, item.sessionKey);
            } else {
                audioUrl = TidalUrlBuilder.buildPresetUrl(id, pageNumber, item.sessionKey);
            }

            // The preset starts at position 0 and offset 0, is anchored on the clicked view,
            // stores the cover URL as presetDetail, and is named with the title plus
            // ShareInfo.keySuffix().
            ShareInfo info = new ShareInfo();

            info.activity = getActivity();
            info.anchorView = v;
            info.itemId = 0L;
            info.url = audioUrl;
            info.title = item.title;
            info.position = 0;
            info.offset = 0;
            info.presetDetail = item.coverUrl;
            info.albumList = infoList;
            info.name = item.title + ShareInfo.keySuffix();
            info.source = "Tidal";

            info.isLocal = false;
            // Reads the session again through AccountManager instead of the cached sessionInfo.
            info.countryCode = AccountManager.getInstance().getSessionInfo(sourceId).countryCode;

            addPreset(info);
        }

    }

    private void loadTracks() {
        // The spinner is shown, and a delayed task hides it after 20 seconds whether or not
        // tracksCallback has arrived. The callbacks may hide it sooner.
        WAApplication.instance.showLoading(getActivity(), true, StringResources.get("tidal_Please_wait"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        }, 20000);

        setEmptyLayoutShown(false);
        String id = "";

        if (item instanceof PlaylistItem) {
            id = ((PlaylistItem) item).uuid;
        } else {
            id = "" + item.id;
        }

        // Asks for the tracks with sourceType as the request family, 320x320 images, the id chosen
        // above and the session key. The result goes to tracksCallback.
        TidalApi.fetchTracks(sourceType, "320x320", id, pageNumber, item.sessionKey, tracksCallback);
    }

    /**
     * Shows the spinner, capped at 15 seconds by a delayed hide, and sends an add-favourite
     * request built from the current source type.
     */
    private void addFavorite() {
        WAApplication.instance.showLoading(getActivity(), true, StringResources.get("tidal_Loading____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        }, 15000);

        setEmptyLayoutShown(false);

        // Session info is read twice, once for the user id and once for the session token.
        String userId = AccountManager.getInstance().getSessionInfo(sourceId).userId;
        String sessionToken = AccountManager.getInstance().getSessionInfo(sourceId).sessionId;
        String id = "";
        String type = "";
        String idName = "";

        // Source types other than "albums" (in any case) and "artists" are treated as playlists,
        // so item must be a PlaylistItem there. Albums send item.id under the name "albumId".
        if (sourceType.equalsIgnoreCase("albums")) {
            id = "" + item.id;
            type = "albums";
            idName = "albumId";
        } else if (sourceType.equals("artists")) {
            id = "" + item.artistId;
            type = "artists";
            idName = "artistId";
        } else {
            id = ((PlaylistItem) item).uuid;
            type = "playlists";
            idName = "uuid";
        }

        // addCallback flips isFavorite on success and leaves it unchanged on error.
        TidalApi.addToFavorites(userId, type, idName, id, sessionToken, addCallback);
    }

    /**
     * Sends a remove-favourite request. Unlike addFavorite, it passes no id field name.
     */
    private void removeFromFavorites() {
        WAApplication.instance.showLoading(getActivity(), true, StringResources.get("tidal_Deleting____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showLoading(getActivity(), false, null);
            }
        }, 15000);

        setEmptyLayoutShown(false);
        String userId = AccountManager.getInstance().getSessionInfo(sourceId).userId;
        String sessionToken = AccountManager.getInstance().getSessionInfo(sourceId).sessionId;
        String id = "";
        String type = "";

        if (sourceType.equalsIgnoreCase("albums")) {
            type = "albums";
            id = "" + item.albumId;
            // Falls back to item.id when albumId was never set. For example, albumId 0 with id
            // 12345 sends "12345".
            if (item.albumId == 0) {
                id = "" + item.id;
            }
        } else if (sourceType.equals("artists")) {
            type = "artists";
            id = "" + item.artistId;
        } else {
            id = ((PlaylistItem) item).uuid;
            type = "playlists";
        }

        TidalApi.removeFromFavorites(userId, type, id, sessionToken, deleteCallback);
    }

    /**
     * handler runs its posts on the looper of the thread that built the fragment, so view
     * changes from these callbacks go through it.
     */
    private TidalApi.FavoriteCallback deleteCallback = new TidalApi.FavoriteCallback() {

        // On success it flips isFavorite, resets the heart to select_icon_heart, hides the
        // spinner, shows a toast and asks TidalHomeFragment to reload its favourites.
        @Override
        public void onSuccess(String result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFavorite = !isFavorite;
                        heartButton.setBackgroundResource(R.drawable.select_icon_heart);

                        WAApplication.instance.showLoading(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.get("tidal_Delete_success"));
                        TidalHomeFragment.loadMyMusic();
                    }
                });
            }
        }

        // A failed removal hides the spinner and shows a toast. isFavorite and the heart stay as
        // they were.
        @Override
        public void onError(Throwable e) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showLoading(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.get("tidal_Delete_fail"));
                    }
                });
            }
        }
    };

    /**
     * Works like deleteCallback. Success flips isFavorite and shows the selected heart drawable.
     */
    private TidalApi.FavoriteCallback addCallback = new TidalApi.FavoriteCallback() {

        @Override
        public void onSuccess(String result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showLoading(getActivity(), false, null);
                        isFavorite = !isFavorite;
                        heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.get("tidal_Added_successfully"));
                        TidalHomeFragment.loadMyMusic();
                    }
                });
            }
        }

        @Override
        public void onError(Throwable e) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showLoading(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.get("tidal_Added_failed"));
                    }
                });
            }
        }
    };

    /**
     * index is used both in the adapter list and in infoList, so it must be in range of both. Only
     * non-empty track lists are played.
     */
    private void playTrack(int index) {
        List<MusicItem> tracks = tracksAdapter.getTracks();
        if (tracks != null && tracks.size() > 0) {
            if (!isAlarmMode) {
                // Outside alarm mode, tapping the track the device is already playing, matched by
                // title, artist and album, only calls showLoading(false) and does not restart
                // playback.
                if (isCurrentItem(tracks.get(index))) {
                    showLoading(false);

                    return;
                }
            }

            int size = tracks.size();
            List<AlbumInfo> infoList = new ArrayList();

            for (int i = 0; i < size; i++) {
                MusicItem item = tracks.get(i);
                AlbumInfo info = MusicItem.toAlbumInfo(item);

                if (info != null) {
                    infoList.add(info);
                }
            }

            String id = "";

            if (item instanceof PlaylistItem) {
                id = ((PlaylistItem) item).uuid;
            } else {
                id = "" + item.id;
            }

            // The URL is built from sourceType, the item's id or uuid, pageNumber and the session
            // key. It becomes the header's searchUrl, together with the page title and the source
            // name "Tidal".
            String audioUrl = TidalUrlBuilder.buildUrl(sourceType, id, pageNumber, item.sessionKey);
            org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();

            didlItem.listName = item.title;
            didlItem.sourceName = "Tidal";
            didlItem.searchUrl = audioUrl;

            didlItem.isRadio = false;

            // In alarm mode, nothing is played. The selection gets a label such as "Intro - Some
            // Album", built from track title and page title, and goes to the alarm activity.
            // Otherwise the whole list plays from index on the device, with a spinner capped at 3
            // seconds.
            if (isAlarmMode) {
                didlItem.listName = infoList.get(index).title + " - " + item.title;
                setAlarmTrack(didlItem, index);
            } else {
                PlaybackService.playItems(didlItem, infoList, index, new Object[]{});
                showLoading(true);
            }
        }
    }

    /**
     * The host activity must be an AlarmMusicSelectActivity, or the cast below throws
     * ClassCastException.
     */
    private void setAlarmTrack(org.teleal.cling.support.c.a.b.e.PlaylistHeader item, int index) {
        org.teleal.cling.support.c.a.e.PresetResource bean = new org.teleal.cling.support.c.a.e.PresetResource();

        bean.searchUrl = item.searchUrl;
        // startIndex is one-based, so the first track, index 0, becomes 1.
        bean.startIndex = index + 1;


        KeyValueItem data = new KeyValueItem("Tidal", bean);
        data.setLabel(item.listName);

        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(data);
    }

    /**
     * Opens the tapped album on a new detail page of type "albums", pushed with a back-stack
     * entry.
     */
    private void openAlbum(int index) {
        TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();

        MusicItem smallItem = albumList.get(index);
        // Writes id into albumId on the object shared with albumList. The new page's shareTracks
        // and removeFromFavorites then find albumId set.
        smallItem.albumId = smallItem.id;
        fragment.setItemAndType(smallItem, "albums");

        FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
    }

    /**
     * In alarm mode, the button picks the first track for the alarm. Otherwise nothing happens
     * without a current device. When the device plays a track from this list, the status cycles:
     * STOPPED and PAUSED_PLAYBACK call play and become PLAYING, and PLAYING calls pause and
     * becomes PAUSED_PLAYBACK.
     */
    private void togglePlayback() {
        if (isAlarmMode) {
            playTrack(0);
        } else {
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

            if (deviceInfo == null)
                return;

            PlayStatus status = deviceInfo.playStatus;
            boolean isCurrent = isCurrentPlaying();

            // Any other status string leaves the player untouched and writes the same status back.
            // When the playing track is not from this list, playback starts at track 0.
            if (isCurrent) {
                String currentStatus = status.getStatus();

                if (currentStatus.equals("STOPPED")) {
                    WAApplication.instance.getPlayer().play();
                    currentStatus = "PLAYING";
                } else if (currentStatus.equals("PLAYING")) {
                    WAApplication.instance.getPlayer().pause();
                    currentStatus = "PAUSED_PLAYBACK";
                } else if (currentStatus.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayer().play();
                    currentStatus = "PLAYING";
                }

                // The status is written locally right away, so the button matches the new state
                // before the device reports back.
                status.setStatus(currentStatus);
                updatePlayButton(currentStatus);
            } else {
                playTrack(0);
            }
        }
    }

    /**
     * Returns true when any track in the adapter, once converted to AlbumInfo, matches the
     * device's current title, artist and album exactly. Without a device it returns false.
     */
    private boolean isCurrentPlaying() {
        boolean ret = false;

        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

        if (deviceInfo == null)
            return ret;

        PlayStatus status = deviceInfo.playStatus;
        List<MusicItem> list = tracksAdapter.getTracks();

        // A linear scan that stops at the first match. getTracks must not return null here.
        for (int i = 0; i < list.size(); i++) {
            AlbumInfo info = MusicItem.toAlbumInfo(list.get(i));

            if (status.albumInfo.title.equals(info.title) && status.albumInfo.artist.equals(info.artist)
                    && status.albumInfo.album.equals(info.album)) {

                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Like isCurrentPlaying, but it compares one MusicItem's own fields with the device's current
     * track, without converting it.
     */
    private boolean isCurrentItem(MusicItem item) {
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

    /**
     * Posted through handler, so it can be called off the main thread. It does nothing in alarm
     * mode.
     */
    private void updatePlayButton(final String status) {
        if (!isAlarmMode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // STOPPED and PAUSED_PLAYBACK both show select_icon_mymusic_pause, and PLAYING
                    // shows select_icon_mymusic_play. Any other status leaves the button as it is.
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

    /**
     * Public, so code outside this class can resync the page with the device.
     */
    public void refreshPlayState() {
        if (tracksAdapter != null) {
            int size = tracksAdapter.getTracks().size();

            // The play button changes only when the adapter has tracks. It shows the device's
            // status when one of those tracks is playing, and "STOPPED" otherwise. The list is
            // redrawn whenever the adapter exists.
            if (size > 0) {
                DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

                if (deviceInfo == null)
                    return;

                PlayStatus status = deviceInfo.playStatus;
                boolean isCurrent = isCurrentPlaying();

                if (isCurrent) {
                    String currentStatus = status.getStatus();
                    updatePlayButton(currentStatus);
                } else {
                    updatePlayButton("STOPPED");
                }
            }
            tracksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The host activity must be a MusicContentPagersActivity for the cast.
     */
    private void showLoading(boolean flag) {
        ((MusicContentPagersActivity) getActivity()).setLoadingShown(true);
        // Only true adds the spinner, hidden again after 3 seconds.
        if (flag) {
            WAApplication.instance.showLoading(getActivity(), true, StringResources.get("tidal_Loading____"));
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    /**
     * On success, isFavorite is worked out on the handler thread before the heart is redrawn.
     */
    TidalApi.TidalListCallback favoriteCheckCallback = new TidalApi.TidalListCallback() {

        @Override
        public void onSuccess(String result, final int total, final List<MusicItem> items) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFavorite = checkFavorite(items);
                        updateHeartButton();
                    }
                });
            }
        }

        // On error, isFavorite keeps its value. updateHeartButton posts its own work through
        // handler, so it can be called here directly.
        @Override
        public void onError(Throwable e) {
            updateHeartButton();
        }
    };

    /**
     * Also stores the list in playlistItems, and returns false for a null list. Playlists are
     * matched by uuid, with both sides cast to PlaylistItem. Albums are matched by item.id against
     * each entry's id, and artists by artistId. Any other source type returns false.
     */
    private boolean checkFavorite(List<MusicItem> items) {
        boolean ret = false;

        playlistItems = items;

        if (playlistItems == null)
            return ret;

        int size = playlistItems.size();

        for (int i = 0; i < size; i++) {
            MusicItem info = playlistItems.get(i);

            // For example, on an album page with id 42, favourites with ids [7, 42] match at the
            // second entry.
            if (sourceType.equals("playlists")) {
                if (((PlaylistItem) item).uuid.equals(((PlaylistItem) info).uuid)) {
                    ret = true;
                    break;
                }
            } else if (sourceType.equals("albums")) {
                // Copies the page item's id into albumId on every pass before the compare.
                item.albumId = item.id;

                if (item.albumId == info.id) {
                    ret = true;
                    break;
                }
            } else if (sourceType.equals("artists")) {
                if (item.artistId == info.artistId) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    private void updateHeartButton() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (isFavorite) {
                        heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                    } else {
                        heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                    }
                }
            });
        }
    }

    /**
     * Posted through handler, so the request starts only after onActivityCreated returns. It reads
     * the sessionInfo cached by initPageViews.
     */
    private void loadContents() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Playlists check the first 20 entries with 320x214 images. Albums check the
                    // first 100 with 160x160 images, and artists the first 100 with 320x214
                    // images. Any other type sends no request, so isFavorite stays false.
                    if (sourceType.equals("playlists")) {
                        TidalApi.fetchPlaylists(sessionInfo.userId, "playlists", sessionInfo.sessionId, "320x214", 0,
                                20, favoriteCheckCallback);
                    } else if (sourceType.equals("albums")) {
                        TidalApi.fetchCollection(sessionInfo.userId, "albums", sessionInfo.sessionId, "160x160",
                                0, 100, favoriteCheckCallback);
                    } else if (sourceType.equals("artists")) {
                        TidalApi.fetchCollection(sessionInfo.userId, "artists", sessionInfo.sessionId,
                                "320x214", 0, 100, favoriteCheckCallback);
                    }
                }
            });
        }
    }

    /**
     * Both list callbacks count each completion, success or error, so the lists are shown once the
     * count reaches expectedCount, whichever request finishes last.
     */
    TidalApi.TidalListCallback tracksCallback = new TidalApi.TidalListCallback() {

        @Override
        public void onSuccess(String result, int total, final List<MusicItem> items) {
            // For example, if tracks finish first, the count becomes 1 of 2 and only trackList is
            // stored. When the albums arrive, the count becomes 2 and refreshContent shows both.
            ++completedCount;

            if (handler != null) {
                trackList = items;

                if (completedCount >= expectedCount) {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                    refreshContent();
                }
            }
        }

        // An error also counts as a completion. Its check runs on the handler thread, and it stops
        // early when the adapter was never created.
        @Override
        public void onError(Throwable e) {
            ++completedCount;
            if (handler == null) {
                WAApplication.instance.showLoading(getActivity(), false, null);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // refreshContent then shows whatever the other request stored; this
                        // request leaves trackList as it was.
                        if (tracksAdapter == null || completedCount < expectedCount)
                            return;

                        WAApplication.instance.showLoading(getActivity(), false, null);
                        refreshContent();
                    }
                });
            }
        }
    };

    /**
     * Fills albumList and, like tracksCallback, shows both lists once both requests are done.
     */
    TidalApi.TidalListCallback albumsCallback = new TidalApi.TidalListCallback() {

        @Override
        public void onSuccess(String result, final int total, final List<MusicItem> items) {
            ++completedCount;

            if (handler != null) {

                // Leave the album shown on this page out of the other albums.
                if (items != null) {
                    int size = items.size();

                    for (int i = 0; i < size; i++) {
                        MusicItem musicItem = items.get(i);

                        // albumId is set on each album so the grid items carry it when opened.
                        musicItem.albumId = musicItem.id;

                        // Removes only the first album whose id equals the page's albumId. The
                        // loop stops right after the removal, because size was read before the
                        // list shrank. For example, ids [5, 9, 12] with albumId 9 leave [5, 12].
                        if (musicItem.albumId == item.albumId) {
                            items.remove(musicItem);
                            break;
                        }
                    }
                }

                // A null items list is stored as is, and refreshContent then treats the albums
                // section as empty.
                albumList = items;

                if (completedCount >= expectedCount) {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                    refreshContent();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            ++completedCount;
            if (handler == null) {
                WAApplication.instance.showLoading(getActivity(), false, null);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tracksAdapter == null || completedCount < expectedCount)
                            return;

                        WAApplication.instance.showLoading(getActivity(), false, null);
                        refreshContent();
                    }
                });
            }
        }
    };

    /**
     * When both lists are empty or null, it only hides the spinner and leaves the sections as they
     * are. Otherwise it posts the view changes to handler.
     */
    private void refreshContent() {
        boolean isAlbum0Hide = (albumList == null || albumList.size() == 0);
        boolean isTrackHide = (trackList == null || trackList.size() == 0);

        // The two flags are effectively final locals, which is what lets the anonymous Runnable
        // below read them.
        if (isAlbum0Hide && isTrackHide) {
            WAApplication.instance.showLoading(getActivity(), false, null);
        } else {
            // Each section is shown with its data or hidden, one section at a time. For example,
            // albums present and no tracks show the grid and hide the track list.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAlbum0Hide) {
                            albumsContent.setVisibility(View.GONE);
                        } else {
                            albumsContent.setVisibility(View.VISIBLE);
                            albumsAdapter.setAlbums(albumList);
                            albumsAdapter.notifyDataSetChanged();
                        }

                        // Showing tracks also calls refreshPlayState, so the play button matches
                        // the device once the list is filled.
                        if (isTrackHide) {
                            tracksList.setVisibility(View.GONE);
                        } else {
                            tracksList.setVisibility(View.VISIBLE);
                            tracksAdapter.setTracks(trackList);
                            tracksAdapter.notifyDataSetChanged();
                            refreshPlayState();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs for every notification from an observed Observable, after the superclass handles it.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // Data that is not a FragmentEvent, including null, is ignored.
        if (data instanceof FragmentEvent == false) {
            return;
        }

        FragmentEvent sEvent = (FragmentEvent) data;

        // A hide event re-renders the lists from the stored albumList and trackList without new
        // requests.
        if (sEvent.getEventType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            refreshContent();
        }
    }
}
