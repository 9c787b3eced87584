/*
 * Lets the user switch the current device's playback source between cloud, bluetooth, line-in and
 * TF card/USB. onCreateView reuses a cached root view, and initViews applies skin drawables and
 * hides options the device status does not support. onResume then highlights the active source
 * from the device's playStatus. A click sends the chosen mode through
 * DeviceApi.setPlayerSwitchMode and closes the host activity through AppManager. The TF card
 * option first asks PlaybackService for the USB status and switches only on a positive count.
 */
package com.galsaza.view.pagesmsccontent.globalactivity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.feature.FeatureChecker;
import com.galsaza.model.feature.FeatureFlags;
import com.galsaza.service.PlaybackService;

public class SourceSelectFragment extends BaseFragment {
    /**
     * Cached across onCreateView calls, so the layout is inflated only once per fragment instance.
     */
    private View rootView = null;
    private ImageView cloudPlayView = null;
    private ImageView bluetoothView = null;
    private ImageView lineInView = null;
    private ImageView tfCardView = null;

    private PlayStatus deviceSources = null;
    /**
     * Created with the fragment, so runnables posted to it run on the main thread's looper and can
     * update views.
     */
    private Handler handler = new Handler();
    private TextView closeView = null;
    /**
     * Click events
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            DeviceInfo currentDevice = WAApplication.instance.currentDevice;
            if (v == cloudPlayView) {
                DeviceApi.setPlayerSwitchMode(currentDevice, "wifi");
                AppManager.getInstance().finishActivity(getActivity());
            } else if (v == bluetoothView) {
                DeviceApi.setPlayerSwitchMode(currentDevice, "bluetooth");
                AppManager.getInstance().finishActivity(getActivity());
                sendReloadBroadcast();
            } else if (v == lineInView) {
                DeviceApi.setPlayerSwitchMode(currentDevice, "line-in");
                AppManager.getInstance().finishActivity(getActivity());
                sendReloadBroadcast();
            } else if (v == tfCardView) {
                // The switch waits for the asynchronous USB status check, while the reload
                // broadcast is scheduled straight away whatever that check returns.
                checkTfCard();
                sendReloadBroadcast();
            } else if (v == closeView) {
                AppManager.getInstance().finishActivity(getActivity());
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Inflated with no parent, so the container's layout parameters are not applied to the
            // root view.
            rootView = inflater.inflate(R.layout.frag_audioplaymode_home, null);
        } else {
            // A cached view still attached to an earlier parent is detached first, because a view
            // can belong to only one parent when the fragment manager adds it again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // These run on every onCreateView call, including for the cached view, so drawables,
        // listeners and option visibility are reapplied each time.
        initViews();
        bindListeners();
        initData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            // The read of playStatus is posted to run after the current main-thread message, so it
            // sees the device state at that later moment.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deviceSources = WAApplication.instance.currentDevice.playStatus;
                    // The checks run in order: bluetooth, then USB/udisk, then line-in, with cloud
                    // as the fallback. Only the first match gets its selected drawable. For
                    // example, a play medium of "UDISK" highlights the TF card view and leaves the
                    // other three with the drawables set in initViews.
                    if (deviceSources.getPlayMedium().contains("BLUETOOTH")
                            || deviceSources.getQueueName().contains("BLUETOOTH")) {
                        Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "global_audioplay_bluetoothplay_selected");
                        if (drawable != null) {
                            bluetoothView.setBackgroundDrawable(drawable);
                        }
                    } else if (deviceSources.getPlayMedium().contains("EXTERNAL_USB")
                            || deviceSources.getPlayMedium().contains("UDISK")
                            || deviceSources.getQueueName().contains("USBDiskQueue")) {
                        Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "global_audioplay_tfcardplay_selected");
                        if (drawable != null) {
                            tfCardView.setBackgroundDrawable(drawable);
                        }
                    } else if (deviceSources.getPlayMedium().contains("LINE-IN")
                            || deviceSources.getPlayMedium().contains("LINE-IN")) {
                        Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "global_audioplay_output_selected");
                        if (drawable != null) {
                            lineInView.setBackgroundDrawable(drawable);
                        }
                    } else {
                        Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "global_audioplay_cloudplay_selected");
                        if (drawable != null) {
                            cloudPlayView.setBackgroundDrawable(drawable);
                        }
                    }
                }
            });
        }
    }

    public void initViews() {
        cloudPlayView = (ImageView) rootView.findViewById(R.id.vimg_cloudplay);
        bluetoothView = (ImageView) rootView.findViewById(R.id.vimg_blueplay);
        lineInView = (ImageView) rootView.findViewById(R.id.vimg_linein);
        tfCardView = (ImageView) rootView.findViewById(R.id.vimg_tfcardplay);
        closeView = (TextView) rootView.findViewById(R.id.txt_dev_close);

        // Skin drawables are looked up by name and applied only when found; a null result keeps
        // the background from the layout.
        Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "select_btn_cloudplay");
        if (drawable != null) {
            cloudPlayView.setBackgroundDrawable(drawable);
        }

        drawable = StringResources.getDrawable(WAApplication.instance, 0, "select_btn_bluetoothplay");
        if (drawable != null) {
            bluetoothView.setBackgroundDrawable(drawable);
        }

        drawable = StringResources.getDrawable(WAApplication.instance, 0, "select_btn_linein");
        if (drawable != null) {
            lineInView.setBackgroundDrawable(drawable);
        }

        drawable = StringResources.getDrawable(WAApplication.instance, 0, "select_btn_tfcardplay");
        if (drawable != null) {
            tfCardView.setBackgroundDrawable(drawable);
        }
        drawable = StringResources.getDrawable(WAApplication.instance, 0, "global_backgound");
        if (drawable != null) {
            rootView.setBackgroundDrawable(drawable);
        }
        drawable = StringResources.getDrawable(WAApplication.instance, 0, "global_logo");
        if (drawable != null) {
            rootView.findViewById(R.id.txt_dev_title).setBackgroundDrawable(drawable);
        }
        drawable = StringResources.getDrawable(WAApplication.instance, 0, "select_btn_close");
        if (drawable != null) {
            closeView.setBackgroundDrawable(drawable);
        }

        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null && deviceInfo.status != null) {
            int multiroom = deviceInfo.status.multiroom;
            int external_usb = deviceInfo.status.externalUsb;
            int internal_usb = deviceInfo.status.internalUsb;
            // Feature flags are built from the USB and multiroom counts. Feature 1 gates the
            // line-in box and feature 2 gates the bluetooth box. A null or empty tfCard string
            // hides the TF card box. INVISIBLE keeps each hidden box's space, so the remaining
            // options do not shift.
            FeatureFlags features = new FeatureFlags(internal_usb, external_usb, multiroom);
            // Hide some features based on the current device's status
            if (!FeatureChecker.hasFeature(features, 1))
                rootView.findViewById(R.id.vlinein).setVisibility(View.INVISIBLE);
            if (!FeatureChecker.hasFeature(features, 2))
                rootView.findViewById(R.id.vbluebox).setVisibility(View.INVISIBLE);
            if (TextUtils.isEmpty(deviceInfo.status.tfCard))
                rootView.findViewById(R.id.vtfcardbox).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bind all controls on the page
     */
    public void bindListeners() {
        // All five controls share one listener, which tells them apart by view identity.
        cloudPlayView.setOnClickListener(clickListener);
        bluetoothView.setOnClickListener(clickListener);
        lineInView.setOnClickListener(clickListener);
        tfCardView.setOnClickListener(clickListener);
        closeView.setOnClickListener(clickListener);
    }

