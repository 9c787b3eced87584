/*
 * Static helpers that drive an activity's support FragmentManager: emptying or popping the back
 * stack, adding, replacing, hiding and re-showing fragments, plus theming the pull-to-refresh view
 * and the activity. Transactions go through commit(), which schedules them for the manager to run
 * later rather than applying them at once, so a caller sees the change only after the manager
 * executes it. popBack, goBack and showFragment only forward to popBackStack and addFragment, and
 * applyTheme forwards to ActivityUtils.
 */
package com.galsaza.view.pagesmsccontent;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import app.core.ThemeColors;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;

public class FragmentUtils {

    public static void init() {
    }

    /**
     * Static synchronized, so concurrent callers take the class lock and empty the stack one at a
     * time.
     */
    public static synchronized void clearAllBackStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager != null) {
            // Pops immediately until the back stack is empty; a failure breaks out so the second loop below
            // still runs.
            while (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0)
                try {
                    fragmentManager.popBackStackImmediate();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }


            // Second pass queues one popBackStack() per remaining entry; a failure here ends the method.
            for (int i = fragmentManager.getBackStackEntryCount(); fragmentManager != null && i > 0; i--)
                try {
                    // The count is read once when the loop starts, so with 2 entries left, exactly
                    // 2 pops are queued even though none has run yet.
                    fragmentManager.popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
    }

    public static void attachFragment(FragmentActivity activity, Fragment fragment) {

    }

    public static void detachActivity(FragmentActivity activity) {
    }

    /**
     * A null activity, or a null fragment manager, makes this a no-op.
     */
    public static void popBackStack(FragmentActivity activity) {
        if (activity != null) {
            if (activity.getSupportFragmentManager() != null)
                activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Each step is checked for null and a null skips the rest quietly, so nothing is added if the
     * activity or manager is missing.
     */
    public static void addFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (fragmentTransaction != null) {
                    fragmentTransaction.add(containerViewId, fragment);
                    // addToBackStack(null) records an unnamed entry, so a later popBackStack
                    // undoes this add; without it the fragment stays until something removes or
                    // replaces it.
                    if (addToBackStack)
                        fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    public static void popBack(FragmentActivity activity) {
        popBackStack(activity);
    }

    public static void goBack(FragmentActivity activity) {
        popBackStack(activity);
    }

    /** A new page over the current one, as addFragment. */
    public static void showFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack) {
        addFragment(activity, containerViewId, fragment, addToBackStack);
    }

    /**
     * Hides a page under the one just added; it shows again when the page above it is popped
     * (MusicContentPagersActivity) or through showHiddenFragment.
     */
    public static void hideFragment(FragmentActivity activity, Fragment fragment) {
        // Only a fragment currently added to a manager is hidden; a null or detached fragment is
        // ignored.
        if (activity != null && fragment != null && fragment.isAdded()) {
            activity.getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }

    public static void showHiddenFragment(FragmentActivity activity) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Every non-null hidden fragment is shown, each in its own committed transaction, not
            // just the most recently hidden one.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isHidden()) {
                    fragmentManager.beginTransaction().show(fragment).commit();
                }
            }
        }
    }

    /**
     * Same null handling as addFragment, but replaces instead of adding.
     */
    public static void replaceFragment(FragmentActivity activity, int containerViewId, Fragment fragment,
                                       boolean addToBackStack) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (fragmentTransaction != null) {
                    // replace removes the fragments already in containerViewId before adding this
                    // one; with addToBackStack true, popping the entry brings them back.
                    fragmentTransaction.replace(containerViewId, fragment);
                    if (addToBackStack)
                        fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        }
    }


    /**
     * Colors are read from ThemeColors at call time, so calling this again after a theme change
     * recolors the refresh view.
     */
    public static void applyRefreshTheme(View contentView) {
        if (contentView != null) {
            View v = contentView.findViewById(R.id.refresh_view);
            if (v != null) {
                // A view with id refresh_view that is not a PullToRefreshLayout makes this cast
                // throw ClassCastException.
                PullToRefreshLayout refreshLayout = (PullToRefreshLayout) v;
                int refreshBackgroundColor = ThemeColors.contentBackground;
                int refreshTextColor = ThemeColors.pressedText;
                refreshLayout
                        .setLoadStateTextViewColor(refreshTextColor);
                refreshLayout
                        .setRefreshStateTextViewColor(refreshTextColor);
                refreshLayout
                        .setLoadmoreViewBackground(new ColorDrawable(
                                refreshBackgroundColor));
                refreshLayout
                        .setRefreshingViewBackground(new ColorDrawable(
                                refreshBackgroundColor));
                // Asks for a new layout pass so the changed backgrounds and text colors are drawn.
                refreshLayout.requestLayout();
            }

        }
    }

    public static void applyTheme(FragmentActivity activity) {
        ActivityUtils.applyTheme(activity);
    }

}
