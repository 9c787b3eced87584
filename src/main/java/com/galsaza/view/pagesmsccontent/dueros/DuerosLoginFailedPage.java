/*
 * Shows the screen reached when DuerOS login times out, with two ways forward. Callers hand in the
 * device entry, config and link result through setters before the view is created, because
 * initPageViews reads the entry at once to set the title. onCreateView finds views, wires clicks
 * and applies the theme in that order, since each later step uses fields the first one fills. The
 * primary button starts login again on a new login page, and the secondary goes to the request
 * page. Both replace this fragment in the frame named by the entry's state.
 */
package com.galsaza.view.pagesmsccontent.dueros;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.theme.palette.ThemeAliases;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

public class DuerosLoginFailedPage extends DuerosHeaderPage {
    View headerView;
    Button backButton;
    TextView titleView;

    TextView labelView;
    Button primaryButton;
    Button secondaryButton;
    /**
     * These three values are only carried: the page reads the device name for its title and passes
     * them to whichever page a button opens.
     */
    DeviceEntry accountInfo = null;
    AlexaConfig tokenInfo = null;
    AlexaLinkResult tokenResult = null;

    public void setTokenInfo(AlexaConfig tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public void setAccountInfo(DeviceEntry accountInfo) {
        this.accountInfo = accountInfo;
    }
    public void setTokenResult(AlexaLinkResult tokenResult) {
        this.tokenResult = tokenResult;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_dueros_login_failed, container, false);
        initPageViews();
        bindPageListeners();

        finishPageSetup();
        return rootView;
    }

    @Override
    public void initPageViews() {
        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        labelView = (TextView) rootView.findViewById(R.id.tv_label0);

        primaryButton = (Button) rootView.findViewById(R.id.vbtn1);
        secondaryButton = (Button) rootView.findViewById(R.id.vbtn2);


        // Header styling runs after the fields are found, and the back button is then hidden
        // explicitly, so this page offers no back navigation.
        initPageView(rootView);
        labelView.setText(WAApplication.resources.getString(R.string.dueros_landing_timeout));
        backButton.setVisibility(View.GONE);
        // With no entry or no device, the title keeps whatever text the layout or header styling
        // gave it.
        if(accountInfo != null)
        {
            if(accountInfo.device != null)
            {
                String deviceName = accountInfo.device.name;
                if(StringUtils.isEmpty(deviceName))
                {
                    deviceName = accountInfo.device.name;
                }
                if(titleView != null){
                    TextViewUtils.setText(titleView, deviceName, Typeface.NORMAL);
                }
            }

        }
    }

    @Override
    public void bindPageListeners() {
        // Both buttons share one listener, so both must already be found by initPageViews or this
        // throws.
        primaryButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    /**
     * Both backgrounds are tinted with the same pressed/normal color pair. The primary button gets
     * selected-text colored text, the secondary highlight-colored text, and a button is left as
     * laid out when it or its drawable is missing.
     */
    private void applyTheme() {
        labelView.setTextColor(ThemeAliases.pressedText);
        Drawable buttonBG = StringResources.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        ColorStateList csl = StringResources.createColorStateList(ThemeAliases.accentHighlight, ThemeAliases.accentMuted);
        DrawableCompat.setTintList(buttonBG, csl);
        if(primaryButton != null && buttonBG != null) {
            primaryButton.setBackground(buttonBG);
            primaryButton.setTextColor(ThemeAliases.selectedText);
        }

        buttonBG = StringResources.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2));
        csl = StringResources.createColorStateList(ThemeAliases.accentHighlight, ThemeAliases.accentMuted);
        DrawableCompat.setTintList(buttonBG, csl);
        if(secondaryButton != null && buttonBG != null) {
            secondaryButton.setBackground(buttonBG);
            secondaryButton.setTextColor(ThemeAliases.accentHighlight);
        }

    }

    /**
     * Clicks are told apart by identity against the two button fields, and any other view is
     * ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == primaryButton) {
                // The login page gets no link result, so it starts the web login from scratch with
                // the stored config.
                DuerosLoginPage loginPage = new DuerosLoginPage();
                loginPage.setAccountInfo(accountInfo);
                loginPage.setTokenInfo(tokenInfo);
                FragmentUtils.replaceFragment(getActivity(), accountInfo.state, loginPage, false);
            } else if (v == secondaryButton) {
                // The request page gets the stored link result, so it tries the token exchange
                // again with the code already held.
                DuerosRequestPage requestPage = new DuerosRequestPage();
                requestPage.setAccountInfo(accountInfo);
                requestPage.setTokenInfo(tokenInfo);
                requestPage.setTokenResult(tokenResult);
                FragmentUtils.replaceFragment(getActivity(), accountInfo.state, requestPage, false);
            }
        }
    };
}
