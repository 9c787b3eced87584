/*
 * Builds the music-services page of the content pager. The page shows a My Music row and a list of
 * streaming-service tiles, with each tile's enabled flag kept in a private SharedPreferences file.
 * In normal mode the adapter lists only enabled tiles, and a tap goes through onServiceSelected.
 * That method checks a device feature code and then does one of three things: opens the service's
 * page in R.id.vfrag after clearing the back stack, starts an activity, or first asks the device
 * which account is logged in (iHeartRadio, Napster, Alexa) and picks a login or content page from
 * the reply. In edit mode every tile is listed with a check mark, taps flip the flags, and leaving
 * edit mode writes them back. The adapter's two lists and the handler that carries callback
 * results are the state these paths share.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.app.WAApplication;
import app.core.AppConfig;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.api.iheart.IHeartRadioManager;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.rhapsody.RhapsodyService;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.MenuItem;
import com.galsaza.model.sources.MusicSourceManager;
import com.galsaza.model.feature.FeatureChecker;
import com.galsaza.model.feature.FeatureFlags;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.rhapsody.AccountStatus;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaBaseFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonAlexaFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartIndexFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;
import com.galsaza.view.pagesmsccontent.rhapsody.RhapsodyBaseFragment;
import com.galsaza.view.pagesmsccontent.rhapsody.RhapsodyLoginFragment;
import com.galsaza.view.pagesmsccontent.rhapsody.RhapsodyLoginFragment2;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzLoginFragment;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzMainFragment;
import com.galsaza.view.pagesmsccontent.spotify.SpotifyActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalInitFragment;
import com.galsaza.view.pagesmsccontent.tunein.TuneInFragment;
import com.galsaza.view.pagesmsccontent.albumdetail.QingtingMainFragment;
import com.galsaza.view.pagesmsccontent.douban.DoubanLoginFragment;
import com.galsaza.view.pagesmsccontent.genre.XimalayaFragment;
import com.galsaza.view.pagesmsccontent.qqmusic.QQplayReadyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content page for choosing a music source; it relies on the hosting activity being a
 * MusicContentPagersActivity, which several methods cast to.
 */
public class CreativeMusicOverviewFragment extends PresetPageFragment {
    private TextView pluginsText;
    private TextView myMusicText;
    private Button backButton;
    private TextView titleText;
    private Button moreButton;
    private RelativeLayout myMusicLayout;
    private Button editButton;
    private ListView serviceList;
    private MusicServiceAdapter serviceAdapter;
    private Resources resources;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hides the shared bottom play footer for as long as this overview page is being created
        // and shown.
        BottomPlayFragment.setFooterVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment manager
        // attaches the returned root.
        rootView = inflater.inflate(R.layout.creative_music_overview, null);
        resources = WAApplication.instance.getResources();
        // The order matters. initPageViews looks up the views and creates the adapter,
        // bindPageListeners attaches listeners to those views, and finishPageSetup styles them.
        // Reordering would hit null fields.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment; the login callbacks post their page switches through it so the fragment
     * transactions run on that thread rather than the callback's.
     */
    Handler handler = new Handler();

    @Override
    public void initPageViews() {
        pluginsText = (TextView) rootView.findViewById(R.id.txt_plugins);
        myMusicText = (TextView) rootView.findViewById(R.id.txt_My_Music);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        myMusicLayout = (RelativeLayout) rootView.findViewById(R.id.rl_mymusic);
        editButton = (Button) rootView.findViewById(R.id.btn_edit);
        serviceList = (ListView) rootView.findViewById(R.id.vlist);
        // The adapter must exist before loadMusicServices runs at the end of this method, because
        // that method hands its list straight to the adapter.
        serviceAdapter = new MusicServiceAdapter();
        serviceList.setAdapter(serviceAdapter);
        // INVISIBLE rather than GONE keeps the button's space, so the header layout around the
        // title does not shift.
        moreButton.setVisibility(View.INVISIBLE);
        super.initPageView(rootView);

        // Starts in normal mode, so the button reads Edit; toggleEditMode swaps it to Done and
        // back.
        editButton.setText(StringResources.get("mymusic_Edit"));
        pluginsText.setText(StringResources.get("content_plugins"));
        myMusicText.setText(StringResources.get("mymusic_My_Music"));
        // Needs getActivity() to be non-null, since the preferences file is opened through the
        // activity.
        loadMusicServices();
    }

