/*
 * Colors a page header. The background becomes ThemeColors.headerBackground and the title text
 * becomes lightIcon. The back and more buttons each get a wrapped, tinted icon drawable as their
 * background and a text color from a lightIcon/inactiveGray state list. A child that is missing or
 * of another type is left as it was.
 */
package com.galsaza.view.header;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class DefaultHeaderStyle implements HeaderStyle {

    Resources resources = WAApplication.instance.getResources();

    @Override
    public void applyStyle(View headerView) {
        if (headerView == null)
            return;

        headerView.setBackgroundColor(ThemeColors.headerBackground);
        // back button
        View backButton = headerView.findViewById(R.id.vback);
        if ((backButton != null) && (backButton instanceof Button)) {
            Drawable img = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
            // The drawable is wrapped before setTintList is applied to it.
            img = StringResources.wrapDrawable(img);
            ColorStateList textColor = StringResources.createColorStateList(ThemeColors.lightIcon,
                    ThemeColors.inactiveGray);
            // If either the state list or the drawable is null, the button keeps its current look.
            if (null != textColor && null != img) {
                ((Button) backButton).setTextColor(textColor);
                // The icon and the text share one state list, so both change color together.
                DrawableCompat.setTintList(img, textColor);
                backButton.setBackground(img);
            }
        }

        // title
        View titleView = headerView.findViewById(R.id.vtitle);
        if ((titleView != null) && (titleView instanceof TextView)) {
            ((TextView) titleView).setTextColor(ThemeColors.lightIcon);
        }

        // more button
        View moreButton = headerView.findViewById(R.id.vmore);
        if ((moreButton != null) && (moreButton instanceof Button)) {
            // The more button uses the search icon and is tinted exactly like the back button.
            Drawable img = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_search);
            img = StringResources.wrapDrawable(img);
            ColorStateList textColor = StringResources.createColorStateList(ThemeColors.lightIcon,
                    ThemeColors.inactiveGray);
            if (null != textColor && null != img) {
                DrawableCompat.setTintList(img, textColor);
                ((Button) moreButton).setTextColor(textColor);
                moreButton.setBackground(img);
            }
        }
    }
}
