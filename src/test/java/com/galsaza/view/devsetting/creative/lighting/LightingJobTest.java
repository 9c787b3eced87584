package com.galsaza.view.devsetting.creative.lighting;

import static com.galsaza.testing.StandInSearch.top;
import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.testing.StandInSearch;
import com.galsaza.utils.LightingManager;
import com.galsaza.view.custom_view.ArchProgressBar;
import com.galsaza.view.devsetting.creative.CreativeDevSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;

/**
 * Lighting, opened from the speaker's settings: the presets, switching the light off, a preset the
 * speaker pushes, and a preset's editor with its Speed tab (drawn to target/lighting-speed.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightingJobTest {

    private StandInSpeaker speaker;
    private McuPassThrough mcu;
    private DeviceInfo device;

    @Before
    public void startSpeaker() throws Exception {
        mcu = new McuPassThrough();
        speaker = StandInSearch.creative(mcu);
        device = DeviceManager2.getInstance().getDevice(speaker.uuid);
        // The speaker chosen on the main screen.
        WAApplication.instance.currentDevice = device;
        WAApplication.instance.selectedDevice = device;
        // LightingManager keeps its presets in statics, loaded once per process; the tests share
        // one process, so this speaker's presets are loaded as a fresh start would.
        LightingManager.loadPresets();
    }

    @After
    public void stopSpeaker() throws Exception {
        StandInSearch.stop(speaker);
        mcu.stop();
    }

    @Test
    public void presetsLightAndPushedPresets() throws Exception {
        CreativeDevSettingActivity settings = Robolectric.setupActivity(CreativeDevSettingActivity.class);
        settings.findViewById(R.id.rl_lighting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View lighting = top(settings);
        ListView presets = lighting.findViewById(R.id.listview_view_lighting_main);
        assertEquals(7, presets.getAdapter().getCount());
        assertEquals("Solo Sunlight", title(presets, 0));

        int framesBefore = mcu.received.size();
        lighting.findViewById(R.id.bt_lighting_main_lighting_toggle).performClick();
        waitFor(() -> mcu.received.size() > framesBefore);
        assertFalse(LightingManager.isLightOn2());

        // The speaker's own preset 9, "Party", pushed over the MCU link.
        StringBuilder colours = new StringBuilder("ff0000ff");
        while (colours.length() < 56) {
            colours.append('0');
        }
        // The settings page takes the speaker's pushes while it is shown.
        settings.findViewById(R.id.vback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        mcu.pushLighting("920105082011" + colours + "Party\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r2");
        waitFor(() -> LightingManager.hasName("Party"));
        top(settings).findViewById(R.id.rl_lighting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = top(settings).findViewById(R.id.listview_view_lighting_main);
        assertEquals(8, again.getAdapter().getCount());
        assertEquals("Party", title(again, 7));
        assertTrue(mcu.received.size() > framesBefore);

        // The preset's editor (a tap selects it and lights it, a second tap opens it): its Speed tab opens and draws
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        top(settings).findViewById(R.id.rb_lighting_main_speed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(settings).findViewById(R.id.arch_progress_bar_lighting_speed).isShown());
        View window = settings.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(new File("target", "lighting-speed.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void speedBarFollowsAProgressSetAfterItsFirstOne() {
        ArchProgressBar bar = new ArchProgressBar(RuntimeEnvironment.getApplication(), null);
        bar.setInitProgress(120);
        bar.setProgress(240);
        // The full 260 degree sweep.
        assertEquals(260f, bar.getCurrentAngle(), 0.01f);
    }

    private static String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_lighting_main_item_title)).getText().toString();
    }
}
