/*
 * Hosts the main browsing page for the music service. Six radio tabs swap a cached child fragment
 * into R.id.container. A slide-out menu list opens the search, playlists, favorites, purchases or
 * streaming-quality pages in the outer R.id.vfrag container. onCreateView builds the page once,
 * calling initPageViews, bindPageListeners and finishPageSetup in that order, because the later
 * two use views that the first looks up. The shared tabDrawable is moved onto whichever tab is
 * checked, and the static tabIndex records that tab. One Handler both highlights the tapped menu
 * entry and times out the logout progress dialog.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.MenuAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.qobuz.MenuItem;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzUser;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.favorites.QobuzFavoritesFragment;
import com.galsaza.view.pagesmsccontent.qobuz.playlists.QobuzPlaylistsFragment;
import com.galsaza.view.pagesmsccontent.qobuz.purchases.PurchasesFragment;
import com.galsaza.view.pagesmsccontent.qobuz.seeall.QobuzSearchFragment;
import com.galsaza.view.pagesmsccontent.qobuz.settings.streaming.StreamingQualityFragment;

import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示各种分类列表
 */
public class QobuzMainFragment extends QobuzBaseFragment {
    /** The title view. */
    private TextView titleView = null;

    /** The back button. */
    private Button backButton = null;
    /**
     * Opens the genres activity; initPageViews makes it visible and gives it the more icon as
     * background.
     */
    private Button moreButton = null;
    
    /** the count view */
    private TextView genreCountView = null;

    /**
     * Its checked-change listener drives onTabChecked, which maps the checked id back to one of
     * the six buttons below.
     */
    private RadioGroup tabGroup = null;
    
    /**
     * Buttons one to six are tab indices 1 to 6 in onTabChecked and updateTabBackground: new
     * releases, playlists, streaming charts, download charts, the service's selections and the
     * media's selections.
     */
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    private RadioButton radioFour = null;
    private RadioButton radioFive = null;
    private RadioButton radioSix = null;
    
    
    /**
     * The fragment swaps address the same R.id.container id directly rather than going through
     * this reference.
     */
    private FrameLayout contentContainer = null;
    /**
     * Slide-out menu panel: tapping the panel itself hides it, slideMenuIcon toggles it, and any
     * tab change hides it.
     */
    private LinearLayout slideMenuLayout = null;
    /**
     * Pull-to-refresh list holding the header row and the menu entries.
     */
    private PTRListView menuListView = null;
    private ImageView slideMenuIcon = null;

    /**
     * Entries in display order. The position given to the menu click listener indexes this list,
     * and the same list instance is handed to menuAdapter.
     */
    private List<MenuItem> menuItems = new ArrayList<>();
    private MenuAdapter menuAdapter = null;

    private TextView logoutView = null;

    private Resources resources = null;
    /**
     * Child fragments for tabs 1 to 6. Each is created on first selection and reused afterwards,
     * so switching back to a tab shows the same instance.
     */
    private Fragment genresFragment = null;
    private Fragment playlistFragment = null;
    private Fragment chartsFragment = null;
    private Fragment downloadChartsFragment = null;
    private Fragment selectedFragment = null;
    private Fragment mediaFragment = null;

