/*
 * onCreateView builds the view, and initViews ends by sending the connect request through
 * connectToSelectedDevice and connectAp. Progress text travels as Message objects to uiHandler,
 * which shows msg.obj in statusText, so callbacks on other threads can update the screen.
 * ConnectApCallback receives the reply and schedules startReconnectPolling, which records
 * connectStartTime and runs a ReconnectTask on timer every 3000 ms. The loading dialog is shown
 * and dismissed through runnables posted to uiHandler, and onDestroyView cancels timer.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.utils.WifiConfigManager;
import com.galsaza.view.dialog.LoadingDialog;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;
import com.wiimu.util.Logger;

import java.util.Timer;

/**
 * Asks the speaker to join the selected Wi-Fi network and waits for the phone to be back on it.
 */
public class ConnectSpeakerFragment extends LinkStepFragment {
    private View rootView = null;
    private Button prevButton = null;
    private TextView titleText = null;
    private Button nextButton = null;
    private NetworkHelper wifiConnector;
    private WifiNetwork selectedDevice;
    private String ssid = "";
    /**
     * Stays null until the speaker accepts the request and startReconnectPolling creates it.
     * ReconnectTask and DeviceFoundRunnable cancel it from their own threads.
     */
    Timer timer;
    LoadingDialog loadingDialog;
    /**
     * Start of the 45-second window that ReconnectTask checks. ReconnectTask moves it forward on
     * each poll that finds the phone off the network.
     */
    long connectStartTime;
    private TextView statusText;
    private ImageView iconView;

    /**
     * setSsid and setDevice must be called before the view is created, because initViews sends the
     * request with these values at once. ssid defaults to the empty string.
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * selectedDevice must not be null, since its ssid is decoded later by ConnectApCallback and
     * startReconnectPolling.
     */
    public void setDevice(WifiNetwork device) {
        this.selectedDevice = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.creative_connect_speaker, null);
        initViews();
        initData();
        initListeners();
        return rootView;
    }

	public void initViews() {
        prevButton = (Button) rootView.findViewById(R.id.veasy_link_prev);
        titleText = (TextView) rootView.findViewById(R.id.vtxt_title);
        nextButton = (Button) rootView.findViewById(R.id.veasy_link_next);
        statusText = (TextView) rootView.findViewById(R.id.vtxt);
        iconView = (ImageView) rootView.findViewById(R.id.vicon);

        setNextText(rootView, StringResources.getString("adddevice_Cancel"));
        titleText.setText(StringResources.getString("adddevice_Alternate_Way_to_Setup"));
        prevButton.setVisibility(Button.INVISIBLE);
        nextButton.setVisibility(Button.INVISIBLE);

        wifiConnector = new NetworkHelper(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        // Cancelling by touch and by back is switched off, which leaves dismissLoading to close
        // the dialog.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setGravity(Gravity.CENTER);

        // Start a rotating animation on the icon.
        iconView.setVisibility(View.VISIBLE);
        // The animation rotates from 360 to 0 degrees about the icon's own centre (0.5, 0.5), so
        // it turns counterclockwise. It makes one turn every 3000 ms, without end.
        RotateAnimation animation = new RotateAnimation(360, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(3000);
        iconView.startAnimation(animation);

        // The request goes out as soon as the views exist, so statusText and the dialog must
        // already be set up; this call has to stay last.
        connectToSelectedDevice();
	}

    public void initData() {
    }

    public void initListeners() {
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	private void connectToSelectedDevice() {
        connectDevice(selectedDevice, getActivity());
	}

	/**
	 * Asks the speaker being set up to join the selected network.
	 */
	private void connectDevice(WifiNetwork device, Activity activity) {
        connectAp(device, ssid);
	}

    /**
     * Shows a progress text, then asks the speaker at currentDevice.ip to join the network.
     * ConnectApCallback handles the reply.
     */
    private void connectAp(final WifiNetwork device, final String linkName) {
        Message message = Message.obtain();
        message.obj = StringResources.getString("adddevice_Setting____");
        uiHandler.sendMessage(message);
        Logger.log("通知设备连接路由器");
        // The request is sent to the ip of WAApplication.instance.currentDevice. ConnectApCallback
        // receives the result.
        DeviceWifiCommands.connectAp(WAApplication.instance.currentDevice.ip, device, linkName, new ConnectApCallback(this, device, linkName));
    }

    /**
     * deviceName receives the uuid that ConnectApRunnable reads. ReconnectTask later uses it to
     * find the speaker in DeviceManager2, and linkName is passed on to the activity once the
     * speaker is found.
     */
    void startReconnectPolling(final String deviceName, final WifiNetwork device, final String linkName) {
        final String ssid = ByteUtils.decode(device.ssid);
        WifiConfigManager manager = new WifiConfigManager(WAApplication.instance);
        connectStartTime = System.currentTimeMillis();
        timer = new Timer();
        // The first poll comes 3000 ms after scheduling, then one every 3000 ms on the Timer's own
        // thread. ReconnectTask therefore reaches the UI through uiHandler.
        timer.schedule(new ReconnectTask(this, ssid, deviceName, linkName), 3000, 3000);
    }

    final void dismissLoading() {
        uiHandler.post(DismissDialogRunnable.create(this));
    }

    void showLoading(String msg) {
        uiHandler.post(ShowLoadingRunnable.create(this, msg));
    }
    Runnable hideLoadingTask = HideLoadingRunnable.create(this);
    // Used to display messages from background threads.
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a String; any other object makes this cast throw.
            String text = (String) msg.obj;
            statusText.setText(text);
        }
    };

    /**
	 * 连接配置 链接 监听
	 */
    private NetworkHelper.ConnectListener connectListener = new NetworkHelper.ConnectListener() {
		
		@Override
		public void onFailed(DeviceInfo device) {
			((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_FAILED);
		}
		
		@Override
		public void onConnected(DeviceInfo device) {
			Log.i("####", "connectSelfHandler  connected: "+device.name);
			((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_FAILED);
		}
		
		@Override
		public void onRejected(DeviceInfo device) {
			Log.i("####", "connectSelfHandler  connectRejected");
			((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_FAILED);
		}
	};

    @Override
    public void onPause() {
        super.onPause();
        // The dismissal is posted, so it runs after onPause returns.
        dismissLoading();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // timer is null if the speaker never accepted the request. Cancelling it stops further
        // ReconnectTask runs once the view is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
