package com.galsaza.view.devsetting.creative;

import io.reactivex.functions.Predicate;

/**
 * Passes every bus event while the fragment is added. The event itself is never inspected.
 */
final class FragmentAddedPredicate implements Predicate {

    private final SpeakerSettingsFragment fragment;

    private FragmentAddedPredicate(SpeakerSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public static Predicate create(SpeakerSettingsFragment fragment) {
        return new FragmentAddedPredicate(fragment);
    }
    @Override
    public boolean test(Object eventMessage) {
        return fragment.isAdded();
    }
}
