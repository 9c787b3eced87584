/*
 * Static helpers that show a one-button or two-button MessageDialog, holding the current dialog in
 * one static field. Each show call first dismisses a dialog that is still showing, then creates,
 * shows and configures a new one. The caller's listener is wrapped so that a null listener is
 * tolerated, and dismissDialog closes the current dialog.
 */
package com.galsaza.view.pagesmsccontent.widgets.dialog2;

import android.content.Context;
import android.view.View;

import app.core.ThemeColors;

import com.galsaza.Creative.R;
import com.galsaza.view.dialog.MessageDialog;

public class DialogHelper {

	/**
	 * Holds the dialog, which is tied to the Context it was built with, between calls; it is
	 * cleared only when these methods dismiss it.
	 */
	private static MessageDialog dialog;
	
	public static void showSingleButtonDialog(Context context, String title, String message, String buttonTitle, final View.OnClickListener listener) {
		// Replacing a visible dialog keeps at most one of them on screen through these helpers.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setConfirmTextAndColor(buttonTitle, ThemeColors.accentPrimary);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch closes this dialog.
        dialog.setCancelable(false);
        dialog.setConfirmListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a null listener, the confirm button does nothing on the caller's side.
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
	
	public static void showTwoButtonDialog(Context context, String title, String message, String button1, String button2, final MessageDialog.DialogActionListener listener) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new MessageDialog(context, R.style.CustomDialog);
		dialog.show();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelText(button1);
		dialog.setOptionTextAndColor(button2, ThemeColors.accentPrimary);
		dialog.setTwoButtonMode(true);
		// Outside touches are ignored, but unlike the single-button dialog, setCancelable is left
		// at its default here.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setActionListener(new MessageDialog.DialogActionListener() {
			
			@Override
			public void onOption() {
				if (listener != null) {
					listener.onOption();
				}
			}
			
			@Override
			public void onCancel() {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}
	
	public static void dismissDialog() {
		// Does nothing when no dialog is held or it is already hidden; a hidden dialog stays
		// referenced until a later show call replaces it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
}
