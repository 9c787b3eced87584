/*
 * Shows and hides the waiting dialog through WAApplication.showLoading on a plain activity, and
 * checks both the dialog and the animation of its CircleImageView. The spinner counts as turning
 * when it is activated and redraws within 200 ms of main-looper time. Once hidden, it must be
 * deactivated and draw nothing over the same span.
 */
package com.galsaza.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.views.view.CircleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The "please wait" spinner every screen shows through WAApplication.showLoading. */
@RunWith(RobolectricTestRunner.class)
public class WaitingSpinnerTest {

    @Test
    public void spinnerTurnsWhileShownAndStopsWhenHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WAApplication.instance.showLoading(activity, true, "Loading…");
        // Idling runs anything showLoading left on the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading…", ((TextView) dialog.findViewById(R.id.tv_label1)).getText().toString());
        CircleImageView spinner = dialog.findViewById(R.id.iv_loading);
        assertTrue(spinner.isActivated());
        // The redraw flag is cleared first, so only invalidations during the next 200 ms of looper
        // time count.
        shadowOf(spinner).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(spinner).wasInvalidated());

        WAApplication.instance.showLoading(activity, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(spinner.isActivated());
        // The flag is cleared again after hiding; a redraw now would mean the animation kept
        // running.
        shadowOf(spinner).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shadowOf(spinner).wasInvalidated());
    }
}
