/*
 * Hosts the alarm settings page: onCreate inflates the shared frag_alarm_activity layout and
 * loadFragment places a new AlarmFragment into its vfrag container.
 */
package com.galsaza.view.alarm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

public class AlarmSettingMainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_alarm_activity);
        loadFragment();
        initViews();
        initData();
    }

    public void loadFragment() {
        // A new AlarmFragment is built on each onCreate.
        FragmentUtils.replaceFragment(this, R.id.vfrag, new AlarmFragment(), false);
    }

    public void initViews() {
    }

    public void initData() {
    }
}
