/*
 * Runs the last step of direct device setup. It spins a loading ring and sends the selected
 * network and the typed password to the device at its current IP. It then watches for the phone to
 * join that network and for the device to come online there. The connect request's success
 * callback starts a WifiStatusThread. That thread's polling switches the screen between a
 * connecting state and a hint state with Retry, and finally asks the hosting LinkDeviceAddActivity
 * for the success or failed step. The network, its display name and the password come from
 * LinkDeviceAddActivity, and the device comes from WAApplication.instance.currentDevice.
 * onDestroyView stops the thread through its running flag.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ThemeColors;

import com.views.view.CircleImageView;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.WifiNetwork;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;
import com.skin.StringResources;
import com.textutils.TextViewUtils;

public class DirectAlmostDoneFragment extends LinkStepFragment {
    private View rootView = null;
    private TextView connectingText;
    private TextView messageText;
    private TextView cancelButton;
    private TextView retryButton;
    CircleImageView loadingView;
    private Activity activity;
    /**
     * Resources are taken from the application object rather than the fragment, so they can be
     * read before the fragment is attached.
     */
    Resources resources = WAApplication.instance.getResources();
    /**
     * Bound to the main looper so that notifyConnectSuccess can switch steps on the UI thread when
     * it is called from the polling thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Holds at most one polling thread: it is created only in the connect success callback while
     * this is null, and cleared in onDestroyView.
     */
    WifiStatusThread statusThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is created again, but initViews still
        // runs each time, so each creation sends a new connect request.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_almost_done_android_o, null);
        }
        // Stored so the connect failure callback can reach runOnUiThread on a background thread.
        this.activity = getActivity();
        initViews();
        bindListeners();
        applyStyle();
        return rootView;
    }

    public void initViews() {
        this.connectingText = (TextView) rootView.findViewById(R.id.txt_connecting);
        this.messageText = (TextView) rootView.findViewById(R.id.txt_label1);
        this.messageText.setVisibility(View.INVISIBLE);
        this.cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        this.retryButton = (TextView) rootView.findViewById(R.id.tv_retry);
        this.loadingView = (CircleImageView) rootView.findViewById(R.id.anim_load);
        // Hiding both step buttons leaves Cancel, Retry and the system back as the only ways out
        // of this screen.
        setNextShown(rootView, false);
        setPrevShown(rootView, false);
        setTitleText(rootView, resources.getString(R.string.Almost_done).toUpperCase());
        TextViewUtils.setText(this.connectingText, new StringBuilder(String.valueOf(resources.getString(R.string.Connecting))).append("").toString(), 0);
        // The hint is built now but stays invisible until the poller reports that 15 seconds have
        // passed without the phone joining the network.
        setConnectHint();
        startConnect();
    }

    /**
     * Builds the hint that tells the user to join the network by hand, with the settings label
     * colored and clickable. The resource string is a format whose three arguments are the link
     * name, the settings label wrapped in an HTML font tag, and the network SSID, which is empty
     * when no network is selected. A second resource string is appended after it.
     */
    private void setConnectHint() {
        String theCode = ColorUtils.toHexString(ThemeColors.accentPrimary);
        String _msg = resources.getString(R.string.kitsound_can_not_find_your_speaker_please_go_to_your_wifi_setting);
        String speakerName = LinkDeviceAddActivity.linkName;
        String settingsLabel = resources.getString(R.string.kitousnd_wifi_settings).toString();
        String SSID = LinkDeviceAddActivity.selectedSpeaker == null ? "" : ByteUtils.decode(LinkDeviceAddActivity.selectedSpeaker.ssid);
        _msg = String.format(_msg, new Object[]{speakerName, "<font color=" + theCode + ">" + settingsLabel + "</font>", SSID}) + "" + resources.getString(R.string.kitsound_or_retry_if_your_have_given_an_incorrect_password);
        Spanned strHint = Html.fromHtml(_msg);
        // The span range is found by searching the plain text of the parsed HTML, since the font
        // tag is gone after parsing. For example, a label of length 13 found at offset 40 gives
        // the range 40 to 53.
        int indexStart = strHint.toString().indexOf(settingsLabel);
        int indexEnd = indexStart + settingsLabel.length();
        CharSequence strValue = strHint.toString();
        // The span is placed on a plain copy of the text, which drops the color from the font tag,
        // so updateDrawState below applies the accent color and underline again.
        SpannableString spannableString = new SpannableString(strValue);
        // The "Wi-Fi settings" part of the hint opens the system Wi-Fi settings
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.accentPrimary);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                DirectAlmostDoneFragment.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        }, indexStart, indexEnd, 33);
        this.messageText.setText(spannableString);
        // A highlight color of 0 is transparent, so tapping the link leaves no highlight box.
        this.messageText.setHighlightColor(0);
        // The movement method is what makes a TextView pass taps on to its ClickableSpans. Without
        // it the settings link would not respond.
        this.messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bindListeners() {
        // Cancel and Retry both return to the select-device step, where the user can rejoin the
        // device's own access point and start the step over.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DirectAlmostDoneFragment.this.getActivity() != null) {
                    ((LinkDeviceAddActivity) DirectAlmostDoneFragment.this.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_SELECT_DEVICE);
                }
            }
        });
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DirectAlmostDoneFragment.this.getActivity() != null) {
                    ((LinkDeviceAddActivity) DirectAlmostDoneFragment.this.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_SELECT_DEVICE);
                }
            }
        });
    }

    public void applyStyle() {
        applyTheme();
    }

    private void applyTheme() {
        if (this.connectingText != null) {
            this.connectingText.setTextColor(ThemeColors.headerText);
        }
        // Each button gets its own wrapped background; the tint list supplies the normal and
        // pressed colors from the theme.
        if (this.cancelButton != null && this.retryButton != null) {
            this.cancelButton.setTextColor(ThemeColors.selectedText);
            this.retryButton.setTextColor(ThemeColors.selectedText);
            Drawable buttonBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
            if (buttonBackground != null) {
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(buttonBackground, StringResources.createTint(ThemeColors.accentHighlight, ThemeColors.accentMuted));
                this.cancelButton.setBackground(buttonBackground);
                this.retryButton.setBackground(buttonBackground);
            }
        }
        setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
        setTitleColor(rootView, ThemeColors.surfaceText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The ring turns 10 degrees per step in the forward direction and has no border, while the
     * connect request is pending and while polling runs.
     */
    private void startConnect() {
        this.loadingView.setBorderColor(ThemeColors.accentPrimary);
        this.loadingView.setBorderWidth(0);
        this.loadingView.setStepAngle(10);
        this.loadingView.setRoatateReversal(false);
        this.loadingView.roatateStart();
        // The host activity must be a LinkDeviceAddActivity, and a network must already be
        // selected, because connectAp reads its ssid right away.
        connectAp(LinkDeviceAddActivity.selectedSpeaker, ((LinkDeviceAddActivity) getActivity()).passwordText);
    }

    /**
     * Sends the network and password to the device through DeviceWifiCommands. Failure switches to
     * the failed step on the UI thread. Success only starts polling, because the device then
     * leaves the phone's network and the result has to be watched from the phone's side.
     */
    private void connectAp(WifiNetwork apitem, String passWord) {
        Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  connectAp---" + " deviceName " + WAApplication.instance.currentDevice.name + ", apitemSSID = " + apitem.ssid);
        DeviceWifiCommands.connectAp(WAApplication.instance.currentDevice.ip, apitem, passWord, new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  ApcliConfigAction.connectAp onFailure");
                DirectAlmostDoneFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the activity check, so it is reset even when
                        // the fragment has already detached.
                        LinkDeviceAddActivity.isAlexaFlow = false;
                        if (DirectAlmostDoneFragment.this.getActivity() == null) {
                            return;
                        }
                        ((LinkDeviceAddActivity) DirectAlmostDoneFragment.this.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
                    }
                });
            }

            @Override
            public void handleSuccessText(String result) {
                Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  ApcliConfigAction.connectAp onSuccess");
                // The null check keeps a repeated success callback from starting a second poller.
                if (DirectAlmostDoneFragment.this.statusThread == null) {
                    DirectAlmostDoneFragment.this.statusThread = new WifiStatusThread();
                    DirectAlmostDoneFragment.this.statusThread.start();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O onDestroyView");
        // Clearing running lets the poller leave its loop after the current sleep. Dropping the
        // reference lets the next connect success start a fresh thread.
        if (this.statusThread != null) {
            this.statusThread.setRunning(false);
            this.statusThread = null;
        }
    }

    private void notifyConnectSuccess() {
        // The step change and the flag both go through the main-looper handler, because the caller
        // is the polling thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (DirectAlmostDoneFragment.this.getActivity() != null && (DirectAlmostDoneFragment.this.getActivity() instanceof LinkDeviceAddActivity)) {
                    // Set to true only on this success path; the connect failure path sets it to
                    // false.
                    LinkDeviceAddActivity.isAlexaFlow = true;
                    ((LinkDeviceAddActivity) DirectAlmostDoneFragment.this.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_SUCCESS);
                }
            }
        });
    }

    /**
     * True shows the connecting label and Cancel and hides the hint and Retry. False does the
     * opposite. The views are changed on the UI thread because the poller calls this method.
     * Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE, so hidden views keep their layout
     * space.
     */
    private void updateConnectingState(final boolean isConnectingState) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnectingState) {
                    DirectAlmostDoneFragment.this.messageText.setVisibility(4);
                    DirectAlmostDoneFragment.this.connectingText.setVisibility(0);
                    DirectAlmostDoneFragment.this.cancelButton.setVisibility(0);
                    DirectAlmostDoneFragment.this.retryButton.setVisibility(4);
                } else {
                    DirectAlmostDoneFragment.this.messageText.setVisibility(0);
                    DirectAlmostDoneFragment.this.connectingText.setVisibility(4);
                    DirectAlmostDoneFragment.this.cancelButton.setVisibility(4);
                    DirectAlmostDoneFragment.this.retryButton.setVisibility(0);
                }
            }
        });
    }

    /**
     * Polls the phone's Wi-Fi connection to the selected network until the
     * device comes online there or the wait times out.
     */
    class WifiStatusThread extends Thread {
        /**
         * Set to false from outside by onDestroyView, and from inside once the device is found
         * online.
         */
        private boolean running = true;

        WifiStatusThread() {
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            // With no selected network the thread ends at once, without showing any step.
            WifiNetwork ap = LinkDeviceAddActivity.selectedSpeaker;
            if (ap != null) {
                String SSID = ByteUtils.decode(ap.ssid);
                long currentTime = System.currentTimeMillis();
                // Stays -1 until the phone first joins the SSID, or until 15 seconds pass without
                // joining. From then, 60000 ms more ends in the failed step.
                long connecteTime = -1;
                while (this.running) {
                    // A detached fragment ends polling quietly, with no step change.
                    if (DirectAlmostDoneFragment.this.getActivity() == null) {
                        return;
                    }
                    // Example: the phone never joins. At about 15 s the hint appears and the clock
                    // starts, so the failed step follows at about 75 s. If the phone joins at 9 s
                    // but the device never appears, failure comes at about 69 s.
                    if (connecteTime > 0 && System.currentTimeMillis() - connecteTime > 60000) {
                        if (DirectAlmostDoneFragment.this.getActivity() != null) {
                            Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---    timeout 45s");
                            ((LinkDeviceAddActivity) DirectAlmostDoneFragment.this.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
                        }
                        return;
                    } else if (NetworkHelper.isConnectedTo(DirectAlmostDoneFragment.this.getActivity().getApplication(), SSID)) {
                        // Only the first successful check sets the clock, so later checks do not
                        // push the deadline back.
                        if (connecteTime < 0) {
                            connecteTime = System.currentTimeMillis();
                        }
                        Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---" + " has connected to " + SSID + "  pass " + ((System.currentTimeMillis() - connecteTime) + ""));
                        DirectAlmostDoneFragment.this.updateConnectingState(true);
                        DeviceInfo device = WAApplication.instance.currentDevice;
                        if (device != null) {
                            // The device is looked up by uuid because its IP changes once it moves
                            // off its own access point onto the home network.
                            DeviceInfo onlineDevice = DeviceManager2.getInstance().findByUuid(device.uuid);
                            if (onlineDevice != null) {
                                Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---" + " device online success: " + onlineDevice.ssid);
                                WAApplication.instance.currentDevice = onlineDevice;
                                if (DirectAlmostDoneFragment.this.getActivity() == null) {
                                    return;
                                }
                                ((LinkDeviceAddActivity) DirectAlmostDoneFragment.this.getActivity()).setDevice(onlineDevice);
                                // Stops the loop before the step switch is posted, so no further
                                // sleep or check follows.
                                this.running = false;
                                DirectAlmostDoneFragment.this.notifyConnectSuccess();
                            } else {
                                Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---" + " device not online, go on...");
                            }
                        } else {
                            continue;
                        }
                    } else {
                        Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---" + " not connected to " + SSID);
                        // Joining is given 15 seconds from the start of polling. After that each
                        // miss shows the hint with Retry in place of the connecting label.
                        if (System.currentTimeMillis() - currentTime > 15000) {
                            DirectAlmostDoneFragment.this.updateConnectingState(false);
                            if (connecteTime < 0) {
                                Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---" + " not connected to " + SSID + " 15s passed");
                                connecteTime = System.currentTimeMillis();
                            }
                        } else {
                            // Within the first 15 seconds a miss still counts as connecting.
                            DirectAlmostDoneFragment.this.updateConnectingState(true);
                        }
                    }
                    try {
                        // Checks are 3 seconds apart, so after onDestroyView the thread can run up
                        // to one more sleep before it stops.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i("DIRECT_LINK", " FragDirectAlmostDone_Android_O  WifiStatusThread---" + " finished");
            }
        }
    }
}
