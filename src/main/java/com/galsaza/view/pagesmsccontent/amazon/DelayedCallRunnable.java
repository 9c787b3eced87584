package com.galsaza.view.pagesmsccontent.amazon;

/**
 * Wraps a call to AlexaLinkFragment.goNext with a fixed boolean in a Runnable so it can be posted
 * or delayed. The private constructor makes create the only way to build one.
 */
final class DelayedCallRunnable implements Runnable {

    private final AlexaLinkFragment fragment;
    private final boolean flag;

    private DelayedCallRunnable(AlexaLinkFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    public static Runnable create(AlexaLinkFragment fragment, boolean flag) {
        return new DelayedCallRunnable(fragment, flag);
    }

    @Override
    public void run() {
        fragment.goNext(flag);
    }
}
