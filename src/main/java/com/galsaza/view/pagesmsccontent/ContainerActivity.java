package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.galsaza.Creative.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts one page, chosen by the "FRAGMENT_TAG" extra, in R.id.activity_container; the page adds
 * its next pages to the same container. An unknown tag finishes the activity.
 */
public class ContainerActivity extends FragmentActivity {

    public static final String FRAGMENT_TAG = "FRAGMENT_TAG";

    /** Tag -> the page's class (by name, so the host needs none of the pages to build). */
    static final Map<String, String> PAGES = new HashMap<String, String>();

    static {
        PAGES.put("creative_alarms", "com.galsaza.view.pagesmsccontent.creative.lighting.CreativeDevicesFragment");
        PAGES.put("creative_sleep_time", "com.galsaza.view.pagesmsccontent.creative.lighting.SleepTimerDeviceFragment");
        PAGES.put("creative_soundspa", "com.galsaza.view.pagesmsccontent.creative.lighting.SoundspaDeviceFragment");
        PAGES.put("creative_feedback", "com.galsaza.view.pagesmsccontent.creative.FeedbackFragment");
        PAGES.put("silence_upgrade_fragment", "com.galsaza.view.pagesdevconfig.SilenceUpgradeFragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.activity_container);
        setContentView(container);
        if (savedInstanceState != null) {
            return;
        }
        String page = PAGES.get(getIntent().getStringExtra(FRAGMENT_TAG));
        if (page == null) {
            finish();
            return;
        }
        Fragment fragment = Fragment.instantiate(this, page);
        getSupportFragmentManager().beginTransaction().add(R.id.activity_container, fragment).commit();
    }
}
