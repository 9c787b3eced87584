/*
 * Shows one instruction step of the device-add flow: two prompt texts, an icon, and its own next
 * button that moves LinkDeviceAddActivity to the LINK_INPUT_PWD step. Each time the view is
 * created, views are bound, the listener is set and the theme is applied, in that order. The
 * shared step bar shows back and title but not next. onPrev chooses where back leads from
 * AppConfig.speakerCompatibleCheck, the activity's isNotified flag and
 * LinkDeviceAddActivity.isLinkLoaderLaunch.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class Link2p4gFragment extends LinkStepFragment {

    private Button nextButton;
    TextView primaryText;
    TextView secondaryText;
    ImageView iconImage;

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused, so the bind steps below run again on the same
        // views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_2p4g, null);
        }
        bindViews();
        bindListeners();
        initState();
        return rootView;
    }

    /**
     * Taken from the application instance when the fragment is constructed, so it can be used
     * before the fragment is attached.
     */
    Resources resources = WAApplication.instance.getResources();

    public void bindViews() {
        nextButton = (Button) rootView.findViewById(R.id.vnext);
        primaryText = (TextView) rootView.findViewById(R.id.vtxt1);
        secondaryText = (TextView) rootView.findViewById(R.id.vtxt2);
        iconImage = (ImageView) rootView.findViewById(R.id.vimg);

        primaryText.setText(R.string.make_sure_your_phone_is_connected_to_2_4g_wifi_not_5g);
        secondaryText.setText(R.string.not_sure_what_youre_currently_using);
        Drawable dr = StringResources.getDrawableByName(WAApplication.instance, 0, "deviceaddflow_001");
        // The icon is looked up by resource name. When nothing is found, the layout's own
        // background stays.
        if (dr != null) {
            iconImage.setBackgroundDrawable(dr);
        }

        setTitleText(rootView, getString(R.string.deviceaddflow_search_001).toUpperCase());
        // The step bar's next is hidden because nextButton on this screen does that job.
        setNextShown(rootView, false);
        setPrevShown(rootView, true);
        setTitleVisible(rootView, true);

        bindStepButtons(rootView);
    }

    public void bindListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_INPUT_PWD);
            }
        });
    }

    public void initState() {
        applyTheme();
    }

    public void applyTheme() {
        applyTheme(rootView);

        // The button background is wrapped so it can be tinted with a two-state color list built
        // from accentHighlight and accentMuted. If no list is built, the wrapped drawable is used
        // untinted.
        Drawable d = resources.getDrawable(R.drawable.btn_background);
        Drawable tinted = StringResources.wrapDrawable(d);
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
        if (csl != null) {
            DrawableCompat.setTintList(tinted, csl);
        }
        // The button is restyled only when the base drawable was found.
        if (d != null) {
            if (nextButton != null) {
                nextButton.setBackground(tinted);
                nextButton.setTextColor(ThemeColors.buttonText);
            }
        }

        if (primaryText != null) {
            primaryText.setTextColor(ThemeColors.lightText);
        }
    }

    @Override
    public void onPrev() {
        super.onPrev();

        // back to the speaker compatible page
        if (AppConfig.speakerCompatibleCheck) {
            // With the compatibility check on, a notified activity gets a new
            // SpeakerCompatibleFragment pushed through showFragment; otherwise the
            // LINK_SPEAKER_COMPATIBLE step is shown.
            if(((LinkDeviceAddActivity) getActivity()).isNotified()){
                SpeakerCompatibleFragment speakerCompatibleFragment = new SpeakerCompatibleFragment();
                ((LinkDeviceAddActivity) getActivity()).showFragment(speakerCompatibleFragment, true);
            }else {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_SPEAKER_COMPATIBLE);
            }
        } else {
            // With the check off, back goes to device search when the flow was launched by the
            // link loader; otherwise it closes the activity.
            if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SEARCH);
            } else {
                getActivity().finish();
            }
        }
    }
}
