/*
 * Shows one Bluetooth speaker screen. On creation it reads the launching intent and puts one of
 * two fragments into the frmlayout_bt container through BackNavigator: a list of devices passed in
 * by the caller, or the available-speaker search fragment.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker.AvailableSpeakerFragment;
import com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker.BtDevicesFragment;
import com.galsaza.view.pagesmsccontent.BackNavigator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BTSpeakersSettingActivity extends FragmentActivity {
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_btspeakerssetting);
        intent = getIntent();
        // The "bt history" flag picks the branch. A missing extra defaults to false, so a plain
        // launch shows the search fragment.
        if (intent.getBooleanExtra("bt history", false)) {
            // The list arrives as a raw serializable under "bt history array". If that extra is
            // absent, getSerializableExtra returns null, and null is what the fragment receives.
            ArrayList devices = (ArrayList) intent.getSerializableExtra("bt history array");
            BtDevicesFragment fragment = new BtDevicesFragment();
            fragment.setDevices(devices);
            BackNavigator.addFragment(this, R.id.frmlayout_bt, new WeakReference<Fragment>(fragment).get(), false);
            System.gc();
        } else {
            BackNavigator.addFragment(this, R.id.frmlayout_bt, new WeakReference<Fragment>(new AvailableSpeakerFragment()).get(), false);
            System.gc();
        }
    }
}
