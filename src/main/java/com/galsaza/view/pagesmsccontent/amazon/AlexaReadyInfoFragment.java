/*
 * Shows the Alexa introduction for one device and lets the user sign in to Amazon or skip.
 * onCreateView inflates the layout once, fills and themes it in initPageViews, routes every button
 * through one click listener in bindPageListeners, and restyles the buttons in finishPageSetup.
 * Sign-in asks AlexaAuth for the device's server profile. When all its fields are present, it
 * opens an AmazonLoginFragment through LinkDeviceAddActivity or through FragmentUtils. Skip closes
 * the host or steps back, depending on easyLinkMode and the host type.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.server.ServerConfig;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import app.core.ThemeColors;

/**
 * Screen that offers Alexa sign-in or skip for one device. Set deviceInfo, loggedIn and
 * easyLinkMode before the view is built, because initPageViews reads all three.
 */
public class AlexaReadyInfoFragment extends AlexaBaseFragment {

    /**
     * Chooses between the already-logged-in texts and the sign-in texts. It is read only in
     * initPageViews, so a change takes effect the next time the view is built.
     */
    private boolean loggedIn = false;

    /**
     * Kept across onCreateView calls, so a recreated view reuses the same inflated tree and the
     * same button instances.
     */
    private View pageView = null;

    /**
     * Assigned in initPageViews. The profile callbacks use it for the retry toast string.
     */
    private Resources resources = null;

    private Button signInButton = null;
    private Button skipButton = null;
    private TextView mainText;
    private TextView subText;
    private ImageView logoImage;
    private TextView deviceNameView = null;
    /**
     * Must be set, with a device, before the sign-in or setting button is clicked. Both paths read
     * deviceInfo.device directly.
     */
    AlexaPageParams deviceInfo = null;
    private Button settingButton;
    private boolean easyLinkMode = false;

    public void setDeviceInfo(AlexaPageParams parms) {
        deviceInfo = parms;
    }

    public void setLoggedIn(boolean logged) {
        loggedIn = logged;
    }

    public void setEasyLinkMode(boolean mode) {
        this.easyLinkMode = mode;
    }

    /**
     * Returns easyLinkMode. Both click paths use it to choose a navigation
     * flow.
     */
    public boolean isEasyLinkMode() {
        return easyLinkMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is reused when the view is created again
        if (pageView == null) {
            // Inflated with a null parent, so the root gets no layout params from container.
            pageView = inflater.inflate(R.layout.frag_amazon_alexa_readyinfo, null);
        }

        // Order matters here. initPageViews binds the button fields that bindPageListeners and
        // finishPageSetup dereference, so calling either of those first would hit null buttons.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageView;
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        mainText = (TextView) pageView.findViewById(R.id.vtxt1);
        subText = (TextView) pageView.findViewById(R.id.vtxt2);
        logoImage = (ImageView) pageView.findViewById(R.id.vimg1);

        signInButton = (Button) pageView.findViewById(R.id.vbtn_prev);
        skipButton = (Button) pageView.findViewById(R.id.vbtn_next);

        deviceNameView = (TextView) pageView.findViewById(R.id.device_name);
        settingButton = (Button) pageView.findViewById(R.id.alexa_setting);
        // These first texts are overwritten below by the loggedIn branch, which sets the same four
        // views again.
        signInButton.setText(StringResources.getString("alexa_Sign_in_with_Amazon"));
        skipButton.setText(StringResources.getString("alexa_Skip"));
        mainText.setText(StringResources.getString("alexa_Your_device_includes_access_to_Alexa__Connect_your_Amazon_account_to_access_personalized_featu"));
        subText.setText(StringResources.getString("alexa_Alexa_allows_you_to_use_your_voice_to_play_music_and_get_news__sports_scores__weather_and_more___all"));

        // The device name is written only when both deviceInfo and its device exist. Otherwise
        // device_name keeps whatever the layout holds.
        if (deviceInfo != null
                && deviceInfo.device != null) {
            String name = deviceInfo.device.name;
            if (StringUtils.isEmpty(name)) {
                name = deviceInfo.device.name;
            }

            if (deviceNameView != null) {
                TextViewUtils.setText(deviceNameView, name, 0);
            }
        }
        if (settingButton != null) {
            // The setting button is hidden on this screen. A listener is still attached to it in
            // bindPageListeners.
            settingButton.setVisibility(View.GONE);
        }
        LinearLayout deviceNameLayout = (LinearLayout) pageView.findViewById(R.id.ll_devname);
        if (deviceNameLayout != null) {
            // The cast requires that ll_devname sits inside a RelativeLayout. CENTER_IN_PARENT
            // centres the name row now that the setting button is gone.
            RelativeLayout.LayoutParams nameLayoutParam = (RelativeLayout.LayoutParams) deviceNameLayout.getLayoutParams();
            nameLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            deviceNameLayout.setLayoutParams(nameLayoutParam);
        }
        // When logged in, the sub text is cleared, sign-in becomes "Switch account" and skip reads
        // "Skip". When not logged in, skip reads "Cancel" instead.
        if (loggedIn) {

            TextViewUtils.setText(mainText, StringResources.getString("alexa_You_are_logged_into_Amazon_Alexa__If_you_don_t_need_to_switch_accounts__please_skip_this_step_"), 0);
            TextViewUtils.setText(subText, "", -1);
            TextViewUtils.setText(signInButton, StringResources.getString("alexa_Switch_account"), 0);
            TextViewUtils.setText(skipButton, StringResources.getString("alexa_Skip"), 0);
        } else {
            TextViewUtils.setText(mainText, StringResources.getString("alexa_Your_device_includes_access_to_Alexa__Connect_your_Amazon_account_to_access_personalized_featu"), 0);
            TextViewUtils.setText(subText, StringResources.getString("alexa_Alexa_allows_you_to_use_your_voice_to_play_music_and_get_news__sports_scores__weather_and_more___all"), -1);
            TextViewUtils.setText(signInButton, StringResources.getString("alexa_Sign_in_with_Amazon"), 0);
            TextViewUtils.setText(skipButton, StringResources.getString("alexa_Cancel"), 0);
        }
        // Runs the base theming last, after the texts are set. It colours device_name and tints
        // the back and setting buttons, including the hidden setting button.
        initPageView(pageView);
    }

