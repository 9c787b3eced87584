/*
 * Prepares a page view: it paints the background with ThemeColors.contentBackground and, if the
 * page has a vheader view, styles it with headerStyle.
 */
package com.galsaza.view.header;

import android.view.View;

import app.core.ThemeColors;

import com.galsaza.Creative.R;

public class HeaderPageInitializer implements PageView {

    HeaderStyle headerStyle;

    @Override
    public void initPageView(View pageView) {
        if (pageView == null)
            return;

        pageView.setBackgroundColor(ThemeColors.contentBackground);

        View header = pageView.findViewById(R.id.vheader);
        if (header != null) {

            // A DefaultHeaderStyle is created on first use and reused after that.
            if (headerStyle == null) {
                headerStyle = new DefaultHeaderStyle();
            }
            if (headerStyle != null)
                headerStyle.applyStyle(header);
        }

    }
}
