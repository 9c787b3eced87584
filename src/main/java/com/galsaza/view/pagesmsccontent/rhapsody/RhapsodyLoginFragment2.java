/*
 * Builds the signed-in home screen for a streaming source: a header with back, search and
 * slide-menu controls, then sections for top tracks, a rotating featured banner, new albums,
 * popular artists and two genre grids. onCreate resets the shared load flags and reads the
 * account, and onCreateView inflates and wires the views once. onActivityCreated waits 150 ms and
 * then requests each section whose data is still empty. Each DataLoadCallback stores its list,
 * loads artwork or fills a grid, sets its flag and calls checkAllLoaded, which hides the progress
 * dialog when all six flags are true. A logout, whether the user confirms it or dismissDialogs
 * shows a notice, clears the host activity's fragments and returns to RhapsodyLoginFragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.BrowseGenresAdapter;
import com.galsaza.adapter.rhapsody.GenresAdapter;
import com.galsaza.adapter.rhapsody.RhapsodySlideMenuAdapter;
import com.wiimu.util.Logger;
import com.galsaza.api.rhapsody.AccountManager;
import com.galsaza.api.rhapsody.LogoutStatus;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.RhapsodyGenreCache;
import com.galsaza.api.rhapsody.RhapsodyService;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.KeyedItemCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.rhapsody.AccountStatus;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.LoginResult;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Depends on members inherited from RhapsodyBaseFragment, among them rootView, scrollView,
 * rhapsodyHandler, sourceId, isAlarmMode, showToast, loadResourceInto, setLoading and
 * checkSubscription.
 */
