/*
 * Base for the Tidal pages. It carries the static loggedIn flag that logout results update, and on
 * every resume it configures whichever pull-to-refresh views a subclass has assigned. The grid,
 * list and scroll fields start null, and configurePullMode skips any that are still null, so a
 * page must assign the ones it uses before onResume for them to be configured.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.os.Handler;
import android.view.View;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.event.EventType;
import com.galsaza.model.tidal.event.LoginStatusEvent;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.Observable;

public class TidalRefreshFragment extends PresetPageFragment {
    private static AlertDialog2 loadingDialog = null;
    /**
     * Shared across all pages: TidalHomeFragment sets it false after a logout and true when logout
     * fails.
     */
    public static boolean loggedIn = false;
    protected PTRScrollView scrollView;
    protected PTRListView pullListView;
    protected PTRGridView pullGridView;
    private Handler handler = new Handler();

    @Override
    public void initPageView(View view) {
        super.initPageView(view);
    }

    @Override
    public void onResume() {
        // The pull mode is set again after super.onResume() on every call.
        super.onResume();
        configurePullMode();
    }

    /**
     * Each assigned view gets pulls from both ends and setJustScrolling(true). The list and grid
     * also get the percent_40_white loading text colour, and only the list sets a text size of 14.
     */
    private void configurePullMode() {
        if (pullGridView != null) {
            pullGridView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            pullGridView.setMode(PullToRefreshBase.Mode.BOTH);
            pullGridView.setJustScrolling(true);
        }

        if (pullListView != null) {

            pullListView.setMode(PullToRefreshBase.Mode.BOTH);
            pullListView.setJustScrolling(true);
            pullListView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            pullListView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }

        if (scrollView != null) {

            scrollView.setMode(PullToRefreshBase.Mode.BOTH);
            scrollView.setJustScrolling(true);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only LoginStatusEvent data of type Type_Tidal_Login_Status reaches the status read;
        // other updates stop after super.update.
        if (data instanceof LoginStatusEvent) {
            LoginStatusEvent event = (LoginStatusEvent) data;
            if (event.getType() == EventType.Type_Tidal_Login_Status) {
                // the status is read but not applied here
                event.getStatus();
            }
        }
    }
}