    /**
     * Created with the no-argument constructor, so it runs on the thread that constructs the
     * fragment. Runnables that doLogout posts here run their own code and do not pass through
     * handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position = msg.what;
            // msg.what carries a menu position, and that entry's title is what the adapter uses to
            // pick the highlighted row. A position outside menuItems throws
            // IndexOutOfBoundsException here.
            MenuItem source = menuItems.get(position);
            String sourceName = source.title;
            menuAdapter.setSelectedTitle(sourceName);
            menuAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the bottom player footer while this page is shown.
        BottomPlayFragment.setFooterVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflation and wiring run only once. Later calls reuse rootView, so initPageViews does
        // not run again; it appends to menuItems each time and would otherwise add duplicate
        // entries.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_main_content, null);
            this.initPageViews();
            this.bindPageListeners();
            this.finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume from PlayerManager's current genre list and selected ids.
        updateGenreCount();
    }

    
    /**
     * Shows the count of selected genre ids only when it is smaller than the number of available
     * genres. For example, ids "3,7" with 10 genres shows 2, while 10 or more ids, an empty id
     * string or an empty genre list hides the badge. Ids are only counted, not matched against the
     * list.
     */
    private void updateGenreCount() {
        List<QobuzItem> myTracks = PlayerManager.getInstance().getGenreList();
        if(myTracks != null && myTracks.size() > 0) {
            String ids = PlayerManager.getInstance().getSelectedGenreIds();
            if(StringUtils.isEmpty(ids)) {
                genreCountView.setText("");
                genreCountView.setVisibility(View.INVISIBLE);
            } else {
                // String.split drops trailing empty pieces, so "3,7," also counts as 2.
                String[] idArray = ids.split(",");
                if(idArray != null && idArray.length > 0) {
                    if(idArray.length < myTracks.size()) {
                        genreCountView.setText("" + idArray.length);
                        genreCountView.setVisibility(View.VISIBLE);
                    } else {
                        genreCountView.setText("");
                        genreCountView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    genreCountView.setText("");
                    genreCountView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            genreCountView.setText("");
            genreCountView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initPageViews() {
        // Application-level resources, used for the fixed tab labels below.
        resources = WAApplication.instance.getResources();

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        genreCountView = (TextView) rootView.findViewById(R.id.vgenre_count);
        
        tabGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
        radioOne = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) rootView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) rootView.findViewById(R.id.radio_three);
        radioFour = (RadioButton) rootView.findViewById(R.id.radio_four);
        radioFive = (RadioButton) rootView.findViewById(R.id.radio_five);
        radioSix = (RadioButton) rootView.findViewById(R.id.radio_six);
        
        contentContainer = (FrameLayout) rootView.findViewById(R.id.container);
        slideMenuLayout = (LinearLayout) rootView.findViewById(R.id.layout_slide_menu);
        slideMenuIcon = (ImageView) rootView.findViewById(R.id.viv_slidemenu);
        menuListView = (PTRListView) rootView.findViewById(R.id.vcombox_list);
        menuListView.setMode(PullToRefreshBase.Mode.BOTH);
        menuListView.setJustScrolling(true);

        // Tab one's label comes from the skin string table by key; the other five labels come from
        // the app's string resources.
        radioOne.setText(StringResources.getString("qobuz_New_Releases"));
        radioTwo.setText(resources.getString(R.string.Qobuz_Playlist));
        radioThree.setText(resources.getString(R.string.Streaming_charts));
        radioFour.setText(resources.getString(R.string.Download_charts));
        radioFive.setText(resources.getString(R.string.Selected_by_Qobuz));
        radioSix.setText(resources.getString(R.string.Selected_by_the_Media));
        
        titleView.setText(StringResources.getString("qobuz_Qobuz").toUpperCase());

        // Base-class setup on the inflated root, run after the fields above are bound.
        initPageView(rootView);
        
        moreButton.setVisibility(View.VISIBLE);
        Drawable moreIcon = WAApplication.instance.getResources().getDrawable(R.drawable.selector_icon_qobuz_more);
        moreButton.setBackground(moreIcon);
        
        // 侧滑列表
        MenuItem item5 = new MenuItem();
        // The order of adds is the display order. showSubFragment matches entries by title, not by
        // position, so reordering does not change which page an entry opens.
        item5.title = StringResources.getString("qobuz_Search");
        item5.defaultIconRes = R.drawable.sourcemanage_qobuz_002_default;
        item5.selectedIconRes = R.drawable.sourcemanage_qobuz_002_selected;
        menuItems.add(item5);
        
        MenuItem item1 = new MenuItem();
        item1.title = StringResources.getString("qobuz_Playlists");
        item1.defaultIconRes = R.drawable.sourcemanage_qobuz_004_default;
        item1.selectedIconRes = R.drawable.sourcemanage_qobuz_004_selected;
        menuItems.add(item1);

        MenuItem item2 = new MenuItem();
        item2.title = StringResources.getString("qobuz_Favorites");
        item2.defaultIconRes = R.drawable.sourcemanage_qobuz_005_default;
        item2.selectedIconRes = R.drawable.sourcemanage_qobuz_005_selected;
        menuItems.add(item2);
        
        MenuItem item3 = new MenuItem();
        item3.title = StringResources.getString("qobuz_Purchases");
        item3.defaultIconRes = R.drawable.sourcemanage_qobuz_006_default;
        item3.selectedIconRes = R.drawable.sourcemanage_qobuz_006_selected;
        menuItems.add(item3);
        
        MenuItem item4 = new MenuItem();
        item4.title = StringResources.getString("qobuz_Streaming");
        item4.defaultIconRes = R.drawable.sourcemanage_qobuz_028_default;
        item4.selectedIconRes = R.drawable.sourcemanage_qobuz_028_selected;
        menuItems.add(item4);

        // The header row carries the logout link and the account email. It is added before
        // setAdapter, which older ListView versions require.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_qobuz_slidemenu_header, null);
        logoutView = (TextView) headerView.findViewById(R.id.vlogout);
        TextView view2 = (TextView) headerView.findViewById(R.id.vlable_email);
        
        // The email is filled only when a current device with a known IP exists; otherwise the
        // label keeps its layout text.
        if(WAApplication.instance.currentDevice != null) {
            PlayStatus status = WAApplication.instance.currentDevice.playStatus;
            if(status != null && status.getIp() != null) {
                String ip = status.getIp();
                view2.setText(PlayerManager.getInstance().getUserInfo(ip).email);
            }
        }
        
        logoutView.setText(StringResources.getString("qobuz_logout"));
        
        menuListView.getRefreshableView().addHeaderView(headerView);

        // appContext comes from the base class.
        menuAdapter = new MenuAdapter(appContext);
        menuAdapter.setItems(menuItems);
        menuListView.setAdapter(menuAdapter);
        
        logoutView.setOnClickListener(clickListener);

        menuAdapter.setOnMenuItemClickListener(new MenuAdapter.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
                // sendEmptyMessage queues the highlight, so the adapter refresh runs as a separate
                // message after this click returns, while the page swap below happens at once.
                handler.sendEmptyMessage(position);
                
                showSubFragment(position);
            }
        });

        // Shows tab 1's fragment as the first content, creating it if no instance is cached yet.
        if(genresFragment == null) {
            genresFragment = new QobuzNewReleasesFragment();
        }
        FragmentUtils.replaceFragment(getActivity(), R.id.container, genresFragment, false);
    }

    @Override
    public void bindPageListeners() {
        // Uses views looked up in initPageViews, so onCreateView must call that method first.
        backButton.setOnClickListener(clickListener);
        // backButton, moreButton, the slide panel, its icon and logoutView all share
        // clickListener.
        moreButton.setOnClickListener(clickListener);
        
        slideMenuLayout.setOnClickListener(clickListener);
        slideMenuIcon.setOnClickListener(clickListener);
        
        // Fires only on a change of checked button. finishPageSetup highlights tab 1 directly and
        // does not go through this listener.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChecked(checkedId);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        // Only the accent colour is applied here; the badge's text and visibility come from
        // updateGenreCount on resume.
        genreCountView.setTextColor(ThemeColors.accentPrimary);

        // Built lazily, like in updateTabBackground. One Drawable instance is shared and moved
        // between the tab buttons.
        if(tabDrawable == null) {
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = StringResources.wrapDrawable(tabDrawable);
            DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
        }
        // Each tab gets its own ColorStateList built from the same inactive and active colours.
        radioOne.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioFour.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioFive.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioSix.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));

