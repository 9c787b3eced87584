/*
 * Drives the sleep timer page of FragGlobalActivity under Robolectric against a StandInSpeaker
 * started for each test. Each test opens the page with openTimer, clicks a row of its list, and
 * then checks the speaker's shutdown value through SpeakerSetup.ask. setUp must set
 * WAApplication.instance.currentDevice before any page is built, so the page talks to this
 * speaker. tearDown stops the speaker after every test.
 */
package com.galsaza.view.pagesmsccontent.globalactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/**
 * The sleep timer page: a choice is sent to the speaker, and the page shows the time the speaker
 * says is left.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Bedroom");
        // The current device has to be set before openTimer builds the activity, because the page
        // addresses whatever device is current when it is created.
        WAApplication.instance.currentDevice = SpeakerSetup.find("Bedroom", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    private FragGlobalActivity openTimer() {
        // PAGE_EXTRA 0 opens the sleep timer page. setup() takes the activity through its start-up
        // to resume, so its views exist when the test looks them up.
        Intent intent = new Intent(WAApplication.instance, FragGlobalActivity.class).putExtra(FragGlobalActivity.PAGE_EXTRA, 0);
        return Robolectric.buildActivity(FragGlobalActivity.class, intent).setup().get();
    }

    @Test
    public void chosenTimeIsSetOnTheSpeakerAndShownBackAsTimeLeft() throws Exception {
        FragGlobalActivity activity = openTimer();
        final ListView list = activity.findViewById(R.id.vlist);
        // The click waits until the list has an adapter, since a row can only be clicked once the
        // list has been filled.
        SpeakerSetup.waitUntil(() -> list.getAdapter() != null);
        // row 2 = second option, 30 minutes (row 0 is the header)
        list.performItemClick(list.getChildAt(2), 2, 2);
        // The speaker answers getShutdown with the seconds left as a decimal string. The wait
        // holds until that number is positive, which means the timer is running.
        SpeakerSetup.waitUntil(() -> Integer.parseInt(SpeakerSetup.ask(speaker, "getShutdown")) > 0);
        int left = Integer.parseInt(SpeakerSetup.ask(speaker, "getShutdown"));
        // Thirty minutes is 1800 seconds. The lower bound of 1790 leaves ten seconds for the
        // countdown between the click and the read. The message shows the actual value if the
        // check fails.
        assertTrue(String.valueOf(left), left > 1790 && left <= 1800);

        // opened again, the page reads the time left from the speaker and counts it down
        FragGlobalActivity again = openTimer();
        final ListView list2 = again.findViewById(R.id.vlist);
        // The time-left text is found by position: the first child of the first child of header
        // row 0. Changing the header layout breaks this path.
        final TextView timeLeft = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) list2.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // With just under 1800 seconds left, the page shows 00:29:xx once the countdown has
        // started, so the test checks only the prefix, whatever the seconds field reads.
        SpeakerSetup.waitUntil(() -> timeLeft.getText().toString().startsWith("00:29:"));
        assertEquals(View.VISIBLE, ((View) timeLeft.getParent()).getVisibility());
    }

    @Test
    public void lastRowTurnsTheTimerOff() throws Exception {
        // A running 600-second timer makes the page show its header. The wait below uses that
        // header as the sign that the page has read the speaker's state.
        SpeakerSetup.ask(speaker, "setShutdown:600");
        FragGlobalActivity activity = openTimer();
        final ListView list = activity.findViewById(R.id.vlist);
        final View header = (View) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0);
        SpeakerSetup.waitUntil(() -> header.getVisibility() == View.VISIBLE);
        int last = list.getCount() - 1;
        // The last row is built through the adapter instead of being read with getChildAt, so the
        // click works even when that row is not laid out on screen.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        // Turning the timer off hides the header, and after that the speaker answers getShutdown
        // with "0".
        SpeakerSetup.waitUntil(() -> header.getVisibility() == View.GONE);
        assertEquals("0", SpeakerSetup.ask(speaker, "getShutdown"));
    }
}
