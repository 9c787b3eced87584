/*
 * Shared, stateless filter that lets through only EventMessage events of type
 * EVENT_UPDATE_LIGHT_ITEM; an object that is not an EventMessage makes the cast throw
 * ClassCastException.
 */
package com.galsaza.view.devsetting.creative;

import com.galsaza.utils.event.EventMessage;

import io.reactivex.functions.Predicate;

final class LightingUpdatePredicate implements Predicate {
    private static final LightingUpdatePredicate INSTANCE = new LightingUpdatePredicate();

    private LightingUpdatePredicate() {}

    public static Predicate instance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Object eventMessage) {
        if (((EventMessage) eventMessage).getType() == EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM) {
            return true;
        }
        return false;
    }
}
