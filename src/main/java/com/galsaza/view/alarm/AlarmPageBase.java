/*
 * Applies ThemeColors to an alarm page: the root background, the header background, the back
 * button's text and icon, the title color and the vmore button's icon. Each view is looked up by
 * id and styled only if it is found and is of the expected type, so a layout missing any of them
 * is styled partially without error. AlarmFragment calls this method from initPageViews.
 */
package com.galsaza.view.alarm;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import app.core.ThemeColors;

public class AlarmPageBase extends PresetPageFragment {
	
	
	

	/**
	 * 统一控制布局
	 */
	@Override
	public void initPageView(View sView) {
		if (sView != null) {
			sView.setBackgroundColor(ThemeColors.buttonText);
			View header = sView.findViewById(R.id.vheader);
			if (header != null) {
				header.setBackgroundColor(ThemeColors.sliderAccent);

				View btnBack = header.findViewById(R.id.vback);
				// The back button's text color and icon tint come from one color state list built
				// from sliderText and inactiveGray; nothing is applied if either the drawable or
				// that list is null.
				if (btnBack != null && btnBack instanceof Button) {
					ColorStateList textColor = null;
					Drawable drawBack = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
					textColor = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
					if (textColor != null && drawBack!=null) {
						((Button) btnBack).setTextColor(textColor);
						DrawableCompat.setTintList(drawBack, textColor);
						btnBack.setBackground(drawBack);
						
					}
				}
				View textTitle = header.findViewById(R.id.vtitle);
				if (textTitle != null && textTitle instanceof TextView) {
					((TextView) textTitle).setTextColor(ThemeColors.sliderText);
				}
				// vmore gets a search icon here; AlarmFragment later replaces it with the add icon
				// in refreshViews.
				View btnSure = header.findViewById(R.id.vmore);
				
				// vmore gets the same two-color tint as the back button, with nothing applied if
				// either the drawable or the color list is null.
				if (btnSure != null && btnSure instanceof Button) {
					Drawable drawBack = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_search));
					ColorStateList textColor = null;
					textColor = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.inactiveGray);
					if (textColor != null && drawBack != null) {
						DrawableCompat.setTintList(drawBack, textColor);
						((Button) btnSure).setTextColor(textColor);
						btnSure.setBackground(drawBack);
					}
				}
			}

		}
	}

}
