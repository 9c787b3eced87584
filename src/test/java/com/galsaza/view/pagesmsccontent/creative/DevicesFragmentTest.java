/*
 * Shows DevicesFragment in a bare FragmentActivity while two speakers, Kitchen and Den, are listed
 * through StandInSearch. The test checks that tapping a row reports that row's speaker exactly
 * once to the listener set with setOnDeviceSelectListener.
 */
package com.galsaza.view.pagesmsccontent.creative;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.StandInSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * "Play on": the speakers found are offered, and the one tapped is handed to the page that
 * plays the list there.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {

    private StandInSpeaker kitchen, den;

    @Before
    public void startSpeakers() throws Exception {
        kitchen = new StandInSpeaker("Kitchen");
        den = new StandInSpeaker("Den");
        StandInSearch.list(kitchen, den);
    }

    @After
    public void stopSpeakers() {
        StandInSearch.stop(kitchen, den);
    }

    @Test
    public void theTappedSpeakerIsHandedOn() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DevicesFragment fragment = new DevicesFragment();
        final List<DeviceInfo> chosen = new ArrayList<DeviceInfo>();
        // The listener records every device it receives, so the list's size shows how many times
        // it fired.
        fragment.setOnDeviceSelectListener(new DevicesFragment.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceInfo device) {
                chosen.add(device);
            }
        });
        // commitNow adds the fragment synchronously, so its view already exists for the lookup
        // that follows.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.vlist);
        assertEquals(2, list.getAdapter().getCount());

        // Clicks the second row, with position and id 1 and no row view. The expected device is
        // whatever row 1 holds, so the order in which speakers are found does not matter.
        list.performItemClick(null, 1, 1);

        assertEquals(1, chosen.size());
        assertEquals(((DeviceInfo) list.getAdapter().getItem(1)).uuid, chosen.get(0).uuid);
    }
}
