/*
 * Tests the ZIP code page of LinkDeviceAddActivity, which opens from the zipcode extra after
 * WAApplication's current device is set to the first device found. Each test starts a
 * StandInSpeaker named Kitchen and waits up to 10 seconds for it to be found. A saved code must
 * show again when the page reopens, and a speaker that is stopped or answers badly must bring up
 * the failure toast.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceManager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.speaker.StandInSpeaker;

/** The weather ZIP code of a speaker. */
@RunWith(RobolectricTestRunner.class)
public class EnterZipTest {
    private StandInSpeaker speaker;

    @After
    public void tearDown() {
        SetupFlow.stop(speaker);
    }

    /**
     * get(0) runs before the page opens, so at least one device must already be known; each call
     * builds a new activity.
     */
    private EditText openZipPage() throws Exception {
        WAApplication.instance.currentDevice = DeviceManager2.getInstance().getDevices().get(0);
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent().putExtra("zipcode", "zipcode"));
        return activity.findViewById(R.id.enterzip_edit);
    }

    @Test
    public void zipCodeIsSavedOnTheSpeakerAndShownNextTime() throws Exception {
        speaker = SetupFlow.speaker("Kitchen", null);
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        EditText zip = openZipPage();
        zip.setText("10115");
        ((android.view.View) zip.getParent()).findViewById(R.id.enterzip_btn).performClick();
        SetupFlow.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Zip code saved.", ShadowToast.getTextOfLatestToast());

        EditText again = openZipPage();
        // The field's text is filled in some time after the page opens, so the test waits for
        // 10115 instead of checking it at once.
        SetupFlow.waitFor(() -> again.getText().toString().equals("10115"), 10000);
    }

    @Test
    public void speakerThatDoesNotAnswerGetsTheFailureToast() throws Exception {
        speaker = SetupFlow.speaker("Kitchen", null);
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        EditText zip = openZipPage();
        // Stopping the speaker after the page opened means the device is already known but the
        // save request gets no answer; the 20-second wait allows for the failed request.
        speaker.stop();
        zip.setText("10115");
        ((android.view.View) zip.getParent()).findViewById(R.id.enterzip_btn).performClick();
        SetupFlow.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals("The zip code was not accepted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakerThatAnswersWithOtherTextGetsTheFailureToast() throws Exception {
        speaker = SetupFlow.speaker("Kitchen", null);
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        EditText zip = openZipPage();
        // setAnswerBadly(true) keeps the speaker running, and the page must show the same failure
        // toast as when no answer comes.
        speaker.setAnswerBadly(true);
        zip.setText("10115");
        ((android.view.View) zip.getParent()).findViewById(R.id.enterzip_btn).performClick();
        SetupFlow.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        assertEquals("The zip code was not accepted.", ShadowToast.getTextOfLatestToast());
    }
}