    @Override
    public void bindPageListeners() {
        signInButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
        if (settingButton != null)
            settingButton.setOnClickListener(clickListener);
    }

    /**
     * A single listener is shared by all three buttons. onButtonClick tells them apart.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };

    /**
     * Buttons are matched by identity against the fields bound in initPageViews.
     */
    private void onButtonClick(View v) {
        if (v == signInButton) {
            fetchProfile();
        } else if (v == skipButton) {
            // In easy-link mode, nothing happens unless getActivity() is a LinkDeviceAddActivity.
            if (isEasyLinkMode()) {
                if (getActivity() != null
                        && getActivity() instanceof LinkDeviceAddActivity) {
                    ((LinkDeviceAddActivity) getActivity()).finish();
                }
            } else {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).goBack(true);
                } else
                    getActivity().finish();
            }
        } else if (v == settingButton) {
            // Passes the device's ip under the "ip" extra to AlexaSettingsActivity.
            startActivity(new Intent(getActivity(), AlexaSettingsActivity.class).putExtra("ip", deviceInfo.device.ip));
        }
    }

    private void fetchProfile() {
        Log.i("AMAZON_ALEXA", "设备联网状态:" + deviceInfo.device.status.getStatus());
        // getProfile reports back through onSuccess2 or onError2. The result arrives as a plain
        // Object and is checked for ServerConfig below.
        AlexaAuth.getProfile(deviceInfo.device, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object object) {
                // The fragment may have been detached by the time the reply arrives. Returning
                // early keeps the code below from building toasts or fragments against a null
                // activity.
                if (getActivity() == null) {
                    return;
                }
                if (object != null && object instanceof ServerConfig) {
                    ServerConfig config = (ServerConfig) object;

                    if (config != null) {
                        // All four of appKey, accessToken, deviceId and serverUrl must be
                        // non-empty. For example, a config with an empty accessToken shows the
                        // retry toast and does not navigate.
                        if (TextUtils.isEmpty(config.appKey) || TextUtils.isEmpty(config.accessToken)
                                || TextUtils.isEmpty(config.deviceId) || TextUtils.isEmpty(config.serverUrl)) {
                            Toast.makeText(getActivity(), resources.getString(R.string.time_out_please_retry), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The link flow pushes through LinkDeviceAddActivity.showFragment, so getActivity()
                        // must be that type here, and it forwards link mode. Otherwise the login
                        // goes through FragmentUtils using deviceInfo.status.
                        if (isEasyLinkMode()) {
                            AmazonLoginFragment amazonLogin = new AmazonLoginFragment();
                            amazonLogin.setAuthInfo(config);
                            amazonLogin.setSetupParams(deviceInfo);
                            // Only the link flow calls setLinkMode. The FragmentUtils path below
                            // leaves it untouched.
                            amazonLogin.setLinkMode(isEasyLinkMode());
                            ((LinkDeviceAddActivity) getActivity()).showFragment(amazonLogin, true);
                        } else {
                            AmazonLoginFragment amazonLogin = new AmazonLoginFragment();
                            amazonLogin.setAuthInfo(config);
                            amazonLogin.setSetupParams(deviceInfo);
                            // The login fragment is added to the current activity under
                            // deviceInfo.status.
                            FragmentUtils.addFragment(getActivity(), deviceInfo.status, amazonLogin, false);
                        }
                    }
                }
            }

            @Override
            public void onError2(Exception e) {
                // The toast is shown only while getActivity() and resources are both available.
                if (getActivity() != null && resources != null) {
                    Toast.makeText(getActivity(), resources.getString(R.string.time_out_please_retry), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        // Runs after the listeners are bound. Button styling does not affect the click handling.
        resetButtonStyles();
    }

    // Apply main styles to buttons etc
    private void applyButtonStyles() {
        // The main text is the only view styled here that keeps this look. resetButtonStyles then
        // overrides the button backgrounds and text colours set below.
        mainText.setTextColor(ThemeColors.pressedText);

        Drawable bgNext = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        // Both buttons get a tinted copy of their drawable, using accentHighlight normally and
        // accentMuted when pressed.
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(bgNext, StringResources.createColorList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        signInButton.setBackground(bgNext);
        signInButton.setTextColor(ThemeColors.selectedText);

        Drawable bgNextSkip = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(bgNextSkip, StringResources.createColorList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        // The skip button is styled only when both it and its drawable are present. The sign-in
        // button above is styled without that check.
        if (skipButton != null && bgNextSkip != null) {
            skipButton.setBackground(bgNextSkip);
            skipButton.setTextColor(ThemeColors.accentHighlight);
        }
    }

    /**
     * After applyButtonStyles runs, both buttons end with the plain alexa_button1 background and
     * pressedText text. Only the mainText colour from applyButtonStyles remains.
     */
    private void resetButtonStyles() {
        applyButtonStyles();

        // setBackgroundResource replaces the tinted drawables assigned moments earlier in
        // applyButtonStyles.
        skipButton.setBackgroundResource(R.drawable.alexa_button1);
        signInButton.setBackgroundResource(R.drawable.alexa_button1);
        signInButton.setTextColor(ThemeColors.pressedText);
        skipButton.setTextColor(ThemeColors.pressedText);
    }
}
