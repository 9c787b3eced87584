/*
 * Handles the speaker's reply to the join-network request that ConnectSpeakerFragment.connectAp
 * sends. On success it posts a status text naming the device's decoded ssid to the fragment's
 * uiHandler. It then posts a ConnectApRunnable to run 3000 ms later, which starts reconnect
 * polling. On failure it posts the connect-fail text and moves the setup activity to the
 * direct-link-failed step on the UI thread.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Message;

import com.skin.StringResources;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ByteUtils;
import com.wiimu.util.Logger;

class ConnectApCallback extends StringResponseHandler {
    final ConnectSpeakerFragment fragment;
    final WifiNetwork device;
    final String ssid;

    ConnectApCallback(ConnectSpeakerFragment fragment, WifiNetwork device, String ssid) {
        this.fragment = fragment;
        this.device = device;
        this.ssid = ssid;
    }

    @Override
    public void handleSuccessText(String result) {
        Logger.log("connectAp 设备连接路由器成功");
        Logger.log("通知app连接路由器");
        String from = ByteUtils.decode(device.ssid);
        String desc = String.format(StringResources.getString("adddevice_Switching_Wi_Fi_connection_to______"), from);
        Message message = Message.obtain();
        message.obj = desc;
        fragment.uiHandler.sendMessage(message);
        fragment.uiHandler.postDelayed(ConnectApRunnable.create(this, device, ssid), 3000);
    }

    @Override
    public void handleFailure(Throwable e) {
        Logger.log("connectAp 设备连接路由器失败");
        Message message = Message.obtain();
        message.obj = StringResources.getString("devicelist_connect_fail");
        fragment.uiHandler.sendMessage(message);
        // getActivity() returns null once the fragment is detached. The step change is then
        // skipped, but the failure text above has already been sent.
        if (fragment.getActivity() != null)
            fragment.getActivity().runOnUiThread(new ConnectFailRunnable(this));
    }
}
