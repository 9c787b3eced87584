/*
 * Shows a screen with a Wi-Fi icon and a notice that names the phone's model, as one step of the
 * device-linking flow in LinkDeviceAddActivity. onCreateView inflates the layout once. It then
 * finds the views, fills the notice and applies colors and tints, in that order, because theming
 * needs the views found first. When the host shows this step, onStepShown passes straight on to
 * the device search step.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity.LinkStep;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class NoWifiFragment extends LinkStepFragment {
    private View rootView = null;


    private boolean wifiReady = false;

    private ImageView wifiIcon;
    private TextView noticeText;
    private TextView subText;
    private Button wifiSettingsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in rootView and reused if the view is recreated; initViews,
        // initListeners and applyTheme still run each time, so they must cope with running again
        // on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_no_wifi, null);
        }

        initViews();
        initListeners();
        applyTheme();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void initViews() {
        wifiIcon = (ImageView) rootView.findViewById(R.id.iv_wifi_icon);
        noticeText = (TextView) rootView.findViewById(R.id.tv_device_notice);
        subText = (TextView) rootView.findViewById(R.id.tv_txt2);
        wifiSettingsButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);

        String phoneName = Build.MODEL;
        // Build.MODEL fills the placeholder in the global_setup_wifi_001 format string, so the
        // notice names the phone's model.
        TextViewUtils.setText(noticeText, String.format(getResources().getString(R.string.global_setup_wifi_001), phoneName), 0);
        // The settings button is hidden here, though applyNoWifiTheme still styles its background
        // and text color.
        wifiSettingsButton.setVisibility(View.GONE);
    }


    public void initListeners() {
    }

    public void applyTheme() {
        applyNoWifiTheme();
    }

    private void applyNoWifiTheme() {
        // Base-class theming of the whole view runs first, so the header colors and tints set
        // below are the last ones applied.
        applyTheme(rootView);
        noticeText.setTextColor(ThemeColors.headerText);
        subText.setTextColor(ThemeColors.headerText);

        Drawable wifiIconDrawable = WAApplication.instance.getResources()
                .getDrawable(R.drawable.launchflow_wificonnecttips_001_an);
        // The Wi-Fi icon is tinted with the accent highlight color and is set on the image view
        // only if both the drawable and the view exist.
        wifiIconDrawable = StringResources.tintDrawable(WAApplication.instance,
                wifiIconDrawable, ThemeColors.accentHighlight);
        if (wifiIconDrawable != null && wifiIcon != null) {
            wifiIcon.setImageDrawable(wifiIconDrawable);
        }

        Drawable btnBg = WAApplication.instance.getResources().getDrawable(
                R.drawable.btn_background);
        btnBg = StringResources.wrapDrawable(btnBg);
        // The button background gets a color state list built from the highlight and muted accent
        // colors, so its tint can change with the button's state.
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.accentHighlight,
                ThemeColors.accentMuted);
        DrawableCompat.setTintList(btnBg, csl);
        if (btnBg != null && wifiSettingsButton != null) {
            wifiSettingsButton.setBackground(btnBg);
            wifiSettingsButton.setTextColor(ThemeColors.selectedText);
        }
    }

    @Override
    public void onPrev() {

    }

    @Override
    public void onStepShown() {
        // After the base handling, the host is told to show the device search step, so this screen
        // is only passed through; the cast needs the host to be a LinkDeviceAddActivity.
        super.onStepShown();
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkStep.LINK_DEVICES_SEARCH);
    }

    @Override
    public void onStepHidden() {
        super.onStepHidden();
    }
}
