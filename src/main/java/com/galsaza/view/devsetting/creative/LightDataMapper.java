package com.galsaza.view.devsetting.creative;

import com.galsaza.utils.event.EventMessage;

import io.reactivex.functions.Function;

/**
 * Takes the payload out of a lighting event: the speaker's raw lighting message.
 */
final class LightDataMapper implements Function {
    private static final LightDataMapper INSTANCE = new LightDataMapper();

    private LightDataMapper() {}

    public static Function instance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object msg) {
        return String.valueOf(((EventMessage) msg).getData());
    }
}
