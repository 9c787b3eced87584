/*
 * Lets the user pick a 12-hour time with three scroll pickers (AM/PM, hour 1–12, minute 00–59) and
 * sends it to the current device through DeviceApi.syncTime. onCreate must run initViews first,
 * because it loads the AM/PM labels and finds the pickers; initListeners next, whose callbacks
 * write each selection into timeModel; then initData, which creates timeModel, fills the lists and
 * preselects the current time; and last initTheme. Done turns the model into today's date with the
 * picked time, formats it and sends it. The screen closes only when the device reports success.
 */
package com.galsaza.view.alarm;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.view.alarm.model.AlarmTimeModel;
import com.galsaza.view.alarm.model.PickerItem;
import com.galsaza.view.alarm.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmSettingTimeActivity extends FragmentActivity {

    Resources resources;

    private AlarmTimeModel timeModel;

    private List<PickerItem> amPmList;

    private List<PickerItem> hourList;

    private List<PickerItem> minuteList;

    private PickerScrollView amPmPicker;

    private PickerScrollView hourPicker;

    private PickerScrollView minutePicker;

    private Button cancelButton;

    private Button doneButton;

    private TextView titleView;

    RelativeLayout headerLayout;

    RelativeLayout pickerLayout;

    private String amText = null;

    private String pmText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_time);
        initViews();
        initListeners();
        initData();
        initTheme();
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();
        // These localized labels are both the AM/PM list items and the text the AM/PM listener
        // compares against, so they must be loaded before initData.
        amText = resources.getString(R.string.alarm_am);
        pmText = resources.getString(R.string.alarm_pm);
        titleView = (TextView) findViewById(R.id.vtitle);

        amPmPicker = (PickerScrollView) findViewById(R.id.pickerscrlllview);
        hourPicker = (PickerScrollView) findViewById(R.id.pickerscrlllview1);
        minutePicker = (PickerScrollView) findViewById(R.id.pickerscrlllview2);

        headerLayout = (RelativeLayout) findViewById(R.id.vheader);
        pickerLayout = (RelativeLayout) findViewById(R.id.picker_rel);

        amPmPicker.setVisibility(View.VISIBLE);
        amPmPicker.setmMaxTextSize(resources.getDimension(R.dimen.ts_20));
        amPmPicker.setmMinTextSize(resources.getDimension(R.dimen.ts_mid));

        hourPicker.setmMaxTextSize(resources.getDimension(R.dimen.ts_20));
        hourPicker.setmMinTextSize(resources.getDimension(R.dimen.ts_mid));

        minutePicker.setmMaxTextSize(resources.getDimension(R.dimen.ts_20));
        minutePicker.setmMinTextSize(resources.getDimension(R.dimen.ts_mid));

        cancelButton = (Button) findViewById(R.id.vback);
        doneButton = (Button) findViewById(R.id.vmore);

        titleView.setText(resources.getString(R.string.title_setting_time));
        cancelButton.setText(StringResources.getString("alarm_Cancel"));
        doneButton.setText(resources.getString(R.string.job_done));

        // With no background the two header buttons show as plain text that applyTheme then
        // colors.
        cancelButton.setBackground(null);
        doneButton.setBackground(null);
    }

    private void initListeners() {
        amPmPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {
            @Override
            public void onSelect(PickerItem pickers, int position) {
                // Any text other than the AM label counts as PM.
                if (pickers.getText().equals(amText)) {
                    timeModel.setAm(true);
                } else {
                    timeModel.setAm(false);
                }
            }
        });

        hourPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

            @Override
            public void onSelect(PickerItem pickers, int position) {
                // Hours come from the list as "1" to "12"; single digits gain a leading zero, e.g.
                // "7" becomes "07" and "12" stays "12".
                if (pickers.getText().length() == 2) {
                    timeModel.setHour(pickers.getText());
                } else {
                    timeModel.setHour("0" + pickers.getText());
                }
            }
        });

        minutePicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

            @Override
            public void onSelect(PickerItem pickers, int position) {
                // Minute items are already two digits from initData, so they are stored as they
                // are.
                timeModel.setMinute(pickers.getText());
            }
        });

        cancelButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
    }

    private void initData() {
        amPmList = new ArrayList<PickerItem>();
        hourList = new ArrayList<PickerItem>();
        minuteList = new ArrayList<PickerItem>();
        // timeModel is created only here, after the listeners that write to it are attached; a
        // selection callback before this point would have no model.
        timeModel = new AlarmTimeModel();

        // Item index equals hour minus one, e.g. index 6 is "7"; updateCurrentTime depends on
        // this.
        for (int i = 1; i <= 12; i++) {
            hourList.add(new PickerItem(String.valueOf(i)));
        }
        for (int i = 0; i < 60; i++) {
            if (i < 10 && i >= 0) {
                // Single-digit minutes are zero-padded, e.g. 5 becomes "05", so item index equals
                // minute value.
                minuteList.add(new PickerItem("0" + i));
            } else {
                minuteList.add(new PickerItem("" + i));
            }
        }

        amPmList.add(new PickerItem(amText));
        amPmList.add(new PickerItem(pmText));
        amPmPicker.setData(amPmList);
        hourPicker.setData(hourList);
        minutePicker.setData(minuteList);

        // These middle selections (PM, "7", "30") are replaced at once by updateCurrentTime.
        amPmPicker.setSelected(amPmList.size() / 2);
        hourPicker.setSelected(hourList.size() / 2);
        minutePicker.setSelected(minuteList.size() / 2);
        updateCurrentTime();
    }

    private void updateCurrentTime() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int time = c.get(Calendar.AM_PM);
        // Calendar.AM_PM is 0 for AM and 1 for PM, matching the indexes of amText and pmText in
        // amPmList.
        amPmPicker.setSelected(time);
        // Calendar.HOUR is 0 at twelve o'clock, which is the last item "12"
        hourPicker.setSelected(hour == 0 ? 11 : hour - 1);
        // At 3:45 PM, HOUR is 3 and selects index 2 ("3"), and MINUTE 45 selects index 45 ("45").
        minutePicker.setSelected(minute);

    }

    private void applyTheme() {

        if (headerLayout != null)
            headerLayout.setBackgroundColor(ThemeColors.sliderAccent);
        if (pickerLayout != null)
            pickerLayout.setBackgroundColor(ThemeColors.buttonText);
        if (titleView != null)
            titleView.setTextColor(ThemeColors.sliderText);

        ColorStateList textColor = StringResources.createColorStateList(ThemeColors.pressedText,
                ThemeColors.inactiveGray);
        if (null != textColor && null != cancelButton && null != doneButton) {
            cancelButton.setTextColor(textColor);
            doneButton.setTextColor(textColor);
        }
    }

    private void initTheme() {
        applyTheme();
    }

    /**
     * A field initializer runs when the object is built, before onCreate, so this listener exists
     * when initListeners attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == cancelButton) {
                finish();
            } else if (v == doneButton) {
                saveAlarm();
            }
        }
    };

    private void saveAlarm() {
        // Despite its name, isOn holds Calendar.AM or Calendar.PM.
        int isOn = timeModel.isAm() ? Calendar.AM : Calendar.PM;
        // parseInt accepts the zero-padded text, e.g. "07" gives 7.
        int hour = Integer.parseInt(timeModel.getHour());
        int minute = Integer.parseInt(timeModel.getMinute());
        Calendar c = Calendar.getInstance();
        Log.i("ALARM", "YEAR: " + c.get(Calendar.YEAR) + " MONTH: " + c.get(Calendar.MONTH));
        // HOUR is read inside the half-day set here, so picking 12 and PM gives HOUR 0 in PM,
        // which is noon; 12 and AM gives midnight.
        c.set(Calendar.AM_PM, isOn);
        // the picker shows 12 where Calendar.HOUR expects 0
        c.set(Calendar.HOUR, hour % 12);
        c.set(Calendar.MINUTE, minute);
        // Seconds keep their current value, and the date stays today's.
        c.set(Calendar.SECOND, c.get(Calendar.SECOND));
        String date = TimeFormatter.format(c.getTime());
        Log.i("ALARM", "date: " + date);

        final DeviceInfo device = WAApplication.instance.currentDevice;
        String string = WAApplication.instance.getString(R.string.pleasewait);
        // The wait dialog is shown before the request so it covers the network call.
        WAApplication.instance.showWaitDialog(this, true, string);
        DeviceApi.syncTime(WAApplication.instance.currentDevice, date,
                new StringResponseHandler() {
                    @Override
                    public void handleSuccessText(String content) {
                        super.handleSuccessText(content);
                        Log.i("ALARM", "修改成功！" + content);
                        WAApplication.instance.showMessage(AlarmSettingTimeActivity.this, true,
                                StringResources.getString("alarm_Success"));
                        // Only success closes the screen; on failure the message is shown and the
                        // picker stays open.
                        AlarmSettingTimeActivity.this.finish();
                    }

                    @Override
                    public void handleFailure(Throwable error) {
                        super.handleFailure(error);
                        Log.i("ALARM", "修改失败！");
                        WAApplication.instance.showMessage(AlarmSettingTimeActivity.this, true,
                                StringResources.getString("alarm_Fail"));
                    }
                });
    }

}
