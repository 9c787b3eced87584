/*
 * Posted by ConnectSpeakerFragment.showLoading, it sets the given text on the fragment's loading
 * dialog and shows it on the UI thread. Nothing happens if initViews has not yet created the
 * dialog.
 */
package com.galsaza.view.pagesmsccontent.creative;

final class ShowLoadingRunnable implements Runnable {
    private final ConnectSpeakerFragment fragment;
    private final String message;

    private ShowLoadingRunnable(ConnectSpeakerFragment fragment, String message) {
        this.fragment = fragment;
        this.message = message;
    }

    public static Runnable create(ConnectSpeakerFragment fragment, String message) {
        return new ShowLoadingRunnable(fragment, message);
    }

    @Override
    public void run() {
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.setMessage(message);
            fragment.loadingDialog.show();
        }
    }
}
