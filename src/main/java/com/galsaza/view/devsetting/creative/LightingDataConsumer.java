/*
 * Handles each lighting data string from the event chain on the main thread: it parses the string
 * into a LightingItem, stores it through LightingManager, and refreshes the fragment when the
 * item's master mode is above 8.
 */
package com.galsaza.view.devsetting.creative;

import android.text.TextUtils;
import android.util.Log;

import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.LightingManager;

final class LightingDataConsumer implements io.reactivex.functions.Consumer {

    private final SpeakerSettingsFragment fragment;

    private LightingDataConsumer(SpeakerSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public static io.reactivex.functions.Consumer create(SpeakerSettingsFragment fragment) {
        return new LightingDataConsumer(fragment);
    }

    @Override
    public void accept(Object o) {
        String lightData = (String) o;
        Log.i(" tag ", "handleMcuLighting: lightData " + lightData);
        // These two exact strings are skipped before any parsing; other input needs at least 13
        // characters for the substring below.
        if (TextUtils.equals(lightData, "MCU+PAS+ON&") || TextUtils.equals(lightData, "MCU+PAS+OFF&"))
            return;
        // drop the 12-character command prefix and the last character
        lightData = lightData.substring(12, lightData.length() - 1);
        LightingItem item = new LightingItem(lightData);
        LightingManager.upsertItem(item);
        if (item.getAppMasterMode() > 8) {
            LightingManager.updateLightState();

            fragment.updateView();

        }
    }
}
