/*
 * Lets the user pick a sleep-timer length on an AlarmRangeBar and send it to the device through
 * McuCommands, or stop a running timer. createView looks up views and fills the bar, binds one
 * shared click listener, styles the header with the device name as title, and then calls
 * PageView.attach. Start maps the bar's left index to a minute count in timerMinutes, sends it as
 * an integer command and shows a message. Back pops the fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.views.view.seekbar.rbalarm.AlarmRangeBar;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.header.PageView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.HashMap;

public class SleepTimerEditFragment extends PresetPageFragment {
    private Resources resources;
    private Button backButton;
    private TextView titleView;
    private TextView timerLabel;
    private AlarmRangeBar rangeBar;
    private DeviceInfo device;
    private TextView sleepTimerLabel;
    Button startButton;
    /**
     * Minute value for each bar index. The bar labels come separately from
     * creative_devicemanage_shutdown_array, so label i must match timerMinutes[i] for the value
     * shown to be the value sent.
     */
    final private int[] timerMinutes = {15, 30, 45, 60, 90};
    /**
     * Built when the fragment is constructed, before any button exists. It compares v against the
     * button fields only when a click happens, by which time initPageViews has assigned them.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == startButton) {
                // An index past the table is clamped to the last entry. For example, index 7
                // becomes 4, which sends 90 minutes.
                int idx = rangeBar.getLeftIndex();
                if (idx > timerMinutes.length - 1) {
                    idx = timerMinutes.length - 1;
                }
                startSleepTimer(timerMinutes[idx]);
            } else if (v == stopButton) {
                McuCommands.sendStop();
            }
        }
    };
    Button stopButton;

    /**
     * Must be called before createView, because finishPageSetup reads device for the title.
     */
    public void setDevice(DeviceInfo info) {
        this.device = info;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the hosting container attaches the view.
        contentView = inflater.inflate(R.layout.frag_edit_sleep_time, null);
        resources = WAApplication.instance.getResources();
        // initPageViews finds the views that bindPageListeners and finishPageSetup then use, so this
        // order cannot change.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        // Paired with PageView.detach in onPageDestroyed.
        PageView.attach(this, contentView);
        return contentView;
    }

    @Override
    public void initPageViews() {
        timerLabel = (TextView) contentView.findViewById(R.id.txt_timer);
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        sleepTimerLabel = (TextView) contentView.findViewById(R.id.txt_sleep_timer);
        startButton = (Button) contentView.findViewById(R.id.bt_sleep_timer_start);
        stopButton = (Button) contentView.findViewById(R.id.bt_sleep_timer_stop);
        rangeBar = (AlarmRangeBar) contentView.findViewById(R.id.alarm_rangebar);
        sleepTimerLabel.setText(StringResources.getString("devicelist_Sleep_Timer"));
        timerLabel.setText(StringResources.getString("devicelist_Timer"));
        startButton.setText(StringResources.getString("devicelist_START"));
        stopButton.setText(StringResources.getString("devicelist_Stop_sleep_timer").toUpperCase());

        /*add data*/
        loadBarTexts();
    }

    /**
     * Maps each bar index to its array entry followed by the localized "Min" string.
     */
    private void loadBarTexts() {
        HashMap<Integer, String> map = new HashMap<>();
        String[] arr = WAApplication.instance.getResources().getStringArray(R.array.creative_devicemanage_shutdown_array);
        for (int i = 0; i < arr.length; i++) {
            String atom = arr[i] + StringResources.getString("devicelist_Min");
            map.put(i, atom);
        }
        rangeBar.setBarTexts(map);
        // Puts the thumb on index 0, which timerMinutes maps to 15 minutes.
        rangeBar.setThumbIndices(0);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(clickListener);
        startButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
    }

    private void startSleepTimer(final int requestedMinutes) {
        // Sends the raw minute count, for example 45, and then shows the confirmation message.
        McuCommands.sendIntCommand(requestedMinutes);
        WAApplication.instance.showMessage(getActivity(), true,
                StringResources.getString("devicelist_Triggering_Sleep_Timer"),
                17);
    }

    @Override
    public void finishPageSetup() {
        backButton.setBackground(null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(params);

        Drawable left = resources.getDrawable(R.drawable.select_icon_menu_back);
        left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
        backButton.setCompoundDrawables(left, null, null, null);

        // Falls back to the sleep_timer string when setDevice was never called.
        String titleText = device != null ? device.name : resources.getString(R.string.sleep_timer);
        titleView.setText(titleText);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    @Override
    public void onPageDestroyed() {
        super.onPageDestroyed();
        // Undoes the PageView.attach made in createView.
        PageView.detach(this);
    }
}
