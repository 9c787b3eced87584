/*
 * Shows the signed-in Alexa state for one device and lets the user sign out, open the voice page,
 * open device settings, or reach the Alexa companion app. onCreateView inflates the layout once
 * and then runs initPageViews, bindPageListeners and finishPageSetup in that order; the last of
 * these calls updateContent, which picks hint texts and button layout from the speaker type. The
 * session passed to setSession has to be in place before the view is built, because the device
 * name, the settings click, voice-page navigation and sign-out all read session.device or
 * session.status. Sign-out runs from the confirm dialog to signOut to AlexaAuth.logout, and on
 * success the shared handler swaps in the ready screen.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.dialog.DialogHelper;

/**
 * Alexa authorization screen that allows user to sign out.
 */
public class AmazonAlexaFragment extends AlexaBaseFragment {

    /**
     * Taken from the application rather than the activity in onCreateView, so it is set before
     * signOut and showBackButton read dimensions and strings from it.
     */
    private Resources resources;

    /**
     * Kept across onCreateView calls so the layout is inflated only the first time; each later
     * call re-finds and re-binds the views in this same tree.
     */
    private View pageView = null;
    /**
     * Created with the fragment and shared by signOut for both the 20-second progress timeout and
     * the posted fragment swap after a successful logout.
     */
    private Handler handler = new Handler();
    private Button appButton;
    private Button signOutButton;
    private TextView deviceNameView = null;
    private Button backButton = null;
    private Button settingsButton;

    private TextView descriptionText = null;
    private TextView weatherHintText;
    private TextView flashBriefingHintText;
    private TextView restaurantHintText;
    private TextView timerHintText;
    private TextView learnMoreText;
    private ImageView logoImage;

    /**
     * Package-private and null until setSession runs. updateContent skips all hint and
     * button-visibility logic while it is null, but the click handler and signOut dereference it
     * without a check.
     */
    AlexaPageParams session = null;
    /**
     * Starts false; nothing shown here changes it, and openSettings forwards it to the voice page.
     */
    private boolean pendingFlag = false;

    public void setSession(AlexaPageParams session) {
        this.session = session;
    }

    public boolean getPendingFlag() {
        return pendingFlag;
    }

    @Override
    public void onCreate(Bundle mSavedInstanceState) {
        super.onCreate(mSavedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle mSavedInstanceState) {
        if (pageView == null) {
            // Inflated with a null parent, so layout params on the root element of
            // frag_amazon_logout are not applied from a container here.
            pageView = mInflater.inflate(R.layout.frag_amazon_logout, null);
        }
        resources = WAApplication.instance.getResources();
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageView;
    }

    @Override
    public void initPageViews() {
        appButton = pageView.findViewById(R.id.vbtn_prev);
        signOutButton = pageView.findViewById(R.id.vbtn_next);
        deviceNameView = pageView.findViewById(R.id.device_name);
        backButton = pageView.findViewById(R.id.alexa_back);
        settingsButton = pageView.findViewById(R.id.alexa_setting);
        logoImage = (ImageView) pageView.findViewById(R.id.vimg1);

        descriptionText = (TextView) pageView.findViewById(R.id.vtxt);
        weatherHintText = (TextView) pageView.findViewById(R.id.vtxt1);
        flashBriefingHintText = (TextView) pageView.findViewById(R.id.vtxt2);
        restaurantHintText = (TextView) pageView.findViewById(R.id.vtxt3);
        timerHintText = (TextView) pageView.findViewById(R.id.vtxt4);
        learnMoreText = (TextView) pageView.findViewById(R.id.tv_learnMore);

        appButton.setText(StringResources.get("alexa_In_APP_Alexa"));
        signOutButton.setText(StringResources.get("alexa_Sign_Out"));

        initPageView(pageView);

        // set device name
        if (session != null && session.device != null) {
            String name = session.device.name;
            if (StringUtils.isEmpty(name)) {
                name = session.device.fallbackName;
            }
            if (deviceNameView != null) {
                TextViewUtils.setText(deviceNameView, name, 0);
            }
        }

        settingsButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        // Center the device name layout
        LinearLayout deviceNameLayout = pageView.findViewById(R.id.ll_devname);
        if (deviceNameLayout != null) {
            RelativeLayout.LayoutParams deviceNameLayoutParam = (RelativeLayout.LayoutParams) deviceNameLayout.getLayoutParams();
            deviceNameLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            deviceNameLayout.setLayoutParams(deviceNameLayoutParam);
        }
    }

    @Override
    public void bindPageListeners() {
        appButton.setOnClickListener(clickListener);
        signOutButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(clickListener);
        }
    }

