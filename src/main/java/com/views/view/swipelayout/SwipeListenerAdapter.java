/*
 * Empty implementation of every SwipeLayout.SwipeListener callback, so a subclass only overrides
 * the ones it needs.
 */
package com.views.view.swipelayout;

/**
 * A SwipeLayout.SwipeListener that does nothing; override the callbacks you need.
 */
public class SwipeListenerAdapter implements SwipeLayout.SwipeListener {

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }
}
