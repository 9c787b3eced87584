/*
 * Shows a speaker group's name and its members, renames the group from the keyboard's Done action,
 * and opens screens for one speaker or for editing the group. fillData puts the alias (or the
 * device name when the alias is empty) in the name field and lists the given device followed by
 * its DeviceManager group members. Tapping a row opens SpeakerSettingsFragment with its group
 * button hidden; the header edit control opens GroupEditFragment for the same device, and is
 * disabled when WAApplication.instance.groupEditEnabled is false. A successful rename updates the
 * alias, notifies listeners and calls finishAll.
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
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.service.DeviceManager;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupSettingsFragment extends Fragment {

    private View rootView = null;
    private Button backButton = null;
    private TextView titleView = null;
    private EditText nameEditText = null;
    private ImageView clearImage = null;

    private TextView speakersTitleView = null;
    private TextView groupLabelView = null;
    private TextView editView = null;
    private ListView listView = null;

    private GroupSpeakerAdapter speakerAdapter = null;

    /**
     * Must be set through setDeviceInfo before the view is created; when it is null, fillData
     * leaves the field and list empty.
     */
    private DeviceInfo deviceInfo;
    /**
     * The name shown at load. A Done action with the same trimmed text sends nothing.
     */
    private String groupName;

    public GroupSettingsFragment() {

    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.creative_speaker_group_settings, null);

        initViews();
        bindListeners();
        // Runs after initViews because it may disable editView, which initViews finds.
        applyHeaderStyle();

        return rootView;
    }

    public void initViews() {
        speakersTitleView = (TextView)rootView.findViewById(R.id.txt_speakers);
        groupLabelView = (TextView)rootView.findViewById(R.id.txt_group);
        
        editView = (TextView)rootView.findViewById(R.id.edit);
        backButton = (Button)rootView.findViewById(R.id.vback);
        backButton.setBackground(null);
        backButton.setTextColor(StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        Drawable drawable = getResources().getDrawable(R.drawable.select_icon_menu_back);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        backButton.setCompoundDrawables(drawable, null, null, null);
        // Labels here come from StringResources keys, not from Android string resources.
        backButton.setText(StringResources.getString("devicelist_Speakers"));

        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        titleView.setText(StringResources.getString("devicelist_Group_Settings"));

        nameEditText = (EditText)rootView.findViewById(R.id.et_name);
        clearImage = (ImageView)rootView.findViewById(R.id.img_del);

        listView = (ListView)rootView.findViewById(R.id.vlist);
        speakerAdapter = new GroupSpeakerAdapter();
        listView.setAdapter(speakerAdapter);
        
        speakersTitleView.setText(StringResources.getString("devicelist_SPEAKERS_IN_THE_GROUP"));
        groupLabelView.setText(StringResources.getString("devicelist_Group_Name"));
        editView.setText(StringResources.getString("devicelist_Edit"));

        // Last, because it fills nameEditText and speakerAdapter created above.
        fillData();
    }

    private void fillData() {
        if (deviceInfo == null) {
            return;
        }

        groupName = deviceInfo.alias;
        // With an empty alias the device name is shown and becomes the baseline for change
        // detection.
        if (groupName.isEmpty()) {
            groupName = deviceInfo.name;
        }

        nameEditText.setText(groupName);
        nameEditText.setSelection(nameEditText.length());

        List<DeviceInfo> deviceInfoList = buildGroupList();
        // buildGroupList always contains at least the group device, so this check passes whenever
        // fillData gets this far.
        if (deviceInfoList != null && deviceInfoList.size() > 0) {
            speakerAdapter.setItems(deviceInfoList);
        }

    }

    private List<DeviceInfo> buildGroupList() {
        List<DeviceInfo> deviceInfoList = new ArrayList<>();

        deviceInfoList.add(deviceInfo);

        // With no members (null or empty) the list holds only the group device itself.
        List<DeviceInfo> deviceInfos = DeviceManager.getInstance().getGroupMembers(deviceInfo.uuid);
        if (deviceInfos != null && deviceInfos.size() > 0) {
            deviceInfoList.addAll(deviceInfos);
        }

        return deviceInfoList;
    }

    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        editView.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the group device, so its own settings screen opens as well.
                DeviceInfo info = (DeviceInfo)speakerAdapter.getItem(position);
                
                SpeakerSettingsFragment fragment = new SpeakerSettingsFragment();
                // Hides the group button in the opened speaker screen.
                fragment.setHideGroupButton(true);
                fragment.setDevice(info);

                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, fragment, true);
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
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(nameEditText);
                    
                    // Trimmed, so surrounding spaces neither count as a change nor get sent.
                    String newName = nameEditText.getText().toString().trim();

                    // A request is sent only for a non-empty name that differs from groupName. For
                    // example, with groupName "Kitchen", typing " Kitchen " sends nothing, and an
                    // empty field also sends nothing.
                    if (newName.isEmpty() == false && groupName != null && groupName.equals(newName) == false) {
                        renameGroup(newName);
                    }

                    // Consumes Done whether or not a rename was sent.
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
                GroupEditFragment groupEditFragment = new GroupEditFragment();
                // The editor gets the same DeviceInfo, so an alias set there is seen on this
                // object.
                groupEditFragment.setSpeakerInfo(deviceInfo);

                CreativeDevSettingActivity.replaceFragment(getActivity(), R.id.vframe, groupEditFragment, true);
            }
        }
    };

    public void applyHeaderStyle() {
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
        if (WAApplication.instance.groupEditEnabled == false) {
            editView.setEnabled(false);
            editView.setTextColor(getResources().getColor(R.color.color_4D4D4F));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the fragment leaves the foreground.
        hideKeyboard(nameEditText);
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Rows show device names only; the left icon is hidden and the accessory shows the "more"
     * icon, since a tap opens another screen.
     */
    class GroupSpeakerAdapter extends BaseAdapter {
        private List<DeviceInfo> items;

        public void setItems(List<DeviceInfo> items) {
            this.items = items;
            notifyDataSetChanged();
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TextView titleView = null;

            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.creative_source_item, null);
                titleView = (TextView)view.findViewById(R.id.source_title);
                ImageView iconView = ((ImageView) view.findViewById(R.id.source_icon));
                iconView.setVisibility(View.GONE);

                ImageView accessoryView = (ImageView)view.findViewById(R.id.isSelected);
                accessoryView.setImageResource(R.drawable.icon_local_more_n);
                // The tag holds the title view itself, which is the only view rebound for a
                // recycled row.
                view.setTag(titleView);
            }
            else {
                titleView = (TextView)view.getTag();
            }

            DeviceInfo info = items.get(position);
            titleView.setText(info.name);

            return view;
        }
    }

    /**
     * Same reset as in GroupEditFragment: hides the progress dialog and calls finishAll. Nothing
     * happens when getActivity() returns null.
     */
    private void refreshAfterRename() {
        if (getActivity() != null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            AppManager.getInstance().finishAll(getActivity());
        }
    }

    /**
     * Shows a progress dialog, then sends the name. On success it stores the alias, notifies alias
     * listeners, sends a broadcast and calls refreshAfterRename. On failure it only hides the
     * dialog, so the field keeps the typed text.
     */
    private void renameGroup(final String newName) {
        String pleaseWaitStr = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showProgressDialog(getActivity(), true, pleaseWaitStr);

        DeviceApi.setGroupName(deviceInfo, newName, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                super.handleSuccessText(text);
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

                deviceInfo.alias = newName;
                UpdateNotifier.getInstance().notifyAliasUpdate();

                WAApplication.instance.sendBroadcast(new Intent("album info update "));

                // Hides the dialog again and calls finishAll.
                refreshAfterRename();
            }

            @Override
            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        });
    }
}
