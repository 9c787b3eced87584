/*
 * Run on the UI thread by ConnectApCallback.handleFailure, it moves the hosting
 * LinkDeviceAddActivity to the direct-link-failed step.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

class ConnectFailRunnable implements Runnable {
    final ConnectApCallback callback;

    ConnectFailRunnable(ConnectApCallback callback) {
        this.callback = callback;
    }
    public void run() {
        ((LinkDeviceAddActivity) callback.fragment.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_FAILED);
    }
}
