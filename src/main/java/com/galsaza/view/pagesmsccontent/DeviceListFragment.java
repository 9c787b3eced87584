/*
 * Shows the speaker list as a drag-sortable list in which dropping one device row onto another
 * regroups devices for multiroom playback or releases them to single mode, and keeps that list
 * current from observer events. A drag begins in the controller built by createDragController,
 * which snapshots the adapter rows into dragItems and sets currentDragItem; the drag and drop
 * listeners then route each move to handleDragItem in AP mode or handleDragItemNoneAP otherwise.
 * While hovering, those handlers only show a hint and a guide line; on drop they send a multiroom
 * command, put the expected layout into the list at once, and poll the devices on a Timer until
 * the change is confirmed or a time limit passes. isDragging, isChecking, isGrouping and the
 * application's allowRefresh flag hold off list rebuilds while such an operation runs, and its
 * success and timeout paths clear the flags it set.
 */
package com.galsaza.view.pagesmsccontent;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.views.view.dslv.DragLineView;
import com.views.view.dslv.DragSortController;
import com.views.view.dslv.DragSortListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.DeviceSortAdapter;
import com.galsaza.adapter.DeviceSortAdapter.ViewHolder;
import com.galsaza.api.AppStatusPrefs;
import com.galsaza.api.DeviceApi;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.api.MultiroomApi;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.DlnaDeviceManager;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.device.DeviceAction;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.observer.DeviceEvent;
import com.galsaza.model.device.DragUpdateData;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.state.StateEvent;
import com.galsaza.model.state.StateNotifier;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.mymusic.search.LocalMusicSearchFragment;
import com.wiimu.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses lint's NewApi check for the whole class, so calls newer than the minimum API level
 * are not flagged anywhere in it; setVolumeProgress still checks SDK_INT 21 itself before calling
 * setThumbTintList.
 */
@SuppressLint("NewApi")
public class DeviceListFragment extends PresetPageFragment implements Observer {
    private static String TAG = "FragMenuContentRT";
    /**
     * Maps each master's uuid to its display name and is filled by updateMasterNames on every list
     * rebuild. Being static, it is shared by every instance of the fragment, and this class only
     * adds or overwrites entries.
     */
    public static Map<String, String> masterNames = new HashMap<String, String>();
    public static boolean isLinkMode = false;
    public static boolean isSyncMode = false;
    /**
     * True while a release started by doExitGroup is in flight. While it is set, refreshDeviceList
     * and autoSelectDevice do nothing, so the optimistic list is not replaced. waitForSlaveSwitch
     * resets it on success and on timeout.
     */
    public static boolean isGrouping = false;
    /**
     * Read by waitForSlaveSwitch in its single-slave branch. Both this flag and isSingleRoomReady
     * must be true before the released slave is rewritten as its own master and the release counts
     * as done.
     */
    public static boolean isSingleRoomStarted = false;
    public static boolean isSingleRoomReady = false;
    /**
     * Set by doExitGroup when one slave leaves its group. fromUuid holds the master it left and
     * toUuid the released slave; waitForSlaveSwitch removes toUuid from DeviceManager and then
     * looks it up again in DeviceManager2.
     */
    public static String fromUuid = "";
    public static String toUuid = "";
    private static boolean enabled = true;

    // region Controls declaration
    View rootView, headerView;
    TextView titleText, speakerText;
    Button backButton, moreButton, addButton;
    TextView pauseAllText;
    // endregion
    DeviceSortAdapter adapter;
    private DragLineView dragLineView;
    private DragSortListView dragListView;
    private DragSortController dragFloatManager;
    private Resources appResources = null;
    /**
     * startDrag sets this flag. handleDragItem clears it on a cancel target, and
     * handleDragItemNoneAP clears it on every call. Both set it again on a drop that starts an
     * action, and that action's completion or timeout clears it. While it is true,
     * onDestroyFloatView and the device add and remove events skip refreshing the list.
     */
    private boolean isDragging = false;
    /**
     * Volatile because autoSelectDevice reads it on the calling thread while its worker thread
     * writes it back. It stops a second waiting thread from starting while one is still counting
     * down.
     */
    private volatile boolean linkCheckPending = false;

    /**
     * Created when the fragment is constructed, so it posts to the looper of that thread. Every
     * adapter and list change in this class goes through it, and onDestroy drops anything still
     * queued.
     */
    Handler uiHandler = new Handler();

    Drawable fabricDrawable, fabricDrawableAlt;
    /**
     * The dragItems entry for the row being dragged. startDrag sets it and onDestroyFloatView
     * clears it; both drag handlers do nothing while it is null.
     */
    DeviceInfo currentDragItem;

    /**
     * Adapter position at which the current drag started, recorded by startDrag.
     */
    int dragPosition = -1;
    /**
     * Array built in startDrag from copy() of each adapter row. Drag positions index straight into
     * it. joinSlave, handleMaskDropCommon and doExitGroup edit its entries to build the optimistic
     * list passed to setItems.
     */
    DeviceInfo[] dragItems = null;
    /**
     * Loaded once in onCreate. These strings are shown to the user and also act as tags:
     * drawDragLine and updateDragView choose their case by comparing msg with them using equals,
     * so the three must be different.
     */
    String cancelHint, syncHint, singleModeHint;

    /**
     * Drag controller settings, read once by createDragController. Changes made after initDragList
     * has run in onCreateView do not reach the existing controller.
     */
    public int dragStartMode = DragSortController.ON_LONG_PRESS;
    public boolean removeModeEnabled = false;
    public int removeMode = 1;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appResources = WAApplication.instance.getResources();
        cancelHint = StringResources.getString("devicelist_Drag_and_drop_to_cancel");
        syncHint = StringResources.getString("devicelist_Release_to_synchronous_play_with");
        singleModeHint = StringResources.getString("devicelist_Drag_and_drop_to_enter_single_mode");

