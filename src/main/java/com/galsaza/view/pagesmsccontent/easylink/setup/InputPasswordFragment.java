/*
 * Shows the SSID of the phone's current Wi-Fi network, prefills the password stored for it, and on
 * the connect action saves the typed password and hands it to the hosting LinkDeviceAddActivity
 * before moving to the WPS step. A Wi-Fi state receiver, registered between onResume and onPause,
 * disables the connect action while Wi-Fi is off and refreshes the SSID and password when Wi-Fi
 * comes back. Setup runs in onCreateView through initViews, setupListeners, initUi and then
 * bindStepButtons from LinkStepFragment, in that order, because the listeners and colors use the
 * views that initViews finds. A SmartLinkClient is kept for the life of the fragment.
 */
package com.galsaza.view.pagesmsccontent.easylink.setup;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidwiimusdk.library.smartlinkver2.SmartLinkClient;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PasswordStore;
import com.galsaza.utils.FontUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;

import java.util.Observable;
import java.util.Observer;

public class InputPasswordFragment extends LinkStepFragment implements Observer {
	/**
	 * Static, so it is shared by every instance of this fragment; initViews stops any client left
	 * from an earlier view before creating a new one, and onDestroy stops and clears it, so at
	 * most one client from this class runs at a time.
	 */
	public static SmartLinkClient smartLinkClient = null;
	
	
	private View rootView = null;
	
	private TextView wifiNameText = null;
	private TextView warningText= null;
	private TextView connectText = null;
	private EditText passwordEdit = null;
	private TextView hintText = null;
	private ToggleButton pwdShowToggle = null;
	
	/**
	 * Built once in onCreate and reused by each registration in onResume.
	 */
	private IntentFilter wifiStateFilter = null;
	
	private AnimationDrawable loadingAnimation = null;
	
	/**
	 * Raw SSID as returned by WifiInfo; it stays null until connection info is read, and every
	 * password lookup and save is skipped while it is null.
	 */
	private String currentSsid = null;
	
	/**
	 * Keeps one password per SSID; it is read when an SSID is found and written when the user taps
	 * connect.
	 */
	private PasswordStore wifiHelper = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        
        // Paired with deleteObserver in onDestroy; update has an empty body, so events from this
        // source change nothing on this step.
        org.teleal.cling.android.LinkEvents.getInstance().addObserver(this);       
        
