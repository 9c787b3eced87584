package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galsaza.Creative.R;

/**
 * 主页: three pages side by side (left menu, content with the mini player and the sliding play
 * view, device list). The fragments of the whole tree drive it through the members below: each
 * action has one body, the other names lead to it.
 */
public class MusicContentPagersActivity extends FragmentActivity {

    /** True while the play view is expanded over the content page. */
    public static boolean isVisible = false;
    public static boolean forceUpgradeActive = false;

    static final int PAGE_MENU = 0;
    static final int PAGE_CONTENT = 1;
    static final int PAGE_DEVICES = 2;

    ViewPager pager;
    View loadingView;
    boolean pagerEnabled = true;
    int backStackCount = 0;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_content_pagers);
        loadingView = findViewById(R.id.vpage_loading);
        pager = (ViewPager) findViewById(R.id.vmain_pager);
        pager.setOffscreenPageLimit(2);
        // The pager shows each page's fragment and tells it when it is the page in view.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == PAGE_MENU) {
                    return new LeftMenuFragment();
                } else if (position == PAGE_CONTENT) {
                    return new BottomPlayFragment();
                }
                return new DeviceListFragment();
            }
        });
        pager.setCurrentItem(PAGE_DEVICES, false);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A page popped: the page hidden under it (FragmentUtils.hideFragment) shows again.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count < backStackCount) {
                    FragmentUtils.showHiddenFragment(MusicContentPagersActivity.this);
                }
                backStackCount = count;
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (!BottomPlayFragment.isPanelCollapsed) {
            hidePlayView(true);
        } else if (pager.getCurrentItem() != PAGE_CONTENT) {
            showMiddlePage(true);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            goBack(true);
        } else {
            super.onBackPressed();
        }
    }

    // region pages
    void showPage(int page, boolean smooth) {
        if (pager != null) {
            pager.setCurrentItem(page, smooth);
        }
    }

    public void showMiddlePage(boolean smooth) {
        showPage(PAGE_CONTENT, smooth);
    }

    public void showSourceHome(boolean smooth) {
        showPage(PAGE_MENU, smooth);
    }

    public void showDeviceHome(boolean smooth) {
        showPage(PAGE_DEVICES, smooth);
    }

    /** The left menu shown (true) or put away for the content page (false). */
    public void setMenuShown(boolean shown) {
        showPage(shown ? PAGE_MENU : PAGE_CONTENT, true);
    }

    /** Paging by swipe on or off. */
    public void setPagerEnabled(boolean enabled) {
        pagerEnabled = enabled;
        pager.setEnabled(enabled);
        RUDY_ViewPagerCompat.bScrollLeftRight = enabled;
    }

    public void showDeviceList(boolean smooth) { showDeviceHome(smooth); }
    public void showDashboard(boolean smooth) { showDeviceHome(smooth); }
    public void showMoreBar(boolean smooth) { showDeviceHome(smooth); }
    public void setMenuOpen(boolean open) { setMenuShown(open); }
    public void setNavVisible(boolean visible) { setMenuShown(visible); }
    public void setSetupVisible(boolean visible) { setMenuShown(visible); }
    public void setContentEnabled(boolean enabled) { setMenuShown(enabled); }
    public void setContentShown(boolean shown) { if (shown) showMiddlePage(true); }
    public void setContentVisible(boolean visible) { setContentShown(visible); }
    public void setHeaderVisible(boolean visible) { setContentShown(visible); }
    public void setSourceViewVisible(boolean visible) { setContentShown(visible); }
    public void setControlsVisible(boolean visible) { setContentShown(visible); }
    public void showPagerContent() { showMiddlePage(true); }
    public void hidePagerContent() { showDeviceHome(true); }
    // endregion

    // region play view
    /** Slides the full player up over the content page (true) or down to the mini bar (false). */
    public void showPlayView(boolean show) {
        if (show) {
            showMiddlePage(false);
        }
        isVisible = show;
        BottomPlayFragment.setPanelExpanded(this, show);
    }

    public void hidePlayView(boolean animate) { showPlayView(false); }
    public void showPlayingView(boolean animate) { showPlayView(true); }
    public void setPlayViewVisible(boolean visible) { showPlayView(visible); }
    public void setPlayerVisible(boolean visible) { showPlayView(visible); }
    public void setPanelVisible(boolean visible) { showPlayView(visible); }
    public void hidePlayPage(boolean animate) { showPlayView(false); }
    public void closePlayView(boolean animate) { showPlayView(false); }
    public void setPlayViewEnabled(boolean enabled) { showPlayView(enabled); }
    // endregion

    // region content frame
    /** Back one page in the content frame R.id.vfrag. */
    public void goBack(boolean animate) {
        FragmentUtils.popBackStack(this);
        showMiddlePage(animate);
    }

    public void closePage(boolean animate) { goBack(animate); }
    public void closeContent(boolean animate) { goBack(animate); }
    public void navigateBack(boolean animate) { goBack(animate); }
    public void exitPage(boolean animate) { goBack(animate); }
    public void closeSearch(boolean animate) { goBack(animate); }
    public void closeSearch() { goBack(true); }
    public void hideSearchPage(boolean animate) { goBack(animate); }

    /** Empties the back stack of the content frame, so the caller puts a new page in R.id.vfrag. */
    public void resetContentPage() {
        FragmentUtils.clearAllBackStack(this);
        showMiddlePage(true);
    }

    public void resetContent() { resetContentPage(); }
    public void resetContentPages() { resetContentPage(); }
    public void clearContentFrame() { resetContentPage(); }
    public void clearBackStack() { resetContentPage(); }
    public void clearFragments() { resetContentPage(); }
    public void showPlaceholder() { resetContentPage(); }
    public void prepareFragmentContainer() { resetContentPage(); }
    public void refreshContent() { resetContentPage(); }
    public void refreshContentPage() { resetContentPage(); }
    public void onLoginSuccess() { resetContentPage(); }
    public void onLoggedOut() { resetContentPage(); }
    // endregion

    // region loading
    /** A spinner over the screen; it goes by itself after three seconds, as the callers expect. */
    public void setLoadingVisible(boolean visible) {
        handler.removeCallbacksAndMessages(null);
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    public void setLoadingShown(boolean shown) { setLoadingVisible(shown); }
    public void setLoadingState(boolean loading) { setLoadingVisible(loading); }
    public void setProgressVisible(boolean visible) { setLoadingVisible(visible); }
    // endregion
}
