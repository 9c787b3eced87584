package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.StandInSearch;
import com.galsaza.view.pagesmsccontent.creative.CreativeNowPlayingDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.speaker.StandInSpeaker;

/** The speaker list lists only what answers as a speaker, and follows speakers coming and going. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSearchTest {

    private StandInSpeaker kitchen, garbled, den;

    @Before
    public void startSpeakers() throws Exception {
        kitchen = new StandInSpeaker("Kitchen");
        garbled = new StandInSpeaker("Garbled");
        den = new StandInSpeaker("Den");
        // Starting den only to learn its address and then stopping it gives a host where nothing
        // answers.
        String gone = den.start();
        den.stop();
        garbled.setAnswerBadly(true);
        // The hosts go in as one comma-separated list, each in the form that start() returns.
        System.setProperty("speaker.search.hosts", kitchen.start() + "," + garbled.start() + "," + gone);
        DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
        DeviceManager2.getInstance().refreshDevices();
        // Two pending entries, although the next test shows that only one of them gets listed.
        waitFor(() -> DeviceManager2.pendingDevices.size() == 2);
    }

    @After
    public void stopSpeakers() {
        // den was already stopped in setup, so only the other two are passed.
        StandInSearch.stop(kitchen, garbled);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of idling the main looper and sleeping 100 ms, about ten seconds.
        // Unlike SpeakerSetup.waitUntil, it returns without failing when time runs out, and the
        // assertions that follow decide the result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static List<String> listed() {
        // Builds a new activity on each call, so the list reflects the manager's devices at that
        // moment; each adapter item is a DeviceInfo.
        CreativeNowPlayingDevices screen = Robolectric.buildActivity(CreativeNowPlayingDevices.class).setup().get();
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.vlist)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((DeviceInfo) adapter.getItem(i)).name);
        }
        return names;
    }

    @Test
    public void onlySpeakersThatAnswerAreListed() {
        assertEquals(1, listed().size());
        assertEquals("Kitchen", listed().get(0));
    }

    @Test
    public void speakerGoneLeavesTheListAndOneBackReturns() throws Exception {
        // After Kitchen stops, a refresh has to empty the manager before the screen is checked.
        kitchen.stop();
        DeviceManager2.getInstance().refreshDevices();
        waitFor(() -> !DeviceManager2.getInstance().hasDevices());
        assertTrue(listed().isEmpty());

        // Once the garbled speaker answers properly, the next refresh lists it.
        garbled.setAnswerBadly(false);
        DeviceManager2.getInstance().refreshDevices();
        waitFor(() -> DeviceManager2.getInstance().hasDevices());
        assertEquals("Garbled", listed().get(0));
    }
}
