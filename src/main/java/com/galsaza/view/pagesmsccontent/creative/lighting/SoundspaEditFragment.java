/*
 * Edits or creates one Soundspa entry, a LightingCommand keyed by channel and kept in
 * LightingStore. bind selects the entry: either a copy of the stored command whose group equals
 * the channel, or a new one from LightingCommand.forChannel. The screen changes only that copy,
 * and original keeps the stored object. Moving the timer bar writes the minutes into the copy's
 * mode field and puts the copy into LightingStore right away. Done saves the copy with
 * replaceItemAndSave, sends it through McuCommands, reloads the parent SoundspaFragment and pops.
 * Cancel passes null for the channel in add mode, or puts original back in edit mode. The sound
 * and lighting-mode rows open child pickers that share the same lighting object.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.views.view.seekbar.rbalarm.AlarmRangeBar;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingStore;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.HashMap;

public class SoundspaEditFragment extends PresetPageFragment implements View.OnClickListener {
    private ContainerActivity activity;
    private Resources resources;
    private DeviceInfo device;
    private Button cancelButton, doneButton;
    private TextView titleView;
    private TextView songNameView, lightingNameView, deleteButton, syncButton, timerLabel;
    private LinearLayout deleteLayout;
    private RelativeLayout soundLayout, lightingModeLayout;
    private AlarmRangeBar rangeBar;
    /**
     * mode is the screen mode (0 edits, anything else adds). It is separate from
     * lighting.getMode(), which holds the timer minutes.
     */
    private int channel, mode;
    private LightingCommand lighting;
    /**
     * The stored object itself, set only when bind finds an existing entry. Cancel in edit mode
     * puts it back.
     */
    private LightingCommand original;
    /**
     * May stay null. reloadItems is called only when a callback was set.
     */
    private SoundspaFragment soundspaFragment;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_creative_soundspa_edit, null);
        activity = (ContainerActivity) getActivity();
        resources = WAApplication.instance.getResources();
        // bind must already have run: initPageViews reaches setupTimerBar, which reads lighting.
        // initHeader comes last because it styles cancelButton and doneButton, which initPageViews
        // looks up.
        initPageViews();
        bindPageListeners();
        initHeader();
        return contentView;
    }

    /**
     * Call this before the view is created. initPageViews reads mode, and the labels and timer
     * bar read lighting, which stays null until this runs. Mode 0 edits an existing entry; any
     * other mode adds a new one.
     */
    public void bind(DeviceInfo info, int mode, int channel) {
        this.device = info;
        this.mode = mode;
        this.channel = channel;
        // Edit a copy of the stored entry for this channel, or start a new one
        boolean found = false;
        // Null entries are skipped and the first matching group wins. The copy leaves the stored
        // object untouched, which the edit-mode cancel depends on.
        for (LightingCommand c : LightingStore.getItems()) {
            if (c != null && c.getGroup() == this.channel) {
                lighting = c.copy();
                original = c;
                found = true;
                break;
            }
        }
        // The channel is narrowed to a byte, so only values from -128 to 127 pass unchanged. For
        // example, 200 becomes -56.
        if (!found) lighting = LightingCommand.forChannel((byte) this.channel);
    }
    public void setCallback(SoundspaFragment fragment) {
        soundspaFragment = fragment;
    }

    @Override
    public void initPageViews() {
        cancelButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        doneButton = (Button) contentView.findViewById(R.id.vmore);
        rangeBar = (AlarmRangeBar) contentView.findViewById(R.id.alarm_rangebar);
        timerLabel = (TextView) contentView.findViewById(R.id.vTimer);
        songNameView = (TextView) contentView.findViewById(R.id.tv_soundspa_edit_song_name);
        lightingNameView = (TextView) contentView.findViewById(R.id.tv_soundspa_edit_lighting_name);
        deleteButton = (TextView) contentView.findViewById(R.id.bt_soundspa_edit_delete_soundspa);
        deleteButton.setOnClickListener(this);
        deleteLayout = (LinearLayout) contentView.findViewById(R.id.ll_soundspa_edit_delete_soundspa);
        syncButton = (TextView) contentView.findViewById(R.id.bt_soundspa_edit_sync_all_devices);
        syncButton.setOnClickListener(this);
        soundLayout = (RelativeLayout) contentView.findViewById(R.id.rl_soundspa_edit_sound);
        soundLayout.setOnClickListener(this);
        lightingModeLayout = (RelativeLayout) contentView.findViewById(R.id.rl_soundspa_edit_lighting_mode);
        lightingModeLayout.setOnClickListener(this);

        // The delete row is shown only when editing an existing entry.
        deleteLayout.setVisibility(mode == 0 ? View.VISIBLE: View.GONE);
        initPageView(contentView);
        // finishPageSetup builds the timer bar here, so rangeBar must already be looked up above.
        finishPageSetup();
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
        setupTimerBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        showLightingInfo();
    }

    public void showLightingInfo() {
        // Reads lighting, so this fails if bind was never called.
        songNameView.setText(lighting.getChannelName());
        lightingNameView.setText(lighting.getName());
        timerLabel.setText(StringResources.getString("devicelist_Timer"));
    }

    public void initHeader() {
        cancelButton.setBackground(null);
        cancelButton.setText(getString(R.string.Cancel));
        cancelButton.setTextColor(getResources().getColor(R.color.lighting_blue));
        cancelButton.setOnClickListener(this);

        String text = StringResources.getString(mode == 0 ? "devicelist_Edit_Soundspa" : "devicelist_Add_Soundspa");
        text = StringResources.getString(text);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(text);
        doneButton.setText(getString(R.string.Done));
        doneButton.setBackground(null);
        doneButton.setTextColor(getResources().getColor(R.color.lighting_blue));
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
        contentView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    private void setupTimerBar() {
        HashMap<Integer, String> map = new HashMap<>();
        String[] arr = WAApplication.instance.getResources().
                getStringArray(R.array.creative_soundspa_timer);
        String minutes = StringResources.getString("devicelist_Min");
        for (int i = 0; i < arr.length; i++) {
            // Index 0 pairs with 0 minutes and gets no unit suffix. Every other label gets the
            // localized "Min" string.
            String atom = arr[i] + (i == 0 ? "" : minutes);
            map.put(i, atom);
        }
        rangeBar.setBarTexts(map);
        // Six ticks, one for each entry in timerMinutes.
        rangeBar.setTickCount(6);
        rangeBar.setThumbIndices(indexFor(lighting));
    }

    /**
     * Minute value for each bar index 0 to 5. Both indexFor and the bar listener read this table.
     */
    private final byte[] timerMinutes = {0, 15, 30, 45, 60, 90};
    // Maps the stored minutes to the nearest tick of the timer bar
    public int indexFor(LightingCommand model) {
        int x = lighting.getMode();
        // A negative stored value is replaced with 30 minutes on the lighting object, which gives
        // index 2.
        if (x < 0) {
            lighting.setMode(timerMinutes[2]);
            x = timerMinutes[2];
        }

        final int t1 = (timerMinutes[0] + timerMinutes[1]) / 2;
        final int t2 = (timerMinutes[1] + timerMinutes[2]) / 2;
        final int t3 = (timerMinutes[2] + timerMinutes[3]) / 2;
        final int t4 = (timerMinutes[3] + timerMinutes[4]) / 2;
        final int t5 = (timerMinutes[4] + timerMinutes[5]) / 2;
        return x < t1 ? 0 :
                (x >= t1 && x < t2) ? 1 :
                    (x >= t2 && x < t3) ? 2 :
                        (x >= t3 && x < t4) ? 3 :
                            (x >= t4 && x < t5) ? 4 : 5;
    }

    @Override
    public void bindPageListeners() {
        rangeBar.setOnRangeBarChangeListener(new AlarmRangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChanged(AlarmRangeBar bar, int index) {
                // Ignores indices past the table, such as 6 or higher.
                if (index < timerMinutes.length) {
                    lighting.setMode(timerMinutes[index]);
                    // The store is updated on every move, before Done. This is why Cancel has to
                    // restore original or clear the channel.
                    LightingStore.putItem(channel, lighting);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.vmore:
            // Saves first, then sends the same command to the device, then refreshes the parent
            // list before leaving.
            LightingStore.replaceItemAndSave(device, channel, lighting);
            McuCommands.sendLightingSettings(lighting);
            if (soundspaFragment != null) {
                soundspaFragment.reloadItems();
            }
            FragmentUtils.popBackStack(activity);
            break;
        case R.id.vback:
            // In add mode the channel is cleared by passing null. In edit mode the stored object
            // is restored, because the bar listener may already have replaced it with the copy.
            if (mode != 0) {
                LightingStore.replaceItemAndSave(device, channel, null);
            } else if (original != null) {
                // In edit mode, the entry stored before editing is put back.
                LightingStore.putItem(channel, original);
            }
            FragmentUtils.popBackStack(activity);
            break;
        case R.id.rl_soundspa_edit_sound:
            SoundspaSongsFragment fragment = new SoundspaSongsFragment();
            // The picker gets the same lighting object, so a song it chooses lands in the copy
            // that Done saves.
            fragment.setLightingItem(lighting);
            fragment.setCallback(this);
            FragmentUtils.addFragment(activity, R.id.activity_container, fragment, true);
            break;
        case R.id.rl_soundspa_edit_lighting_mode:
            LightingListFragment2 lightingListFragment = new LightingListFragment2();
            lightingListFragment.setLightingModel(lighting);
            lightingListFragment.setSelectionListener(this);
            FragmentUtils.addFragment(activity, R.id.activity_container, lightingListFragment, true);
            break;
        case R.id.bt_soundspa_edit_delete_soundspa:
            // The effect is changed and sent to the device before the store entry is cleared with
            // null.
            lighting.setEffect((byte) 3);
            McuCommands.sendLightingSettings(lighting);
            LightingStore.replaceItemAndSave(device, channel, null);
            if (soundspaFragment != null) {
                soundspaFragment.reloadItems();
            }
            FragmentUtils.popBackStack(activity);
            break;
        default:
            break;
        }
    }

    /**
     * Redraws the labels by calling onResume directly, so super.onResume also runs again.
     */
    public void refresh() {
        onResume();
    }
}