public class RhapsodyLoginFragment2 extends RhapsodyBaseFragment {
    // Load state of each section; the progress dialog is hidden once all of them are set.
    private static boolean topTracksLoaded = false;
    private static boolean featuredLoaded = false;
    private static boolean newAlbumsLoaded = false;
    private static boolean popularArtistsLoaded = false;
    private static boolean browseGenresLoaded = false;
    /**
     * browseGenresLoaded covers the first genre grid, which is built from the whole genre list
     * with an adapter limit of 8. genresLoaded covers the second grid, which holds the entries
     * from index 8 onward. The flags are static, so every instance shares them, and onCreate
     * resets them.
     */
    private static boolean genresLoaded = false;
    /**
     * Found by sourceId in onCreate. Its userName fills both the header username and the
     * slide-menu username, so it must be non-null before initPageViews runs.
     */
    private AccountStatus account;
    private RelativeLayout listenerNetworkLayout;
    private ImageView listenerNetworkImage;
    private ImageButton listenerNetworkPlayButton;
    private TextView listenerNetworkLabel;
    private RhapsodySlideMenuAdapter slideMenuAdapter;
    private ConfirmDialog confirmLogoutDialog;
    private RelativeLayout featuredLayout;
    private ImageView featuredImage;
    private ImageButton featuredPlayButton;
    private TextView featuredViewMore;
    private TextView featuredLabel;
    private TextView featuredTitle;
    private RelativeLayout popularLayout;
    private ImageView popularImage;
    private TextView newForYouLabel;
    private RelativeLayout newForYouLayout;
    private ImageView newForYouImage;
    private TextView popularLabel;
    private LinearLayout browseGenresMoreLayout;
    private LinearLayout genresLayout;
    private ExpendGridView genresGrid;
    private TextView browseGenresMoreTitle;
    private ExpendGridView browseGenresMoreGrid;
    /**
     * Package-private. Its background is set by updateSlideMenuBackground.
     */
    RelativeLayout slideContentLayout = null;
    private Button backButton = null;
    private TextView titleText = null;
    private Button moreButton = null;
    private LinearLayout slideMenuLayout = null;
    private ListView slideMenuList = null;
    private ImageView slideMenuButton = null;
    private TextView usernameText = null;
    private TextView logoutText = null;
    private TextView slideMenuUsernameText = null;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves every clickable view, and views are matched by identity. A view
            // acts only if it is both found in initPageViews and registered in bindPageListeners.
            if (view == RhapsodyLoginFragment2.this.backButton) {
                FragmentUtils.popBackStack(RhapsodyLoginFragment2.this.getActivity());
            } else if (view == RhapsodyLoginFragment2.this.moreButton) {
                RhapsodySearchFragment rhapsodySearchFragment = new RhapsodySearchFragment();
                RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodySearchFragment, true);
            } else if (view == RhapsodyLoginFragment2.this.slideMenuButton) {
                // The slide-menu button works as a toggle: it shows the menu when it is hidden and
                // hides it when it is visible.
                if (RhapsodyLoginFragment2.this.slideMenuLayout.getVisibility() == View.VISIBLE) {
                    RhapsodyLoginFragment2.this.slideMenuLayout.setVisibility(View.GONE);
                } else {
                    RhapsodyLoginFragment2.this.slideMenuLayout.setVisibility(View.VISIBLE);
                }
            } else if (view == RhapsodyLoginFragment2.this.slideMenuLayout) {
                RhapsodyLoginFragment2.this.slideMenuLayout.setVisibility(View.GONE);
            } else if (view == RhapsodyLoginFragment2.this.logoutText) {
                RhapsodyLoginFragment2.this.showLogoutDialog();
            } else if (view == RhapsodyLoginFragment2.this.listenerNetworkLayout || view == RhapsodyLoginFragment2.this.listenerNetworkPlayButton) {
                RhapsodyLoginFragment2.this.playTopTracks();
            } else if (view == RhapsodyLoginFragment2.this.featuredTitle) {
                RhapsodyLoginFragment2.this.openFeaturedPost();
            } else if (view == RhapsodyLoginFragment2.this.featuredPlayButton) {
                RhapsodyLoginFragment2.this.playFeaturedPlaylist();
            } else if (view == RhapsodyLoginFragment2.this.featuredViewMore || view == RhapsodyLoginFragment2.this.featuredLayout) {
                RhapsodyFeaturedFragment rhapsodyFeaturedFragment = new RhapsodyFeaturedFragment();
                RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodyFeaturedFragment, true);
            } else if (view == RhapsodyLoginFragment2.this.newForYouLayout) {
                NewReleasesFragment newReleasesFragment = new NewReleasesFragment();
                RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, newReleasesFragment, true);
            } else if (view == RhapsodyLoginFragment2.this.popularLayout) {
                RhapsodyPopularFragment rhapsodyPopularFragment = new RhapsodyPopularFragment();
                RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodyPopularFragment, true);
            }
        }
    };
    /**
     * Used only when AppFlags.useConfirmDialog is false. Otherwise confirmLogoutDialog takes its
     * role.
     */
    private MessageDialog logoutDialog = null;
    /**
     * Only the first entry is read, for artwork and as a check that data is present. The playlist
     * that plays builds its own URL for up to 100 tracks.
     */
    List<CatalogItem> topTracks = null;
    DataLoadCallback<CatalogItem> topTracksCallback = new DataLoadCallback<CatalogItem>() {
        @Override
        public void onSuccess(List<CatalogItem> list) {
            // On an empty result topTracks is left as it was, so the next onActivityCreated asks
            // again. The flag is still set so that the progress dialog is not held open.
            if (list == null || list.size() == 0) {
                RhapsodyLoginFragment2.topTracksLoaded = true;
                RhapsodyLoginFragment2.this.checkAllLoaded();
                return;
            }
            RhapsodyLoginFragment2.this.topTracks = list;
            RhapsodyLoginFragment2.this.loadCatalogArtwork();
            RhapsodyLoginFragment2.topTracksLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }

        @Override
        public void onFailure(Throwable th) {
            RhapsodyLoginFragment2.topTracksLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }
    };
    /**
     * Needs at least three entries, because the rotator reads indices 0 to 2 and both the callback
     * and onActivityCreated check for that size.
     */
    List<PostItem> featuredPosts = null;
    /**
     * Written by the rotator thread and read on tap by openFeaturedPost and playFeaturedPlaylist.
     * It stays null until the rotator's first pass.
     */
    PostItem currentPost = null;
    DataLoadCallback<PostItem> featuredPostsCallback = new DataLoadCallback<PostItem>() {
        @Override
        public void onSuccess(List<PostItem> list) {
            // With fewer than three posts the list is dropped and no rotator starts, so the banner
            // keeps whatever the layout shows.
            if (list == null || list.size() < 3) {
                RhapsodyLoginFragment2.featuredLoaded = true;
                RhapsodyLoginFragment2.this.checkAllLoaded();
                return;
            }
            RhapsodyLoginFragment2.this.featuredPosts = list;
            // Starts the rotator and prefetches details for every post before the section is
            // marked loaded.
            RhapsodyLoginFragment2.this.fetchFeaturedPosts();
            RhapsodyLoginFragment2.featuredLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }

        @Override
        public void onFailure(Throwable th) {
            RhapsodyLoginFragment2.featuredLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }
    };
    /**
     * Created at most once, by fetchFeaturedPosts, while it is null. onDestroy stops it and sets
     * it back to null.
     */
    FeaturedRotator featuredRotator = null;
    /**
     * Post details, keyed by post id. It holds only posts that have at least one playlist, and
     * playFeaturedPlaylist reads it so that it can play without another request.
     */
    private Map<String, PostItem> postDetails = new HashMap<>();
    List<AlbumItem> newAlbums = null;
    DataLoadCallback<AlbumItem> newAlbumsCallback = new DataLoadCallback<AlbumItem>() {
        @Override
        public void onSuccess(List<AlbumItem> list) {
            // The list is stored as it arrives, even if it is null. loadNewAlbumArtwork handles
            // null and empty lists itself.
            RhapsodyLoginFragment2.this.newAlbums = list;
            RhapsodyLoginFragment2.this.loadNewAlbumArtwork();
            RhapsodyLoginFragment2.newAlbumsLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }

        @Override
        public void onFailure(Throwable th) {
            RhapsodyLoginFragment2.newAlbumsLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }
    };
    List<ArtistItem> popularArtists = null;
    DataLoadCallback<ArtistItem> popularArtistsCallback = new DataLoadCallback<ArtistItem>() {
        @Override
        public void onSuccess(List<ArtistItem> list) {
            // As with new albums, the list is stored unchecked, and loadPopularArtistArtwork
            // guards against null and empty lists.
            RhapsodyLoginFragment2.this.popularArtists = list;
            RhapsodyLoginFragment2.this.loadPopularArtistArtwork();
            RhapsodyLoginFragment2.popularArtistsLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }

        @Override
        public void onFailure(Throwable th) {
            RhapsodyLoginFragment2.popularArtistsLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }
    };
    List<ArtistInfo> browseGenres = null;
    List<ArtistInfo> moreGenres = null;
    DataLoadCallback<ArtistInfo> genresCallback = new DataLoadCallback<ArtistInfo>() {
        @Override
        public void onSuccess(List<ArtistInfo> list) {
            // An empty or failed result leaves both genre grids uninflated. Both flags are set at
            // once so that checkAllLoaded can still complete.
            if (list == null || list.size() == 0) {
                RhapsodyLoginFragment2.browseGenresLoaded = true;
                RhapsodyLoginFragment2.genresLoaded = true;
                RhapsodyLoginFragment2.this.checkAllLoaded();
                return;
            }
            RhapsodyLoginFragment2.this.browseGenres = list;
            // populateBrowseGenres sets browseGenresLoaded and calls checkAllLoaded itself, so
            // this method does not set that flag.
            RhapsodyLoginFragment2.this.populateBrowseGenres();
            // Example: with 8 genres there is nothing past index 7, so only the first grid is
            // built and genresLoaded is set here.
            if (list.size() < 9) {
                RhapsodyLoginFragment2.genresLoaded = true;
                RhapsodyLoginFragment2.this.checkAllLoaded();
                return;
            }
            // Example: with 12 genres, moreGenres holds indices 8 to 11, four entries. subList is
            // a view backed by the original list, and populateGenres then sets genresLoaded.
            RhapsodyLoginFragment2.this.moreGenres = list.subList(8, list.size());
            RhapsodyLoginFragment2.this.populateGenres();
        }

        @Override
        public void onFailure(Throwable th) {
            RhapsodyLoginFragment2.browseGenresLoaded = true;
            RhapsodyLoginFragment2.genresLoaded = true;
            RhapsodyLoginFragment2.this.checkAllLoaded();
        }
    };
    /**
     * The notice shown when the session ends without the user asking. A new one replaces any
     * notice still showing.
     */
    MessageDialog logoutNoticeDialog = null;

    // Cycles the featured banner through the first three posts every five seconds.
    class FeaturedRotator extends Thread {
        /**
         * Cleared from onDestroy. The loop checks it only after its five-second sleep, so the thread
         * ends up to five seconds after being told to stop.
         */
        private volatile boolean running = true;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so Thread.run does nothing here. The real
            // work is the loop below.
            super.run();
            // Counts completed rotations. Only i % 3 is used to pick a post.
            int i = 0;
            while (this.running) {
                // featuredPosts already holds at least three posts when fetchFeaturedPosts starts
                // this thread.
                if (RhapsodyLoginFragment2.this.featuredPosts != null) {
                    // i % 3 cycles through posts 0, 1, 2, 0 and so on; at i = 4, post 1 is shown.
                    // This is why both the callback and onActivityCreated require at least three posts.
                    RhapsodyLoginFragment2.this.currentPost = RhapsodyLoginFragment2.this.featuredPosts.get(i % 3);
                    // The views are updated through rhapsodyHandler rather than from this
                    // background thread. The posted runnable reads currentPost when it runs.
                    RhapsodyLoginFragment2.this.rhapsodyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RhapsodyLoginFragment2.this.featuredTitle.setText(RhapsodyLoginFragment2.this.currentPost.name);
                            RhapsodyLoginFragment2.this.loadResourceInto(RhapsodyLoginFragment2.this.featuredImage, RhapsodyLoginFragment2.this.currentPost.imageUrl);
                        }
                    });
                    // An interrupt is only logged. The loop then checks running again, so stopping
                    // depends on that flag.
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    i++;
                }
            }
        }
    }

    // Caches a post's details and, when asked to, plays its first playlist.
    class PostDetailCallback implements KeyedItemCallback<PostItem, String> {
        /**
         * False for the prefetch in fetchFeaturedPosts. True when playFeaturedPlaylist finds no
         * cached details and asks for them, so that playback starts as soon as they arrive.
         */
        private final boolean playWhenLoaded;

        public PostDetailCallback(boolean playWhenLoaded) {
            this.playWhenLoaded = playWhenLoaded;
        }

        @Override
        public void onSuccess(PostItem postItem, String str) {
            // A post without playlists is neither cached nor played, so each tap on play for that
            // post requests it again.
            if (postItem.playlists != null && postItem.playlists.size() != 0) {
                // Stored under the key string returned with the result, and playFeaturedPlaylist
                // looks entries up by currentPost.id.
                RhapsodyLoginFragment2.this.postDetails.put(str, postItem);
                if (this.playWhenLoaded) {
                    // Builds the same item as the cached branch of playFeaturedPlaylist: the post
                    // name as list name, a fixed source name, and a search URL for the first
                    // playlist's tracks.
                    org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                    didlItem.listName = postItem.name;
                    didlItem.sourceName = "Rhapsody";
                    didlItem.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", new Object[]{postItem.playlists.get(0).id, "YOUR_RHAPSODY_API_KEY"});
                    // In alarm mode the item goes to the alarm activity as a selection and is not
                    // played.
                    if (RhapsodyLoginFragment2.this.isAlarmMode) {
                        RhapsodyLoginFragment2.this.playDidlItem(didlItem);
                    } else {
                        // Plays with a one-element list holding a new AlbumInfo, start index 0 and
                        // no extra arguments, then marks the fragment as loading.
                        PlaybackService.play(didlItem, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[0]);
                        RhapsodyLoginFragment2.this.setLoading(true);
                    }
                }
            }
        }

        /**
         * Failures are ignored. Nothing is cached, and a play request that fails gives no
         * feedback.
         */
        @Override
        public void onFailure(Throwable th, String str) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Because the flags are static, a new instance could otherwise see true values left by an
        // earlier one, and checkAllLoaded would hide the progress dialog before this instance's
        // data arrived.
        topTracksLoaded = featuredLoaded = newAlbumsLoaded = popularArtistsLoaded = browseGenresLoaded = genresLoaded = false;
        // initPageViews reads account.userName while onCreateView builds the view, so account
        // must be set before then. It is looked up only once per instance.
        if (this.account == null) {
            this.account = AccountManager.getInstance().getAccount(this.sourceId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Logger.log("RHAPSODY", this.tag + "  onCreateView");
        // rootView is kept across view re-creation, so lookups and listeners are set up only the
        // first time. initPageViews must run before bindPageListeners, which attaches listeners to
        // the views it finds.
        if (this.rootView == null) {
            // With a null parent, the layout params on the layout's root element are not applied.
            // The view is attached by the fragment machinery.
            this.rootView = layoutInflater.inflate(R.layout.frag_rhapsody_main, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return this.rootView;
    }

    @Override
    public void initPageViews() {
        this.backButton = (Button) this.rootView.findViewById(R.id.vback);
        this.titleText = (TextView) this.rootView.findViewById(R.id.vtitle);
        this.moreButton = (Button) this.rootView.findViewById(R.id.vmore);
        this.scrollView = (PTRScrollView) this.rootView.findViewById(R.id.main_view);
        this.slideMenuLayout = (LinearLayout) this.rootView.findViewById(R.id.layout_slide_menu);
        this.slideContentLayout = (RelativeLayout) this.rootView.findViewById(R.id.vslidecontent);
        this.slideMenuList = (ListView) this.rootView.findViewById(R.id.slide_menu_list);
        this.slideMenuButton = (ImageView) this.rootView.findViewById(R.id.slide_menu);
        this.usernameText = (TextView) this.rootView.findViewById(R.id.login_username);
        // The username field can take focus in touch mode as well as with keys.
        this.usernameText.setFocusable(true);
        this.usernameText.setFocusableInTouchMode(true);
        this.listenerNetworkLayout = (RelativeLayout) this.rootView.findViewById(R.id.listener_network);
        this.listenerNetworkImage = (ImageView) this.rootView.findViewById(R.id.listener_network_img);
        this.listenerNetworkImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.listenerNetworkPlayButton = (ImageButton) this.rootView.findViewById(R.id.listener_network_play);
        this.listenerNetworkLabel = (TextView) this.rootView.findViewById(R.id.tv_listener_network);
        // Section labels are looked up by key through StringResources, and some are then changed
        // to upper or lower case.
        this.listenerNetworkLabel.setText(StringResources.getString(WAApplication.instance, 0, "napster_LISTENER_NETWORK"));
        this.featuredLayout = (RelativeLayout) this.rootView.findViewById(R.id.featured);
        this.featuredImage = (ImageView) this.rootView.findViewById(R.id.featured_img);
        this.featuredImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.featuredPlayButton = (ImageButton) this.rootView.findViewById(R.id.featured_play);
        this.featuredViewMore = (TextView) this.rootView.findViewById(R.id.featured_view_more);
        this.featuredTitle = (TextView) this.rootView.findViewById(R.id.featured_title);
        this.featuredLabel = (TextView) this.rootView.findViewById(R.id.tv_featured);
        this.featuredLabel.setText(StringResources.getString(WAApplication.instance, 0, "napster_Featured").toUpperCase());
        this.featuredViewMore.setText(StringResources.getString(WAApplication.instance, 0, "napster_VIEW_MORE_FEATURED_MUSIC"));
        this.newForYouLayout = (RelativeLayout) this.rootView.findViewById(R.id.new_for_you);
        this.newForYouImage = (ImageView) this.rootView.findViewById(R.id.new_for_you_img);
        this.newForYouImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.newForYouLabel = (TextView) this.rootView.findViewById(R.id.tv_newforyou);
        this.newForYouLabel.setText(StringResources.getString(WAApplication.instance, 0, "napster_NEW_FOR_YOU"));
        this.popularLayout = (RelativeLayout) this.rootView.findViewById(R.id.popular);
        this.popularImage = (ImageView) this.rootView.findViewById(R.id.popular_img);
        this.popularImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.popularLabel = (TextView) this.rootView.findViewById(R.id.tv_popular);
        this.popularLabel.setText(StringResources.getString(WAApplication.instance, 0, "napster_POPULAR"));
        this.titleText.setText("Napster".toUpperCase());
        this.moreButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.moreButton.getLayoutParams();
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the search button sizes itself to its
        // content once it is made visible.
        layoutParams.width = -2;
        layoutParams.height = -2;
        this.moreButton.setLayoutParams(layoutParams);
        // Passes the root to the base class's own setup after this class's views are found.
        initPageView(this.rootView);
        View inflate = View.inflate(getActivity(), R.layout.rhapsody_slidemenu_header, null);
        // The header is added as not selectable, so it shifts list positions by one. The item
        // listener subtracts getHeaderViewsCount to undo that.
        this.slideMenuList.addHeaderView(inflate, null, false);
        this.usernameText.setText(this.account.userName);
        this.slideMenuAdapter = new RhapsodySlideMenuAdapter();
        this.slideMenuList.setAdapter(this.slideMenuAdapter);
        // These two views live in the inflated header, not in rootView, so they are looked up on
        // the header view.
        this.slideMenuUsernameText = (TextView) inflate.findViewById(R.id.slidemenu_login_username);
        this.logoutText = (TextView) inflate.findViewById(R.id.logout);
        this.logoutText.setText(StringResources.getString(WAApplication.instance, 0, "napster_Logout").toLowerCase());
        this.slideMenuUsernameText.setText(this.account.userName);
    }

    @Override
    public void bindPageListeners() {
        this.backButton.setOnClickListener(this.clickListener);
        this.moreButton.setOnClickListener(this.clickListener);
        this.slideMenuButton.setOnClickListener(this.clickListener);
        this.logoutText.setOnClickListener(this.clickListener);
        this.slideMenuLayout.setOnClickListener(this.clickListener);
        this.slideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Turns a list position into an adapter index. Example: with one header, a tap on
                // the first row gives i = 1 and index 0, which is My Music. A tap on the header
                // gives -1 and is ignored. Index 1 opens Featured, and higher indices do nothing
                // here.
                int headerViewsCount = i - RhapsodyLoginFragment2.this.slideMenuList.getHeaderViewsCount();
                if (headerViewsCount >= 0) {
                    if (headerViewsCount == 0) {
                        // The adapter is told the selected label before the new fragment replaces
                        // this one.
                        RhapsodyLoginFragment2.this.slideMenuAdapter.setSelectedItem(StringResources.getString(WAApplication.instance, 0, "napster_My_Music"));
                        RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, new RhapsodyMenuFragment(), true);
                    } else if (headerViewsCount == 1) {
                        RhapsodyLoginFragment2.this.slideMenuAdapter.setSelectedItem(StringResources.getString(WAApplication.instance, 0, "napster_Featured"));
                        RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, new RhapsodyFeaturedFragment(), true);
                    }
                }
            }
        });
        this.listenerNetworkLayout.setOnClickListener(this.clickListener);
        this.listenerNetworkPlayButton.setOnClickListener(this.clickListener);
        this.featuredLayout.setOnClickListener(this.clickListener);
        this.featuredPlayButton.setOnClickListener(this.clickListener);
        this.featuredViewMore.setOnClickListener(this.clickListener);
        this.featuredTitle.setOnClickListener(this.clickListener);
        this.newForYouLayout.setOnClickListener(this.clickListener);
        this.popularLayout.setOnClickListener(this.clickListener);
    }

    @Override
    public void finishPageSetup() {
        updateSlideMenuBackground();
    }

    private void updateSlideMenuBackground() {
        if (this.slideContentLayout != null) {
            Drawable drawable = this.resources.getDrawable(R.drawable.sourcemanage_iheartregistered_007_1);
            // With tinting on, the drawable is tinted with the content background color before it
            // is set. Without tinting, it is set only when it is non-null.
            if (app.core.AppFlags.tintBackground) {
                drawable = StringResources.tintDrawable(WAApplication.instance, drawable, app.core.ThemeColors.contentBackground);
                this.slideContentLayout.setBackground(drawable);
            } else if (drawable != null) {
                this.slideContentLayout.setBackground(drawable);
            }
        }
    }

    private void showLogoutDialog() {
        // One of two dialog styles is chosen by AppFlags.useConfirmDialog. Both set
        // LogoutStatus.userInitiated before logging out, so dismissDialogs skips the logout
        // notice.
        if (app.core.AppFlags.useConfirmDialog) {
            this.confirmLogoutDialog = new ConfirmDialog(getActivity());
            this.confirmLogoutDialog.setTitleText(StringResources.getString(WAApplication.instance, 0, "napster_Logout"));
            this.confirmLogoutDialog.setMessageText(StringResources.getString(WAApplication.instance, 0, "napster_Would_you_like_to_log_out_"));
            this.confirmLogoutDialog.setButtonTexts(StringResources.getString(WAApplication.instance, 0, "napster_Cancel"), StringResources.getString(WAApplication.instance, 0, "napster_Log_Out"));
            this.confirmLogoutDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    LogoutStatus.userInitiated = true;
                    RhapsodyLoginFragment2.this.performLogout();
                    dialog.dismiss();
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            this.confirmLogoutDialog.show();
            return;
        }
        // A previous dialog that is still showing is dismissed before it is replaced, so two
        // logout prompts never stack.
        MessageDialog messageDialog = this.logoutDialog;
        if (messageDialog != null && messageDialog.isShowing()) {
            this.logoutDialog.dismiss();
            this.logoutDialog = null;
        }
        this.logoutDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        this.logoutDialog.show();
        this.logoutDialog.setTitle(StringResources.getString(WAApplication.instance, 0, "napster_Logout"));
        this.logoutDialog.setMessage(StringResources.getString(WAApplication.instance, 0, "napster_Would_you_like_to_log_out_"));
        this.logoutDialog.setCancelTextAndColor(StringResources.getString(WAApplication.instance, 0, "napster_Cancel"), app.core.ThemeColors.activeAccent);
        this.logoutDialog.setOptionTextAndColor(StringResources.getString(WAApplication.instance, 0, "napster_Log_Out"), app.core.ThemeColors.activeAccent);
        this.logoutDialog.setTwoButtonMode(true);
        // The prompt closes only through one of its two buttons.
        this.logoutDialog.setCanceledOnTouchOutside(false);
        this.logoutDialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onCancel() {
                RhapsodyLoginFragment2.this.logoutDialog.dismiss();
            }

            @Override
            public void onOption() {
                LogoutStatus.userInitiated = true;
                RhapsodyLoginFragment2.this.performLogout();
                RhapsodyLoginFragment2.this.logoutDialog.dismiss();
            }
        });
    }

    private void performLogout() {
        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Logging_out___"), true, 10000L);
        // The result arrives through the callback. On success this fragment is replaced, and on
        // failure the user stays here.
        RhapsodyService.getInstance().logout(this.sourceId, "Rhapsody", new RhapsodyService.RhapsodyLoginCallback() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Hides the progress dialog, as checkAllLoaded does.
                WAApplication.instance.showProgressDialog(RhapsodyLoginFragment2.this.getActivity(), false, null);
                RhapsodyLoginFragment2.this.rhapsodyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The host activity is cast by mode: alarm selection clears its back
                        // stack, and the music pager clears its fragments.
                        if (RhapsodyLoginFragment2.this.isAlarmMode) {
                            ((AlarmMusicSelectActivity) RhapsodyLoginFragment2.this.getActivity()).clearBackStack();
                        } else {
                            ((MusicContentPagersActivity) RhapsodyLoginFragment2.this.getActivity()).clearFragments();
                        }
                        RhapsodyLoginFragment rhapsodyLoginFragment = new RhapsodyLoginFragment();
                        // The login fragment takes over the same container that this fragment
                        // used.
                        FragmentUtils.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodyLoginFragment, false);
                    }
                });
            }

            @Override
            public void onFailure(Throwable th) {
                WAApplication.instance.showProgressDialog(RhapsodyLoginFragment2.this.getActivity(), false, null);
                WAApplication.instance.showToastMessage(RhapsodyLoginFragment2.this.getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Log_out_failed"));
                // Resetting the flag means that a later logout the user did not ask for will still
                // show the notice in dismissDialogs.
                LogoutStatus.userInitiated = false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Hides the bottom playback bar while this screen is shown.
        BottomPlayFragment.setFooterVisible(false);
        // Requests start 150 ms later. Each section is requested only while its data is empty, so
        // an instance that still holds data does not fetch it again.
        this.rhapsodyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<CatalogItem> list = RhapsodyLoginFragment2.this.topTracks;
                if (list == null || list.size() == 0) {
                    RhapsodyLoginFragment2.this.showToast(StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"), true, 10000L);
                    RhapsodyApi.getTopTracks(1, 0, RhapsodyLoginFragment2.this.topTracksCallback);
                }
                List<PostItem> list2 = RhapsodyLoginFragment2.this.featuredPosts;
                // The threshold is three, the same as in featuredPostsCallback. A shorter earlier
                // result is requested again.
                if (list2 == null || list2.size() < 3) {
                    RhapsodyLoginFragment2.this.showToast(StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"), true, 10000L);
                    RhapsodyApi.getFeaturedPosts(3, 0, RhapsodyLoginFragment2.this.featuredPostsCallback);
                }
                List<AlbumItem> list3 = RhapsodyLoginFragment2.this.newAlbums;
                if (list3 == null || list3.size() == 0) {
                    RhapsodyLoginFragment2.this.showToast(StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"), true, 10000L);
                    RhapsodyApi.getNewAlbums(1, 0, RhapsodyLoginFragment2.this.newAlbumsCallback);
                }
                List<ArtistItem> list4 = RhapsodyLoginFragment2.this.popularArtists;
                if (list4 == null || list4.size() == 0) {
                    RhapsodyLoginFragment2.this.showToast(StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"), true, 10000L);
                    RhapsodyApi.getPopularArtists(1, 0, RhapsodyLoginFragment2.this.popularArtistsCallback);
                }
                List<ArtistInfo> list5 = RhapsodyLoginFragment2.this.browseGenres;
                if (list5 == null || list5.size() == 0) {
                    RhapsodyLoginFragment2.this.showToast(StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"), true, 10000L);
                    // A single genre request feeds both genre grids through genresCallback.
                    RhapsodyApi.getGenres(RhapsodyLoginFragment2.this.genresCallback);
                }
            }
        }, 150L);
    }

    private void loadCatalogArtwork() {
        List<CatalogItem> list = this.topTracks;
        if (list != null && list.size() != 0) {
            CatalogItem catalogItem = this.topTracks.get(0);
            // The artwork comes from the first track's artist id, for example imageBase +
            // "/artists/<id>/images/500x500.png?montage=1x1". Nothing is loaded if the track has
            // no artist.
            if (catalogItem != null && catalogItem.artist != null) {
                loadResourceInto(this.listenerNetworkImage, String.format(RhapsodyApi.imageBase() + "/artists/%s/images/500x500.png?montage=1x1", new Object[]{catalogItem.artist.id}));
            }
        }
    }

    /**
     * Used only in alarm mode. It wraps the search URL in a PresetResource and a labelled
     * KeyValueItem and passes them to the host, which is cast to AlarmMusicSelectActivity.
     */
    private void playDidlItem(org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem) {
        org.teleal.cling.support.c.a.e.PresetResource didlResource = new org.teleal.cling.support.c.a.e.PresetResource();
        didlResource.searchUrl = didlItem.searchUrl;
        KeyValueItem keyValueItem = new KeyValueItem("Rhapsody", didlResource);
        keyValueItem.setLabel(didlItem.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(keyValueItem);
    }

    private void playTopTracks() {
        // Alarm mode skips checkSubscription. Otherwise playback starts only when
        // checkSubscription returns false. Example: outside alarm mode, if checkSubscription
        // returns true, nothing plays.
        if ((this.isAlarmMode || !checkSubscription()) && this.topTracks != null && this.topTracks.size() != 0 && this.topTracks.get(0) != null) {
            org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            didlItem.listName = "rhapsody top tracks";
            didlItem.sourceName = "Rhapsody";
            // The URL asks for the top tracks with limit 100 and offset 0, no matter how many
            // tracks were loaded for the card.
            didlItem.searchUrl = String.format(RhapsodyApi.baseUrl() + "/tracks/top?apikey=%s&limit=%s&offset=%s", new Object[]{"YOUR_RHAPSODY_API_KEY", Integer.valueOf(100), Integer.valueOf(0)});
            if (this.isAlarmMode) {
                playDidlItem(didlItem);
            } else {
                PlaybackService.play(didlItem, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[0]);
                setLoading(true);
            }
        }
    }

    private void fetchFeaturedPosts() {
        List<PostItem> list = this.featuredPosts;
        if (list != null && list.size() >= 3) {
            // The rotator is started only once. Later calls only prefetch details again.
            if (this.featuredRotator == null) {
                this.featuredRotator = new FeaturedRotator();
                this.featuredRotator.start();
            }
            // Details are prefetched for every post in the list, not only the three that rotate,
            // so the cache is usually filled before a play tap.
            for (int i = 0; i < this.featuredPosts.size(); i++) {
                RhapsodyApi.getPostDetail(this.featuredPosts.get(i).id, new PostDetailCallback(false), true);
            }
        }
    }

    private void openFeaturedPost() {
        // Nothing happens until the rotator has chosen a post.
        if (this.currentPost != null) {
            RhapsodyPostDetailFragment rhapsodyPostDetailFragment = new RhapsodyPostDetailFragment();
            rhapsodyPostDetailFragment.setPost(this.currentPost);
            replaceFragment(getActivity(), R.id.vfrag, rhapsodyPostDetailFragment, true);
        }
    }

    private void playFeaturedPlaylist() {
        if (this.currentPost != null && (this.isAlarmMode || !checkSubscription())) {
            // The cached path plays at once. If there is no cache entry, control falls through to
            // the detail request, which plays when the result arrives.
            if (this.postDetails.get(this.currentPost.id) != null) {
                PostItem postItem = this.postDetails.get(this.currentPost.id);
                if (postItem.playlists != null && postItem.playlists.size() != 0) {
                    org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                    didlItem.listName = postItem.name;
                    didlItem.sourceName = "Rhapsody";
                    didlItem.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", new Object[]{postItem.playlists.get(0).id, "YOUR_RHAPSODY_API_KEY"});
                    if (this.isAlarmMode) {
                        playDidlItem(didlItem);
                        return;
                    }
                    PlaybackService.play(didlItem, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[0]);
                    setLoading(true);
                    return;
                }
            }
            // Requests details with playWhenLoaded true, and PostDetailCallback then plays the
            // first playlist.
            RhapsodyApi.getPostDetail(this.currentPost.id, new PostDetailCallback(true), false);
        }
    }

    private void loadNewAlbumArtwork() {
        List<AlbumItem> list = this.newAlbums;
        if (list != null && list.size() != 0) {
            AlbumItem albumItem = this.newAlbums.get(0);
            // The artwork needs a non-null images field but is built from the album id, for
            // example imageBase + "/albums/<id>/images/500x500.png?montage=1x1".
            if (albumItem != null && albumItem.images != null) {
                loadResourceInto(this.newForYouImage, String.format(RhapsodyApi.imageBase() + "/albums/%s/images/500x500.png?montage=1x1", new Object[]{albumItem.id}));
            }
        }
    }

    private void loadPopularArtistArtwork() {
        List<ArtistItem> list = this.popularArtists;
        if (list != null && list.size() != 0) {
            ArtistItem artistItem = this.popularArtists.get(0);
            // Uses the first artist's id in the same 500x500 image URL pattern as the other cards.
            if (artistItem != null) {
                loadResourceInto(this.popularImage, String.format(RhapsodyApi.imageBase() + "/artists/%s/images/500x500.png?montage=1x1", new Object[]{artistItem.id}));
            }
        }
    }

    private void inflateGenres() {
        // A ViewStub can be inflated only once, so populateGenres calls this only while
        // genresLayout is still null.
        ViewStub viewStub = (ViewStub) this.rootView.findViewById(R.id.viewstub_genres);
        viewStub.inflate();
        this.genresLayout = (LinearLayout) this.rootView.findViewById(R.id.genres);
        this.genresGrid = (ExpendGridView) this.rootView.findViewById(R.id.all_genres_grid);
        this.genresGrid.setFocusable(false);
        this.genresGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                RhapsodyDetailFragment rhapsodyDetailFragment = new RhapsodyDetailFragment();
                // The position indexes moreGenres, so the first cell in this grid is the genre at
                // index 8 of the full list.
                rhapsodyDetailFragment.setCategory(RhapsodyLoginFragment2.this.moreGenres.get(i));
                RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodyDetailFragment, true);
            }
        });
    }

    private void inflateBrowseGenresMore() {
        ViewStub viewStub = (ViewStub) this.rootView.findViewById(R.id.viewstub_browse_genres_more);
        // Inflated once, guarded by browseGenresMoreLayout in populateBrowseGenres.
        viewStub.inflate();
        this.browseGenresMoreLayout = (LinearLayout) this.rootView.findViewById(R.id.browse_genres_more);
        this.browseGenresMoreGrid = (ExpendGridView) this.rootView.findViewById(R.id.browse_genres_more_grid);
        this.browseGenresMoreTitle = (TextView) this.rootView.findViewById(R.id.tv_title);
        this.browseGenresMoreGrid.setFocusable(false);
        this.browseGenresMoreTitle.setTextColor(app.core.ThemeColors.pressedText);
        this.browseGenresMoreTitle.setText(StringResources.getString(WAApplication.instance, 0, "napster_BROWSE_GENRES___MORE"));
        this.browseGenresMoreGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                RhapsodyDetailFragment rhapsodyDetailFragment = new RhapsodyDetailFragment();
                // The position indexes browseGenres directly. The adapter is limited to 8, so
                // positions 0 to 7 map to the same entries.
                rhapsodyDetailFragment.setCategory(RhapsodyLoginFragment2.this.browseGenres.get(i));
                RhapsodyBaseFragment.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodyDetailFragment, true);
            }
        });
    }

    private void populateBrowseGenres() {
        List<ArtistInfo> list = this.browseGenres;
        if (list != null && list.size() != 0) {
            if (this.browseGenresMoreLayout == null) {
                inflateBrowseGenresMore();
            }
            // A new adapter is set on each call, and it is given the full list with a limit of 8.
            this.browseGenresMoreGrid.setAdapter(new BrowseGenresAdapter(this.browseGenres, 8));
            browseGenresLoaded = true;
            checkAllLoaded();
        }
    }

    private void populateGenres() {
        List<ArtistInfo> list = this.moreGenres;
        if (list != null && list.size() != 0) {
            if (this.genresLayout == null) {
                inflateGenres();
            }
            // Shared cache of the extra genres; onDestroy clears it when this fragment is torn down.
            RhapsodyGenreCache.getInstance().setGenres(this.moreGenres);
            this.genresGrid.setAdapter(new GenresAdapter(this, this.moreGenres));
            genresLoaded = true;
            checkAllLoaded();
        }
    }

    @Override
    protected void dismissDialogs() {
        // Does nothing while the fragment is detached. The logout notice below needs an activity.
        if (getActivity() != null) {
            super.dismissDialogs();
            // After a logout the user asked for, the flag is consumed and no notice is shown,
            // because performLogout already handles navigation.
            if (LogoutStatus.userInitiated) {
                LogoutStatus.userInitiated = false;
                return;
            }
            if (app.core.AppFlags.useConfirmDialog) {
                ConfirmDialog confirmDialog = this.confirmLogoutDialog;
                if (confirmDialog != null && confirmDialog.isShowing()) {
                    this.confirmLogoutDialog.dismiss();
                    this.confirmLogoutDialog = null;
                }
            }
            MessageDialog messageDialog = this.logoutDialog;
            if (messageDialog != null && messageDialog.isShowing()) {
                this.logoutDialog.dismiss();
                this.logoutDialog = null;
            }
            // The session ended without the user asking, so any open logout prompt is closed and
            // the notice is shown in its place.
            showNapsterLogoutNotice();
        }
    }

    private void showNapsterLogoutNotice() {
        if (getActivity() != null) {
            MessageDialog messageDialog = this.logoutNoticeDialog;
            if (messageDialog != null && messageDialog.isShowing()) {
                this.logoutNoticeDialog.dismiss();
                this.logoutNoticeDialog = null;
            }
            // A notice that is still showing is dismissed and replaced, so only one exists at a
            // time.
            this.logoutNoticeDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
            this.logoutNoticeDialog.show();
            this.logoutNoticeDialog.setTitle((String) null);
            this.logoutNoticeDialog.setMessage(StringResources.getText("napster_Napster_account_has_logout"));
            this.logoutNoticeDialog.setConfirmText(StringResources.getString(WAApplication.instance, 0, "napster_I_got_it"));
            this.logoutNoticeDialog.setTwoButtonMode(false);
            this.logoutNoticeDialog.setCanceledOnTouchOutside(false);
            // The notice cannot be cancelled, so its confirm button is the only way out, and that
            // button also navigates back to login.
            this.logoutNoticeDialog.setCancelable(false);
            this.logoutNoticeDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RhapsodyLoginFragment2.this.logoutNoticeDialog.dismiss();
                    // As in performLogout, the host is cast by mode before it is cleared.
                    if (RhapsodyLoginFragment2.this.isAlarmMode) {
                        ((AlarmMusicSelectActivity) RhapsodyLoginFragment2.this.getActivity()).clearBackStack();
                    } else {
                        ((MusicContentPagersActivity) RhapsodyLoginFragment2.this.getActivity()).clearFragments();
                    }
                    RhapsodyLoginFragment rhapsodyLoginFragment = new RhapsodyLoginFragment();
                    FragmentUtils.replaceFragment(RhapsodyLoginFragment2.this.getActivity(), R.id.vfrag, rhapsodyLoginFragment, false);
                }
            });
        }
    }

    private void checkAllLoaded() {
        // Called after each section finishes. The progress dialog is hidden only when all six
        // flags are set, whether the loads succeeded or failed.
        if (topTracksLoaded && featuredLoaded && newAlbumsLoaded && popularArtistsLoaded && browseGenresLoaded && genresLoaded) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared genre cache that populateGenres filled.
        RhapsodyGenreCache.getInstance().clear();
        FeaturedRotator featuredRotator = this.featuredRotator;
        if (featuredRotator != null) {
            // The thread sees the flag only after its current sleep, so it may post one more
            // banner update after this fragment is destroyed.
            featuredRotator.setRunning(false);
            this.featuredRotator = null;
        }
    }
}
