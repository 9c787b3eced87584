package com.galsaza.utils.CircularProgressBar.developer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning circle shown while a sign-in is exchanged with the service.
 */
public class SimpleProgressBar extends ProgressBar {

    public SimpleProgressBar(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
