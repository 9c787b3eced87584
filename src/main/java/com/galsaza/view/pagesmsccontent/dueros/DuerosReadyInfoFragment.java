/*
 * Shows a DuerOS page that says either that the device is already logged in or that it can log in,
 * based on the loggedIn flag set before the page is displayed. Each onResume posts a message to
 * uiHandler, and the handler fills in the labels and button texts for that state. Clicks are
 * dispatched by comparing the button's current text with string resources, so the texts set by
 * showLoggedIn or showNotLoggedIn decide what each button does. Logging in fetches the profile
 * through DuerosAuth and, when the profile is complete, opens DuerosLoginPage. setLoginInfo must
 * be called before the view is created, because initPageViews and the handlers read loginInfo
 * without a null check.
 */
package com.galsaza.view.pagesmsccontent.dueros;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.dueros.DuerosAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import app.theme.palette.ThemeAliases;

public class DuerosReadyInfoFragment extends DuerosHeaderPage {

	View header;
	TextView title;
    ImageView logo;

    TextView label0;
	TextView label1; 
    Button backButton;
    Button primaryButton;
    Button secondaryButton;
	
	/**
	 * what 0 shows the logged-in texts, 1 the not-logged-in texts, and other values are ignored.
	 * The Handler is built without a Looper, so it uses the looper of the thread that constructs
	 * the fragment.
	 */
	public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
	            case 0:
	            	showLoggedIn();
	            	break;
	            case 1:
	            	showNotLoggedIn();
	            	break;
	            default:
	            	break;
            }
        }                                                                                   
    }; 

	private DeviceEntry loginInfo = null;
	private boolean loggedIn = false;
	
    public void setLoginInfo(DeviceEntry info)
    {
    	loginInfo = info;
    }
    
    public void setLoggedIn(boolean flag)
    {
    	loggedIn = flag;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	rootView = inflater.inflate(R.layout.frag_dueros_ready_info, container, false);
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The state is reapplied on every resume, so a switch made by "check account" returns to
        // the logged-in texts after the page pauses and resumes while loggedIn is true.
        Message msg = Message.obtain();
        if (loggedIn)
        	msg.what = 0;
        else
        	msg.what = 1; 
        	
        uiHandler.sendMessage(msg);
    }

    @Override
    public void initPageViews()
    {
    	header = rootView.findViewById(R.id.vheader);
    	logo = (ImageView) rootView.findViewById(R.id.iv_logo);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);

        label0 = (TextView) rootView.findViewById(R.id.tv_label0);
        label1 = (TextView) rootView.findViewById(R.id.tv_label1);
        primaryButton = (Button) rootView.findViewById(R.id.vbtn1);
        secondaryButton = (Button) rootView.findViewById(R.id.vbtn2);
        
        initPageView(rootView);

        // A null device leaves the title as the layout sets it; otherwise the nickname is used, or
        // the email when the nickname is empty.
        if (loginInfo.device != null) {
            String name = loginInfo.device.nickname;
            if (StringUtils.isEmpty(name)) {
                name = loginInfo.device.email;
            }
            if (title != null)
                TextViewUtils.setText(title, name, 0);
        }
    }

    @Override
    public void bindPageListeners()
    {
    	primaryButton.setOnClickListener(clickListener);
    	secondaryButton.setOnClickListener(clickListener);
        // Here the back button finishes the whole activity through finishActivity.
        backButton.setOnClickListener(clickListener);
    }

    @Override
    public void finishPageSetup()
    {	
    	applyTheme();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (v == backButton) {
            	finishActivity();
            } else if (v == primaryButton) {
            	// The button's text chooses the action, and an empty text does nothing.
            	String text = primaryButton.getText().toString();
            	if (StringUtils.isEmpty(text))
            		return;
            	handlePrimaryAction(text);
            } else if (v == secondaryButton) {
            	String text = secondaryButton.getText().toString();
            	if (StringUtils.isEmpty(text))
            		return;
            	handleSecondaryAction(text);
            }
        }
    };
    
    private void finishActivity(){
    	if(getActivity() != null)
            getActivity().finish();
    }

    /**
     * Needs a non-empty clientId, userId, region and alexaUrl before opening DuerosLoginPage; an
     * incomplete profile or an error shows a retry toast instead.
     */
    private void fetchProfile() {
        DuerosAuth.getProfile(loginInfo.device, new DuerosAuth.DuerosProfileCallback() {
            @Override
            public void onSuccess(AlexaConfig user) {
                // The request is asynchronous, so the fragment may be detached when the reply
                // comes back.
                if (getActivity() == null)
                    return;
                if (!TextUtils.isEmpty(user.clientId)
                        && !TextUtils.isEmpty(user.userId)
                        && !TextUtils.isEmpty(user.region)
                        && !TextUtils.isEmpty(user.alexaUrl)) {
                    // Index 1 casts the host to LinkDeviceAddActivity, so that page must run
                    // inside it. Other indices replace the fragment in the container that
                    // loginInfo.state refers to.
                    if(loginInfo.index == 1){
                    	DuerosLoginPage dlp = new DuerosLoginPage();
                        dlp.setTokenInfo(user);
                        dlp.setAccountInfo(loginInfo);
                        ((LinkDeviceAddActivity) getActivity()).showFragment(dlp, true);
                    }else{
                    	DuerosLoginPage dlp = new DuerosLoginPage();
                        dlp.setTokenInfo(user);
                        dlp.setAccountInfo(loginInfo);
                        FragmentUtils.replaceFragment(getActivity(), loginInfo.state, dlp, false);
                    }
                } else {
                	Toast.makeText(getActivity(), WAApplication.resources.getString(R.string.time_out_please_retry), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int status, Exception e) {
            	if(getActivity() != null)
                	Toast.makeText(getActivity(), WAApplication.resources.getString(R.string.time_out_please_retry), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void handlePrimaryAction(String buttonText){
    	if(getActivity() == null)
    		return;
    	
    	// Both sides are upper-cased, so "Login" and "LOGIN" both match the dueros_login text.
    	if(buttonText.toUpperCase().equals(WAApplication.resources.getString(R.string.dueros_login).toUpperCase())){
    		fetchProfile();
        	
    	}else if(buttonText.toUpperCase().equals(
    			WAApplication.resources.getString(R.string.dueros_check_account).toUpperCase())){
    		// "Check account" only switches this page to the not-logged-in texts; it makes no
    		// network call.
    		showNotLoggedIn();
    	}
    }
    
    private void handleSecondaryAction(String buttonText){
    	if(getActivity() == null)
    		return;
    	
    	// Skip and close act the same: index 0 closes the page inside MusicContentPagersActivity,
    	// index 1 finishes the activity, and any other index does nothing.
    	if(buttonText.toUpperCase().equals(WAApplication.resources.getString(R.string.dueros_skip).toUpperCase())){
    		if(loginInfo.index == 0){
    			if(getActivity() instanceof MusicContentPagersActivity)
    				((MusicContentPagersActivity) getActivity()).closePage(true);
    		}else if(loginInfo.index == 1){
    			getActivity().finish();
    		}
    	}else if(buttonText.toUpperCase().equals(
    			WAApplication.resources.getString(R.string.dueros_close).toUpperCase())){
    		if(loginInfo.index == 0){
    			if(getActivity() instanceof MusicContentPagersActivity)
    				((MusicContentPagersActivity) getActivity()).closePage(true);
    		}else if(loginInfo.index == 1){
    			getActivity().finish();
    		}
    	}
    }
    
    private void applyTheme(){
    	label0.setTextColor(ThemeAliases.pressedText);
    	// label1 uses the gray border color, so it reads as secondary text under label0.
    	label1.setTextColor(ThemeAliases.grayBorder);
        Drawable drawable1 = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        drawable1 =  StringResources.wrapDrawable(drawable1);
        DrawableCompat.setTintList(drawable1, StringResources.createTintList(
        		ThemeAliases.accentHighlight,
        		ThemeAliases.accentMuted));
        if(primaryButton!=null && drawable1!=null){
        	primaryButton.setBackground(drawable1);
        	primaryButton.setTextColor(ThemeAliases.selectedText);
        }
        // The secondary button uses alexa_button2 with the same tint list, and its text takes the
        // accent color instead of selectedText.
        Drawable drawable2 = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2);
        drawable2 =  StringResources.wrapDrawable(drawable2);
        DrawableCompat.setTintList(drawable2, StringResources.createTintList(
        		ThemeAliases.accentHighlight,
        		ThemeAliases.accentMuted));
        if(secondaryButton!=null && drawable2!=null){
        	secondaryButton.setBackground(drawable2);
        	secondaryButton.setTextColor(ThemeAliases.accentHighlight);
        }
    }
    
    private void showNotLoggedIn() {
    	label0.setText(WAApplication.resources.getString(R.string.dueros_your_device_support));
    	label1.setText(WAApplication.resources.getString(R.string.dueros_get_information));
    	// showLoggedIn hides label1 with INVISIBLE, so it has to be made visible again here.
    	label1.setVisibility(View.VISIBLE);
    	
    	primaryButton.setText(WAApplication.resources.getString(R.string.dueros_login));
        secondaryButton.setText(WAApplication.resources.getString(R.string.dueros_close));
    }

    private void showLoggedIn() {
    	label0.setText(WAApplication.resources.getString(R.string.dueros_you_have_login));
    	// INVISIBLE keeps label1's space, so the buttons stay where they were.
    	label1.setVisibility(View.INVISIBLE);
    	
    	primaryButton.setText(WAApplication.resources.getString(R.string.dueros_check_account));
        secondaryButton.setText(WAApplication.resources.getString(R.string.dueros_skip));
    }

}
