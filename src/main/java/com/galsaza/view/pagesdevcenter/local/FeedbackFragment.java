/*
 * Feedback screen that shows either a submit-request entry or a send-debug-log entry, chosen by
 * AppConfig.submitRequestEnabled, and opens the matching follow-up fragment in the vcontent
 * container. onCreateView runs initViews, initListeners and initData in that order, because the
 * listeners and the theming need the views found first. One shared click listener handles every
 * click by comparing the clicked view with the stored fields. Theming is layered: applyTheme sets
 * the base colors, then applyModeTheme overrides some of them for light or dark mode.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

public class FeedbackFragment extends Fragment {
    private View rootView;
    private RelativeLayout submitLayout;
    private RelativeLayout debugLogLayout;
    private Button backButton;
    private Button moreButton;
    private TextView titleView;

    private View headerView;
    private TextView submitLabel;
    private TextView feedbackLabel;

    /**
     * Application-level resources, set in initViews and used for the dark-mode text sizes in
     * applyModeTheme.
     */
    private Resources resources = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the inflation is guarded; the three setup calls below run on every onCreateView, so
        // a reused view gets its lookups, listeners and colors applied again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_feedback, null);
        }
        initViews();
        initListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void initViews() {
        resources = WAApplication.instance.getResources();

        submitLayout = (RelativeLayout)rootView.findViewById(R.id.rl_submit_request);
        submitLabel = (TextView)rootView.findViewById(R.id.tv_submit);
        debugLogLayout = (RelativeLayout)rootView.findViewById(R.id.rl_send_debug_log);
        feedbackLabel = (TextView)rootView.findViewById(R.id.tv_feedback_label);

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        headerView = rootView.findViewById(R.id.vheader);

        // Invisible rather than gone, so the unused header button still takes up its space in the
        // header layout.
        moreButton.setVisibility(View.INVISIBLE);

        titleView.setText(getString(R.string.settings_txt_002).toUpperCase());

        // Exactly one of the two entries is shown: the submit request entry when the flag is on,
        // the debug log entry otherwise.
        if(AppConfig.submitRequestEnabled){
            debugLogLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.VISIBLE);
        }else{
            debugLogLayout.setVisibility(View.VISIBLE);
            submitLayout.setVisibility(View.GONE);
        }
    }

    public void initListeners() {
        submitLayout.setOnClickListener(clickListener);
        debugLogLayout.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    public void initData() {
        applyModeTheme();
    }

    /**
     * Created together with the fragment instance, so it already exists when initListeners
     * attaches it to the three views.
     */
    View.OnClickListener clickListener= new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks that arrive while the fragment is detached are ignored, since both navigation
            // helpers are given the activity.
            if(getActivity() == null)
                return;

            if(v == backButton){
                FragmentUtils.popBackStack(getActivity());
            }else if(v == submitLayout){
                // The flag is checked again here; with it off, a click on the submit row does
                // nothing.
                if(AppConfig.submitRequestEnabled){
                    FeedbackFragment2 f = new FeedbackFragment2();
                    FragmentUtils.addFragment(getActivity(), R.id.vcontent, f, true);
                }
            }else if(v == debugLogLayout){

                SendDebugLogFragment f = new SendDebugLogFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vcontent, f, true);
            }


        }
    };

    private void applyTheme(){
        if(headerView != null){
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }

        if(titleView!= null){
            titleView.setTextColor(ThemeColors.sliderText);
        }

        rootView.setBackgroundColor(ThemeColors.buttonText);

        int txtColor = ThemeColors.blackColor;

        if(submitLabel != null){
            submitLabel.setTextColor(txtColor);
        }

        if(feedbackLabel != null){
            feedbackLabel.setTextColor(txtColor);
        }

        // The back icon is wrapped and tinted with a color state list built from the slider text
        // color and inactive gray, and the same list colors the button text. If either helper
        // returns null, the button keeps its layout styling.
        Drawable unwrappedDrawableold = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        Drawable wrappedDrawableold = StringResources.wrapDrawable(unwrappedDrawableold);
        ColorStateList colorStateList = StringResources.colorStates(ThemeColors.sliderText, ThemeColors.inactiveGray);
        if (colorStateList != null && wrappedDrawableold != null){
            DrawableCompat.setTintList(wrappedDrawableold, colorStateList);
            backButton.setTextColor(colorStateList);
            backButton.setBackground(wrappedDrawableold);
        }
    }

    private void applyModeTheme(){
        // The base theme is applied first, so the mode branches below only overwrite what differs;
        // with neither flag set, the base colors remain.
        this.applyTheme();

        // lightMode is tested before darkMode, so if both flags are set only the light branch
        // runs.
        if(AppFlags.lightMode){
            if(headerView != null){
                headerView.setBackgroundColor(ThemeColors.headerBackground);
            }

            // Looks up the same view that submitLabel already holds.
            TextView submitText = (TextView)rootView.findViewById(R.id.tv_submit);
            if(submitText != null){
                submitText.setTextColor(ThemeColors.accentPrimary);
            }

            if(feedbackLabel != null){
                feedbackLabel.setTextColor(ThemeColors.accentPrimary);
            }

        }else if(AppFlags.darkMode){

            // getDimension returns pixels, which is why the unit passed is COMPLEX_UNIT_PX.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ts_20));

            if(headerView != null){
                headerView.setBackgroundColor(ThemeColors.headerBackground);
            }

            // Dark mode recolors the bottom divider, hides the middle one while keeping its space,
            // and replaces the base root background with the content background.
            View end = rootView.findViewById(R.id.divide_end);
            end.setBackgroundColor(getResources().getColor(R.color.color_10ffffff));

            View mid = rootView.findViewById(R.id.divide_mid);
            mid.setVisibility(View.INVISIBLE);

            rootView.setBackgroundColor(ThemeColors.contentBackground);

            if(feedbackLabel != null){
                feedbackLabel.setTextColor(ThemeColors.pressedText);
                feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ts_bigger));
            }
        }
    }

}
