/*
 * Adapts a SpeakerSettingsFragment into a click listener: when clicked, which here is the forget
 * dialog's confirm button, it calls the fragment's forgetSpeaker to reset the device.
 */
package com.galsaza.view.devsetting.creative;

import android.view.View;

final class ForgetDeviceClickListener implements View.OnClickListener {

    private final SpeakerSettingsFragment fragment;

    private ForgetDeviceClickListener(SpeakerSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(SpeakerSettingsFragment fragment) {
        return new ForgetDeviceClickListener(fragment);
    }

    @Override
    public void onClick(View v) {
        fragment.forgetSpeaker();

    }
}
