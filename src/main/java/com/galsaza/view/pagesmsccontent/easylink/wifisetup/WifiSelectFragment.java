/*
 * Shows the Wi-Fi networks a speaker can see, so the user can pick one during device setup, and
 * then passes the choice to the password step. On resume, loadWifiList asks the current device for
 * its status to learn which SSID it is on, then fetches its scan list, filters and sorts it,
 * builds a new adapter and preselects the matching row. The chosen network is kept in the static
 * LinkDeviceAddActivity.selectedSpeaker, which item clicks, the Continue button and
 * highlightCurrentSsid all write. A main-looper handler ends the pull-to-refresh state after each
 * load, and the refreshing flag decides whether a loading dialog is shown.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.WifiNetworkAdapter;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.api.DeviceApi;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PasswordStore;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.WifiNetwork;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.utils.ActivityHelper;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.creative.WifiPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;
import com.wiimu.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses the LinkStepFragment helpers for the shared step header and buttons, and casts its activity
 * to LinkDeviceAddActivity for navigation, so it must be hosted by that activity.
 */
public class WifiSelectFragment extends LinkStepFragment {
    /**
     * Inflated once and reused when the view is recreated; setupButtons returns early while it is
     * null.
     */
    private View rootView = null;
    RelativeLayout backgroundLayout;
    private TextView titleText;
    private TextView cancelAllText;
    public RefreshLayout refreshLayout;
    ListView listView;
    WifiNetworkAdapter adapter;
    private ImageView ssidTipImage;
    private TextView devNameText;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation = null;

    private ImageView  midBoxImage = null;
    private Activity activity;
    Resources resources = WAApplication.instance.getResources();

    private NetworkHelper networkHelper;
    private PasswordStore networkStore;
    private PasswordStore lastSsidStore;
    /**
     * Translated SSID the device reported in its last status; highlightCurrentSsid only matches
     * rows while it is non-null.
     */
    private String currentSsid;

    /**
     * Every message ends a refresh, whatever its what value: it clears the flag and stops the
     * spinner. The load callbacks send message 0 on success and on failure.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            refreshing = false;
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
        }
    };

    String searchKey = "";

    DeviceInfo currentDevice = null;

    /**
     * Set by the pull-to-refresh listener so that loadWifiList skips the blocking loading dialog;
     * cleared again by the handler.
     */
    boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode moves the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        lastSsidStore = new PasswordStore(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call; later calls rebind views and listeners and
        // reload the device on the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_connect_network_new_creative, null);
        }

        activity = getActivity();
        bindViews();
        setListeners();
        // loadCurrentDevice creates networkStore, which checkSelectedSsid reads, so it has to run
        // before any list click can arrive.
        loadCurrentDevice();

        bindStepButtons(rootView);

