/*
 * Opens AliasSettingActivity the way the setup flow does, through its static deviceItem and the
 * fromWPS extra, for a speaker started on this host. It then types a name and presses done.
 * nameSpeaker waits until the activity finishes, and the tests check the result code, whether the
 * result asks for the Alexa sign-in, and the name the speaker itself now reports. The device's
 * alexaInfo decides the Alexa branch: an empty value gives no Alexa extra, while "2.0" gives one.
 */
package com.galsaza.view.pagesdevcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galsaza.Creative.R;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.UpnpDeviceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import standin.speaker.StandInSpeaker;

/** Naming a speaker just set up (the step after the setup's success page). */
@RunWith(RobolectricTestRunner.class)
public class AliasSettingActivityTest {
    private StandInSpeaker speaker;

    @After
    public void tearDown() {
        // speaker is assigned only in nameSpeaker, which every test calls, so it is set by the
        // time this runs.
        speaker.stop();
    }

    private AliasSettingActivity nameSpeaker(String alexaVersion, String name) throws Exception {
        speaker = new StandInSpeaker("Kitchen");
        DeviceInfo device = new DeviceInfo();
        // start returns the host address, which becomes the device's IP so that the rename reaches
        // this speaker.
        device.setIp(speaker.start());
        device.setName("Kitchen");
        DeviceStatus status = new DeviceStatus();
        status.alexaInfo = alexaVersion;
        device.setStatus(status);
        // The device reaches the activity through this static field rather than through the
        // intent, so it is assigned before buildActivity.
        AliasSettingActivity.deviceItem = new UpnpDeviceInfo("upnp", device);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AliasSettingActivity.class).putExtra("fromWPS", "fromWPS");
        AliasSettingActivity activity = Robolectric.buildActivity(AliasSettingActivity.class, intent).setup().get();
        EditText edit = activity.findViewById(R.id.alias_name);
        assertEquals("Kitchen", edit.getText().toString());
        edit.setText(name);
        activity.findViewById(R.id.alias_done).performClick();
        // Polls for up to 200 rounds, about 5 seconds of real time, and advances the main looper
        // by 25 ms each round while the rename goes out over the network; it does not fail on
        // timeout.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return activity;
    }

    @Test
    public void typedNameGoesToTheSpeakerAndTheSetupCarriesOn() throws Exception {
        AliasSettingActivity activity = nameSpeaker("", "Living Room");
        assertEquals(2, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("Alexa"));
        // Reads getStatusEx straight from the speaker's HTTP API, so the name is checked where it
        // was stored.
        try (InputStream in = new URL("http://" + speaker.getHost() + "/httpapi.asp?command=getStatusEx").openStream()) {
            // The \A delimiter makes Scanner return the whole reply as one token.
            assertEquals("Living Room", new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("DeviceName"));
        }
    }

    @Test
    public void speakerWithAlexaAsksTheSetupForTheAlexaSignIn() throws Exception {
        AliasSettingActivity activity = nameSpeaker("2.0", "Den");
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("Alexa", shadowOf(activity).getResultIntent().getStringExtra("Alexa"));
    }
}
