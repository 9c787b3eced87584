package com.galsaza.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;

/**
 * The app's speaker search pointed at stand-in speakers on 127.0.0.1, the main looper run (its
 * clock standing) until the app lists them; for the job tests that open pages on a found speaker.
 */
public class StandInSearch {

    /** "Bedroom", a Creative_Nova speaker behind that MCU pass-through, started and found. */
    public static StandInSpeaker creative(McuPassThrough mcu) throws Exception {
        StandInSpeaker speaker = new StandInSpeaker("Bedroom");
        speaker.setProject("Creative_Nova");
        speaker.setMcuPort(mcu.start());
        find(speaker);
        return speaker;
    }

    /** Starts the speaker, searches it from an empty device list and returns it as the app lists it. */
    public static DeviceInfo find(StandInSpeaker speaker) throws Exception {
        System.setProperty("speaker.search.hosts", speaker.start());
        DeviceManager2.devicesByUuid.clear();
        DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
        waitFor(() -> DeviceManager2.getInstance().getDevice(speaker.uuid) != null);
        return DeviceManager2.getInstance().getDevice(speaker.uuid);
    }

    /** Starts the speakers and searches them until the app lists as many speakers. */
    public static void list(StandInSpeaker... speakers) throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (StandInSpeaker s : speakers) {
            hosts.append(hosts.length() == 0 ? "" : ",").append(s.start());
        }
        System.setProperty("speaker.search.hosts", hosts.toString());
        DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
        waitFor(() -> DeviceManager2.getInstance().getDevices().size() >= speakers.length);
    }

    /** Ends the search and stops the speakers. */
    public static void stop(StandInSpeaker... speakers) {
        DeviceManager2.getInstance().stopSearch();
        System.clearProperty("speaker.search.hosts");
        for (StandInSpeaker s : speakers) {
            s.stop();
        }
    }

    /** Runs the main looper until done holds, for up to 15 s (the speaker's MCU answers arrive on their own thread). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The page on top: the pages add themselves over the one before. */
    public static View top(FragmentActivity activity) {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1).getView();
    }

    /** The text of that view in the list's row. */
    public static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
