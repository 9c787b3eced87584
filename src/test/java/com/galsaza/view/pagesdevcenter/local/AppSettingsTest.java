/*
 * Covers the app's own settings screens: streaming quality, default music sources, the update
 * check, both feedback paths and the About page. Tests that talk to servers start a StandInCloud
 * with handlers on named paths and point the app at them through system properties such as
 * feedback.server and log.server before the activity is built. The handlers collect what arrives,
 * so the checks read tickets and log reports from them. Sending runs on real threads, so waitFor
 * polls in real time while idling the main looper, and pickers are reached as the latest dialog
 * shown.
 */
package com.galsaza.view.pagesdevcenter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.prefs.QualityPreferences;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.model.sources.MusicSourceManager;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.creative.about.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.support.c.a.e.CompressType;
import org.teleal.cling.support.c.a.f.QualityLevel;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import standin.cloud.FeedbackHandler;
import standin.cloud.LogUploadHandler;
import standin.cloud.StandInCloud;
import standin.cloud.UpdateHandler;
import standin.speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * cloud stays null in tests that start no server, which is why stopHosts checks it.
     */
    private StandInCloud cloud;
    private StandInSpeaker speaker;

    @After
    public void stopHosts() {
        if (cloud != null) {
            cloud.stop();
        }
        SpeakerSetup.stop(speaker);
    }

    /** Waits (real time, idling the main looper) until the check holds. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // Up to 150 rounds of 50 ms, about 7.5 seconds; a check still false at the end is not an
        // error, so the assertions after it report the failure.
        for (int i = 0; i < 150 && !check.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop runs main-thread work queued during the last round, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenStreamingQualityIsKeptAndUsedForPlaying() {
        LocalSettingActivity_tibo activity = Robolectric.setupActivity(LocalSettingActivity_tibo.class);
        ListView list = activity.findViewById(R.id.vlist);
        // Row 1 of the list opens the quality page in vcontent.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        android.view.View page = activity.getSupportFragmentManager().findFragmentById(R.id.vcontent).getView();
        // vquality_fd marks the choice and vmore confirms it.
        page.findViewById(R.id.vquality_fd).performClick();
        page.findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both the stored preference and the static QualityLevel.current must hold the choice: the
        // first keeps it, and the second is the value playing uses.
        assertEquals(CompressType.FLUENCY_DEFINITION, QualityPreferences.getQuality(activity));
        assertEquals(CompressType.FLUENCY_DEFINITION, QualityLevel.current);
    }

    @Test
    public void settingsBackArrowClosesTheScreen() {
        LocalSettingActivity_tibo activity = Robolectric.setupActivity(LocalSettingActivity_tibo.class);
        activity.findViewById(R.id.vback).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultSourceSwitchedOffIsKept() {
        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        FragmentUtils.addFragment(activity, R.id.vcontent, new ChinaMusicEditFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View page = activity.getSupportFragmentManager().findFragmentById(R.id.vcontent).getView();
        ListView sources = page.findViewById(R.id.vlist);
        // populateItems creates the list's rows as children; without it, getChildAt(0) would find
        // no row.
        shadowOf(sources).populateItems();
        sources.getChildAt(0).performClick();
        page.findViewById(R.id.vback).performClick();

        // Only row 0 was tapped, so source 0 is off while source 1 stays on, and the change is
        // kept after pressing back.
        assertEquals(false, MusicSourceManager.getDefaultSources(activity).get(0).enabled);
        assertEquals(true, MusicSourceManager.getDefaultSources(activity).get(1).enabled);
    }

    @Test
    public void newerReleaseIsOfferedAndItsPackageHandedToTheInstaller() throws Exception {
        UpdateHandler update = new UpdateHandler();
        cloud = new StandInCloud().with("/update", update).start();
        // The handler is given the address it is served from.
        update.at(cloud.url("/update"));
        // update.server is set before the activity is built, so the update check goes to this
        // cloud.
        System.setProperty("update.server", cloud.url("/update"));

        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        activity.findViewById(R.id.rl_ver_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_upgrade).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Release 2.0", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer leads to an activity started from the application, and the test
        // waits for it.
        waitFor(() -> shadowOf(WAApplication.instance).peekNextStartedActivity() != null);

        Intent install = shadowOf(WAApplication.instance).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is the file at the intent's data path, and it must contain the three bytes
        // apk.
        File apk = new File(install.getData().getPath());
        byte[] got = new byte[(int) apk.length()];
        new FileInputStream(apk).read(got);
        assertEquals("apk", new String(got));
    }

    @Test
    public void speakerLogsAreUploadedWithTheFeedbackAndItsConfirmationShown() throws Exception {
        FeedbackHandler tickets = new FeedbackHandler();
        LogUploadHandler logs = new LogUploadHandler();
        cloud = new StandInCloud().with("/feedback", tickets).with("/logs", logs).start();
        System.setProperty("feedback.server", cloud.url("/feedback"));
        System.setProperty("log.server", cloud.url("/logs"));
        // A running speaker is made current so that its logs can travel with the report.
        speaker = SpeakerSetup.start("Kitchen");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Kitchen", speaker);

        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        activity.findViewById(R.id.rl_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_subject)).setText("No sound");
        ((EditText) activity.findViewById(R.id.et_email)).setText("me@example.com");
        ((EditText) activity.findViewById(R.id.et_desc)).setText("The kitchen speaker is silent");
        activity.findViewById(R.id.feedback_send_audiopro).performClick();

        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.voption).performClick();
        // Advances main-looper time by 5 seconds so that delayed steps of the send run before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The send counts as done once both servers have received data and a MessageDialog has
        // replaced the confirm dialog.
        waitFor(() -> !logs.reports.isEmpty() && !tickets.tickets.isEmpty() && ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.MessageDialog);

        assertEquals("No sound", tickets.tickets.get(0).getString("subject"));
        assertTrue(logs.reports.get(0).contains("The kitchen speaker is silent"));
        // The log report must carry a path naming the speaker as master, with its name Kitchen.
        assertTrue(logs.reports.get(0).contains("device/master-Kitchen-"));
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertNotNull(thanks);
        assertTrue(((TextView) thanks.findViewById(R.id.message)).getText().toString().contains("LOG-1001"));
    }

    @Test
    public void feedbackIsSentWhenTheCurrentSpeakerIsNoLongerListed() throws Exception {
        FeedbackHandler tickets = new FeedbackHandler();
        LogUploadHandler logs = new LogUploadHandler();
        cloud = new StandInCloud().with("/feedback", tickets).with("/logs", logs).start();
        System.setProperty("feedback.server", cloud.url("/feedback"));
        System.setProperty("log.server", cloud.url("/logs"));
        // This DeviceInfo has only a name and was never found by a search, so no listed speaker
        // matches the current device.
        DeviceInfo gone = new DeviceInfo();
        gone.name = "Kitchen";
        WAApplication.instance.currentDevice = gone;

        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        activity.findViewById(R.id.rl_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_subject)).setText("No sound");
        ((EditText) activity.findViewById(R.id.et_email)).setText("me@example.com");
        ((EditText) activity.findViewById(R.id.et_desc)).setText("The kitchen speaker is gone");
        activity.findViewById(R.id.feedback_send_audiopro).performClick();

        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.voption).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> !logs.reports.isEmpty() && !tickets.tickets.isEmpty()
                && ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.MessageDialog);

        assertEquals("No sound", tickets.tickets.get(0).getString("subject"));
        // Only the LOG- prefix is checked here.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains("LOG-"));
    }

    @Test
    public void feedbackFormSendsATicketWithTheChosenIssueTypeAndConfirms() throws Exception {
        FeedbackHandler tickets = new FeedbackHandler();
        cloud = new StandInCloud().with("/feedback", tickets).start();
        System.setProperty("feedback.server", cloud.url("/feedback"));

        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        FragmentUtils.addFragment(activity, R.id.vcontent, new FeedbackFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        // rl_submit_request opens the form inside vcontent, which is read back as the fragment's
        // view.
        activity.findViewById(R.id.rl_submit_request).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View form = activity.getSupportFragmentManager().findFragmentById(R.id.vcontent).getView();
        ((EditText) form.findViewById(R.id.et_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.et_email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.et_subject)).setText("Dropouts");
        ((EditText) form.findViewById(R.id.et_desc)).setText("Music stops every minute");
        form.findViewById(R.id.rl_issue_type).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.CategoryPickerDialog);
        // The picker's ListView is the first child of the dialog's content view.
        ListView types = (ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        // Row 1 is shown as Playback and sent as issue_type playback.
        shadowOf(types).performItemClick(1);
        assertEquals("Playback", ((TextView) form.findViewById(R.id.tv_issue_type)).getText().toString());

        form.findViewById(R.id.vmore).performClick();
        // Both the ticket and a toast are awaited, and the toast's text must be feedback_txt_011.
        waitFor(() -> !tickets.tickets.isEmpty() && ShadowToast.getLatestToast() != null);

        assertEquals("Dropouts", tickets.tickets.get(0).getString("subject"));
        assertEquals("playback", tickets.tickets.get(0).getString("issue_type"));
        assertEquals(activity.getString(R.string.feedback_txt_011), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackFormSendsTheMusicServiceTyped() throws Exception {
        FeedbackHandler tickets = new FeedbackHandler();
        cloud = new StandInCloud().with("/feedback", tickets).start();
        System.setProperty("feedback.server", cloud.url("/feedback"));

        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        FragmentUtils.addFragment(activity, R.id.vcontent, new FeedbackFragment2(), true);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View form = activity.getSupportFragmentManager().findFragmentById(R.id.vcontent).getView();
        ((EditText) form.findViewById(R.id.et_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.et_email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.et_subject)).setText("Dropouts");
        ((EditText) form.findViewById(R.id.et_music_service)).setText("Napster");
        ((EditText) form.findViewById(R.id.et_desc)).setText("Music stops every minute");
        form.findViewById(R.id.rl_issue_type).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.CategoryPickerDialog);
        // Row 1 of the issue type picker is chosen, as in the test above, so the form can be sent.
        shadowOf((ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
        form.findViewById(R.id.vmore).performClick();
        waitFor(() -> !tickets.tickets.isEmpty());

        assertEquals("Napster", tickets.tickets.get(0).getString("music_service"));
    }

    /** Opens the submit-request form with the subject, name, email, music service and description filled in. */
    private android.view.View openSubmitRequestForm(LocalSettingActivity activity) {
        // The fragment is added straight to vcontent, and its view is read back after idling.
        FragmentUtils.addFragment(activity, R.id.vcontent, new SubmitRequestFragment(), true);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View form = activity.getSupportFragmentManager().findFragmentById(R.id.vcontent).getView();
        ((EditText) form.findViewById(R.id.et_subject)).setText("Dropouts");
        ((EditText) form.findViewById(R.id.et_name)).setText("Ann");
        ((EditText) form.findViewById(R.id.et_email)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.et_music_service)).setText("Napster");
        ((EditText) form.findViewById(R.id.et_desc)).setText("Music stops every minute");
        return form;
    }

    @Test
    public void submitRequestFormSendsTheChosenIssueTypeAndRetailer() throws Exception {
        FeedbackHandler tickets = new FeedbackHandler();
        cloud = new StandInCloud().with("/feedback", tickets).start();
        System.setProperty("feedback.server", cloud.url("/feedback"));
        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        android.view.View form = openSubmitRequestForm(activity);
        // The issue type picker opens first and the retailer picker second, and row 1 is chosen in
        // each; custom_fields later holds them in the same order, playback then store.
        for (int row : new int[]{R.id.rl_issue_type, R.id.rl_retailer}) {
            // before is the dialog that was latest before the click, so a new picker can be told
            // apart from a dialog already shown.
            Dialog before = ShadowDialog.getLatestDialog();
            waitFor(() -> {
                // The row is clicked again on every round until a dialog other than before
                // appears.
                form.findViewById(row).performClick();
                return ShadowDialog.getLatestDialog() != before;
            });
            shadowOf((ListView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.content)).getChildAt(0)).performItemClick(1);
        }
        assertEquals("Store", ((TextView) form.findViewById(R.id.tv_retailer)).getText().toString());

        form.findViewById(R.id.vmore).performClick();
        waitFor(() -> !tickets.tickets.isEmpty());

        org.json.JSONArray fields = tickets.tickets.get(0).getJSONArray("custom_fields");
        assertEquals("playback", fields.getJSONObject(0).getString("value"));
        assertEquals("store", fields.getJSONObject(1).getString("value"));
    }

    @Test
    public void submitRequestFormWithNoIssueTypeChosenAsksForItAndSendsNothing() throws Exception {
        FeedbackHandler tickets = new FeedbackHandler();
        cloud = new StandInCloud().with("/feedback", tickets).start();
        System.setProperty("feedback.server", cloud.url("/feedback"));
        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        openSubmitRequestForm(activity).findViewById(R.id.vmore).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Issue type is required.", ShadowToast.getTextOfLatestToast());
        // The check runs once the toast has shown, so any ticket sent before the refusal would
        // appear here.
        assertTrue(tickets.tickets.isEmpty());
    }

    @Test
    public void aboutShowsTheVersionAndOpensPrivacyAndTheContactPage() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The version text must read 1.0.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        about.findViewById(R.id.privacy_policy).performClick();
        // The privacy policy opens as a VIEW intent; only the action is checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        about.findViewById(R.id.rl_feedback).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        // The intent from rl_feedback is used to build ContainerActivity, which must host the
        // creative FeedbackFragment with a web view.
        ContainerActivity page = Robolectric.buildActivity(ContainerActivity.class, feedback).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.activity_container)
                instanceof com.galsaza.view.pagesmsccontent.creative.FeedbackFragment);
        assertNotNull(page.findViewById(R.id.id_webView));
    }

    @Test
    public void debugLogFormRefusesAnEmptyDescription() {
        LocalSettingActivity activity = Robolectric.setupActivity(LocalSettingActivity.class);
        activity.findViewById(R.id.rl_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.et_subject)).setText("No sound");
        ((EditText) activity.findViewById(R.id.et_email)).setText("me@example.com");
        // The description is left empty, so the form answers with a dialog instead of sending.
        activity.findViewById(R.id.feedback_send_audiopro).performClick();

        // No server is started here, and the hint is read as the latest dialog shown.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.please_describe_the_problem_you_have),
                ((TextView) hint.findViewById(R.id.message)).getText().toString());
    }
}