        return rootView;
    }


    public void bindViews() {
        titleText = rootView.findViewById(R.id.vtxt);
        backgroundLayout = rootView.findViewById(R.id.relayout_bg);
        refreshLayout = rootView.findViewById(R.id.swipe_layout);
        listView = rootView.findViewById(R.id.vlist);
        midBoxImage = rootView.findViewById(R.id.wifi_midbox);
        ssidTipImage = rootView.findViewById(R.id.iv_ssid_tip);
        devNameText = rootView.findViewById(R.id.tv_dev_name);

        //starting the loading animation from the xml file
        loadingImage = rootView.findViewById(R.id.iv_loading);
        // The loading animation starts only when the image holds an AnimationDrawable;
        // setOneShot(false) makes it repeat until the view goes away.
        if (loadingImage != null &&
                loadingImage.getDrawable() != null &&
                loadingImage.getDrawable() instanceof AnimationDrawable) {
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
            if (loadingAnimation != null) {
                loadingAnimation.setOneShot(false);
                loadingAnimation.start();
            }
        }

        cancelAllText = rootView.findViewById(R.id.cancel_all);
        // titleText is used with no null check, so the layout must contain that view.
        titleText.setText(StringResources.get("adddevice_Select_your_Wi_Fi_Network_"));
    }

    public void setListeners() {

        if (refreshLayout != null) {
            // The reload waits 500 ms; refreshing is set first so the reload passes false and no
            // dialog covers the swipe spinner.
            refreshLayout.setOnRefreshListener(() -> {
                refreshing = true;
                handler.postDelayed(() -> loadWifiList(false),500);

            });
        }

        // making little check for selected item to take attention
        listView.setOnItemClickListener((parent, view, position, id) -> {
            WifiNetworkAdapter adapter = (WifiNetworkAdapter) listView.getAdapter();
            WifiNetwork selSpeaker = adapter.getNetworks().get(position);
            LinkDeviceAddActivity.selectedSpeaker = selSpeaker;
            // Posting defers the password lookup until this click returns; selectedSpeaker is
            // already set, so the lookup reads the clicked network.
            handler.post(() -> checkSelectedSsid());
            // The adapter's selected position is what the Continue button reads, so the click must
            // update it.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        });

        if(cancelAllText != null){
            cancelAllText.setOnClickListener(v -> {
                goBackOrSearch();
            });
        }

    }

    /**
     * Treats any encryption other than "NONE" as password protected, and only then looks up a
     * saved password in networkStore under the translated SSID.
     */
    final void checkSelectedSsid() {
        boolean having_password = !LinkDeviceAddActivity.selectedSpeaker.encryption.equals("NONE");
        if (having_password) {
            String name = ByteUtils.translate(LinkDeviceAddActivity.selectedSpeaker.ssid);
            String password = networkStore.getPassword(name);

            if (password == null) {
            }
        }
    }


    /**
     * Records WAApplication.instance.currentDevice, sets up the step buttons, and creates the
     * password store and network helper used later.
     */
    public void loadCurrentDevice() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null && devNameText != null) {
            devNameText.setText(device.name);
        }
        currentDevice = device;
        // The label ends up with the resource text whether or not a device name was set just
        // above.
        if(devNameText != null){
            String addNoteStr = StringResources.get("adddevice_Your_Wi_Fi");
            devNameText.setText(addNoteStr);
        }

        setupButtons();

        networkStore = new PasswordStore(getActivity());
        networkHelper = new NetworkHelper(getActivity());

        ActivityHelper.init(getActivity());
    }

    /**
     * Configures the shared step header: Prev is hidden and Next is shown but labelled Cancel,
     * which onNext handles by finishing the activity.
     */
    public void setupButtons() {
        if (rootView == null)
            return;
        setPrevShown(rootView, false);
        setNextShown(rootView, true);
        setTitleText(rootView, StringResources.get("adddevice_Add_Device"));
        setNextText(rootView, StringResources.get("adddevice_Cancel"));

        // Model "OMNI" gets its own tip image; every other model gets the default one.
        ssidTipImage.setImageResource(
                modelName.equals("OMNI")
                        ? R.drawable.deviceaddflow_selectwifi_001_an_omni
                        : R.drawable.deviceaddflow_selectwifi_001_an
        );

        // The largest fade duration keeps the scrollbar from fading out.
        listView.setScrollBarFadeDuration(Integer.MAX_VALUE);

        Button continueButton = rootView.findViewById(R.id.btn_continue);
        continueButton.setText(StringResources.get("adddevice_Continue").toUpperCase());
        continueButton.setOnClickListener(v -> {
            // the list may not have been loaded yet
            if (adapter == null)
                return;
            // A position of -1 means no row is chosen, which loadWifiList also sets when the
            // device SSID is not in the list, so the click does nothing.
            int p = adapter.getSelectedPosition();
            List<WifiNetwork> networks;
            if (p >= 0 && (networks = adapter.getNetworks()) != null && networks.get(p) != null) {
                // The chosen network is stored in the static field and handed to the password
                // fragment, which the hosting activity then shows.
                WifiNetwork selected = LinkDeviceAddActivity.selectedSpeaker = networks.get(p);
                WifiPasswordFragment frag_wifi = new WifiPasswordFragment();
                frag_wifi.setSpeakerInfo(selected);
                ((LinkDeviceAddActivity) getActivity()).showFragment(frag_wifi, true);
            }
        });
    }

    /**
     * Asks for the device's Alexa account status and shows the Alexa info page on the main thread:
     * "login" opens it as signed in, "not login" as signed out, and any other status shows
     * nothing. On error it opens the page as signed out and shows a failure toast.
     */
    private void checkAlexaLogin(DeviceInfo device) {
        AlexaAuth.getUserInfo(device, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {
            @Override
            public void onSuccess(AlexaLoginResult result) {
                if (WifiSelectFragment.this.handler != null) {
                    WifiSelectFragment.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.status.equals("login")) {
                                WifiSelectFragment.this.showAmazonPage(device, true);
                            } else if (result.status.equals("not login")) {
                                WifiSelectFragment.this.showAmazonPage(device, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errCode, Exception error) {
                WifiSelectFragment.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WifiSelectFragment.this.showAmazonPage(device, false);
                        WAApplication.instance.showToast(WifiSelectFragment.this.getActivity(), true, StringResources.get("adddevice_Fail"));
                    }
                });
            }
        });
    }

    /**
     * Builds the page parameters from the device and the frame container id, enables easy-link
     * mode, and lets the hosting activity show the Alexa page.
     */
    private void showAmazonPage(DeviceInfo device, boolean isLogin) {
        AlexaReadyInfoFragment alexaReadyInfoFragment = new AlexaReadyInfoFragment();
        AlexaPageParams alexaParams = new AlexaPageParams();
        alexaParams.device = device;
        alexaParams.status = R.id.vlink_add_frame;
        alexaReadyInfoFragment.setDeviceInfo(alexaParams);
        alexaReadyInfoFragment.setLoggedIn(isLogin);
        alexaReadyInfoFragment.setEasyLinkMode(true);
        ((LinkDeviceAddActivity) getActivity()).showFragment(alexaReadyInfoFragment, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 returning result 2 is handled: it checks Alexa login when the activity
        // has a device and the result carries an "Alexa" extra. Every other combination closes the
        // activity.
        if(requestCode == 1 && resultCode == 2) {
            DeviceInfo device = ((LinkDeviceAddActivity) getActivity()).getDevice();
            if (device != null && data.hasExtra("Alexa")) {
                checkAlexaLogin(device);
            }
        } else{
            getActivity().finish();
        }
    }

    ////As soon as we start this fragment loadWifiList method will be called
    private void loadWifiList(boolean showLoading) {
        // The dialog appears only when the caller asks for it and no swipe refresh is running;
        // onResume passes true and the refresh listener passes false.
        if((!refreshing) && showLoading){
            WAApplication.instance.showLoading(getActivity(),true,StringResources.get("adddevice_Please_wait"));
        }
        // With no current device there is nothing to query, so any dialog is hidden and the load
        // ends here.
        if (WAApplication.instance.currentDevice == null) {
            WAApplication.instance.showLoading(getActivity(), false, null);
            return;
        }
        // query the speaker status to get its current ssid
        DeviceApi.queryStatus(WAApplication.instance.currentDevice, new DeviceApi.StatusCallback() {
            @Override
            public void onSuccess(String s, DeviceStatus errMsg) {
                DeviceStatus status = errMsg;

                // The device SSID is translated once and cached; the scan request is nested inside
                // this callback so the list can be matched against it.
                final String currentId = status.wifiSsid;
                final String ssid = ByteUtils.translate(currentId);
                WifiSelectFragment.this.currentSsid = ssid;

                //this is getting ap scanning list
                DeviceApi.getApList(WAApplication.instance.currentDevice, new DeviceApi.ApListCallback() {
                    @Override
                    public void onSuccess(String s, List<WifiNetwork> errMsg) {
                        List<WifiNetwork> result = errMsg;
                        // Stops any swipe spinner before the list is rebuilt; skipped once the
                        // fragment has lost its activity.
                        if(WifiSelectFragment.this.handler != null && WifiSelectFragment.this.getActivity() != null){
                            WifiSelectFragment.this.handler.sendEmptyMessage(0);
                        }
                        // Each load builds a fresh adapter; the Continue button ignores clicks
                        // until the first one exists.
                        adapter = new WifiNetworkAdapter(getActivity());
                         // check ssid exist
                        boolean exist = false;
                        // Scan entries are compared with the device SSID by their translated SSID,
                        // stopping at the first match.
                        for (int i = 0; i < result.size(); i++) {
                            final String wifiNameInlist = ByteUtils.translate(result.get(i).ssid);
                            if (ssid.equals(wifiNameInlist)) {
                                exist = true;
                                break;
                            }
                        }

                        // If the device is on a network the scan did not report, an entry for it
                        // is put at the front with fixed values so the user can still choose it.
                        // Its bssid passes the filter below, and its rssi of 100 sorts it ahead of
                        // every entry with a lower rssi.
                        if (!exist && ssid != null && ssid.length() > 0) {
                            WifiNetwork fakeNetwork = new WifiNetwork();
                            fakeNetwork.ssid = ssid;
                            fakeNetwork.bssid = "00:00:00:00:00:01";
                            fakeNetwork.rssi = 100;
                            fakeNetwork.channel = 1;
                            fakeNetwork.auth = "OPEN";
                            fakeNetwork.encryption = "";

                            result.add(0, fakeNetwork);
                        }

                        List<WifiNetwork> tempNetworksList = new ArrayList<>();
                        for (int i = 0; i < result.size(); i++) {
                            WifiNetwork wifiNetwork = result.get(i);
                            final String wifiNameInlist = ByteUtils.translate(result.get(i).ssid);
                            final String bssid = result.get(i).bssid;

                            // Drops entries with no bssid and entries whose bssid begins with any
                            // of the listed prefixes, each written both with and without the
                            // leading zero.
                            if (StringUtils.isEmpty(bssid))
                                continue;
                            if (bssid.startsWith("00:22:6c"))
                                continue;
                            if (bssid.startsWith("00:25:92"))
                                continue;
                            if (bssid.startsWith("0:22:6c"))
                                continue;
                            if (bssid.startsWith("0:25:92"))
                                continue;
                            tempNetworksList.add(wifiNetwork);
                        }

                        WifiNetwork[] mNetworks = tempNetworksList.toArray(new WifiNetwork[0]);
                        WifiNetwork temp;
                        // In-place exchange sort by rssi, highest first; on equal rssi the entry
                        // whose raw ssid is larger by compareTo comes first. Example: [A 40, B 70,
                        // C 70] becomes [B, A, C] at j=1, [C, A, B] at j=2, then [C, B, A] when
                        // i=1.
                        for (int i = 0; i < mNetworks.length; i++) {
                            for (int j = i; j <= mNetworks.length - 1; j++) {
                                if (mNetworks[i].rssi < mNetworks[j].rssi) {
                                    temp = mNetworks[i];
                                    mNetworks[i] = mNetworks[j];
                                    mNetworks[j] = temp;
                                } else if (mNetworks[i].rssi == mNetworks[j].rssi) {
                                    if (mNetworks[i].ssid.compareTo(mNetworks[j].ssid) < 0) {
                                        temp = mNetworks[j];
                                        mNetworks[j] = mNetworks[i];
                                        mNetworks[i] = temp;
                                    }
                                }
                            }
                        }
                        // Arrays.asList wraps the array, so the adapter's list is fixed-size and
                        // cannot grow.
                        adapter.setNetworks(Arrays.asList(mNetworks));
                        List<WifiNetwork> xxxNetworks = Arrays.asList(mNetworks);
                        if(xxxNetworks != null){
                            // Logs each network's raw SSID and then its translated form.
                            for (WifiNetwork x : xxxNetworks){
                                Logger.log("WIFI SSID: "+x.ssid);
                                String xxx = ByteUtils.translate(x.ssid);
                                Logger.log("WIFI SSID after translating: "+xxx);
                            }
                        }
                        
                        adapter.setCurrentSsid(ssid);

                        // Picks the first row whose translated, normalized SSID equals the
                        // device's, with the device SSID translated again here on top of the
                        // earlier translation; selected stays -1 when nothing matches.
                        int selected = -1;
                        for (int j = 0; j < adapter.getNetworks().size(); j++) {
                            final WifiNetwork network = adapter.getNetworks().get(j);
                            String wifi_ssid = ByteUtils.translate(ssid);
                            wifi_ssid = WAApplication.normalizeSsid(wifi_ssid);

                            String wifi_ssid1 = ByteUtils.translate(network.ssid);
                            wifi_ssid1 = WAApplication.normalizeSsid(wifi_ssid1);
                            if (wifi_ssid.equals(wifi_ssid1)) {
                                selected = j;
                                break;
                            }
                        }
                        adapter.setSelectedPosition(selected);

                        ((Activity) listView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setAdapter(adapter);

                                highlightCurrentSsid();
                            }
                        });
                        // Hides the dialog on success whether or not this load showed it.
                        WAApplication.instance.showLoading(WifiSelectFragment.this.getActivity(),  false,null);
                    }

                    @Override
                    public void onFailure(Throwable errMsg) {
                        if(WifiSelectFragment.this.handler != null && WifiSelectFragment.this.getActivity() != null){
                            WifiSelectFragment.this.handler.sendEmptyMessage(0);
                        }
                        WAApplication.instance.showLoading(WifiSelectFragment.this.getActivity(),  false,null);
                    }

                });
            }

            @Override
            public void onFailure(Throwable errMsg) {
                if(WifiSelectFragment.this.handler != null && WifiSelectFragment.this.getActivity() != null){
                    WifiSelectFragment.this.handler.sendEmptyMessage(0);
                }
                WAApplication.instance.showLoading(WifiSelectFragment.this.getActivity(),  false,null);
            }
        });
    }

    /**
     * Compares each row with WAApplication.instance.connectedSsid, or with an empty string when
     * that is blank, after normalizing both. On a match it stores the network in selectedSpeaker,
     * checks and scrolls to its row, and marks it in the adapter. While currentSsid is null, each
     * pass clears selectedSpeaker instead.
     */
    private void highlightCurrentSsid() {
        WifiNetworkAdapter adapter = (WifiNetworkAdapter) listView.getAdapter();
        List<WifiNetwork> networkList = adapter.getNetworks();
        String ssid = "";
        if (!StringUtils.isEmpty(WAApplication.instance.connectedSsid)) {
            ssid = WAApplication.instance.connectedSsid;
        }
        for (WifiNetwork network : networkList) {
            String wifi_ssid = ByteUtils.translate(network.ssid);
            if (currentSsid != null) {

                String newssid =  WAApplication.normalizeSsid(ssid);
                String newssidwifi = WAApplication.normalizeSsid(wifi_ssid);
                if (newssid.equals(newssidwifi)) {
                    LinkDeviceAddActivity.selectedSpeaker = network;
                    int position = networkList.indexOf(network);
                    View v = listView.getChildAt(0);
                    // The first visible child's top offset is reused as the y offset for the
                    // matched row, or 0 when the list has no children yet.
                    int top = (v == null) ? 0 : v.getTop();
                    listView.setItemChecked(position, true);
                    listView.setSelectionFromTop(
                            position,
                            top
                    );
                    // The field is the same adapter that loadWifiList attached; the local variable
                    // above shadows it.
                    this.adapter.setSelectedPosition(position);

                    if (LinkDeviceAddActivity.selectedSpeaker != null) {
                        // Looks up the remembered password for the raw SSID of the matched
                        // network.
                        lastSsidStore.getPassword(LinkDeviceAddActivity.selectedSpeaker.ssid);
                    }

                }
            } else {
                LinkDeviceAddActivity.selectedSpeaker = null;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops pending handler work, including delayed refresh reloads, so that only the fresh
        // load below runs and shows the dialog.
        if(handler != null){
            if(WifiSelectFragment.this.getActivity() != null){
                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(hideLoadingTask);
            }
        }
        loadWifiList(true);
    }

    /**
     * Hides the loading dialog; onResume removes any pending run of it.
     */
    Runnable hideLoadingTask = ()-> WAApplication.instance.showLoading(getActivity(),false,null);

    @Override
    public void onPrev() {
        super.onPrev();
        if(getActivity() != null){
            // Pops the previous step off the fragment back stack; skipped once the fragment has no
            // activity.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onNext() {
        super.onNext();
        // Next is labelled Cancel, so it ends the whole add-device flow.
        getActivity().finish();
    }

    @Override
    public void onStop() {
        // Hides any dialog a load still in progress may have left open when the fragment stops.
        WAApplication.instance.showLoading(getActivity(),false,null);
        super.onStop();
    }
}