    @Override
    public void bindPageListeners() {
        myMusicLayout.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        serviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode the position indexes the full list and the tap only flips the
                // tile's flag; nothing is saved until toggleEditMode leaves edit mode.
                if (serviceAdapter.isEditMode()) {
                    List<MusicServiceItem> services = serviceAdapter.getServices();
                    MusicServiceItem service = services.get(position);
                    // The item is changed in place. For example, tapping TuneIn in edit mode turns
                    // it from enabled to disabled, its check mark hides, and it drops out of the
                    // normal-mode list.
                    service.enabled = !service.enabled;
                    // Re-setting the same list rebuilds the enabled-only list and notifies the
                    // ListView, which redraws the check mark.
                    serviceAdapter.setServices(services);
                } else {
                    // In normal mode getItem reads the enabled-only list, so the position maps to
                    // a visible enabled tile, not to the full list.
                    MusicServiceItem service = (MusicServiceItem) serviceAdapter.getItem(position);
                    onServiceSelected(service);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        backButton.setBackgroundResource(R.drawable.play_home_back_select);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        // Shifts the back button in by the px10 dimension; the layout params must be read, changed
        // and set back for the margin to take effect.
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px10);
        backButton.setLayoutParams(layoutParams);
        rootView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
        titleText.setText(StringResources.get("content_Music"));
        // Fixed 18sp title size, set in scaled pixels so it follows the user's font scale.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are compared by identity, so only the three views registered in
            // bindPageListeners lead anywhere; any other view is ignored.
            if (v == backButton) {
                ((MusicContentPagersActivity) getActivity()).goBack(true);
            } else if (v == myMusicLayout) {
                openLocalMusic();
            } else if (v == editButton) {
                toggleEditMode();
            }
        }
    };

    private void loadMusicServices() {
        // The same file name is used in toggleEditMode; both must agree or saved flags will not be
        // read back.
        SharedPreferences preferences = getActivity().getSharedPreferences("FragCreativeMusicOverview", Context.MODE_PRIVATE);
        // The order of adds below is the display order and the position order used by the click
        // listener: TIDAL, iHeartRadio, TuneIn, Napster, Spotify, Alexa when present, Qobuz, then
        // the extra sources.
        List<MusicServiceItem> services = new ArrayList<>();

        MusicServiceItem tidal = new MusicServiceItem(R.drawable.sourcemanage_sourcehome_013_default,
                StringResources.get("TIDAL"), "TiDal", "TIDAL_STATUS");
        // A missing key counts as enabled. For example, on first run nothing is stored, so every
        // tile starts enabled; after the user disables TIDAL and saves, the stored false is read
        // here.
        tidal.enabled = preferences.contains("TIDAL_STATUS") ? preferences.getBoolean("TIDAL_STATUS", true) : true;
        services.add(tidal);

        MusicServiceItem iHeartRadio = new MusicServiceItem(R.drawable.sourcemanage_sourcehome_008_default,
                StringResources.get("iheartradio_iHeartRadio"), "IHeartRadio", "IHEARTRADIO_STATUS");
        iHeartRadio.enabled = preferences.contains("IHEARTRADIO_STATUS") ? preferences.getBoolean("IHEARTRADIO_STATUS", true) : true;
        services.add(iHeartRadio);

        MusicServiceItem tuneIn = new MusicServiceItem(R.drawable.sourcemanage_sourcehome_006_default,
                StringResources.get("tunein_TuneIn"), "TuneIn", "TUNEIN_STATUS");
        tuneIn.enabled = preferences.contains("TUNEIN_STATUS") ? preferences.getBoolean("TUNEIN_STATUS", true) : true;
        services.add(tuneIn);

        MusicServiceItem rhapsody = new MusicServiceItem(R.drawable.sourcemanage_sourcehome_016_default,
                StringResources.get("Napster"), "Rhapsody", "NAPSTER_STATUS");
        rhapsody.enabled = preferences.contains("NAPSTER_STATUS") ? preferences.getBoolean("NAPSTER_STATUS", true) : true;
        services.add(rhapsody);

        MusicServiceItem spotify = new MusicServiceItem(R.drawable.sourcemanage_sourcehome_010_default,
                StringResources.get("Spotify"), "spotify", "SPOTIFY_STATUS");
        spotify.enabled = preferences.contains("SPOTIFY_STATUS") ? preferences.getBoolean("SPOTIFY_STATUS", true) : true;
        services.add(spotify);

        DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
        // The Alexa tile appears only when the app build supports Alexa, a device is selected, and
        // that device reports non-empty Alexa info. Its saved flag stays in preferences even while
        // the tile is hidden.
        if (AppConfig.alexaSupported && selectedDevice != null && !StringUtils.isEmpty(selectedDevice.status.alexaInfo)) {
            MusicServiceItem alexa =
                    new MusicServiceItem(R.drawable.sourcemanage_sourcehome_023_default,
                            StringResources.get("Amazon Alexa"), "Amazon", "ALEXA_STATUS");
            alexa.enabled = preferences.contains("ALEXA_STATUS")
                    ? preferences.getBoolean("ALEXA_STATUS", true) : true;
            services.add(alexa);
        }

        // Unlike the other tiles, Qobuz uses its selected-state icon.
        MusicServiceItem qobuz = new MusicServiceItem(R.drawable.sourcemanage_sourcehome_022_selected,
                StringResources.get("qobuz_Qobuz"), "Qobuz", "QOBUZ_STATUS");
        qobuz.enabled = preferences.contains("QOBUZ_STATUS") ? preferences.getBoolean("QOBUZ_STATUS", true) : true;
        services.add(qobuz);

        // The sources switched on in the source menu that this page does not list yet and opens
        // (onServiceSelected): radio.net and Deezer have no page, so they get no tile.
        sources:
        for (MenuItem source : MusicSourceManager.getMenuItems(getActivity())) {
            // The labeled continue skips a source whose key already has a tile. The match is
            // case-sensitive, so a source key must equal the serviceId exactly, as "spotify" does.
            for (MusicServiceItem service : services) {
                if (service.serviceId.equals(source.key)) continue sources;
            }
            // Only these four keys get a tile here, and each has its own branch in
            // onServiceSelected; any other remaining source is skipped.
            if (!Arrays.asList("Ximalaya", "Qingtingfm", "douban", "QQPlayer").contains(source.key)) continue;
            // The status key is derived from the source key, for example "douban" becomes
            // "DOUBAN_STATUS" and "QQPlayer" becomes "QQPLAYER_STATUS"; the source's own icon and
            // title are reused.
            MusicServiceItem item = new MusicServiceItem(source.icon, source.title, source.key, source.key.toUpperCase() + "_STATUS");
            // Same default as the fixed tiles: with no stored value the source starts enabled.
            item.enabled = preferences.getBoolean(item.statusKey, true);
            services.add(item);
        }

        // Builds the enabled-only list and refreshes the ListView in one step.
        serviceAdapter.setServices(services);
    }

    private void toggleEditMode() {
        boolean editMode = serviceAdapter.isEditMode();
        editMode = !editMode;
        // setEditMode notifies the adapter, so the list immediately switches between all tiles
        // with check marks and enabled tiles with arrows.
        serviceAdapter.setEditMode(editMode);
        if (editMode) {
            editButton.setText(StringResources.get("mymusic_Done"));
        } else {
            editButton.setText(StringResources.get("mymusic_Edit"));
            List<MusicServiceItem> services = serviceAdapter.getServices();
            // Enabled flags are persisted only when leaving edit mode. Each flag is stored under
            // the item's statusKey, and these keys must match the ones read in
            // loadMusicServices. An empty or null list writes nothing.
            if (services != null && services.size() != 0) {
                SharedPreferences preferences = getActivity().getSharedPreferences("FragCreativeMusicOverview", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                for (MusicServiceItem service : services) {
                    // Every tile is written, the disabled ones included, so a tile the user
                    // switched off stays off on the next load.
                    editor.putBoolean(service.statusKey, service.enabled);
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a reload right after sees the new flags.
                editor.apply();
            }
        }
    }

    private void onServiceSelected(MusicServiceItem service) {
        // Disabled services do nothing. In normal mode only enabled tiles are listed, so a tap
        // normally passes this check.
        if (service.enabled) {
            if (service.serviceId.equals("IHeartRadio")) {
                // Each streaming service is gated on its own feature code checked against the
                // current device. When the code is unsupported, a toast asks for a firmware
                // upgrade and no page opens.
                if (!isFeatureSupported(17)) {
                    showFirmwareOutdatedToast();
                } else {
                    // Three genre requests are sent with no callback before the account lookup in
                    // loginIHeartRadio starts.
                    IHeartRequests.getLiveRadioGenres(false, null);
                    IHeartRequests.getCustomRadioGenres(false, null);
                    IHeartRequests.getPodcastGenres(false, null);
                    loginIHeartRadio();
                }
            } else if (service.serviceId.equals("TiDal")) {
                if (!isFeatureSupported(18)) {
                    showFirmwareOutdatedToast();
                } else {
                    openTidal();
                }
            } else if (service.serviceId.equals("TuneIn")) {
                if (!isFeatureSupported(16)) {
                    showFirmwareOutdatedToast();
                } else {
                    openTuneIn();
                }
            } else if (service.serviceId.equals("Rhapsody")) {
                if (!isFeatureSupported(23)) {
                    showFirmwareOutdatedToast();
                } else {
                    loginRhapsody();
                }
            } else if (service.serviceId.equals("spotify")) {
                if (!isFeatureSupported(22)) {
                    showFirmwareOutdatedToast();
                } else {
                    openSpotify();
                }
            } else if (service.serviceId.equals("Qobuz")) {
                if (!isFeatureSupported(27)) {
                    showFirmwareOutdatedToast();
                } else {
                    // Qobuz opens its login page when no user is saved, and its main page
                    // otherwise.
                    openPage(PlayerManager.getInstance().getSavedUser() == null
                            ? new QobuzLoginFragment() : new QobuzMainFragment());
                }
            } else if (service.serviceId.equals("Amazon")) {
                // Alexa has no feature-code gate; the tile exists only when the device reported
                // Alexa info in loadMusicServices.
                loginAlexa();
            } else if (service.serviceId.equals("Ximalaya")) {
                openPage(new XimalayaFragment());
            } else if (service.serviceId.equals("Qingtingfm")) {
                openPage(new QingtingMainFragment());
            } else if (service.serviceId.equals("douban")) {
                openPage(new DoubanLoginFragment());
            } else if (service.serviceId.equals("QQPlayer")) {
                // QQPlayer opens as its own activity instead of replacing R.id.vfrag, so the back
                // stack and this page stay as they are.
                startActivity(new Intent(getActivity(), QQplayReadyActivity.class));
            }
        }
    }

    // Without a selected device every feature counts as supported.
    public boolean isFeatureSupported(int feature) {
        // With no selected device, the method skips the checks below and returns true.
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            int deviceId = device.status.primaryFeatures;
            int groupId = device.status.groupId;
            int pid = device.status.productId;
            // A customVersion of -1 means none is set. Otherwise it replaces primaryFeatures as
            // the third FeatureFlags value; for example, customVersion 5 gives FeatureFlags(pid,
            // groupId, 5).
            if (device.status.customVersion != -1) {
                return FeatureChecker.isSupported(new FeatureFlags(pid, groupId, device.status.customVersion), feature);
            } else {
                return FeatureChecker.isSupported(new FeatureFlags(pid, groupId, deviceId), feature);
            }
        } else {
            return true;
        }
    }

    public void showFirmwareOutdatedToast() {
        // The application context lets the toast show even if this fragment's activity is going
        // away.
        Toast.makeText(WAApplication.instance.getApplicationContext(),
                StringResources.get("content_Current_version_is_out_of_date__Please_upgrade_your_firmware_"),
                Toast.LENGTH_SHORT).show();
    }

    private void openLocalMusic() {
        // Nothing happens when the fragment is detached, no device is selected, or no channel is
        // open for the device's uuid.
        if (getActivity() != null) {
            DeviceInfo selectedDevice = WAApplication.instance.currentDevice;
            if (selectedDevice != null) {
                DeviceChannel deviceChannel = ConnectionManager.getInstance().getChannel(selectedDevice.uuid);
                if (deviceChannel != null) {
                    // The command is sent to the device before the My Music page opens.
                    deviceChannel.getCommandSender().sendCommand("MCU+USB+GET&MCU+MMC+GET&");
                    MyMusicFragment frag = new MyMusicFragment();
                    // The same four steps as openPage: clear the back stack, apply the theme,
                    // reset the pager's content page, then replace R.id.vfrag with the new page.
                    FragmentUtils.clearAllBackStack(getActivity());
                    FragmentUtils.applyTheme(getActivity());
                    ((MusicContentPagersActivity) getActivity()).resetContentPage();
                    FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                }
            }
        }
    }

    private void loginIHeartRadio() {
        String tr = StringResources.get("mymusic_Please_wait");
        // The progress dialog is dismissed in both onSuccess and onFailure, so it does not stay up
        // after the lookup ends.
        WAApplication.instance.showProgress(getActivity(), true, tr);

        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        // Asks the selected device for its stored iHeartRadio account; the current device is
        // passed as it is, without a null check.
        IHeartRadioManager.getInstance().getUserInfo(deviceInfo, "iHeartRadio", new IHeartRadioManager.IHeartUserInfoCallback() {
            @Override
            public void onSuccess(final IHeartUserInfo info) {
                Log.i("IHEART_NEW", "从盒子获取用户信息成功！！！");
                WAApplication.instance.showProgress(getActivity(), false, null);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            IHeartContentFragment frag = null;
                            // Three replies are handled. "Auto_Define" means an account is already
                            // on the device, so it is copied and saved and the content page opens.
                            // "not login" and "action timeout" both open the sign-up index page.
                            // Any other message leaves frag null, so nothing opens.
                            if (info.msg.equals("Auto_Define")) {
                                Log.i("IHEART_NEW", "盒子已经有iHeartRadio用户登录！！！" + "      msg: " + info.msg + "  customRadio: " + info.customRadio + ", name: " + info.name + ", profileId: " + info.profileId);
                                String curr_deviceID = deviceInfo.uuid;

                                // Only the name, session id, profile id and custom radio fields
                                // are copied into the new object before saving.
                                IHeartUserInfo tmp = new IHeartUserInfo();
                                tmp.name = info.name;
                                tmp.sessionId = info.sessionId;
                                tmp.profileId = info.profileId;
                                tmp.customRadio = info.customRadio;

                                // The account is stored under the device uuid, tying the saved
                                // login to that one device.
                                AccountManager.getInstance().saveUserInfo(tmp, curr_deviceID);

                                frag = new IHeartRadioFragment();
                            } else if (info.msg.equals("not login")) {
                                Log.i("IHEART_NEW", "盒子没有iHeartRadio用户登录！！！");
                                frag = new IHeartIndexFragment();
                            } else if (info.msg.equals("action timeout")) {
                                Log.i("IHEART_NEW", "用户登录超时！！！");
                                frag = new IHeartIndexFragment();
                            }
                            // The fragment may have been detached while waiting for the device, so
                            // the page switch is skipped when no activity is attached.
                            if (frag != null && getActivity() != null) {
                                FragmentUtils.clearAllBackStack(getActivity());
                                FragmentUtils.applyTheme(getActivity());
                                ((MusicContentPagersActivity) getActivity()).resetContentPage();
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.i("IHEART_NEW", "从盒子获取用户信息失败！！！");
                WAApplication.instance.showProgress(getActivity(), false, null);
                // On failure the progress dialog closes and a generic failure message is shown;
                // the thrown error is only used by the log call.
                WAApplication.instance.showMessage(getActivity(), true, StringResources.get("content_Fail"));
            }
        });
    }

    private void loginRhapsody() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        // Without a selected device the method returns before any progress dialog is shown, so
        // there is nothing to dismiss.
        if (device == null) {
            return;
        }
        String tr = StringResources.get("mymusic_Loading____");
        WAApplication.instance.showProgress(getActivity(), true, tr);

        String deviceId = device.uuid;
        RhapsodyService.getInstance().getUserInfo(deviceId, "Rhapsody", new RhapsodyService.RhapsodyUserCallback() {
            @Override
            public void onSuccess(final AccountStatus status) {
                Log.i("RHAPSODY", "从盒子获取用户信息成功！！！");
                WAApplication.instance.showProgress(getActivity(), false, null);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RhapsodyBaseFragment frag = null;
                            // "Auto_Define" stores the device's account in the Napster account
                            // manager and opens the second login page. Both "action timeout" and
                            // "not login" open the first login page. Any other message opens
                            // nothing.
                            if (status.msg.equals("Auto_Define")) {
                                Log.i("RHAPSODY", "盒子已经有RHAPSODY用户登录！！！" + "      msg: " + status.toString());
                                // This is the Napster AccountManager, written out with its full
                                // package because the iHeartRadio AccountManager is the one
                                // imported.
                                com.galsaza.api.rhapsody.AccountManager.getInstance().setAccount(status);

                                frag = new RhapsodyLoginFragment2();
                            } else if (status.msg.equals("action timeout")) {
                                Log.i("RHAPSODY", "用户登录超时！！！");
                                frag = new RhapsodyLoginFragment();
                            } else if (status.msg.equals("not login")) {
                                Log.i("RHAPSODY", "盒子没有RHAPSODY用户登录！！！");
                                frag = new RhapsodyLoginFragment();
                            }
                            // Skipped when the fragment was detached during the device request.
                            if (frag != null && getActivity() != null) {
                                FragmentUtils.clearAllBackStack(getActivity());
                                FragmentUtils.applyTheme(getActivity());
                                ((MusicContentPagersActivity) getActivity()).resetContentPage();
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.i("RHAPSODY", "从盒子获取用户信息失败！！！");
                WAApplication.instance.showProgress(getActivity(), false, null);
                WAApplication.instance.showMessage(getActivity(), true, StringResources.get("content_Fail"));
            }
        });
    }

    private void loginAlexa() {
        String tr = StringResources.get("mymusic_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, tr);

        AlexaAuth.getUserInfo(WAApplication.instance.currentDevice, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {
            @Override
            public void onSuccess(final AlexaLoginResult result) {
                WAApplication.instance.showProgress(getActivity(), false, null);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlexaBaseFragment frag = null;
                            // Only the status "login" opens the Alexa content page; every other
                            // status, unknown ones included, opens the ready-info page.
                            if (result.status.equals("login")) {
                                frag = new AmazonAlexaFragment();
                                AlexaPageParams params = new AlexaPageParams();
                                params.device = WAApplication.instance.currentDevice;
                                // Both pages receive the current device and the id of the
                                // container they live in.
                                params.status = R.id.vfrag;
                                ((AmazonAlexaFragment) frag).setSession(params);
                            } else {
                                frag = new AlexaReadyInfoFragment();
                                AlexaPageParams params = new AlexaPageParams();
                                params.device = WAApplication.instance.currentDevice;
                                params.status = R.id.vfrag;
                                ((AlexaReadyInfoFragment) frag).setDeviceInfo(params);
                            }

                            // frag is set on both branches, so in practice this guard only checks
                            // that an activity is still attached.
                            if (frag != null && getActivity() != null) {
                                FragmentUtils.clearAllBackStack(getActivity());
                                FragmentUtils.applyTheme(getActivity());
                                ((MusicContentPagersActivity) getActivity()).resetContentPage();
                                FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, frag, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, Exception e) {
                WAApplication.instance.showProgress(getActivity(), false, null);
                WAApplication.instance.showMessage(getActivity(), true, StringResources.get("content_Fail"));
            }
        });
    }

    private void openTidal() {
        if (getActivity() != null) {
            TidalInitFragment tidal = new TidalInitFragment();
            // The static flag is set before the page is attached, so it is already true when the
            // new TIDAL page starts.
            TidalInitFragment.needsReload = true;
            FragmentUtils.clearAllBackStack(getActivity());
            FragmentUtils.applyTheme(getActivity());
            ((MusicContentPagersActivity) getActivity()).resetContentPage();
            // Same back-stack clear, theme and content reset as openPage, but through repeated
            // getActivity() calls.
            FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, tidal, false);
        }
    }

    private void openTuneIn() {
        if (getActivity() != null) {
            TuneInFragment frag = new TuneInFragment();
            FragmentUtils.clearAllBackStack(getActivity());
            FragmentUtils.applyTheme(getActivity());
            ((MusicContentPagersActivity) getActivity()).resetContentPage();
            FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, frag, false);
        }
    }

    /** A source's page, opened in openTuneIn's steps (the activity held: clearing the back stack may detach this page). */
    private void openPage(Fragment frag) {
        MusicContentPagersActivity activity = (MusicContentPagersActivity) getActivity();
        if (activity != null) {
            FragmentUtils.clearAllBackStack(activity);
            FragmentUtils.applyTheme(activity);
            activity.resetContentPage();
            FragmentUtils.replaceFragment(activity, R.id.vfrag, frag, false);
        }
    }

    private void openSpotify() {
        // Spotify opens as a separate activity, leaving this page and the back stack untouched.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SpotifyActivity.class);
            startActivity(intent);
        }
    }

    /**
     * One tile. serviceId is matched in onServiceSelected and against source keys, statusKey is
     * its preferences key, and enabled is the only field that changes after construction.
     */
    class MusicServiceItem {
        int iconRes;
        String displayName;
        String serviceId;
        String statusKey;
        /**
         * Starts false here; loadMusicServices always sets it from preferences before the item
         * reaches the adapter.
         */
        boolean enabled;

        public MusicServiceItem(int iconRes, String displayName, String serviceId, String statusKey) {
            this.iconRes = iconRes;
            this.displayName = displayName;
            this.serviceId = serviceId;
            this.statusKey = statusKey;
        }

        @Override
        public String toString() {
            // The printed labels (title, isSelected) differ from the field names displayName and
            // enabled.
            return "MusicServiceItem{" +
                    "title='" + displayName + '\'' +
                    ", isSelected=" + enabled +
                    '}';
        }
    }

    /**
     * Holds two lists: services is the full list in load order, and filteredServices is its
     * enabled subset. editMode picks which one getCount, getItem and getView read. For example,
     * with 7 tiles and 2 disabled, edit mode shows 7 rows and normal mode shows 5.
     */
    class MusicServiceAdapter extends BaseAdapter {
        class ViewHolder {
            ImageView icon;
            TextView titleText;
            ImageView selectedIcon;
            ImageView moreIcon;
        }

        private List<MusicServiceItem> services;
        /**
         * Rebuilt only in setServices, so any flag change must be followed by setServices for
         * normal mode to reflect it.
         */
        private List<MusicServiceItem> filteredServices;

        private boolean editMode = false;

        public void setServices(List<MusicServiceItem> services) {
            this.services = services;
            // The filter runs before notifyDataSetChanged, so the ListView never reads an outdated
            // enabled list after a flag flip.
            setFilteredServices(filterEnabled(services));
            notifyDataSetChanged();
        }

        public List<MusicServiceItem> getServices() {
            return services;
        }

        public void setFilteredServices(List<MusicServiceItem> filteredServices) {
            this.filteredServices = filteredServices;
        }

        private List<MusicServiceItem> filterEnabled(List<MusicServiceItem> services) {
            if (services == null || services.size() == 0) {
                // A null or empty input yields null rather than an empty list; getCount treats
                // null as zero rows.
                return null;
            } else {
                List<MusicServiceItem> filtered = new ArrayList<>();
                for (MusicServiceItem item : services) {
                    // Items keep their relative order, so the normal-mode positions follow the
                    // load order with the disabled tiles left out.
                    if (item.enabled) {
                        filtered.add(item);
                    }
                }
                return filtered;
            }
        }

        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }

        public boolean isEditMode() {
            return editMode;
        }

        @Override
        public int getCount() {
            if (editMode) {
                // Null lists count as zero rows, so the ListView never calls getItem or getView
                // before setServices has run.
                return services != null ? services.size() : 0;
            } else {
                return filteredServices != null ? filteredServices.size() : 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Indexes whichever list matches the current mode, the same one getCount measured.
            return editMode ? services.get(position) : filteredServices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. A new row is inflated and its four views are cached in a
            // ViewHolder tag, and a recycled row reuses that tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_menu_slide_creative, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.vicon);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.vtitle);
                viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.isSelected);
                viewHolder.moreIcon = (ImageView) convertView.findViewById(R.id.item_more);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MusicServiceItem service;
            if (editMode) {
                // Uses the same list choice as getItem, so the drawn row and the clicked item
                // always agree for a given position.
                service = services.get(position);
            } else {
                service = filteredServices.get(position);
            }
            viewHolder.icon.setImageResource(service.iconRes);
            viewHolder.titleText.setText(service.displayName);
            if (editMode) {
                // In edit mode the check mark shows for enabled tiles, and the arrow is hidden but
                // keeps its space.
                viewHolder.selectedIcon.setVisibility(service.enabled ? View.VISIBLE : View.INVISIBLE);
                viewHolder.moreIcon.setVisibility(View.INVISIBLE);
            } else {
                // In normal mode the check mark is removed from the layout and the arrow is shown.
                viewHolder.selectedIcon.setVisibility(View.GONE);
                viewHolder.moreIcon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
