/*
 * Collects a subject, email and problem description and, once the user confirms, sends a feedback
 * ticket together with debug logs pulled from connected devices. submitFeedback validates the
 * fields and opens a confirm dialog. On confirm, sendTicket flushes the local debug log, and five
 * seconds later sendFeedback asks each non-null master and its slaves for logs, counts the replies
 * in expectedResponses and receivedResponses, and uploads the logs once every reply is counted.
 * The ticket request sets responseReceived, and the log upload sets uploadDone and
 * uploadedTicketId. A polling timer and a countdown turn these flags into a result code for
 * resultHandler, which shows the outcome and resets the flags.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.feedback.CustomField;
import com.galsaza.feedback.FeedbackApi;
import com.galsaza.logging.FeedbackDraftStore;
import com.galsaza.logging.FeedbackForm;
import com.galsaza.action.logging.device.LogSender;
import com.galsaza.action.logging.upload.LogUploader;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceDebugLog;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import app.core.AppFlags;
import app.core.ThemeColors;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendDebugLogFragment extends Fragment {

    private Button backButton;
    private TextView titleView;
    TextView feedbackLabel;

    private EditText subjectEdit = null;
    private EditText emailEdit = null;
    private EditText descEdit = null;
    private Button moreButton = null;
    private Button sendButton;

    private View rootView;
    private View headerView;

    /**
     * Only one of these two dialogs is used at a time: customDialog when AppFlags.customUi is
     * false, messageDialog when it is true.
     */
    MessageDialog customDialog;
    ConfirmDialog messageDialog;

    private Resources resources;

    View divider1;
    View divider2;
    View divider3;
    /**
     * Taken from the application's current device in initViews. If it is null while the phone is
     * on the device access point, sendFeedback fills it with a placeholder.
     */
    private DeviceInfo deviceInfo = null;

    /**
     * Carries the delayed call to sendFeedback, so onDestroy can remove it before it runs.
     */
    private Handler delayHandler = new Handler();

    private boolean sendInProgress = false;

    /**
     * When true, the back button and the dialog shown after a successful send finish the hosting
     * activity instead of popping the fragment back stack.
     */
    public void setFinishOnClose(boolean finishOnClose) {
        this.finishOnClose = finishOnClose;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. A view that still has a parent
        // cannot be added again, so it is detached from the old parent before it is returned.
        if(null == rootView) {
            rootView = inflater.inflate(R.layout.frag_send_debug_log, null);
        } else {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Views must be looked up before listeners are bound and theme colors applied, because
        // both steps use the fields that initViews fills.
        initViews();
        bindListeners();
        refreshTheme();
        return rootView;
    }

    public void initViews() {
        // Resources and the current device are read from the application singleton on every view
        // creation, so a changed current device is picked up the next time the view is built.
        resources = WAApplication.instance.getResources();
        deviceInfo = WAApplication.instance.currentDevice;

        headerView = rootView.findViewById(R.id.vheader);

        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        divider1 = rootView.findViewById(R.id.vline1);

        feedbackLabel = (TextView) rootView.findViewById(R.id.tv_feedback_label);

        divider2 = rootView.findViewById(R.id.vline2);
        divider3 = rootView.findViewById(R.id.vline3);

        subjectEdit = (EditText) rootView.findViewById(R.id.et_subject);
        emailEdit = (EditText) rootView.findViewById(R.id.et_email);
        descEdit = (EditText) rootView.findViewById(R.id.et_desc);

        moreButton = (Button)rootView.findViewById(R.id.vmore);
        sendButton = (Button)rootView.findViewById(R.id.feedback_send_audiopro);

        // The header "Send" button is shown here and given a transparent background, but
        // applyDarkStyle later hides it in favour of sendButton. Both buttons call submitFeedback.
        moreButton.setVisibility(View.VISIBLE);

        titleView.setText(StringResources.getString("setting_SEND_US_FEEDBACK"));

        Locale in = Locale.getDefault();
        String language = in.getLanguage();

        moreButton.setText(StringResources.getString("setting_Send"));
        moreButton.setBackground(null);
    }


    /**
     * Set by the log upload's success callback. The polling timer needs it together with
     * responseReceived before it reports success early.
     */
    private boolean uploadDone = false;


    /**
     * Declared static, so these counters are shared by every instance of the class. sendFeedback
     * zeroes both before it sends any log requests.
     */
    static int expectedResponses = 0;
    static int receivedResponses = 0;
    /**
     * Length of the countdown in milliseconds. If onFinish is reached, it posts -1 (failure) to
     * resultHandler.
     */
    private final int timeoutMillis = 50000;

    /**
     * Counts one reply that produced no saved log. When the count reaches expectedResponses, it
     * starts the log upload. For example, with 3 expected replies and 2 already counted, this call
     * makes 3 and starts uploadLogsAsync.
     */
    private void countResponse() {
        receivedResponses++;
        if (receivedResponses >= expectedResponses) {
            uploadLogsAsync();
        }
    }

    LogSender.SlaveCallback slaveLogListener = new LogSender.SlaveCallback() {
        @Override
        public void onSuccess(DeviceInfo master, DeviceInfo slave, String response) {
            // An empty reply cannot hold the success code, so it is counted at once and no log is
            // saved.
            if (StringUtils.isEmpty(response)) {
                countResponse();
                return;
            }
            if (response.equals("200")) {
                // Names follow "slave-<master>-<slave>-yyyyMMdd_HHmmss.log". Only a "200" reply
                // saves a log. Any other reply, empty or not, is counted as received without a
                // log.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String fileName = "slave-" + master.name + "-" + slave.name + "-" + sdf.format(new Date()) + ".log";
                // The slave's log is saved through its master. The result goes to sysLogListener,
                // which counts it, so one slave reply is counted exactly once whichever path it
                // takes.
                LogSender.saveLog(fileName, master, sysLogListener);
            } else {
                countResponse();
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed slave request still counts as a reply, so one unreachable slave cannot stop
            // the upload from starting.
            countResponse();
        }
    };

    LogSender.ResultCallback masterLogListener = new LogSender.ResultCallback() {
        @Override
        public void onSuccess(DeviceInfo master, String response) {
            // Handles a master's log request in the same way as the slave listener. Empty,
            // non-"200" and failed replies go through countResponse.
            if (StringUtils.isEmpty(response)) {
                countResponse();
                return;
            }
            Log.i("DEMO-UI", "privateSysLogHandler onSuccess: " + response);
            if (response.equals("200")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // Master logs are named "master-<name>-yyyyMMdd_HHmmss.log". Saving the log passes
                // the result on to sysLogListener for counting.
                String fileName = "master-" + master.name + "-" + sdf.format(new Date()) + ".log";
                LogSender.saveLog(fileName, master, sysLogListener);
            } else {
                countResponse();
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.i("DEMO-UI", "privateSysLogHandler onFailed: " + throwable);
            countResponse();
        }
    };

    LogSender.ResultCallback sysLogListener = new LogSender.ResultCallback() {
        @Override
        public void onSuccess(DeviceInfo master, String response) {
            Log.i("DEMO-UI", "sysLogHandler onSuccess: " + response);
            // A saved log is counted here directly instead of through countResponse, because this
            // branch starts the same upload inline.
            receivedResponses++;
            // The upload starts once the count is reached. On the device access point path
            // expectedResponses is not raised, so with nothing expected the first saved log
            // already meets 0 and starts it. Failures and replies without a log are counted
            // through countResponse, which starts the upload in the same way.
            if (receivedResponses >= expectedResponses) {
                // Runs the same upload as uploadLogsAsync. It reads the subject, description and
                // email from the edit fields at the time the thread runs, not at the time the user
                // confirmed.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // All spaces are removed from the device name, so "Living Room"
                            // becomes "LivingRoom".
                            String deviceName = WAApplication.instance.getDeviceName().replaceAll(" ", "");
                            String subject = subjectEdit.getText().toString();
                            String desc = descEdit.getText().toString();
                            String email = emailEdit.getText().toString();
                            FeedbackForm requestForm = new FeedbackForm();
                            requestForm.deviceName = deviceName;
                            requestForm.subject = subject;
                            requestForm.email = email;
                            requestForm.description = desc;

                            LogUploader.upload(requestForm, new StringResponseHandler() {

                                @Override
                                public void handleSuccessText(String successText) {
                                    super.handleSuccessText(successText);
                                    // The text returned by a successful upload becomes the ID that
                                    // resultHandler shows in the success dialog.
                                    uploadedTicketId = successText;
                                    uploadDone = true;
                                    Log.i("DEMO-UI", "uploadLogs onSuccess: " + successText);
                                }

                                @Override
                                public void handleFailure(Throwable error) {
                                    super.handleFailure(error);
                                    Log.i("DEMO-UI", "uploadLogs onFailure: " + error);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            // A failed save is counted like any other reply, so the upload still starts once all
            // replies are in.
            Log.i("DEMO-UI", "sysLogHandler onSuccess: " + throwable);
            countResponse();
        }
    };

    /**
     * Empty means no upload has succeeded yet. resultHandler checks this to tell a real success
     * from a ticket response that came without an uploaded log.
     */
    private String uploadedTicketId = "";

    public void bindListeners() {
        // The back button honours finishOnClose in the same way as the dialog shown after a
        // successful send.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finishOnClose) {
                    getActivity().finish();
                } else {
                    FragmentUtils.popBackStack(getActivity());
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    /**
     * Set only after a successful send. While it is true, closing the single-button dialog also
     * leaves the screen, so the success dialog takes the user back.
     */
    private boolean ticketCreated = false;

    /**
     * Checks are made in order: subject, description, then email. Each failure shows a one-button
     * hint and stops. A valid form is not sent here but only after the user accepts the confirm
     * dialog.
     */
    private void submitFeedback() {
        String subject = subjectEdit.getText().toString();
        String desc = descEdit.getText().toString();
        String email = emailEdit.getText().toString();
        if (StringUtils.isEmpty(subject)) {
            showSimpleDialog(getActivity(),
                    resources.getString(R.string.Hint),
                    resources.getString(R.string.please_enter_the_subject_of_the_problem),
                    resources.getString(R.string.global_confirm));
            return;
        }
        if (StringUtils.isEmpty(desc)) {
            // The description check also clears ticketCreated, so dismissing this hint never
            // navigates away.
            ticketCreated = false;
            showSimpleDialog(getActivity(),
                    resources.getString(R.string.Hint),
                    resources.getString(R.string.please_describe_the_problem_you_have),
                    resources.getString(R.string.global_confirm));
            return;
        }
        // A missing email and a malformed email show the same hint text.
        if (StringUtils.isEmpty(email)) {
            showSimpleDialog(getActivity(),
                    resources.getString(R.string.Hint),
                    resources.getString(R.string.feedback_txt_013),
                    resources.getString(R.string.global_confirm));

        } else {
            if (!StringUtils.isValidEmail(email)) {
                showSimpleDialog(getActivity(),
                        resources.getString(R.string.Hint),
                        resources.getString(R.string.feedback_txt_013),
                        resources.getString(R.string.global_confirm));
            } else {
                // The form captures the three fields now. The log upload later reads the edit
                // fields again.
                FeedbackForm form = new FeedbackForm();
                form.subject = subject;
                form.email = email;
                form.description = desc;
                showConfirmDialog(form,
                        getActivity(),
                        resources.getString(R.string.Hint),
                        resources.getString(R.string.do_you_want_to_send_debug_log),
                        resources.getString(R.string.global_cancel),
                        resources.getString(R.string.global_confirm));
            }
        }
    }

    private TimeoutCountdown countdownTimer;

    /**
     * Provides the overall timeout. Ticks are ignored, and only onFinish matters. It is restarted
     * on each send and cancelled whenever resultHandler handles a message.
     */
    class TimeoutCountdown extends CountDownTimer {


        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public TimeoutCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.i("DEMO-UI", "SendDebugLog action timeout!");
            // Posting through resultHandler moves the failure report onto the looper that the
            // handler was bound to when the fragment was created.
            resultHandler.sendEmptyMessage(-1);
        }
    }

    /**
     * Polls every second for the combined ticket and upload result. It is replaced on every send
     * and cancelled from inside its own task once a result is posted.
     */
    private Timer timeoutTimer;

    /**
     * The returned string has the shape {"ticket":{"subject":…,"comment":{"body":…}}}. The wrapper
     * is added last, so a JSONException at any earlier step returns "{}".
     */
    private String buildTicketJson(FeedbackForm form) {
        JSONObject reqJson = new JSONObject();
        JSONObject ticketJson = new JSONObject();
        try {
            JSONObject commentJson = new JSONObject();
            commentJson.put("body", form.description);

            JSONObject requesterJson = new JSONObject();
            requesterJson.put("locale_id", 1);

            requesterJson.put("email", form.email);

            JSONArray customFieldArray = buildCustomFields(form.subject, form.description);

            ticketJson.put("subject", form.subject);
            ticketJson.put("comment", commentJson);

            reqJson.put("ticket", ticketJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reqJson.toString();
    }

    private List<CustomField> logFields;

    /**
     * Builds four entries with fixed IDs, in this order: platform, Android release, the current
     * device's firmware version, and host info. No entry is added until all four are built. Any
     * exception, such as a null current device, therefore returns an empty array.
     */
    private JSONArray buildCustomFields(String subject, String description) {
        JSONArray customFieldArray = new JSONArray();

        try {
            CustomField customFieldObject = findField("Description");
            if (customFieldObject != null) {
                JSONObject customCommentJson = new JSONObject();
                customCommentJson.put("id", customFieldObject.getId());
                customCommentJson.put("value", description);
            }

            customFieldObject = findField("Subject");
            if (customFieldObject != null) {
                JSONObject customCommentJson = new JSONObject();
                customCommentJson.put("id", customFieldObject.getId());
                customCommentJson.put("value", subject);
            }


            JSONObject platformJson = new JSONObject();
            platformJson.put("id", "27316478");
            platformJson.put("value", "android");

            JSONObject osJson = new JSONObject();
            osJson.put("id", "29881348");
            osJson.put("value", android.os.Build.VERSION.RELEASE);


            JSONObject appJson = new JSONObject();
            appJson.put("id", "27320077");
            appJson.put("value", WAApplication.instance.currentDevice.status.firmwareVersion);


            JSONObject hostJson = new JSONObject();
            hostJson.put("id", "27320128");
            hostJson.put("value", WAApplication.instance.getHostInfo());

            customFieldArray.put(platformJson);
            customFieldArray.put(osJson);
            customFieldArray.put(appJson);
            customFieldArray.put(hostJson);

        } catch (Exception e) {
        }

        return customFieldArray;
    }

    /**
     * Scans logFields in order and returns the first field whose name matches exactly, case
     * included. A null list or no match gives null.
     */
    private CustomField findField(String fieldName) {
        CustomField field = null;
        if (logFields != null) {
            for (int i = 0; i < logFields.size(); i++) {
                CustomField tmpField = logFields.get(i);
                if (tmpField.getName().equals(fieldName)) {
                    field = logFields.get(i);
                    return field;
                }
            }
        }
        return null;
    }


    /**
     * Starts three things at once: the 50-second countdown, the device log requests (or a direct
     * upload), and the ticket request. It then starts the polling timer that decides the result.
     */
    private void sendFeedback(String ticketJson) {
        Log.i("DEMO-UI", "FEEDBACK CONTENT: " + ticketJson);
        // Both counters are reset before any request goes out, so replies left over from an
        // earlier send cannot start the upload early.
        expectedResponses = 0;
        receivedResponses = 0;
        // Any earlier countdown is cancelled so that only the countdown for this send can report a
        // timeout.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new TimeoutCountdown(timeoutMillis, 1000);
        countdownTimer.start();

        if (deviceInfo != null) {
            List<DeviceInfo> multiroomSlaves = null;
            List<DeviceInfo> devs = DeviceManager2.getInstance().getMasters();

            // Example: two masters, the first with 2 slaves and the second with none, give
            // expectedResponses = (1+2) + (1+0) = 4. The upload then starts when the fourth reply
            // is counted.
            if (devs != null && devs.size() > 0) {
                int mastersCount = devs.size();
                boolean first = true;
                for (int i = 0; i < mastersCount; i++) {
                    DeviceInfo master = devs.get(i);
                    if (master != null) {
                        // true is passed only for the first non-null master, and false for every
                        // later one.
                        LogSender.requestLog(first, master, masterLogListener);
                        if (first) {
                            first = false;
                        }
                        // Slaves are looked up by the master's uuid. A null list counts as zero
                        // slaves, so only the master's own reply is expected.
                        multiroomSlaves = DeviceManager.getInstance().getSlaves(master.uuid);
                        int slavesCount = multiroomSlaves == null ? 0 : multiroomSlaves.size();
                        expectedResponses++;
                        expectedResponses += slavesCount;

                        for (int j = 0; j < slavesCount; j++) {
                            DeviceInfo slave = multiroomSlaves.get(j);
                            if (slave != null) {
                                LogSender.requestSlaveLog(master, slave, slaveLogListener);
                            }
                        }
                    }
                }
            } else {
                // With no masters the logs are uploaded straight away, then the ticket request and
                // the polling timer run as on the other paths.
                uploadLogsAsync();
            }

        } else if (WifiUtils.isConnectedToDeviceAp()) {
            // The placeholder uses a fixed IP and the name "UNKNOW". Because it is stored in the
            // deviceInfo field, a later send from this fragment takes the masters branch instead.
            deviceInfo = new DeviceInfo();
            deviceInfo.ip = "10.10.10.254";
            deviceInfo.name = "UNKNOW";
            LogSender.requestLog(false, deviceInfo, masterLogListener);
        } else {
            // With no current device and no device access point connection, no logs are requested,
            // and the upload starts straight away.
            uploadLogsAsync();
        }


        // The ticket is created in parallel with the log work. Only a non-null success payload
        // sets responseReceived.
        FeedbackApi.createTicket(ticketJson, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object data) {
                // A null payload is routed to the error handler, so it is treated like a failed
                // request.
                if (data == null) {
                    onError2(null);
                    return;
                }
                if (data != null) {
                    responseReceived = true;
                }
            }

            @Override
            public void onError2(Exception error) {
                // -2 (ticket failure) is posted only when a polling timer exists at the time the
                // error arrives. That timer is cancelled first, so it cannot also post a result.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    if (resultHandler != null) {
                        resultHandler.sendEmptyMessage(-2);
                    }
                }
            }
        });
        // The previous polling timer is stopped so that only one timer is polling the flags of
        // this send.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();

            timeoutTimer = null;
        }

        // The first check runs 3 s after scheduling and then once each second. The 45-second limit
        // is measured from this start time.
        long startTime = System.currentTimeMillis();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // When 45 seconds have passed, the result depends on the ticket alone. For
                // example, at 46 s with responseReceived true and uploadDone false, 1 is posted,
                // and resultHandler then finds no ticket ID and shows the failure toast.
                if ((time - startTime) > 45 * 1000) {
                    Log.i("DEMO-UI", "SendDebugLog send timeout!");

                    timeoutTimer.cancel();
                    if (responseReceived) {
                        resultHandler.sendEmptyMessage(1);
                    } else {
                        resultHandler.sendEmptyMessage(-1);
                    }
                }
                // Success is reported as soon as both the ticket response and the log upload are
                // in, without waiting for the 45-second limit.
                if (responseReceived && uploadDone) {
                    Log.i("DEMO-UI", "SendDebugLog send success!");
                    timeoutTimer.cancel();
                    resultHandler.sendEmptyMessage(1);
                }

            }
        }, 3000, 1000);

    }

    /**
     * Set by the ticket request's success callback and cleared by resultHandler after each handled
     * result.
     */
    private boolean responseReceived = false;

    /**
     * A null ID is shown as an empty string. AppFlags.hideDialogTitle blanks the title. The dialog
     * goes through showSimpleDialog, so its button leaves the screen once ticketCreated is true.
     */
    private void showSuccessDialog(String ticketId) {
        String id = ticketId == null ? "" : ticketId;
        String format = String.format(resources.getString(R.string.Thanks_for_your_feedback_Your_confirmation_ID_is), id);
        String title = resources.getString(R.string.Hint);
        if (AppFlags.hideDialogTitle) {
            title = "";
        }
        showSimpleDialog(getActivity(), title, format, resources.getString(R.string.global_confirm));
    }

    /**
     * Uploads the logs on a new thread, because LogUploader.upload can throw IOException and is
     * not run on the calling thread. A successful upload sets uploadedTicketId and uploadDone for
     * the polling timer.
     */
    private void uploadLogsAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceName = WAApplication.instance.getDeviceName().replaceAll(" ", "");
                    String subject = subjectEdit.getText().toString();
                    String desc = descEdit.getText().toString();
                    String email = emailEdit.getText().toString();
                    FeedbackForm requestForm = new FeedbackForm();
                    requestForm.deviceName = deviceName;
                    requestForm.subject = subject;
                    requestForm.email = email;
                    requestForm.description = desc;

                    LogUploader.upload(requestForm, new StringResponseHandler() {

                        @Override
                        public void handleSuccessText(String successText) {
                            super.handleSuccessText(successText);
                            uploadedTicketId = successText;
                            uploadDone = true;
                            Log.i("DEMO-UI", "uploadLogs onSuccess: " + successText);
                        }

                        @Override
                        public void handleFailure(Throwable error) {
                            super.handleFailure(error);
                            Log.i("DEMO-UI", "uploadLogs onFailure: " + error);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Receives the result codes: 1 (ticket answered), -1 (timeout or no ticket response) and -2
     * (ticket request failed). It hides the progress indicator and shows the outcome.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The countdown is cancelled first, so a countdown still running cannot post a second
            // -1 after a result has been handled.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // Once the fragment is detached, no UI is touched and the flags are left as they are.
            if (getActivity() == null) {
                return;
            }
            WAApplication.instance.showProgress(getActivity(), false, null);


            switch (msg.what) {
                case 1:
                    // A ticket response counts as success only if the log upload also returned a
                    // non-empty ID. On success the saved draft is cleared, and the fields are
                    // emptied.
                    if (!TextUtils.isEmpty(uploadedTicketId)) {
                        ticketCreated = true;
                        FeedbackDraftStore.getInstance().clearDraft();
                        showSuccessDialog(uploadedTicketId);
                        subjectEdit.setText("");
                        emailEdit.setText("");
                        descEdit.setText("");
                    } else {
                        if (!AppFlags.customUi) {
                            String feedback_send_failed = WAApplication.instance.getResources().getString(R.string.feedback_txt_012);
                            Toast.makeText(getActivity(), feedback_send_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // A timeout shows the generic failure toast, except under the custom UI, which
                // shows nothing.
                case -1:
                    if (!AppFlags.customUi) {
                        String feedback_send_failed = WAApplication.instance.getResources().getString(R.string.feedback_txt_012);
                        Toast.makeText(getActivity(), feedback_send_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;

                // On ticket failure, the current field contents are saved as a draft before the
                // screen is closed, so the user's text can be restored later.
                case -2:
                    FeedbackForm form = new FeedbackForm();
                    form.subject = subjectEdit.getText().toString();
                    form.email = emailEdit.getText().toString();
                    form.description = descEdit.getText().toString();
                    FeedbackDraftStore.getInstance().saveDraft(form);
                    if (!AppFlags.customUi) {
                        if (finishOnClose) {
                            getActivity().finish();
                        } else {
                            FragmentUtils.popBackStack(getActivity());
                        }
                        break;
                    }
                    // Under the custom UI this case returns here, skipping the flag reset below
                    // and leaving the screen open.
                    return;
            }

            // The flags are reset after every handled result, so the next send starts with no
            // ticket, no upload and no ID.
            responseReceived = false;
            uploadDone = false;
            uploadedTicketId = "";
        }
    };

    /**
     * Public entry point for re-applying colours. It runs the base theme and then the dark style.
     */
    public void refreshTheme() {
        applyTheme();
    }

    /**
     * Sets theme-driven colours and hint texts. applyDarkStyle runs afterwards and overrides the
     * background, header, divider and text colours set here.
     */
    private void applyColors() {
        rootView.setBackgroundColor(ThemeColors.buttonText);


        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }

        if (titleView != null) {
            titleView.setTextColor(ThemeColors.sliderText);
        }

        /** init back button **/
        Drawable backNormal = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        backNormal = StringResources.wrapDrawable(backNormal);
        // One colour state list tints both the back icon and its text. If either the list or the
        // drawable is null, the back button is left unstyled.
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.activeAccent);
        if (null != csl && null != backNormal) {
            DrawableCompat.setTintList(backNormal, csl);
            backButton.setTextColor(csl);
            backButton.setBackground(backNormal);
        }

        if (feedbackLabel != null) {
            feedbackLabel.setText(StringResources.getString("setting_We_always_listen_to_you__our_users__nIf_you_have_any_feedback_to_help_us_improve_our_app__pl"));
            feedbackLabel.setTextColor(resources.getColor(R.color.color_505050));
        }

        subjectEdit.setTextColor(ThemeColors.blackColor);
        emailEdit.setTextColor(ThemeColors.blackColor);
        descEdit.setTextColor(ThemeColors.blackColor);

        subjectEdit.setHint(StringResources.getString("setting_Subject"));
        emailEdit.setHint(StringResources.getString("setting_Your_email"));
        descEdit.setHint(StringResources.getString("setting_Please_describe_your_problem_here"));


        ColorStateList moreButtonCsl = StringResources.createColorStateList(ThemeColors.sliderText, ThemeColors.activeAccent);
        if (null != moreButton && null != moreButtonCsl) {
            moreButton.setTextColor(csl);
        }


        if (null != divider1) {
            divider1.setBackgroundColor(ThemeColors.accentPrimary);
        }


        if (null != divider2) {
            divider2.setBackgroundColor(ThemeColors.accentPrimary);
        }


        if (null != divider3) {
            divider3.setBackgroundColor(ThemeColors.accentPrimary);
        }
    }

    /**
     * The order matters: applyDarkStyle must run after applyColors, or the theme colours would
     * replace the dark ones.
     */
    private void applyTheme() {
        applyColors();

        applyDarkStyle();
    }

    /**
     * Looks the views up again instead of using the fields. It hides the header send button and
     * shows the large sendButton, so the visible control depends on this running after initViews.
     */
    private void applyDarkStyle() {
        rootView.setBackgroundColor(getResources().getColor(R.color.color_17171A));

        View headerView = rootView.findViewById(R.id.vheader);
        headerView.setBackgroundColor(getResources().getColor(R.color.color_25252F));
        View divider1 = rootView.findViewById(R.id.vline1);
        if (divider1 != null) {
            divider1.setBackgroundColor(getResources().getColor(R.color.progress_rim_color));
        }

        View divider2 = rootView.findViewById(R.id.vline2);
        if (divider2 != null) {
            divider2.setBackgroundColor(getResources().getColor(R.color.progress_rim_color));
        }

        View divider3 = rootView.findViewById(R.id.vline3);
        if (divider3 != null) {
            divider3.setBackgroundColor(getResources().getColor(R.color.progress_rim_color));
        }


        moreButton.setVisibility(View.INVISIBLE);

        feedbackLabel.setTextColor(Color.WHITE);

        sendButton.setVisibility(View.VISIBLE);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setBackgroundColor(getResources().getColor(R.color.color_00ACC1));
        // The button label is the localized "Send Feedback" string, upper-cased and shown at 18
        // sp.
        sendButton.setText(StringResources.getString("setting_Send_Feedback").toUpperCase());
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        subjectEdit.setTextColor(Color.WHITE);
        emailEdit.setTextColor(Color.WHITE);
        descEdit.setTextColor(Color.WHITE);
    }

    private boolean finishOnClose = false;

    /**
     * Shows a one-button dialog, first dismissing any dialog of the same kind that is still
     * showing, so only one is visible at a time.
     */
    private void showSimpleDialog(Context context, String title, String content, String option) {
        if (AppFlags.customUi) {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();

                messageDialog = null;
            }
            messageDialog = new ConfirmDialog(context);
            // In single-button mode both listener methods dismiss the dialog. The left-click path
            // also leaves the screen after a successful send.
            messageDialog.setSingleButtonMode();
            messageDialog.setTitleText(title);
            messageDialog.setMessageText(content);
            messageDialog.setSingleButtonText(option);

            messageDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onRightClick(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onLeftClick(Dialog dialog) {
                    dialog.dismiss();
                    if (ticketCreated) {
                        if (finishOnClose) {
                            getActivity().finish();
                        } else {
                            FragmentUtils.popBackStack(getActivity());
                        }
                    }
                }
            });
            messageDialog.show();
        } else {
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
                customDialog = null;
            }
            // The dialog cannot be cancelled by the back key or by touching outside it. Closing it
            // therefore always goes through the confirm listener, which runs the ticketCreated
            // check.
            customDialog = new MessageDialog(context, R.style.CustomDialog);
            customDialog.show();
            customDialog.setTitle(title);
            customDialog.setMessage(content);
            customDialog.setConfirmTextAndColor(option, ThemeColors.accentPrimary);
            customDialog.setTwoButtonMode(false);
            customDialog.setCanceledOnTouchOutside(false);
            customDialog.setCancelable(false);

            customDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    if (ticketCreated) {
                        if (finishOnClose) {
                            getActivity().finish();
                        } else {
                            FragmentUtils.popBackStack(getActivity());
                        }
                    }
                }
            });
            // The confirm button's colour is set after setConfirmTextAndColor and replaces the
            // theme accent given there.
            customDialog.confirmButton.setTextColor(getResources().getColor(R.color.color_00ACC1));
        }
    }


    /**
     * Shows the cancel and send choice for a validated form. Only the send action calls
     * sendTicket. Cancelling just dismisses the dialog, and the form is discarded.
     */
    private void showConfirmDialog(FeedbackForm form, Context context, String title, String content, String left, String right) {
        if (AppFlags.customUi) {
            if (messageDialog != null && messageDialog.isShowing()) {
                messageDialog.dismiss();

                messageDialog = null;
            }
            messageDialog = new ConfirmDialog(context);
            messageDialog.setTitleText(title);
            messageDialog.setMessageText(content);
            // The texts are passed as (right, left), and onRightClick is the action that sends the
            // ticket.
            messageDialog.setButtonTexts(right, left);

            messageDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onRightClick(Dialog dialog) {
                    dialog.dismiss();
                    sendTicket(form);
                }

                @Override
                public void onLeftClick(Dialog dialog) {
                    dialog.dismiss();

                }
            });
            messageDialog.show();
        } else {
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
                customDialog = null;
            }
            customDialog = new MessageDialog(context, R.style.CustomDialog);
            customDialog.show();
            customDialog.setTitle(title);
            customDialog.setMessage(content);
            customDialog.setCancelTextAndColor(left, ThemeColors.accentPrimary);
            customDialog.setOptionTextAndColor(right, ThemeColors.accentPrimary);
            customDialog.setTwoButtonMode(true);
            customDialog.setCanceledOnTouchOutside(false);
            // Touching outside does not close this dialog, but it stays cancelable through other
            // means. onOption is the only path that sends.
            customDialog.setActionListener(new MessageDialog.DialogActionListener() {
                @Override
                public void onCancel() {
                    customDialog.dismiss();

                }

                @Override
                public void onOption() {
                    customDialog.dismiss();
                    sendTicket(form);
                }
            });
            customDialog.cancelButton.setTextColor(getResources().getColor(R.color.color_00ACC1));
            customDialog.optionButton.setTextColor(getResources().getColor(R.color.color_00ACC1));
        }
    }

    /**
     * The ticket JSON is built before the delay, so it reflects the form that was confirmed.
     */
    private void sendTicket(FeedbackForm form) {
        final String ticketJson = buildTicketJson(form);

        // The progress indicator stays up until resultHandler hides it, whichever result code
        // arrives.
        WAApplication.instance.showProgress(getActivity(), true, WAApplication.instance.getString(R.string.loading));
        // The local debug log is prepared and flushed before the delay, so the wait happens before
        // the logs are requested and uploaded.
        DeviceDebugLog.prepare();
        DeviceDebugLog.flush();

        // sendFeedback runs 5000 ms later on the looper that delayHandler was bound to. onDestroy
        // removes this callback if the fragment goes away first.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendFeedback(ticketJson);
            }
        }, 5000);
    }

    /**
     * Cancels the countdown, the polling timer and any pending delayed send so none of them can
     * post to resultHandler after this point.
     */
    @Override
    public void onDestroy() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
