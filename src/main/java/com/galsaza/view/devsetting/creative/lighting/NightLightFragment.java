/*
 * Shows and edits a night light schedule. A JSON config is read from preferences into
 * nightLightConfig, and the views are set from it. Each user change through the brightness bar,
 * the six time pickers or the on/off toggle writes into that same object and calls
 * showAndSaveConfig, which refreshes the start and end labels and saves the whole object as JSON.
 * onViewCreated fixes the call order: loadConfig first because later steps read the loaded values,
 * populatePickers last so the pickers hold their items before selections are applied. Expanding a
 * picker panel is view state only and is never saved.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaza.view.header.PageView;
import app.core.ThemeColors;

import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.EmptySeekBarListener;
import com.galsaza.model.creative.lighting.NightlightBean;
import com.galsaza.utils.JsonUtils;
import com.galsaza.utils.PreferencesHelper;
import com.galsaza.view.alarm.PickerScrollView;
import com.galsaza.view.alarm.model.PickerItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.wiimu.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class NightLightFragment extends LightingBaseFragment implements View.OnClickListener {
    SeekBar brightnessSeekBar;
    RelativeLayout startTimeLayout,endTimeLayout;
    LinearLayout scheduleLayout;
    TextView startTimeText;
    PickerScrollView startHourPicker,startMinutePicker,startPeriodPicker;
    TextView endTimeText;
    PickerScrollView endHourPicker,endMinutePicker,endPeriodPicker;
    private FragmentActivity activity;
    private Button backButton,toggleButton;
    private TextView titleText;
    private RelativeLayout toggleLayout;
    /**
     * Expansion flags live only in this instance, so both picker panels start collapsed whenever
     * the fragment is created, regardless of the saved config.
     */
    private boolean startTimeExpanded = false;
    private boolean endTimeExpanded = false;


    /**
     * The start pickers get these lists and the end pickers get the separate lists below, so each
     * picker owns its own item list instance.
     */
    private List<PickerItem> periodItems = new ArrayList<>();
    private List<PickerItem> hourItems = new ArrayList<>();
    private List<PickerItem> minuteItems = new ArrayList<>();


    //配置
    NightlightBean  nightLightConfig = new NightlightBean();
    /**
     * Preference key shared by loadConfig and showAndSaveConfig; changing it would leave
     * previously saved settings unread.
     */
    private String storageKey = "night_light_key";
    private List<PickerItem> endPeriodItems = new ArrayList<>();
    private List<PickerItem> endHourItems = new ArrayList<>();
    private List<PickerItem> endMinuteItems = new ArrayList<>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nightlight_mode, container, false);
        activity = getActivity();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before bindViews and setupListeners, since the toggle state, panel visibility
        // and brightness are read from nightLightConfig there.
        loadConfig();
        bindViews(view);
        setupListeners();
        populatePickers();
    }

    private void bindViews(View view) {
        // The package-private view fields used below are read only after this call;
        // PageView.unbindPage in onDestroyView pairs with it.
        PageView.bindPage(this, view);
        initHeader(view);

        toggleButton = (Button) view.findViewById(R.id.bt_nightlight_toggle);
        toggleLayout = (RelativeLayout) view.findViewById(R.id.rl_nightlight_toggle);

        toggleButton.setOnClickListener(this);
        toggleLayout.setOnClickListener(this);
        view.findViewById(R.id.rl_start_time_nightlight).setOnClickListener(this);
        view.findViewById(R.id.rl_end_time_nightlight).setOnClickListener(this);

        // The schedule section is shown only while night light is on, matching what onClick does
        // when the toggle flips.
        boolean isOn = nightLightConfig.isOpen();
        toggleButton.setSelected(isOn);
        scheduleLayout.setVisibility(isOn ? View.VISIBLE : View.GONE);
        startTimeLayout.setVisibility(startTimeExpanded ? View.VISIBLE : View.GONE);
        endTimeLayout.setVisibility(endTimeExpanded ? View.VISIBLE : View.GONE);
    }

    public void setupListeners() {
        // Intensity is kept on a 0 to 100 scale, so a saved value outside that range is bounded by
        // the seek bar.
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setProgress(nightLightConfig.getIntensity());

        // Only the release of the thumb is handled, so a drag produces one save with the final
        // value instead of one per progress step.
        brightnessSeekBar.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                super.onStopTrackingTouch(sb);
                nightLightConfig.setIntensity(sb.getProgress());
                showAndSaveConfig();
            }
        });


        startHourPicker.setOnSelectListener((pickers, position) -> {
            // Hour items are unpadded "1" to "12", so a single digit is stored padded, e.g.
            // picking "7" stores "07", while "11" is stored as is.
            if(pickers.getValue().length() == 2) {
                nightLightConfig.setStartHours(pickers.getValue());
            }else {
                nightLightConfig.setStartHours("0"+pickers.getValue());
            }
            showAndSaveConfig();
        });
        startMinutePicker.setOnSelectListener((pickers, position) -> {
            // Minute items are already two-digit strings, so the value is stored without padding.
            nightLightConfig.setStartMin(pickers.getValue());
            showAndSaveConfig();
        });
        startPeriodPicker.setOnSelectListener((pickers, position) -> {
            nightLightConfig.setStartAmPm(pickers.getValue());
            showAndSaveConfig();
        });

        endHourPicker.setOnSelectListener((pickers, position) -> {
            if(pickers.getValue().length() == 2) {
                nightLightConfig.setEndHours(pickers.getValue());
            }else {
                nightLightConfig.setEndHours("0"+pickers.getValue());
            }
            showAndSaveConfig();
        });
        endMinutePicker.setOnSelectListener((pickers, position) -> {
            nightLightConfig.setEndMin(pickers.getValue());
            showAndSaveConfig();
        });
        endPeriodPicker.setOnSelectListener((pickers, position) -> {
            nightLightConfig.setEndAmPm(pickers.getValue());
            showAndSaveConfig();
        });
    }

    //逻辑
    final void showAndSaveConfig() {
        if (nightLightConfig != null) {
            // Hours and minutes are stored as strings and parsed here for display, e.g. hours
            // "07", minutes "05", period "PM" gives "7:05 PM"; a non-numeric stored value would
            // make parseInt throw.
            startTimeText.setText(String.format("%d:%02d %s", Integer.parseInt(nightLightConfig.getStartHours()), Integer.parseInt(nightLightConfig.getStartMin()), nightLightConfig.getStartAmPm()));
            endTimeText.setText(String.format("%d:%02d %s", Integer.parseInt(nightLightConfig.getEndHours()), Integer.parseInt(nightLightConfig.getEndMin()), nightLightConfig.getEndAmPm()));

            //保存配置
            PreferencesHelper.saveString(storageKey, JsonUtils.toJson(nightLightConfig));
        }
    }


    private void loadConfig() {
        // An empty default is passed when nothing is saved yet; whenever the parsed result is null
        // the freshly constructed default bean is kept.
        String json = PreferencesHelper.loadString(storageKey, "");
        NightlightBean config = JsonUtils.fromJson(json,NightlightBean.class);
        if (config != null) {
            nightLightConfig = config;
        }
    }

    private void populatePickers() {
        periodItems.clear();
        hourItems.clear();
        minuteItems.clear();

        endPeriodItems.clear();
        endHourItems.clear();
        endMinuteItems.clear();

        periodItems.add( new PickerItem(NightlightBean.AM_LABEL));
        periodItems.add( new PickerItem(NightlightBean.PM_LABEL));

        endPeriodItems.add( new PickerItem(NightlightBean.AM_LABEL));
        endPeriodItems.add( new PickerItem(NightlightBean.PM_LABEL));

        // Hours run 1 to 12, which is why the selection index later is the hour minus one.
        for (int i = 1; i <= 12; i++) {
            hourItems.add( new PickerItem(String.valueOf(i)));
            endHourItems.add( new PickerItem(String.valueOf(i)));
        }
        // Minutes 0 to 59 are zero-padded, so the list index equals the minute value, e.g. index 5
        // holds "05".
        for (int i = 0; i < 60; i++) {
            if(i < 10) {
                minuteItems.add( new PickerItem("0"+i));
                endMinuteItems.add( new PickerItem("0"+i));
            }else {
                minuteItems.add( new PickerItem(""+i));
                endMinuteItems.add( new PickerItem(""+i));
            }
        }
        startHourPicker.setData(hourItems);
        startMinutePicker.setData(minuteItems);
        startPeriodPicker.setData(periodItems);

        endHourPicker.setData(endHourItems);
        endMinutePicker.setData(endMinuteItems);
        endPeriodPicker.setData(endPeriodItems);

        // Guards the parseInt calls below; loadConfig only replaces the field with a non-null
        // result, so the default bean remains when nothing was loaded.
        if (nightLightConfig == null) {
            nightLightConfig = new NightlightBean();
        }

        int startHour = Integer.parseInt(nightLightConfig.getStartHours());
        int startMinute = Integer.parseInt(nightLightConfig.getStartMin());
        String startPeriod = nightLightConfig.getStartAmPm();

        // 小时列表从 1 开始，所以下标为小时减一
        startHourPicker.setSelected(startHour-1);
        // Minute value doubles as its list index, e.g. a stored "30" selects index 30, item "30".
        startMinutePicker.setSelected(startMinute);
        // The period is selected by its label text, so the stored value has to equal
        // NightlightBean.AM_LABEL or PM_LABEL to match an item.
        startPeriodPicker.setSelected(startPeriod);

        int endHour = Integer.parseInt(nightLightConfig.getEndHours());
        int endMinute = Integer.parseInt(nightLightConfig.getEndMin());
        String endPeriod = nightLightConfig.getEndAmPm();
        // Same mapping as the start pickers, e.g. stored end hour "10" selects index 9, item "10".
        endHourPicker.setSelected(endHour-1);
        endMinutePicker.setSelected(endMinute);
        endPeriodPicker.setSelected(endPeriod);
    }

    //头部views初始化
    private void initHeader(View vheader) {
        backButton = (Button) vheader.findViewById(R.id.vback);
        backButton.setCompoundDrawables(backIcon, null, null, null);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        // The left margin is given in dp and converted to pixels so it keeps the same physical
        // size across screen densities.
        layoutParams.setMargins(DensityUtil.dpToPx(14), 0, 0, 0);
        backButton.setLayoutParams(layoutParams);
        backButton.setBackground(null);
        backButton.setOnClickListener(this);

        titleText = (TextView) vheader.findViewById(R.id.vtitle);
        titleText.setText(R.string.Nightlight_Mode);

        vheader.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vback:
                // Uses the activity captured in onCreateView to leave this page.
                FragmentUtils.popBackStack(activity);
                break;
            case R.id.rl_nightlight_toggle:
            case R.id.bt_nightlight_toggle:
                // The row and the button flip the same state, read from the button's selected
                // flag; the toggle state is written to nightLightConfig and saved here.
                boolean toggled = !toggleButton.isSelected();
                toggleButton.setSelected(toggled);
                scheduleLayout.setVisibility(toggled ? View.VISIBLE : View.GONE);
                nightLightConfig.setOpen(toggled);
                showAndSaveConfig();
                break;
            case R.id.rl_start_time_nightlight:
                // Only shows or hides the picker panel; nothing is written to the config, so no
                // save happens here.
                startTimeExpanded = !startTimeExpanded;
                startTimeLayout.setVisibility(startTimeExpanded ? View.VISIBLE : View.GONE);
                break;
            case R.id.rl_end_time_nightlight:
                endTimeExpanded = !endTimeExpanded;
                endTimeLayout.setVisibility(endTimeExpanded ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the PageView.bindPage done in bindViews when the view is torn down.
        PageView.unbindPage(this);
    }
}
