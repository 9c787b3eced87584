/*
 * Shows one app-styled message dialog at a time, either with a single confirm button or in
 * two-button mode, and dismisses it on request. All three methods share the static dialog field,
 * so opening a new dialog first closes any that is still showing.
 */
package com.galsaza.view.pagesmsccontent.dialog;

import android.content.Context;
import android.view.View;

import app.core.ThemeColors;

import com.galsaza.Creative.R;
import com.galsaza.view.dialog.MessageDialog;

public class DialogHelper {

	/**
	 * The one dialog these methods manage. Each show call replaces it, and it is reset to null
	 * only when a dialog that is showing gets dismissed.
	 */
	private static MessageDialog dialog;

	public static void showDialog(Context ctx, String title, String message, String confirmButtonText,
			View.OnClickListener listener) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new MessageDialog(ctx, R.style.CustomDialog);
		dialog.show();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setConfirmTextAndColor(confirmButtonText, ThemeColors.accentPrimary);
		dialog.setTwoButtonMode(false);
		// Outside touches and the back key cannot close this dialog, so it stays open until
		// MessageDialog's own button handling or dismissDialog closes it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null listener is allowed; the click then reaches no caller code.
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	public static void showConfirmDialog(Context ctx, String title, String message, String confirmButtonText,
			String cancelButtonText, MessageDialog.DialogActionListener listener) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		dialog = new MessageDialog(ctx, R.style.CustomDialog);
		dialog.show();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelTextAndColor(confirmButtonText, ThemeColors.accentPrimary);
		dialog.setOptionTextAndColor(cancelButtonText, ThemeColors.accentPrimary);
		dialog.setTwoButtonMode(true);
		// Unlike showDialog, this method does not call setCancelable.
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
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

}
