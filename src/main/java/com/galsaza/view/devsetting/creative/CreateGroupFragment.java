/*
 * Builds a screen for grouping other speakers under the device passed to setDevice, and joins the
 * chosen ones to it. onCreateView inflates the layout, fills the list and wires the listeners. The
 * list starts with the host device as a fixed entry, followed by standalone masters the user can
 * tick. The Done button is enabled only while at least one of them is ticked. Done renames the
 * host's group, asks each picked speaker to join the host's network, and then polls every 3
 * seconds until all of them report the host as master or 45 seconds pass. Then it refreshes the
 * device cache and finishes the activity.
 */
package com.galsaza.view.devsetting.creative;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.api.MultiroomApi;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.DeviceListFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.base.model.LinkStepFragment;

import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The rename, the join commands and the polling timer all run from saveGroup, and the static
 * DeviceListFragment.isGrouping flag stays true while they run.
 */
public class CreateGroupFragment extends Fragment {

    private View rootView = null;
    private Button cancelButton = null;
    private Button doneButton = null;
    private EditText nameEdit = null;
    private ImageView clearImage = null;
    private ListView listView = null;
    private TextView titleView;
    /**
     * The host of the new group; it must be set through setDevice before the view is created.
     */
    private DeviceInfo device;
    private TextView groupNameView;
    private String groupName;

    /**
     * Snapshot of the rows as first built; saveGroup compares it with the adapter's copies to find
     * which rows the user ticked.
     */
    private List<LinkStepFragment> items = null;
    private GroupItemAdapter itemAdapter;

