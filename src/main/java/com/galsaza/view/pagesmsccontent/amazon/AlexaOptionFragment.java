/*
 * Shows the summary page after login: it inflates its layout once and fills in the device name, a
 * label, four example prompts, a learn-more link and the close and settings buttons.
 * finishPageSetup reaches applyBackground through applyThemeStyles and applyTheme; applyBackground
 * sets the label, tints the close button and sets the prompt texts and backgrounds, and a dark
 * background is applied afterwards when AppFlags.darkTheme is on. The learn-more link checks at
 * each tap whether com.amazon.dee.app has a launch intent, then either launches it or opens its
 * store page. The settings button opens AlexaSettingsActivity and adds the ip extra only when
 * device params are present.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import app.core.AppFlags;
import app.core.ThemeColors;
import com.galsaza.model.event.UpdateNotifier;

/**
 * Summary page shown after login. The close button leaves it one of three ways, depending on
 * fromDeviceAdd and on the type of getActivity().
 */
public class AlexaOptionFragment extends AlexaBaseFragment {
    /**
     * Inflated once and reused, so a second onCreateView finds views and binds listeners on the
     * same tree.
     */
    private View rootView = null;
    private Resources resources = null;
    private TextView deviceNameView = null;
    /**
     * Supplied by setDevice before the view is created; initPageViews reads the device name from
     * it and the settings click reads the ip.
     */
    AlexaPageParams device = null;
    private boolean fromDeviceAdd = false;
    private TextView labelView;
    private Button closeButton;
    private Button settingsButton;
    private TextView weatherText;
    private TextView flashBriefingText;
    private TextView restaurantText;
    private TextView timerText;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyBackground reads resources, so this must be assigned before finishPageSetup runs.
        this.resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            // The layout is inflated with a null parent, so the root's layout_ attributes are not
            // applied from container.
            this.rootView = inflater.inflate(R.layout.frag_amazon_alexa_option, null);
        }
        // bindPageListeners attaches clickListener to the buttons found in initPageViews, so it must
        // come after it.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return this.rootView;
    }

    @Override
    public void initPageViews() {
        this.labelView = (TextView) rootView.findViewById(R.id.vtxt_label);
        weatherText = (TextView) rootView.findViewById(R.id.vtxt1);
        flashBriefingText = (TextView) rootView.findViewById(R.id.vtxt2);
        restaurantText = (TextView) rootView.findViewById(R.id.vtxt3);
        timerText = (TextView) rootView.findViewById(R.id.vtxt4);
        closeButton = (Button) rootView.findViewById(R.id.vbtn2);
        deviceNameView = (TextView) this.rootView.findViewById(R.id.device_name);

        // This label is set as is, with no app name formatted into it as the far-field page does.
        TextViewUtils.setText(closeButton, StringResources.getString("alexa_Continue_to____App"), 0);
        if (device != null && device.device != null) {
            String deviceName = device.device.name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = device.device.name;
            }
            if (deviceNameView != null) {
                TextViewUtils.setText(deviceNameView, deviceName, 0);
            }
        }

        // May be null. bindPageListeners checks it before attaching the listener.
        settingsButton = (Button)rootView.findViewById(R.id.alexa_setting);
        // initPageView receives the whole root after the fields are found and before the link text
        // is built.
        initPageView(rootView);

        showLearnMoreText();
    }

    @Override
    public void bindPageListeners() {
        if(closeButton!=null)
        {
            closeButton.setOnClickListener(clickListener);
        }

        if (settingsButton != null) {
            settingsButton.setOnClickListener(clickListener);
        }
    }

    /**
     * A single listener handles both buttons by comparing the clicked view with the stored fields;
     * it is created with the fragment, so it exists before bindPageListeners runs.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view== closeButton)
            {
                if(getActivity()!=null)
                {
                    if (isFromDeviceAdd()) {
                        getActivity().finish();
                        // After finishing, it posts notifySlideToDeviceList through the
                        // UpdateNotifier singleton.
                        UpdateNotifier.getInstance().notifySlideToDeviceList();
                    } else if (getActivity() instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) getActivity()).goBack(true);

                    }
                    else
                    {
                        getActivity().finish();
                    }
                }
            }
            else if(view== settingsButton)
            {
                Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
                // Without device params the intent is started with no "ip" extra.
                if (device != null && device.device != null) {
                    intent.putExtra("ip", device.device.ip);
                }
                startActivity(intent);
            }
        }
    };

    private void showLearnMoreText() {
        // The link view is looked up locally on each call instead of being kept in a field.
        TextView learnMoreView = (TextView) rootView.findViewById(R.id.tv_learnMore);
        int textColor = ThemeColors.accentPrimary;

        String txtColor = HtmlTextHelper.formatNumberText(textColor);

            if (learnMoreView != null) {

                CharSequence sequence = null;

                // Passing false only tests for a launch intent; it chooses between the "open" and
                // the "download" sentence.
                if (isAlexaAppInstalled(false)) {
                    sequence = Html.fromHtml(String.format("%s %s",
                            StringResources.getString("alexa_To_learn_more_and_access_additional")
                            + StringResources.getString("alexa__features__open_the"),
                            "<font color=" + txtColor + ">" + StringResources.getString("alexa__Amazon_Alexa_App") + "</font>"));

                }else {
                    sequence = Html.fromHtml(String.format("%s %s",
                            StringResources.getString("alexa_To_learn_more_and_access_additional")
                            + StringResources.getString("alexa__features__download_the"),
                            "<font color=" + txtColor + ">" + StringResources.getString("alexa__Amazon_Alexa_App") + "</font>"));

                }

                // Because the label is the last format argument, its first occurrence starts the
                // span, and the span ends at the end of the plain text.
                int index = sequence.toString().indexOf(StringResources.getString("alexa__Amazon_Alexa_App"));
                // Converting to a plain string removes the color from the font tag, so only
                // updateDrawState colors the link.
                SpannableString s = new SpannableString(sequence.toString());
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // ThemeColors.accentPrimary is read each time the span is drawn rather
                            // than captured once, so it reflects the theme value at draw time.
                            ds.setColor(ThemeColors.accentPrimary);
                            ds.setUnderlineText(false);
                        }


                    @Override
                    public void onClick(View widget) {

                        // The check is repeated at tap time; the second call, with true, starts
                        // the launch intent.
                        if (isAlexaAppInstalled(false)) {
                            isAlexaAppInstalled(true);
                        } else {
                            openPlayStore();
                        }
                    }
                }, index, s.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextViewUtils.setText(learnMoreView, s, -1);
                // The appended R.string.over text lies outside the link, because the span is
                // exclusive and ends at the old length.
                learnMoreView.append(getString(R.string.over));
                // A highlight color of 0 is transparent, so tapping the link shows no highlight.
                learnMoreView.setHighlightColor(0);
                // LinkMovementMethod is what routes touches to the ClickableSpan.
                learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());

            }


    }

    private void openPlayStore() {
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        startActivity(launchIntent);
    }

    private boolean isAlexaAppInstalled(boolean open) {

        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity; true is returned whenever an intent exists, and the launch happens only when
        // open is true.
        Intent launchIntent = WAApplication.instance.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.amazon.dee.app");

        if (launchIntent != null) {
            if (open) {
                startActivity(launchIntent);
            }
            return true;
        }
        return false;
    }

    @Override
    public void finishPageSetup() {
        applyThemeStyles();
    }

    private void applyThemeStyles() {
        applyTheme();
    }

    private void applyTheme() {
        applyBackground();
        // This runs after applyBackground, so the dark color replaces the root view's layout
        // background.
        if (AppFlags.darkTheme) {
            rootView.setBackgroundColor(ThemeColors.darkBackground);
        }
    }

    private void applyBackground() {
        if (labelView != null) {
            labelView.setTextColor(ThemeColors.pressedText);
            labelView.setText(StringResources.getString("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa__press_the_Alexa_button_"));
        }

        // Wrapping the drawable before setTintList lets the button background follow the two theme
        // accent colors.
        Drawable temp = StringResources.wrapDrawable(resources.getDrawable(R.drawable.alexa_button1));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(temp,
                StringResources.tintColors(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        // closeButton is used here without a null check, so the layout must contain vbtn2.
        closeButton.setBackground(temp);
        closeButton.setTextColor(ThemeColors.selectedText);

        if(weatherText!=null)
        {
            TextViewUtils.setText(weatherText, StringResources.getString("alexa_What_s_the_weather_"), 0);
            // The tinted drawable is applied only when tintDrawable returns a non-null result.
            Drawable d =  WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            d = StringResources.tintDrawable(WAApplication.instance,d, ThemeColors.accentPrimary);
            if(d!=null)
            {
                weatherText.setBackground(d);
            }
        }

        if(flashBriefingText!=null)
        {
            // The flash briefing and timer prompts get text only; only the weather and restaurant
            // prompts get tinted backgrounds.
            TextViewUtils.setText(flashBriefingText, StringResources.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }

        if(restaurantText!=null)
        {
            TextViewUtils.setText(restaurantText, StringResources.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);

            Drawable d =  WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            d = StringResources.tintDrawable(WAApplication.instance,d, ThemeColors.accentPrimary);
            if(d!=null)
            {
                restaurantText.setBackground(d);
            }
        }

        if(timerText!=null)
        {
            TextViewUtils.setText(timerText,StringResources.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }


    }

}
