/*
 * Shows a help page with two help texts and a feedback line; a tap on the feedback line opens
 * FeedbackActivity. When a current device is set, the "50%" in the first text is replaced with
 * that device's battery level. applyTheme picks one of three looks from AppFlags.customTheme and
 * AppFlags.largeTextTheme. Back pops this fragment off the support fragment manager's back stack
 * instead of using the base step navigation.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.FeedbackActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class LinkHelpFragment extends LinkStepFragment {

    private View rootView = null;

    private ImageView iconTop = null;
    private ImageView iconBottom = null;

    private TextView helpText1;
    private TextView helpText2;
    private TextView feedbackText;
    /**
     * The cached rootView keeps feedbackText's text between view creations. Without this flag,
     * each rebind would append the link again.
     */
    private boolean feedbackLinkAdded = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused, so bindViews runs again on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_help, null);
        }

        bindViews();
        bindListeners();
        initState();

        // In the step bar, title and back are shown and next is hidden; the title is the literal
        // "HELP".
        bindStepButtons(rootView);
        setTitleVisible(rootView, true);
        setPrevShown(rootView, true);
        setNextShown(rootView, false);

        setTitleText(rootView, "HELP");
        return rootView;
    }

    public void bindViews() {
        feedbackText = (TextView) rootView.findViewById(R.id.feedback);
        helpText1 = (TextView) rootView.findViewById(R.id.help_txt_01);
        helpText2 = (TextView) rootView.findViewById(R.id.help_txt_02);

        String msg = getString(R.string.newui170516_help_txt01);
        if (WAApplication.instance.currentDevice != null) {
            // The battery status is converted by WifiUtils.toInt. For example, a value of "80"
            // turns "50%" in the template into "80%". Without a current device, help_txt_01 keeps
            // the layout's text.
            int batPer = WifiUtils.toInt(WAApplication.instance.currentDevice.status.battery);
            msg = msg.replace("50%", batPer + "%");
            helpText1.setText(msg);
        }

        SpannableString internalSetPwd = new SpannableString(getString(R.string.newui170516_help_txt03));
        // onClick is empty: the span only styles the appended text with the accent color and an
        // underline. Taps are handled by feedbackText's own listener.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.accentHighlight);
                ds.setUnderlineText(true);
            }
        };
        internalSetPwd.setSpan(clickableSpan, 0, internalSetPwd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!feedbackLinkAdded) {
            feedbackText.append(internalSetPwd);
            feedbackLinkAdded = true;
        }
    }

    public void bindListeners() {
        feedbackText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap anywhere on feedbackText opens FeedbackActivity.
                getActivity().startActivity(new Intent(getActivity(), FeedbackActivity.class));
            }
        });
    }

    public void initState() {
        applyTheme();
    }

    private void applyTheme() {

        // The custom theme sets its own background and text colors and skips the base
        // applyTheme(rootView).
        if (AppFlags.customTheme) {

            rootView.setBackgroundColor(ThemeColors.contentBackground);

            if (helpText1 != null) {
                helpText1.setTextColor(ThemeColors.lightText);
            }

            if (helpText2 != null) {
                helpText2.setTextColor(ThemeColors.lightText);
            }

            if (feedbackText != null) {
                feedbackText.setTextColor(ThemeColors.lightText);
            }
            // The step bar view is looked up by id and given the dark surface color.
            View topTab = rootView.findViewById(R.id.easy_link_step_btm);
            topTab.setBackgroundColor(ThemeColors.darkSurface);

        }else if (AppFlags.largeTextTheme) {
            // The large-text theme uses a dark background and enlarges all three texts.
            rootView.setBackgroundColor(ThemeColors.darkBackground);

            if (helpText1 != null) {
                // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
                // scaling it a second time.
                helpText1.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_bigger));
                helpText1.setTextColor(ThemeColors.lightText);
            }

            if (helpText2 != null) {
                helpText2.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_bigger));
                helpText2.setTextColor(ThemeColors.lightText);
            }

            if (feedbackText != null) {
                feedbackText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_bigger));
                feedbackText.setTextColor(ThemeColors.lightText);
            }

            View topTab = rootView.findViewById(R.id.easy_link_step_btm);
            topTab.setBackgroundColor(ThemeColors.darkSurface);
        } else  {
            // The default look applies the base theme and then light text colors.
            applyTheme(rootView);

            if (helpText1 != null) {
                helpText1.setTextColor(ThemeColors.lightText);
            }

            if (helpText2 != null) {
                helpText2.setTextColor(ThemeColors.lightText);

            }
            if (feedbackText != null) {
                feedbackText.setTextColor(ThemeColors.lightText);
            }
        }
    }

    @Override
    public void onPrev() {
        // super.onPrev is not called here. The activity check covers a fragment that is no longer
        // attached.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onNext() {
        super.onNext();
    }
}
