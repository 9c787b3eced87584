package com.galsaza.view.pagesmsccontent.easylink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.galsaza.Creative.R;
import com.galsaza.service.DeviceManager2;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.speaker.StandInSpeaker;

/** What the setup tests share: a stand-in speaker the search finds, the phone's Wi-Fi, waiting. */
final class SetupFlow {

    /** A speaker the app's search reaches; with a hotspot name it is fresh out of the box. */
    static StandInSpeaker speaker(String name, String hotspot) throws Exception {
        StandInSpeaker speaker = new StandInSpeaker(name);
        if (hotspot != null) {
            speaker.setSsid(hotspot);
            speaker.setSetupMode();
        }
        String host = speaker.start();
        System.setProperty("speaker.search.hosts", host);
        System.setProperty("setup.speaker.host", host);
        DeviceManager2.getInstance().refreshDevices();
        return speaker;
    }

    static void stop(StandInSpeaker speaker) {
        if (speaker != null) {
            speaker.stop();
        }
        for (ActivityController<LinkDeviceAddActivity> screen : opened) {
            screen.pause().stop().destroy();
        }
        opened.clear();
        // a static of the add-speaker screen, set by the flow's Alexa route: a new process starts without it
        LinkDeviceAddActivity.isAlexaFlow = false;
        DeviceManager2.getInstance().stopSearch();
        org.teleal.cling.android.LinkEvents.getInstance().deleteObservers();
        System.clearProperty("speaker.search.hosts");
        System.clearProperty("setup.speaker.host");
    }

    /** The speaker's own getStatusEx answer. */
    static JSONObject status(StandInSpeaker speaker) {
        try (InputStream in = new URL("http://" + speaker.getHost() + "/httpapi.asp?command=getStatusEx").openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The phone is on that Wi-Fi network. */
    static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The user has granted the storage and location permissions the add-speaker screen asks for. */
    static LinkDeviceAddActivity open(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LinkDeviceAddActivity> screen = Robolectric.buildActivity(LinkDeviceAddActivity.class, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** The user leaves a screen open() opened. */
    static void close(LinkDeviceAddActivity activity) {
        for (ActivityController<LinkDeviceAddActivity> screen : opened) {
            if (screen.get() == activity) {
                screen.pause().stop().destroy();
                opened.remove(screen);
                return;
            }
        }
    }

    /** The add-speaker screens opened: closed in stop(), so their timers don't run into the next test. */
    private static final java.util.List<ActivityController<LinkDeviceAddActivity>> opened = new java.util.ArrayList<>();

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), LinkDeviceAddActivity.class);
    }

    static Fragment step(LinkDeviceAddActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
    }

    /**
     * Runs the main looper until the condition holds (network answers and worker threads post to it),
     * its clock moving with real time so delayed posts come due.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
