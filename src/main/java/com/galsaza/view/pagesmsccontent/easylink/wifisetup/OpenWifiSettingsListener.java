/*
 * Click listener that opens the system Wi-Fi settings screen through the owning
 * LinkWifiSettingFragment's startActivity. Coming back resumes that fragment, whose onResume
 * starts polling for the speaker.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class OpenWifiSettingsListener implements View.OnClickListener {

    private final LinkWifiSettingFragment owner;

    private OpenWifiSettingsListener(LinkWifiSettingFragment owner) {
        this.owner = owner;

    }

    public static View.OnClickListener create(LinkWifiSettingFragment owner) {
        return new OpenWifiSettingsListener(owner);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        owner.startActivity(intent);
    }

}
