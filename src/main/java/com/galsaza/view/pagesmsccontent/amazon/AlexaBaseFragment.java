/*
 * Themes a page's root view and controls the bottom player footer for the pages built on it.
 * Subclasses pass their inflated root to initPageView. It sets the page background from either a
 * theme colour or a launch image, colours the device name text, and gives the back and setting
 * buttons tinted backgrounds. The footer is switched on in onResume and off in onDestroyView, but
 * only while the host activity is a MusicContentPagersActivity.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import app.core.AppConfig;
import app.core.ThemeColors;

public class AlexaBaseFragment extends PresetPageFragment {
    @Override
    public void initPageView(View v) {
        // A null root leaves the page unstyled. Each view looked up below is also null-checked, so
        // a layout that lacks any of them simply skips that step.
        if (v != null) {
            Drawable bg;
            // The AppConfig.useColorBackground flag picks a flat ThemeColors.contentBackground
            // fill. Otherwise the launch image drawable is loaded from the application resources.
            if (AppConfig.useColorBackground)
                bg = new ColorDrawable(ThemeColors.contentBackground);
            else
                bg = WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
            if (bg != null)
                v.setBackground(bg);

            TextView devName = (TextView) v.findViewById(R.id.device_name);
            if (devName != null)
                devName.setTextColor(ThemeColors.pressedText);

            Button btnBack = (Button) v.findViewById(R.id.alexa_back);
            if (btnBack != null) {
                int backIconColor = ThemeColors.lightIcon;
                int backMutedColor = ThemeColors.accentMuted;
                int backNormalColor = ThemeColors.accentHighlight;
                int backPressedColor = ThemeColors.accentMuted;
                // The drawable is wrapped before setTintList so the tint is applied to the
                // wrapper. The colour list is built from accentHighlight as the normal colour and
                // accentMuted as the pressed colour.
                Drawable bgBack = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(bgBack, StringResources.createColorList(backNormalColor, backPressedColor));
                btnBack.setBackground(bgBack);
            }
            Button btnSetting = (Button) v.findViewById(R.id.alexa_setting);
            if (btnSetting != null) {
                int settingTextColor = ThemeColors.pressedText;
                int settingGrayColor = ThemeColors.inactiveGray;
                int settingNormalColor = ThemeColors.accentHighlight;
                int settingPressedColor = ThemeColors.accentMuted;
                // Same wrapping and tinting as the back button, applied to the device setting
                // icon.
                Drawable bgSetting = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_dev_setting));
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(bgSetting, StringResources.createColorList(settingNormalColor, settingPressedColor));
                btnSetting.setBackground(bgSetting);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume() shows the footer and onDestroyView() hides it. Hosts other than MusicContentPagersActivity are
        // left untouched.
        if (getActivity() != null && getActivity() instanceof MusicContentPagersActivity) {
            BottomPlayFragment.setFooterVisible(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors onResume, so the footer shown for this page is hidden again when the view is
        // torn down.
        if (getActivity() != null && getActivity() instanceof MusicContentPagersActivity) {
            BottomPlayFragment.setFooterVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
