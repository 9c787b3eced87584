package com.galsaza.view.alarm;

import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceChannel;
import com.galsaza.testing.StandInSearch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.speaker.StandInSpeaker;

/**
 * Setting the speaker's clock: the picked time goes to the speaker as timeSync, then a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerClockJobTest {

    private StandInSpeaker speaker;
    private String host;

    @Before
    public void startSpeaker() throws Exception {
        speaker = new StandInSpeaker("Bedroom");
        WAApplication.instance.currentDevice = StandInSearch.find(speaker);
        // The host is kept so the test can query the speaker directly, apart from the app.
        host = speaker.getHost();
    }

    @After
    public void stopSpeaker() {
        StandInSearch.stop(speaker);
    }

    @Test
    public void pickedTimeIsSentToTheSpeaker() throws Exception {
        AlarmSettingTimeActivity activity = Robolectric.setupActivity(AlarmSettingTimeActivity.class);
        PickerScrollView hours = activity.findViewById(R.id.pickerscrlllview1);
        PickerScrollView minutes = activity.findViewById(R.id.pickerscrlllview2);
        PickerScrollView amPm = activity.findViewById(R.id.pickerscrlllview);
        amPm.setSelected("PM");
        hours.setSelected("7");
        minutes.setSelected("45");
        activity.findViewById(R.id.vmore).performClick();
        // waitFor keeps running the main looper, so the send and its result can complete;
        // finishing marks the job as done.
        waitFor(() -> activity.isFinishing());

        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        String time = new JSONObject(DeviceChannel.get(host, "getStatusEx")).getString("time");
        // The expected 12 characters are eight digits of today's date followed by 1945, since 7 PM
        // is hour 19 in 24-hour time.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
        assertEquals(today + "1945", time.substring(0, 12));
    }
}
