package com.galsaza.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.DeviceListFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import standin.speaker.StandInSpeaker;

/**
 * Starts stand-in speakers on 127.0.0.1, points the app's speaker search at them and waits for
 * the app to list them.
 */
public class SpeakerSetup {

    public static StandInSpeaker start(String name) throws Exception {
        StandInSpeaker speaker = new StandInSpeaker(name);
        speaker.start();
        return speaker;
    }

    /**
     * Searches the given speakers the way the app does and returns the one of them listed under that
     * name (not one of a test before, which a search round still running when it stopped may list).
     */
    public static DeviceInfo find(String name, StandInSpeaker... speakers) throws Exception {
        StringBuilder hosts = new StringBuilder();
        final List<String> uuids = new java.util.ArrayList<String>();
        for (StandInSpeaker s : speakers) {
            hosts.append(s.getHost()).append(',');
            uuids.add(s.uuid);
        }
        System.setProperty("speaker.search.hosts", hosts.toString());
        DeviceManager2.getInstance().startSearch(WAApplication.instance);
        DeviceManager2.getInstance().refreshDevices();
        final String wanted = name;
        final DeviceInfo[] found = new DeviceInfo[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<DeviceInfo> list = DeviceManager2.getInstance().getDevices();
                for (DeviceInfo d : list) {
                    if (wanted.equals(d.name) && uuids.contains(d.uuid)) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    public static void stop(StandInSpeaker... speakers) {
        DeviceManager2.getInstance().stopSearch();
        for (DeviceInfo d : DeviceManager2.getInstance().getDevices()) {
            DeviceManager2.getInstance().removeDevice(d.uuid);
        }
        System.clearProperty("speaker.search.hosts");
        for (StandInSpeaker s : speakers) {
            if (s != null) {
                s.stop();
            }
        }
        forget();
    }

    /** The process outlives a test: what the last one found and showed is dropped. */
    public static void forget() {
        DeviceManager2.getInstance().stopSearch();
        for (String uuid : new java.util.ArrayList<String>(DeviceManager2.ipsByUuid.keySet())) {
            com.galsaza.service.ConnectionManager.getInstance().removeChannel(uuid);
            com.galsaza.service.DeviceManager.getInstance().removeDevice(uuid);
        }
        DeviceManager2.devicesByUuid.clear();
        DeviceManager2.ipsByUuid.clear();
        DeviceManager2.pendingDevices.clear();
        BottomPlayFragment.mainView = null;
        BottomPlayFragment.slidingLayout = null;
        BottomPlayFragment.footerView = null;
        BottomPlayFragment.isPanelCollapsed = true;
        try {
            java.lang.reflect.Field current = BottomPlayFragment.class.getDeclaredField("currentPlayFragment");
            current.setAccessible(true);
            current.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MusicContentPagersActivity.isVisible = false;
        com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig.isUpdating = false;
        DeviceListFragment.isGrouping = false;
        DeviceListFragment.isSyncMode = false;
        DeviceListFragment.isLinkMode = false;
        DeviceListFragment.isSingleRoomStarted = false;
        DeviceListFragment.isSingleRoomReady = false;
        // The pages of the last test's screen stop hearing the stores.
        com.galsaza.model.event.UpdateNotifier.getInstance().deleteObservers();
        com.galsaza.model.observer.DeviceCache.getInstance().deleteObservers();
        com.galsaza.model.store.CurrentDeviceStore.getInstance().deleteObservers();
        com.galsaza.model.state.StateNotifier.getInstance().deleteObservers();
        com.galsaza.model.notify.event.EventNotifier.getInstance().deleteObservers();
        com.galsaza.model.music.cache.MusicCacheManager.getInstance().deleteObservers();
        com.galsaza.utils.ObservableManager.getInstance().deleteObservers();
    }

    /** What the speaker answers to a command, asked directly. */
    public static String ask(StandInSpeaker speaker, String command) throws Exception {
        return DeviceChannel.get(speaker.getHost(), command);
    }

    /** The title of what the speaker plays (its player status gives it as hex of UTF-8). */
    public static String playing(StandInSpeaker speaker) throws Exception {
        String hex = new JSONObject(ask(speaker, "getPlayerStatus")).getString("Title");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, "UTF-8");
    }

    /** The views of a type inside a view tree, in layout order. */
    public static <T extends android.view.View> java.util.List<T> views(android.view.View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** Runs the main looper, its clock standing, until the condition holds; false after about 15 s. */
    public static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper, its clock going with the wall clock, until the condition holds (at most about 20 s). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        waitUntil(condition, 20);
    }

    public static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
