/*
 * Robolectric tests of how ContainerActivity chooses its page from the FRAGMENT_TAG extra. One
 * test follows the intent that the Feedback row on AboutActivity starts and checks which fragment
 * fills the container. The other passes a tag that names no page and expects the activity to
 * finish.
 */
package com.galsaza.view.pagesmsccontent.creative.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.creative.FeedbackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About page's Feedback row opens its page in ContainerActivity, chosen by the FRAGMENT_TAG extra. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {

    @Test
    public void feedbackRowOpensTheFeedbackPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.rl_feedback).performClick();
        // getNextStartedActivity only returns the intent that the click recorded and does not
        // launch it, so the test builds ContainerActivity from that intent itself.
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), opened.getComponent().getClassName());

        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, opened).setup().get();
        // The fragment is added through the main looper, so the looper has to be idled before
        // findFragmentById can return the FeedbackFragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.getSupportFragmentManager().findFragmentById(R.id.activity_container) instanceof FeedbackFragment);
    }

    @Test
    public void unknownPageTagClosesTheContainer() {
        // This intent names no component, because only the extra matters to the activity being
        // built.
        Intent intent = new Intent().putExtra("FRAGMENT_TAG", "no_such_page");
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        assertTrue(container.isFinishing());
    }
}
