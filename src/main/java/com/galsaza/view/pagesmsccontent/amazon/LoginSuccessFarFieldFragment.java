/*
 * Shows the "ready" page after login, with the device name, four example prompts and a Next button
 * that moves on to AlexaOptionFarFieldFragment. onCreateView inflates the layout once and then
 * runs initPageViews, bindPageListeners and finishPageSetup on it. finishPageSetup reaches
 * applyTheme through refreshThemeStyles; applyTheme tints the Next button, sets its label and
 * fills in the prompt texts and backgrounds. Next hosts the new page through
 * LinkDeviceAddActivity.showFragment when fromDeviceAdd is set, and otherwise through
 * FragmentUtils.addFragment.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import app.core.ThemeColors;

public class LoginSuccessFarFieldFragment extends AlexaBaseFragment {
    private View rootView = null;
    private Resources resources = null;
    private Button nextButton = null;
    private TextView deviceNameView = null;
    /**
     * Set by setDevice before the view is created; the Next click reads device.status, the
     * settings click device.device.ip, and initPageViews the device name.
     */
    AlexaPageParams device = null;
    private boolean fromDeviceAdd = false;
    private TextView readyText;
    private TextView tipText;
    private Button settingsButton;

    public void setDevice(AlexaPageParams deivce) {
        this.device = deivce;
    }

    public void setFromDeviceAdd(boolean isFrom) {
        this.fromDeviceAdd = isFrom;
    }

    public boolean isFromDeviceAdd() {
        return this.fromDeviceAdd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            // Inflated with a null parent and kept, so later onCreateView calls reuse the same
            // views.
            this.rootView = inflater.inflate(R.layout.frag_amazon_alexa_login_success_far_filed, null);
        }
        // Order matters: initPageViews sets resources and nextButton, and both bindPageListeners and
        // finishPageSetup read them.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return this.rootView;
    }

    @Override
    public void initPageViews() {
        // applyTheme reads this field, so initPageViews has to run before finishPageSetup.
        this.resources = WAApplication.instance.getResources();
        this.nextButton = (Button) this.rootView.findViewById(R.id.vbtn1);
        this.settingsButton = (Button) this.rootView.findViewById(R.id.alexa_setting);
        this.deviceNameView = (TextView) this.rootView.findViewById(R.id.device_name);
        logoView = (ImageView) rootView.findViewById(R.id.vimg2);
        weatherText = (TextView) rootView.findViewById(R.id.vtxt1);
        flashBriefingText = (TextView) rootView.findViewById(R.id.vtxt2);
        restaurantText = (TextView) rootView.findViewById(R.id.vtxt3);
        timerText = (TextView) rootView.findViewById(R.id.vtxt4);
        readyText = (TextView) rootView.findViewById(R.id.vtxt5);
        tipText = (TextView) rootView.findViewById(R.id.vtxt6);
        // readyText and tipText are used without a null check, so the layout must contain vtxt5
        // and vtxt6.
        readyText.setText(StringResources.getString("alexa_Alexa_is_ready"));
        tipText.setText(StringResources.getString("alexa_Here_are_some_of_the_many_things_you_can_ask_Alexa_"));
        // initPageView runs after every field is found and before the device name is written.
        initPageView(this.rootView);
        if (!(this.device == null || this.device.device == null)) {
            String prt = this.device.device.name;
            if (StringUtils.isEmpty(prt)) {
                prt = this.device.device.name;
            }
            if (this.deviceNameView != null) {
                TextViewUtils.setText(this.deviceNameView, prt, 0);
            }
        }
    }


    @Override
    public void bindPageListeners() {
        // nextButton is used without a null check, so the layout must contain vbtn1.
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When fromDeviceAdd is set, getActivity() is cast to LinkDeviceAddActivity. The flag is
                // passed on so the next page closes the same way.
                if (LoginSuccessFarFieldFragment.this.isFromDeviceAdd()) {
                    // Each tap builds a new AlexaOptionFarFieldFragment that gets this page's
                    // device params.
                    AlexaOptionFarFieldFragment frag = new AlexaOptionFarFieldFragment();
                    frag.setDevice(LoginSuccessFarFieldFragment.this.device);
                    frag.setFromDeviceAdd(LoginSuccessFarFieldFragment.this.isFromDeviceAdd());
                    ((LinkDeviceAddActivity) LoginSuccessFarFieldFragment.this.getActivity()).showFragment(frag, false);
                    return;
                }

                AlexaOptionFarFieldFragment frag = new AlexaOptionFarFieldFragment();
                frag.setDevice(LoginSuccessFarFieldFragment.this.device);
                frag.setFromDeviceAdd(LoginSuccessFarFieldFragment.this.isFromDeviceAdd());
                // The host is keyed by device.status, so device must be set for this path.
                FragmentUtils.addFragment(LoginSuccessFarFieldFragment.this.getActivity(), LoginSuccessFarFieldFragment.this.device.status, frag, false);
            }
        });
        if (settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ip goes under the extra key "ip", the same key the option pages use.
                    startActivity(new Intent(getActivity(), AlexaSettingsActivity.class)
                            .putExtra("ip", device.device.ip));

                }
            });
        }
    }

    @Override
    public void finishPageSetup() {
        refreshThemeStyles();
    }

    /**
     * 应用主题样式
     */
    private void refreshThemeStyles() {
        applyTheme();
    }

    /**
     * 主题样式
     */
    private void applyTheme() {
        // Wrapping the drawable before setTintList lets the Next background follow the two theme
        // accent colors.
        Drawable temp = StringResources.wrapDrawable(resources.getDrawable(R.drawable.alexa_button1));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(temp,
                StringResources.tintColors(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        this.nextButton.setBackground(temp);
        this.nextButton.setTextColor(ThemeColors.selectedText);
        // The Next label is set here at theme time, replacing any text from the layout.
        this.nextButton.setText(StringResources.getString("alexa_Next"));
        if (readyText != null) {
            readyText.setTextColor(ThemeColors.pressedText);
        }
        // The accent color is read once and used to tint both prompt backgrounds.
        int normalAccentColor = ThemeColors.accentPrimary;

        if(weatherText!=null)
        {
            // These prompt keys begin with alexa_Alexa__, unlike the ones AlexaOptionFragment uses
            // for the same four prompts.
            TextViewUtils.setText(weatherText, StringResources.getString("alexa_Alexa__what_s_the_weather_"), 0);
            Drawable d =  WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            d = StringResources.tintDrawable(WAApplication.instance,d, normalAccentColor);
            // The tinted drawable is applied only when tintDrawable returns a non-null result.
            if(d!=null)
            {
                weatherText.setBackground(d);
            }
        }

        if(flashBriefingText!=null)
        {
            // The flash briefing and timer prompts get text only, with no background.
            TextViewUtils.setText(flashBriefingText, StringResources.getString("alexa_Alexa__play_my_Flash_Briefing_"), 0);
        }

        if(restaurantText!=null)
        {
            TextViewUtils.setText(restaurantText, StringResources.getString("alexa_Alexa__what_are_some_top_rated_Indian_restaurants_"), 0);

            Drawable d =  WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            d = StringResources.tintDrawable(WAApplication.instance,d, normalAccentColor);
            if(d!=null)
            {
                restaurantText.setBackground(d);
            }
        }

        if(timerText!=null)
        {
            TextViewUtils.setText(timerText,StringResources.getString("alexa_Alexa__set_a_timer_for_20_mins_"), 0);
        }


    }

    /**
     * These fields are assigned in initPageViews and only read in applyTheme.
     */
    private TextView weatherText;

    private TextView flashBriefingText;

    private TextView restaurantText;

    private TextView timerText;

    private ImageView logoView;
}
