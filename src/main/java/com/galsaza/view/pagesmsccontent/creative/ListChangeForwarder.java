/*
 * Implements CreativeController.ListListener by forwarding each list change to
 * CreativeController.showFavorites, together with the owning controller. The number and flag are
 * passed as given.
 */
package com.galsaza.view.pagesmsccontent.creative;

import java.util.List;

final class ListChangeForwarder implements CreativeController.ListListener {
    private final CreativeController owner;

    private ListChangeForwarder(CreativeController owner) {
        this.owner = owner;
    }

    public static CreativeController.ListListener create(CreativeController owner) {
        return new ListChangeForwarder(owner);
    }

    @Override
    public void onListChanged(List list, int number, boolean flag) {
        CreativeController.showFavorites(owner, list, number, flag);
    }
}
