package com.galsaza.view.pagesmsccontent;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.j;
import android.view.View;

import app.core.ThemeColors;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;

/**
 * Static helpers for fragment transactions and theme colours, all driven from a FragmentActivity.
 */
public class FragmentUtils {

    public static void init() {
    }

    /**
     * Synchronized on the class, so two calls never run these loops at the same time.
     */
    public static synchronized void clearAllBackStack(FragmentActivity activity) {
        j fragmentManager = activity.f();
        if (fragmentManager != null) {
            // Calls d() until e() reports zero; a failure breaks out so the second loop below
            // still runs.
            while (fragmentManager != null && fragmentManager.e() > 0)
                try {
                    fragmentManager.d();
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }


            // Second pass with c() while e() is still above zero; a failure here ends the method.
            while (fragmentManager != null && fragmentManager.e() > 0)
                try {
                    fragmentManager.c();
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
     * A null activity, or a null result from f(), makes this a no-op.
     */
    public static void popBackStack(FragmentActivity activity) {
        if (activity != null) {
            if (activity.f() != null)
                activity.f().c();
        }
    }

    /**
     * A null activity, manager or transaction makes this a no-op; the fragment is then silently
     * not added.
     */
    public static void addFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack) {
        if (activity != null) {
            j fragmentManager = activity.f();
            if (fragmentManager != null) {
                android.support.v4.app.n fragmentTransaction = fragmentManager.a();
                if (fragmentTransaction != null) {
                    fragmentTransaction.a(containerViewId, fragment);
                    if (addToBackStack)
                        fragmentTransaction.a((String) null);
                    fragmentTransaction.d();
                }
            }
        }
    }

    /**
     * Same null handling as addFragment, but uses b() on the transaction instead of a().
     */
    public static void replaceFragment(FragmentActivity activity, int containerViewId, Fragment fragment,
                                       boolean addToBackStack) {
        if (activity != null) {
            j fragmentManager = activity.f();
            if (fragmentManager != null) {
                android.support.v4.app.n fragmentTransaction = fragmentManager.a();
                if (fragmentTransaction != null) {
                    fragmentTransaction.b(containerViewId, fragment);
                    if (addToBackStack)
                        fragmentTransaction.a((String) null);
                    fragmentTransaction.d();
                }
            }
        }
    }


    /**
     * Does nothing when no R.id.refresh_view is found; a view with that id that is not a
     * PullToRefreshLayout makes the cast throw ClassCastException.
     */
    public static void applyRefreshTheme(View contentView) {
        if (contentView != null) {
            View v = contentView.findViewById(R.id.refresh_view);
            if (v != null) {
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
                refreshLayout.requestLayout();
            }

        }
    }

    public static void applyTheme(FragmentActivity activity) {
        ActivityUtils.applyTheme(activity);
    }

}
