/*
 * Submits the debug-log form with filled-in fields and checks the ConfirmDialog that the send
 * button raises. openForm turns AppFlags.customUi on, hosts SendDebugLogFragment in a bare
 * FragmentActivity and drains the main looper before reading the form's view. submit fills
 * subject, description and email, clicks send and returns the newest dialog. An email that is not
 * a valid address yields a one-button hint, and a valid one yields the send question.
 */
package com.galsaza.view.pagesdevcenter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppFlags;

/** The send-debug-log form's ConfirmDialogs: which button carries which words and does what. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogDialogsTest {

    /**
     * Holds the value of the static AppFlags.customUi from before the test, put back in
     * restoreFlag so that the value set here does not carry over into later tests in the same
     * process.
     */
    private boolean customUi;
    private FragmentActivity activity;
    private View root;

    @Before
    public void openForm() {
        customUi = AppFlags.customUi;
        AppFlags.customUi = true;
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SendDebugLogFragment form = new SendDebugLogFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        // commitNow attaches the fragment, but work it posts to the main looper runs only when the
        // paused looper is idled, so the view is read after this call.
        shadowOf(Looper.getMainLooper()).idle();
        root = form.getView();
    }

    @After
    public void restoreFlag() {
        AppFlags.customUi = customUi;
    }

    private ConfirmDialog submit(String email) {
        ((EditText) root.findViewById(R.id.et_subject)).setText("No sound");
        ((EditText) root.findViewById(R.id.et_desc)).setText("The kitchen speaker stays silent");
        ((EditText) root.findViewById(R.id.et_email)).setText(email);
        root.findViewById(R.id.feedback_send_audiopro).performClick();
        // The click may post the dialog's showing to the main looper; without idling,
        // getLatestDialog could return no dialog or an older one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cast throws ClassCastException if the form showed some other kind of dialog.
        return (ConfirmDialog) dialog;
    }

    @Test
    public void badEmailHintHasOneButtonThatOnlyClosesIt() {
        ConfirmDialog hint = submit("not-an-email");
        assertEquals(activity.getString(R.string.feedback_txt_013), hint.messageText.getText().toString());
        assertEquals(View.GONE, hint.cancelText.getVisibility());
        assertEquals(activity.getString(R.string.global_confirm), hint.actionText.getText().toString());
        hint.actionText.performClick();
        assertFalse(hint.isShowing());
        // The confirm word only dismisses the hint, and the form's activity stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sendQuestionsCancelWordClosesWithoutSending() {
        ConfirmDialog question = submit("me@example.org");
        assertEquals(View.VISIBLE, question.cancelText.getVisibility());
        // setButtonTexts(right, left): the left button reads Cancel, the right one Confirm
        assertEquals(activity.getString(R.string.global_cancel), question.actionText.getText().toString());
        assertEquals(activity.getString(R.string.global_confirm), question.cancelText.getText().toString());
        // actionText reads Cancel in this dialog, so this click declines the send; the progress
        // check after it shows that no send began.
        question.actionText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertFalse(WAApplication.instance.isProgressShowing());
    }
}
