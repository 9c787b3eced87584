/*
 * Lets the user rename a speaker group and tick or untick which devices belong to it, then sends
 * those changes and waits for them to show up. fillData builds the rows and keeps them in
 * memberList: the given speaker first, then its current group members, then every other device
 * whose own member list is null or empty. The adapter gets copies of those rows, so taps change
 * only the copies. On the done control, applyGroupChanges compares copies with originals to find
 * removals and additions. With none, only the name is sent; otherwise applyMembershipChanges sends
 * device commands and a timer polls until they take effect or 45 seconds pass, and
 * DeviceListFragment.isGrouping stays true until one of these paths clears it.
 */
package com.galsaza.view.devsetting.creative;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.api.MultiroomApi;
import com.galsaza.app.WAApplication;
import com.galsaza.app.AppManager;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.DeviceListFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.base.model.LinkStepFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GroupEditFragment extends Fragment {

    private View rootView = null;
    private Button backButton = null;
    private TextView titleView = null;
    private EditText nameEditText = null;
    private ImageView clearImage = null;
    private TextView editView = null;
    private ListView listView = null;

    /**
     * Holds the editable copies of the rows; applyGroupChanges reads its items back by index.
     */
    private MemberAdapter memberAdapter;

    /**
     * Must be set through setSpeakerInfo before the view is created; when it is null, fillData
     * leaves the name field and the list empty.
     */
    private DeviceInfo speakerInfo;
    private String groupName;
    /**
     * Written only by applyMembershipChanges and read only to pick the success toast. When both
     * kick-outs and joins are pending, the join block runs second and leaves it false.
     */
    private boolean groupMode = true; // groupMode is true => kickout, false => setMaster

    public GroupEditFragment() {

    }

    public void setSpeakerInfo(DeviceInfo speakerInfo) {
        this.speakerInfo = speakerInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews, bindListeners and initHeader all look views up in rootView, so it has to be
        // inflated first.
        rootView = inflater.inflate(R.layout.creative_speaker_group_settings, null);

        // initViews ends in fillData, so the rows exist before listeners that read memberAdapter
        // are bound.
        initViews();
        bindListeners();
        initHeader();

        return rootView;
    }

    public void initViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        backButton.setBackground(null);
        backButton.setTextColor(StringResources.createColorStateList(ThemeColors.activeAccent, ThemeColors.inactiveGray));
        Drawable drawable = getResources().getDrawable(R.drawable.select_icon_menu_back);
        // setCompoundDrawables draws with the drawable's existing bounds, so the bounds are set to
        // its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        backButton.setCompoundDrawables(drawable, null, null, null);
        backButton.setText(getResources().getString(R.string.speakers));

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(getResources().getString(R.string.group_settins));

        editView = (TextView) rootView.findViewById(R.id.edit);
        editView.setText(getResources().getString(R.string.done));
        editView.setTextColor(StringResources.createColorStateList(ThemeColors.activeAccent, ThemeColors.inactiveGray));

        nameEditText = (EditText) rootView.findViewById(R.id.et_name);
        clearImage = (ImageView) rootView.findViewById(R.id.img_del);

        listView = (ListView) rootView.findViewById(R.id.vlist);
        memberAdapter = new MemberAdapter();
        listView.setAdapter(memberAdapter);

        // Runs last because it writes into nameEditText and memberAdapter, which are found above.
        fillData();
    }

    /**
     * The original row state, never toggled. Index 0 is the speaker, and each index matches the
     * same device in the adapter's list; applyGroupChanges relies on that alignment.
     */
    private List<LinkStepFragment> memberList = null;
    private void fillData() {
        if (speakerInfo == null) {
            return;
        }

        groupName = speakerInfo.alias;
        // Falls back to the device name when no alias is set, so the field is never filled with an
        // empty alias.
        if (groupName.isEmpty()) {
            groupName = speakerInfo.name;
        }

        nameEditText.setText(groupName);
        // Puts the caret after the last character, ready for editing.
        nameEditText.setSelection(nameEditText.length());

        memberList = buildDeviceList();
        // The adapter works on copies so the initial state can be compared on save
        List<LinkStepFragment> l = new ArrayList<>();
        // The copies keep the same order, so index i in memberList and in the adapter always refer
        // to the same device.
        for (int i = 0; i < memberList.size(); i++) {
            LinkStepFragment info = new LinkStepFragment();
            LinkStepFragment.copyFrom(info, memberList.get(i));
            l.add(info);
        }
        memberAdapter.setItems(l);
    }

    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        editView.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkStepFragment info = (LinkStepFragment)memberAdapter.getItem(position);
                // Only the speaker row at index 0 is built with visible set to false, so tapping
                // it does nothing and it stays connected.
                if (!info.isVisible()) {
                    return;
                }
                // Toggling a row twice restores its original flag, and applyGroupChanges then
                // treats it as unchanged.
                info.setConnected(!info.isConnected());
                memberAdapter.notifyDataSetChanged();
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null || s.length() == 0) {
                    clearImage.setVisibility(View.INVISIBLE);
                } else {
                    clearImage.setVisibility(View.VISIBLE);
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard only hides it; the name is sent only when the header done
                // control is tapped.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(nameEditText);
                    return true;
                }

                return false;
            }
        });
        clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEditText.setText("");
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back pops this fragment when the back stack has entries, and otherwise finishes the
            // hosting activity.
            if (v == backButton) {
                if (getActivity() != null) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        FragmentUtils.popBackStack(getActivity());
                    }
                    else {
                        getActivity().finish();
                    }
                }
            } else if (v == editView) {
                applyGroupChanges();
            }
        }
    };

    public void initHeader() {
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the fragment leaves the foreground.
        hideKeyboard(nameEditText);
    }

    public void hideKeyboard(EditText editText) {
        // Uses getActivity(), so it is only called while the fragment is attached (from onPause
        // and the editor action).
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Hides the progress dialog and calls finishAll. Nothing happens when getActivity() returns null.
     */
    private void resetGroupState() {
        if (getActivity() != null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            AppManager.getInstance().finishAll(getActivity());
        }
    }

    private List<LinkStepFragment> buildDeviceList() {
        List<LinkStepFragment> deviceList = new ArrayList<>();

        // Title is the uuid, but getView shows the device name. The speaker row is connected and
        // cannot be toggled.
        LinkStepFragment info = new LinkStepFragment();
        info.setTitle(speakerInfo.uuid);
        info.setConnected(true);
        info.setVisible(false); // Master is default, cannot hide or show
        info.setDevice(speakerInfo);
        deviceList.add(info);

        // Current members start ticked and toggleable, so unticking one later puts it in the
        // kick-out list.
        List<DeviceInfo> deviceInfoList = DeviceManager.getInstance().getGroupMembers(speakerInfo.uuid);
        for (int index = 0; index < deviceInfoList.size(); index++) {
            DeviceInfo d = deviceInfoList.get(index);
            info = new LinkStepFragment();
            info.setTitle(d.uuid);
            info.setConnected(true);
            info.setVisible(true); //  Slave is hide-able
            info.setDevice(d);
            deviceList.add(info);
        }

        // Other devices start unticked; ticking one later makes it a join request. The speaker
        // itself is skipped by uuid.
        List<DeviceInfo> deviceInfos = DeviceManager2.getInstance().getAllDevices();
        for (int index = 0; index < deviceInfos.size(); index++) {
            DeviceInfo d = deviceInfos.get(index);
            if (d.uuid.equals(speakerInfo.uuid)) {
                continue;
            }
            // Only devices with no members of their own are offered here.
            List<DeviceInfo> groupMembers = DeviceManager.getInstance().getGroupMembers(d.uuid);
            if (groupMembers == null || groupMembers.isEmpty()) {
                info = new LinkStepFragment();
                info.setTitle(d.uuid);
                info.setConnected(false);
                info.setVisible(true); // Master is hide-able
                info.setDevice(d);
                deviceList.add(info);
            }
        }
        return deviceList;
    }

    private void applyGroupChanges() {
        // The trimmed text is checked, so a name of only spaces counts as empty and shows the
        // error dialog.
        final String newName = nameEditText.getText().toString().trim();
        if (newName.isEmpty()) {
            String message = getResources().getString(R.string.the_group_name_cant_be_empty);
            showErrorDialog(message);
            return;
        }

        // Set before any request, on both paths. The rename-only path clears it when its request
        // ends; otherwise the polling timer clears it.
        DeviceListFragment.isGrouping = true;
        List<LinkStepFragment> stepList = memberAdapter.getItems();
        final List<DeviceInfo> kickoutList = new ArrayList<>();
        final List<DeviceInfo> requestMasterList = new ArrayList<>();

        // Starts at 1 to skip the speaker. For example, originals [speaker, A ticked, B unticked]
        // against copies [speaker, A unticked, B ticked] give kickoutList [A] and
        // requestMasterList [B]; rows left unchanged are skipped.
        for (int index = 1; index < memberList.size(); index++) {
            LinkStepFragment oldStep = memberList.get(index);
            LinkStepFragment newStep = stepList.get(index);
            if (oldStep.isConnected() == newStep.isConnected()) {
                continue;
            }
            DeviceInfo deviceInfo = newStep.getDevice();
            if (newStep.isConnected()) {
                requestMasterList.add(deviceInfo);
            }
            else {
                kickoutList.add(deviceInfo);
            }
        }

        // No membership change: only the name is sent, and its own callbacks end the operation and
        // hide the progress dialog.
        if (kickoutList.isEmpty() && requestMasterList.isEmpty()) {
            String pleaseWaitStr = getResources().getString(R.string.pleasewait);
            WAApplication.instance.showProgressDialog(getActivity(), true, pleaseWaitStr);

            DeviceApi.setGroupName(speakerInfo, newName, new StringResponseHandler() {
                @Override
                public void handleSuccessText(String text) {
                    super.handleSuccessText(text);
                    DeviceListFragment.isGrouping = false;
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    speakerInfo.alias = newName;
                    UpdateNotifier.getInstance().notifyAliasUpdate();
                    WAApplication.instance.sendBroadcast(new Intent("album info update "));

                    // Returns to the previous screen only after a successful rename; on failure
                    // the user stays here with the typed name.
                    FragmentUtils.popBackStack(getActivity());
                }

                @Override
                public void handleFailure(Throwable t) {
                    super.handleFailure(t);
                    DeviceListFragment.isGrouping = false;
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }
        else {
            // The rename request is sent without waiting for it. Its result neither clears
            // isGrouping nor hides the dialog; the polling timer started in applyMembershipChanges
            // does both.
            DeviceApi.setGroupName(speakerInfo, newName, new StringResponseHandler() {
                @Override
                public void handleSuccessText(String text) {
                    super.handleSuccessText(text);
                    speakerInfo.alias = newName;
                    UpdateNotifier.getInstance().notifyAliasUpdate();
                    WAApplication.instance.sendBroadcast(new Intent("album info update "));
                }

                @Override
                public void handleFailure(Throwable t) {
                    super.handleFailure(t);
                }
            });

            applyMembershipChanges(speakerInfo, kickoutList, requestMasterList);
        }
    }

    /**
     * Sends every kick-out and join request at once without awaiting replies, then starts a
     * 3-second polling timer. The timer drains the two lists as the device managers report each
     * change, and ends with a toast, a cleared DeviceCache and resetGroupState, either on success
     * or after 45 seconds.
     */
    private void applyMembershipChanges(final DeviceInfo deviceInfo, final List<DeviceInfo> kickoutList, final List<DeviceInfo> requestMasterList) {
        if (!kickoutList.isEmpty()) {
            groupMode = true;
            for (int i = 0; i < kickoutList.size(); i++) {
                DeviceInfo device = kickoutList.get(i);
                // Each kick-out goes to the master's IP and names the member's IP; no handler is
                // passed, so success is judged only by the polling below.
                MultiroomApi.kickoutSlave(deviceInfo.ip, device.ip, null);
            }
        }

        if (!requestMasterList.isEmpty()) {
            groupMode = false;
            for (int i = 0; i < requestMasterList.size(); i ++) {
                final DeviceInfo device = requestMasterList.get(i);
                // One network-info request to the master is sent for each joining device; the
                // connect command goes out only from its success callback.
                MultiroomApi.getNetworkInfo(deviceInfo, new MultiroomApi.NetworkInfoCallback() {
                    @Override
                    public void onSuccess(String ssid, String def) {
                        // Stores the master's hotspot password on its status before the connect
                        // call that uses the master.
                        deviceInfo.status.password = ssid;
                        // A device that is currently a slave is connected through its present
                        // master, looked up by masterUuid. If that master is not found, no command
                        // is sent and the device stays pending until the timeout.
                        if (device.role.equals("slave")) {
                            DeviceInfo master = DeviceManager2.getInstance().findDevice(device.masterUuid);
                            if (master != null) {
                                DeviceWifiCommands.connectMultiroomAp(device, master, deviceInfo);
                            }
                        }
                        else {
                            // Any other role is told to connect to the new master directly.
                            DeviceWifiCommands.connectMasterAp(device, deviceInfo);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }

        // Elapsed time is measured from here, just before scheduling, so the first poll at 3 s
        // sees about 3000 ms.
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        String message = getResources().getString(R.string.pleasewait);
        WAApplication.instance.showProgressDialog(getActivity(), true, message);

        // Poll every 3 s until all pending changes show up or 45 s have passed
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout is checked before the success test, so once more than 45000 ms have
                // passed the operation reports a timeout even if the lists have just drained.
                if (System.currentTimeMillis() - startTime > 45 * 1000) {
                    DeviceListFragment.isGrouping = false;
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                    timer.cancel();
                    // Both ending paths clear DeviceCache and call resetGroupState, which hides
                    // the dialog and calls finishAll.
                    DeviceCache.getInstance().clear();
                    resetGroupState();
                } else if (kickoutList.isEmpty() && requestMasterList.isEmpty()) {
                    DeviceListFragment.isGrouping = false;
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    // groupMode picks the message: true reports the single-room change, false
                    // reports multi-room success.
                    String message = StringResources.getString(groupMode ? "devicelist_Mode_changed_to_Single_Room" : "devicelist_Multi_room_mode_successful");
                    WAApplication.instance.showToast(getActivity(), true, message);
                    timer.cancel();
                    DeviceCache.getInstance().clear();
                    resetGroupState();
                }
                else {

                    if (!kickoutList.isEmpty()) {
                        // Walks backwards so that remove(index) does not shift entries that have
                        // not been visited yet.
                        for (int index = kickoutList.size() - 1; index >= 0; index--) {
                            DeviceInfo info = kickoutList.get(index);
                            // A kicked-out device counts as done as soon as
                            // DeviceManager2.findDevice returns it.
                            DeviceInfo d = DeviceManager2.getInstance().findDevice(info.uuid);
                            if (d != null) {
                                kickoutList.remove(index);
                            }
                        }
                    }

                    if (!requestMasterList.isEmpty()) {
                        for (int index = requestMasterList.size() - 1; index >= 0; index--) {
                            DeviceInfo info = requestMasterList.get(index);
                            // A joining device counts as done once DeviceManager finds it and its
                            // masterUuid equals the master's uuid.
                            DeviceInfo d = DeviceManager.getInstance().findDevice(info.uuid);
                            if (d != null && d.masterUuid.equals(deviceInfo.uuid)) {
                                requestMasterList.remove(index);
                            }
                        }
                    }
                }
            }
        }, 3000, 3000);
    }

    private void showErrorDialog(String message) {
        // One-button dialog that cannot be cancelled by the back key or an outside touch; only the
        // confirm button dismisses it.
        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(null);
        dialog.setMessage(message);
        dialog.messageView.setTextColor(getResources().getColor(R.color.color_17171A));
        dialog.messageView.getPaint().setFakeBoldText(true);
        dialog.confirmButton.setTextColor(ThemeColors.activeAccent);
        dialog.setConfirmText(getResources().getString(R.string.global_confirm));
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the row copies. getItems returns the same list instance, so toggles made through item
     * clicks are what applyGroupChanges compares.
     */
    class MemberAdapter extends BaseAdapter {
        private List<LinkStepFragment> items;

        public void setItems(List<LinkStepFragment> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public List<LinkStepFragment> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            MemberViewHolder viewHolder = null;

            // A new row is inflated only when no recycled view is given. Its holder is stored in
            // the tag, and the selection accessory is hidden once here.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.creative_source_item, null);
                viewHolder = new MemberViewHolder();
                viewHolder.titleView = (TextView)view.findViewById(R.id.source_title);
                viewHolder.iconView = (ImageView)view.findViewById(R.id.source_icon);
                ImageView accessoryView = (ImageView)view.findViewById(R.id.isSelected);
                accessoryView.setVisibility(View.GONE);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (MemberViewHolder)view.getTag();
            }

            LinkStepFragment info = items.get(position);
            viewHolder.titleView.setText(info.getDevice().name);
            viewHolder.iconView.setImageResource(R.drawable.global_choice_an);
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not a row is ticked.
            viewHolder.iconView.setVisibility(info.isConnected() ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        class MemberViewHolder {
            public TextView titleView;
            public ImageView iconView;
        }
    }
}
