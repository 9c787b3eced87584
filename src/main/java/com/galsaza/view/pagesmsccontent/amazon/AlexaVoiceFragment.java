/*
 * Runs a push-to-talk voice screen for one Alexa speaker, plus sign-out, settings and back
 * navigation. Holding a button layout opens a session through the shared ClientManager. Once a
 * device reports free, a start word is sent and the shared IntercomRecorder starts. Releasing,
 * cancelling or the 30-second ListenCountDownTimer ends the session with an end or drop word. The
 * touch listener, timer and main-looper Handler share the recording, idle, hasRecorded and
 * sendType flags; the Handler draws the volume wave and status text. Callers set deviceItem,
 * backText and the mode setters before onCreateView, because initViews reads them then.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.VolumeWaveView;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pageintercomview.ClientManager;
import com.galsaza.view.pageintercomview.ConnectionListener;
import com.galsaza.view.pageintercomview.IntercomRecorder;
import com.galsaza.view.pageintercomview.SocketClient;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.RUDY_ViewPagerCompat;
import com.galsaza.view.pagesmsccontent.dialog.DialogHelper;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class AlexaVoiceFragment extends Fragment {
    private Button btnNext;
    private Button btnPrev;
    RelativeLayout btnLayout1;
    RelativeLayout btnLayout2;
    private View rootView = null;
    private TextView deviceNameView = null;
    private TextView hintView = null;
    /**
     * Source of the device name, IP and uuid. When null, the device list stays empty, so presses
     * only show the no-active-box toast, and sign-out and settings do nothing.
     */
    private AlexaPageParams deviceItem = null;
    /**
     * When true, back only finishes a LinkDeviceAddActivity host, and the flag is handed on to the
     * ready-info fragment after sign-out.
     */
    private boolean fromEasyLink = false;
    /**
     * Label for btnNext, applied once in initViews, so setBackText only shows if called before the
     * view is created.
     */
    private String backText = StringResources.getString("alexa_Back");
    /**
     * Chooses back behaviour in handleBackClick: 1 navigates back, 2 exits the page or finishes
     * the activity, 0 pops the back stack; any other value does nothing.
     */
    private int pageType = 1;
    private ImageView micIcon = null;
    private Button alexaSettingBtn = null;
    private TextView statusText = null;
    /**
     * Built by setupDeviceList with at most one selected SocketClient; status strings are written
     * by updateDeviceStatus and emptied on release.
     */
    private List<SocketClient> deviceList = null;

    public void setDeviceItem(AlexaPageParams d) {
        this.deviceItem = d;
    }

    public void setFromEasyLink(boolean v) {
        this.fromEasyLink = v;
    }

    public boolean isFromEasyLink() {
        return this.fromEasyLink;
    }

    public void setBackText(String t) {
        this.backText = t;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime microphone permission only exists from API 23; request code 2 is the value
        // checked in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            Log.i("AMAZON_ALEXA", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
            if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.i("AMAZON_ALEXA", "!= PackageManager.PERMISSION_GRANTED");
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            } else Log.i("AMAZON_ALEXA", "== PackageManager.PERMISSION_GRANTED");
        } else Log.i("AMAZON_ALEXA", "Build.VERSION.SDK_INT < Build.VERSION_CODES.M");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("AMAZON_ALEXA", "onRequestPermissionsResult " + requestCode);
        // Only request code 2 is handled, and the outcome is only logged; no flag or view changes
        // here.
        if (requestCode == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) Log.i("AMAZON_ALEXA", "Permission Granted ");
            else Log.i("AMAZON_ALEXA", "Permission Denied ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews must run before setListeners, which binds to the views it finds, and
        // refreshTheme comes last so it styles views that already exist.
        rootView = inflater.inflate(R.layout.frag_amazon_voice, null);
        initViews();
        setListeners();

        refreshTheme();
        return rootView;
    }

    public void setPageType(int type) {
        this.pageType = type;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    VolumeWaveView volumeWave;
    private ImageView btn1IconFirst;
    private ImageView btn1IconSecond;
    private ImageView btn2IconFirst;
    private ImageView btn2IconSecond;

    /**
     * Assigns resources before any other use of it, and builds the device list and shared intercom
     * objects, so both exist by the first touch.
     */
    public void initViews() {
        resources = WAApplication.instance.getResources();
        btnNext = (Button) rootView.findViewById(R.id.vbtn_next);
        btnPrev = (Button) rootView.findViewById(R.id.vbtn_prev);
        deviceNameView = (TextView) rootView.findViewById(R.id.device_name);
        hintView = (TextView) rootView.findViewById(R.id.vtxt2);
        alexaSettingBtn = (Button) rootView.findViewById(R.id.alexa_setting);
        volumeWave = (VolumeWaveView) rootView.findViewById(R.id.vwave);
        micIcon = (ImageView) rootView.findViewById(R.id.vimg1);
        btnLayout1 = (RelativeLayout) rootView.findViewById(R.id.btnlayout1);
        btnLayout2 = (RelativeLayout) rootView.findViewById(R.id.btnlayout2);
        btn1IconFirst = (ImageView) rootView.findViewById(R.id.vimg1_1);
        btn1IconSecond = (ImageView) rootView.findViewById(R.id.vimg1_2);
        btn2IconFirst = (ImageView) rootView.findViewById(R.id.vimg2_1);
        btn2IconSecond = (ImageView) rootView.findViewById(R.id.vimg2_2);
        statusText = (TextView) rootView.findViewById(R.id.vtxt1);

        volumeWave.setPaintColor(resources.getColor(R.color.color_33fffe));

        // The device name is shown only when deviceItem was set before the view was created.
        if (deviceItem != null) {
            String name = deviceItem.device.name;
            if (StringUtils.isEmpty(name))
                name = deviceItem.device.name;
            if (deviceNameView != null) {
                TextViewUtils.setText(deviceNameView, name,0);
            }
        }
        TextViewUtils.setText(btnNext, backText,0);
        btnPrev.setText(StringResources.getString("alexa_Sign_Out"));
        hintView.setText(StringResources.getString("alexa_Press_and_hold_the_Alexa_icon_to_say_a_command__Release_the_button_once_you_have_finished_spea"));
        // Icons start in the inactive state, the same state resetRecordButton restores after each
        // press.
        updateIconBackgrounds(false);

        setupDeviceList();
        initIntercom();
    }

    public void setListeners() {
        // Both layouts share one touch listener, which tells them apart by view id.
        btnLayout1.setClickable(true);
        btnLayout2.setClickable(true);
        btnLayout1.setOnTouchListener(touchListener);
        btnLayout2.setOnTouchListener(touchListener);

        btnNext.setOnClickListener(clickListener);
        btnPrev.setOnClickListener(clickListener);
        if (alexaSettingBtn != null)
            alexaSettingBtn.setOnClickListener(clickListener);
    }

    /**
     * Buttons are told apart by identity, so the fields must already hold the inflated views.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnPrev) {
                showSignOutDialog();
            } else if (v == btnNext) {
                handleBackClick();
            } else if (v == alexaSettingBtn) {
                // Settings opens only with a device, and passes the device IP as an extra.
                if (deviceItem != null) {
                    Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
                    intent.putExtra("", deviceItem.device.ip);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Does nothing when detached or when the host activity is not of the type each branch expects.
     */
    private void handleBackClick() {
        if (getActivity() != null) {
            if (isFromEasyLink()) {
                if (getActivity() instanceof LinkDeviceAddActivity)
                    getActivity().finish();
            } else {
                if (pageType == 1) {
                    if (getActivity() instanceof MusicContentPagersActivity)
                        ((MusicContentPagersActivity) getActivity()).navigateBack(true);
                } else if (pageType == 2) {
                    if (getActivity() instanceof MusicContentPagersActivity)
                        ((MusicContentPagersActivity) getActivity()).exitPage(true);
                    else
                        getActivity().finish();
                } else if (pageType == 0) {
                    FragmentUtils.popBackStack(getActivity());
                }
            }
        }
    }

    /**
     * The confirm option runs signOut before dismissing; cancel only dismisses.
     */
    private void showSignOutDialog() {
        DialogHelper.showConfirmDialog(this.getActivity(),
                resources.getString(R.string.Sign_Out),
                resources.getString(R.string.Would_you_like_to_Sign_Out),
                resources.getString(R.string.alexa_cancel),
                resources.getString(R.string.Sign_Out), new MessageDialog.DialogActionListener() {
                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                    }

                    @Override
                    public void onOption() {
                        signOut();
                        DialogHelper.dismissDialog();
                    }
                });
    }

    /**
     * Shows a progress dialog and schedules it to hide after 20000 ms whatever the reply. It then
     * calls AlexaAuth.logout. Success hides the dialog and, on the main thread, swaps in
     * AlexaReadyInfoFragment if still attached. Error toasts and hides the dialog.
     */
    private void signOut() {
        if (deviceItem == null)
            return;
        final String alertText = resources.getString(R.string.pleasewait);
        WAApplication.instance.showProgressDialog(getActivity(), true, alertText);
        if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 20000);

            AlexaAuth.logout(deviceItem.device, new HttpClient.Callback() {
                @Override
                public void onSuccess2(Object obj) {
                    Log.i("AMAZON_ALEXA", "alexaLogOut success");
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The reply can arrive after the fragment has left its activity,
                                // so the swap checks the activity first.
                                if (AlexaVoiceFragment.this.getActivity() != null) {
                                    AlexaReadyInfoFragment f = new AlexaReadyInfoFragment();
                                    f.setDeviceInfo(deviceItem);
                                    f.setEasyLinkMode(isFromEasyLink());
                                    FragmentUtils.replaceFragment(getActivity(), deviceItem.status, f, false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError2(Exception error) {
                    Log.i("AMAZON_ALEXA", "AmazonVoice alexaLogOut onFailure ");
                    WAApplication.instance.showToast(getActivity(), true, "Code = -1004");
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }
    }

    /**
     * Drives a session from one gesture: DOWN opens it, UP sends or drops it, MOVE outside the
     * circle and CANCEL drop it in mode 0.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getAction is not masked, so only the plain single-pointer action values match the
            // cases below.
            int action = event.getAction();
            int buttonType;
            // btnlayout1 gives mode 0, btnlayout2 mode 1, any other id mode 0. sendType is
            // rewritten on every event, so the latest event's view decides the mode used on
            // release.
            switch (v.getId()) {
                case R.id.btnlayout1:
                    buttonType = 0;
                    break;
                case R.id.btnlayout2:
                    buttonType = 1;
                    break;
                default:
                    buttonType = 0;
                    break;
            }
            sendType = buttonType;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the pager from swiping while the button is held; ACTION_UP sets it
                    // back.
                    RUDY_ViewPagerCompat.bScrollLeftRight = false;
                    Log.i("AMAZON_ALEXA", "ACTION_DOWN: " + System.currentTimeMillis());
                    // Message 4 with true makes the Handler call volumeWave.updateAnim(true).
                    sendStopMessage(true);
                    // Without a selected device the event is consumed and no flag changes, so
                    // release finds idle still true and sends no message.
                    if (!hasSelectedDevice()) {
                        WAApplication.instance.showToastAt(getActivity(), true,
                                resources.getString(R.string.No_active_box), Gravity.CENTER);
                        return true;
                    }

                    // Mode 0 disables btnLayout2 and shows inactive icons; mode 1 keeps it enabled
                    // with active icons.
                    switch (sendType) {
                        case 0:
                            setRecordButtonState(true, false);
                            break;

                        case 1:
                            setRecordButtonState(false, true);
                            break;
                    }

                    // recording is read by the recorder and the timer; idle false tells release
                    // that a session was opened.
                    recording = true;
                    idle = false;
                    boolean should_send = true;
                    if (intercomSender != null) {
                        // Each client's device mode is looked up by id. Any device in LINE-IN sets
                        // lineInConnected, and any other device makes allLineIn false. Example:
                        // one device in LINE-IN gives allLineIn true, the unplug toast, no start
                        // word, no timer and no status text.
                        if (sendType == 1) {
                            boolean local = true;
                            for (int i = 0; i < deviceList.size(); i++) {
                                SocketClient sc = deviceList.get(i);
                                DeviceInfo di = DeviceManager2.getInstance().getDeviceById(sc.deviceId);
                                String device_mode = di.status.getMode();
                                if (device_mode.equals("LINE-IN"))
                                    lineInConnected = true;
                                else
                                    local = false;
                            }
                            allLineIn = local;
                            if (lineInConnected)
                                WAApplication.instance.showToastAt(getActivity(), true,
                                        resources.getString(R.string.To_talk_to_me_please_unplug_the_audio_cable), Gravity.CENTER);
                        }

                        // Clients and mode are set before the listener is registered, so the
                        // status callbacks see this session's settings.
                        intercomSender.setClients(deviceList);
                        Log.i("AMAZON_ALEXA", "sendType: " + sendType);
                        intercomSender.setMode(sendType);
                        intercomSender.listenForStatus(new ConnectionListener() {
                            @Override
                            public void onFree(SocketClient client) {
                                Log.i("AMAZON_ALEXA", "onFree record");
                                hasRecorded = true;
                                updateDeviceStatus(client);
                                // the start word goes out before the recorder's first audio frame
                                if (sendType == 1) {
                                    if (!allLineIn)
                                        intercomSender.sendStart(client);
                                } else {
                                    intercomSender.sendStart(client);
                                }
                                intercomRecorder.setMode(sendType);
                                intercomRecorder.setFragment(AlexaVoiceFragment.this);
                                intercomRecorder.setRecording(recording);
                                intercomRecorder.start();
                            }

                            @Override
                            public void onBusy(SocketClient sc) {
                                Log.i("AMAZON_ALEXA", "WOCAO: onBusy...");
                                hasRecorded = true;
                                updateDeviceStatus(sc);
                                uiHandler.sendEmptyMessage(1);
                                intercomSender.closeSockets();
                            }

                            @Override
                            public void onNoMemory(SocketClient sc) {
                                Log.i("AMAZON_ALEXA", "WOCAO: onNoMemory...");
                                hasRecorded = true;
                                updateDeviceStatus(sc);
                                uiHandler.sendEmptyMessage(1);
                                intercomSender.closeSockets();
                            }
                        });

                        // Only mode 1 with every device in LINE-IN skips the timer.
                        if (sendType == 1) {
                            if (allLineIn)
                                should_send = false;
                        }

                        if (sendType == 1) {
                        }

                        // The timer is built on the UI thread so its ticks arrive there. Any
                        // earlier timer is cancelled first so one runs at a time: 30000 ms in
                        // total, ticking each 1000 ms.
                        if (should_send) {
                            uiHandler.sendEmptyMessage(1);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                        countDownTimer = null;
                                    }
                                    if (sendType == 1) {
                                    }
                                    countDownTimer = new ListenCountDownTimer(30000, 1000);
                                    countDownTimer.start();
                                }
                            });
                        }
                    }
                    break;
                // Release always stops the recorder and clears the statuses; a message goes out
                // only if a session opened and some device answered.
                case MotionEvent.ACTION_UP:
                    RUDY_ViewPagerCompat.bScrollLeftRight = true;
                    Log.i("AMAZON_ALEXA", "updateTimeUI ACTION_UP..." );
                    recording = false;
                    resetRecordButton();
                    clearDeviceStatus();
                    uiHandler.sendEmptyMessage(1);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    intercomRecorder.setRecording(recording);
                    intercomRecorder.stop();
                    if(!idle && hasRecorded){
                        if (sendType == 0) {
                            // mRecordTimeCount is the remaining time from the last tick, so 30000
                            // minus it is the time elapsed. Example: 29500 remaining gives 500
                            // elapsed, so the recording is dropped; 25000 remaining gives 5000, so
                            // it is sent. Mode 1 has no minimum.
                            if (30000L - mRecordTimeCount <= 1000L) {
                                Log.i("AMAZON_ALEXA", "updateTimeUI AudioInfoItem.count_down_time - mRecordTimeCount <= AudioInfoItem.count_pre_time...");
                                sendTextMessage(resources.getString(R.string.Please_hold_more_than_1_second));
                                intercomRecorder.setRecording(recording);
                                intercomRecorder.release();
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendVolumeMessage(0);
                                    }
                                }, 10);
                                // a too-short press drops the recording and leaves the touch handling here
                                try {
                                    Thread.sleep(10);
                                    if (intercomSender != null)
                                        intercomSender.sendDrop();
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendTextMessage("");
                                        }
                                    }, 1000);
                                    // On this path sendDrop takes the place of sendEnd, and the
                                    // idle and hasRecorded resets below do not run.
                                    break;
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    break;
                                }
                            }else {
                                Log.i("AMAZON_ALEXA", "updateTimeUI Message Sent..." );
                                sendVolumeMessage(0);
                                sendStopMessage(false);
                                sendTextMessage(resources.getString(R.string.Message_Sent));
                            }
                        }else {
                            Log.i("AMAZON_ALEXA", "updateTimeUI Message Sent..." );
                            sendVolumeMessage(0);
                            sendStopMessage(false);
                            sendTextMessage(resources.getString(R.string.Message_Sent));
                        }
                    }
                    // After a normal release sendEnd goes out on a new thread, off the UI thread,
                    // and the status text clears 1000 ms later.
                    idle = true;
                    hasRecorded = false;
                    try {
                        Thread.sleep(10);
                        if (intercomSender != null){
                            new Thread(){
                                @Override
                                public void run() {
                                    intercomSender.sendEnd();
                                }
                            }.start();
                        }
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendTextMessage("");
                                }
                            }, 1000);
                        }

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    break;
                // Hit-tests against a circle centred in btnLayout2, radius half its height, using
                // coordinates relative to the touched view. Example: in a 200x200 layout,
                // (190,100) is 90 away and inside; (10,10) is about 127 away, so mode 0 drops the
                // recording. Mode 1 is never dropped by moving.
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int w = btnLayout2.getWidth();
                    int h = btnLayout2.getHeight();
                    boolean isIn = isWithinCircle(x, y, w / 2, h / 2, h / 2);
                    if (!isIn && sendType != 1) {
                        recording = false;
                        idle = true;
                        sendVolumeMessage(0);
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        sendTextMessage(resources.getString(R.string.Canceled));
                        intercomRecorder.setRecording(recording);
                        intercomRecorder.release();
                        try {
                            Thread.sleep(10);
                            if (intercomSender != null)
                                intercomSender.sendDrop();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendTextMessage("");
                                }
                            }, 1000);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                // Mode 1 ignores cancel. Mode 0 resets and drops, showing Canceled only if a
                // session was open.
                case MotionEvent.ACTION_CANCEL: {
                    if (sendType == 1) {
                        break;
                    } else {
                        resetRecordButton();
                        recording = false;
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        if (!idle)
                            sendTextMessage(resources.getString(R.string.Canceled));
                        idle = true;
                        intercomRecorder.setRecording(recording);
                        intercomRecorder.release();
                        try {
                            if (intercomSender != null)
                                intercomSender.sendDrop();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendTextMessage("");
                                }
                            }, 1000);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                }
                // 4 is MotionEvent.ACTION_OUTSIDE; it only restores the button.
                case 4: {
                    resetRecordButton();
                }
            }
            // Consuming every event keeps the MOVE and UP events of the gesture coming to this
            // listener.
            return true;
        }
    };

    /**
     * Both states use the same two drawables: active tints the first with accentMuted, inactive
     * with accentHighlight, and the second is untinted. Only the btn2 icons change.
     */
    private void updateIconBackgrounds(boolean active) {
        if (active) {
            Drawable original = resources.getDrawable(R.drawable.sourcemanage_amazon_muzo_default_010);
            Drawable redIcon = StringResources.tintDrawable(WAApplication.instance, original, ThemeColors.accentMuted);
            Drawable greenIcon = resources.getDrawable(R.drawable.sourcemanage_amazon_muzo_011);
            if (redIcon != null)
                btn2IconFirst.setBackground(redIcon);
            if (greenIcon != null)
                btn2IconSecond.setBackground(greenIcon);
        } else {
            Drawable original = resources.getDrawable(R.drawable.sourcemanage_amazon_muzo_default_010);
            Drawable greenIcon = StringResources.tintDrawable(WAApplication.instance, original, ThemeColors.accentHighlight);
            Drawable grayIcon = resources.getDrawable(R.drawable.sourcemanage_amazon_muzo_011);
            if (greenIcon != null)
                btn2IconFirst.setBackground(greenIcon);
            if (grayIcon != null)
                btn2IconSecond.setBackground(grayIcon);
        }
    }

    /**
     * Sets btnLayout2's enabled state from the second flag and shows the matching icons.
     */
    private void setRecordButtonState(boolean button1Enabled, boolean button2Enabled) {
        btnLayout2.setEnabled(button2Enabled);
        updateIconBackgrounds(button2Enabled);
    }

    private void resetRecordButton() {
        btnLayout2.setEnabled(true);
        updateIconBackgrounds(false);
    }

    /**
     * True if any client's status contains FREE. When none does, it also cancels the running
     * timer. A null or empty list gives false and leaves the timer alone.
     */
    private boolean hasFreeDevice() {
        boolean exist = false;
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                SocketClient sc = deviceList.get(i);
                if (sc.status.contains("FREE")) {
                    exist = true;
                    break;
                }
            }
            if (!exist)
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            return exist;
        } else
            return exist;
    }

    /**
     * Copies the reported status onto the first selected entry with the same IP, then checks for a
     * free device. Example: the single device reports busy, so no entry is free, the timer is
     * cancelled and the toast is shown. A null report does nothing.
     */
    private void updateDeviceStatus(SocketClient e) {
        if (e == null)
            return;

        for (int i = 0; i < deviceList.size(); i++) {
            SocketClient sc = deviceList.get(i);
            if (sc != null) {
                if (sc.selected) {
                    if (sc.ip.equals(e.ip)) {
                        sc.status = e.status;
                        deviceList.set(i, sc);
                        break;
                    }
                }
            }
        }

        if (!hasFreeDevice()) {
            WAApplication.instance.showToastAt(getActivity(), true,
                    resources.getString(R.string.No_active_box), Gravity.CENTER);
        }
    }

    /**
     * Empties every status so the next press starts with no stale FREE entry.
     */
    private void clearDeviceStatus() {
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                SocketClient sc = deviceList.get(i);
                if (sc != null) {
                    sc.status = "";
                    deviceList.set(i, sc);
                }
            }
        }
    }

    public void refreshTheme() {
        applyTheme();
    }

    /**
     * Applies theme colours to the settings button, texts, action buttons and root background.
     */
    private void applyTheme() {
            // Setting button
            if (alexaSettingBtn != null) {
                Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_dev_setting);
                d = StringResources.wrapDrawable(d);
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(d, StringResources.createTintList(
                        ThemeColors.pressedText,
                        ThemeColors.inactiveGray
                ));
                alexaSettingBtn.setBackground(d);
            }
            
            if (statusText != null) {
                statusText.setTextColor(ThemeColors.pressedText);
            }
            
            if (hintView != null) {
                hintView.setTextColor(ThemeColors.pressedText);
            }
            
            // Button 1
            Drawable d1 = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1);
            d1 = StringResources.wrapDrawable(d1);
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(d1, StringResources.createTintList(
                    ThemeColors.accentHighlight,
                    ThemeColors.accentMuted
            ));
            if (btnPrev != null) {
                btnPrev.setBackground(d1);
            }
            
            // Button 2
            Drawable d2 = WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2);
            d2 = StringResources.wrapDrawable(d2);
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(d2, StringResources.createTintList(
                    ThemeColors.accentHighlight,
                    ThemeColors.accentMuted
            ));
            if (btnNext != null && d2 != null) {
                btnNext.setBackground(d2);
                btnNext.setTextColor(ThemeColors.accentHighlight);
            }
            
            // Chooses a solid theme colour or the launch image as the background.
            if (AppConfig.useColorBackground) {
                rootView.setBackgroundColor(ThemeColors.contentBackground);
            } else {
                rootView.setBackgroundResource(R.drawable.launchflow_launchimage_001_an);
            }

        if (deviceNameView != null) {
            deviceNameView.setTextColor(ThemeColors.lightIcon);
        }
        // These run after the tinted backgrounds above and replace them. Both buttons end with the
        // alexa_button1 resource and pressedText colour.
        btnPrev.setBackgroundResource(R.drawable.alexa_button1);
        btnNext.setBackgroundResource(R.drawable.alexa_button1);
        btnPrev.setTextColor(ThemeColors.pressedText);
        btnNext.setTextColor(ThemeColors.pressedText);
    }


    /**
     * Uses the Euclidean distance with a strict less-than, so a point on the rim is outside.
     * Example: centre (50,50), r 50, click (50,100) gives distance 50, so false.
     */
    public boolean isWithinCircle(double clickX, double clickY, int cx, int cy, int r) {
        double llaX = 0;
        double llaY = 0;

        if (clickX > cx) {
            llaX = (clickX - cx);
        } else {
            llaX = (cx - clickX);
        }
        if (clickY > cy) {
            llaY = clickY - cy;
        } else {
            llaY = cy - clickY;
        }
        return (Math.sqrt(llaX * llaX + llaY * llaY) < r);
    }

    /**
     * Process-wide singletons fetched in initIntercom; null until initViews has run.
     */
    private IntercomRecorder intercomRecorder = null;
    private ClientManager intercomSender = null;
    /**
     * True from press until release, cancel or timer end; the timer cancels itself once it is
     * false.
     */
    private boolean recording = false;
    /**
     * False while a session is open; guards the release message and the Canceled text.
     */
    private boolean idle = true;
    /**
     * Set when any device answers the session, whether free, busy or out of memory.
     */
    private boolean hasRecorded = false;
    private ListenCountDownTimer countDownTimer = null;
    private Resources resources = null;
    /**
     * Remaining milliseconds from the timer's latest tick, read on release to get the elapsed
     * time.
     */
    private long mRecordTimeCount = 0;
    /**
     * 0 or 1, from the id of the touched layout.
     */
    private int sendType = 0;
    private boolean allLineIn = false;
    private boolean lineInConnected = false;

    /**
     * Runs on the main looper, so views change only there: 2 sets the wave volume, 3 sets the
     * status text (suppressed in mode 1 when every device is in LINE-IN), 4 starts or stops the
     * wave animation.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Bundle vb = msg.getData();
                    int volume = vb.getInt("volume");
                    volumeWave.setVolume(volume);
                    break;

                case 3:
                    if (sendType == 1) {
                        if (!allLineIn) {
                            Bundle tb = msg.getData();
                            TextViewUtils.setText(statusText, tb.getString("txt"),0);
                        }
                    } else {
                        Bundle tb = msg.getData();
                        TextViewUtils.setText(statusText, tb.getString("txt"),0);
                    }
                    break;

                case 4:
                    boolean stop_msg = msg.getData().getBoolean("stop");
                    volumeWave.updateAnim(stop_msg);
                    break;
            }
        }
    };

    private void initIntercom() {
        intercomRecorder = IntercomRecorder.getInstance();
        intercomSender = ClientManager.getInstance();
    }

    /**
     * Forwards audio to the sender. Synchronized on the fragment, so it never overlaps
     * updateVolumeFromAudio.
     */
    public synchronized void sendAudioChunk(byte[] chunk, int offset, int length) {
        if (intercomSender != null)
            intercomSender.sendAudio(chunk, offset, length);
    }

    /**
     * Posts to the main looper, so any thread may call it.
     */
    public void postUploadFailure() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showUploadFailureDialog();
            }
        });
    }

    /**
     * Shows only while attached, as a single-button dialog that outside touches do not close.
     */
    private void showUploadFailureDialog() {
        if (getActivity() != null) {
            final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
            dialog.show();
            dialog.setTitle(StringResources.getLocalizedString(WAApplication.instance, 0, "Upload Failure Data"));
            dialog.setMessage(StringResources.getLocalizedString(WAApplication.instance, 0, "Please check that Microphone Permissions is allowed on your phone."));
            dialog.setConfirmTextAndColor(StringResources.getLocalizedString(WAApplication.instance, 0, "I got it!"), ThemeColors.accentPrimary);
            dialog.setTwoButtonMode(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Averages the absolute byte values of data up to offset. Example: offset 4 with bytes 10,
     * -20, 30, -40 gives sum 100 and level 25. Results above 100 are dropped by sendVolumeMessage.
     */
    public synchronized void updateVolumeFromAudio(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = 0; i < offset; i++) {
            sum += Math.abs(data[i]);
        }
        sendVolumeMessage(sum / offset);
    }

    /**
     * Levels outside 0 to 100 are silently dropped.
     */
    private void sendVolumeMessage(int val) {
        if (val < 0 || val > 100)
            return;
        Message msg = new Message();
        msg.what = 2;
        Bundle vb = new Bundle();
        vb.putInt("volume", val);
        msg.setData(vb);
        uiHandler.sendMessage(msg);
    }

    private void sendStopMessage(boolean stop) {
        Message msg = new Message();
        msg.what = 4;
        Bundle tb = new Bundle();
        tb.putBoolean("stop", stop);
        msg.setData(tb);
        uiHandler.sendMessage(msg);
    }

    private void sendTextMessage(String txt) {
        Message msg = new Message();
        msg.what = 3;
        Bundle tb = new Bundle();
        tb.putString("txt", txt);
        msg.setData(tb);
        uiHandler.sendMessage(msg);
    }

    /**
     * Repeats the release cleanup and zeroes the wave, without the sent-or-dropped decision; the
     * timer's onFinish calls it through the main looper.
     */
    private void resetRecordingState() {
        recording = false;
        resetRecordButton();
        clearDeviceStatus();
        uiHandler.sendEmptyMessage(1);
        sendVolumeMessage(0);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        intercomRecorder.setRecording(recording);
        intercomRecorder.stop();
        idle = true;
        hasRecorded = false;
        try {
            if (intercomSender != null)
                new Thread(){
                    @Override
                    public void run() {
                        intercomSender.sendEnd();
                    }
                }.start();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendTextMessage("");
                }
            }, 1000);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Counts down the listening window, updating mRecordTimeCount and the remaining-seconds text.
     */
    class ListenCountDownTimer extends CountDownTimer {
        public ListenCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // A tick after release cancels the timer but still updates the text this once.
            // Example: 29999 ms left shows 29 seconds.
            if (!recording)
                cancel();
            mRecordTimeCount = millisUntilFinished;
            String txt = String.format(resources.getString(R.string.Listening_seconds_remaining), (millisUntilFinished / 1000));
            sendTextMessage(txt);
        }

        @Override
        public void onFinish() {
            // Runs only when the full 30000 ms passed without a cancel: shows Message Sent if
            // still held, then resets everything on the main thread.
            if (recording)
                sendTextMessage(resources.getString(R.string.Message_Sent));
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetRecordingState();
                }
            });
        }
    }

    /**
     * Always leaves deviceList non-null. With a device, its contents become one selected client
     * built from the device IP, name and uuid. Without one the list keeps what it held, which is
     * nothing on the first call.
     */
    private void setupDeviceList() {
        if (deviceList == null)
            deviceList = new ArrayList<SocketClient>();
        if (deviceItem == null)
            return;

        List<SocketClient> new_list = new ArrayList<SocketClient>();
        DeviceInfo adi = deviceItem.device;
        SocketClient sc = new SocketClient(adi.ip);
        sc.name = adi.name;
        sc.deviceId = adi.uuid;
        sc.selected = true;
        new_list.add(sc);

        if (deviceList != null) {
            deviceList.clear();
            deviceList.addAll(new_list);
        }
    }

    /**
     * True if any entry is marked selected; a null or empty list gives false.
     */
    private boolean hasSelectedDevice() {
        if (deviceList == null || deviceList.size() <= 0)
            return false;
        int size = deviceList.size();
        for (int i = 0; i < size; i++) {
            SocketClient sc = deviceList.get(i);
            if (sc.selected)
                return true;
        }
        return false;
    }
}
