/*
 * Robolectric checks of two pages that hand the user off to another app. With nothing installed,
 * SpotifyActivity's setting button only shows a toast and leaves the page open, and its web link
 * starts an ACTION_VIEW intent. Once install has registered a launcher activity for a package in
 * the shadow package manager, QQplayReadyActivity's next button starts an intent for that package
 * and finishes.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.qqmusic.QQplayReadyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

    /**
     * Registers an activity named "<package>.Main" with a MAIN/LAUNCHER intent filter in the
     * shadow package manager, so launcher queries for that package find it. Both the activity and
     * its filter are needed, because filters can only be attached to an activity that is already
     * known.
     */
    private static void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void spotifyGuideWhenTheAppIsMissingAndItsHelpPageOpens() {
        // setupActivity runs the page through create, start and resume, and no launcher is
        // registered for the streaming app here, so the setting tap takes the missing-app path.
        SpotifyActivity activity = Robolectric.setupActivity(SpotifyActivity.class);
        activity.findViewById(R.id.btn_spotify_setting).performClick();
        assertEquals(activity.getString(R.string.spotify_Find_no_Spotify__would_like_to_download_), ShadowToast.getTextOfLatestToast());
        // The page must stay open so that the help link below can still be tapped.
        assertTrue(!activity.isFinishing());

        activity.findViewById(R.id.spotify_web_visit).performClick();
        // getNextStartedActivity removes and returns the oldest intent the activity recorded, so
        // an empty queue would fail at the next line.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().contains("spotify-connect"));
    }

    @Test
    public void qqMusicIsHandedOffWhenInstalled() {
        install("com.tencent.qqmusic");
        QQplayReadyActivity activity = Robolectric.setupActivity(QQplayReadyActivity.class);
        activity.findViewById(R.id.qqplay_ready_next).performClick();
        // The started intent is addressed to exactly the package that install registered.
        assertEquals("com.tencent.qqmusic", shadowOf(activity).getNextStartedActivity().getPackage());
        assertTrue(activity.isFinishing());
    }
}
