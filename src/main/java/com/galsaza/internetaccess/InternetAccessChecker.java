/*
 * Checks whether the speaker reports internet access. A progress dialog is shown and a background
 * thread polls the device's status over its DLNA channel once per second for about six seconds.
 * The status callback records the last InternetAccess value, and after the timeout the thread
 * hides the dialog and reports true or false. Polling does not stop early, so a result always
 * arrives only after the full window.
 */
package com.galsaza.internetaccess;

import android.app.Activity;
import android.content.Context;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.callback.DlnaCallback;

import java.util.Map;

public class InternetAccessChecker {


    /**
     * The context is cast to Activity, so it must be one. The call returns at once, and the result
     * arrives later on the poller thread.
     */
    public static void checkInternetAccess(Context context, DeviceInfo deviceInfo, InternetAccessCallback callback) {
        WAApplication.instance.showProgressDialog((Activity) context, true, context.getString(R.string.pleasewait));
        InternetAccessPoller poller = new InternetAccessPoller(context, deviceInfo, callback);
        poller.start();
    }

    static class InternetAccessPoller extends Thread {

        Context context;
        InternetAccessCallback callback;
        private DeviceInfo device;
        private boolean running = true;
        private long startTime = 0;
        private long currentTime = 0;
        /**
         * The timeout and interval are in milliseconds. With a 6000 ms window and 1000 ms sleeps,
         * the loop polls about six times.
         */
        private long timeoutMs = 6000;
        private long intervalMs = 1000;
        /**
         * -1 means no status has reported the key yet. Each reply overwrites the value, so the
         * last reply received before the timeout decides.
         */
        private int internetAccess = -1;

        public InternetAccessPoller(Context ctx, DeviceInfo device, InternetAccessCallback callback) {
            this.context = ctx;
            this.device = device;
            this.callback = callback;
        }

        public void setInternetAccess(int internetAccess){
            this.internetAccess = internetAccess;
        }

        public int getInternetAccess(){
            return this.internetAccess;
        }

        /**
         * Runs for each status reply. Replies without InternetAccess, and failures, leave the
         * stored value unchanged.
         */
        DlnaCallback listener = new DlnaCallback() {
            @Override
            public void onSuccess(Map results) {
                if (results.containsKey("InternetAccess")) {
                    setInternetAccess(Integer.parseInt(results.get("InternetAccess").toString()));
                }
            }

            @Override
            public void onFailure(Throwable error) {

            }
        };


        @Override
        public void run() {
            // The thread was created without a Runnable, so this call does nothing.
            super.run();
            startTime = System.currentTimeMillis();

            while (running) {
                currentTime = System.currentTimeMillis();
                // The timeout is checked before sleeping. A reply that arrives after the final
                // poll but before the loop ends still counts.
                if (currentTime - startTime > timeoutMs) {
                    running = false;
                    break;
                }
                try {
                    sleep(intervalMs);
                } catch (InterruptedException e) {
                    // An interrupted sleep does not end polling, so the loop continues until the
                    // timeout.
                    e.printStackTrace();
                }

                pollDevice();
            }

            // The dialog is hidden and the callback runs on the poller thread, not on the thread
            // that called checkInternetAccess.
            WAApplication.instance.showProgressDialog((Activity) context, false, null);

            int access = getInternetAccess();
            // Both "no reply" (-1) and an explicit 0 count as no access. Any other integer counts
            // as access.
            if(access == -1 || access == 0) {
                if(callback!=null){
                    callback.onResult(false);
                }
            } else if(callback!=null){
                callback.onResult(true);
            }
        }

        private void pollDevice() {
            if (device != null) {
                DeviceChannel mDlnaDmr = ConnectionManager.getInstance().getChannel(device.uuid);
                if (mDlnaDmr != null) {
                    mDlnaDmr.requestStatus(listener);
                }
            }
        }
    }

}
