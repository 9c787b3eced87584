/*
 * Base class for the lighting pages that, on creation, loads the back-menu drawable and gives it
 * bounds equal to its minimum size so it can be drawn.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class LightingBaseFragment extends PresetPageFragment {
    /**
     * Log tag also used by LightingColorFragment.
     */
    public static String TAG = "lighting_tag";

    Drawable mBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //加载menu_back图标
        mBack = getResources().getDrawable(R.drawable.select_icon_menu_back);
        mBack.setBounds(0, 0, (int) (1.0f * mBack.getMinimumWidth()), (int) (1.0f * mBack.getMinimumHeight()));

    }

}
