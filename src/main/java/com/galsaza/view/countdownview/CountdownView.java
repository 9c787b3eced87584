package com.galsaza.view.countdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The countdown cell of a speaker row on the alarm overview.
 */
public class CountdownView extends TextView {

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
