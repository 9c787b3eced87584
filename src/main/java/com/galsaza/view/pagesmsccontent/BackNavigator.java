package com.galsaza.view.pagesmsccontent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/** Moves between the pages (fragments) of an activity: forward onto the back stack and back. */
public class BackNavigator {

    /** Adds the page into the container, on the back stack when asked. */
    public static void addFragment(FragmentActivity activity, int containerViewId, Fragment fragment, boolean addToBackStack) {
        if (activity == null || fragment == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(containerViewId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Back to the page before; nothing when there is none. */
    public static void popBackStack(FragmentActivity activity) {
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    public static void goBack(FragmentActivity activity) { popBackStack(activity); }

    /**
     * Hides a page that another was just added over; it shows again when the back stack drops
     * below the depth it had then (that is, when the page over it is popped).
     */
    public static void hideFragment(FragmentActivity activity, final Fragment fragment) {
        if (activity == null || fragment == null) {
            return;
        }
        final FragmentManager manager = activity.getSupportFragmentManager();
        manager.executePendingTransactions();
        final int depth = manager.getBackStackEntryCount();
        manager.beginTransaction().hide(fragment).commitAllowingStateLoss();
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (manager.getBackStackEntryCount() < depth) {
                    manager.removeOnBackStackChangedListener(this);
                    if (fragment.isAdded()) {
                        manager.beginTransaction().show(fragment).commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    public static void attachFragment(FragmentActivity activity, Fragment fragment) { hideFragment(activity, fragment); }
}
