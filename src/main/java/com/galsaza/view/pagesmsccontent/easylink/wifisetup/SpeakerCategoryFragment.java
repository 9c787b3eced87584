/*
 * Lets the user choose a category of speaker to add, as one step of the LinkDeviceAddActivity
 * flow. Both category buttons share categoryClickListener. It records on the host whether the user
 * was notified, then either moves on to the 2.4G or password step or pushes
 * SpeakerCompatibleFragment. Going back returns to device search or closes the activity, depending
 * on LinkDeviceAddActivity.isLinkLoaderLaunch.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class SpeakerCategoryFragment extends LinkStepFragment {
    private View rootView = null;

    private Button muzoButton = null;

    private Button otherButton = null;
    private TextView labelText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused; view lookup, listeners and theming run again on each
        // onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_speaker_compatible, null);
        }

        initViews();
        initListeners();
        applyTheme();

        return rootView;
    }

    public void initViews() {
        muzoButton = (Button) rootView.findViewById(R.id.btn_muzo);
        otherButton = (Button) rootView.findViewById(R.id.btn_other);
        labelText = (TextView) rootView.findViewById(R.id.tv_label1);
        labelText.setText(WAApplication.resources.getString(R.string.please_select_the_category_of_speakers_you_want_to_add));
    }

    public void initListeners() {
        muzoButton.setOnClickListener(categoryClickListener);
        otherButton.setOnClickListener(categoryClickListener);
    }

    public void applyTheme() {
        applyButtonStyles();
    }


    public void applyButtonStyles() {

        applyTheme(rootView);

        DisplayMetrics dm = WAApplication.instance.getResources().getDisplayMetrics();

        // Sizes are given in raw pixels as a multiple of screen density, which matches 18 and 16
        // density-independent units; at density 2.0 the first button gets 36 px.
        muzoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*dm.density);
        otherButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*dm.density);

        Drawable btnImage = WAApplication.instance.getResources()
                .getDrawable(R.drawable.btn_background);
        btnImage = StringResources.wrapDrawable(btnImage);
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
        // The tint is skipped when no color state list comes back, which leaves the plain
        // background.
        if(csl!=null) {
            DrawableCompat.setTintList(btnImage, csl);
        }
        // Only the other button gets the tinted background; the first button keeps the background
        // from its layout.
        if (btnImage != null && otherButton != null) {
            otherButton.setBackground(btnImage);
        }
    }

    @Override
    public void onPrev() {
        super.onPrev();
        // When the flow was launched from the link loader, back goes to device search; otherwise
        // back ends the whole activity.
        if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH);
        } else {
            getActivity().finish();
        }
    }

    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views are told apart by identity against the two fields, so the listener acts only
            // for the buttons found in initViews.
            if (view == muzoButton) {
                ((LinkDeviceAddActivity) getActivity()).setNotified(false);
                // The first button clears the notified flag, then AppConfig.show2p4gStep picks the
                // 2.4G step or the password step.
                if (AppConfig.show2p4gStep) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_2P4G);
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_INPUT_PWD);
                }
            } else if (view == otherButton) {
                ((LinkDeviceAddActivity) getActivity()).setNotified(true);
                // The other button sets the notified flag, which WpsConnectFragment checks later
                // to choose a speaker-specific WPS guide, and pushes the list of compatible
                // speakers.
                SpeakerCompatibleFragment fragment = new SpeakerCompatibleFragment();
                ((LinkDeviceAddActivity) getActivity()).showFragment(fragment, true);
            }
        }
    };
}
