/*
 * Shows its checked state by swapping between two rounded-corner backgrounds, whose colors are
 * chosen from global theme settings on every setChecked call.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import com.galsaza.Creative.R;

public class CheckableLayout extends RelativeLayout implements Checkable {

    private boolean mChecked;

    /**
     * Neither constructor applies a background, so the XML one stays until setChecked first runs.
     */
    public CheckableLayout(Context context) {
        super(context);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;

        int nColorCheckd_ = ThemeColors.activeAccent;
        int nColorUnCheckd_ = getResources().getColor(R.color.color_10ffffff);

        GradientDrawable bkgChecked = new GradientDrawable();
        GradientDrawable bkgUnChecked = new GradientDrawable();
        bkgChecked.setCornerRadius(getResources().getDimension(R.dimen.px3));
        bkgUnChecked.setCornerRadius(getResources().getDimension(R.dimen.px3));
        // The theme checks run in order and the first match wins. Under the translucent theme the
        // checked color equals the default unchecked one, so both states look the same.
        if (AppFlags.lightTheme) {
            nColorCheckd_ = ThemeColors.accentPrimary;
            nColorUnCheckd_ = Color.parseColor("#e9f6fc");
        } else if (AppFlags.translucentTheme) {
            nColorCheckd_ = getResources().getColor(R.color.color_10ffffff);
        } else if (AppConfig.accentTheme) {
            nColorCheckd_ = ThemeColors.accentPrimary;
            nColorUnCheckd_ = ThemeColors.darkSurface;
        }

        bkgChecked.setColor(nColorCheckd_);
        bkgUnChecked.setColor(nColorUnCheckd_);
        if (checked) {
            this.setBackground(bkgChecked);
        } else {
            this.setBackground(bkgUnChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the background follows the new state.
        setChecked(!mChecked);
    }

}
