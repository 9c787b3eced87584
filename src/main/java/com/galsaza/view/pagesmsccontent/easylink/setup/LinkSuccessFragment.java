/*
 * Waits for a freshly linked device to show up on the network, then shows a success or a failure
 * screen. onCreateView wires the views and starts a Timer that asks DeviceManager2 every 2 s for a
 * device whose uuid and ip match the values given through setDeviceUuid and setDeviceId. The timer
 * thread reports the outcome to messageHandler with what 0 (nothing found within 15 s) or 1
 * (connected), and the handler switches which view groups are visible. A matched DeviceInfo is
 * stored on the owning LinkDeviceAddActivity, where bindViews and onNext read it back to choose
 * between alias setup and returning to main.
 */
package com.galsaza.view.pagesmsccontent.easylink.setup;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galsaza.Creative.R;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.UpnpDeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LinkSuccessFragment extends LinkStepFragment {

    View rootView;
    FrameLayout successBox;
    private Button addAnotherButton;
    private Button notNowButton;
    private Button retryButton;
    private Button skipButton;
    private ImageView waitingImage;

    /**
     * Expected device ip, compared with DeviceInfo.ip on each poll. It must be set before the view
     * is created, because startDevicePolling captures the value present at that moment; only a
     * retry reads the field again.
     */
    private String deviceId = null;
    private String deviceUuid = null;
    /**
     * Holds the most recent polling timer. A retry replaces it, and onDestroyView cancels
     * whichever timer is stored here.
     */
    private Timer pollTimer;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached and reused if the fragment's view is created again. It is
        // inflated without a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_status_or_success, null);
        }

        prepareViews();
        bindViews();
        bindListeners();
        initState();
        bindStepButtons(rootView);

        // Polling starts after bindViews, because the state methods that the handler calls use
        // waitingImage and rootView.
        startDevicePolling(deviceId, deviceUuid);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops further ticks once the view is gone, so the handler no longer changes detached
        // views.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.onDestroyView();
    }

    private void startDevicePolling(final String deviceId, final String deviceUuid) {
        // Captured once per polling run, so a retry gets a fresh 15 s window.
        final long startTime = System.currentTimeMillis();

        final Timer timer = new Timer();
        pollTimer = timer;
        // Fixed-rate ticks run on the Timer's own background thread, the first at once and then
        // every 2000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                Log.i("ACME-UI", "linkDevice...");
                // The timeout is checked first on every tick. With ticks at 0, 2, …, 14 s, eight
                // lookups run, and the tick near 16 s passes 15000 ms and reports failure.
                if ((System.currentTimeMillis() - startTime) > (15 * 1000)) {
                    //UI: show link failed
                    timer.cancel();
                    // UI changes are posted to messageHandler rather than made here, because this
                    // code runs on the timer thread.
                    messageHandler.sendEmptyMessage(0);
                    return;
                }

                // If either value is missing, ticks skip the lookup until the timeout fires, so
                // the screen ends in the fail state.
                if (deviceId == null || deviceUuid == null) {
                    //do nothing
                    return;
                }

                String uuid = deviceUuid;
                // Builds the "uuid:"-prefixed lookup key: "abc" becomes "uuid:abc", while
                // "uuid:abc" is kept as it is.
                if (!deviceUuid.contains("uuid:")) {
                    uuid = "uuid:" + deviceUuid;
                }
                Log.i("ACME-UI", "devUUID: " + deviceUuid + " uuid: " + uuid);
                DeviceInfo deviceInfo = DeviceManager2.getInstance().getDeviceByUuid(uuid);

                // The uuid alone is not enough; the found device's ip must also equal the expected
                // id (the IP the link step reported).
                if (deviceInfo != null && deviceInfo.ip.equals(deviceId)) {
                    //UI: device is connected
                    timer.cancel();
                    // On a match the timer is cancelled, success is posted, and the device is
                    // stored on the activity if the fragment is still attached. There is no
                    // return, so the device refresh below still runs on this last tick.
                    messageHandler.sendEmptyMessage(1);
                    LinkDeviceAddActivity activity = (LinkDeviceAddActivity) getActivity();
                    if (activity != null) {
                        activity.setDevice(deviceInfo);
                    }
                }

                //request devices list
                DeviceManager2.getInstance().refreshDevices();
            }
        }, 0, 2000);
    }

    private void prepareViews() {
    }

    /**
     * Each of the three state methods shows exactly one of the wait, fail and success groups and
     * hides the others. The fail state shows the fail line together with the retry row.
     */
    private void showFailState() {
        AnimationDrawable waitingAnimation = (AnimationDrawable) waitingImage.getBackground();
        if (waitingAnimation != null && waitingAnimation.isRunning()) {
            waitingAnimation.stop();
        }
        rootView.findViewById(R.id.line_fail).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rl_retry).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.line_suc_hint).setVisibility(View.GONE);
        rootView.findViewById(R.id.line_add_another).setVisibility(View.GONE);
        rootView.findViewById(R.id.line_wait).setVisibility(View.GONE);
    }

    /**
     * The success state stops the waiting animation if it is running, then shows the hint and the
     * add-another row.
     */
    private void showSuccessState() {
        AnimationDrawable waitingAnimation = (AnimationDrawable) waitingImage.getBackground();
        if (waitingAnimation != null && waitingAnimation.isRunning()) {
            waitingAnimation.stop();
        }

        rootView.findViewById(R.id.line_fail).setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_retry).setVisibility(View.GONE);
        rootView.findViewById(R.id.line_suc_hint).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.line_add_another).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.line_wait).setVisibility(View.GONE);
    }

    /**
     * The waiting state restarts the animation only if it is not already running, then shows only
     * the wait line.
     */
    private void showWaitingState() {
        AnimationDrawable waitingAnimation = (AnimationDrawable) waitingImage.getBackground();
        if (waitingAnimation != null && !waitingAnimation.isRunning()) {
            waitingAnimation.start();
        }

        rootView.findViewById(R.id.line_fail).setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_retry).setVisibility(View.GONE);
        rootView.findViewById(R.id.line_suc_hint).setVisibility(View.GONE);
        rootView.findViewById(R.id.line_add_another).setVisibility(View.GONE);
        rootView.findViewById(R.id.line_wait).setVisibility(View.VISIBLE);
    }

    public void bindViews() {
        // Hides the shared step button bar, because this screen works through its own buttons.
        rootView.findViewById(R.id.easy_link_step_btm).setVisibility(View.GONE);
        successBox = (FrameLayout) rootView.findViewById(R.id.vezlink_success_box);

        DeviceInfo device = ((LinkDeviceAddActivity) getActivity()).getDevice();
        if (device != null) {
            // A blank alias, or one equal to the device name, labels the next button "continue";
            // onNext then opens alias setup. Any other alias gets "finish".
            if (device.alias.trim().length() == 0 || device.alias.equals(device.name)) {
                setNextText(rootView, getString(R.string.global_continue));
            } else {
                setNextText(rootView, getString(R.string.global_finish));
            }
        }

        setTitleText(rootView, getString(R.string.deviceaddflow_addsucess_001));
        waitingImage = (ImageView) rootView. findViewById(R.id.iv_wating);
        // The waiting image's background is expected to be an AnimationDrawable. It starts at once
        // because the screen opens in the waiting state.
        AnimationDrawable waitingAnimation = (AnimationDrawable) waitingImage.getBackground();
        if (waitingAnimation != null) {
            waitingAnimation.start();
        }

        addAnotherButton = (Button) rootView.findViewById(R.id.btn_add_another);
        notNowButton = (Button) rootView.findViewById(R.id.btn_not_now);
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        skipButton = (Button) rootView.findViewById(R.id.btn_skip);

        setPrevShown(rootView, false);
        setTitleVisible(rootView, false);
    }

    public void bindListeners() {
        if (addAnotherButton != null && notNowButton != null) {
            addAnotherButton.setOnClickListener(buttonClickListener);
            notNowButton.setOnClickListener(buttonClickListener);
            retryButton.setOnClickListener(buttonClickListener);
            skipButton.setOnClickListener(buttonClickListener);
        }
    }

    public void initState() {
    }

    @Override
    public void onPrev() {
        super.onPrev();
        // Back closes the whole add-device activity after the base handling.
        getActivity().finish();
    }

    @Override
    public void onNext() {
        super.onNext();

        // Applies the same alias rule as bindViews. Nothing happens when no device has been stored
        // yet.
        DeviceInfo device = ((LinkDeviceAddActivity) getActivity()).getDevice();
        if (device != null) {
            if (device.alias.trim().length() == 0 || device.alias.equals(device.name)) {
                // The device reaches AliasSettingActivity through its static deviceItem field,
                // which is set before the activity starts. The "fromWPS" extra travels with the
                // intent.
                AliasSettingActivity.deviceItem = new UpnpDeviceInfo("upnp", device);
                Intent it = new Intent(getActivity(), AliasSettingActivity.class);
                it.putExtra("fromWPS", "fromWPS");
                startActivity(it);
                getActivity().finish();
            } else {
                AppManager.getInstance().backToMain(getActivity());
            }
        }
    }

    /**
     * The handler is created on the thread that constructs the fragment, so handleMessage runs
     * there rather than on the timer thread. What 0 means timed out, 1 means connected, and any
     * other value is ignored.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:	//failed
                    showFailState();
                    break;
                case 1: //connected
                    showSuccessState();
                    break;
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (view == addAnotherButton) {
                // Add another starts a new LinkDeviceAddActivity and finishes this one, so the
                // flow begins again from its start.
                Intent it = new Intent(getActivity(), LinkDeviceAddActivity.class);
                startActivity(it);
                getActivity().finish();

            } else if (view == notNowButton){
                // Not now takes the same path as the next button.
                LinkSuccessFragment.this.onNext();

            } else if (view == retryButton){
                // Retry goes back to the waiting look and starts a new polling run with the
                // current deviceId and deviceUuid fields.
                showWaitingState();
                startDevicePolling(deviceId, deviceUuid);

            } else if (view == skipButton){
                getActivity().finish();

            }
        }
    };
}
