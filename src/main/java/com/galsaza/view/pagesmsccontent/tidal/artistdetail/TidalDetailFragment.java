/*
 * Shows one Tidal item (a playlist, album, EP or single, compilation or artist) as a page with a
 * blurred cover banner, its tracks and, in artist mode, a grid of the artist's other albums.
 * setData must run first. createView then wires the views, and onActivityCreated starts the cover
 * load, the track request, the artist-album request and a collection fetch that sets the heart.
 * Track and album callbacks count answers against totalRequests and call refreshList once the
 * count reaches it, which fills the adapters through the shared handler. Heart, play, preset and
 * option actions derive the item's id from itemType.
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
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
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
import com.galsaza.model.tidal.event.EventType;
import com.galsaza.model.tidal.event.LoginStatusEvent;
import com.galsaza.model.music.cache.MusicCacheManager;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.SimilarAlbumsFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Runs as an Observer, so update() receives events from whatever it is registered with. sourceId,
 * isAlarmMode, optionsPopup and pageContentView come from TidalRefreshFragment, and account
 * details for sourceId are read from AccountManager.
 */
public class TidalDetailFragment extends TidalRefreshFragment implements Observer
{

    /**
     * These counters belong to each instance. setData resets them, and refreshList is only reached
     * from a load callback once completedRequests has caught up with totalRequests.
     */
    private int totalRequests;
    private int completedRequests;
    /**
     * Private and static, so one value is shared by every instance. Nothing in this class assigns
     * it, so it holds its default of 0, and every track request and album URL built from it starts
     * at offset 0.
     */
    private static int playlistOffset;
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    private LinearLayout tabhostLayout;
    private View headerView;
    private ImageView headerImage;
    private Button heartButton;
    private Button presetButton;
    private Button playButton;
    private TextView albumsHintView;
    private TextView tracksHintView;
    private ExpendListView tracksListView;
    private TrackListAdapter albumsAdapter;
    private LinearLayout albumsContainer;
    private RelativeLayout albumsTitleLayout;
    private TextView albumsGroupTitle;
    private TextView albumsMoreView;
    private ExpendGridView albumsGridView;
    /**
     * Raw list of MusicItem entries for the albums grid, set by albumsListCallback after it drops
     * the shown album. It may be null, and openAlbum and SimilarAlbumsFragment read it directly.
     */
    private List albums;
    /**
     * Raw list of MusicItem tracks set by tracksCallback. refreshList hands it to tracksAdapter,
     * after which the adapter's getItems list is what playback, presets and deletion read.
     */
    private List tracks;
    /**
     * Made in the constructor, so it posts to the Looper of the thread that built the fragment.
     * Tidal callbacks route their view work through it.
     */
    private Handler handler;
    private TrackListAdapter3 tracksAdapter;
    /**
     * The item this page shows. For playlists it must be a PlaylistItem, since several methods
     * cast it to read uuid.
     */
    private MusicItem itemData;
    /**
     * Case matters in some checks and not in others. Lowercase "albums" means the album id is held
     * in albumId, while "ALBUMS", "EPSANDSINGLES" and "COMPILATIONS" keep it in id.
     */
    private String itemType;
    private Resources resources;
    /**
     * Only decides whether option 0 of the track options popup is enabled.
     */
    private boolean showAlbums;
    /**
     * Seeded by albumsCallback from the user's collection and flipped by each successful add or
     * remove. The heart click reads it to pick the action, so before the collection answers, a tap
     * always adds.
     */
    private boolean isFavorite;
    private boolean isArtistMode;
    /**
     * Account details for sourceId, cached when the views are built. loadData uses its userId and
     * sessionId, while the favourite and deletion methods read AccountManager afresh.
     */
    private ItemInfo itemInfo;
    /**
     * Holds the last list passed to containsItem.
     */
    private List itemList;
    /**
     * Last step of removing a track from a playlist. It runs after deleteFromPlaylist answers and
     * updates the visible list.
     */
    private TidalApi.FavoriteCallback deleteItemCallback;
    /**
     * First step of that removal. fetchPlaylistTag answers with the playlist's eTag, which the
     * delete request needs.
     */
    TidalApi.FavoriteCallback deletePlaylistCallback;
    View.OnClickListener clickListener;
    private TidalApi.FavoriteCallback addFavoriteCallback;
    private TidalApi.FavoriteCallback removeFavoriteCallback;
    TidalApi.TidalListCallback albumsCallback;
    TidalApi.TidalListCallback tracksCallback;
    TidalApi.TidalListCallback albumsListCallback;

