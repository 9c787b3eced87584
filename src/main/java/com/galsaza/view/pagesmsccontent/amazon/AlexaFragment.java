/*
 * Shows the Alexa page for one device: sample voice requests with tinted icons, the device name, a
 * learn-more link, and two buttons, one for in-app Alexa setup and one for device settings.
 * createView inflates the layout once and then runs initPageViews, bindPageListeners and
 * finishPageSetup in that order; the last step applies texts and theme through a chain of private
 * methods. setPageParams and setLaunchFlag should be called before a button is pressed, because
 * both button paths read pageParams and the setup path also forwards the launch flag. The
 * learn-more link checks at click time whether the Alexa app is installed, then either launches it
 * or opens its store page.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;
import com.textutils.TextViewUtils;
import app.core.AppFlags;
import app.core.ThemeColors;

public class AlexaFragment extends AlexaBaseFragment {
    /**
     * Cached root view: it is inflated on the first createView call and reused afterwards.
     */
    private View pageView = null;
    /**
     * Filled in onCreate from the application instance; initPageViews and openAppSetup read it, so
     * onCreate must run before createView.
     */
    private Resources resources = null;
    /**
     * Set through setPageParams. initPageViews checks it for null, but the click paths read
     * pageParams.device.ip and pageParams.status directly, so it must be set before either button
     * is pressed.
     */
    AlexaPageParams pageParams = null;
    private Button appButton;
    private TextView labelView;
    private TextView weatherView;
    private TextView flashBriefingView;
    private TextView restaurantView;
    private TextView timerView;
    /**
     * Stays false unless setLaunchFlag is called; openAppSetup passes it to
     * AlexaVoiceFragment.setFromEasyLink.
     */
    private boolean launchFlag = false;
    private TextView deviceNameView;
    private Button settingsButton;
    /**
     * One listener serves both buttons and tells them apart by reference. It does nothing once the
     * fragment has no activity, so a late click after detaching cannot start anything.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(AlexaFragment.this.getActivity() != null) {
                if(view == AlexaFragment.this.appButton) {
                    AlexaFragment.this.openAppSetup();
                } else if(view == AlexaFragment.this.settingsButton) {
                    // Opens the settings screen and hands it the device's IP address as an intent
                    // extra.
                    AlexaFragment.this.startActivity(new Intent(AlexaFragment.this.getActivity(), AlexaSettingsActivity.class).putExtra("", AlexaFragment.this.pageParams.device.ip));
                }
            }
        }
    };

    public void setPageParams(AlexaPageParams params) {
        this.pageParams = params;
    }

    public void setLaunchFlag(boolean flag) {
        this.launchFlag = flag;
    }

    public boolean getLaunchFlag() {
        return this.launchFlag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = WAApplication.instance.getResources();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates. Later calls reuse the same view, and the view lookups and
        // listener bindings below run again against it.
        if(this.pageView == null) {
            this.pageView = inflater.inflate(R.layout.frag_amazon_alexa, (ViewGroup)null);
        }

        // The order matters: bindPageListeners needs the buttons found here, and finishPageSetup
        // dereferences appButton without a null check.
        this.initPageViews();
        this.bindPageListeners();
        this.finishPageSetup();
        return this.pageView;
    }

    @Override
    public void initPageViews() {
        this.labelView = (TextView)this.pageView.findViewById(R.id.vtxt_label);
        this.weatherView = (TextView)this.pageView.findViewById(R.id.vtxt1);
        this.flashBriefingView = (TextView)this.pageView.findViewById(R.id.vtxt2);
        this.restaurantView = (TextView)this.pageView.findViewById(R.id.vtxt3);
        this.timerView = (TextView)this.pageView.findViewById(R.id.vtxt4);
        this.appButton = (Button)this.pageView.findViewById(R.id.vbtn2);
        this.deviceNameView = (TextView)this.pageView.findViewById(R.id.device_name);
        // applyViewTexts later replaces this text with the skin string for the same button.
        TextViewUtils.setText(this.appButton, this.resources.getString(R.string.in_app_alexa), 0);
        // The name is shown only when both the params and their device are present; otherwise the
        // name view keeps its layout text.
        if(this.pageParams != null && this.pageParams.device != null) {
            String deviceName = this.pageParams.device.name;
            if(StringUtils.isEmpty(deviceName)) {
                deviceName = this.pageParams.device.name;
            }

            if(this.deviceNameView != null) {
                TextViewUtils.setText(this.deviceNameView, deviceName, 0);
            }
        }

        // Looked up after the device name is set. It may be null if the layout has no such view,
        // which bindPageListeners allows for.
        this.settingsButton = (Button)this.pageView.findViewById(R.id.alexa_setting);
        this.initPageView(this.pageView);
        this.showLearnMoreText();
    }

    @Override
    public void bindPageListeners() {
        if(this.appButton != null) {
            this.appButton.setOnClickListener(this.clickListener);
        }

        if(this.settingsButton != null) {
            this.settingsButton.setOnClickListener(this.clickListener);
        }

    }

    // Shows the "learn more" text with a link that opens the Alexa app or its store page.
    private void showLearnMoreText() {
        TextView textView = (TextView)this.pageView.findViewById(R.id.tv_learnMore);
        // Accent colour turned into text for the HTML font tag used below.
        String str1 = HtmlTextHelper.formatNumberText(ThemeColors.accentPrimary);
        if(textView != null) {
            CharSequence content;
            // Picks between "open" and "download" wording, based on whether the Alexa app is
            // installed when the page is built.
            if(this.isAlexaAppInstalled(false)) {
                content = Html.fromHtml(String.format("", StringResources.getString("alexa_To_learn_more_and_access_additional") + StringResources.getString("alexa__features__open_the"), "<font color=" + str1 + ">" + StringResources.getString("alexa__Amazon_Alexa_App") + "</font>"));
            } else {
                content = Html.fromHtml(String.format("", StringResources.getString("alexa_To_learn_more_and_access_additional") + StringResources.getString("alexa__features__download_the"), "<font color=" + str1 + ">" + StringResources.getString("alexa__Amazon_Alexa_App") + "</font>"));
            }

            // Start of the app name in the plain text. The link runs from there to the end, so for
            // an 80-character text with the name starting at 60, characters 60 to 80 become
            // clickable.
            int index = content.toString().indexOf(StringResources.getString("alexa__Amazon_Alexa_App"));
            // Built from the plain string, so the colour from the font tag is dropped;
            // updateDrawState below gives the link its colour instead.
            SpannableString spannableString = new SpannableString(content.toString());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.accentPrimary);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View v) {
                    // Install status is checked again at click time, so installing or removing the
                    // app after the page was built is handled; passing true launches the app.
                    if(AlexaFragment.this.isAlexaAppInstalled(false)) {
                        AlexaFragment.this.isAlexaAppInstalled(true);
                    } else {
                        AlexaFragment.this.openStoreLink();
                    }

                }
            };
            // With exclusive-exclusive bounds, text inserted at the span's end is not absorbed, so
            // the text appended next stays outside the link.
            spannableString.setSpan(clickableSpan, index, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextViewUtils.setText(textView, spannableString, -1);
            textView.append(this.getString(R.string.over));
            // A highlight colour of 0 is fully transparent, so tapping the link shows no highlight
            // box.
            textView.setHighlightColor(0);
            // ClickableSpan only receives taps when the TextView uses a link movement method.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Pushes AlexaVoiceFragment with the device params, the launch flag and page type 2. Its back
     * label is the Continue_to_App template with the app title filled into its format placeholder.
     */
    private void openAppSetup() {
        AlexaVoiceFragment fragment = new AlexaVoiceFragment();
        fragment.setDeviceItem(this.pageParams);
        fragment.setFromEasyLink(this.getLaunchFlag());
        fragment.setPageType(2);
        String str = this.resources.getString(R.string.Continue_to_App);
        str = String.format(str, new Object[]{this.resources.getString(R.string.app_title)});
        fragment.setBackText(str);
        // Added under pageParams.status as the tag or state that FragmentUtils takes; pageParams
        // must be non-null here.
        FragmentUtils.addFragment(this.getActivity(), this.pageParams.status, fragment, true);
    }

    /**
     * Opens the Play Store listing with a plain VIEW intent. startActivity throws
     * ActivityNotFoundException if no app on the device can handle the link.
     */
    private void openStoreLink() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        intent.setData(content_url);
        this.startActivity(intent);
    }

    // Returns whether the Alexa app is installed; launches it when asked to.
    private boolean isAlexaAppInstalled(boolean flag) {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity, and both cases count as not installed.
        PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.amazon.dee.app");
        boolean installedFlag = false;
        if(intent != null) {
            installedFlag = true;
            if(flag) {
                this.startActivity(intent);
            }
        }

        return installedFlag;
    }

    @Override
    public void finishPageSetup() {
        // Runs applyContent, then applyTheme, then applyViewTexts, and finally sets the dark
        // background when the dark style is on.
        this.applyContent();
    }

    private void applyContent() {
        this.applyTheme();
    }

    private void applyTheme() {
        this.applyViewTexts();
        // Without the dark style, the background from the layout is left as it is.
        if(AppFlags.darkStyle) {
            this.pageView.setBackgroundColor(ThemeColors.darkBackground);
        }

    }

    private void applyViewTexts() {
        if(this.labelView != null) {
            this.labelView.setText(StringResources.getString("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa__press_the_Alexa_button_"));
            // Only the label gets the pressed-text colour; the other views keep the colours from
            // their layout.
            this.labelView.setTextColor(ThemeColors.pressedText);
        }

        // The button icon is wrapped and then tinted with a two-colour list built from the two
        // accent colours.
        Drawable buttonIcon = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(buttonIcon, StringResources.createTintList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        // appButton is used without a null check, so the layout must contain vbtn2.
        this.appButton.setBackground(buttonIcon);
        this.appButton.setText(StringResources.getString("alexa_In_APP_Alexa"));
        if(this.weatherView != null) {
            TextViewUtils.setText(this.weatherView, StringResources.getString("alexa_What_s_the_weather_"), 0);
            Drawable iconDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            // The icon is tinted with the accent colour and set as the view's background only when
            // tinting returns a drawable.
            Drawable iconDrawable1 = StringResources.tintDrawable(WAApplication.instance, iconDrawable, ThemeColors.accentPrimary);
            if(iconDrawable1 != null) {
                this.weatherView.setBackground(iconDrawable1);
            }
        }

        if(this.flashBriefingView != null) {
            TextViewUtils.setText(this.flashBriefingView, StringResources.getString("alexa_Play_my_Flash_Briefing_"), 0);
        }

        if(this.restaurantView != null) {
            TextViewUtils.setText(this.restaurantView, StringResources.getString("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
            Drawable iconDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            Drawable iconDrawable1 = StringResources.tintDrawable(WAApplication.instance, iconDrawable, ThemeColors.accentPrimary);
            if(iconDrawable1 != null) {
                this.restaurantView.setBackground(iconDrawable1);
            }
        }

        if(this.timerView != null) {
            TextViewUtils.setText(this.timerView, StringResources.getString("alexa_Set_a_timer_for_20_mins_"), 0);
        }

    }
}
