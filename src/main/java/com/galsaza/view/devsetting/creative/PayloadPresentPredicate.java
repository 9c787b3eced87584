/*
 * Shared, stateless filter that passes an EventMessage only when its data is non-null, so the
 * mapper after it in the subscription chain gets a payload.
 */
package com.galsaza.view.devsetting.creative;

import com.galsaza.utils.event.EventMessage;

import io.reactivex.functions.Predicate;

final class PayloadPresentPredicate implements Predicate {

    private static final PayloadPresentPredicate INSTANCE = new PayloadPresentPredicate();

    private PayloadPresentPredicate() {}

    public static Predicate instance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Object msg) {
        return ((EventMessage) msg).getData() != null;
    }
}
