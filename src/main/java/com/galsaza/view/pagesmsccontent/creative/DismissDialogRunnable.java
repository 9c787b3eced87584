/*
 * Posted by ConnectSpeakerFragment.dismissLoading, it closes the fragment's loading dialog on the
 * UI thread. It does nothing when the dialog was never created or is not showing.
 */
package com.galsaza.view.pagesmsccontent.creative;

final class DismissDialogRunnable implements Runnable {
    private final ConnectSpeakerFragment fragment;

    private DismissDialogRunnable(ConnectSpeakerFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(ConnectSpeakerFragment fragment) {
        return new DismissDialogRunnable(fragment);
    }

    public void run() {
        if (fragment.loadingDialog != null) {
            if (fragment.loadingDialog.isShowing())
                fragment.loadingDialog.dismiss();
        }
    }
}
