/*
 * Paints a full-page background and restyles the shared header for the DuerOS pages. The header
 * bar turns transparent, the back button gets a tinted icon and two-state text colors and is then
 * hidden, and the title text takes the light icon color. Subclasses find their own views first,
 * then call initPageView, and can show the back button again afterwards.
 */
package com.galsaza.view.pagesmsccontent.dueros;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.theme.palette.ThemeAliases;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

public class DuerosHeaderPage extends PresetPageFragment {
    /**
     * Inflated layout that subclasses assign in onCreateView; initPageView is called with it, so
     * the header styling and the subclass work on the same tree.
     */
    public View rootView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void initPageView(View view) {
        super.initPageView(view);
        view.setBackground(WAApplication.resources.getDrawable(R.drawable.launchflow_launchimage_001_an));
        View head = view.findViewById(R.id.vheader);
        // Pages whose layout lacks a header keep only the background.
        if (head == null) return;

        if (head != null) {
            applyHeaderStyle(head);
        }
    }
    private void applyHeaderStyle(View headerView)
    {
        headerView.setBackgroundColor(WAApplication.resources.getColor(R.color.transparent));
        View head = headerView.findViewById(R.id.vback);
        if (head != null && head instanceof Button) {

            Drawable icon = StringResources.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
            ColorStateList csl = StringResources.createColorStateList(ThemeAliases.lightIconAlt, ThemeAliases.inactiveGray);
            // Styling runs only when both the icon and the color list were built; otherwise the
            // back button keeps its layout look and stays visible.
            if (csl != null && icon != null) {
                ((Button) head).setTextColor(csl);

                DrawableCompat.setTintList(icon, csl);
                head.setBackground(icon);
                head.setVisibility(View.GONE);
            }
        }
        head = headerView.findViewById(R.id.vtitle);
        if (head != null && head instanceof TextView) {
            ((TextView) head).setTextColor(ThemeAliases.lightIcon);
        }
    }
}