    @Override
    public void finishPageSetup() {
        updateContent();
    }

    /**
     * One listener serves all four buttons and tells them apart by reference. The getActivity
     * check drops clicks that arrive after the fragment has detached, because every branch needs a
     * live activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            if (v == appButton) {
                openSettings();
            } else if (v == signOutButton) {
                confirmSignOut();
            } else if (v == settingsButton) {
                // Hands the device IP to the settings screen under the "ip" extra; this needs
                // session and session.device to be non-null.
                startActivity(new Intent(getActivity(), AlexaSettingsActivity.class).putExtra("ip", session.device.ip));
            } else if (v == backButton) {
                // Back navigation only works inside MusicContentPagersActivity; in any other host
                // activity the click does nothing.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).goBack(true);
                }
            }
        }
    };

    /**
     * Used for speaker types 3 and 4: each hint is phrased as a spoken request starting with the
     * wake word, and the description tells the user to say her name.
     */
    private void setWakeWordHints() {
        if (weatherHintText != null) {
            TextViewUtils.setText(weatherHintText, StringResources.get("alexa_Alexa__what_s_the_weather_"), 0);
        }
        if (flashBriefingHintText != null) {
            TextViewUtils.setText(flashBriefingHintText, StringResources.get("alexa_Alexa__play_my_Flash_Briefing_"), 0);
        }
        if (restaurantHintText != null) {
            TextViewUtils.setText(restaurantHintText, StringResources.get("alexa_Alexa__what_are_some_top_rated_Indian_restaurants_"), 0);
        }
        if (timerHintText != null) {
            TextViewUtils.setText(timerHintText, StringResources.get("alexa_Alexa__set_a_timer_for_20_mins_"), 0);
        }
        if (descriptionText != null) {
            TextViewUtils.setText(descriptionText, StringResources.get("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa_just_say_her_name_followed_by_your_reques"), 0);
        }
    }

