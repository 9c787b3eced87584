/*
 * Local settings screen with a version row showing the device name, an optional feedback row and
 * an FAQ row; tapping a row opens the matching page as a fragment in the vcontent container.
 * onCreate sets the layout and then runs initViews, initListeners and initData in that order,
 * because the listeners and the theming use the views found first. Row clicks go through one
 * listener that switches on the view id. Colors come from ThemeColors and are applied once, at
 * creation.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.View.OnClickListener;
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

public class LocalSettingActivity extends FragmentActivity {
    View headerView;
    RelativeLayout container;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton;
    private RelativeLayout verNameLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout faqLayout;
    private TextView verNameView = null;
    private TextView verLabel;
    private TextView feedbackLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_local_settings);

        initViews();
        initListeners();
        initData();
    }

    public void initViews() {
        titleView = (TextView) findViewById(R.id.vtitle);
        backButton = (Button) findViewById(R.id.vback);
        moreButton = (Button) findViewById(R.id.vmore);
        headerView = findViewById(R.id.vheader);
        container = (RelativeLayout) findViewById(R.id.rl_container);
        // Invisible rather than gone, so the header keeps its layout while the button cannot be
        // seen.
        moreButton.setVisibility(View.INVISIBLE);

        verLabel = (TextView) findViewById(R.id.tv_ver_label);
        feedbackLabel = (TextView) findViewById(R.id.tv_feedback_label);
        verNameView = (TextView) findViewById(R.id.tv_ver_name);
        verNameLayout = (RelativeLayout) findViewById(R.id.rl_ver_name);
        feedbackLayout = (RelativeLayout) findViewById(R.id.rl_feedback);
        faqLayout = (RelativeLayout) findViewById(R.id.rl_faq);

        titleView.setText(getString(R.string.title_localsetting_entry).toUpperCase());
        // The version row shows the device name taken from the application object.
        verNameView.setText(WAApplication.instance.getDeviceName());

        // AppConfig.showFeedback decides whether the feedback row is laid out at all; when it is
        // gone it cannot be clicked.
        if(AppConfig.showFeedback){
            feedbackLayout.setVisibility(View.VISIBLE);
        }else{
            feedbackLayout.setVisibility(View.GONE);
        }

    }

    public void initListeners() {
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        verNameLayout.setOnClickListener(itemClickListener);
        feedbackLayout.setOnClickListener(itemClickListener);
        faqLayout.setOnClickListener(itemClickListener);
    }

    public void initData() {
        updateTheme();
    }


    /**
     * Shared by the three rows and dispatched on view id; an id other than these three reaches the
     * default case and is ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_ver_name:
                    openVersionPage();
                    break;

                case R.id.rl_feedback:
                    openFeedbackPage();
                    break;

                case R.id.rl_faq:
                    openFaqPage();
                    break;

                default:
                    break;
            }
        }
    };

    private void openVersionPage() {
        AboutFragment f = new AboutFragment();
        // Added onto the vcontent container with true as the last argument, the same call used for
        // the feedback page.
        FragmentUtils.addFragment(this, R.id.vcontent, f, true);
    }

    private void openFeedbackPage(){
        // Both branches open SendDebugLogFragment the same way, so the dark-mode flag does not
        // change which page appears.
        if(AppFlags.darkMode){
            SendDebugLogFragment f = new SendDebugLogFragment();
            FragmentUtils.addFragment(this, R.id.vcontent, f, true);
        }else{
            SendDebugLogFragment f = new SendDebugLogFragment();
            FragmentUtils.addFragment(this, R.id.vcontent, f, true);
        }
    }

    private void openFaqPage(){
    }

    private void applyTheme(){
        if(headerView != null){
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }

        if(titleView!= null){
            titleView.setTextColor(ThemeColors.sliderText);
        }

        if(container != null){
            container.setBackgroundColor(ThemeColors.buttonText);
        }

        if(verLabel != null){
            verLabel.setTextColor(ThemeColors.blackColor);
        }

        if(verNameView != null){
            verNameView.setTextColor(ThemeColors.borderGray);
        }

        if(feedbackLabel != null){
            feedbackLabel.setTextColor(ThemeColors.blackColor);
        }

        // The back icon is wrapped and tinted with a color state list built from the slider text
        // color and inactive gray, and the same list colors the button text. When either helper
        // returns null, the button keeps its default look.
        Drawable unwrappedDrawableold = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        Drawable wrappedDrawableold = StringResources.wrapDrawable(unwrappedDrawableold);
        ColorStateList colorStateList = StringResources.colorStates(ThemeColors.sliderText, ThemeColors.inactiveGray);
        if (colorStateList != null && wrappedDrawableold != null){
            DrawableCompat.setTintList(wrappedDrawableold, colorStateList);
            backButton.setTextColor(colorStateList);
            backButton.setBackground(wrappedDrawableold);
        }
    }

    /**
     * Single theming entry point, called from initData after the views exist; it passes straight
     * on to applyTheme.
     */
    private void updateTheme(){
        applyTheme();
    }

}
