/*
 * Puts FeedbackFragment into the activity's whole content area.
 */
package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galsaza.view.pagesmsccontent.creative.FeedbackFragment;

/**
 * The feedback (contact) page opened from the add-speaker help texts.
 */
public class FeedbackActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is added only on a fresh start; after recreation the fragment manager brings
        // back the page it had, and replace would otherwise swap it for a new empty one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FeedbackFragment()).commit();
        }
    }
}
