/*
 * Wraps ContentController.refresh as a Runnable, so callers can schedule a refresh of the given
 * controller.
 */
package com.galsaza.view.pagesmsccontent.creative;

final class RefreshRunnable implements Runnable {
    private final ContentController owner;

    private RefreshRunnable(ContentController owner) {
        this.owner = owner;
    }

    public static Runnable create(ContentController owner) {
        return new RefreshRunnable(owner);
    }

    @Override
    public void run() {
        this.owner.refresh();
    }
}
