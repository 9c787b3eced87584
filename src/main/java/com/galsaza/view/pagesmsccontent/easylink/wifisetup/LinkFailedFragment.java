/*
 * Shows the outcome of the direct Wi-Fi connection step and, in the Alexa flow, moves on to
 * voice-assistant login or device naming. On view creation it fills in the failure texts, wires
 * the retry, help and cancel links, and schedules the Alexa follow-up. It also asks the device at
 * the current device's IP for its connect state, and the reply text picks the message in
 * showResult. The delayed follow-up and the login callbacks' view work are posted to the
 * main-looper handler field. The alias screen started with request code 1 reports back through
 * onActivityResult, which may go on to the Alexa login check.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.AppFlags;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.dueros.DuerosAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.utils.ByteUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.dueros.DuerosReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import org.apache.http.Header;

public class LinkFailedFragment extends LinkStepFragment {

    private Resources resources = null;
    private View rootView = null;
    private ImageView failIcon = null;
    private TextView titleText = null;
    private TextView failedMessageText = null;
    private TextView retryText = null;
    private TextView helpText;
    private TextView cancelText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken from the application instance rather than the fragment, so it does not depend on
        // the fragment being attached yet.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is kept in the field and reused, so a later onCreateView returns the
        // same views and runs the setup on them again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_direct_failed_creative, null);
        }
        Log.i("MUZO-UI", "直连阶段 apConnected = " + LinkDeviceAddActivity.isAlexaFlow);
        initViews();
        bindListeners();
        // scheduleNextStep runs first, but its Alexa work is posted with a 1000 ms delay, so the
        // connect-state request below is issued before that follow-up runs.
        scheduleNextStep();
        bindStepButtons(rootView);
        fetchDeviceInfo();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Uses the "error" text when there is no current device or it has no IP. Otherwise the reply
     * body goes to showResult as a string: an empty body makes showResult return early, and a
     * failed request counts as "error".
     */
    private void fetchDeviceInfo() {
        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info == null || info.ip == null) {
            showResult("error");
        } else {
            DeviceWifiCommands.getConnectState(info.ip, new StringResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] header, byte[] data) {
                    super.onSuccess(code, header, data);
                    // new String(data) decodes with the platform default charset, and a null body
                    // becomes the empty string.
                    String text = data == null ? "" : new String(data);
                    Log.i("MUZO-UI", "onSuccess = " + text);
                    showResult(text);
                }

                @Override
                public void onFailure(int code, Header[] header, byte[] data, Throwable error) {
                    super.onFailure(code, header, data, error);
                    showResult("error");
                }
            });
        }
    }

    /**
     * Looks up the views and sets the default texts, formatting the selected speaker's decoded
     * SSID into the failed-to-connect message, and hides the step bar's next and previous buttons.
     * In the Alexa flow the page becomes a success page instead, with the success icon, the
     * connected title and the action links hidden. Otherwise showResult("error") is applied at
     * once, before any reply arrives.
     */
    public void initViews() {

        failIcon = (ImageView) rootView.findViewById(R.id.img_failed);
        titleText = (TextView) rootView.findViewById(R.id.txt_dev_add_failed);
        failedMessageText = (TextView) rootView.findViewById(R.id.tvfailed);
        retryText = (TextView) rootView.findViewById(R.id.vtxt_retry);
        cancelText = (TextView) rootView.findViewById(R.id.cancel_all);

        titleText.setText(StringResources.get("adddevice_UH_OH_"));
        retryText.setText(StringResources.get("adddevice_Retry"));

        helpText = (TextView) rootView.findViewById(R.id.help);
        if (helpText != null) {
            helpText.setText(StringResources.get("adddevice_Help"));
            helpText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        String name = ByteUtils.decode(LinkDeviceAddActivity.selectedSpeaker.ssid);
        String text = String.format(StringResources.get("adddevice_Failed_to_connect_to_Wi_Fi_network____please_try_again_"), name);
        failedMessageText.setText(text);
        // The step bar title is the upper-cased form of the same UH_OH string used for the page
        // title.
        setTitleText(rootView, StringResources.get("adddevice_UH_OH_").toUpperCase());
        setNextText(rootView, StringResources.get("adddevice_Cancel"));

        setNextShown(rootView, false);
        setPrevShown(rootView, false);

        if (LinkDeviceAddActivity.isAlexaFlow) {
            failIcon.setImageResource(R.drawable.deviceaddflow_alternateaddsucess_001_2);
            helpText.setVisibility(View.INVISIBLE);
            retryText.setVisibility(View.INVISIBLE);
            cancelText.setVisibility(View.INVISIBLE);
            failedMessageText.setText(StringResources.get("adddevice_The_speaker_has_connected_successfully_"));
            setTitleText(rootView, StringResources.get("adddevice_Connected"));
        } else {
            showResult("error");
        }
    }

    /**
     * Retry returns to the device-setting step, help opens the help step, and cancel finishes the
     * hosting activity. Help and cancel are wired only when the layout contains their views.
     */
    public void bindListeners() {
        retryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing while getActivity() is null.
                if (getActivity() != null)
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SETTING, false);
            }
        });

        if (helpText != null)
            helpText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_HELP);
                }
            });

        if (cancelText != null)
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
    }


    /**
     * Returns early, leaving the text as it is, when getActivity() is null or the response is empty.
     * Outside the Alexa flow, when the response is neither PAIRFAIL nor OK and the selected
     * speaker's decoded name is non-null, the final block sets the failed-to-connect text.
     */
    private void showResult(String response) {
        if (getActivity() == null || StringUtils.isEmpty(response))
            return;
        // s stays empty when no branch matches, for example a response other than PAIRFAIL or OK
        // while no speaker is selected.
        String s = "";
        if (response.equals("PAIRFAIL")) {
            s = StringResources.get("adddevice_The_password_you_entered_is_incorrect");
        } else if (response.equals("OK")) {
            s = StringResources.get("adddevice_The_speaker_has_connected_successfully_");
        } else if (LinkDeviceAddActivity.selectedSpeaker != null) {
            String name = ByteUtils.decode(LinkDeviceAddActivity.selectedSpeaker.ssid);
            if (name != null) {
                String end = StringResources.get("adddevice__connect_fail");
                s = name + end;
            }
        }
        // With the flag off, s gets a full stop and is shown. "PAIRFAIL" shows the
        // incorrect-password text plus "." and "OK" shows the connected text plus ".".
        if (!AppConfig.showNetworkFailText) {
            s = s + ".";
            failedMessageText.setText(s);

        } else {

            // With the flag on, s is not used: the formatted failed-to-connect text is shown,
            // replaced by the connected text in the Alexa flow.
            String name = ByteUtils.decode(LinkDeviceAddActivity.selectedSpeaker.ssid);
            String text = String.format(StringResources.get("adddevice_Failed_to_connect_to_Wi_Fi_network____please_try_again_"), name);
            failedMessageText.setText(text);
            if (LinkDeviceAddActivity.isAlexaFlow) {
                failedMessageText.setText(StringResources.get("adddevice_The_speaker_has_connected_successfully_"));
            }
        }
        // Traced for "error" outside the Alexa flow, with a selected speaker whose decoded name is
        // non-null: whatever the flag chose above, this block overwrites it with the formatted
        // failed-to-connect text. The flag therefore only changes the result for PAIRFAIL, for OK
        // or in the Alexa flow.
        if (LinkDeviceAddActivity.selectedSpeaker != null && !LinkDeviceAddActivity.isAlexaFlow
                && !response.equals("PAIRFAIL") && !response.equals("OK")) {
            String name = ByteUtils.decode(LinkDeviceAddActivity.selectedSpeaker.ssid);
            if (name != null) {
                String text = String.format(StringResources.get("adddevice_Failed_to_connect_to_Wi_Fi_network____please_try_again_"), name);
                failedMessageText.setText(text);
            }
        }
    }

    /**
     * Only the Alexa flow schedules work. After 1000 ms on the main looper, the runnable picks
     * direct voice linking, the login check, naming the device, or finishing. A device counts as
     * named when its name is non-blank and differs from its SSID, and unnamed devices go to
     * AliasSettingActivity first. onSetupDone is called in both flows right after scheduling.
     */
    public void scheduleNextStep() {
        if (LinkDeviceAddActivity.isAlexaFlow) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay can outlive the fragment, so the step is skipped once the fragment
                    // is detached or has no activity.
                    if (getActivity() == null || !isAdded())
                        return;
                    DeviceInfo info = WAApplication.instance.currentDevice;
                    if (AppFlags.directVoiceLink) {
                        startAlexaLink(info);
                    } else {
                        // Voice setup applies only when the app supports it and the device status
                        // carries a non-empty service key.
                        boolean isDuerosSupport = AppConfig.voiceSetupSupported && !TextUtils.isEmpty(info.status.serviceKey);
                        if (isDuerosSupport) {
                            // For example, name "Kitchen" with SSID "Speaker_1234" counts as
                            // named, while a name equal to the SSID or made only of spaces does
                            // not.
                            if (!info.ssid.equals(info.name) && info.name.trim().length() != 0) {
                                checkAlexaLogin(info);
                            } else {
                                Intent intent = new Intent(getActivity(), AliasSettingActivity.class);
                                // Request code 1 ties this launch to onActivityResult, which
                                // continues to the login check or finishes the activity.
                                intent.putExtra("fromWPS", "fromWPS");
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            if (!info.ssid.equals(info.name) && info.name.trim().length() != 0) {
                                // A named device without voice setup refreshes the shared device
                                // cache and closes the add flow.
                                DeviceCache.getInstance().refresh();
                                getActivity().finish();
                            } else {
                                Intent intent = new Intent(getActivity(), AliasSettingActivity.class);
                                // Started without a result, so this path ends the add flow here
                                // and naming goes on in the alias screen alone.
                                startActivity(intent);
                                getActivity().finish();
                            }
                            // Removes any still-queued copy of this runnable from the handler; the
                            // copy now running is not affected.
                            handler.removeCallbacks(this);
                        }
                    }
                }
            }, 1000);
        }
        onSetupDone();
    }

    /**
     * Main-looper handler, so every Runnable posted to it, including those posted from the login
     * callbacks, runs on the UI thread where views and fragments are changed.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void onSetupDone() {
    }

    /**
     * Shows a progress dialog and posts a task that hides it after 20 s (1000 * 20 = 20000 ms)
     * whether or not a reply has come. It then asks DuerosAuth for the device's "ALEXA" user info.
     * A reply hides the dialog and, through the handler, shows DuerosReadyInfoFragment for this
     * device with its login state. An error hides the dialog and shows the fail toast.
     */
    private void startAlexaLink(final DeviceInfo info) {
        String msg = StringResources.get("adddevice_Please_wait");
        WAApplication.instance.showProgressDialog(getActivity(), true, msg);

        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 1000 * 20);

            DuerosAuth.getUserInfo(info, "ALEXA", new DuerosAuth.DuerosUserInfoCallback() {
                @Override
                public void onSuccess(final AlexaLinkResult result) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DuerosReadyInfoFragment frag = new DuerosReadyInfoFragment();
                                // The entry pairs the device with the vlink_add_frame view id held
                                // in its state field.
                                DeviceEntry entry = new DeviceEntry(1);
                                entry.device = info;
                                entry.state = R.id.vlink_add_frame;
                                frag.setLoginInfo(entry);

                                boolean loggedIn = false;
                                // Any status other than "login" is treated as not logged in.
                                if (result.status.equals("login")) {
                                    loggedIn = true;
                                } else if (result.status.equals("not login")) {
                                    loggedIn = false;
                                }

                                frag.setLoggedIn(loggedIn);

                                // The fragment is shown only while getActivity() is non-null.
                                if (frag != null && getActivity() != null) {
                                    ((LinkDeviceAddActivity) getActivity()).showFragment(frag, false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, Exception e) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, StringResources.get("adddevice_Fail"));
                }
            });
        }
    }

    /**
     * Asks AlexaAuth for the device's "ALEXA" login state and, through the handler, opens the
     * Alexa ready page as logged in or not. An error opens the same page as not logged in and also
     * shows the fail toast.
     */
    private void checkAlexaLogin(final DeviceInfo info) {
        AlexaAuth.getUserInfo(info, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {
            @Override
            public void onSuccess(final AlexaLoginResult result) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any status other than "login" or "not login" shows nothing.
                            if (result.status.equals("login")) {
                                showAmazonFrame(info, true);
                            } else if (result.status.equals("not login")) {
                                showAmazonFrame(info, false);
                            }
                            handler.removeCallbacks(this);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAmazonFrame(info, false);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.get("adddevice_Fail"));
                    }
                });
            }
        });
    }

    /**
     * Builds AlexaReadyInfoFragment in easy-link mode with the device and the vlink_add_frame id,
     * then has the hosting LinkDeviceAddActivity show it. Posted callbacks can run after the
     * fragment has left, hence the activity and isAdded checks.
     */
    private void showAmazonFrame(DeviceInfo info, boolean loggedIn) {
        if (getActivity() == null)
            return;
        // Nothing is shown unless isAdded() returns true.
        if (isAdded()) {
            AlexaReadyInfoFragment f = new AlexaReadyInfoFragment();
            AlexaPageParams params = new AlexaPageParams();
            params.device = info;
            params.status = R.id.vlink_add_frame;
            f.setDeviceInfo(params);
            f.setLoggedIn(loggedIn);
            f.setEasyLinkMode(true);
            ((LinkDeviceAddActivity) getActivity()).showFragment(f, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the alias screen started with request code 1. Result code 2 continues to the
        // Alexa login only when the data carries an "Alexa" extra. Any other request or result
        // code calls getActivity().finish().
        if (requestCode == 1 && resultCode == 2) {
            // A result code 2 without the "Alexa" extra, or with no device from the activity,
            // leaves the activity open on this page.
            DeviceInfo info = ((LinkDeviceAddActivity) getActivity()).getDevice();
            if (info == null)
                return;
            if (data.hasExtra("Alexa")) {
                checkAlexaLogin(info);
            }
        } else {
            getActivity().finish();
        }
    }

}