    /**
     * Sends a delayed broadcast asking for a data reload
     */
    private void sendReloadBroadcast() {
        // A new handler on the calling thread posts the broadcast 3500 ms later. Receivers
        // registered for this action string get it about 3.5 s after the click, even though the
        // activity has already been finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("right reload data");
                WAApplication.instance.sendBroadcast(intent);
            }
        }, 3500);
    }

    /**
     * 检测TF卡Usb状态
     */
    private void checkTfCard() {
        // The status arrives as a colon-separated string, and only the first field decides the
        // outcome.
        PlaybackService.queryUsbStatus(new PlaybackService.UsbStatusCallback() {
            @Override
            public void onSuccess(final String usbStatus) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String[] usbInfo = "0:0".split(":");
                            usbInfo = usbStatus.split(":");

                            // Stops if getActivity() returns null, since both outcomes below pass it on.
                            if (getActivity() == null) {
                                return;
                            }
                            // Only a non-empty, non-zero first field that is also positive
                            // switches to udisk and closes the page; for example "2:0" switches.
                            // An empty field or "0", as in "0:1", shows the TF card message. A
                            // negative first field passes the outer test but fails the inner one,
                            // so neither action runs.
                            if (usbInfo[0] != null && usbInfo[0].trim().length() > 0 && Integer.parseInt(usbInfo[0]) != 0) {
                                if (Integer.parseInt(usbInfo[0]) > 0) {
                                    DeviceInfo currentDevice = WAApplication.instance.currentDevice;
                                    if (currentDevice != null) {
                                        // The switch and the close happen only when a current
                                        // device is set; otherwise the tap does nothing visible.
                                        DeviceApi.setPlayerSwitchMode(currentDevice, "udisk");
                                        AppManager.getInstance().finishActivity(getActivity());
                                    }
                                }
                            } else {
                                String title = WAApplication.instance.getResources().getString(R.string.global_audioplay_tfcard);
                                WAApplication.instance.showMessage(getActivity(), true, title);
                            }

                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed query shows the same TF card message as a zero count.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String title = WAApplication.instance.getResources().getString(R.string.global_audioplay_tfcard);
                        WAApplication.instance.showMessage(getActivity(), true, title);

                    }
                });
            }
        });
    }

    public void initData() {
    }
}
