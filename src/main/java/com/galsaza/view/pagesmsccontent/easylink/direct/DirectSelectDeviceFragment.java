/*
 * Lists nearby Wi-Fi networks so the user can pick a device's own network, joins it, and waits
 * until the device appears before moving to the next link step. Creating the view runs a
 * location-permission check that leads to startWifiScan, whose broadcast receiver fills the
 * adapter or jumps to the no-device step. Picking an entry stores it in the static
 * LinkDeviceAddActivity.scanResult and connects through WifiSwitcher, sometimes after a password
 * dialog. The handler drives the rest with integer messages: 1 polls the current SSID, 2 checks
 * the connection, 3 resets retries and hides the checking dialog, and 4 rescans. WifiWaitThread
 * polls DeviceManager2's device list in the background.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.utils.WifiConfigManager;
import com.galsaza.utils.WifiSwitcher;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.PasswordDialog;
import com.galsaza.view.dialog.WaitingDialog;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;
import com.wiimusoftapsdklibrary.WifiScanner;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class DirectSelectDeviceFragment extends LinkStepFragment {
    private View rootView = null;
    Resources res = WAApplication.instance.getResources();
	TextView titleText;
	ListView deviceList;
	TextView cancelButton;
	
	/**
	 * Shown while a connection is being checked and dismissed only by message 3, so every path
	 * that ends a check must send 3 or the dialog stays up.
	 */
	WaitingDialog checkingDialog = null;
	WifiManager wifiManager = null;
	
	/**
	 * Counts SSID polls for message 1. It starts at 1 and is reset to 1 on message 3 and on each
	 * add click, so every new attempt gets the full retry budget.
	 */
	private int retryCount = 1;
	
	/**
	 * Built with no looper argument, so it runs on the looper of the thread that constructs the
	 * fragment. Background callers such as WifiWaitThread use it to get work back onto that
	 * thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The counter is incremented before the comparison. Starting at 1, the 14th
				// message 1 raises it to 15, so about 14 one-second polls run before the failure
				// message and the rescan 3 seconds later.
				if (++retryCount >= 15) {
					retryCount = 1;
					String failedTips = res.getString(R.string.WiFi_connect_fail_please_try_again);
					WAApplication.instance.showMessage(getActivity(), true, failedTips);
					sendEmptyMessageDelayed(4, 3000);
				} else {
					String tmpSSID = WifiUtils.getCurrentSsid();
					// The phone counts as joined only once its current SSID equals the chosen scan
					// result's SSID. When it does, the connection is checked after 5 seconds, and
					// otherwise the poll repeats after 1 second.
					if (!StringUtils.isEmpty(tmpSSID) && LinkDeviceAddActivity.scanResult.SSID.equals(tmpSSID)) {
						sendEmptyMessageDelayed(2, 5000);
					} else {
						sendEmptyMessageDelayed(1, 1000);
					}
				}
				break;
			case 2:
				checkConnectSuccess();
				break;
			case 3:
				retryCount = 1;
				if (checkingDialog != null && checkingDialog.isShowing()) {
					checkingDialog.dismiss();
				}
				break;
			case 4:		// rescan wifi
				// Message 3 is queued before the scan starts, so the checking dialog is hidden and
				// retries are reset ahead of the new scan's loading indicator.
				sendEmptyMessage(3);
				startWifiScan();
				break;
			default:
				break;
			}
		}
    };
    
	
    /**************************************************************************
                               Interfaces
    **************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and kept across view recreations, but initViews,
        // bindListeners and applyStyle run again on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_select_device, null);
        }
        initViews();
        bindListeners();
        applyStyle();
        return rootView;
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Request code 2 matches the one used in checkLocationPermission. The scan runs only
			// when the first result is granted, and a denial leaves the list empty with no
			// navigation.
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startWifiScan();
				}
			}
			break;
		}
	}

	private void checkLocationPermission(){
		// Runtime permission checks apply only from Android M onward. Older versions scan at once,
		// because coarse location is needed there to receive scan results.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
			if (result != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION
				}, 2);
			} else {
				startWifiScan();
			}
		} else {
			startWifiScan();
		}
	}


	
	public void initViews() {
		titleText = (TextView)rootView.findViewById(R.id.tv_label1);
		deviceList = (ListView)rootView.findViewById(R.id.vlist);
		cancelButton = (TextView)rootView.findViewById(R.id.tv_cancel);
		TextViewUtils.setText(cancelButton, res.getString(R.string.adddevice_Cancel_setup), -1);
		
		deviceList.addHeaderView(new ViewStub(getActivity()));
		deviceList.addFooterView(new ViewStub(getActivity()));
		
		deviceAdapter = new DeviceListAdapter(getActivity());
		deviceList.setAdapter(deviceAdapter);
		// The title starts with a count of 0 until the first scan result arrives.
		updateFoundCount(0);
		
		setTitleText(rootView, res.getString(R.string.Select_your_device).toUpperCase());
		setNextShown(rootView, true);
		StateListDrawable ic_next = StringResources.createStateDrawable(res.getDrawable(R.drawable.setup_002_default), res.getDrawable(R.drawable.setup_002_highlighted));
		setNextDrawable(rootView, ic_next);
		setPrevShown(rootView, true);
		setTitleVisible(rootView, true);
		setTitleColor(rootView, ThemeColors.surfaceText);

		// The step buttons are bound here, and the base class is expected to route them to onPrev
		// and onNext below.
		bindStepButtons(rootView);
		checkingDialog = new WaitingDialog(getActivity(), R.style.CustomDialog);
		checkingDialog.setMessage(res.getString(R.string.Checking_WiFi_status), ThemeColors.inactiveGray);

		loadingHelper = new NetworkHelper(getActivity());
		wifiConfigHelper = new WifiConfigManager(WAApplication.instance);
		scanResultFilter = new IntentFilter();
		scanResultFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The permission check must come last, because startWifiScan relies on scanResultFilter
		// and the dialogs created above.
		checkLocationPermission();
	}

	private void updateFoundCount(int count) {
		if (titleText != null) {
			// The format string receives the count as its only argument. For example, 3 networks
			// give the localized "found following" text with 3 substituted.
			String tmpTitle = String.format(res.getString(R.string.We_have_the_found_following), count);
			TextViewUtils.setText(titleText, String.format(res.getString(R.string.We_have_the_found_following), count), 0);
		}
	}
	
	private void gotoNoDeviceState() {
		((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_NO_DEVICE);
	}
	
	/**
	 * A null or empty result list sends the flow to the no-device step, so a scan that finds
	 * nothing never leaves the user on an empty list.
	 */
	private void checkEmptyAndNavigate() {
		if (scanResults == null || scanResults.size() <= 0) {
			gotoNoDeviceState();
		}
	}
	
	private void unregisterScanReceiver() {
		// The flag keeps register and unregister calls paired. Android throws
		// IllegalArgumentException when a receiver that isn't registered is unregistered.
		if (receiverRegistered) {
			Log.i("DIRECT_LINK", "FragDirectSelectDevice unRegisterReciver");
			receiverRegistered = false;
			getActivity().unregisterReceiver(scanReceiver);
		}
	}
    
	private void startWifiScan() {
		// show dialog
		WAApplication.instance.showLoading(getActivity(), true, res.getString(R.string.pleasewait));
		
		// Scanning starts 3 seconds after the loading indicator appears. The runnable returns
		// early if the fragment has been detached in the meantime, since getActivity would be
		// null.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				// With Wi-Fi off no scan can succeed, so the indicator is hidden and the flow goes
				// straight to the no-device step.
				if (!WifiUtils.isWifiEnabled()) {
					WAApplication.instance.showLoading(getActivity(), false, null);
					unregisterScanReceiver();
					gotoNoDeviceState();
				} else {
					wifiManager = WifiUtils.getWifiManager();
					wifiManager.startScan();
					// The receiver is registered only once even when scans are repeated. The
					// loading indicator started above is hidden in onReceive.
					if (!receiverRegistered) {
						receiverRegistered = true;
						getActivity().registerReceiver(scanReceiver, scanResultFilter);
					}
				}
			}
		}, 3000);
		
	}
	
	private DeviceListAdapter deviceAdapter;
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	private boolean receiverRegistered = false;

	BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (StringUtils.isEmpty(action) || !WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				return;
			}
			
			// The receiver is unregistered first, so each scan's results are handled once. A later
			// scan registers it again.
			unregisterScanReceiver();
			List<ScanResult> list = wifiManager.getScanResults();
			// If the manager returns null, scanResults keeps the previous list, and the adapter
			// and count are refreshed from that list.
			if (list != null) {
				scanResults = WifiUtils.filterScanResults(list, null);
				filterConnectableNetworks();
			}
			deviceAdapter.setScanResults(scanResults);
			deviceAdapter.notifyDataSetChanged();
			updateFoundCount(scanResults == null ? 0 : scanResults.size());
			checkEmptyAndNavigate();
			
			WAApplication.instance.showLoading(getActivity(), false, null);
		}
	};
	
	private void filterConnectableNetworks() {
		if (scanResults != null && scanResults.size() > 0) {
			List<ScanResult> tmpList = new ArrayList<ScanResult>();
			int count = scanResults.size();
			for (int i = 0; i < count; ++i) {
				ScanResult result = scanResults.get(i);
				String ssid = ByteUtils.normalizeSsid(result.SSID);
				// When the phone already has a saved configuration for this SSID, the network is
				// kept only if that configuration can be enabled without disabling the others.
				WifiConfiguration config = WifiScanner.findConfiguration(WAApplication.instance, ssid);
				if (config != null) {
					if (!wifiConfigHelper.enableNetwork(config, false)) {
						continue;
					}
				}
				
				if (result.capabilities.contains("")) {
					continue;
				}
				
				tmpList.add(result);
			}
			scanResults = tmpList;
		}
	}
    
    
    /**************************************************************************
    Listeners | Watchers
   **************************************************************************/ 
    public void bindListeners() {
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackOrSearch();
			}
		});
    	deviceAdapter.setOnDeviceClickListener(new DeviceListAdapter.OnDeviceClickListener() {
			@Override
			public void onItemClick(int position) {
			}
			@Override
			public void onAddClick(int position) {
				// Entries are indexed straight into scanResults. This matches the adapter only
				// while the list given to setScanResults is the same one held here.
				LinkDeviceAddActivity.scanResult = scanResults.get(position);
				retryCount = 1;

				String tmpSSID = WifiUtils.getCurrentSsid();
				// If the phone is already on the chosen network, no switch is needed and the
				// connection is checked after 200 ms.
				if (LinkDeviceAddActivity.scanResult.SSID.equals(tmpSSID)) {
					Log.i("DIRECT_LINK", "FragDirectSelectDevice setOnItemAddListener--- choose speaker, ssid same:" + tmpSSID);
					handler.sendEmptyMessageDelayed(2, 200);
				} else {
					Log.i("DIRECT_LINK", "FragDirectSelectDevice setOnItemAddListener--- choose speaker, ssid diff: phone connect to " + tmpSSID + " and user choose " + LinkDeviceAddActivity.scanResult.SSID);
					checkSelectedWifi();
				}
			}
    	});
	}
    
    /**************************************************************************
    Style
   **************************************************************************/ 
    public void applyStyle() {
		applyTheme();
	}
    
    private void applyTheme() {
    	titleText.setTextColor(ThemeColors.grayText);
    	cancelButton.setTextColor(ThemeColors.accentPrimary);
    	setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
    }

	private NetworkHelper loadingHelper;
	WifiConfigManager wifiConfigHelper;
	private IntentFilter scanResultFilter;
	
	private void checkSelectedWifi() {
		if (loadingHelper == null) {
			loadingHelper = new NetworkHelper(getActivity());
		}
		
		selectedSsid = ByteUtils.normalizeSsid(LinkDeviceAddActivity.scanResult.SSID);
		// The three guards only log and return, so a selection that fails any of them leaves the
		// user on the list with no dialog.
		if (StringUtils.isEmpty(selectedSsid)) {
			Log.i("DIRECT_LINK", "FragDirectSelectDevice checkingWiFi--- apiItemSSID is empty");
		} else if (LinkDeviceAddActivity.scanResult == null) {
			Log.i("DIRECT_LINK", "FragDirectSelectDevice checkingWiFi--- LinkDeviceAddActivity.scanResult == null");
		} else if (StringUtils.isEmpty(LinkDeviceAddActivity.scanResult.capabilities)) {
			Log.i("DIRECT_LINK", "FragDirectSelectDevice checkingWiFi--- LinkDeviceAddActivity.scanResult.capabilities is empty");
		} else {
			if (LinkDeviceAddActivity.scanResult.capabilities.contains("")) {
				PasswordDialog dialog = new PasswordDialog(getActivity(), R.style.CustomDialog);
				dialog.show();
				dialog.setTitle(res.getString(R.string.wifi_link_enter_password));
				dialog.setPasswordMode(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setListener(new PasswordDialog.PasswordDialogListener() {
					@Override
					public void onConfirm(String text) {
						// The entered password goes straight to connectToDevice. Cancelling does
						// nothing, so the user stays on the list.
						connectToDevice(text);
					}
					
					@Override
					public void onCancel() {
					}
				});
			} else {
				// Passes an empty password to WifiSwitcher.
				connectToDevice("");
			}
		}
	}
	
	/**
	 * Holds the normalized SSID of the current selection and is the name WifiSwitcher joins.
	 */
	String selectedSsid = "";
	/**
	 * Set when a switch times out and cleared on success. onResume uses it to recheck Wi-Fi after
	 * the user returns, for example from the system Wi-Fi settings.
	 */
	private boolean connectFailed = false;
	/**
	 * Connect to network
	 */
	private void connectToDevice(final String password) {
		if (wifiConfigHelper == null) {
			wifiConfigHelper = new WifiConfigManager(WAApplication.instance);
		}
		
		if (checkingDialog == null) {
			checkingDialog = new WaitingDialog(getActivity(), R.style.CustomDialog);
		}
		
		if (!checkingDialog.isShowing()) {
			checkingDialog.show();
		}
		
		// The security type is only logged here and doesn't change how the connection is made.
		int security = WifiScanner.getSecurityType(LinkDeviceAddActivity.scanResult);
		Log.i("DIRECT_LINK", "FragDirectSelectDevice connectingDev--- " + selectedSsid + " security = " + security);

		WifiSwitcher.WifiSwitcherCallback callback = new WifiSwitcher.WifiSwitcherCallback() {
			@Override
			public void onSuccess() {
				connectFailed = false;
				// A successful switch waits 5 seconds before checkConnectSuccess, leaving the
				// connection time to settle.
				handler.sendEmptyMessageDelayed(2, 5000);
			}

			@Override
			public void onTimeout() {
				WAApplication.instance.showMessage(getActivity(), true, res.getString(R.string.WiFi_connect_fail_please_try_again));
				connectFailed = true;
				// The failure dialog is posted through the handler so it is built on the handler's
				// thread, whatever thread calls the callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showConnectFailedDialog();
					}
				});

			}
		};

		WifiSwitcher wifiSwitcher = new WifiSwitcher(WAApplication.instance, selectedSsid, password, callback);
		wifiSwitcher.start();
	}
	
	class WifiWaitThread extends Thread {
		boolean finished = false;
		/**
		 * Polls every 2 seconds against a 15-second budget. After the 7th sleep 1000 ms remain and
		 * the list is checked, and after the 8th the budget reaches -1000 and the timeout fires,
		 * about 16 seconds in.
		 */
		int remainingTimeout = 15000;
		int pollInterval = 2000;
		
		@Override
		public void run() {
			super.run();
			while (!finished) {
				try {
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				remainingTimeout -= pollInterval;
				
				// timeout
				if (remainingTimeout <= 0) {
					finished = true;
					// Message 3 hides the checking dialog before the offline hint is shown.
					handler.sendEmptyMessage(3);
					// show hint
					String hint = WAApplication.instance.getString(R.string.ezlink_config_wifi_offline);
					WAApplication.instance.showMessage(getActivity(), true, hint);
					return;
				}
				
				// get device info
				List<DeviceInfo> devList = DeviceManager2.getInstance().getDeviceList();
				int count = devList.size();
				for (int i = 0; i < count; ++i) {
					DeviceInfo tmpDev = devList.get(i);
					String name = WAApplication.trimSsid(tmpDev.name);
					// A device matches when its trimmed name equals linkName, which
					// checkWifiStatus or checkConnectSuccess set from the joined SSID before
					// starting this thread.
					if (name.equals(LinkDeviceAddActivity.linkName)) {
						WAApplication.instance.currentDevice = tmpDev;
						// The fragment may have been detached while the thread slept, so
						// navigation is skipped when there is no activity.
						if (getActivity() == null) {
						    return;
                        }
						Looper.prepare();
						handler.sendEmptyMessage(3);
						unregisterScanReceiver();

						((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CHOOSE_NETWORK);
						Looper.myLooper().quitSafely();
						Looper.loop();
						finished = true;
						break;
					}
				}
			}
		}
	}

	@Override
	public void onPrev() {
		super.onPrev();
		// The receiver is dropped before leaving, so a pending scan broadcast can't update this
		// fragment after the step changes.
		unregisterScanReceiver();
		goBackOrSearch();
	}

	@Override
	public void onNext() {
		super.onNext();
		// The next button repeats the scan and doesn't advance by itself.
		startWifiScan();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("DIRECT_LINK", "FragDirectSelectDevice onResume bLinkSpeakerFailed : " + connectFailed);
		// The recheck runs only after a failed switch, so ordinary resumes don't show the checking
		// dialog.
		if (connectFailed) {
			checkWifiStatus();
		}
	}

	private void showConnectFailedDialog() {
		// Message 3 dismisses the checking dialog and resets retries before this dialog appears.
		handler.sendEmptyMessage(3);
		ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.show();

		Drawable icon = StringResources.loadDrawable(WAApplication.instance, 0, "setup_005");
		icon = StringResources.tintDrawable(WAApplication.instance, icon, ThemeColors.accentPrimary);
		dialog.iconView.setVisibility(View.VISIBLE);
		dialog.iconView.setImageDrawable(icon);
		dialog.extraView.setVisibility(View.GONE);
		dialog.messageText.setText(res.getString(R.string.kitsound_connect_failed_please_go_to_wifi_setttings));
		dialog.actionText.setText(res.getString(R.string.kitsound_go_to_wifi_setting));

		// The dialog can't be cancelled by back or by touching outside it. It closes only through
		// its two buttons, and confirm also opens the system Wi-Fi settings.
		dialog.setCancelable(false);
		dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

			@Override
			public void onConfirm(Dialog dialog) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				dialog.dismiss();
			}

			@Override
			public void onCancel(Dialog dialog) {
				dialog.dismiss();
			}

		});
	}

	private void checkWifiStatus() {
		if (checkingDialog == null) {
			checkingDialog = new WaitingDialog(getActivity(), R.style.CustomDialog);
		}
		
		if (!checkingDialog.isShowing()) {
			checkingDialog.show();
		}
		
		// When the phone is on the device's network, the device is recorded under the trimmed
		// current SSID and WifiWaitThread waits for it to show up. Otherwise a full rescan follows
		// after 3 seconds.
		if (WifiUtils.isWiimuWifi()) {
			Log.i("DIRECT_LINK", "FragDirectSelectDevice checkWifiStatus: isWiimuWifi");
			WAApplication.instance.currentDevice = new DeviceInfo();
			String path = AppPathUtils.getAppPath(getActivity());
			WAApplication.instance.currentDevice.path = path;
			String name = WAApplication.trimSsid(WifiUtils.getConnectionInfo().getSSID());
			WAApplication.instance.currentDevice.name = name;
			WAApplication.instance.currentDevice.alias = name;
			// linkName is the key WifiWaitThread compares with device names, so it has to be set
			// before the thread starts.
			LinkDeviceAddActivity.linkName = name;
			LinkDeviceAddActivity.linkDesc = name;
			new WifiWaitThread().start();
		} else {
			Log.i("DIRECT_LINK", "FragDirectSelectDevice checkWifiStatus: is Not WiimuWifi");
			handler.sendEmptyMessageDelayed(4, 3000);
		}
	}
	
	private void checkConnectSuccess() {
		// Records the device like checkWifiStatus does. When the phone isn't on the device's
		// network yet, it falls back to message 1 polling instead of a rescan, so a slow switch
		// gets up to about 14 more seconds.
		if (WifiUtils.isWiimuWifi()) {
			WAApplication.instance.currentDevice = new DeviceInfo();
			String path = AppPathUtils.getAppPath(getActivity());
			WAApplication.instance.currentDevice.path = path;
			String name = WAApplication.trimSsid(WifiUtils.getConnectionInfo().getSSID());
			WAApplication.instance.currentDevice.name = name;
			WAApplication.instance.currentDevice.alias = name;
			LinkDeviceAddActivity.linkName = name;
			LinkDeviceAddActivity.linkDesc = name;
			new WifiWaitThread().start();
		} else {
			handler.sendEmptyMessageDelayed(1, 1000);
		}
	}
}
