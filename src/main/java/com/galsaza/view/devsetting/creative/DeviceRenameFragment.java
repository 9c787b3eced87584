/*
 * Last step of adding a speaker: the user types a name or picks one from a preset list, and
 * Continue sends it to the device before setup ends. submitName chooses the request by the
 * device's role. A master, or a slave when multiroom is off, goes through renameDevice; a slave
 * under multiroom goes through renameSlave via its master. Both retry failed requests. After a
 * success or the final failure, finishSetup either checks the Alexa login or closes the activity.
 * On success, saveDeviceName first stores the alias locally. The device is read in onCreate from
 * the hosting LinkDeviceAddActivity, so the fragment only works inside that activity.
 */
package com.galsaza.view.devsetting.creative;

import android.content.Context;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppConfig;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.AliasDeviceDao;
import com.galsaza.api.MultiroomApi;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import java.util.List;

public class DeviceRenameFragment extends LinkStepFragment {

    /**
     * Kept across view recreation: onCreateView inflates and binds listeners only on the first
     * call and returns the same view afterwards.
     */
    private View rootView;

    private TextView connectedText;
    private TextView selectText;
    private TextView nameText;
    private TextView continueButton;

    private EditText nameEdit;
    private ImageView clearButton;

    private ListView listView;
    private DeviceAliasAdapter aliasAdapter;