        // Matches the New Releases fragment that initPageViews put into the container.
        updateTabBackground(1);
    }

    /**
     * Clears all six backgrounds, then puts the shared tinted drawable on the tab given by index.
     * For example, 3 puts it on radioThree only. Any index outside 1 to 6 leaves every tab without
     * a background.
     */
    private void updateTabBackground(int index) {
        if(tabDrawable == null) {
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = StringResources.wrapDrawable(tabDrawable);
            DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
        }

        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);
        radioFour.setBackground(null);
        radioFive.setBackground(null);
        radioSix.setBackground(null);
        
        if(tabDrawable != null) {
            if(1 == index) {
                radioOne.setBackground(tabDrawable);
            } else if(2 == index) {
                radioTwo.setBackground(tabDrawable);
            } else if(3 == index) {
                radioThree.setBackground(tabDrawable);
            } else if(4 == index) {
                radioFour.setBackground(tabDrawable);
            } else if(5 == index) {
                radioFive.setBackground(tabDrawable);
            } else if(6 == index) {
                radioSix.setBackground(tabDrawable);
            }
        }
    }

    /**
     * Lazily built, tinted tab background, shared by finishPageSetup and updateTabBackground.
     */
    Drawable tabDrawable = null;

    /**
     * A single listener for every clickable view on the page; it tells views apart by identity
     * comparison.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(backButton == v) {
                // Steps back through the activity's fragment navigation.
                FragmentUtils.goBack(getActivity());
                
            } else if(moreButton == v) {
                // The receiving activity has to read the extra under this exact literal key,
                // spaces included.
                Intent intent = new Intent(getActivity(), QobuzGenresActivity.class);
                intent.putExtra("QobuzGenresActivity genre type", 3);
                ((MusicContentPagersActivity)getActivity()).startActivity(intent);

            } else if (slideMenuLayout == v) {
                // A tap on the panel's own area, outside any row, closes the menu.
                slideMenuLayout.setVisibility(View.GONE);

            } else if (v == slideMenuIcon) {
                if (slideMenuLayout.getVisibility() == View.VISIBLE) {
                    slideMenuLayout.setVisibility(View.GONE);
                } else {
                    slideMenuLayout.setVisibility(View.VISIBLE);
                }

            } else if(v == logoutView) {
                showLogoutDialog();
                
            }
        }
    };
    

    /**
     * Compares the entry's title with the same localized strings that initPageViews used. Each
     * match opens its page in R.id.vfrag, passing true where the tab swaps pass false. A title
     * that matches none of them opens nothing.
     */
    private void showSubFragment(int position) {
        MenuItem item = menuItems.get(position);

        if(item.title.equals(StringResources.getString("qobuz_Search"))) {
            QobuzSearchFragment fragment = new QobuzSearchFragment();
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        } else if (item.title.equals(StringResources.getString("qobuz_Playlists"))) {
            QobuzPlaylistsFragment fragment = new QobuzPlaylistsFragment();
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        } else if (item.title.equals(StringResources.getString("qobuz_Favorites"))) {
            QobuzFavoritesFragment fragment = new QobuzFavoritesFragment();
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        } else if (item.title.equals(StringResources.getString("qobuz_Purchases"))) {
            PurchasesFragment fragment = new PurchasesFragment();
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        } else if (item.title.equals(StringResources.getString("qobuz_Streaming"))) {
            StreamingQualityFragment fragment = new StreamingQualityFragment();
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        }
        
    }

    /**
     * Closes the slide menu, records tabIndex, swaps the cached or newly created fragment into
     * R.id.container, then moves the highlight. An id matching none of the six buttons leaves
     * tabIndex at its previous value, so the previous tab is highlighted again.
     */
    private void onTabChecked(int checkedId) {
        slideMenuLayout.setVisibility(View.GONE);
        
        if(radioOne.getId() == checkedId) {
            tabIndex = 1;
            if(genresFragment == null) {
                genresFragment = new QobuzNewReleasesFragment();
            }
            FragmentUtils.replaceFragment(getActivity(), R.id.container, genresFragment, false);
            
        } else if(radioTwo.getId() == checkedId) {
            tabIndex = 2;
            if(playlistFragment == null) {
                playlistFragment = new QobuzPlaylistGridFragment();
            }
            FragmentUtils.replaceFragment(getActivity(), R.id.container, playlistFragment, false);
            
        } else if(radioThree.getId() == checkedId) {
            tabIndex = 3;
            if(chartsFragment == null) {
                chartsFragment = new StreamingChartsFragment();
            }
            FragmentUtils.replaceFragment(getActivity(), R.id.container, chartsFragment, false);
            
        } else if(radioFour.getId() == checkedId) {
            tabIndex = 4;
            if(downloadChartsFragment == null) {
                downloadChartsFragment = new QobuzDownloadChartsFragment();
            }
            FragmentUtils.replaceFragment(getActivity(), R.id.container, downloadChartsFragment, false);
            
        } else if(radioFive.getId() == checkedId) {
            tabIndex = 5;
            if(selectedFragment == null) {
                selectedFragment = new QobuzSelectedListFragment();
            }
            FragmentUtils.replaceFragment(getActivity(), R.id.container, selectedFragment, false);
            
        } else if(radioSix.getId() == checkedId) {
            tabIndex = 6;
            if(mediaFragment == null) {
                mediaFragment = new QobuzFeaturedListFragment();
            }
            FragmentUtils.replaceFragment(getActivity(), R.id.container, mediaFragment, false);
        }
        
        updateTabBackground(tabIndex);
    }

    /**
     * Cancel only dismisses. The confirm button sets skipLoginNotice before starting doLogout,
     * then dismisses.
     */
    private void showLogoutDialog() {
        QobuzDialogUtil.showDialogWithCallbacks(getActivity(),
                 StringResources.getString("qobuz_Logout"),
                 StringResources.getString("qobuz_Would_you_like_to_log_out_"),
                 StringResources.getString("qobuz_Cancel"),
                 StringResources.getString("qobuz_Logout"),
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onCancel() {
                        QobuzDialogUtil.dismissDialog();
                    }

                    @Override
                    public void onOption() {
                        QobuzBaseFragment.skipLoginNotice = true;
                        doLogout();
                        QobuzDialogUtil.dismissDialog();
                    }
                });
    }

    /**
     * A progress dialog is shown, and a 20000 ms (20 s) timer hides it in case neither callback
     * arrives. Either callback hides it and removes that timer.
     */
    private void doLogout() {
        // The progress dialog stays up until the timeout below or one of the logout callbacks
        // hides it.
        String info = StringResources.getString("qobuz_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, info);

        if(handler != null) {
            final Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                }
            };
            handler.postDelayed(timeout, 20000);

            QobuzApi.logout("Qobuz", new QobuzApi.LoginCallback() {
                @Override
                public void onSuccess(QobuzUser t) {
                    // Removing the timeout first keeps it from hiding the progress again after
                    // this callback has already done so.
                    handler.removeCallbacks(timeout);
                    WAApplication.instance.showProgress(getActivity(), false, null);
                    if (handler != null) {
                        // Posted to the handler so the swap to the login page and onLoggedOut run
                        // on the handler's thread, whatever thread delivers the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                QobuzLoginFragment loginFrag = new QobuzLoginFragment();
                                // The login page replaces the whole content area R.id.vfrag, not
                                // just this page's tab container.
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, loginFrag, false);
                                ((MusicContentPagersActivity)getActivity()).onLoggedOut();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable ex) {
                    // On failure only the progress is hidden, and the user stays on this page.
                    handler.removeCallbacks(timeout);
                    WAApplication.instance.showProgress(getActivity(), false, null);
                }
            });
        }
    }

    /**
     * Static, so it is shared by every instance and outlives this fragment. It starts at 1 for the
     * new-releases tab and is written only by onTabChecked.
     */
    public static int tabIndex = 1;
}
