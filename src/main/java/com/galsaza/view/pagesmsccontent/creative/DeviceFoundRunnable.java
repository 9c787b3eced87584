/*
 * Runs on the UI thread one second after ReconnectTask finds the speaker again, and finishes the
 * setup flow. It calls showLoadingDialog with false. If the fragment still belongs to a
 * LinkDeviceAddActivity, it then passes the activity the network name and the found device and
 * cancels the polling timer. Finally it branches on WAApplication.instance.setupDevice, which
 * ReconnectTask sets to this same device just before posting the runnable.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.util.Log;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

final class DeviceFoundRunnable implements Runnable {
    private final ReconnectTask task;
    private final DeviceInfo device;
    private final String ssid;

    private DeviceFoundRunnable(ReconnectTask task, DeviceInfo device, String ssid) {
        this.task = task;
        this.device = device;
        this.ssid = ssid;
    }

    public static Runnable create(ReconnectTask task, DeviceInfo device, String ssid) {
        return new DeviceFoundRunnable(task, device, ssid);
    }

    @Override
    public void run() {
        Log.i("SETUP-UI", "FragEasySpeakerWirelesses device = " + device.name);
        WAApplication.instance.showLoadingDialog(task.fragment.getActivity(), false, null);
        // If the fragment has been detached in the meantime, only the dialog call above runs.
        if (task.fragment.getActivity() != null
                && task.fragment.getActivity() instanceof LinkDeviceAddActivity) {
            ((LinkDeviceAddActivity) task.fragment.getActivity()).setLinkName(ssid);
            ((LinkDeviceAddActivity) task.fragment.getActivity()).setDevice(device);
            task.fragment.timer.cancel();
            // For example, name "Speaker_A1" with ssid "Speaker_A1", or a name of only spaces,
            // takes the success step. Name "Kitchen" with ssid "Speaker_A1" refreshes the cache
            // and closes.
            DeviceInfo deviceInfo = WAApplication.instance.setupDevice;
            // A device whose name is blank or still its default name (the name of its own hotspot)
            // goes to the success step to be named. Otherwise the device cache is refreshed and
            // the activity is closed.
            if (deviceInfo.name.equals(deviceInfo.ssid) || deviceInfo.name.trim().length() == 0) {
                ((LinkDeviceAddActivity) task.fragment.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_SUCCESS, false);
            } else {
                DeviceCache.getInstance().refresh();
                task.fragment.getActivity().finish();
            }
        }
    }
}