    /**
     * Set once in onCreate and may be null; submitName skips the rename when it is.
     */
    private DeviceInfo device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = ((LinkDeviceAddActivity)getActivity()).getDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_success_new_creative , null);
            initViews();
            bindListeners();
            setupButtons();
            bindStepButtons(rootView);
        }
        return rootView;
    }

    public void initViews() {
        connectedText = rootView.findViewById(R.id.txt_connected);
        nameText = rootView.findViewById(R.id.txt_name);
        selectText = rootView.findViewById(R.id.txt_select);
        continueButton = rootView.findViewById(R.id.tv_continue);
        nameEdit = rootView.findViewById(R.id.et_name);
        clearButton = rootView.findViewById(R.id.img_del);
        listView = rootView.findViewById(R.id.vlist);
        // A fade duration of Integer.MAX_VALUE keeps the list's scrollbar visible in practice.
        listView.setScrollBarFadeDuration(Integer.MAX_VALUE);

        aliasAdapter = new DeviceAliasAdapter();
        String[] list = getResources().getStringArray(R.array.devicemanage_devicerename_list_002);
        aliasAdapter.setAliases(list);
        listView.setAdapter(aliasAdapter);

        // Prefills the field with the device's current alias.
        if (device != null) {
            nameEdit.setText(device.alias);
        }

        connectedText.setText(StringResources.get("adddevice_Connected"));
        nameText.setText(StringResources.get("adddevice_Speaker_Name"));
        selectText.setText(StringResources.get("adddevice_OR_SELECT_FROM_THE_FOLLOWING"));
        continueButton.setText(StringResources.get("adddevice_Continue"));

    }

    public void bindListeners() {
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty. INVISIBLE rather than GONE keeps the clear
                // button's space in the layout.
                if (s.toString().trim().isEmpty())
                    clearButton.setVisibility(View.INVISIBLE);
                else
                    clearButton.setVisibility(View.VISIBLE);
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed after hiding the keyboard; other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(nameEdit);
                    return true;
                }
                return false;
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is trimmed, so a blank entry becomes empty and submitName skips the
                // rename.
                String name = nameEdit.getText().toString().trim();
                submitName(name);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a preset highlights its row and copies it into the field, where it can
                // still be edited before Continue; the text watcher then shows the clear button.
                aliasAdapter.setSelectedIndex(position);
                String name = (String) aliasAdapter.getItem(position);
                nameEdit.setText(name);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the text is cleared; the highlighted preset row stays selected.
                nameEdit.setText("");
            }
        });
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * The step bar has no Prev, and its Next button is labelled Cancel.
     */
    public void setupButtons() {
        setPrevShown(rootView, false);
        setNextShown(rootView, true);
        setTitleText(rootView, StringResources.format(StringResources.get("adddevice_Add_Speaker")));
        setNextText(rootView, StringResources.get("adddevice_Cancel"));
    }

    /**
     * Next acts as cancel: it closes the activity without renaming.
     */
    @Override
    public void onNext() {
        super.onNext();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * If device.status is null, neither branch runs and the screen stays open.
     */
    public void finishSetup() {
        if (getActivity() != null) {
            if (device.status != null) {
                // The Alexa check runs only when Alexa is enabled and the status reports a
                // non-empty SSID; otherwise the activity closes.
                if (AppConfig.alexaEnabled && !StringUtils.isEmpty(device.status.ssid))
                    checkAlexaLogin(device);
                else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * An empty name skips every request and goes straight to finishSetup.
     */
    private void submitName(String name) {
        if (name == null || name.length() == 0) {
            finishSetup();
            return;
        }
        DeviceInfo deviceInfo = device;
        if (deviceInfo != null) {
            // Progress is shown before the role check. Each path that ends the request hides it
            // again before finishSetup.
            WAApplication.instance.showProgress(getActivity(), true, StringResources.get("adddevice_Please_wait"));
            if (deviceInfo.role.equals("slave")) {
                // With multiroom off, a slave is renamed directly, just like a master.
                if(!WAApplication.instance.multiroomEnabled){
                    renameDevice(deviceInfo, name);
                }else{
                    // The slave must be known to DeviceManager and its master found by masterId in
                    // DeviceManager2; otherwise progress is hidden and setup finishes without a
                    // rename.
                    if (DeviceManager.getInstance().findDevice(deviceInfo.uuid) != null) {
                        DeviceInfo master = DeviceManager2.getInstance().getDevice(deviceInfo.masterId);
                        if (master != null) {
                            renameSlave(master, deviceInfo, name);
                            return;
                        }
                    }
                    WAApplication.instance.showProgress(getActivity(), false, null);
                    finishSetup();
                }
            } else if (deviceInfo.role.equals("master")) {
                renameDevice(deviceInfo, name);
            }
        }
    }

    /**
     * failCount belongs to this one handler, which is reused for each retry. Failures 1, 2 and 3
     * resend the request, and the 4th gives up, so at most four requests are sent.
     */
    private void renameDevice(final DeviceInfo device, final String newName) {
        MultiroomApi.setDeviceName(device, newName, new StringResponseHandler() {
            private int failCount = 0;

            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                failCount++;
                if (failCount > 3) {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                    finishSetup();
                } else {
                    // Retry with this handler so the failure count is kept
                    MultiroomApi.setDeviceName(device, newName, this);
                }
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                failCount = 0;
                WAApplication.instance.showProgress(getActivity(), false, null);
                // The alias is stored locally only after the device accepts the new name.
                saveDeviceName(newName, device);
                finishSetup();
            }
        });

    }

    /**
     * Same retry scheme as renameDevice, but the request is sent through the master and the result
     * is saved under the slave.
     */
    private void renameSlave(final DeviceInfo master, final DeviceInfo slave, final String newName) {
        MultiroomApi.setSlaveDeviceName(master, slave, newName, new StringResponseHandler() {
            private int failCount = 0;

            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                failCount++;
                if (failCount > 3) {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                    finishSetup();
                } else {
                    // Retry with this handler so the failure count is kept
                    MultiroomApi.setSlaveDeviceName(master, slave, newName, this);
                }
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                failCount = 0;
                WAApplication.instance.showProgress(getActivity(), false, null);
                saveDeviceName(newName, slave);
                finishSetup();
            }
        });
    }


    /**
     * Writes the name into the given DeviceInfo, persists it with AliasDeviceDao under the
     * device's uuid, and copies it into masterName on every slave DeviceManager lists for that
     * uuid.
     */
    private void saveDeviceName(String name, final DeviceInfo device) {

        // An empty name or a null device leaves everything unchanged.
        if (!name.equals("") && device != null) {
            device.alias = name;
            AliasDeviceDao dao = new AliasDeviceDao();
            dao.updateDeviceAlias(device.uuid, device);
            List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaves(device.uuid);
            for (int i=0; i<slaves.size(); i++) {
                DeviceInfo slave = slaves.get(i);
                slave.masterName = name;
            }

        }
    }

    /**
     * The callback may arrive off the UI thread, so screen changes are posted with runOnUiThread.
     * A status other than "login" or "not login" shows nothing.
     */
    private void checkAlexaLogin(final DeviceInfo device) {
        // onSuccess hides the progress before posting to the UI thread; onError hides it inside
        // the posted task.
        WAApplication.instance.showProgress(getActivity(), true, StringResources.get("adddevice_Please_wait"));
        AlexaAuth.getUserInfo(device, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {

            @Override
            public void onSuccess(final AlexaLoginResult result) {
                WAApplication.instance.showProgress(getActivity(), false, null);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // "login" opens the page in logged-in mode and "not login" opens it in
                            // logged-out mode.
                            if (result.status.equals("login")) {
                                showAmazonFragment(device, true);
                            } else if (result.status.equals("not login")) {
                                showAmazonFragment(device, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int statusCode, Exception error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On an error the page still opens in logged-out mode, together with a
                            // failure toast.
                            showAmazonFragment(device, false);
                            WAApplication.instance.showToast(getActivity(), true, StringResources.get("adddevice_Fail"));
                            WAApplication.instance.showProgress(getActivity(), false, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens AlexaReadyInfoFragment in easy-link mode. params.status carries the
     * R.id.vlink_add_frame container id, and the page replaces this step in LinkDeviceAddActivity.
     */
    private void showAmazonFragment(DeviceInfo device, boolean logined) {
        AlexaReadyInfoFragment alexaIngoFrag = new AlexaReadyInfoFragment();
        AlexaPageParams params = new AlexaPageParams();
        params.device = device;
        params.status = R.id.vlink_add_frame;
        alexaIngoFrag.setDeviceInfo(params);
        alexaIngoFrag.setLoggedIn(logined);
        alexaIngoFrag.setEasyLinkMode(true);
        ((LinkDeviceAddActivity) getActivity()).showFragment(alexaIngoFrag, false);
    }

    /**
     * Lists the preset names and highlights the row at selectedIndex; -1 means no row is
     * highlighted.
     */
    class DeviceAliasAdapter extends BaseAdapter {
        private String[] aliases;
        private int selectedIndex = -1;

        public void setAliases(String[] aliases) {
            this.aliases = aliases;
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Null aliases give zero rows.
            int count = aliases == null ? 0 : aliases.length;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return aliases[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; the click listener relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            // New rows store their TextView as the tag so recycled rows skip the lookup. The
            // select marker is hidden when the row is created and is never shown.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_add_alias_new, null);
                textView = (TextView) convertView.findViewById(R.id.vdevalias);
                View selectView = convertView.findViewById(R.id.vdevalias_select);
                selectView.setVisibility(View.INVISIBLE);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            textView.setText(aliases[position]);
            // Both colours are set on every call because a recycled row keeps the background from
            // its previous position.
            if (position == selectedIndex) {
                convertView.setBackgroundColor(getResources().getColor(R.color.enterzip_tranwhitehint));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.enterzip_tranwhiteline));
            }
            return convertView;
        }
    }
}
