/*
 * Builds the far-field option page: it inflates its layout once, fills in the privacy text, the
 * continue label and the device name, shows an animation picked from a chain of fallbacks, and
 * themes the continue button. The learn-more line becomes a tappable link that either launches the
 * package com.amazon.dee.app or opens its store page, depending on whether the package manager
 * returns a launch intent for it. Callers must call setDevice and setFromDeviceAdd before the view
 * is created, because initPageViews, loadAnimation and the click handlers read those values. The
 * continue button closes the page and the settings button opens AlexaSettingsActivity with the
 * device ip.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceStatus;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.GifView;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import app.core.AppConfig;
import app.core.ThemeColors;

public class AlexaOptionFarFieldFragment extends AlexaBaseFragment {
    /**
     * Inflated only on the first onCreateView and kept afterwards, so later calls find views in
     * the same tree and attach listeners to it again.
     */
    private View rootView = null;
    private Resources resources = null;
    private Button continueButton;
    private TextView learnMoreView = null;
    private Handler handler = new Handler();
    private boolean flag = false;
    /**
     * Set through setDevice before onCreateView; initPageViews, loadAnimation, showStaticImages
     * and the settings click all read device.device from it.
     */
    AlexaPageParams device = null;
    private boolean fromDeviceAdd = false;
    boolean visible = true;
    private TextView privacyTextView;
    ImageView animImageView = null;
    ImageView animImageView2 = null;
    ImageView animImageView3 = null;
    public static boolean farFieldFlag;

    private TextView deviceNameView;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyTheme later reads this to load the button background, so onCreate must run before
        // finishPageSetup.
        this.resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            // Passing a null parent means the layout root's layout_ attributes are not resolved
            // against container; the view is only returned for the fragment to attach.
            this.rootView = inflater.inflate(R.layout.frag_amazon_alexa_option_far_field, null);
        }
        // Order matters: initPageViews finds the buttons, bindPageListeners attaches to them, and
        // finishPageSetup themes continueButton, which must already be assigned.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void initPageViews() {
        this.continueButton = (Button) this.rootView.findViewById(R.id.vbtn1);
        deviceNameView = (TextView) this.rootView.findViewById(R.id.device_name);
        learnMoreView = (TextView) rootView.findViewById(R.id.tv_learnMore);

        privacyTextView = (TextView) rootView.findViewById(R.id.vtxt1);

        settingsButton = (Button)rootView.findViewById(R.id.alexa_setting);

        animImageView = (ImageView) rootView.findViewById(R.id.vimg1);
        // vimg3 goes into animImageView2 and vimg2 into animImageView3; the helper calls below
        // pass the fields in the order animImageView, animImageView3, animImageView2.
        animImageView2 = (ImageView) rootView.findViewById(R.id.vimg3);
        animImageView3 = (ImageView) rootView.findViewById(R.id.vimg2);

        privacyTextView.setText(StringResources.getString("alexa_We_value_your_privacy__so_you_can_disable_your_microphone_as_shown_in_the_image_above_"));


        // The localized continue label is a format string that receives app_name as its single
        // argument.
        TextViewUtils.setText(continueButton, String.format(StringResources.getString("alexa_Continue_to____App"),
                StringResources.getString("app_name")), 0);
        if (device != null && device.device != null) {
            String deviceName = device.device.name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = device.device.name;
            }
            if (deviceNameView != null) {
                TextViewUtils.setText(deviceNameView, deviceName, 0);
            }
        }

        initPageView(rootView);

        showLearnMoreText();

    }

    private void showLearnMoreText() {
        // Declared final so the ClickableSpan below can capture it for updateDrawState.
        final int textColor = ThemeColors.accentPrimary;


        // The result is used as the color attribute of the font tag that wraps the link label.
        String txtColor = HtmlTextHelper.formatNumberText(textColor);

        if (learnMoreView != null) {
            CharSequence sequence = null;

            // Passing false only checks for a launch intent and launches nothing; the result picks
            // the "open" or "download" wording.
            if (isAlexaAppInstalled(false)) {
                sequence = Html.fromHtml(String.format("%s %s",
                        StringResources.getString("alexa_To_learn_more_and_access_additional")
                        + StringResources.getString("alexa__features__open_the"),
                        "<font color=" + txtColor + ">" + StringResources.getString("alexa__Amazon_Alexa_App") + "</font>"));
            } else {
                sequence = Html.fromHtml(String.format("%s %s",
                        StringResources.getString("alexa_To_learn_more_and_access_additional")
                        + StringResources.getString("alexa__features__download_the"),
                        "<font color=" + txtColor + ">" + StringResources.getString("alexa__Amazon_Alexa_App") + "</font>"));

            }

            // The label is the last %s argument, so its first occurrence marks where the link
            // starts, and the span runs from there to the end of the text.
            int index = sequence.toString().indexOf(StringResources.getString("alexa__Amazon_Alexa_App"));
            // toString drops the styling that Html.fromHtml produced from the font tag, so the
            // link color comes only from the ClickableSpan's updateDrawState.
            SpannableString s = new SpannableString(sequence.toString());
            s.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                    ds.setColor(textColor);
                    ds.setUnderlineText(false);
                }


                @Override
                public void onClick(View widget) {

                    // The install check runs again at tap time, so an install or uninstall after
                    // the page was built is still respected; the true call performs the launch.
                    if (isAlexaAppInstalled(false)) {
                        isAlexaAppInstalled(true);
                    } else {
                        openPlayStore();
                    }
                }
            }, index, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextViewUtils.setText(learnMoreView, s, -1);
            // The span was set with SPAN_EXCLUSIVE_EXCLUSIVE and ends at the old length, so the
            // appended period stays outside the link.
            learnMoreView.append(".");
            // A highlight color of 0 is transparent, which keeps the link from flashing a
            // background when tapped.
            learnMoreView.setHighlightColor(0);
            // Without LinkMovementMethod the TextView would not deliver touches to the
            // ClickableSpan.
            learnMoreView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    @Override
    public void bindPageListeners() {
        if(continueButton!=null)
        {
            continueButton.setOnClickListener(clickListener);
        }

        if(settingsButton!=null)
        {
            settingsButton.setOnClickListener(clickListener);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by comparing the clicked view with the
     * stored fields; it is created with the fragment, before bindPageListeners reads it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view == continueButton)
            {
                if (getActivity() != null) {
                    // fromDeviceAdd only finishes. A MusicContentPagersActivity goes back. Any
                    // other getActivity() does nothing on this tap.
                    if (isFromDeviceAdd()) {
                        getActivity().finish();
                    } else if (getActivity() instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) getActivity()).goBack(true);
                    }
                }
            }
            else if(view == settingsButton)
            {
                // The device ip is passed under the extra key "ip".
                startActivity(new Intent(getActivity(), AlexaSettingsActivity.class)
                        .putExtra("ip", device.device.ip));
            }
        }
    };

    @Override
    public void finishPageSetup() {
        loadAnimation();
        applyTheme();
    }

    /**
     * load Anima view
     */
    private void loadAnimation() {
        // getIdentifier returns 0 when no drawable has that name, and each 0 moves on to the next
        // fallback: alexa_anim_far, then amazon_alexa_001, then model-based images, then static
        // images.
        String gifName = "alexa_anim_far";
        int aniResId = WAApplication.instance.getResources().getIdentifier(gifName, "drawable", WAApplication.instance.getPackageName());
        if (aniResId != 0) {
            showGif(aniResId);
        } else {
            gifName = "amazon_alexa_001";
            aniResId = WAApplication.instance.getResources().getIdentifier(gifName, "drawable", WAApplication.instance.getPackageName());
            if (aniResId != 0) {
                showGif(aniResId);
            } else {
                // With model images on, a matching model name gets the three-view button
                // animation; any other model tries the helper's speaker icon as a GIF before
                // falling back to static images.
                if (AppConfig.useModelImages) {
                    if (DeviceStatus.DeviceModelChecker.isMatch(device.device.status.modelName)) {
                        AlexaViewHelper.showSpeakerButtonAnimation(animImageView, animImageView3, animImageView2);
                    } else {
                        aniResId = AlexaViewHelper.getSpeakerIconId(device.device);
                        if (aniResId != 0) {
                            showGif(aniResId);
                        }
                        else
                        {
                            showStaticImages();
                        }
                    }

                } else {
                    showStaticImages();

                }
            }
        }
    }

    /**
     * 应用主题样式
     */
    private void applyTheme() {
        privacyTextView.setTextColor(ThemeColors.pressedText);
        Drawable temp = StringResources.wrapDrawable(resources.getDrawable(R.drawable.alexa_button1));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(temp,
                StringResources.tintColors(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        continueButton.setBackground(temp);
        continueButton.setTextColor(ThemeColors.selectedText);
    }

    private void showGif(int resId) {
        // The three image views are hidden so that only the GIF view shows.
        animImageView.setVisibility(View.GONE);
        animImageView3.setVisibility(View.GONE);
        animImageView2.setVisibility(View.GONE);
        // The GifView is looked up again on each call rather than stored in a field.
        GifView gif = (GifView) rootView.findViewById(R.id.gif);
        gif.setVisibility(View.VISIBLE);
        gif.setMovieResource(resId);
    }

    private void showStaticImages() {
        // showStaticImages returns without changing any view when no device params were set.
        if (device != null) {
            AlexaViewHelper.showAlexaSuccess(device.device, animImageView, animImageView3, animImageView2);
        }
    }

    private void openPlayStore() {
        Intent launchIntent = new Intent();
        // ACTION_VIEW with the store page URI lets whichever app handles that link show the
        // listing.
        launchIntent.setAction(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app"));
        startActivity(launchIntent);
    }

    private boolean isAlexaAppInstalled(boolean open) {

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and that null is the only "not installed" signal used here.
        Intent launchIntent = WAApplication.instance.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.amazon.dee.app");

        if (launchIntent != null) {
            if (open) {

                // The launch only happens when open is true; either way the method returns true
                // because the intent exists.
                startActivity(launchIntent);
            }
            return true;
        }
        return false;
    }

}