    /**
     * Used for speaker types 1 and 2: the hints drop the wake word and the description tells the
     * user to press the Alexa button.
     */
    private void setPressButtonHints() {
        if (weatherHintText != null) {
            TextViewUtils.setText(weatherHintText, StringResources.get("alexa_What_s_the_weather_"), 0);
        }
        if (flashBriefingHintText != null) {
            TextViewUtils.setText(flashBriefingHintText, StringResources.get("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantHintText != null) {
            TextViewUtils.setText(restaurantHintText, StringResources.get("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
        }
        if (timerHintText != null) {
            TextViewUtils.setText(timerHintText, StringResources.get("alexa_Set_a_timer_for_20_mins_"), 0);
        }
        if (descriptionText != null) {
            TextViewUtils.setText(descriptionText, StringResources.get("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa__press_the_Alexa_button_"), 0);
        }
    }

    /**
     * Used for speaker type 0 and sets the same string keys as setPressButtonHints, so a type-0
     * speaker currently shows identical text.
     */
    private void setPressButtonHintsAlt() {

        if (weatherHintText != null) {
            TextViewUtils.setText(weatherHintText, StringResources.get("alexa_What_s_the_weather_"), 0);
        }
        if (flashBriefingHintText != null) {
            TextViewUtils.setText(flashBriefingHintText, StringResources.get("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantHintText != null) {
            TextViewUtils.setText(restaurantHintText, StringResources.get("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
        }
        if (timerHintText != null) {
            TextViewUtils.setText(timerHintText, StringResources.get("alexa_Set_a_timer_for_20_mins_"), 0);
        }
        if (descriptionText != null) {
            TextViewUtils.setText(descriptionText, StringResources.get("alexa_You_have_logged_into_Amazon_Alexa__To_speak_to_Alexa__press_the_Alexa_button_"), 0);
        }
    }

    /**
     * The link color follows the theme: light uses activeAccent, dark uses mutedAccent, any other
     * theme keeps accentPrimary. The same value colors the font tag and the clickable span.
     */
    private void setLearnMoreText() {

        if (learnMoreText != null) {
            int textColor = ThemeColors.accentPrimary;
            if (AppFlags.isLightTheme) {
                textColor = ThemeColors.activeAccent;
            } else if (AppFlags.isDarkTheme) {
                textColor = ThemeColors.mutedAccent;
            }

            final String hrefColor = HtmlTextHelper.formatNumberText(textColor);
            CharSequence s;
            // The sentence ends in "open the" when the Alexa app has a launch intent and "download
            // the" otherwise, and the app name comes last in both cases.
            if (isAmazonAppInstalled(false)) {
                s = Html.fromHtml(String.format("%s %s", StringResources.get("alexa_To_learn_more_and_access_additional")
                        + StringResources.get("alexa__features__open_the"),"<font color=" + hrefColor + ">" + StringResources.get("alexa__Amazon_Alexa_App") + "</font>"));
            } else {
                s = Html.fromHtml(String.format("%s %s", StringResources.get("alexa_To_learn_more_and_access_additional")
                        + StringResources.get("alexa__features__download_the"),"<font color=" + hrefColor + ">" + StringResources.get("alexa__Amazon_Alexa_App") + "</font>"));
            }

            // The search runs on the plain text of the parsed HTML, where the font tag is gone.
            // For example, if the sentence before the name is 60 characters, hrefStart is 61 after
            // the joining space, and the span covers everything from there to the end.
            final int hrefStart = s.toString().indexOf(StringResources.get("alexa__Amazon_Alexa_App"));

            // Rebuilding a SpannableString from the plain string drops the font color from
            // Html.fromHtml. updateDrawState puts that color back and turns off the default link
            // underline.
            SpannableString disclaimerSpannableString = new SpannableString(s.toString());
            final int color = textColor;
            disclaimerSpannableString.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View view) {
                    // The install check runs again on every tap, so the action follows the current
                    // install state rather than the one seen when the text was built.
                    if (!isAmazonAppInstalled(false)) {
                        openPlayStore();
                    } else {
                        isAmazonAppInstalled(true);
                    }
                }
            }, hrefStart, disclaimerSpannableString.length(), 33);


            TextViewUtils.setText(learnMoreText, disclaimerSpannableString, -1);
            // Appended after the span is set, so this trailing string sits outside the clickable
            // range.
            learnMoreText.append(getString(R.string.over));
            // The transparent highlight and LinkMovementMethod let the span take taps without the
            // default press highlight showing.
            learnMoreText.setHighlightColor(Color.TRANSPARENT);
            learnMoreText.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    /**
     * Checks for the app by asking PackageManager for a launch intent for com.amazon.dee.app; a
     * non-null intent counts as installed. When shouldStart is true, the same call also launches
     * the app, which is how the learn-more link opens it.
     */
    private boolean isAmazonAppInstalled(boolean shouldStart) {
        boolean found = false;
        Context context = WAApplication.instance.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.amazon.dee.app");
        if (intent != null) {
            found = true;

            if (shouldStart) {
                startActivity(intent);
            }
        }
        return found;
    }

    /**
     * Sends an ACTION_VIEW intent for the Play Store web page of the Alexa app, so the system
     * picks whichever installed handler accepts that URL.
     */
    private void openPlayStore() {
        final String AMAZON_PACKAGE = "com.amazon.dee.app";
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + AMAZON_PACKAGE));

        startActivity(i);
    }

    /**
     * Opens the voice page with page type 0 on top of this one. FragmentUtils.addFragment gets
     * session.status, so session must be non-null.
     */
    private void openSettings() {
        AlexaVoiceFragment mAlexaVoiceFragment = new AlexaVoiceFragment();
        mAlexaVoiceFragment.setDeviceItem(session);
        // Passes pendingFlag through getPendingFlag to the voice page.
        mAlexaVoiceFragment.setFromEasyLink(getPendingFlag());
        mAlexaVoiceFragment.setPageType(0);
        FragmentUtils.addFragment(getActivity(), session.status, mAlexaVoiceFragment, true);
    }

    /**
     * Sign-out only starts from the dialog's option button; cancel just dismisses it.
     */
    private void confirmSignOut() {
        DialogHelper.showConfirmDialog(getActivity(),
                StringResources.get("alexa_Sign_Out"),
                StringResources.get("alexa_Would_you_like_to_Sign_Out_"),
                StringResources.get("alexa_Cancel"),
                StringResources.get("alexa_Sign_Out"),
                new MessageDialog.DialogActionListener() {
                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                    }

                    @Override
                    public void onOption() {
                        signOut();
                        DialogHelper.dismissDialog();
                    }
                });
    }

    private void signOut() {
        // The progress dialog is shown before the null-handler return, so if that early return
        // were taken, nothing here would hide the dialog.
        String msg = resources.getString(R.string.pleasewait);
        WAApplication.instance.showProgressDialog(getActivity(), true, msg);
        if (handler == null) {
            return;
        }
        // Hides the progress dialog after 20 seconds whether or not logout has answered. Neither
        // callback cancels this runnable, so it still fires after a success or error has already
        // hidden the dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 20000);
        // Logs out through session.device; the outcome arrives only through the two callbacks
        // below.
        AlexaAuth.logout(session.device, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object response) {
                Log.i("AMAZON_ALEXA", "alexaLogOut success");
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                if (handler != null) {
                    // The fragment swap is posted through handler, so it runs on the thread the
                    // handler was created on rather than on the callback thread.
                    handler.post(new Runnable() {
                        public void run() {
                            // go back to ready screen
                            AlexaReadyInfoFragment mAlexaFragment = new AlexaReadyInfoFragment();
                            mAlexaFragment.setDeviceInfo(session);
                            // Replaces this page with the ready screen for the same session, then
                            // asks a MusicContentPagersActivity host to refresh its content.
                            FragmentUtils.replaceFragment(getActivity(), session.status, mAlexaFragment, false);
                            if (getActivity() instanceof MusicContentPagersActivity) {
                                ((MusicContentPagersActivity) getActivity()).refreshContent();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError2(Exception error) {
                Log.i("AMAZON_ALEXA", "alexaLogOut onFailure ");
                WAApplication.instance.showToast(getActivity(), true, "Code = -1003");
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

            }
        });
    }

    /**
     * setLearnMoreText and resetButtons always run. The speaker type then chooses the hint wording
     * (3 and 4 use the wake word, 0, 1 and 2 use the button) and whether appButton shows (shown
     * for 3, 1 and 0, hidden for 4 and 2). Any other type, or a null session, leaves the hint
     * views as resetButtons set them.
     */
    private void updateContent() {
        setLearnMoreText();
        resetButtons();

        if (session != null) {
            int type = AlexaViewHelper.getSpeakerType(session.device);
            if (type == 3) {
                setWakeWordHints();
                showBackButton();
            } else if (type == 4) {
                setWakeWordHints();
                hideBackButton();
            } else if (type == 1) {
                setPressButtonHints();
                showBackButton();
            } else if (type == 2) {
                setPressButtonHints();
                hideBackButton();
            } else if (type == 0) {
                setPressButtonHintsAlt();
                showBackButton();
            }
        }
    }

    /**
     * Despite its name, this shows appButton (the in-app Alexa button) and gives the sign-out
     * button a px20 left margin so the two buttons sit apart.
     */
    private void showBackButton() {
        appButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams signOutButtonParam = (LinearLayout.LayoutParams) signOutButton.getLayoutParams();
        signOutButtonParam.leftMargin = resources.getDimensionPixelSize(R.dimen.px20);
        signOutButton.setLayoutParams(signOutButtonParam);
    }

    /**
     * Hides appButton with GONE and sets the sign-out margin to zero, so the single remaining
     * button does not keep the gap.
     */
    private void hideBackButton() {
        appButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams signOutButtonParam = (LinearLayout.LayoutParams) signOutButton.getLayoutParams();
        signOutButtonParam.leftMargin = 0;
        signOutButton.setLayoutParams(signOutButtonParam);
    }

    /**
     * Tints the two button backgrounds with a color list built from two accent colors, sets the
     * hint texts to their press-button wording, and gives only the weather and restaurant hints
     * tinted background drawables. In the light theme those backgrounds use a color resource
     * instead of accentPrimary.
     */
    private void applyTheme() {
        descriptionText.setTextColor(ThemeColors.pressedText);

        Drawable normalDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
        normalDrawable = StringResources.wrap(normalDrawable);
        DrawableCompat.setTintList(normalDrawable, StringResources.blend(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        signOutButton.setBackground(normalDrawable);
        signOutButton.setTextColor(ThemeColors.selectedText);

        Drawable selectedDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2);
        selectedDrawable = StringResources.wrap(selectedDrawable);
        DrawableCompat.setTintList(selectedDrawable, StringResources.blend(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        appButton.setBackground(selectedDrawable);
        appButton.setTextColor(ThemeColors.accentPrimary);

        int tint = ThemeColors.accentPrimary;
        if (AppFlags.isLightTheme) {
            tint = resources.getColor(R.color.enterzip_tranwhiteline);
        }

        if (weatherHintText != null) {
            TextViewUtils.setText(weatherHintText, StringResources.get("alexa_What_s_the_weather_"), 0);
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_alexa_a_004);
            // The tint helper may return null; the hint then keeps its existing background.
            d = StringResources.tint(WAApplication.instance, d, tint);
            if (d != null) {
                weatherHintText.setBackground(d);
            }
        }
        if (flashBriefingHintText != null) {
            TextViewUtils.setText(flashBriefingHintText, StringResources.get("alexa_Play_my_Flash_Briefing_"), 0);
        }
        if (restaurantHintText != null) {
            TextViewUtils.setText(restaurantHintText, StringResources.get("alexa_What_are_some_top_rated_Indian_restaurants_"), 0);
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.sourcemanage_amazon_alexa_002);
            d = StringResources.tint(WAApplication.instance, d, tint);
            if (d != null) {
                restaurantHintText.setBackground(d);
            }
        }
        if (timerHintText != null) {
            TextViewUtils.setText(timerHintText, StringResources.get("alexa_Set_a_timer_for_20_mins_"), 0);
        }
    }

    /**
     * Runs applyTheme first, then replaces both button backgrounds with the untinted alexa_button1
     * and sets both text colors to pressedText. The final button look comes from these lines, and
     * applyTheme's hint texts stay only until updateContent picks a hint set.
     */
    private void resetButtons() {
        applyTheme();

        appButton.setBackgroundResource(R.drawable.alexa_button1);
        signOutButton.setBackgroundResource(R.drawable.alexa_button1);
        appButton.setTextColor(ThemeColors.pressedText);
        signOutButton.setTextColor(ThemeColors.pressedText);
    }
}
