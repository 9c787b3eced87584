/*
 * Lays out two children without animation. The first fills the space above the panel's collapsed
 * height. The second is full height and sits either at the top or with only panelHeight pixels
 * showing at the bottom. expandPanel and collapsePanel flip the expanded flag and request a
 * layout, and onLayout places the panel from that flag. Children after the second are not measured
 * or laid out.
 */
package com.views.view.slideuplayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two children: the main content, and a panel that slides up over it. Collapsed, the panel
 * shows only its top panelHeight pixels at the bottom; expanded, it covers the whole layout.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /** Listener of the panel: told while it moves, when it is collapsed and when it is expanded. */
    public static class SimplePanelSlideListener {
        public void onPanelSlide(View panel, float slideOffset) {
        }

        public void onPanelCollapsed(View panel) {
        }

        public void onPanelExpanded(View panel) {
        }
    }

    private int panelHeight = 0;
    private boolean expanded = false;
    private SimplePanelSlideListener listener;

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelHeight(int height) {
        panelHeight = height;
        requestLayout();
    }

    public void setPanelSlideListener(SimplePanelSlideListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expandPanel() {
        setExpanded(true);
    }

    public void collapsePanel() {
        setExpanded(false);
    }

    private void setExpanded(boolean expand) {
        // When the layout is disabled, has fewer than two children, or is already in the asked
        // state, nothing changes and the listener is not told.
        if (!isEnabled() || getChildCount() < 2 || expanded == expand) {
            return;
        }
        expanded = expand;
        View panel = getChildAt(1);
        // With panelHeight 0 a collapsed panel would show nothing, so it is made invisible.
        // onLayout applies the same rule again.
        panel.setVisibility(expand || panelHeight > 0 ? VISIBLE : INVISIBLE);
        requestLayout();
        if (listener != null) {
            // The slide offset is only ever the end value, 1 or 0, because the panel jumps rather
            // than moves.
            listener.onPanelSlide(panel, expand ? 1f : 0f);
            if (expand) {
                listener.onPanelExpanded(panel);
            } else {
                listener.onPanelCollapsed(panel);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (getChildCount() > 0) {
            // A height of 1000 with panelHeight 150 gives the content 850. A panelHeight larger
            // than the height gives 0, not a negative size.
            getChildAt(0).measure(w, MeasureSpec.makeMeasureSpec(Math.max(0, height - panelHeight), MeasureSpec.EXACTLY));
        }
        if (getChildCount() > 1) {
            getChildAt(1).measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, Math.max(0, height - panelHeight));
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int top = expanded ? 0 : height - panelHeight;
            panel.setVisibility(expanded || panelHeight > 0 ? VISIBLE : INVISIBLE);
            // Collapsed, the panel spans top to top + height. With the numbers above it runs from
            // 850 to 1850, so only 150 pixels of it lie inside the layout.
            panel.layout(0, top, width, top + height);
        }
    }
}
