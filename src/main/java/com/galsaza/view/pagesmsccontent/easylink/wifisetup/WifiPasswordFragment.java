/*
 * Collects the Wi-Fi password for the network the phone is on, pre-filling it from a PasswordStore
 * keyed by the raw SSID. When the user continues, it saves whatever they entered, passes the
 * password to the host through setLinkName and moves to the device-config step. The top step
 * button either goes to the device search step or finishes the activity, depending on
 * LinkDeviceAddActivity.isLinkLoaderLaunch. A receiver registered between onResume and onPause
 * re-enables the continue control and reloads the SSID and stored password when Wi-Fi turns on. It
 * disables the control when Wi-Fi turns off. Each initViews stops any earlier static
 * SmartLinkClient before creating a new one, and onDestroy stops and clears it.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PasswordStore;
import com.galsaza.utils.FontUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import java.util.Observable;
import java.util.Observer;

public class WifiPasswordFragment extends LinkStepFragment implements Observer {
    /**
     * Static, so it outlives a single fragment instance. initViews replaces it and onDestroy
     * clears it, and any old instance is stopped (stop()) first.
     */
    public static com.androidwiimusdk.library.smartlinkver2.SmartLinkClient smartLinkService = null;
    private View rootView = null;
    private TextView wifiNameText = null;
    private TextView warningText = null;

    private EditText passwordEdit = null;
    private TextView pwdLabel = null;
    private ToggleButton pwdShowToggle = null;
    private AnimationDrawable animDrawable = null;


    /**
     * Raw SSID as WifiInfo returns it. It is the key for the password store and is formatted only
     * for display.
     */
    private String wifiSsid = null;
    Resources resources = WAApplication.instance.getResources();



    private TextView connectText = null;

    private IntentFilter wifiStateFilter;
    private RelativeLayout tipLayout;
    private View line1;
    private View line2;
    private TextView tipText;
    /**
     * Created in onCreate. It must exist before initViews, which reads the stored password during
     * onCreateView.
     */
    private PasswordStore passwordStore = null;


    /**
     * Receives only WIFI_STATE_CHANGED_ACTION, the single action in wifiStateFilter.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            int wifiEnableState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

            switch (wifiEnableState) {
                case WifiManager.WIFI_STATE_ENABLED:

                    if (!connectText.isEnabled()) {
                        connectText.setEnabled(true);
                    }

                    WifiInfo wifiInfo = WifiUtils.getConnectionInfo();
                    if (wifiInfo != null) {
                        wifiSsid = wifiInfo.getSSID();
                        if (wifiSsid != null) {
                            // Reloads the stored password for the network that just became
                            // available. This branch formats the name with
                            // WifiUtils.getDisplaySsid, while initViews uses
                            // WAApplication.formatSsid.
                            String pwd = passwordStore.getPassword(wifiSsid);
                            passwordEdit.setText(pwd);
                            if (pwd != null) {
                                // Puts the caret after the last character. For example, "abc"
                                // gives 3 and an empty string gives 0.
                                int pos = pwd.isEmpty() ? 0 : pwd.length();
                                passwordEdit.setSelection(pos);
                            }
                            String ssid = WifiUtils.getDisplaySsid(wifiSsid);
                            wifiNameText.setText(ssid);
                        }
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLED:

                    if (connectText.isEnabled()) {
                        connectText.setEnabled(false);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filter is built once here and reused by every onResume registration.
        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registers as an observer of LinkEvents. Notifications reach the empty update method, and
        // onDestroy removes the registration.
        org.teleal.cling.android.LinkEvents.getInstance().addObserver(this);
        passwordStore = new PasswordStore(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so Wi-Fi changes that happen
        // while paused are not seen by this receiver.
        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(wifiStateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused, and views and listeners are re-bound on every onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_input_pwd_new_creative,
                    null);
        }
        initViews();
        setListeners();
        setupView();
        bindStepButtons(rootView);
        return rootView;
    }

    @TargetApi(16)
    public void initViews() {
        pwdShowToggle = (ToggleButton) rootView.findViewById(R.id.pwd_shower);
        wifiNameText = (TextView) rootView.findViewById(R.id.vtxt_wifi_name);
        warningText = (TextView) rootView.findViewById(R.id.vwarningHint);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_router_pwd);
        connectText = (TextView) rootView.findViewById(R.id.vtxt_connect);
        connectText.setVisibility(View.VISIBLE);
        tipText = (TextView) rootView.findViewById(R.id.tip2);
        line1 = rootView.findViewById(R.id.line1);
        line2 = rootView.findViewById(R.id.line2);
        tipLayout = (RelativeLayout) rootView.findViewById(R.id.rltip);
        SpannableString ss = new SpannableString(WAApplication.instance.getString(R.string.deviceflow_passwordinput_002));
        // A 13 dp size span makes the hint text a fixed size independent of the field's text size.
        AbsoluteSizeSpan textSize = new AbsoluteSizeSpan(13, true);
        ss.setSpan(textSize, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordEdit.setHint(new SpannedString(ss));




        // setupView runs after initViews, so applyNormalStyle replaces this label, the title and
        // the next-button visibility set below.
        connectText.setText(R.string.adddevice_Next);

        setTitleText(rootView, getString(R.string.deviceflow_passwordinput_001));

        setNextShown(rootView,false);
        setTitleVisible(rootView, true);

        // Stops the previous client before the static reference is replaced, so two clients are
        // never left running.
        if (smartLinkService != null) {
            smartLinkService.stop();
            smartLinkService = null;
        }
        smartLinkService = new com.androidwiimusdk.library.smartlinkver2.SmartLinkClient(getActivity());
        // 获取密码
        WifiInfo wifiInfo = WifiUtils.getConnectionInfo();
        if (wifiInfo != null) {
            wifiSsid = wifiInfo.getSSID();
        }

        // When no connection info is available, wifiSsid keeps its earlier value. If that is null,
        // the name and password fields stay as they are.
        if (wifiSsid != null) {
            String pwd = passwordStore.getPassword(wifiSsid);
            passwordEdit.setText(pwd);

            // The caret is positioned only when the store returned a non-null password.
            if (pwd != null) {
                int pos = pwd.isEmpty() ? 0 : pwd.length();
                passwordEdit.setSelection(pos);
            }

            String displaySsid = WAApplication.formatSsid(wifiSsid);
            wifiNameText.setText(displaySsid);
        }
        FontUtils.applyFont(rootView, connectText);
    }

    @Override
    public void onDestroy() {
        org.teleal.cling.android.LinkEvents.getInstance().deleteObserver(this);
        org.teleal.cling.android.LinkEvents.getInstance().deleteObserver(this);
        if (smartLinkService != null) {
            smartLinkService.stop();
            smartLinkService = null;
        }
        // Called before super.onDestroy while the fragment is still attached, because hideKeyboard
        // needs getActivity.
        hideKeyboard();
        super.onDestroy();
    }

    @Override
    public synchronized void update(Observable observable, Object data) {

    }




    public void setListeners() {
        connectText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hideKeyboard();

                // An empty password is saved as well. It is saved only when an SSID is known, but
                // it is always passed on to the host.
                String pwd = passwordEdit.getText().toString();
                if (wifiSsid != null) {
                    passwordStore.savePassword(wifiSsid, pwd);
                }
                ((LinkDeviceAddActivity) getActivity()).setLinkName(pwd);
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_STEP_DEVICE_CONFIG,false);
            }
        });

        if (pwdShowToggle != null) {
            pwdShowToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hideKeyboard();

                    if (isChecked) {
                        passwordEdit
                                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        passwordEdit
                                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // Refocuses the field and moves the caret to the end after the input type
                    // changes.
                    passwordEdit.requestFocus();
                    passwordEdit.setSelection(passwordEdit.getText().toString().length());
                }
            });
            // setChecked fires the listener, so the field starts with visible-password input.
            // applyNormalStyle runs afterwards, and when the delete image exists it sets the input
            // type back to hidden password.
            pwdShowToggle.setChecked(true);
        }
    }

    public void setupView() {

        // The order matters: white text is applied first, then applyNormalStyle sets the network
        // name to grey.
        setWhiteTextColors();

        applyNormalStyle();
    }




    public void applyNormalStyle(){
        wifiNameText.setTextColor(getResources().getColor(R.color.color_999999));
        connectText.setText(getResources().getString(R.string.Continue).toUpperCase());
        setTitleText(rootView, getString(R.string.creative_title));
        // The top step button is labelled cancel, and clicks on it are handled in onNext.
        setNextText(rootView, getResources().getString(R.string.cancel));
        setNextShown(rootView,true);

        final ImageView delImage = (ImageView) rootView.findViewById(R.id.img_del);

        if (delImage!=null) {
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The check uses trimmed text, so a whitespace-only password also hides the delete
            // icon.
            if (passwordEdit.getText().toString().trim().isEmpty()) {
                delImage.setVisibility(View.GONE);
            } else {
                delImage.setVisibility(View.VISIBLE);
            }

            delImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordEdit.setText("");
                }
            });

            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String passWord = s.toString().trim();
                    if (passWord.isEmpty()) {
                        // Uses INVISIBLE, unlike the initial GONE, so after the first edit the
                        // icon keeps its space in the layout.
                        delImage.setVisibility(View.INVISIBLE);
                    } else {
                        delImage.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void setWhiteTextColors() {
        wifiNameText.setTextColor(Color.WHITE);
        warningText.setTextColor(Color.WHITE);

    }


    @Override
    public void onNext() {
        super.onNext();
        // When the flow was launched by the link loader, it goes on to the device search step;
        // otherwise cancel closes the activity.
        if(LinkDeviceAddActivity.isLinkLoaderLaunch){
            if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SEARCH, false);
            }
        }else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }
    @Override
    public void onPrev() {
        super.onPrev();
        if (getActivity() != null && getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_STEP_WPS, false);
        }
    }

    protected void hideKeyboard() {
        // Needs an attached activity and a bound passwordEdit, whose window token is used to hide
        // the keyboard.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null & inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(passwordEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
