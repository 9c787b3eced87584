/*
 * Calls the application-wide showLoadingDialog with false and no message for the fragment's
 * activity. ConnectSpeakerFragment keeps one instance as hideLoadingTask, apart from its own
 * loadingDialog.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.app.WAApplication;

final class HideLoadingRunnable implements Runnable {
    private final ConnectSpeakerFragment fragment;

    private HideLoadingRunnable(ConnectSpeakerFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(ConnectSpeakerFragment fragment) {
        return new HideLoadingRunnable(fragment);
    }

    @Override
    public void run() {
        WAApplication.instance.showLoadingDialog(fragment.getActivity(), false, null);

    }
}
