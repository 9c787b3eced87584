/*
 * Builds the Tidal home menu: seven rows, six fixed section entries plus an account row, shown in
 * the inherited list with pull gestures that end at once. createView inflates or reuses the root
 * view. initPageViews then fills menuItems and the MenuAdapter, bindPageListeners wires header
 * buttons, row taps and the logout callback, and finishPageSetup paints the containers with the
 * theme background. A row tap maps the clicked position back to menuItems and opens the matching
 * page over R.id.vfrag by comparing its label. Logout goes through TidalLoginManager with a
 * loading timeout, and the static callbacks used by loadMyMusic fill MyMusicFragment's shared
 * caches, which onDestroyView empties.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.MenuAdapter;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalLoginManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.LoginResult;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.MyMusicFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.GenresFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse2.TidalRisingFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse3.TidalWhatsNewFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import com.galsaza.view.pagesmsccontent.tidal.discovery.DiscoveryFragment;
import com.galsaza.view.pagesmsccontent.tidal.playlists.PlaylistsFragment;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalHomeFragment extends TidalRefreshFragment implements Observer {
    /**
     * Shared by every instance and by the static loadMyMusic. Each success replaces
     * MyMusicFragment.cachedPlaylists with the latest list, and a failure does nothing, so the
     * previous cache, or null after onDestroyView, stays in place.
     */
    public static TidalApi.TidalListCallback playlistCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String tag, int total, List<MusicItem> result) {
            MyMusicFragment.cachedPlaylists = result;
        }

        @Override
        public void onFailure(Throwable error) {

        }
    };
    /**
     * Receives the album request from loadMyMusic and stores its result in
     * MyMusicFragment.cachedTracks; as with playlistCallback, a failure leaves that cache as it
     * was.
     */
    public static TidalApi.TidalListCallback albumCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String tag, int total, List<MusicItem> result) {
            MyMusicFragment.cachedTracks = result;
        }

        @Override
        public void onFailure(Throwable error) {

        }
    };
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created with the fragment, so it posts to the thread that constructed it; the logout timeout
     * and every logout follow-up run through it.
     */
    private Handler handler = new Handler();
    private MenuAdapter adapter = null;
    /**
     * Backing list handed to the adapter. Row taps index into it after subtracting header views,
     * so its order must match what the adapter shows.
     */
    private List<TidalCategory> menuItems = new ArrayList<TidalCategory>();
    private Resources resources = null;
    private ItemInfo userInfo = null;

    /**
     * Must be called before the view is built, because the account row copies the name and detail
     * from this object in initPageViews. Setting it later does not change rows already added.
     */
    public void setUserInfo(ItemInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation. A reused one is removed from its old
        // parent first, because a view that still has a parent cannot be added to the new
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_home, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Order matters: initPageViews binds the buttons and creates the adapter that
        // bindPageListeners then attaches listeners to. Reversing the two calls would hit null
        // fields.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the shared bottom player footer while this page is shown.
        BottomPlayFragment.setFooterVisible(false);
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        titleView.setText("Tidal".toUpperCase());
        initContentView(rootView);
        // Prepares the empty-result text but keeps the empty layout hidden, since the menu always
        // has rows.
        setEmptyText(rootView, StringResources.get("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        adapter = new MenuAdapter(getActivity());
        // createView runs this on every recreation of the reused view, so clearing first keeps the
        // list at seven rows instead of adding seven more each time.
        menuItems.clear();
        addMenuItems();
        adapter.setItems(menuItems);
        listView.setAdapter(adapter);
    }

    /**
     * Appends rows in display order. Each section row stores the localized label that openMenuItem
     * later compares against, so the label and the lookup key must stay the same string.
     */
    private void addMenuItems() {
        TidalCategory category = new TidalCategory();
        category.name = StringResources.get("tidal_What_s_New");
        category.iconRes = R.drawable.sourcemanage_tidalhome_002;
        menuItems.add(category);

        category = new TidalCategory();
        category.name = StringResources.get("tidal_TIDAL_Rising");
        category.iconRes = R.drawable.sourcemanage_tidalhome_003;
        menuItems.add(category);

        category = new TidalCategory();
        category.name = StringResources.get("tidal_TIDAL_Discovery");
        category.iconRes = R.drawable.sourcemanage_tidalhome_004;
        menuItems.add(category);

        category = new TidalCategory();
        category.name = StringResources.get("tidal_Playlists");
        category.iconRes = R.drawable.sourcemanage_tidalhome_005;
        menuItems.add(category);

        category = new TidalCategory();
        category.name = StringResources.get("tidal_Genres");
        category.iconRes = R.drawable.sourcemanage_tidalhome_006;
        menuItems.add(category);

        category = new TidalCategory();
        category.name = StringResources.get("tidal_My_Music");
        category.iconRes = R.drawable.sourcemanage_tidalhome_007;
        menuItems.add(category);

        // last row shows the logged-in account
        category = new TidalCategory();
        // Without userInfo the row is still added, keeping the values of a new TidalCategory, so
        // the list always has seven entries.
        if (userInfo != null) {
            category.name = userInfo.userName;
            category.detail = userInfo.userDetail;
            category.userItem = true;
        }
        menuItems.add(category);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(headerClickListener);
        backButton.setOnClickListener(headerClickListener);
        adapter.setMenuItemListener(new MenuAdapter.MenuItemListener() {
            @Override
            public void onLogoutClick(int position) {
                // Posting defers logoutTidal until this adapter callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        logoutTidal();
                    }
                });

            }
        });
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Nothing is reloaded: both pull gestures are completed right away, since the menu
                // rows are built locally.
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapped positions count list header views, so they are shifted back to menuItems
                // indexes. For example, with one header, position 3 gives index 2, the Discovery
                // row. Taps on headers or footers fall outside the range and are ignored.
                int headerCount = listView.getHeaderViewsCount();
                int i = position - headerCount;

                if (i >= 0 && i < menuItems.size()) {
                    TidalCategory menuItem = menuItems.get(i);
                    openMenuItem(menuItem);
                }
            }
        });
    }

    private void logoutTidal() {
        WAApplication.instance.showLoading(getActivity(), true, StringResources.get("tidal_Logging_out___"));
        // hide the loading dialog if no answer arrives within 20 seconds
        handler.postDelayed(hideLogoutLoading, 20000);
        // The listener below cancels that timeout as soon as either result arrives.
        TidalLoginManager.getInstance().logout(sourceId, "Tidal", loginResultListener);
    }

    /**
     * Kept in one field so the login listener can cancel exactly this pending timeout through
     * removeCallbacks.
     */
    private final Runnable hideLogoutLoading = new Runnable() {

        @Override
        public void run() {
            WAApplication.instance.showLoading(getActivity(), false, null);
        }

    };

    /**
     * Labels are compared in branch order, so if two localized labels were equal the earlier
     * section would win. A non-null name equal to none of the six labels adds no page, but
     * attachFragment still runs with this fragment.
     */
    private void openMenuItem(TidalCategory category) {
        if (category.name.equals(StringResources.get("tidal_What_s_New"))) {
            TidalWhatsNewFragment whatsNewFragment = new TidalWhatsNewFragment();
            FragmentUtils.addFragment(getActivity(), R.id.vfrag, whatsNewFragment, true);
        } else if (category.name.equals(StringResources.get("tidal_TIDAL_Rising"))) {
            TidalRisingFragment risingFragment = new TidalRisingFragment();
            FragmentUtils.addFragment(getActivity(), R.id.vfrag, risingFragment, true);
        } else if (category.name.equals(StringResources.get("tidal_TIDAL_Discovery"))) {
            DiscoveryFragment discoveryFragment = new DiscoveryFragment();
            FragmentUtils.addFragment(getActivity(), R.id.vfrag, discoveryFragment, true);
        } else if (category.name.equals(StringResources.get("tidal_Playlists"))) {
            PlaylistsFragment playlistsFragment = new PlaylistsFragment();
            FragmentUtils.addFragment(getActivity(), R.id.vfrag, playlistsFragment, true);
        } else if (category.name.equals(StringResources.get("tidal_Genres"))) {
            GenresFragment genresFragment = new GenresFragment();
            FragmentUtils.addFragment(getActivity(), R.id.vfrag, genresFragment, true);
        } else if (category.name.equals(StringResources.get("tidal_My_Music"))) {
            MyMusicFragment myMusicFragment = new MyMusicFragment();
            FragmentUtils.addFragment(getActivity(), R.id.vfrag, myMusicFragment, true);
        }
        FragmentUtils.attachFragment(getActivity(), this);
    }

    /**
     * Shared by both header buttons and told apart by identity: back calls the inherited
     * showArtist, and more opens the search page over R.id.vfrag.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                showArtist();
            } else if (v == moreButton) {
                TidalSearchFragment searchFragment = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, searchFragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalHomeFragment.this);
            }
        }
    };


    /**
     * Both results first cancel the timeout and hide the loading dialog directly, then post the
     * rest of the work to the handler.
     */
    TidalLoginManager.TidalLoginListener loginResultListener = new TidalLoginManager.TidalLoginListener() {

        @Override
        public void onSuccess(LoginResult logout) {
            handler.removeCallbacks(hideLogoutLoading);
            WAApplication.instance.showLoading(getActivity(), false, null);

            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The shared flag in TidalRefreshFragment is cleared even when the
                        // activity is already gone.
                        TidalRefreshFragment.loggedIn = false;
                        // This runs later on the handler, so everything is skipped if getActivity() has
                        // become null by then.
                        if (getActivity() != null) {
                            TidalLoginFragment mTidalLoginFragment = new TidalLoginFragment();
                            FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, mTidalLoginFragment, false);
                            // The cast of getActivity() depends on isAlarmMode: AlarmMusicSelectActivity in
                            // alarm mode, MusicContentPagersActivity otherwise. Any other host
                            // throws ClassCastException.
                            if (isAlarmMode) {
                                ((AlarmMusicSelectActivity) getActivity()).clearBackStack();
                            } else {
                                MusicContentPagersActivity parent = (MusicContentPagersActivity) getActivity();
                                parent.refreshContentPage();
                            }
                            FragmentUtils.attachFragment(getActivity(), TidalHomeFragment.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable error) {
            handler.removeCallbacks(hideLogoutLoading);
            WAApplication.instance.showLoading(getActivity(), false, null);
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A failed logout leaves the session in place, so the shared flag is set
                        // back to true and a toast reports the failure.
                        TidalRefreshFragment.loggedIn = true;
                        WAApplication.instance.showToast(getActivity(), true, StringResources.get("tidal_Log_out_failed"));
                    }
                });
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void finishPageSetup() {
        // Each container is looked up by id and painted with the theme background; ids missing
        // from the layout return null and are skipped.
        View tempV = rootView.findViewById(R.id.head_view);
        if (tempV != null) {
            tempV.setBackgroundColor(ThemeColors.contentBackground);
        }
        tempV = rootView.findViewById(R.id.loadmore_view);
        if (tempV != null) {
            tempV.setBackgroundColor(ThemeColors.contentBackground);
        }
        tempV = rootView.findViewById(R.id.content_view);
        if (tempV != null) {
            tempV.setBackgroundColor(ThemeColors.contentBackground);
        }
        tempV = rootView.findViewById(R.id.refresh_view);
        if (tempV != null) {
            tempV.setBackgroundColor(ThemeColors.contentBackground);
        }
        tempV = rootView.findViewById(R.id.vprt_list_box);
        if (tempV != null) {
            tempV.setBackgroundColor(ThemeColors.contentBackground);
        }
    }

    /**
     * Both static caches are emptied before delegating to super.onDestroyView().
     */
    @Override
    public void onDestroyView() {
        MyMusicFragment.cachedPlaylists = null;
        MyMusicFragment.cachedTracks = null;
        super.onDestroyView();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Adds nothing beyond TidalRefreshFragment.update.
        super.update(o, arg);
    }

    /**
     * Static, so it can run without a home instance. It reads the current user from
     * AccountManager, which must therefore be set first. It then requests the first 40 playlists
     * with 320x214 images and the first 40 albums with 160x160 images, both from offset 0. Results
     * are delivered through the two static callbacks above into MyMusicFragment's caches.
     */
    public static void loadMyMusic() {
        ItemInfo info = AccountManager.getInstance().getCurrentUser();
        TidalApi.loadUserPlaylists(info.userId, "playlists", info.sessionId, "320x214", 0, 40, playlistCallback);
        TidalApi.loadUserAlbums(info.userId, "albums", info.sessionId, "160x160", 0, 40, albumCallback);
    }
}
