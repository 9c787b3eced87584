/*
 * Lets the user set the device's weather zip code during setup. Once the activity exists, the
 * device's current weather settings are fetched, and a non-empty zipcode in the reply pre-fills
 * the field. A text watcher keeps the confirm button enabled only while the field has text.
 * Confirm sends the zip to the device, and the reply decides which toast appears. An accepted zip,
 * or skip, switches the current activity to the device's main content through enterMainPage, which
 * then starts playback and cache refreshes. When the page is opened with a zipcode extra, skip is
 * hidden and leaving that way is blocked.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enter Zip细节页
 */
public class EnterZipFragment extends ObserverFragment {

    private Button confirmButton, skipButton, previousButton;
    private EditText zipEdit;
    private Intent launchIntent;
    private DeviceInfo deviceInfo;
    /**
     * Holds the last reply parsed by extractJsonField; each call overwrites it.
     */
    private JSONObject responseJson;
    private String zipText;

    /**
     * Used both as the JSON field name in replies and as the intent extra name that marks the page
     * as opened with a zip.
     */
    private final String zipCodeKey = "zipcode";
    private final String statusKey = "status";
    /**
     * A reply that is exactly this text means the device did not accept the request, and it is
     * never parsed as JSON.
     */
    private final String unknownCommandKey = "unknown command";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only the first time; later calls reuse the same tree, and the
        // binding below runs on it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_easy_speaker_enterzip, null);
        }
        // deviceInfo and launchIntent must be set before bindViews and setListeners, because
        // bindViews reads the intent extra and the click handlers use deviceInfo.
        deviceInfo = com.galsaza.app.WAApplication.instance.currentDevice;
        launchIntent = getActivity().getIntent();
        bindViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts here, after onCreateView, so zipEdit is already bound when the reply
        // arrives.
        loadZipCode();
    }

    // load ZipCode on Enter Zip Page
    private void loadZipCode() {
        // With no current device nothing is fetched, and the field keeps its current text.
        if (deviceInfo != null) {
            DeviceApi.getWeatherInfo(deviceInfo, new StringResponseHandler() {

                @Override
                public void handleSuccessText(String result) {

                    if (!result.equals(unknownCommandKey)) {
                        // extractJsonField returns null for malformed JSON or a missing key; null
                        // and blank values leave the field untouched.
                        String zipCodeStr = extractJsonField(result, zipCodeKey);
                        if ((zipCodeStr != null) && !zipCodeStr.trim().equals("")) {
                            // setText fires the text watcher, which enables the confirm button.
                            zipEdit.setText(zipCodeStr);
                        }
                    }
                }

                @Override
                public void handleFailure(Throwable error) {}
            });
        }
    }


    public void bindViews() {
        zipEdit = (EditText) rootView.findViewById(R.id.enterzip_edit);
        confirmButton = (Button) rootView.findViewById(R.id.enterzip_btn);
        skipButton = (Button) rootView.findViewById(R.id.skip_btn);
        previousButton = (Button) rootView.findViewById(R.id.veasy_link_prev);
        // previous button is shown when the page is opened with a zip code extra
        if (launchIntent.hasExtra(zipCodeKey)) {
            previousButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
        }
        // refresh enter button
        zipText = zipEdit.getText().toString();
        if (zipText.equals("") || zipText == null) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    public void setListeners() {
        zipEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                zipText = zipEdit.getText().toString();
                // Only an empty field disables confirm; any character, even a single space,
                // enables it.
                if (zipText.equals("") && zipText != null) {
                    confirmButton.setEnabled(false);
                    return;
                }
                confirmButton.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                zipText = zipEdit.getText().toString();
                // 设置Zip邮编
                if ((zipText != null) && !zipText.equals("")) {
                    DeviceApi.setWeatherLocation(deviceInfo, zipText, new StringResponseHandler() {

                        @Override
                        public void handleFailure(Throwable error) {
                            // A network failure takes the same path as a rejected zip: the failure
                            // toast appears and the field is cleared.
                            showResultToast(true);
                        }

                        @Override
                        public void handleSuccessText(String param) {
                            if (param.equals(unknownCommandKey)) {
                                showResultToast(true);
                                return;
                            }
                            // 判断status的值是否为空
                            String status = extractJsonField(param, statusKey);
                            if ("".equals(status)) {
                                showResultToast(false);
                            } else {
                                showResultToast(true);
                            }
                        }


                    });
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip leaves setup only when finishWithDevice's conditions hold; otherwise the
                // tap does nothing.
                finishWithDevice(deviceInfo);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    public void initData() {
    }

    /**
     * 从JSON文本中读取指定字段的值，解析失败时返回null
     */
    private String extractJsonField(String str, String key) {
        String value = null;
        try {
            // JSONObject.getString throws JSONException when the key is absent, so a missing key
            // and malformed text both return null after printing the stack trace.
            responseJson = new JSONObject(str);
            value = responseJson.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    private void finishWithDevice(DeviceInfo param) {
        // Leaving needs a non-null device with a non-empty status.profile and no zip extra;
        // otherwise the method returns silently and the page stays.
        if ((param != null) && !StringUtils.isEmpty(param.status.profile)
                && !launchIntent.hasExtra(zipCodeKey)) {
            enterMainPage(param);
            // The zip page's activity closes only after the main page has been set up.
            getActivity().finish();
        }
    }


    /**
     * true shows the failure text and false shows the success text and continues setup; both clear
     * the field, which disables confirm through the watcher.
     */
    private void showResultToast(boolean isCorrect) {
        if (isCorrect) {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.enterzip_failtoast));
            zipEdit.setText("");
        } else {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.enterzip_suctoast));
            zipEdit.setText("");
            finishWithDevice(deviceInfo);
        }
    }

    private void enterMainPage(DeviceInfo deviceInfo) {
        // Works on the activity that AppManager reports as current, not necessarily this
        // fragment's host, and does nothing if there is none.
        MusicContentPagersActivity parentActivity = AppManager.getInstance()
                .getCurrentActivity();
        if (parentActivity != null) {
            DeviceChannel lc = ConnectionManager.getInstance().getChannel(deviceInfo.uuid);

            // With no open channel for the device's uuid, nothing changes and no page switch
            // happens.
            if (lc != null) {
                // The channel, current device and store are updated before the pages are rebuilt,
                // so the fragments created below see the new device.
                WAApplication.instance.setDeviceChannel(lc);

                WAApplication.instance.currentDevice = deviceInfo;
                CurrentDeviceStore
                        .getInstance()
                        .setDeviceId(deviceInfo.uuid);
                CurrentDeviceStore.getInstance().setLoading(false);

                BottomPlayFragment.setFooterVisible(true);
                parentActivity.resetContentPages();
                AlexaReadyInfoFragment fm = new AlexaReadyInfoFragment();
                AlexaPageParams params = new AlexaPageParams();
                params.device = WAApplication.instance.currentDevice;
                // status carries the same container id that the fragment replaces.
                params.status = R.id.vfrag;
                fm.setDeviceInfo(params);
                FragmentUtils.replaceFragment(parentActivity, R.id.vfrag, fm, false);
                parentActivity.setContentVisible(true);
                parentActivity.setSetupVisible(false);

                refreshPlayback(deviceInfo);
            }

        }
    }

    private void refreshPlayback(DeviceInfo deviceInfo) {
        final MusicContentPagersActivity parentActivity = AppManager.getInstance()
                .getCurrentActivity();
        // The thread only posts work; the two posted runnables run 10 ms and 180 ms after posting.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Intent actions match as exact strings, so the trailing spaces in the
                        // last two actions are part of what receivers must register.
                        parentActivity.sendBroadcast(new Intent(
                                "play status update"));
                        parentActivity.sendBroadcast(new Intent(
                                "album info update "));
                        parentActivity.sendBroadcast(new Intent(
                                "album cover update "));
                    }
                }, 10);

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        DeviceCache.getInstance().refresh();

                    }
                }, 180);
                // Unlike the posted steps, the store refresh runs at once on this background
                // thread, and only when the store reports ready.
                if (CurrentDeviceStore.getInstance().isReady()) {
                    CurrentDeviceStore.getInstance().refresh();
                }
            }
        });
        thread.start();
    }
}
