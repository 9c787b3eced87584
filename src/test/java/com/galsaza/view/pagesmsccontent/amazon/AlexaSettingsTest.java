/*
 * Checks AlexaSettingsActivity against a StandInSpeaker named Den, which is started and made the
 * app's current device before each test and stopped after it. The test sets the language on the
 * speaker, opens the page for that speaker's ip and waits for the page to show what the speaker
 * reports. It then toggles the request sound and polls the speaker until each change lands.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.language.LanguageInfo;
import com.galsaza.testing.SpeakerSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/**
 * Alexa settings of a speaker: its Alexa language and its request sound, read from the speaker,
 * and the sound switched on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSettingsTest {
    private StandInSpeaker speaker;
    private DeviceInfo device;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Den");
        device = SpeakerSetup.find("Den", speaker);
        WAApplication.instance.currentDevice = device;
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    @Test
    public void languageAndRequestSoundFromTheSpeaker() throws Exception {
        // The language is set on the speaker before the page opens, so the page can only show it
        // by reading it back.
        SpeakerSetup.ask(speaker, "alexaSetLanguage:de-DE");
        Intent intent = new Intent(WAApplication.instance, AlexaSettingsActivity.class).putExtra("ip", device.ip);
        AlexaSettingsActivity activity = Robolectric.buildActivity(AlexaSettingsActivity.class, intent).setup().get();
        final TextView language = activity.findViewById(R.id.curr_lan);
        final View sound = activity.findViewById(R.id.rl_sound);
        // Polls until the language text is filled and the sound row is visible, since both come
        // from the speaker's reply.
        SpeakerSetup.waitUntil(() -> language.getText().length() > 0 && sound.getVisibility() == View.VISIBLE);
        assertEquals(LanguageInfo.displayNameFor("de-DE"), language.getText().toString());
        assertTrue(activity.findViewById(R.id.choose_lan).isEnabled());

        Button prompt = activity.findViewById(R.id.request_sound);
        assertTrue(prompt.isEnabled());
        prompt.performClick();
        // The speaker's own getAsrStatus confirms the switch first; only then is the page's
        // soundSetting checked to have followed it.
        SpeakerSetup.waitUntil(() -> new JSONObject(SpeakerSetup.ask(speaker, "getAsrStatus")).getInt("have_prompt") == 1);
        SpeakerSetup.waitUntil(() -> activity.soundSetting == 1);
        // the page keeps the speaker's answer: the next tap switches the sound off again
        prompt.performClick();
        SpeakerSetup.waitUntil(() -> new JSONObject(SpeakerSetup.ask(speaker, "getAsrStatus")).getInt("have_prompt") == 0);
    }
}
