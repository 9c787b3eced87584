/*
 * Edits one alarm of the current device through a form with AM/PM, hour and minute pickers, a
 * volume bar, and rows that open music, repeat-rate and lighting sub-pages. createView runs
 * initPageViews to find views and load the AM/PM labels, then finishPageSetup to fill the pickers,
 * subscribe to alarm-update events and paint the alarm with refreshViews, then bindPageListeners
 * so that each picker or volume change is written back into alarmItem. Sub-pages get a copy of
 * alarmItem; an EVENT_UPDATE_ALARM_ITEM event on the EventBus replaces alarmItem and repaints the
 * form. Done stores the alarm at alarmPosition, sends it to the device and asks the callback to
 * reload, while delete sends mode 3 and stores null at that slot. setAlarmArgs and setCallback
 * must be called before the view is created or any button is tapped.
 */
package com.galsaza.view.alarm;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.creative.adapter.EmptySeekBarListener;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.alarm.model.PickerItem;
import com.galsaza.view.dialog.DisplayTextUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.creative.lighting.LightingListFragment;

import app.core.AppConfig;

import org.teleal.cling.support.c.a.c.PresetSlot;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AlarmEditFragment extends AlarmPageBase implements View.OnClickListener
{
    /**
     * Holds the 10-second timeout that hides the progress dialog and the posted applyItems call;
     * removeCallbacksAndMessages(null) clears both at once.
     */
    Handler handler = new Handler();
    private PickerScrollView ampmPicker, minutePicker;
    PickerScrollView hourPicker;
    private SeekBar volumeSeekBar;
    private TextView volumeText, musicLabelText, deleteText, lightingLabel;
    TextView musicNameText;
    private RelativeLayout musicLayout, rateLayout, lightingLayout;
    private View rootView;
    private Button doneButton, cancelButton;
    private LinearLayout deleteLayout;
    private Resources resources;
    private List<PickerItem> ampmItems, hourItems, minuteItems;
    /**
     * editMode 0 means an existing alarm is edited, which shows the edit title and the delete row;
     * any other value is treated as a new alarm. alarmPosition is the slot index handed to
     * AlarmStore.replaceAlarmAndSave.
     */
    private int editMode, alarmPosition;
    private AlarmFragment callback;
    /**
     * Mutated in place by the picker and volume listeners, and replaced as a whole when an update
     * event arrives.
     */
    AlarmItem alarmItem;
    private DeviceInfo currentDevice;
    /**
     * The EventBus subscription made in finishPageSetup, kept so onDestroyView can end it.
     */
    private Disposable alarmUpdateDisposable;

    /**
     * amText and pmText are the AM/PM picker rows and are also compared against the selected row
     * to decide isAm.
     */
    String amText = null;
    private String pmText = null;

    public void setCallback(AlarmFragment callback)
    {
        this.callback = callback;
    }

    /**
     * initPageViews reads editMode and refreshViews reads alarmItem, so this must run before
     * createView. The device is captured now and later used by save and delete, while the done
     * check reads the application's current device at tap time.
     */
    public void setAlarmArgs(int editMode, int alarmPosition, AlarmItem alarmItem)
    {
        this.editMode = editMode;
        this.alarmPosition = alarmPosition;
        this.alarmItem = alarmItem;
        this.currentDevice = WAApplication.instance.currentDevice;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with a null parent means the root's layout_ attributes are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.frag_alarm_picker_layout_new, null);
        resources = WAApplication.instance.getResources();
        initPageViews();
        finishPageSetup();
        bindPageListeners();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Disposing stops later events from calling refreshViews on views that no longer exist;
        // nulling prevents a second dispose.
        if (alarmUpdateDisposable != null) {
            alarmUpdateDisposable.dispose();
            alarmUpdateDisposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void initPageViews()
    {
        amText = resources.getString(R.string.alarm_am);
        pmText = resources.getString(R.string.alarm_pm);
        ampmPicker = ((PickerScrollView)rootView.findViewById(R.id.pickerscrlllview));
        ampmPicker.setClickable(false);
        hourPicker = ((PickerScrollView)rootView.findViewById(R.id.pickerscrlllview1));
        minutePicker = ((PickerScrollView)rootView.findViewById(R.id.pickerscrlllview2));
        doneButton = ((Button)rootView.findViewById(R.id.vmore));
        cancelButton = ((Button)rootView.findViewById(R.id.vback));
        ((TextView)rootView.findViewById(R.id.vtitle)).setText(StringResources.getString(this.editMode == 0 ? "alarm_Edit_clock" : "alarm_New_Clock"));
        cancelButton.setText(StringResources.getString("alarm_Cancel"));
        this.deleteText = ((TextView)rootView.findViewById(R.id.tv_delete_alarm));
        this.deleteLayout = ((LinearLayout)rootView.findViewById(R.id.ll_delete_alarm));
        deleteText.setText(StringResources.getString("devicelist_Delete_Alarm"));
        // INVISIBLE keeps the row's space in the layout for new alarms while hiding it.
        this.deleteLayout.setVisibility(editMode == 0 ? View.VISIBLE : View.INVISIBLE);
        doneButton.setText(resources.getString(R.string.job_done));
        doneButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        cancelButton.setBackground(null);
        doneButton.setBackground(null);
        musicLayout = rootView.findViewById(R.id.relative_music);
        rateLayout = rootView.findViewById(R.id.relative_rate);
        lightingLayout = rootView.findViewById(R.id.relative_lighting);
        volumeText = rootView.findViewById(R.id.alarm_volume_text);
        volumeSeekBar = rootView.findViewById(R.id.vdevice_select_volseeker1);
        musicLabelText = rootView.findViewById(R.id.choos_music_text1);
        musicNameText = rootView.findViewById(R.id.choos_music_text);
        lightingLabel = rootView.findViewById(R.id.tv_label_lighting);
        this.ampmPicker.setVisibility(View.VISIBLE);
        this.ampmPicker.setmMaxTextSize(this.resources.getDimension(R.dimen.font_20));
        this.ampmPicker.setmMinTextSize(this.resources.getDimension(R.dimen.font_14));
        this.hourPicker.setmMaxTextSize(this.resources.getDimension(R.dimen.font_20));
        this.hourPicker.setmMinTextSize(this.resources.getDimension(R.dimen.font_14));
        this.minutePicker.setmMaxTextSize(this.resources.getDimension(R.dimen.font_20));
        this.minutePicker.setmMinTextSize(this.resources.getDimension(R.dimen.font_14));
    }

    /**
     * Shared by both picker listeners and refreshViews to convert the 12-hour picker rows into the
     * 24-hour value stored in alarmItem.
     */
    boolean isAm = true;
    /**
     * Setup {@link View.OnClickListener}s
     */
    @Override
    public void bindPageListeners()
    {
        // Listeners are attached after the pickers are filled and the initial selection is made in
        // finishPageSetup.
        doneButton.setOnClickListener(this);
        musicLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        lightingLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        ampmPicker.setOnSelectListener(new PickerScrollView.OnSelectListener()
        {
            @Override
            public void onSelect(PickerItem pickers, int position)
            {
                // Selecting the PM row makes isAm false, so the hour already shown is re-stored in
                // 24-hour form.
                isAm = pickers.getValue().equals(amText);
                int nHour = Integer.parseInt(hourPicker.getCurrentSelected().getValue());
                // Conversion examples: AM with 12 stores 0, PM with 12 stores 12, PM with 3 stores
                // 15, AM with 5 stores 5.
                if (isAm && nHour == 12) {
                    nHour = 0;
                }
                else if (!isAm && nHour == 12) {
                    // 12 PM stays 12
                }
                else if (!isAm) {
                    nHour += 12;
                }
                alarmItem.setHour(nHour);
            }
        });
        hourPicker.setOnSelectListener(new PickerScrollView.OnSelectListener()
        {
            @Override
            public void onSelect(PickerItem pickers, int position)
            {
                // Uses the same conversion as the AM/PM listener, with the isAm value last set
                // there or by refreshViews.
                int nHour = Integer.parseInt(pickers.getValue());
                if (isAm && nHour == 12) {
                    nHour = 0;
                }
                else if (!isAm && nHour == 12) {
                    // 12 PM stays 12
                }
                else if (!isAm) {
                    nHour += 12;
                }
                alarmItem.setHour(nHour);
            }
        });
        minutePicker.setOnSelectListener(new PickerScrollView.OnSelectListener()
        {
            @Override
            public void onSelect(PickerItem pickers, int position)
            {
                // Parses the two-digit label, so row "07" stores 7 as the minute.
                int nHour = Integer.parseInt(pickers.getValue());
                alarmItem.setMinute(nHour);
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // refreshViews later calls setProgress, which fires this listener again with the
                // value it just read, so the item is rewritten with the same number.
                volumeText.setText(progress + "%");
                // 保存到实例中
                alarmItem.setSoundMode(progress);
            }
        });
    }

    @Override
    public void finishPageSetup()
    {
        this.ampmItems = new ArrayList<>();
        this.hourItems = new ArrayList<>();
        this.minuteItems = new ArrayList<>();
        // Labels 1 to 12 must match String.valueOf(getHour12()), or setSelected in
        // refreshViews finds no row.
        for (int i = 1; i <= 12; i++)
        {
            this.hourItems.add(new PickerItem(String.valueOf(i)));
        }
        for (int i = 0; i < 60; i++)
        {
            // Two-digit labels "00" to "59", formatted the same way refreshViews formats the
            // minute when selecting.
            this.minuteItems.add(new PickerItem(String.format("%02d", Integer.valueOf(i))));
        }
        // amText and pmText are set in initPageViews, which createView calls before finishPageSetup.
        // Reversing that order would add null labels here.
        this.ampmItems.add(new PickerItem(this.amText));
        this.ampmItems.add(new PickerItem(this.pmText));
        this.ampmPicker.setData(this.ampmItems);
        this.hourPicker.setData(this.hourItems);
        this.minutePicker.setData(this.minuteItems);

        // subscribe alarm update event
        alarmUpdateDisposable = EventBus.getInstance().toObservable()
                .filter(event -> AlarmEditFragment.this.isAdded())
                .filter(event -> event.getType() == EventMessage.EventType.EVENT_UPDATE_ALARM_ITEM)
                // main thread required by UI update
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event.getData() != null)
                .map(event -> (AlarmItem) event.getData())
                .subscribe(item -> {
                    alarmItem = item;
                    // Also runs once directly in finishPageSetup, so the views show the alarm before
                    // any event arrives.
                    refreshViews();
                });
        this.refreshViews();
    }

    final void refreshViews() {
        // Time
        isAm = alarmItem.isAm();
        // getHour12 has to yield a value from 1 to 12, since hour rows exist only for those
        // labels.
        int hourValue = alarmItem.getHour12();
        String ampmItem = isAm ? amText : pmText;
        ampmPicker.setSelected(ampmItem);
        hourPicker.setSelected(String.valueOf(hourValue));

        byte minuteValue = alarmItem.getMinute();
        // The byte minute is formatted with %02d, so minute 5 selects row "05".
        minutePicker.setSelected(String.format("%02d", minuteValue));

        // The week mask is shown as repeat text in this label; the music title goes to
        // musicNameText below.
        musicLabelText.setText(AlarmItem.toRepeatText(alarmItem.getWeekMask()));
        // Music
        if (alarmItem.getVolume() == 1) {
            int songIndex = alarmItem.getPresetIndex();
            String[] songs = LightingUtils.getAlarmSongs();
            String songTitle = songs[Math.min(songIndex, songs.length - 1)];
            musicNameText.setText(songTitle);
        } else {
            // For other modes the stored remark is shown if present; otherwise the preset list is
            // fetched from the device and applyItems fills the title later.
            String remark = alarmItem.getRemark();
            if (!TextUtils.isEmpty(remark)) {
                musicNameText.setText(DisplayTextUtils.formatName(remark));
            } else {
                int presetIndex = alarmItem.getPresetIndex();
                // request the preset list
                requestPlaylist(presetIndex);
            }
        }
        lightingLabel.setText(alarmItem.getLightingName());

        // volume
        byte volumeValue = alarmItem.getSoundMode();
        // The stored sound mode is displayed as a percentage and also positions the seek bar.
        volumeText.setText(volumeValue + "%");
        volumeSeekBar.setProgress(volumeValue);
    }

    @Override
    public void onClick(View v)
    {
        AlarmSettingMainActivity activity = (AlarmSettingMainActivity)getActivity();

        if (v == cancelButton) {
            FragmentUtils.popBackStack(activity);
        } else if (v == doneButton) {
            // a current device is required to save the alarm
            if (WAApplication.instance.currentDevice == null)
                return;
            // Saving happens before the page is popped, so the callback reloads while this
            // fragment still holds the edited item.
            saveAlarm();
            FragmentUtils.popBackStack(activity);
        } else if (v == musicLayout) {
            // 进入Music设置页
            AlarmMusicFragment resumeFragment = new AlarmMusicFragment();
            // Sub-pages work on a copy, so this form's alarm changes only when an update event
            // delivers the result.
            resumeFragment.setAlarmData(alarmItem.copy());
            FragmentUtils.addFragment(activity, R.id.vfrag, resumeFragment, true);
        } else if (v == rateLayout) {
            // 进入Rate设置页
            RateFragment rateFragment = new RateFragment();
            rateFragment.setAlarmData(alarmItem.copy());
            FragmentUtils.addFragment(activity, R.id.vfrag, rateFragment, true);
        } else if (v == lightingLayout) {
            LightingListFragment lightingListFragment = new LightingListFragment();
            lightingListFragment.setSchedule(alarmItem.copy());
            FragmentUtils.addFragment(activity, R.id.vfrag, lightingListFragment, true);
        } else if (v == deleteLayout) {
            // Mode 3 is sent to the device first, then the local slot at alarmPosition is cleared
            // by storing null and the list is reloaded.
            alarmItem.setMode(3);
            McuCommands.sendCreativeValue(alarmItem);
            // 保存到实例中
            AlarmStore.replaceAlarmAndSave(currentDevice, alarmPosition, null);
            // 通知调用者
            callback.reloadAlarms();
            // 退出
            FragmentUtils.popBackStack(activity);
        }
    }

    /**
     * Shows a wait dialog, schedules a 10-second fallback that hides it, then asks the current
     * device for its playlists. Success hides the dialog, clears the fallback and posts
     * applyItems; failure hides the dialog and clears the fallback, leaving the title unchanged.
     */
    private void requestPlaylist(final int index) {
        // 显示加载进度条
        WAApplication.instance.showProgressDialog(getActivity(), true, getActivity().getString(R.string.pleasewait));

        // 如果超时则隐藏加载进度条
        handler.postDelayed(() -> WAApplication.instance.showProgressDialog(getActivity(), false, null), 10 * 1000);

        // 请求播放列表
        PlaybackService.getPlaylists(WAApplication.instance.currentDevice, new PlaybackService.PlaylistCallback() {
            @Override
            public void onSuccess(final List<PresetSlot> playlists) {
                // 隐藏加载进度条
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

                if (handler != null) {
                    // Removes the pending timeout so it cannot fire after the dialog is already
                    // hidden.
                    handler.removeCallbacksAndMessages(null);

                    // Posting through the handler runs applyItems on the handler's looper thread
                    // instead of the callback's thread.
                    handler.post(() -> applyItems(playlists, index));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // 隐藏加载进度条
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

                // 清空回调
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    void applyItems(List<PresetSlot> playlists, int index) {
        // The list is trimmed to the smaller of the device's preset count and
        // AppConfig.maxPresetCount; for example 12 presets against a maximum of 10 passes 10.
        int presetCount = WAApplication.instance.currentDevice.status.presetCount;
        List<PresetSlot> presets = DisplayTextUtils.trimList(playlists,
                presetCount > AppConfig.maxPresetCount ? AppConfig.maxPresetCount : presetCount);
        if (presets.isEmpty()) {
            return;
        }
        // The index is clamped into the list: -1 becomes 0, and index 9 with 6 presets selects the
        // last one at 5.
        int position = Math.max(0, index);
        PresetSlot preset = presets.get(Math.min(presets.size() - 1, position));
        musicNameText.setText(DisplayTextUtils.formatName(preset.name));
    }

    /**
     * Stores the alarm locally at alarmPosition, sends it to the device, then has the list
     * fragment reload, using the device captured in setAlarmArgs.
     */
    private void saveAlarm() {
        // 保存到实例中
        AlarmStore.replaceAlarmAndSave(currentDevice, alarmPosition, alarmItem);
        McuCommands.sendCreativeValue(alarmItem);
        // 通知AlarmFragment
        callback.reloadAlarms();
    }
}
