/*
 * Shows a setup-ended screen that offers several ways on. connectText jumps to the
 * LINK_DEVICES_SETTING step, retryText (hidden here) to LINK_2P4G, cancelAllText to
 * goBackOrSearch, and a tappable tail of the tip message to LINK_INPUT_PWD. The shared step bar's
 * back and next are hidden, so these texts are the only navigation shown. bindViews must run
 * before bindListeners and initState, because both use the views it looks up.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class LinkCancelFragment extends LinkStepFragment {

    private View rootView = null;

    private TextView tipText;
    TextView secondTipText;
    private TextView cancelAllText;

    private TextView failedText = null;
    private TextView connectText = null;
    private TextView retryText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused, so each later creation rebinds the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_cancel, null);
        }

        bindViews();
        bindListeners();
        initState();
        bindStepButtons(rootView);
        return rootView;
    }

    Resources resources = WAApplication.instance.getResources();

    public void bindViews() {

        tipText = (TextView) rootView.findViewById(R.id.select_tip);
        failedText = (TextView) rootView.findViewById(R.id.txt_dev_add_failed);
        connectText = (TextView) rootView.findViewById(R.id.vtxt_connect);
        retryText = (TextView) rootView.findViewById(R.id.vtxt_retry);
        secondTipText = (TextView) rootView.findViewById(R.id.select_tip02);

        // Prev and next labels are set here even though both buttons are hidden further down.
        setPrevText(rootView, getString(R.string.global_retry));
        setNextText(rootView, getString(R.string.adddevice_Next));
        setTitleText(rootView, getString(R.string.adddevice_Setup_failed).toUpperCase());
        cancelAllText = (TextView) rootView.findViewById(R.id.cancel_all);

        setTitleText(rootView, getString(R.string.newui170516_cancel_title));
        // retryText is hidden but still receives a click listener, so making it visible is enough
        // to offer the LINK_2P4G retry.
        retryText.setVisibility(View.GONE);
        // Must run after tipText has been looked up, since it rewrites that view's text.
        linkifyMessage();

        setPrevVisible(rootView, false);
        setNextVisible(rootView, false);
        setTitleVisible(rootView, true);
    }

    public void bindListeners() {
        connectText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SETTING);
            }
        });

        retryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_2P4G);
            }
        });

        // cancel_all is only wired when the layout contains it.
        if (cancelAllText != null) {
            cancelAllText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goBackOrSearch();
                }
            });
        }
    }

    public void initState() {
        applyTheme();
    }

    private void applyTheme() {
        applyTheme(rootView);

        tipText.setTextColor(ThemeColors.lightText);
        secondTipText.setTextColor(ThemeColors.lightText);

        // Uses the same button tinting as the other steps, built from accentHighlight and
        // accentMuted states. It is applied to connectText only when the base drawable was found.
        Drawable d = resources.getDrawable(R.drawable.btn_background);
        Drawable tinted = StringResources.wrapDrawable(d);
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
        if (csl != null) {
            DrawableCompat.setTintList(tinted, csl);
        }
        if (d != null) {
            if (connectText != null) {
                connectText.setBackground(tinted);
                connectText.setTextColor(ThemeColors.buttonText);
            }
        }
        if (cancelAllText != null) {
            cancelAllText.setTextColor(ThemeColors.accentHighlight);
        }

        // The custom theme also gives retryText a second button background, tinted with
        // mutedAccent and inactiveGray, and sets the tip color again.
        if (AppFlags.customTheme) {
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background2);
            Drawable tintedDrawable = StringResources.wrapDrawable(drawable);
            ColorStateList tintList = StringResources.createColorStateList(ThemeColors.mutedAccent, ThemeColors.inactiveGray);
            DrawableCompat.setTintList(tintedDrawable, tintList);
            retryText.setBackground(tintedDrawable);
            retryText.setTextColor(ThemeColors.lightText);
            tipText.setTextColor(ThemeColors.lightText);
        }
    }

    private void linkifyMessage() {
        if (tipText != null) {
            // The accent color is turned into text for the HTML font tag.
            final String pink = HtmlTextHelper.formatNumberText(ThemeColors.accentHighlight);
            // Joins txt01, a space unless DeviceLocale.isTargetRegion() is true, and txt03 wrapped
            // in a colored font tag.
            Spanned spanned = Html.fromHtml(String.format("%s%s",
                    getString(R.string.newui170516_cancel_txt01) + (DeviceLocale.isTargetRegion() ? "" : " ")
                    , "<font color=" + pink + ">" + getString(R.string.newui170516_cancel_txt03) + "</font>"));

            // Appending "." turns the Spanned into a plain String, so the font color does not
            // survive. The ClickableSpan below supplies the accent color again.
            tipText.setText(spanned + ".");

            // Finds where txt03 starts in the shown text. The span runs from there to the end, so
            // it also covers the final ".": if txt01 plus its space is 12 characters and txt03 is
            // 9, the span covers 12 to 22.
            int start = tipText.getText().toString().indexOf(
                    getString(R.string.newui170516_cancel_txt03));
            SpannableString sp = new SpannableString(tipText.getText().toString());
            sp.setSpan(new ClickableSpan() {

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the link in the accent color without an underline.
                    ds.setColor(ThemeColors.accentHighlight);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_INPUT_PWD);
                }
            }, start, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipText.setText(sp);
            // A transparent highlight hides the background normally drawn while the link is
            // tapped.
            tipText.setHighlightColor(Color.TRANSPARENT);
            // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
            tipText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
