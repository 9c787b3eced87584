/*
 * Shows the last page of a DuerOS login: a success message, a header titled with the device's
 * nickname or email, and a single button that leaves the flow. The caller supplies the DeviceEntry
 * through setLoginInfo before the view is created. createView binds the views, attaches the click
 * listener and then applies the theme. The button's action depends on loginInfo.index: 1 and 2
 * finish the host activity, and 0 closes the page when the host is a MusicContentPagersActivity.
 */
package com.galsaza.view.pagesmsccontent.dueros;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import app.theme.palette.ThemeAliases;

public class DuerosLoginSuccessFragment extends DuerosHeaderPage {

	View header;
    TextView title;
    Button backButton;

    TextView label;
    Button primaryButton;

	DeviceEntry loginInfo = null;
	AlexaConfig userInfo = null;
	AlexaLinkResult extraInfo = null;
	
	public void setUserInfo(AlexaConfig user)
    {
    	userInfo = user;
    }
	
	/**
	 * Must be called before the view is created, because initPageViews and the click handler read
	 * loginInfo without a null check.
	 */
	public void setLoginInfo(DeviceEntry info)
    {
    	loginInfo = info;
    }
	
	public void setExtraInfo(AlexaLinkResult info)
    {
    	extraInfo = info;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Views are bound in initPageViews before bindPageListeners attaches listeners and
    	// finishPageSetup styles them; changing this order would use unbound fields.
    	rootView = inflater.inflate(R.layout.frag_dueros_login_success, container, false);
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void initPageViews()
    {
    	header = rootView.findViewById(R.id.vheader);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);

        label = (TextView) rootView.findViewById(R.id.tv_label0);
        primaryButton = (Button) rootView.findViewById(R.id.vbtn1);
        
        initPageView(rootView);
        label.setText(WAApplication.resources.getString(R.string.dueros_landing_success));

        // The header back button is removed, so leaving this page goes through primaryButton.
        backButton.setVisibility(View.GONE);

        // loginInfo itself must be set, but its device may be null, and then the title keeps its
        // layout text.
        if (loginInfo.device != null) {
            String name = loginInfo.device.nickname;
            // Uses the email when the nickname is empty.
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
    }

    @Override
    public void finishPageSetup()
    {	
    	applyTheme();
    }
    
    private void applyTheme(){
    	label.setTextColor(ThemeAliases.pressedText);
    	 Drawable drawable1 = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
	        // The drawable is wrapped before tinting, so DrawableCompat.setTintList can apply the
	        // accent tint list to it.
	        drawable1 =  StringResources.wrapDrawable(drawable1);
	        DrawableCompat.setTintList(drawable1, StringResources.createTintList(
	        		ThemeAliases.accentHighlight,
	        		ThemeAliases.accentMuted));
	        // The button keeps its layout background if the drawable could not be loaded.
	        if(primaryButton!=null && drawable1!=null){
	        	primaryButton.setBackground(drawable1);
	        	primaryButton.setTextColor(ThemeAliases.selectedText);
	        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (v == primaryButton) {
            	// A click can arrive after the fragment is detached, and then there is no activity
            	// to finish or close.
            	if(getActivity() == null)
            		return;
            	// Any index other than 0, 1 or 2 makes the button do nothing.
            	if(loginInfo.index == 1){
            		getActivity().finish();
            	}
            	else if(loginInfo.index == 0){
            		if(getActivity() instanceof MusicContentPagersActivity)
            			((MusicContentPagersActivity) getActivity()).closePage(true);
            	}else if(loginInfo.index == 2){
            		getActivity().finish();
            	}
            }
        }
    };

}
