/*
 * A drop-down of three rows built in code, labelled "1-Color", "2-Color" and "7-Color". Tapping a
 * row passes its count (1, 2 or 7) to the listener set with setSelectListener. The window wraps
 * its content, has a dark grey background, takes focus and accepts outside touches.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

/**
 * Drop-down list of colour modes (1, 2 or 7 colours); a tap tells the listener the count.
 */
public class ColorPopup extends PopupWindow {

    private static final int[] COUNTS = {1, 2, 7};

    public interface ColorSelectListener {
        void onSelect(int count);
    }

    private ColorSelectListener selectListener;

    public ColorPopup(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Each click listener captures its row's count, so the listener receives the number itself
        // rather than a row position.
        for (final int count : COUNTS) {
            TextView row = new TextView(context);
            row.setText(String.format(Locale.getDefault(), "%d-Color", count));
            row.setTextColor(Color.WHITE);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Padding is in dp, scaled by density: 16 on the sides and 10 above and below.
            row.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at click time, so a listener set after construction still
                    // gets taps. With none set, a tap does nothing. The popup itself is not
                    // dismissed here.
                    if (selectListener != null) {
                        selectListener.onSelect(count);
                    }
                }
            });
            list.addView(row);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setSelectListener(ColorSelectListener listener) {
        this.selectListener = listener;
    }
}
