/*
 * Polls on the fragment's Timer thread until the phone is back on the speaker's network or a
 * 45-second window runs out. On timeout a run fails the setup: it cancels the timer, shows a toast
 * and switches to the failed step. When the phone is connected, it looks the speaker up by
 * deviceName and posts DeviceFoundRunnable. Otherwise it restarts the window and shows a reconnect
 * prompt.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.skin.StringResources;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {
    final ConnectSpeakerFragment fragment;
    final String ssid;
    final String deviceName;
    final String linkName;

    ReconnectTask(ConnectSpeakerFragment fragment, String ssid, String deviceName, String linkName) {
        this.fragment = fragment;
        this.ssid = ssid;
        this.deviceName = deviceName;
        this.linkName = linkName;
    }

    public void run() {
        long duration = System.currentTimeMillis() - fragment.connectStartTime;
        // The window restarts whenever the phone is off the network. This branch is therefore
        // reached only after every poll for over 45000 ms found the phone connected with no device
        // returned. For example, with the window reset at 0, polls at 3000 to 45000 ms that find
        // no device keep it running, and the poll at 48000 ms fails.
        if (duration > 45000) {
            // Finished trying. Failure.
            fragment.timer.cancel();
            WAApplication.instance.showLoadingDialog(fragment.getActivity(), false, null);
            WAApplication.instance.showToast(fragment.getActivity(), true, StringResources.getString("devicelist_connect_fail"));
            fragment.dismissLoading();
            ((LinkDeviceAddActivity) fragment.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_FAILED);
        } else {
            // Test if we are connected to the same SSID as the device.
            if (NetworkHelper.isConnectedTo(fragment.getActivity().getApplication(), ssid)) {
                // We are successfully connected again. Success.
                fragment.dismissLoading();

                DeviceInfo deviceInfo = DeviceManager2.getInstance().getDevice(deviceName);
                // A null lookup leaves the timer running, so the next poll tries again.
                if (deviceInfo != null) {
                    WAApplication.instance.setupDevice = deviceInfo;
                    // Another 1 second delay before continuing.
                    fragment.uiHandler.postDelayed(DeviceFoundRunnable.create(this, deviceInfo, linkName), 1000);
                }
            } else {
                // Not yet connected: restart the timeout and prompt the user to reconnect.
                fragment.connectStartTime = System.currentTimeMillis();
                // The prompt's placeholder is filled with the decoded network name the phone must
                // rejoin.
                String msg = String.format(StringResources.getString("adddevice_Please_reconnect____to_continue_configure_process"), ssid);
                fragment.showLoading(msg);
            }
        }
    }
}
