/*
 * Adapts a dialog option click into a call to ContentController.handleOption. The adapter captures
 * the controller, the item list, the item position and the dialog when it is created. Each
 * selected index is forwarded along with those captured values, and instances are built only
 * through create.
 */
package com.galsaza.view.pagesmsccontent.creative;

import java.util.List;

final class PlayOnOptionForwarder implements OptionsDialog.OptionListener {
    private final ContentController owner;
    private final List items;
    private final int position;
    private final OptionsDialog dialog;

    private PlayOnOptionForwarder(ContentController owner, List items, int position, OptionsDialog dialog) {
        this.owner = owner;
        this.items = items;
        this.position = position;
        this.dialog = dialog;
    }

    public static OptionsDialog.OptionListener create(ContentController owner, List items, int position, OptionsDialog dialog) {
        return new PlayOnOptionForwarder(owner, items, position, dialog);
    }

    @Override
    public void onOptionSelected(int which) {
        // The same captured values go with every selection, so repeated clicks act on the same
        // item.
        ContentController.handleOption(owner, items, position, dialog, which);
    }
}