        // Registers for state, device and update events. onDestroy removes the same three
        // observers, so events stop reaching update once the fragment is destroyed.
        StateNotifier.getInstance().addObserver(this);
        DeviceCache.getInstance().addObserver(this);
        UpdateNotifier.getInstance().addObserver(this);

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_content_right_creative;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. A View can have only one parent, so
        // it is detached from its old container before being returned again. The lookups, adapter
        // creation and listener wiring below still run on every call.
        if (rootView == null) {
            rootView = inflater.inflate(getContentLayoutId(), null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // The order matters. initPageViews creates the list and adapter that bindPageListeners
        // attaches to, and finishPageSetup then overrides some of the labels and visibilities set
        // in initPageViews.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The argument is the inverse of the player state. With nothing playing it is true and the
        // label reads play all; while playing it is false and the label reads pause all.
        updatePlayPauseText(!CurrentDeviceStore.getInstance().getPlayer().isPlaying());
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the application asks for a restart, the host activity is closed and the application
        // state is reset instead of refreshing the list.
        if (WAApplication.instance.needsRestart) {
            if (getActivity() != null)
                getActivity().finish();
            WAApplication.instance.resetState();
            WAApplication.instance.refreshState();

        } else {
            refreshDeviceList();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the first-start flag, detaches the three observers added in onCreate, and drops
        // callbacks still queued on uiHandler so that posted UI work does not run after
        // destruction.
        AppStatusPrefs.setFirstStart(false);

        StateNotifier.getInstance().deleteObserver(this);
        DeviceCache.getInstance().deleteObserver(this);
        UpdateNotifier.getInstance().deleteObserver(this);
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void initPageViews() {
        titleText = (TextView) rootView
                .findViewById(R.id.vtitle);
        speakerText = (TextView) rootView.findViewById(R.id.txt_speaker);
        backButton = (Button) rootView
                .findViewById(R.id.vback);
        headerView = rootView.findViewById(R.id.vheader);
        moreButton = (Button) rootView
                .findViewById(R.id.vmore);
        addButton = (Button) rootView
                .findViewById(R.id.vadd);
        pauseAllText = (TextView) rootView
                .findViewById(R.id.vpauseall);
        // These labels and visibilities are only interim. finishPageSetup runs afterwards, and
        // styleHeader hides pauseAllText and moreButton and replaces the title.
        pauseAllText.setVisibility(View.VISIBLE);
        pauseAllText.setText(StringResources.getString("devicelist_Play_All"));
        pauseAllText.setBackgroundColor(ThemeColors.accentPrimary);
        titleText.setText(StringResources.getString("devicelist_DEVICE_LIST").toUpperCase());
        moreButton.setVisibility(View.VISIBLE);
        speakerText.setText(StringResources.getString("devicelist_Speakers"));


        // Must run before the adapter is created, because it assigns dragListView.
        initDragList();

        // A new adapter is created on each onCreateView; its rows are filled later by
        // refreshDeviceList, for example from onResume.
        adapter = new DeviceSortAdapter(getActivity(), this);
        dragListView.setAdapter(adapter);
        enableViews();
    }

    /**
     * Puts the header controls and the list back into their usable state and sets the pager's
     * static left-right scroll flag.
     */
    private void enableViews() {
        backButton.setEnabled(true);
        moreButton.setEnabled(true);
        addButton.setEnabled(true);
        pauseAllText.setEnabled(true);
        RUDY_ViewPagerCompat.bScrollLeftRight = true;
        dragListView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the change so the method can be called from observer threads. The argument selects the
     * label: true shows the play-all text and false shows the pause-all text.
     */
    private void updatePlayPauseText(final boolean playing) {
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (playing) {
                                pauseAllText.setText(R.string.txt_play_all);
                            } else {
                                pauseAllText.setText(R.string.txt_pause_all);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when a connection is pending, and assumes the host activity is a
                // MusicContentPagersActivity.
                if (WAApplication.instance.pendingConnect != null) {
                    ((MusicContentPagersActivity) getActivity()).setNavVisible(true);
                }
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button for the 5-second wait so that repeated taps cannot stack
                // refreshes. Playback stops and a wait message shows at once; the delayed task
                // then clears the pending device list, refreshes the list and re-enables the
                // button.
                moreButton.setEnabled(false);
                WAApplication.refreshRequested = true;
                WAApplication.instance.playbackManager.stopPlayback();
                WAApplication.instance.showMessage(getActivity(), true,
                        StringResources.getString("content_Please_wait"));
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.pendingDevices.clear();
                        refreshDeviceList();
                        moreButton.setEnabled(true);
                    }
                }, 5000L);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LinkDeviceAddActivity.class);
                startActivity(intent);
            }
        });
        pauseAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles every known device. If the current player is playing, each device with a
                // channel is paused and its local state set to PAUSED_PLAYBACK; otherwise each is
                // told to play and set to PLAYING. AP mode takes only online devices, and devices
                // without a channel are skipped.
                boolean playing = CurrentDeviceStore.getInstance().getPlayer().isPlaying();
                DeviceInfo[] devices;
                if (WAApplication.instance.isApMode) {
                    List<DeviceInfo> listTmp = DeviceManager2.getInstance().getOnlineDevices();
                    devices = listTmp.toArray(new DeviceInfo[0]);
                } else {
                    List<DeviceInfo> listTmp = DeviceManager2.getInstance().getAllDevices();
                    devices = listTmp.toArray(new DeviceInfo[0]);
                }
                if (devices != null) {
                    for (DeviceInfo deviceInfo : devices) {
                        if (deviceInfo != null) {
                            String uuid = deviceInfo.uuid;
                            DeviceChannel channel = ConnectionManager.getInstance().getChannel(uuid);
                            if (channel != null) {
                                if (playing) {
                                    channel.pause();
                                    deviceInfo.playStatus.setState("PAUSED_PLAYBACK");
                                } else {
                                    channel.play();
                                    deviceInfo.playStatus.setState("PLAYING");
                                }
                            }
                        }
                    }
                }
                // Worked example: if playing was true, the devices were paused,
                // updatePlayPauseText(true) shows play all, and the player status becomes 2.
                // Starting from a stopped state, the label becomes pause all and the status
                // becomes 1.
                updatePlayPauseText(playing);
                CurrentDeviceStore.getInstance().getPlayer().setStatus(!playing ? 1 : 2);
            }
        });

        // Called repeatedly while hovering, with doAction false, so the handlers only update the
        // hint and the guide line. The drop listener below passes true to start the real action.
        dragListView.setDragListener(new DragSortListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                Logger.debug("drag from to = " + from + "   " + to);
                if (WAApplication.instance.isApMode) {
                    handleDragItem(from, to, false);
                } else {
                    handleDragItemNoneAP(from, to, false);
                }
            }
        });

        dragListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (WAApplication.instance.isApMode) {
                    handleDragItem(from, to, true);
                } else {
                    handleDragItemNoneAP(from, to, true);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        setupHeader();
    }

    private void setupHeader() {
        styleHeader();
    }

    /**
     * Applies the dark header and page colors, hides the play-all text and the more button, sets
     * the title, and wires the optional search button.
     */
    private void styleHeader() {
        if (headerView != null) {
            headerView.setBackgroundColor(getResources().getColor(R.color.color_25252F));
        }
        rootView.setBackgroundColor(getResources().getColor(R.color.color_17171A));

        pauseAllText.setVisibility(View.GONE);

        titleText.setText(StringResources.getString("content_Dashboard_").trim());

        moreButton.setVisibility(View.GONE);
        // The search button may be absent from the layout, so its listener and tint are applied
        // only when it is found.
        final Button searchButton = (Button) rootView.findViewById(R.id.vsearch);
        if (searchButton != null) {
            searchButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        LocalMusicSearchFragment searchFragment = new LocalMusicSearchFragment();
                        searchFragment.setInContentPager(true);
                        openFragment(searchFragment);
                    }
                });
            // set selector
            Drawable d = StringResources.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_search));
            // The tint is applied only when both the drawable and the color list exist; otherwise
            // the button keeps its layout background.
            ColorStateList csl = StringResources.createColorStateList(
                    ThemeColors.accentHighlight,
                    ThemeColors.accentMuted);
            if (csl != null && d != null) {
                DrawableCompat.setTintList(d, csl);
                searchButton.setBackground(d);
            }
        }
    }

    /**
     * Replaces the vfrag container with the given fragment after clearing the back stack. The
     * header and content changes are posted with zero delay, so they run on a later pass of the
     * message loop rather than inside the click. Assumes the host is a MusicContentPagersActivity.
     */
    private void openFragment(Fragment searchFrag) {
        FragmentUtils.init();
        FragmentUtils.clearAllBackStack(getActivity());
        FragmentUtils.applyTheme(getActivity());
        ((MusicContentPagersActivity)getActivity()).showPlaceholder();
        FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, searchFrag, false);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                ((MusicContentPagersActivity) getActivity()).setHeaderVisible(true);
                ((MusicContentPagersActivity) getActivity()).setContentEnabled(false);
            }
        }, 0);
    }

    /**
     * AP-mode drag rules. Dropping on the start row or on the dragged device's own group cancels.
     * A slave dragged onto another group's slave or master moves there through connectMultiroomAp,
     * and a master dragged onto another group joins it through connectMasterAp. Either role
     * dropped on an end release row leaves its group through doExitGroup. Other roles leave msg
     * empty. Synchronized, so a drag call and a drop call on this fragment never run at once. Any
     * exception is printed and the event dropped.
     */
    private synchronized void handleDragItem(int from, int to, boolean doAction) {
        Logger.debug("handlDragItemWithNochange");
        try {
            String msg = "";
            String toMasterName = "";
            String toMasterUUID = "";
            if (currentDragItem != null) {
                String currentGroupID = currentDragItem.groupId;
                String currentDragUUID = currentDragItem.uuid;

                //将int类型的to、from转换为DeviceInfo类型
                Logger.debug("to = " + to);

                // to indexes straight into the snapshot taken at drag start, so list positions
                // must line up with dragItems. An out-of-range index ends in the catch below.
                DeviceInfo toItem = dragItems[to];
                String toUUID = toItem.uuid;
                String toGroupId = toItem.groupId;
                if (to == from) {
                    msg = cancelHint;
                    isDragging = false;
                } else {
                    if (currentDragItem.role.equals("slave")) {   // slave to slave, master or end-release
                        if (toItem.role.equals("slave")) {
                            // A slave target whose groupId equals the dragged slave's groupId is
                            // in the same group, so the drop would change nothing.
                            if (toGroupId.equals(currentGroupID)) {
                                msg = cancelHint;
                                isDragging = false;
                            } else {
                                // The target's master is found through the target's groupId, which
                                // holds the master's uuid in this model, as joinSlave and the
                                // master branch below show.
                                DeviceInfo toMasterItem = DeviceManager2.getInstance().getDevice
                                        (toGroupId);
                                msg = syncHint;
                                toMasterName = toMasterItem.name;
                                toMasterUUID = toMasterItem.uuid;
                                if (doAction) {
                                    isDragging = true;
                                    DeviceInfo currentMasterItem = DeviceManager2.getInstance().getDevice
                                            (currentGroupID);
                                    // Moves the dragged slave from its current master to the
                                    // target group; the current master is passed along as well.
                                    connectMultiroomAp(currentDragItem, currentMasterItem,
                                            toMasterItem);
                                }
                            }
                        } else if (toItem.role.equals("master")) {
                            if (toUUID.equals(currentGroupID)) {
                                msg = cancelHint;
                                isDragging = false;
                            } else {
                                msg = syncHint;
                                toMasterName = toItem.name;
                                toMasterUUID = toItem.uuid;
                                if (doAction) {
                                    isDragging = true;
                                    DeviceInfo currentMasterItem = DeviceManager2.getInstance().getDevice
                                            (currentGroupID);
                                    connectMultiroomAp(currentDragItem, currentMasterItem, toItem);
                                }
                            }
                        } else if (toItem.role.equals("end release")) {
                            // Leaving the group needs the current master. If that master is not
                            // found, the drop is ignored.
                            msg = singleModeHint;
                            if (doAction) {
                                DeviceInfo currentMasterItem = DeviceManager2.getInstance().getDevice
                                        (currentGroupID);
                                if (currentMasterItem == null) {
                                    return;
                                }
                                isDragging = true;
                                doExitGroup(false, currentDragItem, currentMasterItem);
                            }
                        }
                    } else if (currentDragItem.role.equals("master")) {  // Master to slave, master or end-release
                        if (toItem.role.equals("slave")) {
                            // For a dragged master, a slave whose groupId equals the master's own
                            // uuid is one of its own slaves, so this is a cancel.
                            if (toGroupId.equals(currentDragUUID)) {
                                msg = cancelHint;
                                isDragging = false;
                            } else {
                                DeviceInfo toMasterItem = DeviceManager2.getInstance().getDevice
                                        (toGroupId);
                                msg = syncHint;
                                // When the target slave's master cannot be found, the hint shows
                                // an empty name and the drop does nothing.
                                if (toMasterItem != null) {
                                    toMasterName = toMasterItem.name;
                                    toMasterUUID = toMasterItem.uuid;
                                }
                                if (doAction && toMasterItem != null) {
                                    isDragging = true;
                                    connectMasterAp(currentDragItem, toMasterItem);
                                }
                            }
                        } else if (toItem.role.equals("master")) {
                            if (toUUID.equals(currentDragUUID)) {
                                msg = cancelHint;
                                isDragging = false;
                            } else {
                                msg = syncHint;
                                toMasterName = toItem.name;
                                toMasterUUID = toItem.uuid;
                                if (doAction) {
                                    isDragging = true;
                                    connectMasterAp(currentDragItem, toItem);
                                }
                            }
                        } else if (toItem.role.equals("end release")) {
                            msg = singleModeHint;
                            if (doAction) {
                                isDragging = true;
                                // A master leaving its group releases all its slaves. No master
                                // item is needed, so null is passed.
                                doExitGroup(true, currentDragItem, null);
                            }
                        }
                    }
                }

                // On hover only: show the hint on the dragged row and draw the guide line.
                // AppConfig.useLegacyDragUpdate chooses which row-update method is used.
                if (!doAction) {
                    if (AppConfig.useLegacyDragUpdate) {
                        updateVaroDragView(msg, toMasterName);
                    } else {
                        updateDragView(msg, toMasterName);
                    }

                    drawDragLine(to, msg, toMasterName, toMasterUUID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes msg into the vmenu_setting text view of the dragged row. When msg is the sync hint,
     * it goes through String.format with the target master's name as its only argument. Rows for
     * masters and masked devices hold the text view in the container's first child and hide the
     * second child; other rows nest one level deeper and hide the second child of that inner
     * group. Nothing happens if the dragged row is off screen.
     */
    private void updateDragView(String msg, String toMasterName) {
        Logger.debug("updateDragView");
        try{
            if (msg.equals(syncHint)) {
                msg = String.format(msg, toMasterName);
            }
            if (currentDragItem != null) {
                ViewGroup vContainer = findItemViewByUuid(currentDragItem.uuid);
                if (vContainer != null) {
                    if (currentDragItem.role.equals("master") || currentDragItem.maskState.equals("mask")) {
                        View contentView = vContainer.getChildAt(0);
                        vContainer.getChildAt(1).setVisibility(View.INVISIBLE);

                        TextView h = (TextView) contentView.findViewById(R.id.vmenu_setting);
                        h.setText(msg);
                        h.setVisibility(View.VISIBLE);

                    } else {
                        View contentView = ((ViewGroup) vContainer.getChildAt(0)).getChildAt(0);
                        ((ViewGroup) vContainer.getChildAt(0)).getChildAt(1).setVisibility(View.INVISIBLE);

                        TextView h = (TextView) contentView.findViewById(R.id.vmenu_setting);
                        h.setText(msg);
                        h.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch (Exception e) {
           	e.printStackTrace();
        }
    }

    /**
     * Uses the same lookup, formatting and layout rules as updateDragView, and is chosen instead
     * of it when AppConfig.useLegacyDragUpdate is set.
     */
    private void updateVaroDragView(String msg, String toMasterName) {
        try{
            Logger.debug("updateVaroDragView");
            if (msg.equals(syncHint)) {
                msg = String.format(msg, toMasterName);
            }
            if (currentDragItem != null) {
                ViewGroup vContainer = findItemViewByUuid(currentDragItem.uuid);
                if (vContainer != null) {
                    if (currentDragItem.role.equals("master") || currentDragItem.maskState.equals("mask")) {
                        View contentView = vContainer.getChildAt(0);
                        vContainer.getChildAt(1).setVisibility(View.INVISIBLE);

                        TextView h = (TextView) contentView.findViewById(R.id.vmenu_setting);
                        h.setText(msg);
                        h.setVisibility(View.VISIBLE);

                    } else {
                        View contentView = ((ViewGroup) vContainer.getChildAt(0)).getChildAt(0);
                        ((ViewGroup) vContainer.getChildAt(0)).getChildAt(1).setVisibility(View.INVISIBLE);

                        TextView h = (TextView) contentView.findViewById(R.id.vmenu_setting);
                        h.setText(msg);
                        h.setVisibility(View.VISIBLE);
                    }
                }

            }
        }catch (Exception e) {
           	e.printStackTrace();
        }
    }

    /**
     * Sets the two y coordinates of the dashed guide line. The single-mode and cancel hints
     * collapse it to (0, 0). The sync hint joins the floating row's vertical center to a point a
     * quarter row above the target master's top, with the smaller value first. Any other msg, such
     * as the empty one, leaves the line as it was, and exceptions are swallowed.
     */
    private void drawDragLine(int toPosition, String msg, String toMasterName, String toMasterUUID) {
        Logger.debug("lineViewAt  int toPosition, String msg, String toMasterName, String toMasterUUID =   " + toPosition + "    " + msg + "    " + toMasterName + "    " + toMasterUUID);
        try{
            View mFloatView = dragListView.getmFloatView();
            if (mFloatView != null) {
                float fy1 = 0f;
                if (msg.equals(singleModeHint)) {
                    dragLineView.setPointYs(0, 0);
                    Log.v("toPosition", "##1 toPosition" + toPosition);
                } else if (msg.equals(cancelHint)) {
                    dragLineView.setPointYs(0, 0);
                    Log.v("toPosition", "##2 toPosition" + toPosition);
                } else {
                    Log.v("toPosition", "##3 toPosition" + toPosition + "," + toMasterName + "," + toMasterUUID);
                    if (msg.equals(syncHint)) {
                        View tView = findItemViewByUuid(toMasterUUID);

                        float y0 = dragListView.getmFloatLoc().y;
                        float y2 = 0;
                        // When the target master's row is not on screen, the line runs from 0 to
                        // the floating row's center.
                        if (tView == null) {
                            y2 = y0 + dragListView.getmFloatViewHeight() / 2;
                        } else {
                            int loc[] = new int[2];
                            tView.getLocationInWindow(loc);
                            // Worked example: a float top of 400 and a height of 120 give a center
                            // y3 of 460. A target row at window y 200 with a height of 100 gives
                            // y2 = 200 - 25 = 175. Since 175 is not greater than 460, the values
                            // swap and the line gets (175, 460).
                            y2 = loc[1] - tView.getMeasuredHeight() / 4;

                            float y3 = y0 + dragListView.getmFloatViewHeight() / 2;
                            fy1 = y3;
                            // keep the upper point first
                            if (!(y2 > y3)) {
                                fy1 = y2;
                                y2 = y3;
                            }
                        }
                        dragLineView.setPointYs(fy1, y2);
                    }
                }
            }
        }catch (Exception e) {

        }
    }

    /**
     * Releases devices from a group. With masterExit, each slave of the dragged master becomes its
     * own master. Otherwise the dragged slave leaves toMasterItem, which on this path is its
     * current master. A master with no slaves has nothing to release, so only the drag state is
     * reset.
     */
    private void doExitGroup(boolean masterExit, DeviceInfo currentItem, DeviceInfo toMasterItem) {
        Logger.debug("doExitGroup");
        if (masterExit && DeviceManager.getInstance().getSlaves(currentItem.uuid).size() == 0) {
            isDragging = false;
            refreshDeviceList();
            return;
        }

        // Blocks refreshDeviceList and autoSelectDevice until waitForSlaveSwitch resets it, so the
        // optimistic layout built below stays on screen.
        isGrouping = true;
        List<DeviceInfo> masters = new ArrayList<>();
        if (masterExit) {
            List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaves(currentItem.uuid);
            masters.addAll(slaves);
        } else if (toMasterItem != null) {
            masters.addAll(Arrays.asList(currentItem));
        }

        List<DeviceInfo> all = new ArrayList<>();
        for (int i = 0; i < dragItems.length; i++) {
            DeviceInfo item = dragItems[i];
            all.add(item.copy());
        }

        // Each released device is marked master with a fresh groupId and routerAlias, so
        // arrangeItems places it as its own group. Example: a released device at index 3 gets the
        // current millisecond count followed by pos3 as its groupId, and RouterAlias3 as its
        // alias. The index keeps two devices marked in the same millisecond apart.
        for (int i = 0; i < masters.size(); i++) {
            for (int j = 0; j < all.size(); j++) {
                DeviceInfo item = all.get(j);
                if (item.uuid.equals(masters.get(i).uuid)) {
                    item.role = "master";
                    item.groupId = System.currentTimeMillis() + "pos" + j;
                    item.routerAlias = "RouterAlias" + j;
                }
            }
        }
        // arrangeItems runs here, but the list change is posted. The fresh buildItems result only
        // refreshes masterNames, while the adapter receives the arranged optimistic list. Removing
        // all child views first makes the list lay its rows out again.
        final List<DeviceInfo> arranged = adapter.arrangeItems(all);
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // update UI first
                    List<DeviceInfo> buffer = adapter.buildItems();
                    dragListView.removeAllViewsInLayout();
                    updateMasterNames(buffer);
                    adapter.setItems(arranged);
                    adapter.notifyDataSetChanged();
                    autoSelectDevice();
                }
            });

            // Turns off the application's refresh until waitForSlaveSwitch finishes. For a master
            // exit, each slave is kicked from the master, its channel and device entry are
            // dropped, and the master is forgotten in DeviceManager2. Success then means any of
            // those slaves shows up again on its own.
            WAApplication.instance.allowRefresh = false;
            if (masterExit) {
                // The slaves are read from DeviceManager again here to drive the kick-out loop.
                List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaves(currentItem.uuid);
                for (DeviceInfo slaveItem : slaves) {
                    MultiroomApi.kickoutSlave(currentItem.ip, slaveItem.ip, null);
                    ConnectionManager.getInstance().removeChannel(slaveItem.uuid);
                    DeviceManager2.getInstance().removeDevice(slaveItem.uuid);
                    DeviceManager2.getInstance().forgetDevice(currentItem.uuid);
                }

                // Release normal devices
                waitForSlaveSwitch(slaves, true);
            } else if (toMasterItem != null) {
                // Exit a single slave
                MultiroomApi.kickoutSlave(toMasterItem.ip, currentItem.ip, null);
                // Records which master the slave left and which device was released;
                // waitForSlaveSwitch uses toUuid to look the device up again.
                fromUuid = toMasterItem.uuid;
                toUuid = currentItem.uuid;
                waitForSlaveSwitch(Arrays.asList(currentItem), false);
            }
        }
    }


    /**
     * Makes the dragged master join the target master's group. The psk returned by getNetworkInfo
     * is stored on toMasterItem.status before the connect command. A Wi-Fi channel of "0" in the
     * cached status triggers a fresh status query first, and the connect runs with that new
     * status. Every failure resets the drag state, refreshes the list and shows the multiroom
     * timeout message.
     */
    private void connectMasterAp(final DeviceInfo currentItem, final DeviceInfo toMasterItem) {

        Logger.debug("doStartWPSServer fromItem=" + currentItem.name + "   toItem=" + toMasterItem.name);
        String TIP = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, TIP);

        MultiroomApi.getNetworkInfo(toMasterItem, new MultiroomApi.NetworkInfoCallback() {
            @Override
            public void onSuccess(String psk, String secureMode) {
                toMasterItem.status.password = psk;
                Log.i("MUZO-UI", "wlanConnectAp WifiChannel: " + toMasterItem.status.channel);
                if (toMasterItem.status.channel.equals("0")) {
                    DeviceApi.queryStatus(toMasterItem.ip, new DeviceApi.StatusCallback() {
                        @Override
                        public void onSuccess(String response, DeviceStatus status) {
                            toMasterItem.setStatus(status);

                            DeviceWifiCommands.connectMasterAp(currentItem, toMasterItem);
                            joinSlave(currentItem, toMasterItem);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            isChecking = false;
                            refreshDeviceList();
                            WAApplication.instance.showProgress(getActivity(), false, null);
                            WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                            isDragging = false;
                            WAApplication.instance.allowRefresh = true;
                        }
                    });
                } else {
                    DeviceWifiCommands.connectMasterAp(currentItem, toMasterItem);
                    joinSlave(currentItem, toMasterItem);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                isChecking = false;
                refreshDeviceList();
                WAApplication.instance.showProgress(getActivity(), false, null);
                WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                isDragging = false;
                WAApplication.instance.allowRefresh = true;
            }
        });
    }

    /**
     * Moves a slave from currentMasterItem to the target master's group. It stores the target's
     * psk, sends the connect command and starts joinSlave's confirmation polling. The failure path
     * matches the one in connectMasterAp.
     */
    private void connectMultiroomAp(final DeviceInfo currentItem, final DeviceInfo currentMasterItem, final DeviceInfo toMasterItem) {

        String TIP = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, TIP);

        MultiroomApi.getNetworkInfo(toMasterItem, new MultiroomApi.NetworkInfoCallback() {
            @Override
            public void onSuccess(String psk, String secureMode) {
                toMasterItem.status.password = psk;

                DeviceWifiCommands.connectMultiroomAp(currentItem, currentMasterItem, toMasterItem);
                joinSlave(currentItem, toMasterItem);
            }

            @Override
            public void onFailure(Throwable error) {
                isChecking = false;
                refreshDeviceList();
                WAApplication.instance.showProgress(getActivity(), false, null);
                WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                isDragging = false;
                WAApplication.instance.allowRefresh = true;
            }
        });
    }

    /**
     * Shows the expected result at once, then confirms it. The dragged entry in dragItems becomes
     * a slave, with groupId set to the target master's uuid and routerAlias set to its name, and
     * the rearranged list is posted to the adapter. A Timer then asks the target master for its
     * slave list until the dragged device appears in it.
     */
    private void joinSlave(final DeviceInfo currentItem, final DeviceInfo toMasterItem) {
        String TIP = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, TIP);
        WAApplication.instance.allowRefresh = false;  // set false for re-connection
        Log.v("toPosition", currentItem.groupId + " ====" + toMasterItem.uuid);

        for (int i = 0; i < dragItems.length; i++) {
            DeviceInfo item = dragItems[i];
            if (item.uuid.equals(currentItem.uuid)) {
                item.role = "slave";
                item.groupId = toMasterItem.uuid;
                item.routerAlias = toMasterItem.name;
                break;
            }
        }
        final List<DeviceInfo> arranged = adapter.arrangeItems(Arrays.asList(dragItems));
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // update UI first
                    List<DeviceInfo> buffer = adapter.buildItems();
                    dragListView.removeAllViewsInLayout();
                    updateMasterNames(buffer);
                    adapter.setItems(arranged);
                    adapter.notifyDataSetChanged();
                    autoSelectDevice();
                }
            });

            // Ticks come at 3 s and then every 5 s, and each is posted to the UI thread. The 35 s
            // limit is checked only at ticks, so with ticks at 3, 8, ..., 33 and 38 s the timeout
            // fires at about 38 s.
            final Timer timer = new Timer();
            final long startTime = System.currentTimeMillis();
            final long successTimeBuffer = 35 * 1000L;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean isTimeout = System.currentTimeMillis() - startTime >= successTimeBuffer;
                            if (isTimeout) {
                                timer.cancel();
                                isChecking = false;
                                refreshDeviceList();
                                WAApplication.instance.showProgress(getActivity(), false, null);
                                WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                                isDragging = false;
                                WAApplication.instance.allowRefresh = true;
                            } else if (!isChecking) {
                                // isChecking allows only one slave-list request at a time; a tick
                                // that finds a request still outstanding does nothing.
                                isChecking = true;
                                MultiroomApi.getSlaveList(toMasterItem, new MultiroomApi.SlaveListCallback() {
                                    @Override
                                    public void onSuccess(List<DeviceInfo> items) {
                                        // joinedItem is left holding the last listed item when
                                        // nothing matches, but it is only used when itemExists is
                                        // true.
                                        DeviceInfo joinedItem = null;
                                        boolean itemExists = false;
                                        for (int i = 0; i < items.size(); i++) {
                                            joinedItem = items.get(i);
                                            if (joinedItem.uuid.equals(currentItem.uuid)) {
                                                itemExists = true;
                                                break;
                                            }
                                        }

                                        // Once the device is listed, polling stops and the listed
                                        // item is stored in DeviceManager. With
                                        // AppConfig.changeSlavesVolume, the master's volume is
                                        // copied onto it and sent to the device. The item is saved
                                        // and forgotten in DeviceManager2, the list is refreshed,
                                        // and success is reported. When the device is not listed
                                        // yet, the next tick asks again.
                                        if (itemExists) {
                                            timer.cancel();
                                            boolean needChangeSlaveVolume = AppConfig.changeSlavesVolume;
                                            Logger.debug("needChangeSlaveVolume =  " + AppConfig.changeSlavesVolume);

                                            DeviceManager.getInstance().putDevice(joinedItem.uuid, joinedItem);
                                            if (needChangeSlaveVolume) {
                                                joinedItem.playStatus.setVolume(toMasterItem.playStatus.getVolume());
                                            }
                                            DeviceManager2.getInstance().saveDevice(joinedItem);
                                            DeviceManager2.getInstance().forgetDevice(joinedItem.uuid);

                                            if (needChangeSlaveVolume) {
                                                syncSlaveVolume(toMasterItem, joinedItem);
                                            }

                                            refreshDeviceList();

                                            WAApplication.instance.showProgress(getActivity(), false, null);
                                            WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_successful"));
                                            isDragging = false;
                                            WAApplication.instance.allowRefresh = true;
                                        }
                                        isChecking = false;
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        // A failed request refreshes the list and shows a message
                                        // but leaves the timer running, so the next tick retries
                                        // until the time limit.
                                        refreshDeviceList();
                                        WAApplication.instance.showMessage(getActivity(), true, "has Slave Item onFailure\n");
                                        isChecking = false;
                                    }
                                });
                            }
                        }
                    });
                }
            }, 3000L, 5000L);
        }
    }

    /**
     * Shared by the joinSlave and handleMaskDropCommon polls, and reset by every failure path of
     * connectMasterAp and connectMultiroomAp. While it is true, new poll ticks skip their request.
     */
    boolean isChecking = false;

    // Polls until the released slaves show up as single devices
    private void waitForSlaveSwitch(List<DeviceInfo> list, boolean isReleaseAll) {
        // Unlike the other polls, this one runs on the Timer's own thread without posting; it
        // starts at 3 s and repeats every 2 s. The 40 s limit is checked at ticks, so with ticks
        // at 3, 5, ..., 39 and 41 s it fires at about 41 s, clearing isGrouping and the drag state
        // and reporting a timeout.
        WAApplication.instance.playbackManager.stopPlayback();
        String TIP = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, TIP);
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long endTime = System.currentTimeMillis();
                if (endTime - startTime >= 40 * 1000L) {
                    timer.cancel();
                    isGrouping = false; // reset isGrouping
                    refreshDeviceList();
                    WAApplication.instance.showProgress(getActivity(), false, null);
                    WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Single_room_mode_timed_out__refresh_system"));
                    isDragging = false;
                    WAApplication.instance.allowRefresh = true;
                } else {
                    boolean isSuccess = false;
                    // A release of all slaves succeeds as soon as any one of them is found in
                    // DeviceManager2; the others are not waited for.
                    if (isReleaseAll) {
                        for (DeviceInfo item : list) {
                            DeviceInfo d = DeviceManager2.getInstance().getDevice(item.uuid);
                            if (d != null) {
                                isSuccess = true;
                                break;
                            }
                        }
                    } else {    // reset master info of release-slave item manually.
                        // For a single released slave, once both static flags are set, its entry
                        // under toUuid is dropped from DeviceManager and DeviceManager2 is
                        // refreshed. If DeviceManager2 still lacks it, the devicesByUuid entry
                        // supplies its new ip, and the slave object is rewritten as a standalone
                        // master with empty group fields, mode 1 and itself as host, then saved.
                        // The attempt counts as a success whether or not that entry was found.
                        if (isSingleRoomStarted && isSingleRoomReady) {
                            DeviceManager.getInstance().removeDevice(toUuid);
                            DeviceManager2.getInstance().refreshDevices();
                            if(DeviceManager2.getInstance().getDevice(toUuid) == null){
                                DeviceInfo slave = list.get(0);
                                DeviceInfo newMaster = DeviceManager2.devicesByUuid.get(slave.uuid);
                                if(newMaster != null) {
                                    slave.ip = newMaster.ip;
                                    slave.role = "master";
                                    slave.groupId = "";
                                    slave.routerAlias = "";
                                    slave.status.setMode(1);
                                    slave.status.host = slave.uuid;
                                    DeviceManager2.getInstance().saveDevice(slave);
                                }
                            }
                            DeviceManager2.getInstance().sortDevices();
                            isSuccess = true;
                        }
                    }

                    // A success cancels the timer and clears isGrouping, isDragging and the
                    // refresh block before the list is rebuilt.
                    if (isSuccess) {
                        timer.cancel();
                        isGrouping = false; // reset isGrouping
                        refreshDeviceList();
                        WAApplication.instance.showProgress(getActivity(), false, null);
                        WAApplication.instance.showMessage(getActivity(), true, isReleaseAll ? StringResources.getString("devicelist_Single_room_mode_successful") : StringResources.getString("devicelist_Single_room_mode_successful"));
                        isDragging = false;
                        WAApplication.instance.allowRefresh = true;
                    }

                    long endTime2 = System.currentTimeMillis();
                    // Logs how long this tick's check took.
                    System.out.println("实际耗时(ms) " + (endTime2 - endTime));
                }
            }
        }, 3000L, 2000L);
    }

    /**
     * Sends the given master's current volume to the given slave.
     */
    private void syncSlaveVolume(DeviceInfo device, DeviceInfo toSlaveItem) {
        MultiroomApi.setSlaveVolume(device, toSlaveItem, device.playStatus.getVolume());
    }

    /**
     * Non-AP drag rules, based on each device's maskState within its group. A masked device
     * dropped on a master row or on an unmasked slave is unmasked, which gives the sync hint. An
     * unmasked device dropped on an end release row is masked, which gives the single-mode hint.
     * Every other target shows the cancel hint and does nothing. The target row only chooses the
     * case: the command always goes to the dragged device's own group master.
     */
    private void handleDragItemNoneAP(int from, int to, boolean doAction) {
        Logger.debug("handleDragItemWithNoneAP");
        try {
            // Cleared on every call, so a hover over a valid target followed by a drop elsewhere
            // leaves no action marked. Only a drop that starts an action sets it again.
            isDragging = false; // reset to false.

            String msg = "";
            String toMasterName = "";
            String toMasterUUID = "";

            // Don't handle for legacy AP mode
            if (currentDragItem != null && (currentDragItem.role.equals("slave") || !currentDragItem.ip.equals("10.10.10.254"))) {
                // When the dragged device has no groupId, the group master is taken to be the
                // first uuid found in ipsByUuid whose ip equals the fixed literal used in the
                // condition above.
                String currentGroupId = currentDragItem.groupId;
                if (TextUtils.isEmpty(currentGroupId)) {
                    for (Map.Entry<String, String> entry : DeviceManager2.ipsByUuid.entrySet()) {
                        if (entry.getValue() != null && entry.getValue().equals("10.10.10.254")) {
                            currentGroupId = entry.getKey();
                            break;
                        }
                    }
                }

                // Both lookups feed the hint. A missing master throws here, and the catch below
                // ends the call silently.
                DeviceInfo toItem = dragItems[to];
                DeviceInfo toMasterItem = DeviceManager2.getInstance().getDevice(currentGroupId);
                toMasterName = toMasterItem.name;
                toMasterUUID = toMasterItem.uuid;

                msg = cancelHint;
                if (currentDragItem.maskState.equals("mask")) {            // from mask to master or unmask items
                    if (toItem.role.equals("master")) {
                        msg = syncHint;
                        if (doAction) {
                            isDragging = true;
                            handleMaskDrop(currentDragItem, toMasterItem);
                        }
                    } else if (toItem.role.equals("slave") && toItem.maskState.equals("unmask")) {
                        msg = syncHint;
                        if (doAction) {
                            isDragging = true;
                            handleMaskDrop(currentDragItem, toMasterItem);
                        }
                    }
                } else if (currentDragItem.maskState.equals("unmask")) {         // from unmask to single room
                    Log.v("dragdrop", "from unmask --->" + toItem.role);
                    if (toItem.role.equals("end release")) {
                        msg = singleModeHint;
                        if (doAction) {
                            isDragging = true;
                            handleUnmaskDrop(currentDragItem, toMasterItem);
                        }
                    }
                }

                if (!doAction) {
                    if (AppConfig.useLegacyDragUpdate) {
                        updateVaroDragView(msg, toMasterName);
                    } else {
                        updateDragView(msg, toMasterName);
                    }
                    drawDragLine(to, msg, toMasterName, toMasterUUID);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Masks the dragged device on its master, then polls until the master lists it as masked.
     */
    private void handleUnmaskDrop(final DeviceInfo currentItem, final DeviceInfo toMasterItem) {
        MultiroomApi.maskSlave(toMasterItem.ip, currentItem.ip, null);
        handleMaskDropCommon(currentItem, toMasterItem, true);
    }

    /**
     * Unmasks the dragged device on its master, then polls until the master lists it as unmasked.
     */
    private void handleMaskDrop(final DeviceInfo currentItem, final DeviceInfo toMasterItem) {
        MultiroomApi.unmaskSlave(toMasterItem.ip, currentItem.ip, null);
        handleMaskDropCommon(currentItem, toMasterItem, false);
    }

    /**
     * Shared confirmation step for mask changes. The dragged entry's maskState is flipped (mask
     * becomes unmask, anything else becomes mask) and the rearranged list is posted at once.
     * Polling starts at 1 s and repeats every 3 s; the 15 s limit is checked only at the ticks at
     * 1, 4, 7, 10, 13 and 16 s, so the timeout fires at about 16 s. singleRoom chooses both the
     * state to wait for and the messages.
     */
    private void handleMaskDropCommon(final DeviceInfo currentItem, final DeviceInfo toMasterItem, boolean singleRoom) {
        String TIP = StringResources.getString("devicelist_Please_wait");
        WAApplication.instance.showProgress(getActivity(), true, TIP);
        WAApplication.instance.allowRefresh = false;  // set false for re-connection

        for (int i = 0; i < dragItems.length; i++) {
            DeviceInfo item = dragItems[i];
            if (item.uuid.equals(currentItem.uuid)) {
                item.role = "slave";
                item.maskState = currentItem.maskState.equals("mask") ? "unmask" : "mask";
                break;
            }
        }
        // The same optimistic update as in doExitGroup: the adapter gets the rearranged snapshot,
        // while buildItems only refreshes masterNames.
        final List<DeviceInfo> arranged = adapter.arrangeItems(Arrays.asList(dragItems));

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // update UI first
                    List<DeviceInfo> buffer = adapter.buildItems();
                    dragListView.removeAllViewsInLayout();
                    updateMasterNames(buffer);
                    adapter.setItems(arranged);
                    adapter.notifyDataSetChanged();
                    autoSelectDevice();
                }
            });

            final Timer timer = new Timer();
            final long startTime = System.currentTimeMillis();
            final long successTimeBuffer = 15 * 1000L;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean isTimeout = System.currentTimeMillis() - startTime >= successTimeBuffer;
                            Log.d("wlanConnectAp", " isChecking ... isTimeout ? " + isTimeout);
                            if (isTimeout) {
                                timer.cancel();
                                isChecking = false;
                                refreshDeviceList();
                                WAApplication.instance.showProgress(getActivity(), false, null);
                                if (singleRoom) {
                                    WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Single_room_mode_timed_out__refresh_system"));
                                } else {
                                    WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                                }
                                isDragging = false;
                                WAApplication.instance.allowRefresh = true;
                            } else if (!isChecking) {
                                isChecking = true;
                                MultiroomApi.getSlaveList(toMasterItem, new MultiroomApi.SlaveListCallback() {
                                    @Override
                                    public void onSuccess(List<DeviceInfo> response) {
                                        DeviceInfo matchingItem = null;
                                        boolean itemExists = false;
                                        // matchingItem is left holding the last listed item when
                                        // nothing matches; it is only used once itemExists is set.
                                        for (int i = 0; i < response.size(); i++) {
                                            matchingItem = response.get(i);

                                            // Single-room mode waits for the device to be listed
                                            // as mask, and the sync case waits for unmask. A
                                            // listing that still shows the old state keeps the
                                            // polling going.
                                            if (singleRoom) { // single room
                                                if (matchingItem.uuid.equals(currentItem.uuid) && matchingItem.maskState.equals("mask")) {
                                                    itemExists = true;
                                                    break;
                                                }
                                            } else {  // mask slave
                                                if (matchingItem.uuid.equals(currentItem.uuid) && matchingItem.maskState.equals("unmask")) {
                                                    itemExists = true;
                                                    break;
                                                }
                                            }
                                        }

                                        // On confirmation, the listed item is tied to the master
                                        // through groupId and routerAlias and stored in
                                        // DeviceManager, and its maskState is copied to any
                                        // matching DeviceManager2 entry. pendingConnect is cleared
                                        // before the refresh.
                                        if (itemExists) {
                                            matchingItem.groupId = toMasterItem.uuid;
                                            matchingItem.routerAlias = toMasterItem.name;
                                            timer.cancel();
                                            DeviceManager.getInstance().putDevice(matchingItem.uuid, matchingItem);
                                            DeviceInfo dev = DeviceManager2.getInstance().getDevice(matchingItem.uuid);
                                            if (dev != null) {
                                                dev.maskState = matchingItem.maskState;
                                            }
                                            WAApplication.instance.pendingConnect = null;
                                            refreshDeviceList();
                                            WAApplication.instance.showProgress(getActivity(), false, null);
                                            if (singleRoom) {
                                                WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Single_room_mode_successful"));
                                            } else {
                                                WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("devicelist_Multi_room_mode_successful"));
                                            }

                                            isDragging = false;
                                            WAApplication.instance.allowRefresh = true;
                                        }
                                        isChecking = false;
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        // A failed request only frees the next tick. Unlike
                                        // joinSlave, it does not refresh the list or show a
                                        // message.
                                        isChecking = false;
                                    }
                                });
                            }
                        }
                    });
                }
            }, 1000L, 3000L);
        }
    }

    /**
     * Handle refresh request when data changes.  Posts update to UI
     */
    public void refreshDeviceList() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds only when the fragment is attached, the application is ready, and
                    // no search, DeviceManager2 update or grouping is running. A skipped refresh
                    // is not queued again; a later event or call performs it.
                    if (getActivity() != null && ((WAApplication) getActivity().getApplication()).isReady() &&
                            !WAApplication.isSearching && !DeviceManager2.isUpdating && !isGrouping) {
                        // The rebuilt list feeds both the master names and the adapter, and
                        // autoSelectDevice then runs against the new rows.
                        List<DeviceInfo> buffer = adapter.buildItems();
                        dragListView.removeAllViewsInLayout();
                        updateMasterNames(buffer);
                        adapter.setItems(buffer);
                        adapter.notifyDataSetChanged();
                        autoSelectDevice();
                    }
                }
            });
        }
    }

    /**
     * Opens the device setup page when no device shows up, otherwise selects
     * the first reachable master that is not standalone.
     */
    public void autoSelectDevice() {
        // disable auto checking in grouping
        if (isGrouping) {
            return;
        }

        // With no devices, the current device is cleared before the waiting thread starts.
        if (!DeviceManager2.getInstance().hasDevices()) {
            CurrentDeviceStore.getInstance().setCurrentDevice((String) null);
            if (linkCheckPending) {
                return;
            }
            // Only one waiting thread runs at a time. It checks for online devices after each of
            // four one-second sleeps (i from 0 to 3), so the setup page can open about 4 s after
            // the list went empty. It opens only when no firmware update or setting mode is
            // active, the pager activity is not visible, and the application is ready.
            linkCheckPending = true;
            new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i <= 3; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // if device ready, it's unnecessary to open link mode
                        if (DeviceManager2.getInstance().getOnlineDevices().size() > 0) {
                            linkCheckPending = false;
                            return;
                        }
                    }
                    linkCheckPending = false;
                    if (FirmwareUpdateConfig.isUpdating ||
                            LinkDeviceAddActivity.isSettingMode) {
                        return;
                    }
                    FragmentActivity activity = getActivity();
                    if (activity != null && !MusicContentPagersActivity.isVisible &&
                            ((WAApplication) activity.getApplication()).isReady()) {
                        Intent intent = new Intent(activity, LinkDeviceAddActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("LinkLoader", "home oncreated");
                        activity.startActivity(intent);
                    }
                }
            }.start();
        } else if (WAApplication.instance.pendingConnect == null && DeviceManager2.getInstance().hasDevices()) {
            // Walks the rows in adapter order and selects the first master that DeviceManager2,
            // the DLNA device manager and ConnectionManager all know and whose row status is not
            // standalone. This runs only when no connection is pending.
            List<DeviceInfo> items = adapter.getItems();
            if (items != null && items.size() > 0) {
                for (DeviceInfo dev : items) {
                    if (dev.role.equals("master")) {
                        DeviceInfo device = DeviceManager2.getInstance().getDevice(dev.uuid);
                        if (device != null && device.uuid != null &&
                                DlnaDeviceManager.getInstance().getDevice(device.uuid) != null &&
                                ConnectionManager.getInstance().getChannel(device.uuid) != null &&
                                !dev.status.isStandalone()) {
                            adapter.selectDevice(device, false, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    // region DragSortListView methods
    public DragSortController createDragController(DragSortListView dslv) {

        // Anonymous controller that builds the floating drag image, snapshots the rows when a drag
        // starts, and cleans up when the drag ends.
        DragSortController controller = new DragSortController(dslv) {

            // Background applied to the float image and its frame. setBackgroundColor replaces it,
            // and createDragController sets it to opaque black.
            int backgroundColor = 0xff000000;
            int highlightColor = 0xaa000000;

            // Copy of the row's drawing cache shown while dragging; it is recycled in
            // onDestroyFloatView.
            private Bitmap cacheBitmap;
            private ImageView imageView;
            private FrameLayout frameLayout;
            private ImageView iconView;
            private TextView textView;

            @Override
            public void setBackgroundColor(int backgroundColor) {
                this.backgroundColor = backgroundColor;
            }

            @Override
            public View onCreateFloatView(int position) {
                Logger.debug("onCreateFloatView");

                // Converts the adapter position to a child index. Example: position 5 with one
                // header and a first visible position of 3 gives child 3. Returns null when that
                // child is not laid out.
                View itemView = dslv.getChildAt(position + dslv.getHeaderViewsCount() - dslv.getFirstVisiblePosition());
                if (itemView == null) {
                    return null;
                }
                itemView.setPressed(false);

                // Create a copy of the drawing cache so that it does not get recycled
                // by the framework when the list tries to clean up memory
                itemView.setDrawingCacheEnabled(true);
                cacheBitmap = Bitmap.createBitmap(itemView.getDrawingCache());
                // The drawing cache is turned off again right after the copy, so the row stops
                // keeping one.
                itemView.setDrawingCacheEnabled(false);

                // The frame and its two image views are built once per controller and reused for
                // later drags.
                if (frameLayout == null) {
                    frameLayout = new FrameLayout(dslv.getContext());
                    imageView = new ImageView(getActivity());
                    iconView = new ImageView(getActivity());
                    frameLayout.addView(iconView);
                    frameLayout.addView(imageView);
                    iconView.setBackgroundResource(R.drawable.ic_sortview_unknown_bg_black);
                    frameLayout.setBackgroundResource(R.drawable.ic_sortview_unknown_bg_black);
                }

                imageView.setBackgroundColor(backgroundColor);
                imageView.setPadding(0, 0, 0, 0);
                imageView.setImageBitmap(cacheBitmap);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemView.getWidth(), itemView.getHeight(), Gravity.CENTER);
                imageView.setLayoutParams(params);
                // This background replaces the one set from backgroundColor a few lines above, so
                // the float image shows the 30-percent-white color.
                imageView.setBackgroundColor(getResources().getColor(R.color.percente_30_white));
                iconView.setLayoutParams(params);

                frameLayout.setBackgroundColor(backgroundColor);
                frameLayout.setPadding(0, 0, 0, 0);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(itemView.getWidth(), itemView.getHeight()));

                return imageView;
            }

            // Runs when a drag ends. It frees the bitmap and clears the drag item and the guide
            // line. When no action was started, it also lifts the refresh block and rebuilds the
            // list; when an action is running, that action's completion does both.
            @Override

            public void onDestroyFloatView(View v) {
                Logger.debug("onDestroyFloatView");
                if (v instanceof FrameLayout) {
                    ((FrameLayout) v).setBackgroundDrawable(null);
                }
                cacheBitmap.recycle();
                cacheBitmap = null;

                // current drag item is cleaned up
                currentDragItem = null;
                dragLineView.clearPoints(); // clear dashed line when remove the floating view.

                // if in valid dragging, return;
                if (!isDragging) {
                    WAApplication.instance.allowRefresh = true;
                    refreshDeviceList();
                }
            }

            // Runs before the library's drag starts. It snapshots the rows into dragItems and
            // refuses the drag, calling cancelDrag and returning true, when only one real device
            // row exists or when the pressed device is standalone; the standalone case prompts for
            // backup recovery instead.
            @Override
            public boolean startDrag(int position, int deltaX, int deltaY) {
                Logger.debug("startDrag(int position, int deltaX, int deltaY) = " + position + "    " + deltaX + "   " + deltaY);

                DeviceInfo[] items = adapter.getItems().toArray(new DeviceInfo[0]);
                dragItems = new DeviceInfo[items.length];
                for (int i = 0; i < items.length; i++) {
                    dragItems[i] = items[i].copy();
                }
                currentDragItem = dragItems[position];

                // Prevent dragging a single item
                int visibles = 0;
                // Counts the rows that are not one of the two end release placeholder rows,
                // stopping at two. Only a count of exactly one blocks the drag.
                for (DeviceInfo d : adapter.getItems()) {
                    if(!d.uuid.equals("end release first uuid") && !d.uuid.equals("end release remain uuid")) {
                        visibles++;
                        if(visibles >= 2) break; // no need to continue
                    }
                }
                if(visibles == 1) {
                    dragListView.cancelDrag();
                    return true;
                } else if(currentDragItem != null && currentDragItem.status.isStandalone()) {
                    dragListView.cancelDrag();
                    adapter.promptBackupRecovery(currentDragItem);
                    return true;
                }

                // A drag that goes ahead sets isDragging and blocks the application's refresh
                // until onDestroyFloatView or the started action lifts it.
                dragPosition = position;
                isDragging = true;
                WAApplication.instance.allowRefresh = false;
                return super.startDrag(position, deltaX, deltaY);
            }
        };
        // The handle ids and the removal, sorting and start-mode settings come from the public
        // fields; the row click listener below forwards a tap to the row.
        controller.setFlingHandleId(R.id.drag_handle_none);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(removeModeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        controller.setBackgroundColor(0xff000000);

        // Handles clicks on the entire view
        controller.setRowClickListener(new DragSortController.RowClickListener() {
            @Override
            public void onClick(int position) {
                // The child index is the position minus the first visible position. A tap becomes
                // a click on the row's vsong_album view when that view exists.
                View v = dragListView.getChildAt(position - dragListView.getFirstVisiblePosition());
                Log.i("WOCAO", "onSingleTapUp pos..." + position + " view: " + v);
                if (v != null) {
                    View childView = v.findViewById(R.id.vsong_album);
                    if (childView != null) {
                        childView.performClick();
                    }
                }
            }

            @Override
            public void onLongPress(int position) {
            }
        });
        return controller;
    }
    // endregion

    private ViewGroup findItemViewByUuid(String uuid) {
        // Scans the visible rows from last to first and returns the matching row's inner
        // ViewGroup, its child 0, whose ViewHolder tag carries the uuid; callers index into that
        // inner group. Rows that are not ViewGroups or lack the tag are skipped, and null means
        // the row is off screen.
        int firstPos = dragListView.getFirstVisiblePosition();
        int lastPos = dragListView.getLastVisiblePosition();

        for (int i = lastPos; i >= firstPos; i--) {
            try {
                ViewGroup view;
                view = (ViewGroup) (dragListView.getChildAt(i - firstPos));
                if (view != null) {
                    view = (ViewGroup) view.getChildAt(0);
                    if (view != null && ((ViewHolder) view.getTag()).uuid.equals(uuid)) {
                        return view;
                    }
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    private void initDragList() {
        dragLineView = (DragLineView) rootView.findViewById(R.id.vdslv_lines);
        dragListView = (DragSortListView) rootView.findViewById(R.id.vdslv);

        // When AppConfig disables dragging, no drag controller is created and dragging is switched
        // off. Otherwise the controller serves as both the float-view manager and the touch
        // listener.
        if (AppConfig.dragDisabled) {
            dragListView.setDragEnabled(false);
        } else {
            dragFloatManager = createDragController(dragListView);
            dragListView.setFloatViewManager(dragFloatManager);
            dragListView.setOnTouchListener(dragFloatManager);
            dragListView.setDragEnabled(dragEnabled);
        }

        dragListView.setSwitchItemNow(false);
        // setPadding takes pixels, so the inset is 10 pixels on every side and is not scaled for
        // density.
        dragListView.setPadding(10, 10, 10, 10);
    }

    /**
     * Empty hook, invoked for player events.
     */
    @Override
    public void onDataRefresh() {
    }

    /**
     * Observer callback for the three notifiers. Update events refresh the list only for the
     * blurred cover background type. State events set the play-all label, and player events call
     * onDataRefresh. Device events refresh the list on device or slave add and remove unless a
     * drag is in progress, re-bind the rows on status updates, and route the DragUI actions to the
     * one visible row whose uuid matches.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data == null) {
            return;
        }
        // 事件驱动
        if (!(data instanceof UpdateEvent)) {
            if (data instanceof StateEvent) {
                StateEvent evt = (StateEvent) data;
                // An enabled state shows the play-all label; a disabled one shows the pause-all
                // label.
                if (evt.isEnabled()) {
                    updatePlayPauseText(true);
                } else {
                    updatePlayPauseText(false);
                }
            } else if (data instanceof SettingEvents.PlayerEvent) {
                onDataRefresh();
            }
            if (data instanceof DeviceEvent) {
                DeviceEvent evt = (DeviceEvent) data;
                final DeviceAction action = evt.getAction();
                // refresh list when device added or removed.
                if (action.name.equals("Action_Slave_Added")) {
                    // Skipped during a drag so the optimistic layout is not replaced; the drag's
                    // completion refreshes the list instead.
                    if (!isDragging) {
                        refreshDeviceList();
                    }
                } else if (action.name.equals("Action_Device_Added")) {
                    // refresh list
                    if (!isDragging) {
                        refreshDeviceList();
                    }
                } else if (action.name.equals("Action_Slave_Removed")) {
                    if (!isDragging) {
                        refreshDeviceList();
                    }
                } else if (action.name.equals("Action_Device_Removed")) {
                    // refresh list
                    if (!isDragging) {
                        refreshDeviceList();
                    }
                } else if (action.name.equals("hide_group_devices_status")) {
                    // ignored here
                } else if (action.name.equalsIgnoreCase("Action_Update_DragUI_Group_Volume")) {
                    // ignored here
                } else if (action.name.equals("Action_Device__Update_Status")) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else if (action.name.equals("Action_Update_DragUI_All")
                        || action.name.equals("Action_Update_DragUI_Volume")
                        || action.name.equals("Action_Update_DragUI_Version")
                        || action.name.equals("Action_Update_DragUI_Battery")
                        || action.name.equals("Action_Update_DragUI_AlbumInfo")
                        || action.name.equals("Action_Update_DragUI_Channel")) {

                    // These actions must carry a DragUpdateData. Rows are matched by its uuid, and
                    // an empty or null uuid is ignored.
                    final DragUpdateData dragData = (DragUpdateData) evt.getData();
                    final String uuid = dragData.uuid;

                    if (uuid != null && uuid.length() > 0) {
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int start = dragListView.getFirstVisiblePosition();
                                    int end = dragListView.getLastVisiblePosition();

                                    ViewGroup child;
                                    ViewHolder holder;

                                    // Walks the visible children by index. The first missing child
                                    // or inner view ends the scan, and rows without a ViewHolder
                                    // tag are skipped. The first match is looked up in
                                    // DeviceManager2, then in DeviceManager, and updated using i,
                                    // the child index rather than the adapter position.
                                    for (int i = 0; i <= end - start; i++) {
                                        try {
                                            child = (ViewGroup) dragListView.getChildAt(i);
                                            if (child == null) {
                                                return;
                                            }
                                            View view = child.getChildAt(0);
                                            if (view == null) {
                                                return;
                                            }
                                            if (!(view.getTag() instanceof ViewHolder)) {
                                                continue;
                                            }
                                            holder = (ViewHolder) view.getTag();

                                            if (holder == null)
                                                continue;

                                            if (holder.uuid.equals(uuid)) {
                                                DeviceInfo dev = DeviceManager2.getInstance().getDevice(uuid);
                                                if (dev == null) {
                                                    dev = DeviceManager.getInstance().getDevice(uuid);
                                                }
                                                if (dev != null) {
                                                    dispatchDragUpdate(dragData, action.name, i, holder, dev);
                                                }
                                                return;
                                            }

                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else {
            if (((UpdateEvent) data).getType() == UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
                this.refreshDeviceList();
            }
        }
    }

    /**
     * Maps each DragUI action to the adapter's row update. Album info and any other action refresh
     * the row view with the flag set; All refreshes it without the flag. Volume goes through the
     * adapter in AP mode; otherwise it sets the seek bar from dragData.value, which must then be
     * an Integer.
     */
    public void dispatchDragUpdate(DragUpdateData dragData, String action, int pos, ViewHolder holder, DeviceInfo dev) {
        Log.i("M23", "in   broaAction");
        if (adapter != null) {
            if (action.equals("Action_Update_DragUI_All")) {
                adapter.refreshHoverView(holder, dev, pos, false);
            } else if (action.equals("Action_Update_DragUI_AlbumInfo")) {
                adapter.refreshHoverView(holder, dev, pos, true);
            } else if (action.equals("Action_Update_DragUI_Volume")) {
                if (WAApplication.instance.isApMode) {
                    adapter.updateVolume(holder, dev, pos);
                } else {
                    setVolumeProgress(holder, (Integer) dragData.value);
                }
            } else if (action.equals("Action_Update_DragUI_Version")) {
                adapter.updateUpdateBadge(holder, dev, pos);
            } else if (action.equals("Action_Update_DragUI_Battery")) {
                adapter.updateBattery(holder, dev, pos);
            } else if (action.equals("Action_Update_DragUI_Channel")) {
                adapter.updateChannel(holder, dev, pos);
            } else {
                adapter.refreshHoverView(holder, dev, pos, true);
            }
        }
    }

    /**
     * Loads each of the two drawables once and keeps it for later calls.
     */
    private void prepareDrawables() {
        if (fabricDrawable == null) {
            fabricDrawable = StringResources.loadDrawable(WAApplication.instance, 0, "devicemanage_devicelist_fabriq_002");
        }
        if (fabricDrawableAlt == null) {
            fabricDrawableAlt = StringResources.loadDrawable(WAApplication.instance, 0, "devicemanage_devicelist_fabr002");
        }
    }

    /**
     * Two-state text colors: the pressed state comes first, then the empty state set that matches
     * everything, because a ColorStateList takes the first matching entry. With isAlt, both colors
     * are gray; otherwise pressed is gray and normal is white.
     */
    public ColorStateList createTextColors(boolean isAlt) {
        int c1 = isAlt ? appResources.getColor(R.color.gray) : appResources.getColor(R.color.gray);
        int c2 = isAlt ? appResources.getColor(R.color.gray) : appResources.getColor(R.color.white);
        int[] colors = new int[]{c1, c2};
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};
        return new ColorStateList(states, colors);
    }

    /**
     * Updates a row's volume seek bar. On API 21 and later, where setThumbTintList exists, and
     * only if the row has a volume icon, the thumb is tinted gray at zero volume, and white with
     * gray when pressed above zero. The progress is not written while the user presses the bar, so
     * a slide in progress is not pulled back.
     */
    public void setVolumeProgress(ViewHolder holder, int vol) {
        if (holder.volumeSeekBar != null) {
            prepareDrawables();
            if (holder.volumeIcon != null) {
                if (vol > 0) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ColorStateList colorList = createTextColors(false);
                        if (colorList != null) {
                            holder.volumeSeekBar.setThumbTintList(colorList);
                        }
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        ColorStateList colorList = createTextColors(true);
                        if (colorList != null) {
                            holder.volumeSeekBar.setThumbTintList(colorList);
                        }
                    }

                }
            }

            if (!holder.volumeSeekBar.isPressed()) {
                holder.volumeSeekBar.setProgress(vol);
            }
        }
    }

    /**
     * Records the name of each master row, skipping null rows and the two end release placeholder
     * rows.
     */
    public void updateMasterNames(List<DeviceInfo> buffer) {
        for (int i = 0; i < buffer.size(); i++) {
            DeviceInfo item = buffer.get(i);
            if (item != null && item.uuid != null) {
                if (!item.uuid.equals("end release remain uuid") &&
                        !item.uuid.equals("end release first uuid")) {
                    if (item.role.equals("master")) {
                        masterNames.put(item.uuid, item.name);
                    }
                }
            }
        }
    }
}