        wifiHelper = new PasswordStore(getActivity());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Registered here and removed in onPause so the two calls stay balanced;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
        
    }

    @Override
    public void onPause() {
        super.onPause();
        
        getActivity().unregisterReceiver(wifiStateReceiver);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so returning to this step reuses
        // the same view tree; the setup calls below still run each time.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_link_input_pwd, null);
        
        initViews();
        setupListeners();
        initUi();
        bindStepButtons(rootView);
        
        return rootView;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initViews(){
        pwdShowToggle = (ToggleButton)rootView.findViewById(R.id.pwd_shower);
        wifiNameText = (TextView)rootView.findViewById(R.id.vtxt_wifi_name);
        warningText = (TextView)rootView.findViewById(R.id.vwarningHint);
        passwordEdit = (EditText)rootView.findViewById(R.id.edit_router_pwd);
        connectText = (TextView)rootView.findViewById(R.id.vtxt_connect);
        connectText.setVisibility(View.VISIBLE);
        
        SpannableString ss = new SpannableString(WAApplication.instance.getString(R.string.deviceflow_passwordinput_002));
        // 13 with dip set to true sizes the hint at 13 density-independent pixels; the span covers
        // the whole hint, from 0 to its length.
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(13, true);
        ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordEdit.setHint(new SpannedString(ss));
        
        connectText.setText(R.string.adddevice_Next);
        
        setPrevText(rootView, getString(R.string.global_back));
        setNextText(rootView, getString(R.string.adddevice_Next));
        setTitleText(rootView, getString(R.string.deviceflow_passwordinput_001));
        // The shared Next button is made INVISIBLE, which keeps its space; on this step the
        // connect text is the forward action.
        setNextShown(rootView, false);
        setTitleVisible(rootView, true);
        
        if(smartLinkClient!=null)
		{
			smartLinkClient.stop();
			smartLinkClient=null;
		}
        
        smartLinkClient = new SmartLinkClient(getActivity());
        
        // With no connection info, currentSsid keeps its earlier value, so on first creation the
        // name and password fields stay as the layout has them.
        WifiInfo wifiInfo = WifiUtils.getConnectionInfo();
        if (wifiInfo != null) {
            currentSsid = wifiInfo.getSSID();            
        }
        
        if (currentSsid != null) {
            // Prefills whatever the store holds for this SSID; the display name comes from
            // WAApplication.getSsidLabel here, while the receiver below uses WifiUtils.formatSsid.
            String strPwd = wifiHelper.getPassword(currentSsid);            
            passwordEdit.setText(strPwd);
            
            String strWifiName = WAApplication.getSsidLabel(currentSsid);            
            wifiNameText.setText(strWifiName);
        }
        
        FontUtils.applyFont(rootView, connectText);
    }
    
    
    @Override
    public void onDestroy() {        
        org.teleal.cling.android.LinkEvents.getInstance().deleteObserver(this);
        if (smartLinkClient != null) {
        	smartLinkClient.stop();
        	smartLinkClient = null;
        }
        super.onDestroy();
    }

    public void setupListeners(){
        connectText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The text is read exactly as typed, with no trimming, and an empty field is
                // passed on as an empty string.
                String strPwd = passwordEdit.getText().toString();
                
                // Saving is skipped when no SSID was read, but the password still goes to the
                // activity's setLinkName and the flow still moves to the WPS step.
                if (currentSsid != null) {
                    wifiHelper.savePassword(currentSsid, strPwd);
                }
                
                ((LinkDeviceAddActivity) getActivity()).setLinkName(strPwd);
                
                ((LinkDeviceAddActivity) getActivity())
                    .showStep(LinkStep.LINK_STEP_WPS);
                
            }
        });
        
        pwdShowToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                // The keyboard is hidden before the input type changes, and focus is requested
                // again afterwards so the field stays active.
                hideKeyboard();
                // Checked shows the password as plain text through the visible-password variation;
                // unchecked masks it again.
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                
                passwordEdit.requestFocus();
                // Puts the caret after the last character, e.g. at position 8 for an 8-character
                // password, so typing continues at the end.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                
            }
        });
        
    }
    
    public void initUi(){
        applyTextColors();
        
        applyBackground();
    }
    
    public void applyBackground(){
        if (rootView != null) {
            // Looks up a skin drawable by name; when none exists, the root falls back to opaque
            // white 0xffffffff.
            Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0,
                    "icon_easylink_inputpwd_bg");
            
            if (drawable == null)
                rootView.setBackgroundColor(0xffffffff);
            else
                rootView.setBackgroundDrawable(drawable);
        }
    }
    
    @Override
    public void onPrev() {
        super.onPrev();
        // A flow started from the link loader goes back to the device search step; otherwise Back
        // on this step closes the whole activity.
        if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH);
        }
        else
            getActivity().finish();
    }

    protected void hideKeyboard(){
        InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Hides only when the input method reports itself active; HIDE_NOT_ALWAYS leaves a
        // keyboard open if it was shown with SHOW_FORCED.
        if( imm != null&imm.isActive()){
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent == null || context == null)
            {   
                return;
            }

            // A missing extra reads as 0, which is neither of the two states handled below, so it
            // falls to default and changes nothing.
            int wifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE, 0);

            switch (wifiState) {
            // Wi-Fi off: the connect action is disabled, which blocks the move to the WPS step
            // until Wi-Fi is enabled again.
            case WifiManager.WIFI_STATE_DISABLED: {
                if (connectText.isEnabled()) {
                    connectText.setEnabled(false);
                }
                
            }
                break;
            // Wi-Fi on: connect is re-enabled and the SSID is read again, and the password field
            // is replaced by the stored value for that network, which discards any text that was
            // typed but not saved.
            case WifiManager.WIFI_STATE_ENABLED: {
                if (!connectText.isEnabled()) {
                    connectText.setEnabled(true);
                }
                // Wi-Fi can be reported enabled before connection info exists; in that case the
                // previous SSID and the field contents are kept.
                WifiInfo wifiInfo = WifiUtils.getConnectionInfo();
                if (wifiInfo != null) {
                    currentSsid = wifiInfo.getSSID();
                    
                    if (currentSsid != null) {
                        String strPwd = wifiHelper.getPassword(currentSsid);                        
                        
                        passwordEdit.setText(strPwd);
                        
                        String strWifiName = WifiUtils.formatSsid(currentSsid);
                        
                        wifiNameText.setText(strWifiName);
                    }
                }
            }
                break;
            default:
                break;
            }
        }
    };

    @Override
	public synchronized void update(Observable observable, Object data) {

	}
	
	/**
	 * Sets both labels to opaque black whatever skin background applyBackground chose.
	 */
	private void applyTextColors(){
	    wifiNameText.setTextColor(0xFF000000);
	    warningText.setTextColor(0xFF000000);
	}
}
