/*
 * Wraps a deferred LinkDeviceAddActivity.showFragment call as a Runnable, so a fragment switch can
 * be posted and run later. The activity, the fragment and the back-stack flag are captured at
 * creation. Instances come only from create, because the constructor is private.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.support.v4.app.Fragment;

final class FragmentActionRunnable implements Runnable {
    private final LinkDeviceAddActivity activity;

    private final Fragment fragment;

    private final boolean addToBackStack;

    private FragmentActionRunnable(LinkDeviceAddActivity activity, Fragment fragment,
                                   boolean addToBackStack) {
        this.activity = activity;
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
    }

    public static Runnable create(LinkDeviceAddActivity activity,
                                  Fragment fragment, boolean addToBackStack) {
        return new FragmentActionRunnable(activity, fragment, addToBackStack);
    }

    @Override
    public void run() {
        // Each run repeats the same call with the captured values.
        activity.showFragment(fragment, addToBackStack);
    }
}
