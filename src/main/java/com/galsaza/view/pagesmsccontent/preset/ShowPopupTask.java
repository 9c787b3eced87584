/*
 * Runnable posted by PresetSaverCallback that shows the saver's popup at its anchor view and loads
 * the fetched slot list into it.
 */
package com.galsaza.view.pagesmsccontent.preset;

import java.util.List;

final class ShowPopupTask implements Runnable {
    private final PresetSaverCallback callback;
    private final List list;

    private ShowPopupTask(PresetSaverCallback callback, List list)
    {
        this.callback = callback;
        this.list = list;
    }

    public static Runnable create(PresetSaverCallback callback, List list) { return new ShowPopupTask(callback, list); }

    @Override
    public void run()
    {
        PresetSaver saver = this.callback.saver;
        // Does nothing if the popup is missing, already on screen, or has no anchor, so a second
        // post cannot show it twice.
        if ((saver.popup == null) || (saver.popup.isShowing()) || (saver.info.anchorView == null))
            return;
        saver.popup.showAtLocation(saver.info.anchorView, 17, 0, 0);
        saver.popup.setItems(this.list);
    }
}
