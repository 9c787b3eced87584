/*
 * Drives DoubanLoginFragment and DoubanChannelFragment through a CatalogueScreen. For each test a
 * StandInCloud serves a DoubanHandler at /douban, and that address is published in the
 * douban.api.base system property. After sign-in the tests check what the speaker plays, read its
 * queue and preset keys back through DeviceChannel.get, and in alarm mode check that the chosen
 * channel goes out through UpdateNotifier. Every idleUntil result is wrapped in assertTrue, so a
 * condition that never comes true fails the test.
 */
package com.galsaza.view.pagesmsccontent.douban;

import static com.galsaza.view.pagesmsccontent.CatalogueScreen.click;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.idleUntil;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.CatalogueScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.DoubanHandler;
import standin.cloud.StandInCloud;

/**
 * Douban FM: the speaker signs in with the account typed on the login page (the stand-in speaker
 * knows listener@example.com / douban123), then the channels are listed and one is played.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubanJobsTest {

    private CatalogueScreen screen;

    @Before
    public void start() throws Exception {
        screen = new CatalogueScreen(new StandInCloud().with("/douban", new DoubanHandler()));
        // The property is set before start() and cleared after stop(), so it holds for the whole
        // test and does not carry over into other tests.
        System.setProperty("douban.api.base", screen.cloud.url("/douban"));
        screen.start();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
        System.clearProperty("douban.api.base");
    }

    /**
     * Opens a fresh login page, fills both fields and presses confirm, then returns the fragment
     * so that a caller can check whether it is still on top.
     */
    private DoubanLoginFragment logIn(String user, String password) {
        DoubanLoginFragment login = screen.open(new DoubanLoginFragment());
        ((EditText) login.getView().findViewById(R.id.vdouban_login_edit_name)).setText(user);
        ((EditText) login.getView().findViewById(R.id.vdouban_login_edit_pwd)).setText(password);
        login.getView().findViewById(R.id.vdouban_login_confirm).performClick();
        return login;
    }

    @Test
    public void theSpeakerSignsInAChannelIsPlayedAndOneSavedAsAPreset() throws Exception {
        logIn("listener@example.com", "douban123");
        // The channel page can be on top before its view exists, so both conditions must hold
        // before the list is read.
        assertTrue(idleUntil(() -> screen.top() instanceof DoubanChannelFragment && screen.top().getView() != null));
        final DoubanChannelFragment page = (DoubanChannelFragment) screen.top();
        final ListView channels = page.getView().findViewById(R.id.vlist);
        // The listed rows are used as the failure message, showing what was there if Rock or
        // English never appears.
        assertTrue(rows(channels).toString(), idleUntil(() -> rows(channels).contains("Rock") && rows(channels).contains("English")));
        click(channels, "Rock");
        // the speaker is sent Rock's play address, which answers with Rock's tracks: the speaker queues them and plays the first
        assertTrue(screen.playing(), idleUntil(() -> "Iron Bridge".equals(com.galsaza.app.WAApplication.instance.currentDevice.playStatus.albumInfo.title)));
        // BrowseQueue:CurrentQueue is sent to the speaker's host, and its JSON reply must list
        // exactly two tracks, with Night Shift second.
        org.json.JSONArray tracks = new org.json.JSONObject(com.galsaza.service.DeviceChannel.get(screen.speaker.getHost(), "BrowseQueue:CurrentQueue"))
                .getJSONArray("tracks");
        assertEquals("Night Shift", tracks.getJSONObject(1).getString("title"));
        assertEquals(2, tracks.length());

        CatalogueScreen.rowButton(channels, "Folk", R.id.vmore).performClick();
        // presetPopup is a private field of PresetPageFragment, so it is read by reflection; the
        // wait lasts until the popup exists and its list has 6 rows.
        final java.lang.reflect.Field popup = com.galsaza.view.pagesmsccontent.PresetPageFragment.class.getDeclaredField("presetPopup");
        popup.setAccessible(true);
        assertTrue(idleUntil(() -> popup.get(page) != null && ((ListView) ((android.widget.PopupWindow) popup.get(page)).getContentView()).getCount() == 6));
        ListView slots = (ListView) ((android.widget.PopupWindow) popup.get(page)).getContentView();
        rows(slots);
        // Child 1 of the popup list is the second slot, which the speaker then reports as preset
        // number 2.
        slots.performItemClick(slots.getChildAt(1), 1, 1);
        assertTrue(idleUntil(() -> "Preset saved".equals(ShadowToast.getTextOfLatestToast())));
        // Only entry 0 of preset_list is checked: it must be number 2, named Folk, with an address
        // under the same /douban base that carries channel=8.
        org.json.JSONObject slot = new org.json.JSONObject(com.galsaza.service.DeviceChannel.get(screen.speaker.getHost(), "GetKeyMapping"))
                .getJSONArray("preset_list").getJSONObject(0);
        assertEquals(2, slot.getInt("number"));
        assertEquals("Folk", slot.getString("name"));
        assertEquals(screen.cloud.url("/douban") + "/j/app/radio/people?type=n&channel=8", slot.getString("url"));
        assertEquals("Douban", slot.getString("source"));
        // the speaker's preset key 2 plays Folk's own address, not the Rock that plays
        com.galsaza.service.DeviceChannel.get(screen.speaker.getHost(), "MCUKeyShortClick:2");
        assertTrue(screen.playing(), idleUntil(() -> "Barley Field".equals(com.galsaza.app.WAApplication.instance.currentDevice.playStatus.albumInfo.title)));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheLoginPageStays() throws Exception {
        DoubanLoginFragment login = logIn("listener@example.com", "nope");
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Wrong email address or password", ShadowToast.getTextOfLatestToast());
        // This compares references: the same login fragment instance must still be on top, so no
        // page was pushed after the refusal.
        assertTrue(screen.top() == login);
    }

    @Test
    public void inAlarmModeTheChannelIsHandedToTheAlarm() throws Exception {
        // A one-element array lets the observer lambda store the event data, because a local
        // captured by a lambda must be effectively final.
        final Object[] chosen = new Object[1];
        com.galsaza.model.event.UpdateNotifier.getInstance().addObserver((o, event) -> chosen[0] = ((com.galsaza.model.event.UpdateEvent) event).getData());
        // The alarm being edited is the current speaker's (the alarm pages set alarmDevice).
        com.galsaza.app.WAApplication.instance.alarmDevice = com.galsaza.app.WAApplication.instance.currentDevice;
        // AlarmMusicSelectActivity is built directly with MusicSourceType set to Douban, and its
        // login page is the fragment in vfrag.
        android.content.Intent intent = new android.content.Intent(screen.activity, com.galsaza.view.alarm.AlarmMusicSelectActivity.class)
                .putExtra("MusicSourceType", "Douban");
        final com.galsaza.view.alarm.AlarmMusicSelectActivity alarm = org.robolectric.Robolectric
                .buildActivity(com.galsaza.view.alarm.AlarmMusicSelectActivity.class, intent).setup().get();
        android.view.View login = alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView();
        ((EditText) login.findViewById(R.id.vdouban_login_edit_name)).setText("listener@example.com");
        ((EditText) login.findViewById(R.id.vdouban_login_edit_pwd)).setText("douban123");
        login.findViewById(R.id.vdouban_login_confirm).performClick();
        assertTrue(idleUntil(() -> alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof DoubanChannelFragment));
        final ListView channels = (ListView) alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView().findViewById(R.id.vlist);
        assertTrue(idleUntil(() -> rows(channels).contains("Folk")));
        click(channels, "Folk");
        // Picking Folk must publish an UpdateEvent whose data is a KeyValueItem labelled Folk,
        // finish the alarm activity, and leave screen.playing() equal to CurrentQueue|.
        assertTrue(idleUntil(() -> chosen[0] != null));
        assertEquals("Folk", ((com.galsaza.model.entry.KeyValueItem) chosen[0]).getLabel());
        assertTrue(alarm.isFinishing());
        assertEquals("CurrentQueue|", screen.playing());
    }
}
