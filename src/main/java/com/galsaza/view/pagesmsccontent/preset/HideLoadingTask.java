/*
 * Runnable that hides the progress indicator on the saver's activity; PresetSaver posts it as a 10
 * second timeout while the slot list loads.
 */
package com.galsaza.view.pagesmsccontent.preset;

import com.galsaza.app.WAApplication;

final class HideLoadingTask implements Runnable {
    private final PresetSaver saver;

    private HideLoadingTask(PresetSaver saver) {
        this.saver = saver;
    }

    public static Runnable create(PresetSaver saver) { return new HideLoadingTask(saver); }

    @Override
    public void run()
    {
        WAApplication.instance.showProgress(this.saver.info.activity, false, null);
    }
}
