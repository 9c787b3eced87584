/*
 * Shows a "searching" screen in the device-add flow. It animates a hint with cycling dots and runs
 * a background thread that checks once a second how many devices the device manager holds. The
 * thread hands each count to postSearchResult, which posts to the main-thread handler. That
 * handler updates the result text, hides the add controls, and finishes the activity after a few
 * polls that find devices. A broadcast receiver lives from onCreate to onDestroy and switches
 * between the connected and disconnected layouts. The poll thread runs from onResume to onPause,
 * and the dot animation runs from onStart to onStop.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.custom_view.Radar;
import com.galsaza.view.pagesmsccontent.FeedbackActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import java.util.concurrent.atomic.AtomicInteger;

import app.core.AppConfig;
import app.core.ThemeColors;

public class DeviceSearchFragment extends LinkStepFragment {
    private View rootView = null;
    private TextView searchHintText = null;
    TextView deviceStatusText = null;
    Button addDeviceButton = null;
    TextView resultsText;
    Radar radar;
    private Button wifiSettingButton;
    private TextView varoHintText;
    /**
     * Poll thread for the current resumed period. It is set in onResume and cleared in onPause,
     * and postSearchResult checks it for null to tell whether polling is still live.
     */
    SearchPollThread searchThread;
    private Typeface bookTypeface;
    private Typeface boldTypeface;
    /**
     * Base hint text captured in initViews. The dot handler appends dots to it, so it must be set
     * before onStart sends the first message.
     */
    private String searchHintString = null;
    /**
     * Number of dot frames; the handler's counter wraps back to 0 when it reaches this value.
     */
    private static int MAX_DOTS = 6;

    @SuppressLint("HandlerLeak")
    private Handler dotsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what is the frame index 0 to 5, and frame n shows n+1 dots after the base text.
            int dotCount = msg.what;
            String prefix = searchHintString;

            switch (dotCount) {
                case 0:
                    searchHintText.setText(prefix + " .");
                    break;
                case 1:
                    searchHintText.setText(prefix + " ..");
                    break;
                case 2:
                    searchHintText.setText(prefix + " ...");
                    break;
                case 3:
                    searchHintText.setText(prefix + " ....");
                    break;
                case 4:
                    searchHintText.setText(prefix + " .....");
                    break;
                case 5:
                    searchHintText.setText(prefix + " ......");
                    break;
                default:
                    break;
            }

            // Example: after index 5 the counter becomes 6, which equals MAX_DOTS, so it wraps to
            // 0 and the next frame shows one dot again.
            dotCount++;
            dotCount = (dotCount >= MAX_DOTS) ? 0 : dotCount;
            // The handler re-sends itself every 500 ms, so one initial message keeps the animation
            // going until onStop removes all messages.
            this.sendEmptyMessageDelayed(dotCount, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Book.ttf");
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.ttf");

        // Registered here, not in onResume, so the receiver keeps updating the layout while the
        // fragment is paused; unregisterWifiReceiver in onDestroy is its pair.
        registerWifiReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, but initViews, setListeners and
        // setupView still run every time and re-bind fields and listeners to the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_add_new,
                    null);
        }
        initViews();
        setListeners();
        setupView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start search poll thread
        if (searchThread == null) {
            searchThread = new SearchPollThread();
            searchThread.start();
        }

        // Update button states
        if (WifiUtils.isWifiDisconnected()) {
            setConnectedState(false);
            wifiSettingButton.setVisibility(View.VISIBLE);
            setTipVisibility(View.VISIBLE);
        } else {
            setConnectedState(false);
        }

        // Refreshes the status line with the current network name, which may have changed while
        // the fragment was paused.
        WifiInfo wifiInfo = WifiUtils.getConnectionInfo();
        if (wifiInfo != null) {
            String ssid = WAApplication.formatSsid(wifiInfo.getSSID());

            String deviceStatus = String.format(StringResources.getString("adddevice_This_mobile_device_is_connected_to____"), ssid)
                    + StringResources.getString("adddevice_Your_speaker_needs_to_be_powered_on_and_connected_to_the_same_network_");
            deviceStatusText.setText(deviceStatus);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchThread != null) {
            // stopPolling only clears a flag, so the thread ends after its current one-second
            // iteration. A result it posts meanwhile finds searchThread null and only updates the
            // result text.
            searchThread.stopPolling();
            searchThread = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Seeds the dot loop at index 0; the handler then keeps re-posting itself.
        dotsHandler.sendEmptyMessage(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dotsHandler != null) {
            // Passing null removes every pending message and runnable, which covers the dot frames
            // and any search results still queued by the poll thread.
            dotsHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterWifiReceiver();
    }

    public void initViews() {
        searchHintText = (TextView) rootView.findViewById(R.id.txt_search_hint);
        deviceStatusText = (TextView) rootView.findViewById(R.id.txt_hint_dev_status);
        deviceStatusText.setVisibility(View.VISIBLE);
        addDeviceButton = (Button) rootView.findViewById(R.id.btn_dev_add);

        resultsText = (TextView) rootView.findViewById(R.id.txt_search_results);
        wifiSettingButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
        varoHintText = (TextView)rootView.findViewById(R.id.tv_varo_wifi_hint);
        // The hint text is read back into searchHintString, which the dot handler uses as its
        // prefix.
        searchHintText.setText(StringResources.getString("adddevice_Searching_for_M_ZO_Wireless_Hi_Fi_System"));
        searchHintString = searchHintText.getText().toString();
        radar = (Radar) rootView.findViewById(R.id.radar);
        String ssid = "";
        WifiInfo wifiInfo = WifiUtils.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        // When getSSID yields null, the status line and the feedback link are not set up.
        if(ssid != null){
            ssid = WAApplication.formatSsid(ssid);
            String deviceStatus = String.format(StringResources.getString("adddevice_This_mobile_device_is_connected_to____"), ssid)
                    + StringResources.getString("adddevice_Your_speaker_needs_to_be_powered_on_and_connected_to_the_same_network_");
            deviceStatusText.setText(deviceStatus);

            if(varoHintText != null) {
                // Wraps the feedback phrase in a font tag so it is tinted, then appends it to the
                // problem text.
                String s = String.format("%s%s", StringResources.getString("adddevice_Experiencing_any_problems__"), "<font color=" + "#10E3BC" + ">" + StringResources.getString("adddevice_Give_us_your_feedback___") + "</font>");

                varoHintText.setText(Html.fromHtml(s));

                // Offset of the feedback phrase in the rendered plain text. The clickable span
                // runs from there to the end of the string.
                int start = varoHintText.getText().toString().indexOf(StringResources.getString("adddevice_Give_us_your_feedback___"));
                // Rebuilding from plain text drops the HTML colour, so updateDrawState re-applies
                // the theme accent tint and removes the underline.
                SpannableString spannableString = new SpannableString(varoHintText.getText().toString());

                ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.accentTint);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    openFeedback();
                }
                };
                spannableString.setSpan(clickableSpan, start , spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                varoHintText.setText(spannableString);
                // The transparent highlight avoids a coloured box on tap, and LinkMovementMethod
                // is what makes the span receive clicks.
                varoHintText.setHighlightColor(Color.TRANSPARENT);
                varoHintText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        onViewsReady();
    }

    private void openFeedback() {
        if(getActivity() != null){
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            getActivity().startActivity(intent);
        }
    }

    public void setListeners() {
        bindStepButtons(rootView);
        // Add button
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_DEVICE_LIST);
            }
        });

        // Wifi button
        wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

    }

    public void setupView() {
        applyStyle();
    }

    /**
     * Retrieve device count from device manager
     *
     * @return number of devices
     */
    private int getDeviceCount() {
        // Called on the poll thread. It returns the size of the list held by the DeviceManager2
        // singleton.
        return DeviceManager2.getInstance().getDevices().size();
    }

    /**
     * Post search result to screen
     *
     * @param count  number of devices found so far
     * @param finish whether the search has ended
     */
    private void postSearchResult(final int count, final boolean finish) {
        // Runs on the poll thread. Posting to dotsHandler moves all view work onto the handler's
        // thread, and count and finish are final so the runnable can capture them.
        dotsHandler.post(new Runnable() {
            @Override
            public void run() {
                if (count > 0) {

                    String format = WAApplication.instance.getResources().getString(R.string.deviceaddflow_search_003);
                    // Singular form: when count is 1 and the format ends in "devices", the
                    // trailing "s" is dropped. For example, "%d devices" becomes "%d device" and
                    // renders as "1 device".
                    if (format.toLowerCase().endsWith("devices") && count == 1 && format.endsWith("s")) {
                        format = format.substring(0, format.length() - 1);
                    }

                    resultsText.setText(String.format(format, count));
                    resultsText.setVisibility(View.VISIBLE);

                    // A null thread means the fragment paused after this result was queued. Then
                    // only the text is shown and no exit decision is made.
                    if (searchThread != null) {
                        // Update radar
                        if (radar != null) {
                            radar.setCountOfDevices(DeviceManager2.getInstance()
                                    .getDevices());
                        }
                        addDeviceButton.setVisibility(View.INVISIBLE);
                        deviceStatusText.setVisibility(View.INVISIBLE);
                        setTipVisibility(View.GONE);
                        // Exit after a few results
                        if (searchThread.isWaitElapsed()) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }

                    // A timed-out search that found devices finishes at once, without waiting on
                    // the counter.
                    if (finish && getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    if (searchThread != null) {
                        // Each empty result with a live thread increments the retry counter. From
                        // the sixth such result on, roughly six seconds of empty polling, the add
                        // controls are shown.
                        if (searchThread.isMaxCountReached()) {
                            resultsText.setText("");
                            resultsText.setVisibility(View.INVISIBLE);
                            setConnectedState(true);
                        }
                    } else {
                        resultsText.setText("");
                        resultsText.setVisibility(View.INVISIBLE);
                    }

                    // A timed-out search with no devices also shows the add controls.
                    if(finish){
                        setConnectedState(true);
                    }
                }
            }
        });
    }

    /**
     * Sets the screen state given whether we are connected or not
     *
     * @param connected whether the add-device controls are shown
     */
    private void setConnectedState(boolean connected) {
        // Does nothing until initViews has bound all three views, because the receiver registered
        // in onCreate can fire before the view exists.
        if (addDeviceButton != null && deviceStatusText != null && wifiSettingButton != null) {
            if (connected) {
                setTipVisibility(View.VISIBLE);
                addDeviceButton.setVisibility(View.VISIBLE);
                deviceStatusText.setVisibility(View.VISIBLE);
            } else {
                setTipVisibility(View.GONE);
                addDeviceButton.setVisibility(View.INVISIBLE);
                deviceStatusText.setVisibility(View.INVISIBLE);
            }
            // The settings button is hidden in both states. Callers that want it shown make it
            // visible after this call.
            wifiSettingButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The feedback hint is visible only when AppConfig.feedbackHintEnabled is set. When the flag
     * is off, the hint stays INVISIBLE, keeping its space whatever the caller asks.
     */
    private void setTipVisibility(int visibility){
        if (varoHintText!=null) {
            if(!AppConfig.feedbackHintEnabled){
                varoHintText.setVisibility(View.INVISIBLE);
            }else{
                varoHintText.setVisibility(visibility);
            }
        }
    }
    /**
     * Prevents a second registration in registerWifiReceiver.
     */
    private boolean receiverRegistered = false;
    private void registerWifiReceiver(){
        if (!receiverRegistered) {
            IntentFilter i = new IntentFilter();
            // The two custom action strings must match the comparisons in onReceive character for
            // character. Network-state and connectivity broadcasts also reach onReceive, but they
            // match no branch there.
            i.addAction("wifi  connected");
            i.addAction("wifi disconnected");
            i.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            i.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(wifiReceiver, i);
            receiverRegistered = true;
        }
    }

    private void unregisterWifiReceiver(){
        if (receiverRegistered) {
            getActivity().unregisterReceiver(wifiReceiver);
        }
    }

    private void onViewsReady() {}

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wifi  connected")) {
                setConnectedState(true);
            } else if (action.equals("wifi disconnected")) {
                setConnectedState(false);
                if (wifiSettingButton != null) {
                    wifiSettingButton.setVisibility(View.VISIBLE);
                    setTipVisibility(View.VISIBLE);
                }
            }

            // Only the disabled state acts here: the host is told to show the no-Wi-Fi step, and
            // every other state is ignored.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_NOWIFI);
                        break;
                }
            }
        }

    };

    /**
     * Background loop that runs pollWifiAndDevices once. Its counters belong to the instance, so
     * each new thread starts them at zero.
     */
    class SearchPollThread extends Thread {
        private volatile boolean running = true;
        private long lastWifiConnectedTime = 0;
        /**
         * Connected time after which the loop posts a final result and ends. It is measured from
         * lastWifiConnectedTime, so with Long.MAX_VALUE the elapsed-time check in the loop does
         * not fire.
         */
        private long timeoutMillis = Long.MAX_VALUE;
        private long lastCheckTime = 0;
        /**
         * The two counters are incremented only by the runnables that postSearchResult posts.
         */
        private AtomicInteger waitCounter = new AtomicInteger(0);
        private AtomicInteger retryCounter = new AtomicInteger(0);

        public void stopPolling() {
            running = false;
        }

        public boolean isWaitElapsed() {
            // getAndAdd returns the old value, so successive calls return false, false, true, true
            // and so on.
            int count = waitCounter.getAndAdd(1);
            return count >= 2;
        }

        public boolean isMaxCountReached() {

            // Old values 0 to 4 return false, so the sixth call is the first to return true.
            return retryCounter.getAndAdd(1) >= 5;
        }

        @Override
        public void run() {
            super.run();
            pollWifiAndDevices();
        }

        private void pollWifiAndDevices() {
            lastWifiConnectedTime = System.currentTimeMillis();
            while (true) {
                try {
                    // Each iteration sleeps first, so the first result arrives about a second
                    // after start. An interrupt is only logged and the loop continues.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (WifiUtils.isWifiDisconnected()) {
                    // While Wi-Fi is down, the reference time keeps moving and nothing is posted,
                    // so only continuous connected time counts toward the timeout.
                    lastWifiConnectedTime = System.currentTimeMillis();
                } else {
                    // Check for timeout
                    lastCheckTime = System.currentTimeMillis();
                    if (lastCheckTime - lastWifiConnectedTime >= timeoutMillis) {
                        int count = getDeviceCount();
                        postSearchResult(count, true);
                        running = false;
                        break;
                    } else {
                        // check how many devices we found so far
                        int count = getDeviceCount();
                        if (count > 0) {
                            postSearchResult(count, false);
                        } else {
                            // Zero is posted too, so the runnable can count empty polls toward
                            // isMaxCountReached.
                            postSearchResult(0, false);
                        }
                    }
                }

                // The flag is checked after posting, so a stop that arrives during the sleep still
                // allows one more poll.
                if (!running) {
                    break;
                }
            }
        }
    }

    public void applyStyle() {
        if (rootView != null) {
            rootView.setBackgroundColor(getResources().getColor(R.color.color_17171A));
            // The radar is hidden and the Wi-Fi icon spins in its place.
            radar.setVisibility(View.GONE);
            addDeviceButton.setBackgroundColor(getResources().getColor(R.color.color_00ACC1));
            resultsText.setTextColor(getResources().getColor(R.color.white));
            ImageView wifiImg = (ImageView) rootView.findViewById(R.id.vimg_wifi_icon);
            wifiImg.setVisibility(View.VISIBLE);
            // Rotates from 360 to 0 degrees around the image centre, so it turns counter-clockwise
            // once every 3 seconds at constant speed, without end.
            RotateAnimation anim = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator interpolator = new LinearInterpolator();
            anim.setInterpolator(interpolator);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(3000);
            wifiImg.startAnimation(anim);

            // Re-anchors the hint below the icon. The cast requires the hint's parent to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchHintText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.vimg_wifi_icon);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            searchHintText.setLayoutParams(layoutParams);
            searchHintText.setGravity(Gravity.CENTER);
            if (deviceStatusText != null) {
                deviceStatusText.setGravity(Gravity.CENTER);
            }
            wifiSettingButton.setBackgroundColor(getResources().getColor(R.color.color_00ACC1));
        }

    }

}
