/*
 * Shows the failure step of direct-connect device setup: it inflates its layout once, fills the
 * labels with help text and the name of the network the selected speaker tried to join, and
 * applies theme colors. onCreateView runs initViews, setListeners and initData in that order,
 * because the later two use the views that initViews looks up. Both action buttons call
 * deleteWifiConfig first. Try Again then sends the host LinkDeviceAddActivity back to the direct
 * device-selection step, while Cancel leaves through goBackOrSearch. A link-styled feedback label
 * opens FeedbackActivity.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ByteUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FeedbackActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

/**
 * Failure page of the link flow; its own Try Again, Cancel and feedback views drive navigation,
 * because the step bar's previous and next buttons are hidden.
 */
public class DirectConnectFailedFragment extends LinkStepFragment {

    private TextView label0;
    private TextView label1;
    private TextView helpText1;
    private TextView helpText2;
    private TextView helpText3;
    private TextView feedbackView;
    TextView tryButton, cancelButton;

    /**
     * Once inflated, this view is kept, and later onCreateView calls rerun the lookups and text
     * setup on the same hierarchy.
     */
    private View rootView = null;

    /**
     * Resolved from the application instance when the fragment object is constructed, rather than
     * through getActivity().
     */
    Resources resources = WAApplication.instance.getResources();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
        // Inflating only when rootView is null means a fragment whose view is recreated keeps its
        // first hierarchy instead of building a new one.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_direct_connect_failed, null);

        initViews();
        setListeners();
        initData();

        // Step-bar setup runs after the page's own setup: both step arrows are hidden, and the
        // title is the upper-cased connection_failed string.
        bindStepButtons(rootView);
        setTitleVisible(rootView, true);
        setPrevShown(rootView, false);
        setNextShown(rootView, false);
        setTitleText(rootView, resources.getString(R.string.connection_failed).toUpperCase());

        return rootView;
    }

    public void initViews() {
        label0 = (TextView) rootView.findViewById(R.id.tv_label0);
        label1 = (TextView) rootView.findViewById(R.id.tv_label1);
        feedbackView = (TextView) rootView.findViewById(R.id.feedback);

        helpText1 = (TextView) rootView.findViewById(R.id.help_txt_01);
        helpText2 = (TextView) rootView.findViewById(R.id.help_txt_02);
        helpText3 = (TextView) rootView.findViewById(R.id.help_txt_03);

        tryButton = (TextView) rootView.findViewById(R.id.vtxt_try);
        cancelButton = (TextView) rootView.findViewById(R.id.cancel_all);
        TextViewUtils.setText(cancelButton, R.string.adddevice_Cancel_setup, -1);

        String helpTip1 = getString(R.string.newui170516_help_txt01);
        TextViewUtils.setText(helpText1, helpTip1, 0);
        TextViewUtils.setText(helpText2, resources.getString(R.string.newui170516_help_txt02), 0);
        helpText3.setText(StringResources.toStyledText(resources.getString(R.string.deviceaddflow_addfail_004)));

        // The span covers the whole help string (0 to its length), so all of it is drawn
        // underlined in ThemeColors.accentPrimary.
        SpannableString feedbackText = new SpannableString(getString(R.string.newui170516_help_txt03));
        feedbackText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.accentPrimary);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                // clicks are handled by the view's own click listener
            }
        }, 0, feedbackText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        feedbackView.setText(feedbackText);

        TextViewUtils.setText(label0, resources.getString(R.string.Your_setup_is_not_complete), 0);
        // Network name for the failure message: the selected speaker's ssid run through
        // ByteUtils.decodeString, or "" when no speaker is selected or its ssid is empty. Either
        // way the format call below gets an argument.
        String networkName = LinkDeviceAddActivity.selectedSpeaker != null
                && !StringUtils.isEmpty(LinkDeviceAddActivity.selectedSpeaker.ssid)
                ? ByteUtils.decodeString(LinkDeviceAddActivity.selectedSpeaker.ssid) : "";
        TextViewUtils.setText(label1, String.format(resources.getString(R.string.Failed_to_connect_to_network), networkName), 0);
    }

    public void setListeners() {

        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feedback opens as a separate activity on top of the setup flow, started from the
                // host activity.
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });

        //Try Again
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the Wi-Fi configuration before retrying. The null check skips the step
                // change if the click arrives after the fragment has been detached and
                // getActivity() returns null.
                deleteWifiConfig();
                if (getActivity() != null)
                    ((LinkDeviceAddActivity) (getActivity())).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_SELECT_DEVICE);
            }
        });

        //Cancel Setup
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the Wi-Fi configuration the same way before leaving the step through
                // goBackOrSearch.
                deleteWifiConfig();
                goBackOrSearch();
            }
        });

    }

    public void initData() {
        applyTheme();
    }

    /**
     * Colors are read from ThemeColors each time the view is set up, so the page follows the theme
     * active at that moment.
     */
    private void applyTheme() {
        label0.setTextColor(ThemeColors.headerText);
        label1.setTextColor(ThemeColors.headerText);
        helpText1.setTextColor(ThemeColors.headerText);
        helpText2.setTextColor(ThemeColors.headerText);
        helpText3.setTextColor(ThemeColors.headerText);

        cancelButton.setTextColor(ThemeColors.accentPrimary);
        tryButton.setTextColor(ThemeColors.selectedText);
        // The shared button background goes through StringResources.mutateDrawable before it is
        // tinted with a two-color state list built from accentHighlight and accentMuted.
        Drawable drawable = StringResources.mutateDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        DrawableCompat.setTintList(drawable, StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        tryButton.setBackground(drawable);
        setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
        setTitleColor(rootView, ThemeColors.surfaceText);
    }

    /**
     * Does nothing; the previous-step button is hidden by setPrevShown(rootView, false).
     */
    @Override
    public void onPrev() {
    }

    /**
     * Only delegates to LinkStepFragment; the next-step button is hidden on this page as well.
     */
    @Override
    public void onNext() {
        super.onNext();
    }

}