    public TidalDetailFragment()
    {
        backButton = null;
        moreButton = null;
        titleView = null;
        tabhostLayout = null;
        headerView = null;
        headerImage = null;
        heartButton = null;
        presetButton = null;
        playButton = null;
        albumsHintView = null;
        tracksHintView = null;
        tracksListView = null;
        albumsAdapter = null;
        albumsContainer = null;
        albumsTitleLayout = null;
        albumsGroupTitle = null;
        albumsMoreView = null;
        albumsGridView = null;
        albums = null;
        tracks = null;
        // new Handler() binds to the constructing thread's Looper and throws if that thread has
        // none, so the fragment has to be built on a thread with a Looper, such as the main
        // thread.
        handler = new Handler();
        tracksAdapter = null;
        itemData = null;
        // Starts as an empty string rather than null, so the equals calls on it do not throw
        // before setData runs.
        itemType = "";
        resources = null;
        showAlbums = false;
        isFavorite = false;
        isArtistMode = false;
        itemInfo = null;
        itemList = null;
        deleteItemCallback = new TidalApi.FavoriteCallback()
        {

            @Override
            public void onSuccess(String result)
            {
                if (handler != null)
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // Hides the dialog that onTidalFavorite opened. Its 15 s fallback
                            // still runs later.
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Delete_success"));
                            if (tracksAdapter != null)
                            {
                                // A null from getItems means the adapter never got a list, so only
                                // the empty text is shown.
                                List list = tracksAdapter.getItems();
                                if (list == null)
                                {
                                    setEmptyLayoutShown(true);
                                } else
                                {
                                    // The entry chosen in the options popup is removed from the
                                    // adapter's list, the list is told at once, and the empty text
                                    // shows once no track is left. Posting the playlists event then
                                    // tells listeners subscribed to MusicCacheManager that the
                                    // user's playlists changed.
                                    list.remove(optionsPopup.selectedPosition);
                                    tracksAdapter.notifyDataSetChanged();
                                    setEmptyLayoutShown(list.isEmpty());
                                    LoginStatusEvent loginstatusevent = new LoginStatusEvent(EventType.Type_My_Music_Playlists);
                                    MusicCacheManager.getInstance().postEvent(loginstatusevent);
                                    // refreshList then re-applies the albums and tracks fields to
                                    // the views. If both are empty, it only hides the loading
                                    // dialog.
                                    refreshList();
                                }
                            }
                        }

                    });
            }

            // Failure only clears the dialog and reports it. The list is left as it was.
            @Override
            public void onFailure(Throwable throwable)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Delete_fail"));
                        }

                    });
            }

        };
        deletePlaylistCallback = new TidalApi.FavoriteCallback()
        {

            @Override
            public void onSuccess(String eTag)
            {
                // Runs on whatever thread TidalApi calls back on, without going through handler.
                // The session id is read at this moment rather than taken from itemInfo.
                String sessionId = AccountManager.getInstance().getItemInfo(sourceId).sessionId;
                // The entry index sent is the row last chosen in the options popup, the same index
                // deleteItemCallback later removes from the adapter's list.
                TidalApi.deleteFromPlaylist(((PlaylistItem)itemData).uuid, optionsPopup.selectedPosition, sessionId, eTag, deleteItemCallback);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Delete_fail"));
                        }

                    });
            }

        };
        clickListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Views are told apart by identity against the stored fields, so each button must
                // already have been found by initPageViews.
                if (view == backButton)
                {
                    FragmentUtils.popBackStack(getHostActivity());
                } else
                if (view == moreButton)
                {
                    TidalSearchFragment tidalsearchfragment = new TidalSearchFragment();
                    FragmentUtils.addFragment(getHostActivity(), com.galsaza.Creative.R.id.vfrag, tidalsearchfragment, true);
                    FragmentUtils.attachFragment(getHostActivity(), TidalDetailFragment.this);
                } else
                if (view == heartButton)
                {
                    // isFavorite decides the direction. It stays false until albumsCallback has
                    // matched the item in the user's collection.
                    if (isFavorite)
                    {
                        removeFromFavorites();
                    } else
                    {
                        addFavorite();
                    }
                } else
                if (view == presetButton)
                    showPlayMenu();
                else
                if (view == playButton)
                    togglePlayback();
                else
                if (view == albumsMoreView)
                {
                    SimilarAlbumsFragment similaralbumsfragment = new SimilarAlbumsFragment();
                    // Passes the raw albums list and itemType unchanged. albums is null unless the
                    // artist-album request succeeded with a list.
                    similaralbumsfragment.setAlbums(albums, itemType);
                    FragmentUtils.addFragment(getHostActivity(), com.galsaza.Creative.R.id.vfrag, similaralbumsfragment, true);
                }
            }

        };
        addFavoriteCallback = new TidalApi.FavoriteCallback()
        {

            @Override
            public void onSuccess(String result)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (getHostActivity() != null)
                            {
                                LoginStatusEvent loginstatusevent;
                                // This is an exact, case-sensitive test. Only "playlists" posts
                                // the playlists event, and every other type, artists included,
                                // posts the album event.
                                if (itemType.equals("playlists"))
                                    loginstatusevent = new LoginStatusEvent(EventType.Type_My_Music_Playlists);
                                else
                                    loginstatusevent = new LoginStatusEvent(EventType.Type_My_Music_Album);
                                MusicCacheManager.getInstance().postEvent(loginstatusevent);
                            }
                            // Flipped rather than set to true, so it relies on isFavorite having
                            // been false when the add began.
                            isFavorite = !isFavorite;
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            // Sets the selected drawable directly instead of calling
                            // updateHeartIcon, already on handler's thread.
                            heartButton.setBackgroundResource(com.galsaza.Creative.R.drawable.sourcemanage_tidal_favorite_016_selected);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Added_successfully"));
                        }

                    });
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Added_failed"));
                        }

                    });
            }

        };
        removeFavoriteCallback = new TidalApi.FavoriteCallback()
        {

            @Override
            public void onSuccess(String result)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (getHostActivity() != null)
                            {
                                LoginStatusEvent loginstatusevent;
                                if (itemType.equals("playlists"))
                                    loginstatusevent = new LoginStatusEvent(EventType.Type_My_Music_Playlists);
                                else
                                    loginstatusevent = new LoginStatusEvent(EventType.Type_My_Music_Album);
                                MusicCacheManager.getInstance().postEvent(loginstatusevent);
                            }
                            isFavorite = !isFavorite;
                            // The not-favourite drawable here is select_icon_heart, while
                            // updateHeartIcon uses sourcemanage_tidal_favorite_016_default for the
                            // same state.
                            heartButton.setBackgroundResource(com.galsaza.Creative.R.drawable.select_icon_heart);
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Delete_success"));
                        }

                    });
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            WAApplication.instance.showLoading(getHostActivity(), false, null);
                            WAApplication.instance.showMessage(getHostActivity(), true, StringResources.getString("tidal_Delete_fail"));
                        }

                    });
            }

        };
        albumsCallback = new TidalApi.TidalListCallback()
        {

            // Receives the user's whole collection of the item's kind from loadData. This request
            // is not counted in completedRequests.
            @Override
            public void onSuccess(final String type, int total, final List collection)
            {
                if (handler != null)
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            // containsItem may also rewrite itemData.albumId, which later
                            // favourite calls, URLs and presets read for type "albums".
                            isFavorite = containsItem(collection);
                            updateHeartIcon();
                        }

                    });
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                // On failure isFavorite keeps its value. updateHeartIcon posts to handler itself,
                // so the drawable change still happens on handler's thread.
                updateHeartIcon();
            }

        };
        tracksCallback = new TidalApi.TidalListCallback()
        {

            @Override
            public void onSuccess(String type, int total, List list)
            {
                // The count rises on the callback's thread, before the handler check, so the
                // answer that brings it up to totalRequests triggers refreshList. In artist mode
                // totalRequests is 2: if tracks arrive first, the count is 1 < 2 and they are only
                // stored; the albums answer makes it 2 and refreshes both.
                completedRequests = completedRequests + 1;
                if (handler != null)
                {
                    // Stored without posting. refreshList reads it later from its posted runnable.
                    tracks = list;
                    if (completedRequests >= totalRequests)
                    {
                        WAApplication.instance.showLoading(getHostActivity(), false, null);
                        refreshList();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                // A failed request still counts, so one failure cannot hold the loading dialog
                // open. tracks keeps its previous value, which is null at first.
                completedRequests = 1 + completedRequests;
                if (handler == null)
                    WAApplication.instance.showLoading(getHostActivity(), false, null);
                else
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            // tracksAdapter is null only before initPageViews has run, and in that
                            // case the refresh is skipped.
                            if (tracksAdapter != null && completedRequests >= totalRequests)
                            {
                                WAApplication.instance.showLoading(getHostActivity(), false, null);
                                refreshList();
                            }
                        }

                    });
            }

        };
        albumsListCallback = new TidalApi.TidalListCallback() {

            @Override
            public void onSuccess(String type, int total, List list)
            {
                completedRequests = 1 + completedRequests;
                if (handler != null)
                {
                    if (list != null)
                    {
                        // The loop removes at most one entry and stops right after, so later
                        // indices never shift under it. For example, ids 11, 42 and 57 with
                        // itemData.albumId 42 leave 11 and 57. Entries after the match are not
                        // visited, so their albumId is not copied; openAlbum copies it again
                        // before use.
                        for (int j = 0; j < list.size(); j++)
                        {
                            MusicItem musicitem = (MusicItem)list.get(j);
                            musicitem.albumId = musicitem.id;
                            // Each entry's id is first copied from id into albumId. The album
                            // this page is already showing is then dropped, so it is not offered
                            // again under the other albums.
                            if (musicitem.albumId != itemData.albumId)
                                continue;
                            list.remove(musicitem);
                            break;
                        }

                    }
                    // list may be null here. refreshList treats null and empty alike and hides the
                    // grid.
                    albums = list;
                    if (completedRequests >= totalRequests)
                    {
                        WAApplication.instance.showLoading(getHostActivity(), false, null);
                        refreshList();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                // Counts the same way as the track failure path. albums keeps its value, so a
                // failed album request on first load leaves the grid hidden.
                completedRequests = 1 + completedRequests;
                if (handler == null)
                    WAApplication.instance.showLoading(getHostActivity(), false, null);
                else
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (tracksAdapter != null && completedRequests >= totalRequests)
                            {
                                WAApplication.instance.showLoading(getHostActivity(), false, null);
                                refreshList();
                            }
                        }

                    });
            }

        };
    }

    /**
     * Call this before the view is created. initPageViews and onActivityCreated read itemData and
     * itemType, and itemData must be non-null when they do.
     */
    public void setData(MusicItem item, String type, boolean showAlbums, boolean artistMode)
    {
        itemData = item;
        itemType = type;
        this.showAlbums = showAlbums;
        isArtistMode = artistMode;
        // Artist mode waits for two counted answers, the tracks and the artist's albums, while any
        // other mode waits only for tracks. loadData's collection request is never counted.
        if (isArtistMode)
            totalRequests = 2;
        else
            totalRequests = 1;
        // Resetting here lets a reused fragment count its new requests from zero.
        completedRequests = 0;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View createView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The inflated page is kept in pageContentView and reused when the view is created again.
        if (pageContentView == null)
        {
            // With a null root, the layout_ attributes on the XML root element are not applied
            // here.
            pageContentView = layoutinflater.inflate(com.galsaza.Creative.R.layout.frag_tidal_tracks_detail, null);
        } else
        {
            // A view can have only one parent, and adding one that already has a parent throws
            // IllegalStateException. So a reused page is first detached from its old container.
            ViewParent viewparent = pageContentView.getParent();
            if (viewparent != null)
                ((ViewGroup)viewparent).removeView(pageContentView);
        }
        // Order matters here. bindPageListeners attaches listeners to views that initPageViews looks
        // up, and applyDrawables uses the resources that initPageViews stores.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // Loads the cover as a bitmap with the memory cache allowed, a placeholder and error
        // image, and the disk cache keeping the source data.
        ImageLoadConfig imageloadconfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true).setPlaceHolderResId(com.galsaza.Creative.R.drawable.global_images).setErrorResId(com.galsaza.Creative.R.drawable.global_images).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
        // On success the banner shows a blurred copy of the cover. On error it falls back to the
        // same default image that initPageViews set.
        GlideMgtUtil.loadBitmap(getActivity(), itemData.coverUrl, imageloadconfig, new BitmapLoadingListener() {

            @Override
            public void onSuccess(Bitmap bitmap)
            {
                BlurBannerHelper.setBlurredImage(headerImage, bitmap);
            }

            @Override
            public void onError()
            {
                DefaultImageHelper.setDefaultImage(headerImage, getHostActivity(), com.galsaza.Creative.R.drawable.sourcemanage_tidalhome_017);
            }

        });
        // loadTracks shows the loading dialog before any request starts. loadData posts its
        // request to handler, so the collection fetch starts after this method returns.
        loadTracks();
        if (isArtistMode)
            loadArtistAlbums();
        loadData();
    }

    private void loadArtistAlbums()
    {
        // singerId + "" turns the id into a string. Only the first 50 albums at offset 0 are
        // requested, so the grid never gets more than 50.
        TidalApi.fetchSubItems("artists", itemData.singerId + "", "160x160", "ALBUMS", 0, 50, albumsListCallback);
    }

    @Override
    public void initPageViews()
    {
        // Stored for applyDrawables, which runs later in createView.
        resources = WAApplication.instance.getResources();
        headerView = pageContentView.findViewById(com.galsaza.Creative.R.id.content_header);
        // Banner height is two fifths of the screen width. 2 * width is computed before dividing,
        // so a width of 1080 gives 2160 / 5 = 432.
        headerView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(WAApplication.instance.screenWidth, 2 * WAApplication.instance.screenWidth / 5));
        headerImage = (ImageView)pageContentView.findViewById(com.galsaza.Creative.R.id.vcontent_header_img);
        heartButton = (Button)pageContentView.findViewById(com.galsaza.Creative.R.id.vheart);
        presetButton = (Button)pageContentView.findViewById(com.galsaza.Creative.R.id.vpreset);
        playButton = (Button)pageContentView.findViewById(com.galsaza.Creative.R.id.vplay);
        int heartVisibility;
        // View.INVISIBLE hides the heart but keeps its space in the layout.
        if (isAlarmMode)
            heartVisibility = View.INVISIBLE;
        else
            heartVisibility = View.VISIBLE;
        heartButton.setVisibility(heartVisibility);
        headerImage.setImageResource(com.galsaza.Creative.R.drawable.sourcemanage_tidalhome_017);
        // The preset button hides in alarm mode or when config says so. The null test guards only
        // this line.
        if ((isAlarmMode || AppConfig.hidePresetButton) && presetButton != null)
            presetButton.setVisibility(View.INVISIBLE);
        // Checked after the alarm-mode choice, so this config flag hides the heart whatever the
        // mode.
        if (AppConfig.hideHeartButton)
            heartButton.setVisibility(View.INVISIBLE);
        backButton = (Button)pageContentView.findViewById(com.galsaza.Creative.R.id.vback);
        titleView = (TextView)pageContentView.findViewById(com.galsaza.Creative.R.id.vtitle);
        moreButton = (Button)pageContentView.findViewById(com.galsaza.Creative.R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        tabhostLayout = (LinearLayout)pageContentView.findViewById(com.galsaza.Creative.R.id.tabhost_layout);
        tabhostLayout.setVisibility(View.GONE);
        tracksListView = (ExpendListView)pageContentView.findViewById(com.galsaza.Creative.R.id.vtracks);
        albumsContainer = (LinearLayout)pageContentView.findViewById(com.galsaza.Creative.R.id.content_albums);
        albumsTitleLayout = (RelativeLayout)pageContentView.findViewById(com.galsaza.Creative.R.id.vtitle_albums);
        albumsGroupTitle = (TextView)pageContentView.findViewById(com.galsaza.Creative.R.id.grounp_albums);
        albumsMoreView = (TextView)pageContentView.findViewById(com.galsaza.Creative.R.id.vmore_albums);
        albumsGridView = (ExpendGridView)pageContentView.findViewById(com.galsaza.Creative.R.id.vgrid_albums);
        albumsAdapter = new TrackListAdapter(getHostActivity(), "ALBUMS", 4);
        albumsGridView.setAdapter(albumsAdapter);
        albumsGroupTitle.setText(StringResources.getString("tidal_OTHER_ALBUMS").toUpperCase());
        // Starts hidden. refreshList shows it only in artist mode with a non-empty albums list.
        albumsContainer.setVisibility(View.GONE);
        albumsMoreView.setText(StringResources.getString("tidal_More"));
        if (itemData != null)
            titleView.setText(itemData.title.toUpperCase());
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);
        // Must return non-null, since loadData reads userId and sessionId from it.
        itemInfo = AccountManager.getInstance().getItemInfo(sourceId);
        tracksAdapter = new TrackListAdapter3(getHostActivity(), -1);
        tracksAdapter.setAlarmMode(isAlarmMode);
        // Both sides are upper-cased, so any casing of albums, EPSANDSINGLES or COMPILATIONS hides
        // the artist column. Playlists, artists and any other type show it.
        if (itemType.toUpperCase().equals("albums".toUpperCase()) || itemType.toUpperCase().equals("EPSANDSINGLES".toUpperCase()) || itemType.toUpperCase().equals("COMPILATIONS".toUpperCase()) || itemType.toUpperCase().equals("ALBUMS".toUpperCase()))
            tracksAdapter.setShowArtist(false);
        else
            tracksAdapter.setShowArtist(true);
        tracksListView.setAdapter(tracksAdapter);
    }

    @Override
    public void bindPageListeners()
    {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        heartButton.setOnClickListener(clickListener);
        albumsMoreView.setOnClickListener(clickListener);
        // A grid tap opens the tapped album's own detail page.
        albumsAdapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener() {

            @Override
            public void onAlbumClick(int position)
            {
                openAlbum(position);
            }

        });
        tracksAdapter.setTrackClickListener(new TrackListAdapter3.TrackClickListener() {

            @Override
            public void onTrackClick(int position)
            {
                playTrack(position);
            }

        });
        // Fires for a track's options. It builds the AlbumInfo list for the popup, skipping
        // entries for which toAlbumInfo returns null, and shows nothing when the list is null or
        // empty.
        tracksAdapter.setTrackDataListener(new TrackListAdapter3.TrackDataListener() {

            @Override
            public void onTrackData(int position, List list)
            {
                if (list != null && list.size() > 0)
                {
                    int j = list.size();
                    ArrayList arraylist = new ArrayList();
                    for (int k = 0; k < j; k++)
                    {
                        AlbumInfo albuminfo = MusicItem.toAlbumInfo((MusicItem)list.get(k));
                        if (albuminfo != null)
                            arraylist.add(albuminfo);
                    }

                    showSongList(arraylist, position);
                    // Option 0 follows showAlbums. Options 6 and 7 are always enabled, and the
                    // popup is anchored to the track list.
                    if (showAlbums)
                        setOption0Enabled(true);
                    else
                        setOption0Enabled(false);
                    refreshOption3();
                    setRestricted(true);
                    setOption6Enabled(true);
                    setOption7Enabled(true);
                    refreshOption5();
                    showOptions(tracksListView);
                }
            }

        });
    }

    /**
     * Removes the popup's selected track from the shown playlist in two requests: fetchPlaylistTag
     * gets the eTag for deletePlaylistCallback, which then sends the delete. itemData is cast to
     * PlaylistItem, so this throws ClassCastException on any other item.
     */
    @Override
    public void onTidalFavorite()
    {
        super.onTidalFavorite();
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.getString("tidal_Deleting____"));
        // Hides the dialog after 15 s if no callback does. It is not cancelled, so it also runs
        // after a normal answer.
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                WAApplication.instance.showLoading(getHostActivity(), false, null);
            }

        }, 15000L);
        TidalApi.fetchPlaylistTag("playlists", ((PlaylistItem)itemData).uuid, playlistOffset, "", deletePlaylistCallback);
    }

    /**
     * Adds the shown item to the user's Tidal favourites. addFavoriteCallback reports the result
     * and flips isFavorite.
     */
    private void addFavorite()
    {
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.getString("tidal_Please_wait"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                WAApplication.instance.showLoading(getHostActivity(), false, null);
            }

        }, 15000L);
        setEmptyLayoutShown(false);
        // Account details are read from AccountManager on each call, so getItemInfo(sourceId) must
        // return non-null here.
        String userId = AccountManager.getInstance().getItemInfo(sourceId).userId;
        String sessionId = AccountManager.getInstance().getItemInfo(sourceId).sessionId;
        // Playlists are favourited by uuid. Lowercase "albums" uses albumId, an artist its
        // singerId. Every other type sends id, which is where those lists keep the album id;
        // openAlbum and albumsListCallback read it the same way.
        if (itemData instanceof PlaylistItem)
            TidalApi.addFavorite(userId, "playlists", "uuid", ((PlaylistItem)itemData).uuid, sessionId, addFavoriteCallback);
        else
        if (itemType.equals("albums"))
            TidalApi.addFavorite(userId, "albums", "albumId", itemData.albumId + "", sessionId, addFavoriteCallback);
        else
        if (itemType.equals("ALBUMS") || itemType.equals("EPSANDSINGLES") || itemType.equals("COMPILATIONS"))
            TidalApi.addFavorite(userId, "albums", "albumId", itemData.id + "", sessionId, addFavoriteCallback);
        else
        if (itemType.equalsIgnoreCase("artists"))
            TidalApi.addFavorite(userId, "artists", "artistId", itemData.singerId, sessionId, addFavoriteCallback);
        else
            TidalApi.addFavorite(userId, "albums", "albumId", itemData.id + "", sessionId, addFavoriteCallback);
    }

    /**
     * Mirrors addFavorite: it picks the favourite kind and id from itemType and sends one remove
     * request. removeFavoriteCallback reports the result and flips isFavorite.
     */
    private void removeFromFavorites()
    {
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.getString("tidal_Deleting____"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                WAApplication.instance.showLoading(getHostActivity(), false, null);
            }

        }, 15000L);
        setEmptyLayoutShown(false);
        String userId = AccountManager.getInstance().getItemInfo(sourceId).userId;
        String sessionId = AccountManager.getInstance().getItemInfo(sourceId).sessionId;
        String id = "";
        String type = "";
        // The album id sent here is the one addFavorite used: albumId for lowercase "albums",
        // id for the other album types and for any other type, which addFavorite adds as an album.
        if (itemType.equalsIgnoreCase("albums") || itemType.equalsIgnoreCase("EPSANDSINGLES") || itemType.equalsIgnoreCase("COMPILATIONS"))
        {
            // For example, itemType "albums" with albumId 42 sends "42", and "EPSANDSINGLES" with
            // id 77 sends "77". "Albums" passes the case-blind test above but not equals, so it
            // sends id.
            id = (itemType.equals("albums") ? itemData.albumId : itemData.id) + "";
            type = "albums";
        } else
        if (itemType.equalsIgnoreCase("playlists"))
        {
            // The cast means a playlists type must come with a PlaylistItem.
            id = ((PlaylistItem)itemData).uuid;
            type = "playlists";
        } else
        if (itemType.equalsIgnoreCase("artists"))
        {
            id = itemData.singerId;
            type = "artists";
        } else
        {
            id = itemData.id + "";
            type = "albums";
        }
        TidalApi.removeFavorite(userId, type, id, sessionId, removeFavoriteCallback);
    }

    /**
     * Opens an album from the grid. position indexes the albums field, which refreshList gave to
     * the grid adapter.
     */
    private void openAlbum(int position)
    {
        TidalTracksDetailFragment tidaltracksdetailfragment = new TidalTracksDetailFragment();
        MusicItem musicitem = (MusicItem)albums.get(position);
        // The detail page is opened with type "albums", and for that type loadTracks reads
        // albumId. So the id carried in id has to be copied over first.
        musicitem.albumId = musicitem.id;
        tidaltracksdetailfragment.setItemAndType(musicitem, "albums");
        FragmentUtils.addFragment(getHostActivity(), com.galsaza.Creative.R.id.vfrag, tidaltracksdetailfragment, true);
    }

    /**
     * Builds a playback queue from every row, skipping entries for which toAlbumInfo returns null,
     * plus a list URL for the shown item. It then plays from position or, in alarm mode, hands
     * that track to the alarm picker. It does nothing when the adapter's list is null or empty.
     */
    private void playTrack(int position)
    {
        List list = tracksAdapter.getItems();
        if (list != null && list.size() > 0) {
            int j = list.size();
            ArrayList arraylist = new ArrayList();
            for (int k = 0; k < j; k++) {
                AlbumInfo albuminfo = MusicItem.toAlbumInfo((MusicItem) list.get(k));
                if (albuminfo != null) {
                    arraylist.add(albuminfo);
                }
            }
            String id = "";
            // Uses the same id choice as loadTracks: uuid for a PlaylistItem, albumId for
            // lowercase "albums", and id otherwise.
            if (itemData instanceof PlaylistItem) {
                id = ((PlaylistItem) itemData).uuid;
            } else if (itemType.equals("albums")) {
                id = itemData.albumId + "";
            } else if (itemType.equals("ALBUMS") || itemType.equals("EPSANDSINGLES") || itemType.equals("COMPILATIONS")) {
                id = itemData.id + "";
            } else {
                id = itemData.id + "";
            }
            String url;
            // Only an exact "playlists" gets a playlist URL, and it always starts at offset 0;
            // other types get an album URL. itemData.track is the same count that loadTracks
            // requests.
            if (itemType.equals("playlists")) {
                url = TidalUrlBuilder.buildUrl("playlists", id, 0, itemData.track);
            } else {
                url = TidalUrlBuilder.buildAlbumUrl(id, playlistOffset, itemData.track);
            }
            org.teleal.cling.support.c.a.b.e.PlaylistHeader didlitem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            didlitem.listName = itemData.title;
            didlitem.sourceName = "Tidal";
            didlitem.searchUrl = url;
            didlitem.isRadio = false;
            if (isAlarmMode) {
                // In alarm mode the label joins the track and list titles: a track "Intro" on
                // "Album X" gives "Intro - Album X".
                didlitem.listName = ((MusicItem) list.get(position)).title + " - " + itemData.title;
                addToAlarm(didlitem, position);
            } else {
                PlaybackService.startPlayback(didlitem, arraylist, position);
                showAlbum();
            }
        }

    }

    /**
     * Wraps the list URL as a preset resource for the alarm picker. The host activity is cast to
     * AlarmMusicSelectActivity, and playTrack calls this only in alarm mode.
     */
    private void addToAlarm(org.teleal.cling.support.c.a.b.e.PlaylistHeader didlitem, int position) {
        org.teleal.cling.support.c.a.e.PresetResource didlresource = new org.teleal.cling.support.c.a.e.PresetResource();
        didlresource.searchUrl = didlitem.searchUrl;
        // startIndex is one-based: the first row, position 0, is sent as 1.
        didlresource.startIndex = position + 1;
        KeyValueItem keyvalueitem = new KeyValueItem("Tidal", didlresource);
        keyvalueitem.setLabel(didlitem.listName);
        ((AlarmMusicSelectActivity) getHostActivity()).onMusicItemSelected(keyvalueitem);
    }

    /**
     * Does nothing without a current device. In alarm mode, or when the device is not playing one
     * of these tracks, it starts from the first row through playTrack.
     */
    private void togglePlayback()
    {
        DeviceInfo deviceinfo = WAApplication.instance.currentDevice;
        if (deviceinfo != null) {
            if (isAlarmMode) {
                playTrack(0);
            } else {
                PlayStatus playstatus = deviceinfo.playStatus;
                // Toggles locally: STOPPED and PAUSED_PLAYBACK start playback, PLAYING pauses. The
                // new status is written into the device's PlayStatus at once, without waiting for
                // the device, and any other status is written back unchanged.
                if (isCurrentPlaying()) {
                    String status = playstatus.getStatus();
                    if (status.equals("STOPPED")) {
                        WAApplication.instance.getPlayer().play();
                        status = "PLAYING";
                    } else if (status.equals("PLAYING")) {
                        WAApplication.instance.getPlayer().pause();
                        status = "PAUSED_PLAYBACK";
                    } else if (status.equals("PAUSED_PLAYBACK")) {
                        WAApplication.instance.getPlayer().play();
                        status = "PLAYING";
                    }
                    playstatus.setStatus(status);
                    updatePlayButton(status);
                } else {
                    playTrack(0);
                }
            }
        }

    }

    /**
     * True when the device's current track equals any row on title, album and artist together, so
     * a track with the same title from another album does not match. False without a device.
     */
    private boolean isCurrentPlaying()
    {
        DeviceInfo deviceinfo = WAApplication.instance.currentDevice;
        if (deviceinfo != null)
        {
            PlayStatus playstatus = deviceinfo.playStatus;
            List list = tracksAdapter.getItems();
            for (int i = 0; i < list.size(); i++)
            {
                AlbumInfo albuminfo = MusicItem.toAlbumInfo((MusicItem) list.get(i));
                if (playstatus.albumInfo.title.equals(albuminfo.title) && playstatus.albumInfo.album.equals(albuminfo.album) && playstatus.albumInfo.artist.equals(albuminfo.artist))
                    return true;
            }

        }
        return false;
    }

    /**
     * Maps status to the icon on handler's thread: PLAYING gets the play drawable, STOPPED and
     * PAUSED_PLAYBACK get the pause drawable, and any other status leaves the icon unchanged. In
     * alarm mode the icon never changes.
     */
    private void updatePlayButton(final String status)
    {
        if (isAlarmMode)
        {
            return;
        } else
        {
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    if (status.equals("STOPPED"))
                        playButton.setBackgroundResource(com.galsaza.Creative.R.drawable.select_icon_mymusic_pause);
                    else
                    if (status.equals("PLAYING"))
                        playButton.setBackgroundResource(com.galsaza.Creative.R.drawable.select_icon_mymusic_play);
                    else
                    if (status.equals("PAUSED_PLAYBACK"))
                        playButton.setBackgroundResource(com.galsaza.Creative.R.drawable.select_icon_mymusic_pause);
                }

            });
            return;
        }
    }

    /**
     * Public so outside code can resync the play icon and the rows. With rows but no current
     * device, it returns before notifying the adapter; with no rows, it only notifies.
     */
    public void refreshPlayState() {
        if (tracksAdapter != null) {
            if (tracksAdapter.getItems().size() > 0) {
                DeviceInfo deviceinfo = WAApplication.instance.currentDevice;
                if (deviceinfo == null) {
                    return;
                }
                PlayStatus playstatus = deviceinfo.playStatus;
                // If the device is playing another list, the icon is set as for STOPPED.
                if (isCurrentPlaying()) {
                    updatePlayButton(playstatus.getStatus());
                } else {
                    updatePlayButton("STOPPED");
                }
            }
            tracksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a ShareInfo for the current list and passes it to addPreset, using the same id and
     * URL rules as playTrack. It does nothing with no adapter or no rows.
     */
    private void showPlayMenu() {
        if (tracksAdapter != null) {
            List list = tracksAdapter.getItems();
            if (list != null && list.size() > 0) {
                ArrayList arraylist = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    AlbumInfo albuminfo = MusicItem.toAlbumInfo((MusicItem) list.get(i));
                    if (albuminfo != null) {
                        arraylist.add(albuminfo);
                    }
                }
                String id = "";
                if (itemData instanceof PlaylistItem) {
                    id = ((PlaylistItem) itemData).uuid;
                } else if (itemType.equals("albums")) {
                    id = itemData.albumId + "";
                } else if (itemType.equals("ALBUMS") || itemType.equals("EPSANDSINGLES") || itemType.equals("COMPILATIONS")) {
                    id = itemData.id + "";
                } else {
                    id = itemData.id + "";
                }
                String url;
                if (itemType.equals("playlists")) {
                    url = TidalUrlBuilder.buildUrl("playlists", id, 0, itemData.track);
                } else {
                    url = TidalUrlBuilder.buildAlbumUrl(id, playlistOffset, itemData.track);
                }
                ShareInfo shareinfo = new ShareInfo();
                shareinfo.activity = getHostActivity();
                shareinfo.anchorView = tracksListView;
                shareinfo.startPosition = 0L;
                shareinfo.listType = url;
                shareinfo.title = itemData.title;
                shareinfo.startIndex = 0;
                shareinfo.endIndex = 0;
                shareinfo.presetDetail = itemData.coverUrl;
                shareinfo.albumList = arraylist;
                // The preset name is the item title followed by ShareInfo.createSuffix().
                shareinfo.name = itemData.title + ShareInfo.createSuffix();
                shareinfo.source = "Tidal";
                shareinfo.enabled = false;
                // countryCode comes from the account stored for sourceId.
                shareinfo.countryCode = AccountManager.getInstance().getItemInfo(sourceId).countryCode;
                addPreset(shareinfo);
            }
        }
    }

    /**
     * Decides emptiness now, then applies the albums and tracks fields to the views in a runnable
     * posted to handler. With both empty, it only hides the loading dialog and leaves the views as
     * they were.
     */
    private void refreshList() {
        boolean albumsEmpty;
        boolean trackListEmpty;
        if (albums == null || albums.size() == 0) {
            albumsEmpty = true;
        } else {
            albumsEmpty = false;
        }
        if (tracks == null || tracks.size() == 0) {
            trackListEmpty = true;
        } else {
            trackListEmpty = false;
        }
        // For example, artist mode with three albums and no tracks shows the grid and hides the
        // track list.
        if (albumsEmpty && trackListEmpty) {
            WAApplication.instance.showLoading(getHostActivity(), false, null);
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Outside artist mode the grid stays hidden even if albums holds data.
                    if (isArtistMode) {
                        if (albumsEmpty) {
                            albumsContainer.setVisibility(View.GONE);
                        } else {
                            albumsContainer.setVisibility(View.VISIBLE);
                            albumsAdapter.setItems(albums);
                            albumsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        albumsContainer.setVisibility(View.GONE);
                    }
                    if (trackListEmpty) {
                        tracksListView.setVisibility(View.GONE);
                    } else {
                        tracksListView.setVisibility(View.VISIBLE);
                        // The runnable reads the tracks field when it runs, not when it was
                        // posted.
                        tracksAdapter.setItems(tracks);
                        tracksAdapter.notifyDataSetChanged();
                        // Resyncs the play icon now that the rows are known.
                        refreshPlayState();
                    }
                }
            });
        }
    }

    /**
     * Fetches the user's whole collection of the item's kind, up to 9999 entries from offset 0, so
     * albumsCallback can set the heart. Any type other than playlists, the three album kinds and
     * artists sends nothing, which leaves isFavorite false.
     */
    private void loadData()
    {
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    if (itemType.equalsIgnoreCase("playlists"))
                        TidalApi.fetchPlaylists(itemInfo.userId, "playlists", itemInfo.sessionId, "320x214", 0, 9999, albumsCallback);
                    else
                    if (itemType.equalsIgnoreCase("albums") || itemType.equalsIgnoreCase("EPSANDSINGLES") || itemType.equalsIgnoreCase("COMPILATIONS"))
                        TidalApi.fetchCollection(itemInfo.userId, "albums", itemInfo.sessionId, "160x160", 0, 9999, albumsCallback);
                    else
                    if (itemType.equalsIgnoreCase("artists"))
                        TidalApi.fetchCollection(itemInfo.userId, "artists", itemInfo.sessionId, "320x214", 0, 9999, albumsCallback);
                }

            });
    }

    /**
     * Records the list in itemList and returns true at the first entry that matches the shown item
     * for its type. A null list, or a type no branch handles, gives false. It can also set
     * itemData.albumId as a side effect.
     */
    private boolean containsItem(List list) {
        itemList = list;
        if (itemList != null) {
            int i = itemList.size();
            for (int j = 0; j < i; j++) {
                MusicItem musicitem = (MusicItem) itemList.get(j);
                // Both items are cast, so a playlists type needs PlaylistItem entries.
                if (itemType.equalsIgnoreCase("playlists")) {
                    if (((PlaylistItem) itemData).uuid.equals(((PlaylistItem) musicitem).uuid)) {
                        return true;
                    }
                } else if (itemType.equalsIgnoreCase("albums")) {
                    // An album counts as a favourite by its own albumId, but only when that id is
                    // non-zero. Failing that, it counts when its id equals the entry's
                    // albumId, and in that case the id is copied into albumId.
                    if (itemData.albumId == musicitem.albumId && itemData.albumId != 0L) {
                        itemData.albumId = itemData.albumId;
                        return true;
                    } else if (itemData.id == musicitem.albumId) {
                        itemData.albumId = itemData.id;
                        return true;
                    }
                } else if (itemType.equalsIgnoreCase("EPSANDSINGLES")) {
                    // EPs, singles and compilations carry their album id in id. It is copied
                    // into albumId here, even when nothing matches.
                    itemData.albumId = itemData.id;
                    if (itemData.albumId == musicitem.albumId) {
                        return true;
                    }
                } else if (itemType.equalsIgnoreCase("COMPILATIONS")) {
                    itemData.albumId = itemData.id;
                    if (itemData.albumId == musicitem.albumId) {
                        return true;
                    }
                } else {
                    // Artists match by singerId string equality.
                    if (itemType.equalsIgnoreCase("artists") && itemData.singerId.equals(musicitem.singerId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies isFavorite to the heart on handler's thread, reading the field when the runnable
     * runs.
     */
    private void updateHeartIcon()
    {
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    if (isFavorite)
                        heartButton.setBackgroundResource(com.galsaza.Creative.R.drawable.sourcemanage_tidal_favorite_016_selected);
                    else
                        heartButton.setBackgroundResource(com.galsaza.Creative.R.drawable.sourcemanage_tidal_favorite_016_default);
                }

            });
    }

    /**
     * Shows the loading dialog with a 15 s fallback, then requests the shown item's tracks for
     * tracksCallback. It asks for a playlist's items when itemType is exactly "playlists" and an
     * album's tracks otherwise, with itemData.track as the count, starting at playlistOffset.
     */
    private void loadTracks()
    {
        WAApplication.instance.showLoading(getHostActivity(), true, StringResources.getString("tidal_Please_wait"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                WAApplication.instance.showLoading(getHostActivity(), false, null);
            }

        }, 15000L);
        setEmptyLayoutShown(false);
        String id = "";
        // A PlaylistItem always sends its uuid, but only an exact "playlists" type uses the
        // playlist request.
        if (itemData instanceof PlaylistItem)
            id = ((PlaylistItem)itemData).uuid;
        else
        if (itemType.equals("albums"))
            id = itemData.albumId + "";
        else
        if (itemType.equals("ALBUMS") || itemType.equals("EPSANDSINGLES") || itemType.equals("COMPILATIONS"))
            id = itemData.id + "";
        else
            id = itemData.id + "";
        if (itemType.equals("playlists"))
            TidalApi.fetchSubItems("playlists", id, "320x320", "", playlistOffset, itemData.track, tracksCallback);
        else
            TidalApi.fetchAlbums(id, "320x320", "", playlistOffset, itemData.track, tracksCallback);
    }

    /**
     * Calls super first. On a fragment-hide event it then calls refreshList, which puts the stored
     * lists back into the current adapters.
     */
    @Override
    public void update(Observable observable, Object obj) {
        super.update(observable, obj);

        if ((obj instanceof FragmentEvent) &&
                ((FragmentEvent) obj).getEventType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            refreshList();
        }
    }

    /**
     * Runs last in createView, after initPageViews has set resources and found the album title
     * views that applyDrawables styles.
     */
    @Override
    public void finishPageSetup()
    {
        super.finishPageSetup();
        applyDrawables();
    }

    /**
     * Tints the album-group icon with lightText and the More arrow with pressedText, and sets both
     * texts to pressedText.
     */
    private void applyDrawables() {
    	int textColor = ThemeColors.pressedText;
    	int iconColor = ThemeColors.lightText;
    	Drawable drawable = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(com.galsaza.Creative.R.drawable.sourcemanage_tidalhome_009), iconColor);
    	if (drawable != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
            // size first; without bounds it would draw at zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        albumsGroupTitle.setTextColor(textColor);

        Drawable toadd = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(com.galsaza.Creative.R.drawable.select_icon_menu_local_more), ThemeColors.pressedText);
        if (toadd != null) {
            toadd.setBounds(0, 0, toadd.getMinimumWidth(), toadd.getMinimumHeight());
            // The More icon goes on the right of its text.
            albumsMoreView.setCompoundDrawables(null, null, toadd, null);
        }
        albumsMoreView.setTextColor(textColor);
    }

}
