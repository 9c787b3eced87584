/*
 * Shows a full-screen prompt that makes the user upgrade the current device's firmware before
 * going on. Pressing the update button reveals the progress area and sets the static enabled flag
 * on com.galsaza.firmware.update.FirmwareUpdater to false. It then hands
 * WAApplication.instance.currentDevice to a new FirmwareUpgrader, whose status callbacks drive the
 * progress bar. Status 2 (device back online) and -3 (reboot timeout) stop the upgrader and show
 * the one-button dialog built in onResume, and confirming that dialog finishes the activity. The
 * back key is swallowed, and onDestroy clears the shared upgrade flags.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wiimu.util.Logger;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdater;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.LoadingDialog;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

public class DeviceForceUpgradeActivity extends Activity {

	private Button updateButton;
	LinearLayout background;

	String fromSource;

	TextView forceTipView;
	FirmwareUpgrader upgrader;
	LinearLayout stateLayout;

	private TextView upgradingTipView = null;
	private ProgressBar progressBar = null;
	private TextView titleText = null;
	private TextView subtitleText = null;
	private TextView messageText = null;
	private TextView hintText = null;
	private TextView footerText = null;
	private TextView noteText = null;

	String pendingTitle = "";
	String pendingMessage = "";

	private LoadingDialog dialogListener = null;

	boolean finished = false;
	boolean dismissed = false;

	String pendingVersion = "";
	String pendingDevice = "";
	String pendingUrl = "";
	String pendingName = "";
	long startTime = 0;

	float progressRatio = 0;

	Handler handler = new Handler();
	FirmwareUpdater updateListener = null;

	String lastMessage = "";
	String lastTitle = "";

	int retryCount = 0;

	private AlertDialog2 progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_device_force_upgrade);
		background = (LinearLayout) findViewById(R.id.background);

		Intent i=getIntent();
		fromSource=i.getStringExtra("from");
		// The "from" extra picks the backdrop: "easylink" gives an opaque light grey, and any
		// other value gives a translucent black with alpha 0xcc.
		if(fromSource.equals("easylink")){
			background.setBackgroundColor(0xffe6e6e6);
		}else{
			background.setBackgroundColor(0xcc000000);
		}
		upgradingTipView = (TextView) findViewById(R.id.tip_upgrading);
		upgradingTipView.setVisibility(View.INVISIBLE);
		updateButton = (Button) findViewById(R.id.update);
		progressBar = (ProgressBar) findViewById(R.id.vprogressbar);
		forceTipView = (TextView) findViewById(R.id.force_tip3);
		stateLayout = (LinearLayout) findViewById(R.id.statelayout);
		stateLayout.setVisibility(View.INVISIBLE);

		// The force_tip3 string is used as a format pattern, and the app_title string fills its
		// placeholder.
		forceTipView.setText(String.format(WAApplication.instance.getResources().getString(
				com.galsaza.Creative.R.string.force_tip3), WAApplication.instance.getResources().getString(R.string.app_title)));
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Logger.log("here DeviceForceUpgradeActivity button_update click ");
				upgradingTipView.setVisibility(View.VISIBLE);
				com.galsaza.firmware.update.FirmwareUpdater.enabled = false;
				stateLayout.setVisibility(View.VISIBLE);
				upgrader = new FirmwareUpgrader(getApplication());
				// The button is disabled and given a different drawable, and nothing here
				// re-enables it, so the upgrade can be started only once from this screen.
				updateButton.setEnabled(false);
				updateButton.setBackgroundResource(R.drawable.deviceaddflow_addfail_fabriq_002_highlighted);
				// Status 2 comes from FirmwareUpgrader's polling thread rather than the main
				// thread, which is why showMessageDialog posts its work through runOnUiThread.
				upgrader.startUpgrade(WAApplication.instance.currentDevice,
						new UpgradeProgressListener() {

							@Override
							public void onProgress(int status, int progress) {
								Logger.log("status=" + status + "||progress="
										+ progress);
								// Only status 0 moves the bar. Status 1 and the negative values
								// other than -3 are logged and otherwise ignored here.
								if (status == 0) {
									progressBar.setProgress(progress);
								}
								if (status == 2) {
									progressBar.setProgress(100);
									// Stopping the upgrader first halts its countdown, its polling
									// thread and the updater before the result dialog appears.
									upgrader.cancelAll();
									String updateMsg = getString(R.string.dev_update_msg_upgrade_ok);
									showMessageDialog(updateMsg);
								}
								if (status == -3) {
									upgrader.cancelAll();
									String msg = getString(R.string.dev_reboat_timeout);
									showMessageDialog(msg);
								}
							}

						});
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (upgrader != null) {
			upgrader.cancelAll();
		}
		// These static flags are read outside this activity, so they are reset whenever the screen
		// is destroyed, whether or not the upgrade finished.
		FirmwareUpdateConfig.isUpdating = false;
		MusicContentPagersActivity.forceUpgradeActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The dialog is rebuilt on every resume and starts with empty texts; showMessageDialog
		// fills in the message later. Only its confirm button is visible, so confirming is the way
		// to leave after a result.
		progressDialog = new AlertDialog2(this);
		progressDialog.setTitleText("");
		progressDialog.setMessageText("");
		progressDialog.setCancelVisible(false);
		progressDialog.setConfirmVisible(true);
		progressDialog.setOnButtonClickListener(new AlertDialog2.ConfirmDialogListener() {

			@Override
			public void onConfirm(Dialog dialog) {
				dialog.dismiss();
				// Setting finished stops showMessageDialog from reopening the dialog after the
				// user has confirmed and the activity is closing.
				finished = true;
				finish();
			}

			@Override
			public void onCancel(Dialog dialog) {
				progressDialog.cancel();
				if (dialog != null)
					dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it cannot close the forced-upgrade screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showMessageDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A result arriving while the dialog is already up, or after the user confirmed,
				// is dropped, so it never replaces a message already on screen.
				if (progressDialog != null && !progressDialog.isShowing()
						&& !finished) {
					progressDialog
							.setMessageText(message);

					progressDialog.show();
				}
			}
		});

	}
}
