/*
 * Shows a tools page with three rows: alarm clock, sleep timer and sound spa. Each row starts
 * ContainerActivity with a FRAGMENT_TAG extra naming the page to show. createView inflates the
 * layout, binds the views, attaches one shared click listener and then styles the header. The back
 * button does not finish the activity. Instead, it asks the host, cast to
 * MusicContentPagersActivity, to open its menu.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class CreativeToolsFragment extends PresetPageFragment {
    private RelativeLayout sleepLayout;
    private RelativeLayout alarmLayout;
    private RelativeLayout soundSpaLayout;
    TextView tvAlarmClock;
    TextView tvSoundSpa;
    TextView tvSleepTimer;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageContentView = inflater.inflate(R.layout.frag_creative_tools, null);
        // finishPageSetup reads resources for the back button colors, so it must be set before
        // that call runs.
        resources = WAApplication.instance.getResources();

        // initPageViews must run first. It binds the views that bindPageListeners attaches listeners
        // to and finishPageSetup styles, so any other order dereferences null fields.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void initPageViews() {
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);

        // Hidden with INVISIBLE, the more button keeps its place in the header layout.
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(pageContentView);
        alarmLayout = (RelativeLayout) this.pageContentView.findViewById(R.id.rl_alarm);
        sleepLayout = (RelativeLayout) this.pageContentView.findViewById(R.id.rl_shutdown);
        soundSpaLayout = (RelativeLayout) this.pageContentView.findViewById(R.id.rl_sound_spa);
        tvAlarmClock = (TextView) this.pageContentView.findViewById(R.id.tv_alarm_clock);
        tvSleepTimer = (TextView) this.pageContentView.findViewById(R.id.tv_sleep_timer);
        tvSoundSpa = (TextView) this.pageContentView.findViewById(R.id.tv_soundspa);

        // Row labels come from StringResources keys, while the page title set in finishPageSetup
        // comes from the app's R.string.tools resource.
        tvAlarmClock.setText(StringResources.getString("devicelist_Alarm_Clock"));
        tvSleepTimer.setText(StringResources.getString("devicelist_Sleep_Timer"));
        tvSoundSpa.setText(StringResources.getString("devicelist_Soundspa"));
    }

    private Resources resources;
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    Handler handler = new Handler();

    @Override
    public void bindPageListeners() {
        // All four views share clickListener, which tells them apart by reference, comparing each
        // click against the fields bound in initPageViews.
        backButton.setOnClickListener(clickListener);
        alarmLayout.setOnClickListener(clickListener);
        sleepLayout.setOnClickListener(clickListener);
        soundSpaLayout.setOnClickListener(clickListener);
    }

    @Override
    public void finishPageSetup() {
        // The back button gets a state drawable built from one named image, paired with two colors
        // from the app's color resources.
        Drawable d2 = StringResources.getStateDrawable(WAApplication.instance, "global_012_default_varo", resources.getColor(R.color.color_00ACC1), "global_012_default_varo", resources.getColor(R.color.color_5500ACC1));
        backButton.setBackgroundDrawable(d2);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        // The px10 left margin takes effect only once the changed params are set back on the
        // button.
        lp.leftMargin = getAppResources().getDimensionPixelSize(R.dimen.px10);
        backButton.setLayoutParams(lp);
        pageContentView.findViewById(R.id.vheader).setBackgroundColor(getAppResources().getColor(R.color.color_25252F));
        titleView.setText(getAppResources().getString(R.string.tools));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    /**
     * As a field, the listener exists before bindPageListeners runs, and its onClick reads the
     * view fields only when a click arrives.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // The cast requires the host to be a MusicContentPagersActivity; any other host
                // makes it throw ClassCastException.
                MusicContentPagersActivity act = (MusicContentPagersActivity) getHostActivity();
                act.setMenuOpen(true);
            } else if (v == alarmLayout) {
                // The three row branches differ only in the FRAGMENT_TAG value passed to
                // ContainerActivity.
                launchIntent(new Intent(getHostActivity(), ContainerActivity.class).putExtra("FRAGMENT_TAG", "creative_alarms"));
            } else if (v == sleepLayout) {
                launchIntent(new Intent(getHostActivity(), ContainerActivity.class).putExtra("FRAGMENT_TAG", "creative_sleep_time"));
            } else if (v == soundSpaLayout) {
                launchIntent(new Intent(getHostActivity(), ContainerActivity.class).putExtra("FRAGMENT_TAG", "creative_soundspa"));
            }
        }
    };
}
