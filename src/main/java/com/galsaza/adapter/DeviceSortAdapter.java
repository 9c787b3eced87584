/*
 * Turns the device manager's speakers into ordered rows for a drag-sortable list, draws each row
 * and wires its controls to device commands. buildItems snapshots the device lists between
 * beginBatch and endBatch, groups or orders them, and appends three marker rows; arrangeItems
 * reorders an existing row list and records uuidOrder; setItems installs a list and triggers a
 * redraw. getView picks one of five layouts through getItemViewType, attaches listeners, then
 * bindDeviceView and refreshHoverView paint backgrounds, titles, playback, update badge and
 * battery. Rows share global state: WAApplication.instance.currentDevice and multiRoom,
 * AppConfig.masterNames, and the static uiHandler.
 */
package com.galsaza.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.swipelayout.SwipeLayout;
import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.firmware.update.VersionFormatter;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.internetaccess.InternetAccessCallback;
import com.galsaza.internetaccess.InternetAccessChecker;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.service.volume.PlayerEventListener;
import com.galsaza.service.volume.SeekBarChangeAdapter;
import com.galsaza.utils.DebugLog;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdater2;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.VolumeDialog;
import com.galsaza.view.devsetting.creative.CreativeDevSettingActivity;
import com.galsaza.view.pagesdevcenter.DeviceContentActivity;
import com.galsaza.view.pagesdevconfig.DeviceConnectAPActivity;
import com.galsaza.view.pagesdevconfig.DeviceNewUpgradeActivity;
import com.galsaza.view.pagesdevconfig.DeviceUpgradeActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.DeviceListFragment;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.skin.StringResources;
import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class DeviceSortAdapter extends BaseListAdapter {
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that first loads
     * this class; runnables that refreshAfterDelay and setVolume post through it run on that
     * thread, not on the caller's thread.
     */
    static Handler uiHandler = new Handler();
    
    public Context context;
    /**
     * Master uuids in the order the masters appeared in the list passed to arrangeByMaster or
     * arrangeFlat, recorded before any sorting and without duplicates; null until one of those two
     * methods runs.
     */
    String[] uuidOrder;
    /**
     * Backing list for getCount, getItemViewType and getView; setItems refills this same instance
     * rather than replacing it, so references returned by getItems stay valid.
     */
    public List<DeviceInfo> items = new ArrayList<DeviceInfo>();
    private boolean hasPendingUpdate = false;
    private int lastViewType = 0;
    /**
     * Shown as the song title when a row's playback has both a blank title and a blank artist.
     */
    private String noSongText="";
    private boolean showHint = true;
    /**
     * Icons for audible and muted volume; both stay null unless assigned from outside, and every
     * use checks for null first, so a row keeps its layout's icon until they are set.
     */
    Drawable volumeIcon, mutedVolumeIcon;
    /**
     * Supplies the ColorStateList used to tint the volume thumb, with the muted variant requested
     * by passing true.
     */
    public DeviceListFragment contentPager;
    /**
     * Context is cast to MusicContentPagersActivity and to Activity elsewhere, so it must be that
     * activity, not an application context.
     */
    public DeviceSortAdapter(Context context, DeviceListFragment pager) {
        super();
        this.context = context;
        this.contentPager = pager;
        noSongText=WAApplication.instance.getString(R.string.dev_no_song_infos);
    }

    /**
     * Produces a fresh row list from the device managers: grouped by master in multi-room mode,
     * ordered by role otherwise, with three marker rows always appended at the end.
     */
    public List<DeviceInfo> buildItems() {
        List<DeviceInfo> rows = new ArrayList<DeviceInfo>();
        // Paired with endBatch in the finally block so the batch is closed even if grouping
        // throws, for example on a null uuid.
        DeviceManager2.getInstance().beginBatch();
        try {
            if (WAApplication.instance.multiRoom) {
                List<DeviceInfo> masterList = DeviceManager2.getInstance().getMasterList();
                // The device list is copied into a new ArrayList because groupSlavesUnderMasters
                // sorts the slave list in place; the manager's own list is not reordered.
                List<DeviceInfo> slaveList = new ArrayList<DeviceInfo>(DeviceManager.getInstance().getAllDevices());
                rows = groupSlavesUnderMasters(masterList, slaveList);
            } else {
                // Single-room mode takes one list and splits it by role; rows with roles other
                // than master and slave are dropped here and only the markers below follow them.
                rows = orderByRole(DeviceManager2.getInstance().getDeviceList());
            }
            // One "first" marker followed by two "remain" markers; getItemViewType maps the first
            // to type 3 and the others to type 4, so the list always ends in one type 3 row and
            // two type 4 rows.
            DeviceInfo delim = createMarkerItem("end release first uuid");
            rows.add(delim);
            for (int b = 0; b < 2; b++) {
                DeviceInfo remainItem = createMarkerItem("end release remain uuid");
                rows.add(remainItem);
            }

        } finally {
            DeviceManager2.getInstance().endBatch();
        }

        return rows;
    }

    /**
     * Builds a placeholder row with role "end release". The non-blank name keeps bindDeviceView
     * from falling back to fallbackName, and the non-null masterUuid and subtitle let equals
     * checks elsewhere run on marker rows without a null pointer.
     */
    private DeviceInfo createMarkerItem(String uuid) {
        DeviceInfo item = new DeviceInfo();
        item.role = "end release";
        item.name = "split_region";
        item.fallbackName = "exit_gp";
        item.uuid = uuid;
        item.masterUuid = "";
        item.subtitle = "";
        return item;
    }

    /**
     * Reorders an already built row list, such as one rearranged by dragging, using the same
     * grouping mode as buildItems, and as a side effect refreshes uuidOrder.
     */
    public List<DeviceInfo> arrangeItems(List<DeviceInfo> devices) {
        if (WAApplication.instance.multiRoom)
            return arrangeByMaster(devices);
        else
            return arrangeFlat(devices);
    }

    /**
     * Returns each master followed by its slaves, with groups of more devices first. Both input
     * lists are sorted in place. Group order comes from the TreeMap's ascending uuid key order
     * followed by the count sort, so a duplicate master uuid keeps only one group.
     */
    public synchronized List<DeviceInfo> groupSlavesUnderMasters(
            List<DeviceInfo> masters, List<DeviceInfo> slaves) {
        // Masters are ordered by uuidCharSum ascending; the difference of two sums is cast to int
        // before being returned as the comparison result.
        Collections.sort(masters, new Comparator<Object>() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByUuidSum((DeviceInfo) lhs,
                        (DeviceInfo) rhs);
            }

            public int compareByUuidSum(DeviceInfo lhs,
                                        DeviceInfo rhs) {

                return (int) (uuidCharSum(lhs.uuid) - uuidCharSum(rhs.uuid));

            }

        });

        // Slaves are ordered by name with String.compareTo, which is case-sensitive, so upper-case
        // names sort before lower-case ones; a null name throws.
        Collections.sort(slaves,
                new Comparator<Object>() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((DeviceInfo) lhs,
                                (DeviceInfo) rhs);
                    }

                    public int compareByName(DeviceInfo lhs,
                                             DeviceInfo rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });

        // maps holds each group's rows keyed by master uuid; groups holds each group's size,
        // counting the master, so a master with two slaves gets 3.
        TreeMap<String, List<DeviceInfo>> maps = new TreeMap<String, List<DeviceInfo>>();
        TreeMap<String, Integer> groups = new TreeMap<String, Integer>();
        for (int b = 0; b < masters.size(); b++) {
            DeviceInfo master = masters.get(b);
            List<DeviceInfo> item = new ArrayList<DeviceInfo>();
            List<DeviceInfo> tmpSubSlaves = new ArrayList<DeviceInfo>();
            for (int k = 0; k < slaves.size(); k++) {
                DeviceInfo c = slaves.get(k);
                // A slave joins a group only when its masterUuid exactly equals that master's
                // uuid; slaves whose master is absent from the master list appear in no group and
                // are left out of the result.
                if (c.masterUuid.equals(master.uuid)) {
                    tmpSubSlaves.add(c);
                }
            }
            item.add(master);
            item.addAll(tmpSubSlaves);
            maps.put(master.uuid, item);
            groups.put(master.uuid, item.size());
        }

        // largest groups first
        Integer[] counts = groups.values().toArray(new Integer[0]);
        String[] uuids = groups.keySet().toArray(new String[0]);
        // Selection-style sort by count, descending, swapping only on strictly smaller, so equal
        // counts keep their relative key order. Example: uuids a, b, c with counts 3, 1, 2: i=0
        // makes no swap, i=1 with j=2 swaps because 1 < 2, giving a, c, b with counts 3, 2, 1.
        for (int i = 0; i < counts.length; i++) {
            for (int j = i + 1; j < counts.length; j++) {
                if (counts[i] < counts[j]) {
                    String uuidI = uuids[i];
                    String uuidJ = uuids[j];
                    int countI = counts[i];
                    int countJ = counts[j];
                    counts[j] = countI;
                    counts[i] = countJ;
                    uuids[j] = uuidI;
                    uuids[i] = uuidJ;
                }
            }
        }

        // Flattens the groups in the sorted order, each contributing its master then its slaves in
        // name order.
        List<DeviceInfo> mapped = new ArrayList<DeviceInfo>();
        for (int b = 0; b < counts.length; b++) {
            mapped.addAll(maps.get(uuids[b]));
        }

        return mapped;
    }

    /**
     * Returns masters first, then unmasked slaves, then masked slaves. Rows with any other role
     * are dropped. Example: masters whose uuid tails sum to 300 and 250 are placed 250 first, then
     * slaves sorted by name within their mask group.
     */
    public synchronized List<DeviceInfo> orderByRole(List<DeviceInfo> devices) {
        List<DeviceInfo> mastersInfo = new ArrayList<DeviceInfo>();
        List<DeviceInfo> unmaskedInfo = new ArrayList<DeviceInfo>();
        List<DeviceInfo> maskedInfo = new ArrayList<DeviceInfo>();
        List<DeviceInfo> ordered = new ArrayList<DeviceInfo>();

        // role and, for slaves, maskState must be non-null because equals is called on them; a
        // slave whose maskState is anything other than "mask" counts as unmasked.
        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo item = devices.get(i);
            if (item.role.equals("master")) {
                mastersInfo.add(item);

            } else if (item.role.equals("slave")) {
                if (item.maskState.equals("mask")) {
                    maskedInfo.add(item);
                } else {
                    unmaskedInfo.add(item);
                }
            }
        }

        // Same ascending uuidCharSum order used for masters in groupSlavesUnderMasters.
        Collections.sort(mastersInfo,
                new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByUuidSum((DeviceInfo) lhs,
                                (DeviceInfo) rhs);
                    }

                    public int compareByUuidSum(DeviceInfo lhs,
                                                DeviceInfo rhs) {
                        return (int) (uuidCharSum(lhs.uuid) - uuidCharSum(rhs.uuid));
                    }
                });

        // Masked and unmasked slaves are each sorted by name independently, so the two sections
        // are alphabetical on their own.
        Collections.sort(maskedInfo,
                new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((DeviceInfo) lhs,
                                (DeviceInfo) rhs);
                    }

                    public int compareByName(DeviceInfo lhs,
                                             DeviceInfo rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });

        Collections.sort(unmaskedInfo,
                new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((DeviceInfo) lhs,
                                (DeviceInfo) rhs);
                    }

                    public int compareByName(DeviceInfo lhs,
                                             DeviceInfo rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });
        // The concatenation order here decides the on-screen order in single-room mode and
        // therefore which rows bindDeviceView treats as followed by a masked or unmasked slave.
        ordered.addAll(mastersInfo);
        ordered.addAll(unmaskedInfo);
        ordered.addAll(maskedInfo);

        return ordered;
    }

    /**
     * Rebuilds the multi-room layout from an existing row list: each master followed by the rows
     * that name it as master, groups with more slaves first, then the "end release" marker rows.
     * Rows whose role is none of master, slave or "end release", and slaves with no listed master,
     * are not returned.
     */
    private List<DeviceInfo> arrangeByMaster(List<DeviceInfo> items) {

        {
            List<DeviceInfo> mastersInfo = new ArrayList<DeviceInfo>();
            List<DeviceInfo> slavesInfo = new ArrayList<DeviceInfo>();
            List<DeviceInfo> endreleaseInfo = new ArrayList<DeviceInfo>();
            List<DeviceInfo> orderedItems = new ArrayList<DeviceInfo>();
            StringBuffer sMasterUuid = new StringBuffer();
            Vector<String> tmpUuids = new Vector<String>();
            // Splits rows by role; only the "end release" list is appended as-is, the master list
            // drives grouping and slavesInfo is not read further.
            for (int i = 0; i < items.size(); i++) {
                DeviceInfo item = items.get(i);
                if (item.role.equals("master")) {
                    mastersInfo.add(item);
                } else if (item.role.equals("slave")) {
                    slavesInfo.add(item);
                } else if (item.role.equals("end release")) {
                    endreleaseInfo.add(item);
                }
            }
            // LinkedHashMaps keep masters in input order before sorting; a repeated master uuid
            // replaces the stored value but keeps its first position.
            LinkedHashMap<String, List<DeviceInfo>> tmpSlavesIn =
                    new LinkedHashMap<String, List<DeviceInfo>>();
            LinkedHashMap<String, Integer> slavesCount =
                    new LinkedHashMap<String, Integer>();
            LinkedHashMap<String, DeviceInfo> mastersIn =
                    new LinkedHashMap<String, DeviceInfo>();
            if (mastersInfo != null) {
                for (int b = 0; b < mastersInfo.size(); b++) {
                    DeviceInfo masterInfo = mastersInfo.get(b);
                    if (masterInfo != null) {
                        // Recorded before the sort below, so uuidOrder reflects input order, not
                        // the final on-screen order.
                        recordUuid(masterInfo.uuid, sMasterUuid, tmpUuids);
                        List<DeviceInfo> tmpSubSlaves = new ArrayList<DeviceInfo>();
                        // Scans the whole input list, not only slaves, for rows whose masterUuid
                        // equals this master's uuid, in their input order.
                        for (int k = 0; k < items.size(); k++) {
                            DeviceInfo c = items.get(k);
                            if (c.masterUuid.equals(masterInfo.uuid)) {
                                tmpSubSlaves.add(c);
                            }
                        }
                        mastersIn.put(masterInfo.uuid, masterInfo);
                        tmpSlavesIn.put(masterInfo.uuid, tmpSubSlaves);
                        // Unlike groupSlavesUnderMasters, this count excludes the master itself,
                        // so a master alone counts 0.
                        slavesCount.put(masterInfo.uuid, tmpSubSlaves.size());
                    }
                }

                // most slaves first; equal counts ordered by uuid char sum, descending
                String[] uuids = slavesCount.keySet().toArray(new String[0]);
                Integer[] counts = slavesCount.values().toArray(new Integer[0]);
                String uuidI = "";
                String uuidJ = "";
                Integer countI = null;
                Integer countJ = null;
                // Example: uuids x, y with counts 1, 2 swap to y, x. With equal counts and
                // uuidCharSum of x 200 and y 250, c1 < c2 swaps only the uuids, leaving counts
                // unchanged since they are equal, so y comes before x.
                for (int i = 0; i < counts.length; i++) {
                    for (int j = i + 1; j < counts.length; j++) {
                        uuidI = uuids[i];
                        uuidJ = uuids[j];
                        countI = counts[i];
                        countJ = counts[j];
                        if (counts[i] < counts[j]) {
                            uuids[i] = uuids[j];
                            uuids[j] = uuidI;
                            counts[i] = countJ;
                            counts[j] = countI;
                        } else if (counts[i] == counts[j]) {
                            long c1 = 0;
                            long c2 = 0;
                            c1 = uuidCharSum(uuidI);
                            c2 = uuidCharSum(uuidJ);
                            if (c1 < c2) {
                                uuids[i] = uuids[j];
                                uuids[j] = uuidI;
                            }
                        }
                    }
                }
                // Each group is emitted as its master row followed by that master's collected
                // rows; the markers always go last.
                for (int b = 0; b < uuids.length; b++) {
                    orderedItems.add(mastersIn.get(uuids[b]));
                    orderedItems.addAll(tmpSlavesIn.get(uuids[b]));
                }
                orderedItems.addAll(endreleaseInfo);
                setUuidOrder(tmpUuids.toArray(new String[0]));
            }

            return orderedItems;
        }
    }

    /**
     * Single-room reordering: splits rows by role and mask, then emits masters, each followed by
     * the unmasked and masked slaves, then the "end release" markers. No sorting is done, so rows
     * keep their input order within each section. Example: with one master the result is master,
     * unmasked slaves, masked slaves, markers.
     */
    private List<DeviceInfo> arrangeFlat(List<DeviceInfo> items) {
        List<DeviceInfo> masters = new ArrayList<DeviceInfo>();
        List<DeviceInfo> slaves = new ArrayList<DeviceInfo>();
        List<DeviceInfo> maskedInfos = new ArrayList<DeviceInfo>();
        List<DeviceInfo> unknowns = new ArrayList<DeviceInfo>();
        List<DeviceInfo> endreleaseInfo = new ArrayList<DeviceInfo>();
        List<DeviceInfo> ordered = new ArrayList<DeviceInfo>();
        StringBuffer buffered = new StringBuffer();
        Vector<String> tmpUuids = new Vector<String>();
        // The role string compared here is "unkown" as written; rows matching none of these roles
        // are not collected.
        for (int k = 0; k < items.size(); k++) {
            DeviceInfo item = items.get(k);
            if (item.role.equals("master")) {
                masters.add(item);
            } else if (item.role.equals("slave")) {
                if (item.maskState.equals("mask")) {
                    maskedInfos.add(item);
                } else {
                    slaves.add(item);
                }
            } else if (item.role.equals("unkown")) {
                unknowns.add(item);
            } else if (item.role.equals("end release")) {
                endreleaseInfo.add(item);
            }
        }
        // The slave and masked lists are appended inside the loop, once for each master in the
        // input.
        Iterator<DeviceInfo> it = masters.iterator();
        while (it.hasNext()) {
            DeviceInfo masterInfo = it.next();
            recordUuid(masterInfo.uuid, buffered, tmpUuids);
            ordered.add(masterInfo);
            ordered.addAll(slaves);
            ordered.addAll(maskedInfos);
        }
        // Markers are appended last and uuidOrder is set from the masters seen, even when there
        // are none, leaving an empty array.
        ordered.addAll(endreleaseInfo);
        setUuidOrder(tmpUuids.toArray(new String[0]));
        return ordered;
    }

    /**
     * Adds uuid to seenUuids and appends uuid plus "==>" to the buffer only when it is not already
     * in the list; null entries in the list are skipped during the check. Example: recording a, b,
     * a yields list [a, b] and buffer "a==>b==>".
     */
    private void recordUuid(String uuid, StringBuffer buffered, List<String> seenUuids) {
        boolean containsuuid = false;
        for (int i = 0; i < seenUuids.size(); i++) {
            String seen = seenUuids.get(i);
            if (seen != null && seen.equals(uuid)) {
                containsuuid = true;
                break;
            }
        }
        if (!containsuuid) {
            buffered.append(uuid).append("==>");
            seenUuids.add(uuid);
        }
    }

    /**
     * Sums the char codes of the text after the last '-', or of the whole string when there is no
     * '-', since lastIndexOf then returns -1 and substring starts at 0. Example: "ab-12" gives '1'
     * + '2' = 49 + 50 = 99. A null uuid throws.
     */
    private long uuidCharSum(String uuid) {
        int tmpUuidStartIndex = uuid.lastIndexOf("-");
        String tmpUuid = uuid.substring(tmpUuidStartIndex + 1);
        char[] cc1 = tmpUuid.toCharArray();
        long c1 = 0;
        for (int i = 0; i < cc1.length; i++) {
            c1 += cc1[i];
        }
        return c1;
    }

    private void setUuidOrder(String[] uuidOrd) {
        this.uuidOrder = uuidOrd;
    }

    /**
     * A null list clears the adapter; notifyDataSetChanged makes the ListView call getCount and
     * getView again with the new rows.
     */
    public void setItems(List<DeviceInfo> devices) {
        items.clear();
        if (devices != null) {
            items.addAll(devices);
        }
        notifyDataSetChanged();
    }

    public List<DeviceInfo> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Runs a background thread that waits for the bottom player panel to be ready, then posts
     * refresh broadcasts and an optional cache clear to uiHandler. The thread blocks while the
     * volume bar is shown, so a bar that never hides keeps the thread alive.
     */
    private void refreshAfterDelay(final DeviceInfo item, final boolean clearCache) {
        // Throws ClassCastException unless the context is MusicContentPagersActivity; the cast
        // happens on the calling thread before the worker starts.
        final MusicContentPagersActivity activity = (MusicContentPagersActivity) context;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Lowers the worker's priority so its sleeps and polling do not compete with UI
                // work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                // When the panel is collapsed, 220 ms pauses around the "expand slide" broadcast
                // give the panel time to react before the refresh broadcasts follow. An
                // interrupted sleep is only printed and the sequence continues.
                if (BottomPlayFragment.isPanelCollapsed) {
                    try {
                        Thread.sleep(220);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.sendBroadcast(new Intent("expand slide"));
                    try {
                        Thread.sleep(220);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Polls every 100 ms until the volume bar flag clears; the flag is a static read
                // from another class.
                while (BottomPlayFragment.isVolumeBarShown) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // These four broadcasts run on uiHandler's looper about 10 ms later; the album
                // action strings end in a space, so receivers must register that exact text.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        activity.sendBroadcast(new Intent("ct header alias"));
                        activity.sendBroadcast(new Intent("play status update"));
                        activity.sendBroadcast(new Intent("album info update "));
                        activity.sendBroadcast(new Intent("album cover update "));

                    }
                }, 10);

                // Runs about 180 ms later, after the broadcasts; the cache is cleared only when
                // the caller asked for it, which selectDevice does through its showPlay flag.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (clearCache)
                            DeviceCache.getInstance().clear();
                    }
                }, 180);

                // Executes on the worker right after the posts are queued, so the current-device
                // entry that selectDevice set is usually cleared before the delayed broadcasts
                // run.
                if (CurrentDeviceStore.getInstance().hasCurrent()) {
                    CurrentDeviceStore.getInstance().clear();
                }
            }
        }).start();
    }

    /**
     * Makes item the app's current device and opens the player UI that fits its state. Nothing
     * happens when the connection manager has no channel for the uuid, and no panel change or
     * refresh occurs when the device has no status.
     */
    public void selectDevice(DeviceInfo item, boolean showSource, boolean showPlay) {

        final MusicContentPagersActivity activity = (MusicContentPagersActivity) context;
        DeviceChannel channel;
        channel =
                ConnectionManager.getInstance().getChannel(item.uuid);
        // A channel must exist first; the app's channel, currentDevice and the current-device
        // store are then all pointed at this item together.
        if (channel != null) {
            WAApplication.instance.setDeviceChannel(channel);
            WAApplication.instance.currentDevice = item;
            CurrentDeviceStore.getInstance().setCurrent(item.uuid);
            DeviceInfo dev = WAApplication.instance.currentDevice;
            // dev is the item just stored, so this reads the item's own status.
            if (dev != null && dev.status != null) {
                if (!dev.status.isStandby()) {
                    String source = dev.status.getSource();
                    // LINE-IN and BLUETOOTH always show the source view and controls regardless of
                    // showPlay; other sources show controls and the panel only when showPlay is
                    // true. A standby device shows only the source view, and only when showSource
                    // is set.
                    if (source.equals("LINE-IN") || source.equals("BLUETOOTH")) {
                        activity.setSourceViewVisible(true);
                        activity.setControlsVisible(true);
                    } else {
                        if (showPlay) {
                            activity.setControlsVisible(true);
                            activity.setPanelVisible(true);
                        }
                    }
                } else {
                    if (showSource)
                        activity.setSourceViewVisible(true);
                }
                // showPlay doubles as the clearCache flag, so selecting with the player shown also
                // clears DeviceCache about 180 ms later.
                refreshAfterDelay(item, showPlay);
            }
        }
    }

    /**
     * Attaches every row control's handler; getView calls this on each bind, so recycled views get
     * listeners pointing at the row they now show. Controls absent from the row's layout are null
     * and skipped.
     */
    private void bindListeners(final ViewHolder h, final DeviceInfo item, int position) {

        if (h.albumArt != null) {
            h.albumArt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activateDevice(item);
                }
            });
        }
        if (h.volumeSeekBar != null) {
            // Routed through SeekBarChangeAdapter; the item null checks below still read
            // item.status without a check, so every bound row needs a status.
            PlayerEventListener listener = new PlayerEventListener() {

                @Override
                public void onVolumeChanged(int percent) {
                    setVolume(item, percent);
                }

                @Override
                public void onSeekStop() {
                    // Static flag on DeviceListFragment, set true on seek start and false on seek
                    // stop, shared by every row's seek bar.
                    DeviceListFragment.isLinkMode=false;
                    if (item != null) {
                        item.status.volumeControl.setActive(false);
                        item.status.volumeControl.refresh();
                    }
                    WAApplication.instance.sendBroadcast(new Intent("volume update "));
                    WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                }

                @Override
                public void onSeekStart() {
                    DeviceListFragment.isLinkMode=true;
                    if (item != null) {
                        item.status.volumeControl.setActive(true);
                        item.status.volumeControl.refresh();
                    }
                }

                @Override
                public void onSeekIdle() {
                    if (item != null) {
                        item.status.volumeControl.setActive(true);
                        item.status.volumeControl.refresh();
                    }
                }
            };
            SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                    new SeekBarChangeAdapter(listener);
            h.volumeSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }

        // cycles the channel 0 -> 1 -> 2 -> 0
        View.OnClickListener rightListener = v -> cycleChannel(item, h);
        if (h.channelSelectBar != null)
            h.channelSelectBar.setOnClickListener(rightListener);
        if (h.channelBar != null)
            h.channelBar.setOnClickListener(rightListener);
        if (h.favIcon != null) {
            h.favIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    WAApplication.instance.currentDevice = item;
                    if (item != null) {

                        Intent intent = new Intent(
                                context, DeviceContentActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }
        if (h.menuSettingIcon != null) {
            h.menuSettingIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    WAApplication.instance.currentDevice = item;
                    if (item != null) {

                        Intent intent = new Intent(
                                context, CreativeDevSettingActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // Re-fetches the device by uuid so the prompts read current status; the backup-recovery
        // prompt takes priority, and the upgrade prompt runs only when no recovery dialog was
        // shown.
        if (h.updateBadge != null) {
            View.OnClickListener updateListener = v -> {
                DeviceInfo device = DeviceManager2.getInstance().getDevice(item.uuid);
                if (!promptBackupRecovery(device)) {
                    promptUpgrade(device);
                }
            };
            h.updateBadge.setOnClickListener(updateListener);
        }
        // Whole-row taps act like an album-art tap only when AppConfig.showVolumeMenu is on.
        if (AppConfig.showVolumeMenu && h.rootLayout != null) {
            h.rootLayout.setOnClickListener(v -> activateDevice(item));
        }
        if (h.actionButton != null) {
            // disabled for 500 ms after each click
            View.OnClickListener primaryClickListener = v -> {
                h.actionButton.setEnabled(false);
                uiHandler.postDelayed(() -> h.actionButton.setEnabled(true), 500);
            };
            h.actionButton.setOnClickListener(primaryClickListener);
        }
        if (h.playButton != null) {
            // togglePlayback returns "" when a command was sent and that value is written back as
            // the play state. Example: tapping while PLAYING sends pause, the state becomes "",
            // and updatePlayButton then shows the pause background.
            View.OnClickListener secondaryClickListener = v -> {
                WAApplication.instance.currentDevice = item;
                PlayStatus ps = item.playStatus;
                ps.setState(togglePlayback(item));
                updatePlayButton(h, ps);
            };
            h.playButton.setOnClickListener(secondaryClickListener);
        }
        // Both volume labels open the same group volume dialog; a new listener is created on each
        // bind, so it holds this row's item and holder.
        if (h.rootLayout != null) {
            TextView tvGroup = (TextView) h.rootLayout.findViewById(R.id.vdevive_volumn);
            if (tvGroup != null)
                tvGroup.setOnClickListener(new GroupSelectListener(item, h));
            TextView tvGroup1 = (TextView) h.rootLayout.findViewById(R.id.vdevive_volumn1);
            if (tvGroup1 != null)
                tvGroup1.setOnClickListener(new GroupSelectListener(item, h));
        }
    }

    /**
     * Advances the channel and sends it to the device. Example: 0 becomes 1, 1 becomes 2, 2
     * becomes 0, and any other value is sent unchanged.
     */
    void cycleChannel(DeviceInfo item, ViewHolder h) {
        int channel = 1;
        String strUuid = item.uuid;
        int current = item.status.getChannel();
        if (current != 0) {
            if (current == 1) {
                channel = 2;
            } else if (current == 2) {
                channel = 0;
            } else {
                channel = current;
            }
        }
        // Masters, and slaves outside multi-room, get the channel over their own connection;
        // multi-room slaves go through their master via MultiroomApi, and nothing is sent when the
        // master is not found.
        if (item.role.equals("master")) {
            DeviceChannel deviceChannel = ConnectionManager.getInstance().getChannel(strUuid);
            if (deviceChannel != null) {
                deviceChannel.setChannel(channel);
            }
        } else if (item.role.equals("slave")) {
            if (!WAApplication.instance.multiRoom) {
                DeviceChannel deviceChannel = ConnectionManager.getInstance().getChannel(strUuid);
                if (deviceChannel != null) {
                    deviceChannel.setChannel(channel);
                }
            } else {
                DeviceInfo master = DeviceManager2.getInstance().getDevice(item.masterUuid);
                if (master != null) {
                    MultiroomApi.setSlaveChannel(master, item, channel);
                }
            }
            // The device manager's copy is updated too, since the row item may be a different
            // object from the one the manager holds.
            DeviceInfo d = DeviceManager.getInstance().getDevice(item.uuid);
            if (d != null) {
                d.status.setChannel(channel);
            }
        }
        // The item's status is always updated locally, even when no command could be sent; the
        // icon is then redrawn from the item's playStatus.
        item.status.setChannel(channel);
        updateChannelIcon(h, item.playStatus);
        WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
    }

    private void clearRow(ViewHolder holder) {

    }

    /**
     * Sets volume as a percentage on the device and in local status, using the same routing as
     * cycleChannel, then broadcasts "volume update " with its trailing space.
     */
    private void setVolume(final DeviceInfo item, int percent) {
        String strUuid = item.uuid;
        DeviceInfo device = item;

        if (device != null) {
            DebugLog.debug("slaveVolume", "" + device);
            // For masters and single-room slaves, local status changes only when a channel exists,
            // so a missing connection leaves the row's stored volume as it was.
            if (device.role.equals("master")) {
                DeviceChannel channel = ConnectionManager.getInstance()
                        .getChannel(strUuid);
                if (channel != null) {

                    device.status.setVolume(percent);
                    channel.setVolume(percent);
                }
            } else if (device.role.equals("slave")) {
                if (!WAApplication.instance.multiRoom) {
                    DeviceChannel channel = ConnectionManager
                            .getInstance().getChannel(strUuid);
                    if (channel != null) {

                        device.status.setVolume(percent);
                        channel.setVolume(percent);
                    }
                } else {
                    // in multiroom the slave volume goes through its master
                    uiHandler.post(() -> {
                        // The master is looked up when the post runs on uiHandler's looper, not
                        // when the seek bar changed.
                        DeviceInfo master = DeviceManager2.getInstance().getDevice(item.masterUuid);
                        DebugLog.debug("slaveVolume", "masterDev=" + master);
                        if (master != null) {
                            item.status.setVolume(percent);
                            MultiroomApi.setSlaveVolume(master, item, percent);
                        }
                    });
                }
                // Runs immediately for slaves in both modes, so in multi-room the manager's copy
                // changes before the posted command is sent.
                DeviceInfo d = DeviceManager.getInstance().getDevice(
                        device.uuid);
                if (d != null) {
                    d.status.setVolume(percent);
                }
            }
            WAApplication.instance.sendBroadcast(new Intent(
                    "volume update "));
        }
    }

    /**
     * An iconRes of 0 or below leaves both channel images as they were; otherwise the same
     * drawable is set on whichever channel views the layout has.
     */
    private void setChannelIcon(ViewHolder holder, int iconRes) {
        if (iconRes > 0) {
            Drawable drawable;
            drawable = context.getResources().getDrawable(iconRes);
            if (holder.channelSelectBar != null) {
                if (drawable != null)
                    holder.channelSelectBar.setImageDrawable(drawable);
            }
            if (holder.channelBar != null) {
                if (drawable != null)
                    holder.channelBar.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Maps channels 0, 1 and 2 to their icons; any other value gives 0, which setChannelIcon
     * ignores.
     */
    private void updateChannelIcon(ViewHolder holder, PlayStatus ps) {
        int channel = ps.getChannel();
        int iconRes = 0;
        if (channel == 0) {
            iconRes = R.drawable.ic_sortview_channel0;
        } else if (channel == 1) {
            iconRes = R.drawable.ic_sortview_channel1;
        } else if (channel == 2) {
            iconRes = R.drawable.ic_sortview_channel2;
        }
        setChannelIcon(holder, iconRes);
    }

    private void bindView(ViewHolder holder, DeviceInfo rowInfo,
                          DeviceInfo nextInfo, int position) {

        bindDeviceView(holder, rowInfo, nextInfo, position);

    }

    /**
     * Paints a row's background to match its place in a group by looking at the following row,
     * then sets titles and refreshes its playback and status views. Child 1 of rootLayout carries
     * the group-shape background and child 0 the background for other rows.
     */
    private void bindDeviceView(ViewHolder holder, DeviceInfo rowInfo, DeviceInfo nextInfo, int position) {

        // Records which uuid this recycled holder now shows.
        holder.uuid = rowInfo.uuid;
        if (holder.rootLayout != null) {
            if (rowInfo.role.equals("master")) {
                // A master is highlighted when it is the current device.
                boolean checked =
                        (WAApplication.instance.currentDevice != null && WAApplication.instance.currentDevice.uuid
                                .equals(rowInfo.uuid));
                if (nextInfo != null) {
                    // A master followed by a slave heads a group: the device-name row is shown,
                    // the per-row volume label and channel bar are hidden and the group-head
                    // background is used. Otherwise, including the last row, it uses the
                    // standalone background and hides the name row.
                    if (nextInfo.role.equals("slave")) {
                        holder.rootLayout.findViewById(R.id.rl_dev_name)
                                .setVisibility(View.VISIBLE);
                        holder.rootLayout.findViewById(R.id.vdevive_volumn1)
                                .setVisibility(View.GONE);
                        holder.rootLayout.findViewById(R.id.vdevice_channel_bar1)
                                .setVisibility(View.GONE);
                        holder.rootLayout
                                .getChildAt(1)
                                .setBackgroundResource(
                                        checked ? R.drawable.devicemanage_dashboard_007_selected
                                                : R.drawable.devicemanage_dashboard_007_default);
                    } else {
                        holder.rootLayout.findViewById(R.id.rl_dev_name)
                                .setVisibility(View.GONE);
                        holder.rootLayout
                                .getChildAt(1)
                                .setBackgroundResource(
                                        checked ? R.drawable.devicemanage_dashboard_006_selected
                                                : R.drawable.devicemanage_dashboard_006_default);
                    }
                } else {
                    holder.rootLayout.findViewById(R.id.rl_dev_name)
                            .setVisibility(View.GONE);
                    holder.rootLayout
                            .getChildAt(1)
                            .setBackgroundResource(
                                    checked ? R.drawable.devicemanage_dashboard_006_selected
                                            : R.drawable.devicemanage_dashboard_006_default);
                }
            } else if (rowInfo.role.equals("slave")) {
                if (WAApplication.instance.multiRoom) {
                    // In multi-room a slave is highlighted when its master is the current device,
                    // so a whole group lights up together.
                    boolean checked =
                            (WAApplication.instance.currentDevice != null && rowInfo.masterUuid
                                    .equals(WAApplication.instance.currentDevice.uuid));
                    if (nextInfo != null) {
                        // A following slave gives the middle-of-group background; a following
                        // master, marker or no row gives the end-of-group background.
                        switch (nextInfo.role) {
                            case "slave":
                                holder.rootLayout
                                        .getChildAt(1)
                                        .setBackgroundResource(
                                                checked ? R.drawable.devicemanage_dashboard_008_selected
                                                        : R.drawable.devicemanage_dashboard_008_default);
                                break;
                            case "master":
                                holder.rootLayout
                                        .getChildAt(1)
                                        .setBackgroundResource(
                                                checked ? R.drawable.devicemanage_dashboard_009_selected
                                                        : R.drawable.devicemanage_dashboard_009_default);
                                break;
                            default:
                                holder.rootLayout
                                        .getChildAt(1)
                                        .setBackgroundResource(
                                                checked ? R.drawable.devicemanage_dashboard_009_selected
                                                        : R.drawable.devicemanage_dashboard_009_default);
                        }
                    } else {
                        holder.rootLayout
                                .getChildAt(1)
                                .setBackgroundResource(
                                        checked ? R.drawable.devicemanage_dashboard_009_selected
                                                : R.drawable.devicemanage_dashboard_009_default);
                    }
                } else {
                    // Single-room masked slaves use their full layout, so they are drawn like
                    // standalone masters and highlighted on their own uuid.
                    if (rowInfo.maskState.equals("mask")) {
                        boolean checked =
                                (WAApplication.instance.currentDevice != null && rowInfo.uuid
                                        .equals(WAApplication.instance.currentDevice.uuid));
                        holder.rootLayout
                                .getChildAt(1)
                                .setBackgroundResource(
                                        checked ? R.drawable.devicemanage_dashboard_006_selected
                                                : R.drawable.devicemanage_dashboard_006_default);
                        holder.rootLayout.findViewById(R.id.rl_dev_name)
                                .setVisibility(View.GONE);
                    } else {
                        // Unmasked slaves belong to the first master row in items and are
                        // highlighted when that master is current; the following row's maskState
                        // picks the middle or end background, with an unknown value treated as the
                        // end.
                        List<DeviceInfo> items = this.getItems();
                        String strMuid = "";
                        for (DeviceInfo info : items) {
                            if (info.role.equals("master")) {
                                strMuid = info.uuid;
                                break;
                            }
                        }
                        boolean checked =
                                (WAApplication.instance.currentDevice != null && WAApplication.instance.currentDevice.uuid
                                        .equals(strMuid));
                        if (nextInfo != null) {
                            if (nextInfo.maskState.equals("mask")) {
                                holder.rootLayout
                                        .getChildAt(1)
                                        .setBackgroundResource(
                                                checked ? R.drawable.devicemanage_dashboard_009_selected
                                                        : R.drawable.devicemanage_dashboard_009_default);
                            } else if (nextInfo.maskState.equals("unmask")) {
                                holder.rootLayout
                                        .getChildAt(1)
                                        .setBackgroundResource(
                                                checked ? R.drawable.devicemanage_dashboard_008_selected
                                                        : R.drawable.devicemanage_dashboard_008_default);
                            } else {
                                holder.rootLayout
                                        .getChildAt(1)
                                        .setBackgroundResource(
                                                checked ? R.drawable.devicemanage_dashboard_009_selected
                                                        : R.drawable.devicemanage_dashboard_009_default);
                            }
                        } else {
                            holder.rootLayout
                                    .getChildAt(1)
                                    .setBackgroundResource(
                                            checked ? R.drawable.devicemanage_dashboard_009_selected
                                                    : R.drawable.devicemanage_dashboard_009_default);
                        }
                    }
                }
            } else if (rowInfo.role.equals("unkown")) {
                // The role string here is "unkown" as written.
                holder.rootLayout.getChildAt(0).setBackgroundResource(
                        R.drawable.ic_sortview_unknown_bg);
            } else if (rowInfo.role.equals("end release")) {
                holder.rootLayout.getChildAt(0).setBackgroundResource(
                        R.drawable.ic_sortview_unknown_bg);
            }
        }

        // A blank name falls back to fallbackName, and an empty alias falls back to the chosen
        // title.
        String title = rowInfo.name;
        String subTitle = rowInfo.alias;

        if (title.trim().length() == 0) {
            title = rowInfo.fallbackName;
        }
        if (TextUtils.isEmpty(subTitle)) {
            subTitle = title;
        }
        // Only a master heading a group shows both texts. Example: name "Den" and alias "Party"
        // give titleText "Party" and deviceName "Den"; a master without a following slave shows
        // "Den" in titleText.
        if (rowInfo.role.equals("master")) {
            if (nextInfo != null) {
                if (nextInfo.role.equals("slave")) {
                    holder.titleText.setText(subTitle);
                    holder.deviceName.setText(title);
                } else {
                    holder.titleText.setText(title);
                }
            } else {
                holder.titleText.setText(title);
            }
        } else if (rowInfo.role.equals("slave")) {
            holder.titleText.setText(title);
        }

        // Called with clearImage true, so album art is reloaded on every full bind.
        refreshHoverView(holder, rowInfo, position, true);
    }

    /**
     * Refreshes playback info, album art, update badge and battery for one row; it is public so
     * callers can update a single visible row without rebinding it.
     */
    public void refreshHoverView(ViewHolder holder, DeviceInfo item, int position, boolean clearImage) {
        DebugLog.info("", "in   updateHoverViewInfos");
        if (WAApplication.instance.multiRoom) {
            updateHoverViewInfo(holder, item.playStatus);
            // album art is reloaded only when the title changed
            boolean needRefresh = true;
            // In multi-room, album art reloads only when the track title changes, tracked per uuid
            // in the static AppConfig.masterNames. Example: first "Song A" is stored and loaded, a
            // second bind with "Song A" skips the load, and "Song B" is stored and loaded. An
            // empty uuid or title always reloads, and clearImage is not used in this branch.
            if (!TextUtils.isEmpty(item.uuid) && item.status != null && item.status.mediaInfo != null && !TextUtils.isEmpty(item.status.mediaInfo.title)) {

                if (AppConfig.masterNames.containsKey(item.uuid)) {
                    if (AppConfig.masterNames.get(item.uuid).equals(item.status.mediaInfo.title)) {
                        needRefresh = false;
                    } else {
                        needRefresh = true;
                        AppConfig.masterNames.put(item.uuid, item.status.mediaInfo.title);
                    }
                } else {
                    AppConfig.masterNames.put(item.uuid, item.status.mediaInfo.title);
                }
            }
            if (needRefresh) {
                loadAlbumArt(holder, item, item.playStatus, position, true);
            }
        } else {
            // Masters and masked slaves show their own playback and art.
            if (item.role.equals("master")) {
                updateHoverViewInfo(holder, item.playStatus);
                loadAlbumArt(holder, item, item.playStatus, position, clearImage);
            } else if (item.role.equals("slave")) {
                if (item.maskState.equals("mask")) {
                    updateHoverViewInfo(holder, item.playStatus);
                    loadAlbumArt(holder, item, item.playStatus, position, clearImage);
                } else {
                    // Unmasked slaves show the playStatus of the device the manager holds under
                    // their own uuid and load no art.
                    DeviceInfo master = DeviceManager.getInstance().getDevice(item.uuid);
                    if (master != null) {
                        updateHoverViewInfo(holder, master.playStatus);
                    }
                }
            }
        }

        // A backup error takes precedence and shows its icon; otherwise the new-version icon
        // appears only when the update state is exactly 1.
        if (holder.updateBadge != null) {
            if (item.status.hasBackupError()) {
                holder.updateBadge
                        .setImageResource(R.drawable.icon_build_backup_error);
                holder.updateBadge.setVisibility(View.VISIBLE);
            } else {
                holder.updateBadge
                        .setImageResource(R.drawable.icon_dev_update_new);
                if (item.status.getUpdateState() == 1)
                    holder.updateBadge.setVisibility(View.VISIBLE);
                else
                    holder.updateBadge.setVisibility(View.GONE);
            }
        }

        // A battery level of 0 or below hides both views, which is how devices without a battery
        // report.
        if (holder.batteryIcon != null && holder.percentText != null) {
            if (item.status.getBatteryLevel() <= 0) {
                holder.batteryIcon.setVisibility(View.GONE);
                holder.percentText.setVisibility(View.GONE);

            } else {
                holder.batteryIcon.setVisibility(View.VISIBLE);
                holder.percentText.setVisibility(View.VISIBLE);
                holder.percentText.setText(item.status.getBatteryLevel() + "%");
                holder.batteryIcon.measure(0, 0);

                holder.batteryIcon.setScaleType(ImageView.ScaleType.CENTER);
                Bitmap bm = createBatteryBitmap(item);
                holder.batteryIcon.setImageBitmap(bm);
            }
        }
    }

    /**
     * Updates a row's volume display from status: icon and thumb tint by muted or audible, then
     * the slider and both numeric labels.
     */
    public void updateVolume(ViewHolder holder, DeviceInfo item, int position) {

        if (holder.volumeSeekBar != null) {
            int volumn = item.status.getVolume();
            if (holder.volumeIcon != null) {
                if (volumn > 0) {
                    // setThumbTintList exists only from API 21, hence the version check; on older
                    // systems only the icon changes.
                    if(android.os.Build.VERSION.SDK_INT >= 21) {
                        ColorStateList tL = contentPager.createTextColors(false);
                        if (tL != null) {
                            holder.volumeSeekBar.setThumbTintList(tL);
                        }
                    }
                    if (volumeIcon != null)
                        holder.volumeIcon.setImageDrawable(volumeIcon);
                } else {
                    if(android.os.Build.VERSION.SDK_INT >= 21) {
                        ColorStateList tL = contentPager.createTextColors(true);
                        if (tL != null) {
                            holder.volumeSeekBar.setThumbTintList(tL);
                        }
                    }
                    holder.volumeSeekBar.invalidate();
                    if (mutedVolumeIcon != null)
                        holder.volumeIcon.setImageDrawable(mutedVolumeIcon);
                }
            }
            // While the user holds the slider this returns early, so an incoming volume does not
            // fight the drag; the numeric labels are then not updated either.
            if (holder.volumeSeekBar.isPressed()) {
                return;
            }
            holder.volumeSeekBar.setProgress(volumn);
        }
        // rootLayout is dereferenced without a check, so this needs a layout type that sets it,
        // types 0 to 2.
        int volumn = item.status.getVolume();
        Log.i("", "adapter 2043       " + volumn);
        TextView tv = (TextView) holder.rootLayout.findViewById(R.id.vdevive_volumn1);
        if (tv != null) {
            tv.setText("" + volumn);
        }
        TextView tvGroup = (TextView) holder.rootLayout.findViewById(R.id.vdevive_volumn);
        if (tvGroup != null) {
            tvGroup.setText("" + volumn);
        }
    }

    /**
     * Only the icon changes here; the channel comes from playStatus, not from status.
     */
    public void updateChannel(ViewHolder holder, DeviceInfo item, int position) {

        DebugLog.info("", "SET CHANNEL updateHoverViewChannelInfos------");
        updateChannelIcon(holder, item.playStatus);
    }

    /**
     * Same badge rules as refreshHoverView, with null checks so it can be called for a row that is
     * not bound.
     */
    public void updateUpdateBadge(ViewHolder holder, DeviceInfo item, int position) {
        if (holder != null && item != null && holder.updateBadge != null) {
            if (item.status.hasBackupError()) {
                holder.updateBadge
                        .setImageResource(R.drawable.icon_build_backup_error);
                holder.updateBadge.setVisibility(View.VISIBLE);
            } else {
                holder.updateBadge
                        .setImageResource(R.drawable.icon_dev_update_new);
                if (item.status.getUpdateState() == 1)
                    holder.updateBadge.setVisibility(View.VISIBLE);
                else
                    holder.updateBadge.setVisibility(View.GONE);
            }
        }
    }

    public void updateBattery(ViewHolder holder, DeviceInfo item, int position) {
        if (item != null && item.status != null && holder != null && holder.batteryIcon != null && holder.percentText != null) {
            if (item.status.getBatteryLevel() <= 0) {
                holder.batteryIcon.setVisibility(View.GONE);
                holder.percentText.setVisibility(View.GONE);

            } else {
                holder.batteryIcon.setVisibility(View.VISIBLE);
                holder.percentText.setVisibility(View.VISIBLE);
                holder.percentText.setText(item.status.getBatteryLevel() + "%");
                holder.batteryIcon.measure(0, 0);

                holder.batteryIcon.setScaleType(ImageView.ScaleType.CENTER);
                Bitmap bm = createBatteryBitmap(item);
                holder.batteryIcon.setImageBitmap(bm);
            }
        }
    }

    /**
     * Draws a battery icon: a frame picked by level, a fill bar proportional to the level and,
     * while charging, a charge symbol centred on top. The output is the frame's size capped at 500
     * px per side.
     */
    private Bitmap createBatteryBitmap(DeviceInfo item) {
        int bsize = 500;
        int batteryLevel = item.status.getBatteryLevel();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Paint mPaint = new Paint(paint);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        int imgRes = 0;
        // Levels up to 10 use red, 11 to 29 orange, and 30 and above green, both for the frame
        // resource and the fill paint.
        if (batteryLevel <= 10) {
            mPaint.setColor(Color.RED);
            imgRes = R.drawable.icon_red;
        } else if (batteryLevel > 10 && batteryLevel < 30) {
            mPaint.setColor(Color.rgb(255, 162, 0));
            imgRes = R.drawable.icon_orange;
        } else {
            mPaint.setColor(Color.GREEN);
            imgRes = R.drawable.icon_green;
        }

        Bitmap mBitmap = BitmapFactory.decodeResource(
                context.getResources(), imgRes);

        Bitmap chargeBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon_charge);

        Bitmap W_Bitmap = Bitmap.createBitmap(
                (mBitmap.getWidth() > bsize ? bsize : mBitmap.getWidth()),
                (mBitmap.getHeight() > bsize ? bsize : mBitmap.getHeight()),
                Bitmap.Config.ARGB_8888);

        Canvas myCanvas = new Canvas(W_Bitmap);

        Rect rect = new Rect(0, 0, mBitmap.getWidth(),
                mBitmap.getHeight());
        myCanvas.drawBitmap(mBitmap, null, rect, mPaint);
        if (batteryLevel != 0) {
            RectF mReact = new RectF();
            // Example: a 70 by 30 frame at 50%: round_width = 70/7 - 1 = 9 by integer division,
            // usable width 70 - 1 - 9 = 60, so the fill spans x 1 to 31 and y 1 to 29.
            float round_width = rect.width() / 7 - 1;
            mReact.left = rect.left + 1;
            mReact.top = rect.top + 1;
            mReact.right = mReact.left + 1.0f / 100 * batteryLevel
                    * (rect.width() - 1 - round_width);
            mReact.bottom = mReact.top + (rect.height() - 1 - 1);
            myCanvas.drawRect(mReact, mPaint);
        }

        // Charge state 1 draws the charge bitmap centred horizontally and stretched to the frame's
        // full height.
        if (item.status.getChargeState() == 1) {

            Rect chargerRect = new Rect((rect.width() - chargeBitmap.getWidth()) / 2, 0,
                    (rect.width() - chargeBitmap.getWidth()) / 2
                            + chargeBitmap.getWidth(), mBitmap.getHeight());
            myCanvas.drawBitmap(chargeBitmap, null, chargerRect, mPaint);
        }
        return W_Bitmap;
    }

    /**
     * Fills source, title and artist text. Known source codes are replaced by display strings from
     * StringResources, matched ignoring case, and any other code is shown as received.
     */
    private void updateSourceAndTitle(ViewHolder holder, PlayStatus ps) {

        String source = ps.getSource();
        if (source.equalsIgnoreCase("line-in")) {
            source = StringResources.getString("");
        } else if (source.equalsIgnoreCase("bluetooth")) {
            source = StringResources.getString("devicelist_Bluetooth");
        } else if (source.equalsIgnoreCase("secord_linein")
                || source.equalsIgnoreCase("line-in2")) {
            source = StringResources.getString("devicelist_Soundspa");
        } else if (source.equalsIgnoreCase("external_usb")) {
            source = StringResources.getString("devicelist_AirPlay");
        } else if (source.equalsIgnoreCase("wifi")
                || source.equalsIgnoreCase("UNKNOWN")) {
            source = StringResources.getString("devicelist_Wi_Fi");
        }

        if (holder.sourceText != null) {
            holder.sourceText.setText(source);
        }
        if (holder.songTitle != null) {

            holder.songTitle.setText(ps.albumInfo.title);
        }

        String serviceName = ps.getServiceName();
        String singerName = ps.albumInfo.artist;
        // For TuneIn playback in the target region, the artist line shows a fixed title string
        // instead of the artist.
        if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(serviceName) && DeviceLocale.isTargetRegion()) {

            singerName = context.getString(R.string.title_tune);
        }

        if (holder.singerText != null) {
            holder.singerText.setText(singerName);
        }
        // Blank title and artist show noSongText and the placeholder art; this block uses
        // songTitle, singerText and albumArt without null checks, so it relies on the master
        // layout, which has all three.
        if (ps.albumInfo.title.trim().length() == 0
                && singerName.trim().length() == 0) {
            holder.songTitle.setText(noSongText);
            holder.singerText.setText("");
            holder.albumArt.setImageResource(R.drawable.global_images);
        }
    }

    /**
     * Applies a PlayStatus to every playback view in order: texts, slider and icon, numeric
     * labels, channel icon, play button, then the beat animation.
     */
    private void updateHoverViewInfo(ViewHolder holder, PlayStatus ps) {
        DebugLog.info("", "in   updateHoverViewInfo");
        if (holder.songTitle != null) {
            updateSourceAndTitle(holder, ps);
        }
        DebugLog.info("", "in   updateHoverViewInfo------1");
        if (holder.volumeSeekBar != null) {
            int volume = ps.getVolume();
            DebugLog.info("", "SET VOLUME updateHoverViewInfo");
            // Unlike updateVolume, this sets the slider even while the user is dragging it.
            holder.volumeSeekBar.setProgress(volume);
            if (volume > 0) {
                if(android.os.Build.VERSION.SDK_INT >= 21) {
                    ColorStateList tL = contentPager.createTextColors(false);
                    if (tL != null) {
                        holder.volumeSeekBar.setThumbTintList(tL);
                    }
                }
                if (volumeIcon != null)
                    holder.volumeIcon.setImageDrawable(volumeIcon);
            } else {
                if(android.os.Build.VERSION.SDK_INT >= 21) {
                    ColorStateList tL = contentPager.createTextColors(true);
                    if (tL != null) {
                        holder.volumeSeekBar.setThumbTintList(tL);
                    }
                }
                if (mutedVolumeIcon != null)
                    holder.volumeIcon.setImageDrawable(mutedVolumeIcon);
            }
        }
        int volumn =  ps.getVolume();
        if (holder.rootLayout != null) {
            TextView tv = (TextView) holder.rootLayout.findViewById(R.id.vdevive_volumn1);
            if (tv != null) {
                tv.setText("" + volumn);
            }

            TextView tvGroup = (TextView) holder.rootLayout.findViewById(R.id.vdevive_volumn);
            if (tvGroup != null) {
                tvGroup.setText("" + volumn);
            }
            Log.i("", "adapter 2283    " + volumn);
        }
        updateChannelIcon(holder, ps);
        if (holder.playButton != null) {
            updatePlayButton(holder, ps);
        }
        updatePlayingAnim(holder, ps);
    }

    /**
     * Loads art with clearImage true for the same rows that refreshHoverView treats as owning art:
     * any row in multi-room, otherwise masters and masked slaves.
     */
    private void refreshMasterArt(ViewHolder holder, DeviceInfo rowInfo, int position) {
        if (WAApplication.instance.multiRoom) {
            loadAlbumArt(holder, rowInfo, rowInfo.playStatus, position, true);
        } else {
            if (rowInfo.role.equals("master")) {
                loadAlbumArt(holder, rowInfo, rowInfo.playStatus, position, true);
            } else if (rowInfo.role.equals("slave")) {
                if (rowInfo.maskState.equals("mask")) {
                    loadAlbumArt(holder, rowInfo, rowInfo.playStatus, position, true);
                }
            }
        }
    }

    /**
     * Starts an asynchronous bitmap load for the row's art URL when clearImage is true; marker
     * rows are skipped by uuid. Synchronized on the adapter, which only serializes the start of
     * the request, not its completion.
     */
    private synchronized void loadAlbumArt(final ViewHolder holder, final DeviceInfo rowInfo,
                                           PlayStatus ps, int position, boolean clearImage) {
        if (clearImage) {
            if (rowInfo != null) {
                if (rowInfo == null || rowInfo.uuid == null ||
                        (!rowInfo.uuid.equals("end release remain uuid") &&
                                !rowInfo.uuid.equals("end release first uuid"))) {
                    if (holder.albumArt != null) {
                        // A missing, empty or unknown URL shows the placeholder at once; the
                        // loader is still called and falls back to the same placeholder through
                        // its error resource.
                        if (ps.albumInfo.artUrl == null || ps.albumInfo.artUrl.length() <= 0 ||
                                ps.albumInfo.artUrl.equals("un_known") ||
                                ps.albumInfo.artUrl.equals("unknown")) {
                            holder.albumArt.setImageResource(R.drawable.global_images);
                        }
                        // Memory cache is kept, the result is decoded as a bitmap, and the source
                        // image is cached on disk.
                        ImageLoadConfig getConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setSkipMemoryCache(false).setAsBitmap(true)
                                .setPlaceHolderResId(R.drawable.global_images)
                                .setErrorResId(R.drawable.global_images)
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                        GlideMgtUtil.loadBitmap(context.getApplicationContext(),
                                ps.albumInfo.artUrl, getConfig, new BitmapLoadingListener() {
                                    @Override
                                    public void onSuccess(Bitmap source) {
                                        // The bitmap is applied only while some device is current;
                                        // runOnUiThread moves the update onto the UI thread, since
                                        // the callback thread is not guaranteed.
                                        DeviceInfo selDev = WAApplication.instance.currentDevice;
                                        if (rowInfo != null && selDev != null) {
                                            Activity at = (Activity) context;
                                            if (at != null) {
                                                at.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        holder.albumArt.setImageBitmap(source);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        DebugLog.error("DEVLIST-UI", "loadMasterImageSyn onFillDefault");
                                        // The placeholder is restored only when a current device
                                        // and the row both have a non-empty uuid.
                                        DeviceInfo selCurrent = WAApplication.instance.currentDevice;
                                        if (selCurrent != null && !TextUtils.isEmpty(selCurrent.uuid) && !TextUtils.isEmpty(rowInfo.uuid)) {
                                            Activity at = (Activity) context;
                                            at.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    holder.albumArt.setImageResource(R.drawable.global_images);
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    private void bindSecondary(ViewHolder holder, DeviceInfo rowInfo, DeviceInfo nextInfo) {

    }

    /**
     * Returns true and shows a dialog when the device reports a backup error, so callers skip
     * their normal action; returns false at once for null or healthy devices. The result reflects
     * only whether the dialog was shown, not what the user chose.
     */
    public boolean promptBackupRecovery(final DeviceInfo dev) {
        if (dev != null && dev.status.hasBackupError()) {
            AlertDialog2 aDialog = new AlertDialog2(context);
            aDialog.setMessage(context.getResources()
                    .getString(R.string.hint_build_backup_internet_one));
            aDialog.setCancelable(true);
            aDialog.setCanceledOnTouchOutside(true);
            aDialog.setConfirmListener(
                    new AlertDialog2.ConfirmDialogListener() {

                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            // Internet access is checked after the dialog closes; the callback
                            // decides between upgrading now and sending the user to reconnect the
                            // device.
                            InternetAccessChecker.checkInternetAccess(context, dev, new InternetAccessCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (dev != null) {
                                        // With access, the upgrade is forced and started, and
                                        // either the legacy or the new upgrade screen opens
                                        // depending on AppConfig.useLegacyUpgrade.
                                        if (success) {
                                            WAApplication.instance.currentDevice = dev;
                                            FirmwareUpdateConfig.forceUpgrade = true;
                                            FirmwareUpdater2.startUpgrade(dev);
                                            WAApplication.upgradeRequested = true;
                                            if (AppConfig.useLegacyUpgrade) {
                                                context.startActivity(new Intent(context, DeviceUpgradeActivity.class));
                                            } else {
                                                context.startActivity(new Intent(context, DeviceNewUpgradeActivity.class));
                                            }
                                        } else {
                                            // Without access, the user is taken to the AP
                                            // connection screen; CLEAR_TOP removes activities
                                            // above it if it is already in the stack.
                                            WAApplication.instance.currentDevice = dev;
                                            Intent intent = new Intent(
                                                    context,
                                                    DeviceConnectAPActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
            aDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Shows the upgrade dialog only when the update state is exactly 1 and returns whether it was
     * shown. Either button marks the update as notified, and only the confirm button starts the
     * upgrade.
     */
    boolean promptUpgrade(final DeviceInfo dev) {
        if (dev != null && dev.status.getUpdateState() == 1) {
            // The device becomes current as soon as the dialog opens, even if the user later picks
            // "not now".
            WAApplication.instance.currentDevice = dev;
            AlertDialog2 aDialog = new AlertDialog2(context);
            aDialog.setButtons(context.getResources()
                            .getString(R.string.txt_not_now),
                    context.getResources().getString(R.string.txt_upgrade));
            // Message is the new-version text, two spaces, then the formatted latest version.
            aDialog.setMessage(context.getString(R.string.about_dev_has_newversion) + "  "
                    + VersionFormatter.format(dev.status.latestVersion));
            aDialog.setConfirmListener(
                    new AlertDialog2.ConfirmDialogListener() {

                        @Override
                        public void onConfirm(Dialog dialog) {
                            aDialog.dismiss();
                            dev.status.setUpdateNotified(true);
                            FirmwareUpdater2.startUpgrade(dev);
                            WAApplication.upgradeRequested = true;
                            if (AppConfig.useLegacyUpgrade) {
                                context.startActivity(new Intent(context, DeviceUpgradeActivity.class));
                            } else {
                                context.startActivity(new Intent(context, DeviceNewUpgradeActivity.class));
                            }
                        }

                        @Override
                        public void onCancel(Dialog dialog) {
                            aDialog.dismiss();
                            dev.status.setUpdateNotified(true);
                        }
                    });
            aDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Shows the beat animation while playing, and for LINE-IN in any state, since LINE-IN forces
     * show to true. Example: LINE-IN paused is shown, Wi-Fi paused is hidden.
     */
    @SuppressLint("NewApi")
    private void updatePlayingAnim(ViewHolder holder, PlayStatus ps) {

        String status = ps.getState();
        String source = ps.getSource();
        boolean show =
                (status.equals("PLAYING") && !source.equalsIgnoreCase("LINE-IN"));

        if (source.equalsIgnoreCase("LINE-IN")) {
            show = true;
        }
        if (holder.beatIcon != null) {
            if (show) {
                holder.beatIcon.setVisibility(View.VISIBLE);
                // Setting the resource again gives a fresh drawable; the cast requires the
                // resource to be an animation list, and start is called on every bind.
                holder.beatIcon.setImageResource(R.drawable.anim_play_beat_note_switch);
                AnimationDrawable anim = (AnimationDrawable) holder.beatIcon
                        .getDrawable();
                anim.start();
            } else {
                holder.beatIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ListView requires every value from getItemViewType to be below this count; types 0 to 4 are
     * used.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Picks a layout per row: 0 for masters and, in single-room mode, masked slaves; 1 for other
     * slaves; 2 for "unkown"; 3 for the first marker; 4 for other markers and unrecognized roles.
     * An empty list returns 3, and a position outside a non-empty list throws.
     */
    @Override
    public int getItemViewType(int position) {
        if (items != null && items.size() > 0) {
            DeviceInfo rowInfo = items.get(position);
            if (rowInfo.role.equals("master")) {
                return 0;
            } else if (rowInfo.role.equals("slave")) {
                if (WAApplication.instance.multiRoom) {
                    return 1;
                } else {
                    if (rowInfo.maskState.equals("mask")) {
                        return 0;
                    } else {
                        return 1;
                    }
                }

            } else if (rowInfo.role.equals("unkown")) {
                return 2;
            } else if (rowInfo.role.equals("end release")) {
                if (rowInfo.uuid.equals("end release first uuid")) {
                    return 3;
                } else if (rowInfo.uuid.equals("end release remain uuid")) {
                    return 4;
                } else {
                    return 4;
                }
            }
            return 4;
        }
        return 3;
    }

    /**
     * Inflates or reuses the layout for the row's type, then binds data. ListView only hands back
     * a convertView of the same type, so the cached holder always matches the layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        DeviceInfo rowInfo = items.get(position);

        // The following row, or null for the last one, is what bindDeviceView uses to choose
        // group-shape backgrounds.
        DeviceInfo nextInfo = null;
        int sn = position + 1;
        if (sn < getCount()) {
            nextInfo = items.get(sn);
        }

        if (convertView == null) {
            switch (type) {
                case 0:
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.creative_item_sortview_master_scroller, null);
                    holder.deviceName =
                            (TextView) convertView
                                    .findViewById(R.id.tv_dev_name);
                    holder.sourceText =
                            (TextView) convertView
                                    .findViewById(R.id.vsong_source);
                    holder.playButton = (ImageView) convertView
                            .findViewById(R.id.vsong_play);
                    holder.rootLayout = (RelativeLayout) convertView;
                    holder.infoBox = (RelativeLayout) convertView
                            .findViewById(R.id.vsong_info_rbox);
                    holder.titleText = (TextView) convertView
                            .findViewById(R.id.drag_handle_title);
                    holder.beatIcon = (ImageView) convertView
                            .findViewById(R.id.vbeat);
                    holder.channelBar = (ImageView) convertView
                            .findViewById(R.id.vdevice_channel_bar1);
                    holder.channelSelectBar = (ImageView) convertView
                            .findViewById(R.id.vdevice_select_channel_bar);
                    holder.volumeIcon = (ImageView) convertView
                            .findViewById(R.id.vdevice_select_volimg);
                    holder.volumeSeekBar = (SeekBar) convertView
                            .findViewById(R.id.vdevice_select_volseeker);
                    holder.albumArt = (ImageView) convertView
                            .findViewById(R.id.vsong_album);
                    holder.singerText = (TextView) convertView
                            .findViewById(R.id.vsong_singer);
                    holder.spotifyIcon = (ImageView) convertView
                            .findViewById(R.id.icon_spotify);
                    holder.songTitle = (TextView) convertView
                            .findViewById(R.id.vsong_title);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
                    holder.menuSettingText = (TextView) convertView.findViewById(R.id.vmenu_setting);
                    holder.menuSettingIcon = (ImageView) convertView.findViewById(R.id.vmenu_setting_device);
                    holder.favIcon = (ImageView) convertView.findViewById(R.id.vdev_fav_list);
                    holder.updateBadge = (ImageView) convertView.findViewById(R.id.vdev_update_new);
                    holder.menuBgBox = (ImageView) convertView.findViewById(R.id.vmenu_setting_bgbox);
                    holder.menuFgBox = convertView.findViewById(R.id.vmenu_setting_fgbox);

                    holder.batteryIcon = (ImageView) convertView.findViewById(R.id.vbattery);
                    holder.percentText = (TextView) convertView.findViewById(R.id.vpercent);
                    holder.dragText = (TextView) convertView.findViewById(R.id.txt_drag);
                    // Type 0 fills every holder field the row code reads; other types leave the
                    // rest null, which is why most view updates check for null.
                    convertView.setTag(holder);
                    break;
                case 1:
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_sortview_slave_scroller_creative, null);
                    holder.rootLayout = (RelativeLayout) convertView;
                    holder.infoBox = (RelativeLayout) convertView
                            .findViewById(R.id.vsong_info_rbox);
                    holder.titleText = (TextView) convertView
                            .findViewById(R.id.drag_handle_title);
                    holder.channelBar = (ImageView) convertView
                            .findViewById(R.id.vdevice_channel_bar1);
                    holder.channelSelectBar = (ImageView) convertView
                            .findViewById(R.id.vdevice_select_channel_bar);
                    holder.volumeIcon = (ImageView) convertView
                            .findViewById(R.id.vdevice_select_volimg);
                    holder.volumeSeekBar = (SeekBar) convertView
                            .findViewById(R.id.vdevice_select_volseeker);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
                    holder.menuSettingText = (TextView) convertView.findViewById(R.id.vmenu_setting);
                    holder.menuSettingIcon = (ImageView) convertView.findViewById(R.id.vmenu_setting_device);
                    convertView.setTag(holder);
                    break;
                case 2:
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_sortview_unknown_scroller, null);
                    holder.rootLayout = (RelativeLayout) convertView;
                    holder.titleText = (TextView) convertView
                            .findViewById(R.id.vdev_alias);
                    holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
                    holder.menuSettingText = (TextView) convertView
                            .findViewById(R.id.vmenu_setting);
                    // Unknown rows hide their swipe layout entirely.
                    holder.swipeLayout.setVisibility(View.GONE);
                    convertView.setTag(holder);
                    break;
                case 3:
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_sortview_endrelease_first_scroller, null);
                    TextView vHinter = (TextView) convertView
                            .findViewById(R.id.vendrelease_first_hinter);
                    convertView.setTag(holder);
                    break;
                case 4:
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_sortview_endrelease_remain_scroller, null);
                    convertView.setTag(holder);
                    break;
            }

        } else {
            switch (type) {
                case 0:
                    holder = (ViewHolder) convertView.getTag();
                    break;
                case 1:
                    holder = (ViewHolder) convertView.getTag();
                    break;
                case 2:
                    holder = (ViewHolder) convertView.getTag();
                    break;
                case 3:
                    holder = (ViewHolder) convertView.getTag();
                    break;
                case 4:
                    holder = (ViewHolder) convertView.getTag();
                    break;
            }

        }
        clearRow(holder);
        switch (type) {
            case 0: {
                holder.songTitle.setTextColor(context.getResources().getColor(R.color.color_BBBBBB));
                holder.singerText.setTextColor(context.getResources().getColor(R.color.color_4D4D4F));
                holder.sourceText.setTextColor(context.getResources().getColor(R.color.color_4D4D4F));
                holder.uuid = rowInfo.uuid;
                // Type 0 binds listeners before art and view data; type 1 loads art first. Both
                // end with the full view bind.
                holder.menuFgBox.setVisibility(View.GONE);
                bindListeners(holder, rowInfo, position);
                refreshMasterArt(holder, rowInfo, position);
                bindView(holder, rowInfo, nextInfo, position);
                bindSecondary(holder, rowInfo, nextInfo);
                // Only a master that is not heading a group keeps the drag_handle id. For a group
                // head the handle view's id becomes drag_handle_none and the first child is
                // aligned to its top and bottom; the id is restored when a recycled view later
                // shows an ungrouped master.
                if (rowInfo.role.equals("master")) {
                    if (nextInfo != null && nextInfo.role.equals("slave")) {
                        View vDragHandle = convertView.findViewById(R.id.drag_handle);
                        if (vDragHandle != null) {
                            vDragHandle.setId(R.id.drag_handle_none);
                            ViewGroup viewGroup = (ViewGroup) convertView;
                            vDragHandle = viewGroup.getChildAt(0);
                            RelativeLayout.LayoutParams childParam = (RelativeLayout.LayoutParams) vDragHandle.getLayoutParams();
                            childParam.addRule(RelativeLayout.ALIGN_TOP, R.id.drag_handle_none);
                            childParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.drag_handle_none);
                            vDragHandle.setLayoutParams(childParam);
                        }
                    } else {
                        View vDragHandle = convertView.findViewById(R.id.drag_handle_none);
                        if (vDragHandle != null) {
                            DebugLog.error("DEVLIST-UI", "vDragHandle.setId(R.id.drag_handle) " + rowInfo.name);
                            vDragHandle.setId(R.id.drag_handle);
                        }
                    }
                }
            }
            break;
            case 1: {
                holder.titleText.setTextColor(context.getResources().getColor(R.color.color_BBBBBB));
                holder.uuid = rowInfo.uuid;
                refreshMasterArt(holder, rowInfo, position);
                bindListeners(holder, rowInfo, position);
                bindView(holder, rowInfo, nextInfo, position);
                bindSecondary(holder, rowInfo, nextInfo);
            }
            break;
            case 2: {
                bindView(holder, rowInfo, nextInfo, position);
            }
            break;
            case 3: {
                TextView vHinter = (TextView) convertView
                        .findViewById(R.id.vendrelease_first_hinter);
                View vendrelease_first_sperator_a = convertView.findViewById(R.id.vendrelease_first_sperator_a);
                boolean isEmpty = false;
                // Mode 1 counts the hint area as empty when no slave row exists; mode 0 and any
                // other mode never do. The scan holds the items lock while iterating.
                int mode = DeviceManager2.getInstance().getMode();
                if (mode == 0)
                    isEmpty = false;
                else if (mode == 1) {
                    boolean hasSlaves = false;
                    synchronized (items) {
                        Iterator<DeviceInfo> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            DeviceInfo device = iterator.next();
                            if (device.role.equals("slave")) {
                                hasSlaves = true;
                                break;
                            }
                        }
                    }
                    isEmpty = !hasSlaves;
                }
                if (isEmpty) {
                    vHinter.setText("");
                    vendrelease_first_sperator_a.setVisibility(View.INVISIBLE);
                } else {
                    vHinter.setTextColor(ThemeColors.pressedText);
                    vHinter.setText(WAApplication.instance
                            .getString(R.string.drag_msg_placeholder));
                    vendrelease_first_sperator_a.setVisibility(View.VISIBLE);
                    vHinter.setText("");
                    vendrelease_first_sperator_a.setVisibility(View.INVISIBLE);
                }
                bindView(holder, rowInfo, nextInfo, position);
            }
            break;
            case 4: {
                bindView(holder, rowInfo, nextInfo, position);
            }
            break;
        }

        return (convertView);
    }

    /**
     * Re-reads the device by uuid and selects it with source and player shown, but only when it is
     * online and no backup-recovery dialog was opened instead.
     */
    void activateDevice(final DeviceInfo item) {
        String strUuid = item.uuid;
        DeviceInfo device = DeviceManager2.getInstance().getDevice(strUuid);
        if (device != null && !device.offline && !promptBackupRecovery(device)) {
            selectDevice(device, true, true);
        }
    }

    /**
     * STOPPED, PAUSED_PLAYBACK, unknown states and a null status all show the pause background;
     * only PLAYING shows a play background, with a separate one for iHeartRadio live stations.
     */
    final void updatePlayButton(ViewHolder holder, PlayStatus ps) {
        if (holder.playButton == null) {
            return;
        }
        if (ps == null) {
            holder.playButton
                    .setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else {
            String state = ps.getState();

            if (state.equals("STOPPED")) {
                holder.playButton
                        .setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            } else if (state.equals("PLAYING")) {
                if (AppConfig.iHeartEnabled &&
                        ps.getServiceName().equals("iHeartRadio")) {
                    if (ps.albumInfo instanceof IHeartLiveStation) {
                        if (((IHeartLiveStation) ps.albumInfo).stationType.toUpperCase()
                                .equals("LIVE")) {
                            holder.playButton
                                    .setBackgroundResource(R.drawable.select_icon_mymusic_niheartradio_play);
                        } else {
                            holder.playButton
                                    .setBackgroundResource(R.drawable.select_icon_mymusic_play);
                        }
                    } else {
                        holder.playButton
                                .setBackgroundResource(R.drawable.select_icon_mymusic_play);
                    }
                } else {
                    holder.playButton
                            .setBackgroundResource(R.drawable.select_icon_mymusic_play);
                }
            } else if (state.equals("PAUSED_PLAYBACK")) {
                holder.playButton
                        .setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            } else {
                holder.playButton
                        .setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            }
        }
    }

    // sends the play/pause/stop command; returns "" when a command was sent, else the current state
    String togglePlayback(final DeviceInfo item) {
        // A null item returns "" with no command sent, as do an empty state and a missing channel
        // below; the click handler stores that "" as the new state.
        if (item == null) {
            return "";
        }
        PlayStatus ps = item.playStatus;
        String state = ps.getState();
        if (StringUtils.isNullOrEmpty(state)) {
            return "";
        }
        DeviceChannel channel =
                ConnectionManager.getInstance().getChannel(item.uuid);
        if (channel == null) {
            return "";
        }

        // iHeartRadio is handled separately only when the feature is on, the service matches and
        // the album info is a station object.
        if (AppConfig.iHeartEnabled &&
                ps.getServiceName().equals("iHeartRadio") &&
                ps.albumInfo instanceof IHeartLiveStation) {
            // Live stations are stopped rather than paused and restart from queue index 0, since a
            // live stream cannot resume where it left off.
            if (((IHeartLiveStation) ps.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                if (state.equals("PLAYING")) {
                    channel.stop();
                } else {
                    channel.playQueue("CurrentQueue", 0);
                }
                return "";
            } else {
                // on demand
                if (state.equals("STOPPED")) {
                    // On-demand playback depends on the account's explicitContent flag: "0" shows
                    // a toast and sends nothing, "1" starts the queue or resumes. No user info, or
                    // any other flag value, sends nothing and returns the unchanged state.
                    if (!((IHeartLiveStation) ps.albumInfo).stationType.toUpperCase()
                            .equals("LIVE")) {
                        IHeartUserInfo iHeartUserInfo =
                                AccountManager.getInstance().getUserInfo(item.uuid);
                        if (iHeartUserInfo != null) {
                            if (iHeartUserInfo.explicitContent.equals("0")) {
                                Toast.makeText(context,
                                        "Explicit Content Restricted",
                                        Toast.LENGTH_SHORT).show();
                                return "";
                            } else if (iHeartUserInfo.explicitContent.equals("1")) {
                                channel.playQueue("CurrentQueue", 0);
                                return "";
                            }
                        }
                    }
                } else if (state.equals("PLAYING")) {
                    channel.pause();
                    return "";
                } else if (state.equals("PAUSED_PLAYBACK")) {
                    if (!((IHeartLiveStation) ps.albumInfo).stationType.toUpperCase()
                            .equals("LIVE")) {
                        IHeartUserInfo iHeartUserInfo =
                                AccountManager.getInstance().getUserInfo(item.uuid);
                        if (iHeartUserInfo != null) {
                            if (iHeartUserInfo.explicitContent.equals("0")) {
                                Toast.makeText(context,
                                        "Explicit Content Restricted",
                                        Toast.LENGTH_SHORT).show();
                                return "";
                            } else if (iHeartUserInfo.explicitContent.equals("1")) {
                                channel.play();
                                return "";
                            }
                        }
                    }
                }
                return state;
            }
        } else {
            // STOPPED and PAUSED_PLAYBACK send play and PLAYING sends pause; any other state is
            // returned unchanged with no command.
            if (state.equals("STOPPED")) {
                channel.play();
                return "";
            } else if (state.equals("PLAYING")) {
                channel.pause();
                return "";
            } else if (state.equals("PAUSED_PLAYBACK")) {
                channel.play();
                return "";
            }
            return state;
        }
    }

    /**
     * Caches a row's views so rebinding avoids repeated lookups; which fields are filled depends
     * on the layout type inflated in getView.
     */
    public final class ViewHolder {

        /**
         * Set on every bind, so it names the device the recycled row currently shows.
         */
        public String uuid;
        /**
         * The inflated row itself; bindDeviceView styles its children by index 0 and 1.
         */
        public RelativeLayout rootLayout;
        public ImageView albumArt;
        public TextView deviceName;
        public Button actionButton;
        public TextView titleText;
        public TextView songTitle, singerText;

        public ImageView spotifyIcon;
        public ImageView channelSelectBar;
        public ImageView channelBar;
        public ImageView volumeIcon;
        public SeekBar volumeSeekBar;
        public ImageView beatIcon;

        public RelativeLayout infoBox;

        public ImageView playButton;
        public TextView sourceText;
        public SwipeLayout swipeLayout;
        public TextView menuSettingText;
        public ImageView menuSettingIcon;
        public ImageView favIcon;
        public ImageView updateBadge;
        public ImageView menuBgBox;
        public View menuFgBox;

        public ImageView batteryIcon;
        public TextView percentText;

        public TextView dragText;
    }

    /**
     * Collects the devices for the group volume dialog: the tapped row plus its group partners,
     * master first. The list depends on role, multi-room mode and mask state, and the dialog
     * anchors to the row's root layout.
     */
    class GroupSelectListener implements View.OnClickListener {
        private DeviceInfo device;
        private ViewHolder holder;

        public GroupSelectListener(DeviceInfo d, ViewHolder b) {
            this.device = d;
            this.holder = b;
        }

        @Override
        public void onClick(View v) {
            if (device != null) {
                List<DeviceInfo> tmpDatas = new ArrayList<DeviceInfo>();
                // A tapped master brings all its slaves in multi-room, or only its unmasked slaves
                // otherwise.
                if (device.role.equals("master")) {
                    tmpDatas.add(device);
                    if (WAApplication.instance.multiRoom) {
                        List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaves(device.uuid);
                        if (slaves != null && slaves.size() > 0) {
                            tmpDatas.addAll(slaves);
                        }
                    } else {
                        // The slave list is iterated without a null check, so getSlaves must
                        // return a list here.
                        List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaves(device.uuid);
                        List<DeviceInfo> unmaskeds = new ArrayList<DeviceInfo>();
                        for (DeviceInfo dev : slaves) {
                            if (!dev.maskState.equals("mask")) {
                                unmaskeds.add(dev);
                            }
                        }
                        if (unmaskeds != null && unmaskeds.size() > 0) {
                            tmpDatas.addAll(unmaskeds);
                        }
                    }
                } else if (device.role.equals("slave")) {
                    if (WAApplication.instance.multiRoom) {
                        DeviceInfo master = DeviceManager2.getInstance().getDevice(device.masterUuid);
                        // A multi-room slave shows its master's whole group; when the master is
                        // not known, no dialog opens.
                        if (master == null) {
                            return;
                        }
                        tmpDatas.add(master);
                        List<DeviceInfo> slaves = DeviceManager.getInstance().getSlaves(master.uuid);
                        if (slaves != null && slaves.size() > 0) {
                            tmpDatas.addAll(slaves);
                        }
                    } else {
                        // A masked slave stands alone; an unmasked one is grouped with the master
                        // row and all unmasked slave rows in items. Any other maskState leaves the
                        // list empty.
                        if (device.maskState.equals("mask")) {
                            tmpDatas.add(device);
                        } else if (device.maskState.equals("unmask")) {
                            DeviceInfo master = null;
                            List<DeviceInfo> slaves = new ArrayList<DeviceInfo>();
                            List<DeviceInfo> items = DeviceSortAdapter.this.getItems();
                            // The loop keeps overwriting master, so the last master row in items
                            // wins.
                            for (DeviceInfo tmp : items) {
                                if (tmp.role.equals("master")) {
                                    master = tmp;
                                }
                                if (tmp.role.equals("slave") && tmp.maskState.equals("unmask")) {
                                    slaves.add(tmp);
                                }
                            }
                            if (master != null) {
                                tmpDatas.add(master);
                            }
                            if (slaves != null && slaves.size() > 0) {
                                tmpDatas.addAll(slaves);
                            }
                        }
                    }
                }
                // The dialog opens even with an empty list, for example for a non-master,
                // non-slave row.
                VolumeDialog dialog = new VolumeDialog(context);
                dialog.setDevices(tmpDatas);
                dialog.showVolume(holder.rootLayout);
            }
        }
    }
}
