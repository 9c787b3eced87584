/*
 * Shows and edits the settings of one speaker, given through setDevice before the view is created.
 * onCreateView binds the views, attaches one shared click listener, sets up the group button and
 * subscribes to lighting events from the EventBus. onResume then fills in the rows through
 * updateView, and onDestroyView disposes the subscription. Renaming goes through MultiroomApi,
 * directly or via the group master, with resends on failure and a finish of the host activity on
 * success. Forgetting asks for confirmation, resets the device through DeviceApi, then polls the
 * device list on a Timer before leaving.
 */
package com.galsaza.view.devsetting.creative;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.AliasDeviceDao;
import com.galsaza.api.DeviceApi;
import com.galsaza.api.MultiroomApi;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.devsetting.creative.lighting.LightingFragment;
import com.galsaza.view.dialog.ConfirmPopupWindow;
import com.galsaza.view.pagesdevconfig.AboutDeviceActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import app.core.ThemeColors;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeakerSettingsFragment extends Fragment {
    private View rootView = null;

    private Button backButton = null;

    private TextView titleView = null;

    private Button moreButton = null;

    private EditText nameEdit = null;

    private ImageView deleteImage = null;

    private RelativeLayout infoLayout = null;

    private RelativeLayout sourceLayout = null;

    private RelativeLayout lightingLayout = null;

    private TextView sourceValueView = null;

    private TextView lightingValueView = null;

    private TextView forgetView;

    private RelativeLayout refactoryLayout = null;

    /**
     * Speaker shown here, set by setDevice before display. While it or its status is null,
     * updateView leaves the rows unfilled.
     */
    private DeviceInfo device = null;

    /**
     * Name written into nameEdit by the last updateView; a Done action with the same text sends no
     * rename.
     */
    private String originalName = null;

    /**
     * Read only in updateGroupButton during onCreateView, so it must be set before the view is
     * created to take effect.
     */
    private boolean hideGroupButton = false;

    boolean dirty = false;

    private TextView sourceTitleView;

    private TextView lightTitleView;

    private TextView nameTitleView;

    private TextView speakerInfoView;

    /**
     * Subscription made in subscribeMcuEvents, kept so onDestroyView can dispose it.
     */
    private Disposable mcuDisposable;

    public void setDevice(DeviceInfo aDevice) {
        this.device = aDevice;
    }

    public void setHideGroupButton(boolean hide) {
        this.hideGroupButton = hide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.creative_speaker_settings, null);
        // bindViews must run first, because setListeners and setupView use the fields it fills.
        // The row values are loaded later, by updateView from onResume().
        bindViews();
        setListeners();
        setupView();
        return rootView;
    }

    public void bindViews() {
        forgetView = (TextView) rootView.findViewById(R.id.txt_forget);
        nameTitleView = (TextView) rootView.findViewById(R.id.txt_name);
        speakerInfoView = (TextView) rootView.findViewById(R.id.txt_speaker_info);
        sourceTitleView = (TextView) rootView.findViewById(R.id.txt_source);
        lightTitleView = (TextView) rootView.findViewById(R.id.txt_light);

        backButton = (Button) rootView.findViewById(R.id.vback);
        backButton.setBackground(null);
        Drawable drawable = getResources().getDrawable(R.drawable.select_icon_menu_back);
        // setCompoundDrawables draws a drawable only within its bounds, so they are set from its
        // minimum size before it is attached.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setText("");
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(StringResources.getString("devicelist_Speaker_Settings"));

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setBackground(null);
        // The same px10 dimension is used as padding on all four sides.
        int p = getResources().getDimensionPixelSize(R.dimen.px10);
        moreButton.setPadding(p, p, p, p);

        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        deleteImage = (ImageView) rootView.findViewById(R.id.img_del);

        infoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_info);
        sourceLayout = (RelativeLayout) rootView.findViewById(R.id.rl_source);
        lightingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_lighting);

        sourceValueView = (TextView) rootView.findViewById(R.id.tv_source);
        lightingValueView = (TextView) rootView.findViewById(R.id.tv_lighting);

        refactoryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_refactory);
        nameTitleView.setText(StringResources.getString("devicelist_Speaker_Name"));
        speakerInfoView.setText(StringResources.getString("devicelist_Speaker_Info"));
        sourceTitleView.setText(StringResources.getString("content_Source"));
        lightTitleView.setText(StringResources.getString("devicelist_Lighting_On"));
        forgetView.setText(StringResources.getString("devicelist_Forget_This_Speaker"));
    }

    /**
     * Does nothing until both device and its status are set. Runs from onResume(), and again after a
     * lighting update whose mode is above 8.
     */
    public final void updateView() {
        if (device == null) {
            return;
        }

        if (device.status == null) {
            return;
        }

        // A slave speaker gets only the name and info rows; the source, lighting and forget rows
        // are hidden.
        if (TextUtils.equals(device.role, "slave")) {
            sourceLayout.setVisibility(View.GONE);
            lightingLayout.setVisibility(View.GONE);
            refactoryLayout.setVisibility(View.GONE);
        } else {
            sourceLayout.setVisibility(View.VISIBLE);
            refactoryLayout.setVisibility(View.VISIBLE);
            // The lighting row appears only when WifiUtils.isCustomProject accepts the device.
            if (WifiUtils.isCustomProject(device)) {
                lightingLayout.setVisibility(View.VISIBLE);
            } else {
                lightingLayout.setVisibility(View.GONE);
            }
        }

        originalName = device.name;
        nameEdit.setText(originalName);
        // Puts the cursor after the last character; device.name must be non-null here, or length()
        // throws.
        nameEdit.setSelection(originalName.length());

        sourceValueView.setText(getSourceName());

        LightingItem selectedItem = LightingManager.loadSelectedItem();
        // An empty string is shown when LightingManager has no selected item.
        lightingValueView.setText(selectedItem != null ? selectedItem.getName() : "");

    }

    /**
     * Maps device.playStatus.getMode() to a label, ignoring case. For example, "Bluetooth" gives
     * devicelist_Bluetooth, "line-in2" gives devicelist_Soundspa, and any unlisted mode falls
     * through to devicelist_Wi_Fi. playStatus and its mode must be non-null.
     */
    private String getSourceName() {
        String sour = device.playStatus.getMode();
        if (sour.equalsIgnoreCase("line-in")) {
            return StringResources.getString("AUX");
        } else if (sour
                .equalsIgnoreCase("bluetooth")) {
            return StringResources.getString("devicelist_Bluetooth");
        } else if (sour
                .equalsIgnoreCase("secord_linein") || sour.equalsIgnoreCase("line-in2")) {
            return StringResources.getString("devicelist_Soundspa");
        } else {
            return StringResources.getString("devicelist_Wi_Fi");
        }
    }

    /**
     * Redraws only the source value, without updateView's null checks, row visibility or name
     * reset; device and its playStatus must already be set.
     */
    public void updateSourceName() {
        sourceValueView.setText(getSourceName());
    }

    public void setListeners() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift
                // as text is typed or cleared.
                if (s == null || s.length() == 0) {
                    deleteImage.setVisibility(View.INVISIBLE);
                } else {
                    deleteImage.setVisibility(View.VISIBLE);
                }
            }
        });
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is EditorInfo.IME_ACTION_DONE
                if (actionId == 6) {
                    hideKeyboard(nameEdit);
                    String inputName = nameEdit.getText().toString();

                    // Empty text or the unchanged name ends the action without a request;
                    // returning true marks the Done action as handled either way.
                    if (inputName == null || inputName.length() == 0 || originalName.equals(inputName)) {
                        return true;
                    }
                    // A name used by another speaker only shows a toast; the edited text stays in
                    // the field.
                    if (isNameTaken(inputName)) {
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("adddevice_Name_exists"));
                    } else {
                        renameDevice(inputName);
                    }
                    return true;
                }
                return false;
            }
        });

        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged above, which hides this icon.
                nameEdit.setText("");
            }
        });

        // All six views share clickListener, which tells them apart by identity.
        backButton.setOnClickListener(clickListener);
        sourceLayout.setOnClickListener(clickListener);
        lightingLayout.setOnClickListener(clickListener);
        infoLayout.setOnClickListener(clickListener);
        refactoryLayout.setOnClickListener(clickListener);

        moreButton.setOnClickListener(clickListener);
    }

    /**
     * Checks the name against online devices and then slaves, other than this device, ignoring case. Entries with an empty
     * name are skipped. An exception on one entry, such as a null name, skips only that entry.
     */
    public boolean isNameTaken(String inputName) {
        if (inputName == null) {
            return false;
        }
        // Both lists are read fresh on each call; the slave collection is copied into an array
        // before the loop.
        List<DeviceInfo> onlineList = DeviceManager2.getInstance().getAllDevices();
        DeviceInfo[] slaveList = DeviceManager.getInstance().getAllSlaves().toArray(new DeviceInfo[0]);

        for (int i = 0; i < onlineList.size(); i++) {
            try {
                DeviceInfo dev = onlineList.get(i);
                // Example: input "kitchen" matches an online device named "Kitchen" and returns
                // true, unless that device has this speaker's uuid; with device null, any match
                // counts.
                if (dev != null && dev.name.length() > 0 && inputName.equalsIgnoreCase(dev.name) && (device == null || !TextUtils.equals(dev.uuid, device.uuid))) {
                    return true;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Slaves are checked only when no online device matched, using the same rule.
        for (int i = 0; i < slaveList.length; i++) {
            try {
                DeviceInfo dev = slaveList[i];
                if (dev != null && dev.name.length() > 0 && inputName.equalsIgnoreCase(dev.name) && (device == null || !TextUtils.equals(dev.uuid, device.uuid))) {
                    return true;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Created with the fragment instance, so it is already set when setListeners attaches it in
     * onCreateView.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == sourceLayout) {
                hideKeyboard(nameEdit);
                // Hides the keyboard first, then opens source selection in vframe with this
                // fragment as callback and the same DeviceInfo.
                SourceSelectFragment fr = new SourceSelectFragment();
                fr.setCallback(SpeakerSettingsFragment.this);
                fr.setDevice(device);
                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, fr, true);

            } else if (v == infoLayout) {
                // The app-wide currentDevice is set before the start. Because the activity starts
                // it, the result for request code 100 returns to the activity's onActivityResult,
                // not this fragment's.
                WAApplication.instance.currentDevice = device;
                Intent intent = new Intent(getActivity(), AboutDeviceActivity.class);
                getActivity().startActivityForResult(intent, 100);

            } else if (v == refactoryLayout) {
                // The forget row only opens the confirmation; the reset runs from its confirm
                // button through forgetSpeaker.
                showForgetDialog();

            } else if (v == moreButton) {
                hideKeyboard(nameEdit);
                CreateGroupFragment mf = new CreateGroupFragment();
                mf.setDevice(device);
                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, mf, true);

            } else if (v == backButton) {
                // Pops the back stack when getActivity().getSupportFragmentManager().getBackStackEntryCount() is above zero, and otherwise finishes getActivity().
                // Nothing happens if getActivity() is null.
                if (getActivity() != null) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        FragmentUtils.popBackStack(getActivity());
                    } else {
                        getActivity().finish();
                    }
                }
            } else if (v == lightingLayout) {
                // LightingFragment is given this fragment as callback but no device.
                LightingFragment fr = new LightingFragment();
                fr.setCallback(SpeakerSettingsFragment.this);
                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, fr, true);

            }
        }
    };

    /**
     * Confirm is wired to ForgetDeviceClickListener, which calls forgetSpeaker; the popup is
     * placed at the bottom centre of the window that holds the forget row.
     */
    private void showForgetDialog() {
        ConfirmPopupWindow dlg = new ConfirmPopupWindow(getActivity());

        dlg.setOnConfirmListener(ForgetDeviceClickListener.create(this));

        dlg.showAtLocation(refactoryLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a child fragment, so the rows show the
        // device's current name, source and lighting.
        updateView();
    }

    public void setupView() {
        // Runs once per created view, so the group button is not refreshed by onResume.
        updateGroupButton();
        subscribeMcuEvents();
    }

    /**
     * Order matters here. FragmentAddedPredicate runs before LightingUpdatePredicate casts to
     * EventMessage. observeOn sits before the payload check, the mapper and the consumer, so they
     * and the updateView they call run on the main thread. The consumer expects the mapped value
     * to be a String.
     */
    private void subscribeMcuEvents() {
        McuCommands.sendNext();
        mcuDisposable = EventBus.getInstance().toObservable()
         .filter(FragmentAddedPredicate.create(this))
         .filter(LightingUpdatePredicate.instance())
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .filter(PayloadPresentPredicate.instance())
         .map(LightDataMapper.instance())
         .subscribe(LightingDataConsumer.create(this));
    }

    private void updateGroupButton() {
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);

        // With group mode on, the button shows the Group label and is enabled only when
        // canCreateGroup finds a partner; with group mode off, it is hidden.
        if (WAApplication.instance.groupModeEnabled) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setText(StringResources.getString("devicelist_Group"));

            if (canCreateGroup()) {
                moreButton.setEnabled(true);
                moreButton.setTextColor(StringResources.createColorStateList(ThemeColors.buttonText, ThemeColors.pressedText));
            } else {
                moreButton.setEnabled(false);
                moreButton.setTextColor(getResources().getColor(R.color.color_4D4D4F));
            }
        } else {
            moreButton.setVisibility(View.GONE);
        }

        // hideGroupButton overrides both cases above and hides the button.
        if (hideGroupButton) {
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when some other device in DeviceManager2 has the role master and no slaves in
     * DeviceManager. Example: with this speaker A and a master B with no slaves, the result is
     * true; if B has one slave and no other master is free, it is false. A null or empty list or a
     * null device gives false.
     */
    private boolean canCreateGroup() {
        List<DeviceInfo> devList = DeviceManager2.getInstance().getAllDevices();
        if (devList == null || devList.size() == 0 || device == null) {
            return false;
        }
        for (DeviceInfo info : devList) {
            if (!info.uuid.equals(device.uuid)) {
                if (info.role.equals("master")) {
                    List<DeviceInfo> slaves = DeviceManager.getInstance().getSlavesOf(info.uuid);
                    if (slaves == null || slaves.size() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground; getActivity() is still
        // set during onPause, as hideKeyboard needs.
        hideKeyboard(nameEdit);
    }

    @Override
    public void onDestroyView() {
        // Disposing stops the consumer from calling updateView on the views of a destroyed layout.
        // The next onCreateView subscribes again through setupView, and nulling the field makes a
        // repeated call a no-op.
        if (mcuDisposable != null) {
            mcuDisposable.dispose();
            mcuDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * Needs a non-null getActivity(). Hides the soft keyboard for the window that holds editText.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void renameDevice(final String newName) {
        // With no device, nothing happens and no dialog is shown. Otherwise the progress dialog
        // opens before the role branch and is closed by the response handlers, or by the fallback
        // on the group path below.
        if (device != null) {
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("devicelist_Please_wait"));

            // Only the slave and master roles send a rename; a slave outside group mode is renamed
            // directly, like a master.
            if (device.role.equals("slave")) {
                if (!WAApplication.instance.groupModeEnabled) {
                    renameSpeaker(device, newName);
                } else {
                    // In group mode, a slave is renamed through its master, found by masterUuid;
                    // both must be known to the device managers.
                    if (DeviceManager.getInstance().getSlave(device.uuid) != null) {
                        DeviceInfo masterDevice = DeviceManager2.getInstance().getDeviceByUuid(device.masterUuid);
                        if (masterDevice != null) {
                            renameSpeakerInGroup(masterDevice, device, newName);
                            // Returning here leaves the dialog open for the handler to close.
                            return;
                        }
                    }
                    // The slave or its master is unknown, so no request is sent and the dialog is
                    // closed at once.
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }

            } else if (device.role.equals("master")) {
                renameSpeaker(device, newName);
            }
        }
    }

    /**
     * Arguments are copied into finals for the handler. On failure, while retries is at most 3,
     * the same rename is sent again. On success the dialog closes, the name is stored locally, and
     * then getActivity() is finished.
     */
    private void renameSpeaker(DeviceInfo deviceInfo, String newName) {
        // These locals shadow the device field, so the handler below resends and stores the name
        // for the DeviceInfo passed in, not for the field.
        final String name = newName;
        final DeviceInfo device = deviceInfo;
        MultiroomApi.setDeviceName(deviceInfo, newName, new StringResponseHandler() {
            private int retries = 0;

            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                retries++;
                // retries grows before the check, and the same handler is passed again. Failures
                // one to three each resend, and the fourth closes the dialog, so at most four
                // requests go out in all.
                if (retries <= 3) {
                    MultiroomApi.setDeviceName(device, name, this);
                } else {
                    WAApplication.instance.showProgressDialog(SpeakerSettingsFragment.this.getActivity(), false, null);
                }
            }

            @Override
            public void handleSuccessText(String text) {
                super.handleSuccessText(text);
                retries = 0;
                WAApplication.instance.showProgressDialog(SpeakerSettingsFragment.this.getActivity(), false, null);
                applyNameLocally(name, device);
                refreshDeviceList();

            }
        });
    }

    /**
     * Same flow as renameSpeaker, but the request goes through setSlaveDeviceName with the master;
     * mastero keeps the master for resends.
     */
    private void renameSpeakerInGroup(DeviceInfo master, DeviceInfo deviceInfo, String newName) {
        final DeviceInfo mastero = master;
        final DeviceInfo device = deviceInfo;
        final String name = newName;

        MultiroomApi.setSlaveDeviceName(master, deviceInfo, newName, new StringResponseHandler() {
            private int retries = 0;

            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                retries++;
                // As in renameSpeaker, there are up to three resends, four requests in all, before
                // the dialog is closed.
                if (retries <= 3) {
                    MultiroomApi.setSlaveDeviceName(mastero, device, name, this);
                } else {
                    WAApplication.instance.showProgressDialog(SpeakerSettingsFragment.this.getActivity(), false, null);
                }
            }

            @Override
            public void handleSuccessText(String text) {
                super.handleSuccessText(text);
                retries = 0;
                WAApplication.instance.showProgressDialog(SpeakerSettingsFragment.this.getActivity(), false, null);
                applyNameLocally(name, device);
                refreshDeviceList();
            }
        });
    }

    /**
     * Does nothing for an empty name or a null deviceInfo. Otherwise it changes the in-memory
     * name, saves it as the alias under the device uuid, and writes it as masterName into each
     * slave that DeviceManager lists for that uuid.
     */
    private void applyNameLocally(String name, DeviceInfo deviceInfo) {
        if (!name.equals("") && deviceInfo != null) {
            deviceInfo.name = name;

            AliasDeviceDao dao = new AliasDeviceDao();
            dao.updateDeviceAlias(deviceInfo.uuid, deviceInfo);

            List<DeviceInfo> list = DeviceManager.getInstance().getSlavesOf(deviceInfo.uuid);
            for (int i = 0; i < list.size(); i++) {
                DeviceInfo devInfo = list.get(i);
                devInfo.masterName = name;
            }
        }
    }

    private void refreshDeviceList() {
        // No list is reloaded here; the host activity is finished through AppManager.
        AppManager.getInstance().finishActivity(getActivity());
    }

    final void forgetSpeaker() {
        // device must be non-null; its uuid is captured before the request for the polling timer.
        final String deviceId = device.uuid;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("devicelist_Please_wait"));

        DeviceApi.restoreToDefault(device, new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                // On failure only the dialog closes, and the fragment stays open.
                WAApplication.instance.showProgressDialog(SpeakerSettingsFragment.this.getActivity(), false, null);
            }

            @Override
            public void handleSuccessText(String text) {
                super.handleSuccessText(text);
                // On success, polling starts on a new Timer, and the saved lighting items are
                // cleared by saving null.
                new DeviceRefreshTimer(deviceId).startPolling();
                LightingManager.saveItems((List<LightingItem>) null);

            }
        });
    }

    /**
     * Non-static inner Timer, so its task can reach this fragment's getActivity(); each instance
     * has its own counter.
     */
    class DeviceRefreshTimer extends Timer {

        AtomicInteger retryCounter = new AtomicInteger(0);
        String deviceId;
        final int maxRetries = 3;

        public DeviceRefreshTimer(String deviceId) {
            super();
            this.deviceId = deviceId;
        }

        public void startPolling() {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Example with maxRetries 3 and a 3000 ms period: the runs at 0 and 3000 ms
                    // bring the counter to 1 and 2 and refresh the devices. The run at 6000 ms
                    // reaches 3, cancels the task and the timer, closes the dialog and calls
                    // goToAddDevice.
                    if (retryCounter.addAndGet(1) >= maxRetries) {
                        cancel();
                        DeviceRefreshTimer.this.cancel();
                        // This runs on the Timer's own thread, not on the main thread.
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        goToAddDevice();

                    } else {
                        DeviceManager2.getInstance().refreshDevices();
                    }
                }
            };
            // A delay of 0 makes the first run start at once.
            this.scheduleAtFixedRate(task, 0, 3000);
        }

    }

    /**
     * Returns if getActivity() is null. With no connected devices left, it opens LinkDeviceAddActivity with
     * CLEAR_TOP and the LinkLoader extra. Either way, getActivity() is finished afterwards.
     */
    private void goToAddDevice() {
        if (getActivity() == null) {
            return;
        }
        WAApplication.instance.showProgressDialog(getActivity(), false, null);

        List<DeviceInfo> list = DeviceManager2.getInstance().getConnectedDevices();
        // The add-device screen opens only when DeviceManager2 reports no connected device, as a
        // null or empty list.
        if ((list == null) || (list.size() <= 0)) {
            Intent notifyintent = new Intent(getActivity(), LinkDeviceAddActivity.class);
            notifyintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifyintent.putExtra("LinkLoader", "home oncreated");
            startActivity(notifyintent);
        }

        AppManager.getInstance().finishActivity(getActivity());
    }
}
