/*
 * Carries a LeftMenuFragment and an update payload, so the fragment's handler can later call
 * onSupportMenuEvent with it. run casts the payload to FragmentEvent, which update checks before
 * posting.
 */
package com.galsaza.view.pagesmsccontent;

import com.galsaza.model.event.FragmentEvent;

final class PostUpdateRunnable implements Runnable {

    private final LeftMenuFragment fragment;
    private final Object payload;

    private PostUpdateRunnable(LeftMenuFragment fragment, Object payload) {
        this.fragment = fragment;
        this.payload = payload;
    }

    public static Runnable create(LeftMenuFragment fragment, Object payload) {
        return new PostUpdateRunnable(fragment, payload);
    }

    @Override
    public void run() {
        fragment.onSupportMenuEvent((FragmentEvent) payload);
    }
}
