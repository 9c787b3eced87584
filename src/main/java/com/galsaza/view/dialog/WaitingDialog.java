/*
 * A modal loading dialog with a rotating circular image and a text label. setMessage only stores
 * the text and color; each show writes them to the label and starts the rotation, and dismiss
 * stops it. Outside touches do not cancel it and the back key is consumed, so only code can close
 * it.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import app.core.ThemeColors;

import com.textutils.TextViewUtils;
import com.views.view.CircleImageView;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class WaitingDialog extends Dialog {
    /**
     * This border color is applied to the loading image each time the rotation starts.
     */
    private int borderColor = ThemeColors.accentPrimary;
    CircleImageView loadingView;
    TextView label;
    Context context;
    Resources resources = WAApplication.instance.getResources();

    private String message = "";
	private int messageColor = ThemeColors.inactiveGray;

    public WaitingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
    
    public void setMessage(String message, int color) {
    	// The values take effect on the next show, not on a dialog that is already visible.
    	this.message = message;
    	this.messageColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_waiting_new_window);
        setCanceledOnTouchOutside(false);
        bindViews();
        initState();
    }

    @Override
    public void show() {
        super.show();
        // The message is applied after super.show, because onCreate runs on the first show and
        // binds the label there.
        updateMessage();
        startLoading();
    }
    
    private void updateMessage() {
		if (label != null) {
			TextViewUtils.setText(label, message, 0);
			label.setTextColor(messageColor);
        }
	}

    @Override
    public void dismiss() {
        super.dismiss();
        stopLoading();
    }

    private void startLoading() {
        loadingView.setBorderColor(borderColor);
        // The border width is zero, so the border color set above is not drawn. Each rotation step
        // advances by a step angle of 10.
        loadingView.setBorderWidth(0);
        loadingView.setStepAngle(10);
        loadingView.setRoatateReversal(false);
        loadingView.roatateStart();
    }

    private void stopLoading() {
        // The rotation is cancelled only while the view reports itself activated.
        if (loadingView != null && loadingView.isActivated()) {
            loadingView.roatateCancel();
        }
    }

    private void bindViews() {
        loadingView = (CircleImageView) findViewById(R.id.iv_loading);
        label = (TextView) findViewById(R.id.tv_label1);
    }

    private void initState() {

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is consumed and never reaches the default handling, so it does not cancel
    	// the dialog.
    	return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }
}
