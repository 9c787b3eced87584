/*
 * Runs each main-screen job end to end. Each test starts its own speakers and sets them playing or
 * grouped through their HTTP command interface. It then builds the launcher activity, drives its
 * views with clicks, touch events or direct listener calls, and reads the outcome back from the
 * speakers. State is per test: speaker() fills speakers and hosts, start() turns hosts into the
 * speaker.search.hosts property, and stop() tears both down after each test. Replies come on
 * network threads, so every wait polls through idleUntil, which drains the main looper between 50
 * ms sleeps, for up to 20 s by default.
 */
package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.speaker.StandInSpeaker;

/**
 * The main screen's jobs, each from the launcher activity against stand-in speakers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Every speaker started by speaker(), in start order; stop() stops each of them after the
     * test.
     */
    final List<StandInSpeaker> speakers = new ArrayList<StandInSpeaker>();
    /**
     * Host strings in the same order as speakers, so hosts.get(0) is the first speaker started.
     * One test replaces that entry with the address of its own front server.
     */
    final List<String> hosts = new ArrayList<String>();
    org.robolectric.android.controller.ActivityController<MusicContentPagersActivity> main;

    /**
     * Starts a speaker and records its host. It must be called before start(), because start()
     * reads hosts only once, when it builds the property.
     */
    StandInSpeaker speaker(String name) throws Exception {
        StandInSpeaker s = new StandInSpeaker(name);
        hosts.add(s.start());
        speakers.add(s);
        return s;
    }

    @After
    public void stop() throws Exception {
        for (StandInSpeaker s : speakers) {
            s.stop();
        }
        // Cleared after the speakers stop, so the next test's start() sets its own value.
        System.clearProperty("speaker.search.hosts");
        com.galsaza.testing.SpeakerSetup.forget();
    }

    /**
     * Sends the command as the raw query value of httpapi.asp and returns the whole response body.
     * The command is added unencoded, so callers pass JSON and names hex-encoded.
     */
    static String command(String host, String command) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + "/httpapi.asp?command=" + command).openConnection();
        InputStream in = c.getInputStream();
        // The \A delimiter makes next() return the whole stream as one token. An empty body makes
        // next() throw NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }

    /**
     * Lowercase hex of the UTF-8 bytes, two digits per byte: "Hi" gives "4869". Bytes above 0x7f
     * also give two digits, because the formatter treats a negative Byte as unsigned for %x.
     */
    static String hex(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes("UTF-8")) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /** The speaker plays a list of tracks "title|artist". */
    static void plays(String host, String... tracks) throws Exception {
        // Same as playsFrom with an empty source.
        playsFrom(host, "", tracks);
    }

    /** The speaker plays a list of tracks "title|artist" (or "title|artist|address", "title|artist|address|picture") from the service source. */
    static void playsFrom(String host, String source, String... tracks) throws Exception {
        JSONArray list = new JSONArray();
        for (String t : tracks) {
            // split takes a regex, so the bar is escaped to split on a literal "|". Each entry
            // needs at least a title and an artist, or reading f[1] throws.
            String[] f = t.split("\\|");
            list.put(new JSONObject().put("title", f[0]).put("artist", f[1]).put("album", "Album").put("playUri", f.length > 2 ? f[2] : "http://127.0.0.1/" + f[0] + ".mp3").put("albumArtUri", f.length > 3 ? f[3] : "").put("duration", 200000));
        }
        // The queue is always named TestList, which PlayQueueWithIndex here and
        // AppendTracksInQueue in a later test refer to. The whole JSON goes hex-encoded, and
        // playback starts at index 0.
        command(host, "CreateQueue:" + hex(new JSONObject().put("name", "TestList").put("source", source).put("tracks", list).toString()));
        command(host, "PlayQueueWithIndex:TestList:0");
    }

    static void join(String slaveHost, String masterHost) throws Exception {
        // The master's ssid comes from its getStatusEx JSON.
        String ssid = new JSONObject(command(masterHost, "getStatusEx")).getString("ssid");
        // The slave is told to connect to that ssid, hex-encoded. The channel and open-auth fields
        // are fixed.
        command(slaveHost, "ConnectMasterAp:ssid=" + hex(ssid) + ":ch=6:auth=OPEN:encry=NONE:pwd=:chext=0");
    }

    static boolean idleUntil(Callable<Boolean> done) throws Exception {
        return idleUntil(done, 20000);
    }

    /**
     * Wall-clock polling: idle() runs what network threads posted, then done is checked. After ms
     * milliseconds it returns false without throwing, so the caller decides whether that fails the
     * test.
     */
    static boolean idleUntil(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            // A 50 ms sleep between rounds gives the network threads time to answer.
            Thread.sleep(50);
        }
        return false;
    }

    MusicContentPagersActivity start() {
        // Joins every host started so far with commas. With no speakers the property is set to the
        // empty string.
        StringBuilder b = new StringBuilder();
        for (String h : hosts) {
            b.append(b.length() > 0 ? "," : "").append(h);
        }
        // Set before the activity is built, so that activity is given exactly these hosts.
        System.setProperty("speaker.search.hosts", b.toString());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // main holds the controller of this activity; setup() has already taken it to the resumed,
        // visible state.
        main = Robolectric.buildActivity(MusicContentPagersActivity.class, launcher).setup();
        return main.get();
    }

    static List<String> shown(View v) {
        // The same visible-text walk as MainScreenTest.texts.
        return MainScreenTest.texts(v);
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        // Reads the model behind the list, not its views, so rows scrolled out of view count too.
        // The adapter is a wrapper, and getWrappedAdapter gives the DeviceSortAdapter whose items
        // are read.
        for (com.galsaza.model.DeviceInfo d : ((com.galsaza.adapter.DeviceSortAdapter) ((android.widget.WrapperListAdapter) list.getAdapter()).getWrappedAdapter()).getItems()) {
            // Each entry is role:name, such as master:Kitchen, slave:Bath, or end
            // release:split_region for the release row.
            out.add(d.role + ":" + d.name);
        }
        return out;
    }

    @Test
    public void speakersAreListedWithWhatTheyPlayAndTheirRooms() throws Exception {
        StandInSpeaker kitchen = speaker("Kitchen");
        StandInSpeaker bath = speaker("Bath");
        // A third speaker on its own, so the list must show it as a master of its own room.
        speaker("Garage");
        plays(kitchen.getHost(), "Blue Moon|Ann Lee");
        // Bath connects to Kitchen's network, so the list must show it as Kitchen's slave.
        join(bath.getHost(), kitchen.getHost());
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        // The message gives the rows if the wait runs out. Both the roles and the playing title
        // must be shown before the order is checked.
        assertTrue(rows(list).toString(), idleUntil(() -> rows(list).containsAll(java.util.Arrays.asList("master:Kitchen", "slave:Bath", "master:Garage"))
                && shown(list).contains("Blue Moon")));
        List<String> rows = rows(list);
        // The slave row must come directly after its master: Kitchen's index plus one.
        assertEquals(rows.indexOf("master:Kitchen") + 1, rows.indexOf("slave:Bath"));
        assertTrue(shown(list).contains("Ann Lee"));
    }


    static String state(String host) throws Exception {
        // The status field of getPlayerStatus, compared below with play, pause and stop.
        return new JSONObject(command(host, "getPlayerStatus")).getString("status");
    }

    static String title(String host) throws Exception {
        // The Title field arrives as hex of UTF-8 bytes.
        String hex = new JSONObject(command(host, "getPlayerStatus")).getString("Title");
        byte[] b = new byte[hex.length() / 2];
        // Each pair of hex digits is parsed base 16 into one byte, so "4f6e65" gives the bytes of
        // "One".
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(b, "UTF-8");
    }

    static boolean waitFor(Callable<Boolean> done) throws Exception {
        // Same as idleUntil with the 20 s default; used for waits on the speaker's side.
        return idleUntil(done);
    }

    /** The row of the speaker named name in the speaker list. */
    static View row(ListView list, String name) {
        // Searches only the child views currently laid out, so a row out of view gives null.
        // Returns the first row whose visible texts include the name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (shown(r).contains(name)) return r;
        }
        return null;
    }

    @Test
    public void chosenSpeakerIsPlayedPausedSkippedAndSeekedFromMiniBarAndPlayer() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final StandInSpeaker garage = speaker("Garage");
        // Three tracks on Garage, then paused, so the first tap on play has something to resume.
        plays(garage.getHost(), "One|A", "Two|B", "Three|C");
        command(garage.getHost(), "setPlayerCmd:pause");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        // Both rows must exist before one is tapped; the speakers are found asynchronously.
        assertTrue(idleUntil(() -> row(list, "Garage") != null && row(list, "Kitchen") != null));
        // The row's vsong_album view is tapped, and the app must make Garage its current device.
        row(list, "Garage").findViewById(R.id.vsong_album).performClick();
        assertTrue(idleUntil(() -> WAApplication.instance.currentDevice != null && "Garage".equals(WAApplication.instance.currentDevice.name)));

        final View footer = activity.findViewById(R.id.vfooter);
        // Waits until the app has read the paused state, so the next tap on the mini bar resumes
        // playback.
        assertTrue(idleUntil(() -> "PAUSED_PLAYBACK".equals(WAApplication.instance.currentDevice.playStatus.getStatus())));
        footer.findViewById(R.id.vsong_play).performClick();
        assertTrue(waitFor(() -> state(garage.getHost()).equals("play")));
        // More than 2 s pass before the next control tap; the same gap is kept between later taps
        // in this test.
        Thread.sleep(2100);
        footer.findViewById(R.id.vsong_play).performClick();
        assertTrue(waitFor(() -> state(garage.getHost()).equals("pause")));
        // The speaker that was not chosen must still be stopped after both taps.
        assertEquals("stop", state(kitchen.getHost()));

        // Opens the full player. The fragment tagged "sliding up" holds its views, and it is read
        // only after the idle and wait.
        activity.showPlayView(true);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2100);
        android.support.v4.app.Fragment player = activity.getSupportFragmentManager().findFragmentByTag("sliding up");
        final View pv = player.getView();
        pv.findViewById(R.id.vsong_play).performClick();
        assertTrue(waitFor(() -> state(garage.getHost()).equals("play")));
        Thread.sleep(2100);
        pv.findViewById(R.id.vsong_next).performClick();
        // Next on a three-track queue must move the speaker from One to Two.
        assertTrue(waitFor(() -> title(garage.getHost()).equals("Two")));
        Thread.sleep(2100);
        pv.findViewById(R.id.vsong_prev).performClick();
        assertTrue(waitFor(() -> title(garage.getHost()).equals("One")));
        // The seek bar has a maximum only once the player has read the track's duration.
        android.widget.SeekBar seek = pv.findViewById(R.id.vseek_time);
        assertTrue(idleUntil(() -> seek.getMax() > 0));
        // The check below expects progress 100 to reach the speaker as a curpos of at least 100000
        // on the 200000 track.
        seek.setProgress(100);
        // setProgress alone sends nothing. The registered listener's stop-tracking call, as a
        // lifted finger would make it, is what triggers the seek.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(waitFor(() -> Integer.parseInt(new JSONObject(command(garage.getHost(), "getPlayerStatus")).getString("curpos")) >= 100000));
    }


    static int playerInt(String host, String key) throws Exception {
        // getPlayerStatus gives numbers as strings, so the field is read with getString and
        // parsed.
        return Integer.parseInt(new JSONObject(command(host, "getPlayerStatus")).getString(key));
    }

    /** The app started, the named speaker chosen in the list and the full player shown. */
    View playerOf(final MusicContentPagersActivity activity, String name) throws Exception {
        final ListView list = activity.findViewById(R.id.vdslv);
        // Waits for the named row, taps it, then waits until the app has taken that speaker as
        // current.
        assertTrue(idleUntil(() -> row(list, name) != null));
        row(list, name).findViewById(R.id.vsong_album).performClick();
        assertTrue(idleUntil(() -> WAApplication.instance.currentDevice != null && name.equals(WAApplication.instance.currentDevice.name)));
        // The player is shown only after the current device is set.
        activity.showPlayView(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled on both sides of a 2.1 s wait, so work posted during the wait also
        // runs before the player's view is returned.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("sliding up").getView();
    }

    @Test
    public void repeatAndShuffleCycleOnTheSpeaker() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        plays(kitchen.getHost(), "One|A", "Two|B");
        View pv = playerOf(start(), "Kitchen");
        // Each tap on vsong_mode must move the speaker's loop value to the next entry: 1, then 4,
        // then 0. Each wait must succeed before the next tap.
        int[] repeat = {1, 4, 0};
        for (final int mode : repeat) {
            pv.findViewById(R.id.vsong_mode).performClick();
            assertTrue("repeat " + mode, waitFor(() -> playerInt(kitchen.getHost(), "loop") == mode));
        }
        // Taps on vsong_more must then move the same loop value to 2 and then to 4.
        int[] shuffle = {2, 4};
        for (final int mode : shuffle) {
            pv.findViewById(R.id.vsong_more).performClick();
            assertTrue("shuffle " + mode, waitFor(() -> playerInt(kitchen.getHost(), "loop") == mode));
        }
    }

    @Test
    public void volumeAndMuteReachTheSpeakerAndItsRoom() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final StandInSpeaker bath = speaker("Bath");
        plays(kitchen.getHost(), "One|A");
        join(bath.getHost(), kitchen.getHost());
        // Level 30 is set before the app starts, so the volume bar must first show what the
        // speaker reports.
        command(kitchen.getHost(), "setPlayerCmd:vol:30");
        View pv = playerOf(start(), "Kitchen");
        android.widget.SeekBar volume = pv.findViewById(R.id.vseek_vol);
        assertTrue(idleUntil(() -> volume.getProgress() == 30));
        volume.setProgress(60);
        // setProgress only moves the bar; the listener's stop-tracking call is what sends the
        // level.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // Bath is Kitchen's slave, so one change on Kitchen's player must bring both speakers to
        // 60.
        assertTrue(waitFor(() -> kitchen.getVolume() == 60 && bath.getVolume() == 60));
        // The pause and idle let the app settle on 60 before the mute tap. The unmute below must
        // return to that level.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // muted: the speaker at 0, and the bar with it
        pv.findViewById(R.id.vvolume_bar).performClick();
        // The same vvolume_bar view mutes on this tap and unmutes on the next.
        assertTrue(waitFor(() -> kitchen.getVolume() == 0 && volume.getProgress() == 0));
        // unmuted: back to the level before the mute, not the one the player opened with
        pv.findViewById(R.id.vvolume_bar).performClick();
        assertTrue(waitFor(() -> kitchen.getVolume() == 60 && volume.getProgress() == 60));
    }


    @Test
    public void groupVolumeDialogMovesEveryMemberOfTheRoom() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final StandInSpeaker bath = speaker("Bath");
        join(bath.getHost(), kitchen.getHost());
        // The two speakers start at different levels, so the result shows whether each moved by
        // the same step.
        command(kitchen.getHost(), "setPlayerCmd:vol:30");
        command(bath.getHost(), "setPlayerCmd:vol:40");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        // Bath must be listed as a slave, so Kitchen is a room with two members before its volume
        // button is tapped.
        assertTrue(idleUntil(() -> rows(list).contains("slave:Bath") && row(list, "Kitchen") != null));
        // The volume view in the master's row opens the group dialog, which ShadowDialog then
        // gives back as the latest dialog.
        row(list, "Kitchen").findViewById(R.id.vdevive_volumn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        android.widget.SeekBar group = dialog.findViewById(R.id.vdevice_select_volseeker);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(group).getOnSeekBarChangeListener();
        // The bar starts tracking at 35 and changes to 45, a move of +10. The speakers must end at
        // 30 + 10 = 40 and 40 + 10 = 50: each shifted by the same amount, not both set to 45.
        group.setProgress(35);
        l.onStartTrackingTouch(group);
        group.setProgress(45);
        l.onProgressChanged(group, 45, true);
        l.onStopTrackingTouch(group);
        // Both levels must be reached together.
        assertTrue(waitFor(() -> kitchen.getVolume() == 40 && bath.getVolume() == 50));
    }


    /** Long press on the row of speaker from, move onto the row at index to of the list, let go. */
    static void drag(ListView list, String from, int toIndex) throws Exception {
        // Drag with nothing checked while the row is held.
        drag(list, from, toIndex, null);
    }

    /** As drag; over tells what the dragged row shows while it is held over the row at toIndex. */
    static void drag(ListView list, String from, int toIndex, java.util.function.Consumer<View> over) throws Exception {
        View a = row(list, from);
        // toIndex is an adapter position. Subtracting the first visible position gives the child
        // index, so the target row must be on screen.
        View b = list.getChildAt(toIndex - list.getFirstVisiblePosition());
        // All events use the dragged row's horizontal middle; only y changes.
        float x = a.getWidth() / 2f;
        float y0 = a.getTop() + a.getHeight() / 2f;
        float y1 = b.getTop() + b.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // The down lands on the centre of the dragged row.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y0, 0));
        // 800 ms of looper time with no move after the down is what makes this a long press.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        // Two moves, halfway and then onto the target row's centre, spread in event time after the
        // long press.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 950, android.view.MotionEvent.ACTION_MOVE, x, y1, 0));
        // over is called while the row is still held, before the up, so it sees what the row shows
        // over the target.
        if (over != null) {
            over.accept(a);
        }
        // The finger lifts on the target row, which is where the drop takes effect.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, y1, 0));
    }

    static boolean slaveOf(String masterHost, String name) throws Exception {
        // A plain text match of "name":"<name>" in the master's slave-list JSON, so it needs that
        // JSON written without spaces around the colon.
        return command(masterHost, "multiroom:getSlaveList").contains("\"name\":\"" + name + "\"");
    }

    @Test
    public void draggingASpeakerOntoAnotherJoinsItsRoomAndOntoTheReleaseRowLeavesIt() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final StandInSpeaker garage = speaker("Garage");
        MusicContentPagersActivity activity = start();
        // isApMode is set after start(), before any drag. In this mode, dropping onto another
        // speaker joins its room; the router-mode test below does not set it.
        WAApplication.instance.isApMode = true;
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> rows(list).containsAll(java.util.Arrays.asList("master:Kitchen", "master:Garage"))));
        // while it is held over Kitchen, Garage's row tells what letting go does
        drag(list, "Garage", rows(list).indexOf("master:Kitchen"), row -> assertEquals(
                java.util.Arrays.asList("Release to play in sync with Kitchen"), shown(row)));
        // The master's own slave list must name Garage, not just the app's list.
        assertTrue(waitFor(() -> slaveOf(kitchen.getHost(), "Garage")));
        // Garage must then be listed directly under Kitchen as its slave; the message gives the
        // rows if the wait runs out.
        assertTrue(rows(list).toString(), idleUntil(() -> rows(list).indexOf("slave:Garage") == rows(list).indexOf("master:Kitchen") + 1));

        // end release:split_region is how the release row appears in rows(), so its index is the
        // drop target.
        drag(list, "Garage", rows(list).indexOf("end release:split_region"), row -> assertEquals(
                java.util.Arrays.asList("Drag and drop to enter single-room mode"), shown(row)));
        // Garage must be gone from Kitchen's slave list.
        assertTrue(waitFor(() -> !slaveOf(kitchen.getHost(), "Garage")));
        // the list shows the two rooms again, each speaker once, as soon as Garage answers on its own
        String left = activityString(R.string.devicelist_Single_room_mode_successful);
        // All conditions must hold at once: the success toast, Kitchen still listed as a master,
        // Garage listed exactly once and as a master, and no stale slave row. The wait is 15 s.
        assertTrue(rows(list).toString(), idleUntil(() -> left.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                && rows(list).contains("master:Kitchen") && java.util.Collections.frequency(rows(list), "master:Garage") == 1
                && !rows(list).contains("slave:Garage"), 15000));
    }


    @Test
    public void playAllAndPauseAllReachEverySpeaker() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final StandInSpeaker garage = speaker("Garage");
        plays(kitchen.getHost(), "One|A");
        plays(garage.getHost(), "Two|B");
        // Both speakers are paused first, so the first tap on vpauseall must start both.
        command(kitchen.getHost(), "setPlayerCmd:pause");
        command(garage.getHost(), "setPlayerCmd:pause");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> rows(list).containsAll(java.util.Arrays.asList("master:Kitchen", "master:Garage"))));
        // a speaker chosen in the list: the list forgets its own choice, the app keeps it as its current speaker
        row(list, "Kitchen").findViewById(R.id.vsong_album).performClick();
        assertTrue(idleUntil(() -> WAApplication.instance.currentDevice != null && !com.galsaza.model.store.CurrentDeviceStore.getInstance().hasCurrent()));
        // The same button toggles: the first tap plays all speakers, the second pauses all.
        activity.findViewById(R.id.vpauseall).performClick();
        assertTrue(waitFor(() -> state(kitchen.getHost()).equals("play") && state(garage.getHost()).equals("play")));
        activity.findViewById(R.id.vpauseall).performClick();
        // Both speakers must be reported paused before the test passes.
        assertTrue(waitFor(() -> state(kitchen.getHost()).equals("pause") && state(garage.getHost()).equals("pause")));
    }

    @Test
    public void thePlayAllButtonNamesWhatATapDoes() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        plays(kitchen.getHost(), "One|A");
        command(kitchen.getHost(), "setPlayerCmd:pause");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        final android.widget.TextView button = activity.findViewById(R.id.vpauseall);
        assertTrue(idleUntil(() -> rows(list).contains("master:Kitchen")));
        // With the only speaker paused, the label before any tap offers to play all.
        assertEquals(activityString(R.string.txt_play_all), button.getText().toString());
        button.performClick();
        // After the tap, the speaker must play and the label must change to pause all.
        assertTrue(waitFor(() -> state(kitchen.getHost()).equals("play") && activityString(R.string.txt_pause_all).equals(button.getText().toString())));
    }


    @Test
    public void nowPlayingQueueIsShownAndATapPlaysThatTrack() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        plays(kitchen.getHost(), "One|A", "Two|B", "Three|C");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> row(list, "Kitchen") != null));
        row(list, "Kitchen").findViewById(R.id.vsong_album).performClick();
        assertTrue(idleUntil(() -> WAApplication.instance.currentDevice != null && "Kitchen".equals(WAApplication.instance.currentDevice.name)));
        // Over 2 s pass after choosing the speaker before the pages are switched.
        Thread.sleep(2100);
        // Hides the player and moves to the middle page, where R.id.vfrag holds the queue page.
        activity.showPlayView(false);
        activity.showMiddlePage(false);
        // The cast requires the fragment in vfrag to be a PlayQueueFragment at this point.
        final PlayQueueFragment queue = (PlayQueueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
        final ListView songs = queue.getView().findViewById(R.id.vlist);
        // The page loads the queue each time it comes into view (at most every 2 s).
        boolean listed = false;
        // At most three visits, leaving to the device home and coming back. Each visit waits up to
        // 20 s, and the loop stops at the first one that lists all three titles.
        for (int i = 0; i < 3 && !listed; i++) {
            activity.showDeviceHome(false);
            activity.showMiddlePage(false);
            listed = idleUntil(() -> shown(songs).containsAll(java.util.Arrays.asList("One", "Two", "Three")));
        }
        assertTrue(listed);
        View one = row(songs, "One");
        // Both text views of a row must have been given a width by layout, not merely hold text.
        assertTrue(one.findViewById(R.id.vsong_name).getWidth() > 0 && one.findViewById(R.id.vsinger_name).getWidth() > 0);
        // Tapping the row of Three must make the speaker play that track.
        row(songs, "Three").performClick();
        assertTrue(waitFor(() -> title(kitchen.getHost()).equals("Three")));
    }


    static int queueLength(String host) throws Exception {
        // The number of tracks in the speaker's current queue, from BrowseQueue.
        return new JSONObject(command(host, "BrowseQueue:CurrentQueue")).getJSONArray("tracks").length();
    }

    @Test
    public void queueActivityPlaysATappedTrackAndDeletesASwipedOne() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        plays(kitchen.getHost(), "One|A", "Two|B", "Three|C");
        MusicContentPagersActivity activity = start();
        View pv = playerOf(activity, "Kitchen");
        // Under Robolectric the tap only records the intent. The test checks its target and builds
        // the activity from it itself.
        pv.findViewById(R.id.vsong_list).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.galsaza.view.pagesmsccenter.CurrPlayListActivity.class.getName(), open.getComponent().getClassName());

        // swipeStyle is static, so it is set before the queue activity is built and reset in
        // finally, even if an assertion fails, to keep the default for later tests.
        app.core.AppFlags.swipeStyle = true;
        try {
            org.robolectric.android.controller.ActivityController<com.galsaza.view.pagesmsccenter.CurrPlayListActivity> first =
                    Robolectric.buildActivity(com.galsaza.view.pagesmsccenter.CurrPlayListActivity.class, open).setup();
            android.app.Activity queue = first.get();
            final ListView songs = queue.findViewById(R.id.vlist);
            assertTrue(idleUntil(() -> shown(songs).containsAll(java.util.Arrays.asList("One", "Two", "Three"))));
            // The child index of the row of Three, or -1 when it is not shown. Adding the first
            // visible position gives the adapter position that performItemClick needs.
            int three = shown(songs).indexOf("Three") >= 0 ? songs.indexOfChild(row(songs, "Three")) : -1;
            songs.performItemClick(row(songs, "Three"), songs.getFirstVisiblePosition() + three, 0);
            assertTrue(waitFor(() -> title(kitchen.getHost()).equals("Three")));

            // The first queue activity is taken fully down before a second is built from the same
            // intent, so the delete is tried on a fresh page.
            first.pause().stop().destroy();
            org.robolectric.android.controller.ActivityController<com.galsaza.view.pagesmsccenter.CurrPlayListActivity> second =
                    Robolectric.buildActivity(com.galsaza.view.pagesmsccenter.CurrPlayListActivity.class, open).setup();
            queue = second.get();
            final ListView again = queue.findViewById(R.id.vlist);
            assertTrue(idleUntil(() -> row(again, "One") != null));
            // The row count before the delete. The page must end with exactly one row fewer.
            final int rows = again.getAdapter().getCount();
            // The delete view inside the row of One. The speaker's queue must then drop from 3
            // tracks to 2.
            row(again, "One").findViewById(R.id.vpreset_bottom_delete).performClick();
            assertTrue(waitFor(() -> queueLength(kitchen.getHost()) == 2));
            // the page takes the row out once the speaker's answer is back
            assertTrue(idleUntil(() -> again.getAdapter().getCount() == rows - 1));
            second.pause().stop().destroy();
        } finally {
            app.core.AppFlags.swipeStyle = false;
        }
    }


    static View withText(View v, String text) {
        // Depth first in child order; returns the first TextView whose text equals text exactly,
        // or null if there is none.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void heartAddsAndRemovesThePlayingTrackInTheLocalFavourites() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        plays(kitchen.getHost(), "One|A");
        View pv = playerOf(start(), "Kitchen");
        // The track must be known to the app before its heart is tapped; the same albumInfo object
        // is then used for both checks.
        assertTrue(idleUntil(() -> "One".equals(WAApplication.instance.currentDevice.playStatus.albumInfo.title)));
        final com.galsaza.model.AlbumInfo track = WAApplication.instance.currentDevice.playStatus.albumInfo;
        // A separate PlaylistDao read after each tap; the test relies on it seeing what the app's
        // tap wrote.
        final com.galsaza.api.PlaylistDao favourites = new com.galsaza.api.PlaylistDao();
        pv.findViewById(R.id.vfavorite).performClick();
        // Checked right after the click, without idling, so adding must complete within the click
        // itself.
        assertTrue(favourites.isFavorite(track));

        // Removing asks first: after an idle, the latest dialog's button with the global_confirm
        // text is clicked.
        pv.findViewById(R.id.vfavorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        withText(confirm.getWindow().getDecorView(), activityString(R.string.global_confirm)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirm and an idle, the track must no longer be a favourite.
        assertTrue(!favourites.isFavorite(track));
    }

    @Test
    public void heartAddsAndRemovesThePlayingVtunerStationAtTheService() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final standin.cloud.VtunerHandler vtuner = new standin.cloud.VtunerHandler();
        // A local server answers under /vtuner. Its address goes into the system property set
        // below, and its handler keeps the favourites it receives, keyed by MAC.
        standin.cloud.StandInCloud cloud = new standin.cloud.StandInCloud().with("/vtuner", vtuner).start();
        System.setProperty("vtuner.host", cloud.url("/vtuner"));
        try {
            // The play address carries StationId=12, which the player must turn into songId 12.
            playsFrom(kitchen.getHost(), "vTuner", "Harbour Jazz|vTuner|http://127.0.0.1/play?StationId=12");
            View pv = playerOf(start(), "Kitchen");
            final android.widget.ImageView heart = pv.findViewById(R.id.vfavorite);
            // The MAC under which the service must record this speaker's favourites.
            final String mac = WAApplication.instance.currentDevice.status.mac;
            // the heart names the station the player read last
            assertTrue(idleUntil(() -> WAApplication.instance.currentDevice.playStatus.albumInfo.songId == 12));
            heart.performClick();
            // Adding must leave exactly [12] for this MAC, show the success toast and switch the
            // heart to icon_favorite_p, all at once.
            assertTrue(idleUntil(() -> java.util.Arrays.asList(12L).equals(vtuner.favourites.get(mac))
                    && activityString(R.string.collect_msc_ok).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                    && shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.icon_favorite_p));

            heart.performClick();
            // Removal first waits until the latest dialog exists and has a confirm button.
            assertTrue(idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && withText(
                    org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), activityString(R.string.global_confirm)) != null));
            withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), activityString(R.string.global_confirm)).performClick();
            // The MAC's list must then be empty and the heart back to icon_favorite_f.
            assertTrue(idleUntil(() -> vtuner.favourites.get(mac).isEmpty() && shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.icon_favorite_f));
        } finally {
            // The property and the server are cleared even when an assertion fails.
            System.clearProperty("vtuner.host");
            cloud.stop();
        }
    }

    static String activityString(int id) {
        // Strings come from the application context, so they match what the app itself shows.
        return WAApplication.instance.getString(id);
    }


    @Test
    public void thePlayingListIsSavedIntoAPresetSlotOfTheSpeaker() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> row(list, "Kitchen") != null));
        row(list, "Kitchen").findViewById(R.id.vsong_album).performClick();
        assertTrue(idleUntil(() -> WAApplication.instance.currentDevice != null));
        // Hides the player and moves to the middle page, where the playlist page is put into
        // R.id.vfrag.
        activity.showPlayView(false);
        activity.showMiddlePage(false);

        // The album name Road Trip is what the speaker's preset must contain after saving.
        com.galsaza.model.AlbumInfo album = new com.galsaza.model.AlbumInfo();
        album.album = "Road Trip";
        // Built here and placed by FragmentUtils, with the album set as its source item before it
        // is shown.
        final PlaylistFragment page = new PlaylistFragment();
        page.setSourceItem(album, true, "");
        FragmentUtils.replaceFragment(activity, R.id.vfrag, page, true);
        shadowOf(Looper.getMainLooper()).idle();
        List<com.galsaza.model.AlbumInfo> songs = new ArrayList<com.galsaza.model.AlbumInfo>();
        for (String t : new String[]{"One", "Two"}) {
            com.galsaza.model.AlbumInfo song = new com.galsaza.model.AlbumInfo();
            song.title = t;
            song.album = "Road Trip";
            songs.add(song);
        }
        // The songs are given straight to the page rather than loaded, and an idle lets the page
        // show them.
        page.updateSongs(songs);
        shadowOf(Looper.getMainLooper()).idle();
        page.getView().findViewById(R.id.vpreset).performClick();

        // presetPopup is a private field declared in PresetPageFragment, and f.get(page) works
        // only because the page is an instance of that class. Reflection gives the popup that the
        // preset click shows.
        java.lang.reflect.Field f = PresetPageFragment.class.getDeclaredField("presetPopup");
        f.setAccessible(true);
        final android.widget.PopupWindow popup = (android.widget.PopupWindow) f.get(page);
        assertTrue(idleUntil(() -> popup.isShowing()));
        ListView slots = (ListView) popup.getContentView();
        // More than one entry must be listed before the one at position 1 is clicked.
        assertTrue(idleUntil(() -> slots.getAdapter().getCount() > 1));
        slots.performItemClick(slots.getChildAt(1), 1, 1);
        // The speaker's key mapping must then mention the album name.
        assertTrue(waitFor(() -> command(kitchen.getHost(), "GetKeyMapping").contains("Road Trip")));
    }

    @Test
    public void theNowPlayingQueueIsSavedIntoAPresetSlotUnderTheQueuesName() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        // The first track has a picture address, which the saved preset must keep; the second uses
        // the default address and no picture.
        playsFrom(kitchen.getHost(), "Spotify", "One|A|http://127.0.0.1/One.mp3|http://127.0.0.1/One.jpg", "Two|B");
        MusicContentPagersActivity activity = start();
        playerOf(activity, "Kitchen").findViewById(R.id.vsong_list).performClick();
        android.app.Activity queue = Robolectric.buildActivity(com.galsaza.view.pagesmsccenter.CurrPlayListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The queue page's vmore view becomes visible only once the page is ready to save.
        assertTrue(idleUntil(() -> queue.findViewById(R.id.vmore).getVisibility() == View.VISIBLE));
        queue.findViewById(R.id.vmore).performClick();
        final org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        assertTrue(idleUntil(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing()));
        // The slot list is the third child of the popup's content view.
        final ListView slots = (ListView) ((android.view.ViewGroup) app.getLatestPopupWindow().getContentView()).getChildAt(2);
        // The slot rows must be laid out before position 1 is clicked.
        assertTrue(idleUntil(() -> slots.getChildCount() > 1));
        slots.performItemClick(slots.getChildAt(1), 1, 1);
        // The stored name starts with TestList_#~; only that start is matched, since the rest is
        // not fixed here.
        assertTrue(waitFor(() -> command(kitchen.getHost(), "GetKeyMapping").contains("\"name\":\"TestList_#~")));
        // the preset keeps the picture of what plays
        assertEquals("http://127.0.0.1/One.jpg", new JSONObject(command(kitchen.getHost(), "GetKeyMapping")).getJSONArray("preset_list").getJSONObject(0).getString("picurl"));
        // the slot shows the name without the suffix that keeps it unique
        assertTrue(idleUntil(() -> "TestList".equals(((android.widget.TextView) slots.getAdapter().getView(1, null, slots).findViewById(R.id.vpreset_name)).getText().toString())));
    }


    /** The view has room within the window. */
    static boolean onScreen(android.app.Activity activity, View v) {
        // True when the view has a height and its bottom edge, in window coordinates, is within
        // the decor view's height. A top of 700 plus a height of 60 in an 800 px window gives 760
        // ≤ 800. Only the vertical extent is checked.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return v.getHeight() > 0 && at[1] + v.getHeight() <= activity.getWindow().getDecorView().getHeight();
    }

    @Test
    public void iHeartAndAlexaTracksGetTheirOwnPlayerViews() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        // A single track whose address is a live-station path; with this source the full player
        // must switch to its own view.
        playsFrom(kitchen.getHost(), "iHeartRadio", "Z100|DJ|http://127.0.0.1/api/v2/content/liveStations/1469");
        final MusicContentPagersActivity activity = start();
        playerOf(activity, "Kitchen");
        // Waits for the tagged fragment to become that view, since the swap follows the player's
        // status read.
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof com.galsaza.view.pagesmsccenter.IHeartRadioPlayView));
        // the station's name shows within the screen
        final View name = activity.getSupportFragmentManager().findFragmentByTag("sliding up").getView().findViewById(R.id.vsong_name);
        // The name field must show the track title, and it must fit within the window.
        assertTrue(idleUntil(() -> "Z100".equals(((android.widget.TextView) name).getText().toString())));
        assertTrue(onScreen(activity, name));
        // a live station is never paused: the mini bar's play button stops it
        activity.findViewById(R.id.vfooter).findViewById(R.id.vsong_play).performClick();
        assertTrue(waitFor(() -> state(kitchen.getHost()).equals("stop")));
        // another source returns to the normal player page
        playsFrom(kitchen.getHost(), "Douban", "Song|Band");
        // Each playsFrom replaces the queue and its source, and the fragment under the "sliding
        // up" tag must follow.
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof com.galsaza.view.pagesmsccenter.PlayControlFragment2));

        playsFrom(kitchen.getHost(), "Alexa", "Answer|Alexa");
        // A third source must bring a third player view under the same tag.
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof com.galsaza.view.pagesmsccenter.AlexaPlayView));
        // the Alexa view shows what plays: the title, the artist and the radio
        final View alexa = activity.getSupportFragmentManager().findFragmentByTag("sliding up").getView();
        assertTrue(idleUntil(() -> "Answer".equals(((android.widget.TextView) alexa.findViewById(R.id.vsong_name)).getText().toString())
                && "Alexa".equals(((android.widget.TextView) alexa.findViewById(R.id.vsinger_name)).getText().toString())
                && "Album".equals(((android.widget.TextView) alexa.findViewById(R.id.vradio_name)).getText().toString())));
        assertTrue(onScreen(activity, alexa.findViewById(R.id.vsong_name)) && onScreen(activity, alexa.findViewById(R.id.vradio_name)));
        // and its buttons within it: play, next, back and the volume slider
        assertTrue(onScreen(activity, alexa.findViewById(R.id.vsong_play)) && onScreen(activity, alexa.findViewById(R.id.vsong_next)) && onScreen(activity, alexa.findViewById(R.id.vbtn_back)) && onScreen(activity, alexa.findViewById(R.id.vseek_vol)));
        // The three control views are held once and read again after each change from the speaker.
        final View play = alexa.findViewById(R.id.vsong_play), next = alexa.findViewById(R.id.vsong_next), prev = alexa.findViewById(R.id.vsong_prev);
        // with one track the speaker allows play only; a track added after it allows next while the track stays
        assertTrue(idleUntil(() -> play.isEnabled() && !next.isEnabled() && next.getVisibility() == View.INVISIBLE));
        // The appended track, Echo, goes into TestList hex-encoded and is the track that next must
        // reach.
        command(kitchen.getHost(), "AppendTracksInQueue:TestList:1:" + hex(new JSONArray().put(new JSONObject().put("title", "Echo").put("artist", "Alexa").put("album", "Album").put("playUri", "http://127.0.0.1/Echo.mp3").put("duration", 200000)).toString()));
        // the buttons the speaker allows take a tap: play and next on the first track, previous on the second
        assertTrue(idleUntil(() -> play.isEnabled() && next.isEnabled() && !prev.isEnabled()));
        // Playing on the first track, a tap on play must pause the speaker.
        play.performClick();
        assertTrue(waitFor(() -> state(kitchen.getHost()).equals("pause")));
        next.performClick();
        // Next must move the speaker to Echo.
        assertTrue(waitFor(() -> title(kitchen.getHost()).equals("Echo")));
        // On Echo, the second and last track, the flags flip: previous enabled, next disabled.
        assertTrue(idleUntil(() -> prev.isEnabled() && !next.isEnabled()));
        prev.performClick();
        assertTrue(waitFor(() -> title(kitchen.getHost()).equals("Answer")));
        // An empty source must bring back the normal player view.
        playsFrom(kitchen.getHost(), "", "Song|Band");
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof com.galsaza.view.pagesmsccenter.PlayControlFragment2));
    }

    @Test
    public void anIHeartStationsFavouriteIsNotAskedForAgainAndAgainWhenTheSpeakerCannotTellItsAccount() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        JSONObject station = new JSONObject().put("title", "Z100").put("artist", "DJ").put("album", "Album").put("playUri", "http://127.0.0.1/api/v2/content/liveStations/1469").put("duration", 200000);
        // The queue is built by hand because playsFrom has no medium field, and this one carries
        // STATION-NETWORK with the source.
        command(kitchen.getHost(), "CreateQueue:" + hex(new JSONObject().put("name", "TestList").put("source", "iHeartRadio").put("medium", "STATION-NETWORK").put("tracks", new JSONArray().put(station)).toString()));
        command(kitchen.getHost(), "PlayQueueWithIndex:TestList:0");
        // in front of the speaker: every command passes but the ask of its iHeartRadio account, which fails
        final java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below for the hosts entry.
        com.sun.net.httpserver.HttpServer front = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            // The raw query is command=…, and everything after that prefix is forwarded to the
            // real speaker.
            String query = ex.getRequestURI().getRawQuery();
            String answer = "<html>unexpected</html>";
            // Each account request is counted and answered with the HTML body rather than the
            // speaker's reply, so the app's request fails.
            if (query.contains("getUserInfo")) {
                asked.incrementAndGet();
            } else {
                try {
                    answer = command(kitchen.getHost(), query.substring("command=".length()));
                } catch (Exception e) {
                    answer = "Failed";
                }
            }
            // Every request, forwarded or counted, is answered with status 200 and the chosen
            // body.
            byte[] body = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        front.start();
        // Replaces the first host, which is Kitchen's own, so the app reaches the speaker only
        // through this server.
        hosts.set(0, "127.0.0.1:" + front.getAddress().getPort());
        try {
            final MusicContentPagersActivity activity = start();
            playerOf(activity, "Kitchen");
            assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof com.galsaza.view.pagesmsccenter.IHeartRadioPlayView));
            // the player asks once a status comes, about once a second, not again at once after each failure
            int before = asked.get();
            // A wait that never succeeds, used only to let 3 s pass with the looper running.
            idleUntil(() -> false, 3000);
            // Fewer than 10 requests in those 3 s; the message gives the count if there are more.
            assertTrue(asked.get() - before + " asks in 3 s", asked.get() - before < 10);
        } finally {
            front.stop(0);
        }
    }

    @Test
    public void inRouterModeASlaveIsMaskedOntoTheReleaseRowAndUnmaskedOntoItsMaster() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        final StandInSpeaker bath = speaker("Bath");
        join(bath.getHost(), kitchen.getHost());
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> rows(list).contains("slave:Bath")));
        // Dropping the slave on the release row must set its mask to 1 in the master's slave list,
        // where it stays listed.
        drag(list, "Bath", rows(list).indexOf("end release:split_region"));
        assertTrue(waitFor(() -> command(kitchen.getHost(), "multiroom:getSlaveList").contains("\"mask\":\"1\"")));
        // Bath's row must be shown again before it is dragged a second time.
        assertTrue(idleUntil(() -> row(list, "Bath") != null));
        Thread.sleep(2100);
        // Dropped onto its master's row, the mask must go back to 0.
        drag(list, "Bath", rows(list).indexOf("master:Kitchen"));
        assertTrue(waitFor(() -> command(kitchen.getHost(), "multiroom:getSlaveList").contains("\"mask\":\"0\"")));
    }

    @Test
    public void refreshRebuildsTheListAndTheSlotsOfASpeakerAreShown() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> rows(list).contains("master:Kitchen")));
        // The speaker is renamed only on its own side; the app can learn the new name only through
        // the refresh.
        command(kitchen.getHost(), "setDeviceName:Pantry");
        // vmore starts the refresh, and 5.1 s of looper time runs any delayed work it posts.
        activity.findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5100));
        assertTrue(idleUntil(() -> rows(list).contains("master:Pantry")));

        shadowOf(Looper.getMainLooper()).idle();
        // The row's child index is its adapter position minus the first visible one. Its
        // vdev_fav_list view opens the speaker's slots.
        list.getChildAt(rows(list).indexOf("master:Pantry") - list.getFirstVisiblePosition()).findViewById(R.id.vdev_fav_list).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The started intent is checked, then the activity is built from it by hand.
        assertEquals(com.galsaza.view.pagesdevcenter.DeviceContentActivity.class.getName(), open.getComponent().getClassName());
        android.app.Activity slots = Robolectric.buildActivity(com.galsaza.view.pagesdevcenter.DeviceContentActivity.class, open).setup().get();
        final ListView slotList = slots.findViewById(R.id.vlist);
        // Slot "1" must be shown, so the slots have been read from the speaker.
        assertTrue(idleUntil(() -> slotList.getAdapter().getCount() > 0 && shown(slotList).contains("1")));
        // the slot names are drawn black: the page is light
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) ((View) slotList.getParent()).getBackground()).getColor()) - android.graphics.Color.luminance(((android.widget.TextView) slotList.getChildAt(0).findViewById(R.id.vpreset_title)).getCurrentTextColor()) > 0.5);
    }

    @Test
    public void theUpdateBadgeOfASpeakerTheSearchHasJustDroppedOffersNothing() throws Exception {
        final StandInSpeaker kitchen = speaker("Kitchen");
        // A firmware version is offered, so the row must show the update badge.
        kitchen.offerFirmware("4.2.9000");
        MusicContentPagersActivity activity = start();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(idleUntil(() -> row(list, "Kitchen") != null && row(list, "Kitchen").findViewById(R.id.vdev_update_new).getVisibility() == View.VISIBLE));
        // The badge view is kept so it can be tapped after the speaker has gone.
        View badge = row(list, "Kitchen").findViewById(R.id.vdev_update_new);
        // the speaker leaves the network; its row is still shown when the badge is tapped
        kitchen.stop();
        long end = System.currentTimeMillis() + 20000;
        while (com.galsaza.service.DeviceManager2.getInstance().getDevice(kitchen.uuid) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        badge.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog of any kind may appear.
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void withNoSpeakerTheAddSpeakerScreenOpens() throws Exception {
        // No speaker is started, so the hosts property is set to the empty string.
        MusicContentPagersActivity activity = start();
        final org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        Intent next = null;
        // Up to 30 s, longer than the other waits, polling the looper for the first activity the
        // main screen starts.
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadow.getNextStartedActivity();
            Thread.sleep(100);
        }
        assertNotNull(next);
        // The activity started must be LinkDeviceAddActivity.
        assertEquals(LinkDeviceAddActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("home oncreated", next.getStringExtra("LinkLoader"));
    }
}
