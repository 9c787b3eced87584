package com.galsaza.view.pagesmsccontent.easylink;

import android.support.v4.app.Fragment;

final class FragmentActionRunnable implements Runnable {
    private final LinkDeviceAddActivity activity;

    private final Fragment fragment;

    private final boolean flag;

    private FragmentActionRunnable(LinkDeviceAddActivity activity, Fragment fragment,
                                   boolean flag) {
        this.activity = activity;
        this.fragment = fragment;
        this.flag = flag;
    }

    public static Runnable create(LinkDeviceAddActivity activity2,
                                  Fragment fragment2, boolean addToBackStack) {
        return new FragmentActionRunnable(activity2, fragment2, addToBackStack);
    }

    @Override
    public void run() {
        activity.showFragment(fragment, flag);
    }
}