    /**
     * Call this before the fragment's view is created, because loadItems returns early and leaves
     * the list empty while device is null.
     */
    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.creative_speaker_group, null);

        initViews();

        bindListeners();

        applyHeaderColor();

        return rootView;
    }

    public void initViews() {
        //title
        groupNameView = (TextView) rootView.findViewById(R.id.txt_group);
        cancelButton = (Button) rootView.findViewById(R.id.vback);
        cancelButton.setBackground(null);
        cancelButton.setPadding(getResources().getDimensionPixelSize(R.dimen.px10), 0, 0, 0);
        cancelButton.setText(StringResources.getString("devicelist_Cancel"));
        cancelButton.setTextColor(StringResources.createColorStateList(ThemeColors.activeAccent,ThemeColors.inactiveGray));
        doneButton = (Button) rootView.findViewById(R.id.vmore);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setBackground(null);
        doneButton.setText(StringResources.getString("devicelist_Done"));
        doneButton.setTextColor(StringResources.createColorStateList(ThemeColors.activeAccent,ThemeColors.inactiveGray));
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(StringResources.getString("devicelist_Group"));
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);
        clearImage = (ImageView) rootView.findViewById(R.id.img_del);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        // The adapter must exist before loadItems runs, since loadItems hands it the rows.
        itemAdapter = new GroupItemAdapter();
        listView.setAdapter(itemAdapter);
        groupNameView.setText(StringResources.getString("devicelist_Group_Name"));
        loadItems();
    }

    /**
     * Fills the name field with a free default name, disables Done, and gives the adapter separate
     * copies of the built rows so that toggling leaves the snapshot in items unchanged.
     */
    private void loadItems() {
        if (device == null) {
            return;
        }

        groupName = createDefaultGroupName();
        nameEdit.setText(groupName);
        // Places the cursor after the suggested name so typing appends to it.
        nameEdit.setSelection(groupName.length());
        // Nothing is ticked yet, so there is nothing to save.
        setDoneEnabled(false);

        items = buildDeviceItems();
        // Each adapter row is a new LinkStepFragment filled by copyFrom, so setConnected on a row
        // does not change the matching object in items.
        List<LinkStepFragment> both = new ArrayList<LinkStepFragment>();
        for (int i = 0; i < items.size(); i++) {
            LinkStepFragment as = new LinkStepFragment();
            LinkStepFragment.copyFrom(as, items.get(i));
            both.add(as);
        }
        itemAdapter.setItems(both);
    }

    /**
     * Appends 1, 2, 3 and so on to the localized base word until no master uses the result. For
     * example, if masters already use base plus " 1" and base plus " 2", it returns base plus "
     * 3". With no devices, names is null and the first candidate is taken.
     */
    private String createDefaultGroupName() {
        String baseName = StringResources.getString("devicelist_Group");
        List<String> names = getMasterGroupNames();
        int index = 1;
        while (true) {
            String candidate = baseName + " " + index;
            if (!containsName(candidate, names)) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * A null or empty list contains nothing, so any candidate counts as free.
     */
    private boolean containsName(String target, List<String> names) {
        if (names == null || names.size() == 0) {
            return false;
        }
        for (String name : names) {
            if (name.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the non-empty group names of devices whose role is "master"; returns null when the
     * device list is null or empty.
     */
    private List<String> getMasterGroupNames() {
        List<String> names = null;
        List<DeviceInfo> devices = DeviceManager2.getInstance().getDevices();
        if (devices == null || devices.size() == 0) {
            return null;
        }

        names = new ArrayList<String>();
        for (DeviceInfo info : devices) {
            if (info.role.equals("master")
                    && info.groupName != null
                    && info.groupName.length() > 0) {
                names.add(info.groupName);
            }
        }
        return names;
    }

    /**
     * Enabled shows the themed accent color state list; disabled shows a fixed grey.
     */
    private void setDoneEnabled(boolean enabled) {
        doneButton.setEnabled(enabled);
        if (enabled) {
            doneButton.setTextColor(StringResources.createColorStateList(ThemeColors.activeAccent,ThemeColors.inactiveGray));
        } else {
            doneButton.setTextColor(getResources().getColor(R.color.color_4D4D4F));
        }
    }

    /**
     * Row 0 is the host itself: connected, and not toggleable because the click handler ignores
     * rows whose visible flag is false. Later rows are unticked, toggleable masters. Returns null
     * when there are no devices.
     */
    private List<LinkStepFragment> buildDeviceItems() {
        List<DeviceInfo> devices = DeviceManager2.getInstance().getDevices();
        if (devices == null || devices.size() == 0) {
            return null;
        }

        List<LinkStepFragment> ret = new ArrayList<LinkStepFragment>();

        LinkStepFragment item0 = new LinkStepFragment();
        item0.setTitle(device.uuid);
        item0.setVisible(false);
        item0.setConnected(true);
        item0.setDevice(device);
        ret.add(item0);

        for (DeviceInfo info : devices) {
            // The host is already row 0.
            if (info.uuid.equals(device.uuid)) {
                continue;
            }

            // Only masters can be added; devices that are already slaves are not listed.
            if (!info.role.equals("master")) {
                continue;
            }

            // Masters that already have slaves are left out, so only standalone speakers are
            // offered.
            List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaveDevices(info.uuid);
            if (slaves != null && slaves.size() != 0) {
                continue;
            }

            LinkStepFragment item = new LinkStepFragment();
            item.setTitle(info.uuid);
            item.setConnected(false);
            item.setVisible(true);
            item.setDevice(info);
            ret.add(item);
        }
        return ret;
    }

    public void bindListeners() {
        cancelButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkStepFragment item = (LinkStepFragment) itemAdapter.getItem(position);
                // Rows with a false visible flag, which means row 0, cannot be toggled.
                if (item.isVisible()) {
                    item.setConnected(!item.isConnected());
                    itemAdapter.notifyDataSetChanged();

                    List<LinkStepFragment> items = itemAdapter.getItems();
                    boolean canDone = false;
                    // The loop starts at 1 to skip the host row, which is always connected and
                    // would otherwise enable Done by itself.
                    for (int i = 1; i < items.size(); i++) {
                        if (items.get(i).isConnected()) {
                            canDone = true;
                            break;
                        }
                    }
                    setDoneEnabled(canDone);
                }
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon appears only when there is text to clear.
                if (s == null || s.length() == 0) {
                    clearImage.setVisibility(View.INVISIBLE);
                } else {
                    clearImage.setVisibility(View.VISIBLE);
                }
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean ret = false;
                // Only the Done action is consumed, after hiding the keyboard; other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(nameEdit);
                    ret = true;
                }
                return ret;
            }
        });

        clearImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });
    }

    /**
     * One listener serves both header buttons and tells them apart by identity: Cancel pops the
     * back stack and Done saves.
     */
    OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == cancelButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == doneButton) {
                saveGroup();
            }
        }
    };

    public void applyHeaderColor() {
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay on screen after the fragment leaves.
        hideKeyboard(nameEdit);
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 联网
     */
    private void saveGroup() {
        // The name is trimmed first, so a name made only of spaces is rejected like an empty one.
        final String newName = nameEdit.getText().toString().trim();
        if (newName.isEmpty()) {
            showErrorDialog(StringResources.getString("devicelist_The_group_name_can_t_be_empty"));
            return;
        }

        // The flag is raised here and cleared on every later exit: no new members, timeout, or
        // success.
        DeviceListFragment.isGrouping = true;
        List<LinkStepFragment> items = itemAdapter.getItems();
        final List<DeviceInfo> newMembers = new ArrayList<DeviceInfo>();
        // Since every row after the host starts unticked in the snapshot, a row whose flag differs
        // and is now ticked is a newly picked speaker.
        for (int i = 1; i < this.items.size(); i++) {
            if (this.items.get(i).isConnected() != items.get(i).isConnected()) {
                if (items.get(i).isConnected()) {
                    newMembers.add(items.get(i).getDevice());
                }
            }
        }
        // If nothing was picked, the screen closes without renaming or linking.
        if (newMembers.isEmpty()) {
            DeviceListFragment.isGrouping = false;
            FragmentUtils.popBackStack(getActivity());
            return;
        }

        // On success the response handler stores the new name on the host, notifies alias
        // listeners and sends a broadcast; on failure it shows the error message in a toast.
        DeviceApi.setGroupName(device, newName, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                super.handleSuccessText(text);
                device.groupName = newName;
                UpdateNotifier.getInstance().notifyAliasUpdate();
                Intent intent = new Intent("album info update ");
                WAApplication.instance.sendBroadcast(intent);

            }

            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                WAApplication.instance.showToast(getActivity(), true,
                        StringResources.getString("devicelist_Group_Name") + ": " + error.getMessage());
            }
        });

        // Linking starts right away and is not called from the rename handler.
        linkDevices(device, newMembers);
    }

    /**
     * For each member, it first fetches the master's network info and then sends the matching join
     * command. A timer then watches slaves, a list this method shrinks as members confirm, to
     * decide between success and timeout.
     */
    private void linkDevices(final DeviceInfo master, final List<DeviceInfo> slaves) {
        if (!slaves.isEmpty()) {
            for (int i = 0; i < slaves.size(); i++) {
                final DeviceInfo member = slaves.get(i);
                MultiroomApi.getNetworkInfo(master, new MultiroomApi.NetworkInfoCallback() {
                    @Override
                    public void onSuccess(String ap, String nw) {
                        // The master's hotspot password reported by getNetworkInfo is stored before
                        // any member is told to join it.
                        master.status.password = ap;
                        // A member that is already a slave is sent its current master together
                        // with the new one through connectMultiroomAp; if that old master is not
                        // found, no command is sent. Any other member joins the master's network
                        // directly.
                        if (member.role.equals("slave")) {
                            DeviceInfo slaveMaster = DeviceManager2.getInstance().findDevice(member.masterUuid);
                            if (slaveMaster != null) {
                                DeviceWifiCommands.connectMultiroomAp(member, slaveMaster, master);
                            }
                        } else {
                            DeviceWifiCommands.connectMasterAp(member, master);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
            }
        }

        // Start time for the timeout check in the polling task.
        final long tm = System.currentTimeMillis();
        final Timer timer = new Timer();

        String info = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showLoading(getActivity(), true, info);
        // The first check runs 3 seconds after scheduling, and then one runs every 3 seconds until
        // a branch cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // give up after 45 seconds
                if (System.currentTimeMillis() - tm > (15 * 3000)) {
                    DeviceListFragment.isGrouping = false;
                    WAApplication.instance.showLoading(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                    timer.cancel();

                    // After a timeout the cache is refreshed so the list shows whatever state the
                    // devices actually reached.
                    DeviceCache.getInstance().refresh();
                    finishGrouping();
                    return;
                }

                // Emptiness is checked before pruning. If the last member is removed on one tick,
                // success is reported on the next tick, 3 s later.
                if (slaves.isEmpty()) {
                    DeviceListFragment.isGrouping = false;
                    WAApplication.instance.showLoading(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_successful"));
                    timer.cancel();

                    DeviceCache.getInstance().refresh();
                    finishGrouping();
                    return;
                }

                if (!slaves.isEmpty()) {
                    // The loop walks backwards so that remove(i) does not shift the indices still
                    // to be checked. A member is dropped once the device manager shows its
                    // masterUuid equal to the host's uuid.
                    for (int i = slaves.size() - 1; i >= 0; i--) {
                        DeviceInfo slave0 = DeviceManager.getInstance().findDevice(slaves.get(i).uuid);
                        if (slave0 != null) {
                            if (slave0.masterUuid.equals(master.uuid)) {
                                slaves.remove(i);
                            }
                        }
                    }
                }
            }
        }, 3000, 3000);
    }

    /**
     * Shows a one-button modal message that can be closed only with its confirm button: outside
     * taps and back are disabled.
     */
    private void showErrorDialog(String error) {
        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle((String) null);
        dialog.setMessage(error);
        dialog.messageView.setTextColor(getResources().getColor(R.color.color_17171A));
        dialog.messageView.getPaint().setFakeBoldText(true);
        dialog.confirmButton.setTextColor(ThemeColors.activeAccent);
        dialog.setConfirmText(StringResources.getString("devicelist_Confirm"));
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Hides the loading view and finishes the hosting activity through AppManager; both success
     * and timeout end here.
     */
    private void finishGrouping() {
        // This is skipped when getActivity() returns null, since there is then nothing to finish and no
        // loading view to hide.
        if (getActivity() != null) {
            WAApplication.instance.showLoading(getActivity(), false, null);
            AppManager.getInstance().finishActivity(getActivity());
        }
    }

    /**
     * List rows are LinkStepFragment entries; the check icon reflects each entry's connected flag.
     */
    class GroupItemAdapter extends BaseAdapter {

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
            // A null list, for example when setDevice was never called, shows as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers work with positions and not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates and caches the views only for new rows; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.creative_source_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.source_title);
                holder.iconView = (ImageView) convertView.findViewById(R.id.source_icon);
                // The layout's own selection marker is hidden because the icon view serves as the
                // check mark here.
                convertView.findViewById(R.id.isSelected).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LinkStepFragment item = items.get(position);
            holder.titleView.setText(item.getDevice().name);
            holder.iconView.setImageResource(R.drawable.global_choice_an);
            // The check icon is kept INVISIBLE rather than GONE, so the row layout does not shift
            // when the entry is toggled.
            holder.iconView.setVisibility(item.isConnected() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

        class ViewHolder {
            public TextView titleView;
            public ImageView iconView;
        }
    }
}
