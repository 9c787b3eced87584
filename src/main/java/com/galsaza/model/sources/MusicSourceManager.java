/*
 * Decides which music sources the app lists and whether each is switched on. A comma-separated
 * list of two- or three-letter codes is trimmed in the static block by locale and AppConfig flags,
 * or rebuilt from per-device feature checks; numeric ids map to codes through sourceCode and back
 * through buildSource. getSources turns the list into SongItem entries whose enabled flag comes
 * from SharedPreferences, falling back to in-memory per-source flags. getMenuItems keeps only
 * enabled entries, and saveSourceStates writes user choices back under the same keys.
 */
package com.galsaza.model.sources;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.MenuItem;
import com.galsaza.model.feature.FeatureChecker;
import com.galsaza.model.feature.FeatureFlags;
import com.galsaza.utils.DeviceLocale;

import app.core.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class MusicSourceManager {
    /**
     * Must be declared before the static block: static initializers run in text order, and
     * removeSource reads this value there.
     */
    private static String sourceList = "PD,TI,DB,HR,XM,SP,QT,QQ,TD,VT,NPT,QBZ,RN,DZ";
    static {
        // List edits and flag settings are independent: removals shorten sourceList, while the
        // enable and disable calls set the fourteen per-source flags that readSourceEnabled falls
        // back on.
        if (DeviceLocale.isTargetRegion()) {
            removeSource(21);
            removeSource(101);
        }

        enableAllSources();

        // Removing 11, 15, 14 and 3 takes DB, XM, QT and QQ out of the list, while their flags
        // stay as enableAllSources set them.
        if (AppConfig.chinaServices) {
            removeSource(11);
            removeSource(15);
            removeSource(14);
            removeSource(3);
        }

        if (AppConfig.shouldResetSources) {
            enableAllSources();
        }

        // Runs after the reset, so when both flags are set, every source without a saved
        // preference reads as off.
        if (AppConfig.usesDefaultSources) {
            disableAllSources();
        }

        if (isUnconfigured()) {
            sourceList = "unconfiged";
        }

        // Rebuilds the list from scratch, so removals made above are dropped and only the sources
        // the current device allows remain.
        if (AppConfig.useAlternateSourceList) {
            sourceList = buildSourceList();
        }

        // The field is declared below without an initializer, so this true is kept until
        // getMenuItems overwrites it.
        allSourcesEnabled = true;
    }

    /**
     * Deletes one code from sourceList with a regex replace, then collapses the doubled comma and
     * trims edge commas. Example: removing 16 from PD,TI,DB gives PD,,DB, then PD,DB; removing 21
     * leaves ,TI,DB, which is trimmed to TI,DB. Ids of 0 or less, ids without a code and an empty
     * list change nothing.
     */
    private static void removeSource(int sourceId) {
        String list;
        String value;
        if (sourceId > 0) {
            list = sourceList;
            if (!TextUtils.isEmpty(list.trim())) {
                value = sourceCode(sourceId);
                if (!TextUtils.isEmpty(value)) {
                    list = list.replaceAll(value, "").replaceAll(",,", ",");
                }

                if (list.startsWith(",")) {
                    list = list.substring(1, list.length());
                }

                value = list;
                if (list.endsWith(",")) {
                    value = list.substring(0, list.length() - 1);
                }

                sourceList = value;
            }
        }
    }

    /**
     * Walks the fourteen ids in the same order as the default list and keeps each one that
     * isSourceAllowed accepts, joining codes with commas and dropping the trailing one; if none
     * pass, the result is empty.
     */
    private static String buildSourceList() {
        StringBuffer buffer = new StringBuffer("");
        int[] sourceIds = new int[]{21, 16, 11, 17, 15, 22, 14, 3, 18, 101, 23, 27, 29, 28};

        for(int i = 0; i < sourceIds.length; ++i) {
            if (isSourceAllowed(sourceIds[i])) {
                buffer.append(sourceCode(sourceIds[i]) + ",");
            }
        }

        String result = buffer.toString();
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    /**
     * With no current device, every source is allowed. Otherwise the device's region and vendor
     * are checked together with overrideId when it is not -1, and with productId when it is.
     */
    public static boolean isSourceAllowed(int sourceId) {
        boolean allowed = true;
        DeviceInfo device;
        if ((device = WAApplication.instance.currentDevice) != null) {
            int productId = device.status.productId;
            int vendorId = device.status.vendorId;
            int regionId = device.status.regionId;
            if (device.status.overrideId != -1) {
                if (!FeatureChecker.isAllowed(new FeatureFlags(regionId, vendorId, device.status.overrideId), sourceId)) {
                    allowed = false;
                }
            } else if (!FeatureChecker.isAllowed(new FeatureFlags(regionId, vendorId, productId), sourceId)) {
                allowed = false;
            }
        }

        return allowed;
    }

    /**
     * Maps a numeric source id to its list code; unknown ids give an empty string, which
     * removeSource and saveSourceStates skip.
     */
    private static String sourceCode(int sourceId) {
        String code = "";
        switch(sourceId) {
            case 21:
                code = "PD";
                return code;
            case 16:
                code = "TI";
                return code;
            case 15:
                code = "XM";
                return code;
            case 101:
                code = "VT";
                return code;
            case 11:
                code = "DB";
                return code;
            case 17:
                code = "HR";
                return code;
            case 22:
                code = "SP";
                return code;
            case 14:
                code = "QT";
                return code;
            case 23:
                code = "NPT";
                return code;
            case 27:
                code = "QBZ";
                return code;
            case 29:
                code = "RN";
                return code;
            case 3:
                code = "QQ";
                return code;
            case 18:
                code = "TD";
                return code;
            case 28:
                code = "DZ";
                return code;
            default:
                return code;
        }
    }

    /**
     * SharedPreferences file holding one boolean per source code, written by saveSourceStates.
     */
    private static String prefsName = "music_open_status_sp";

    /**
     * An empty code is false without touching preferences; otherwise the saved value wins, and a
     * code never saved falls back to its in-memory flag from the static block.
     */
    private static boolean readSourceEnabled(Context ctx, String code) {
        return !TextUtils.isEmpty(code) && ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(code, isSourceEnabled(code));
    }

    private static void enableAllSources() {
        // Sets all fourteen per-source default flags; sourceList is left as it is.
        MusicSourceManager.pandoraEnabled = true;
        MusicSourceManager.tuneInEnabled = true;
        MusicSourceManager.doubanEnabled = true;
        MusicSourceManager.iHeartEnabled = true;
        MusicSourceManager.ximalayaEnabled = true;
        MusicSourceManager.spotifyEnabled = true;
        MusicSourceManager.qingtingEnabled = true;
        MusicSourceManager.qqEnabled = true;
        MusicSourceManager.tidalEnabled = true;
        MusicSourceManager.vtunerEnabled = true;
        MusicSourceManager.napsterEnabled = true;
        MusicSourceManager.qobuzEnabled = true;
        MusicSourceManager.radionetEnabled = true;
        MusicSourceManager.deezerEnabled = true;
    }

    private static void disableAllSources() {
        // Counterpart of enableAllSources; after it, sources without a saved preference read as
        // disabled.
        MusicSourceManager.pandoraEnabled = false;
        MusicSourceManager.tuneInEnabled = false;
        MusicSourceManager.doubanEnabled = false;
        MusicSourceManager.iHeartEnabled = false;
        MusicSourceManager.ximalayaEnabled = false;
        MusicSourceManager.spotifyEnabled = false;
        MusicSourceManager.qingtingEnabled = false;
        MusicSourceManager.qqEnabled = false;
        MusicSourceManager.tidalEnabled = false;
        MusicSourceManager.vtunerEnabled = false;
        MusicSourceManager.napsterEnabled = false;
        MusicSourceManager.qobuzEnabled = false;
        MusicSourceManager.radionetEnabled = false;
        MusicSourceManager.deezerEnabled = false;
    }

    private static boolean isSourceEnabled(String code) {
        // Codes outside the fourteen known ones map to false.
        return code.equals("PD") ? MusicSourceManager.pandoraEnabled :
                code.equals("TI") ? MusicSourceManager.tuneInEnabled :
                        code.equals("DB") ? MusicSourceManager.doubanEnabled :
                                code.equals("HR") ? MusicSourceManager.iHeartEnabled :
                                        code.equals("XM") ? MusicSourceManager.ximalayaEnabled :
                                                code.equals("SP") ? MusicSourceManager.spotifyEnabled :
                                                        code.equals("QT") ? MusicSourceManager.qingtingEnabled :
                                                                code.equals("QQ") ? MusicSourceManager.qqEnabled :
                                                                        code.equals("TD") ? MusicSourceManager.tidalEnabled :
                                                                                code.equals("VT") ? MusicSourceManager.vtunerEnabled :
                                                                                        code.equals("NPT") ? MusicSourceManager.napsterEnabled :
                                                                                                code.equals("QBZ") ? MusicSourceManager.qobuzEnabled :
                                                                                                        code.equals("RN") ? MusicSourceManager.radionetEnabled :
                                                                                                                code.equals("DZ") ? MusicSourceManager.deezerEnabled : false;
    }

    /**
     * Declared without initializers after the static block, so the values assigned there are not
     * reset afterwards.
     */
    private static boolean pandoraEnabled;
    private static boolean tuneInEnabled;
    private static boolean doubanEnabled;
    private static boolean iHeartEnabled;
    private static boolean ximalayaEnabled;
    private static boolean spotifyEnabled;
    private static boolean qingtingEnabled;
    private static boolean qqEnabled;
    private static boolean tidalEnabled;
    private static boolean vtunerEnabled;
    private static boolean napsterEnabled;
    private static boolean qobuzEnabled;
    private static boolean radionetEnabled;
    private static boolean deezerEnabled;
    /**
     * Builds a SongItem with title, selected-state icon and numeric id for one code; an unmatched
     * code yields an empty title and -1 for icon and id. QT takes its title from StringResources
     * rather than the Android resources.
     */
    private static SongItem buildSource(Context ctx, String souceCode) {
        Resources resources = ctx.getResources();

        String title = ""; int icon = -1; int srcCode = -1;

        if (souceCode.equals("PD")) {
            title = resources.getString(R.string.title_pandora);
            icon = R.drawable.sourcemanage_sourcehome_005_selected;
            srcCode = 21;

        } else if (souceCode.equals("TI")) {
            title = resources.getString(R.string.title_tune);
            icon = R.drawable.sourcemanage_sourcehome_006_selected;
            srcCode = 16;

        } else if (souceCode.equals("DB")) {
            title = resources.getString(R.string.title_douban);
            icon = R.drawable.sourcemanage_sourcehome_007_selected;
            srcCode = 11;

        } else if (souceCode.equals("HR")) {
            title = resources.getString(R.string.title_iheart);
            icon = R.drawable.sourcemanage_sourcehome_008_selected;
            srcCode = 17;

        } else if (souceCode.equals("XM")) {
            title = resources.getString(R.string.title_ximalaya);
            icon = R.drawable.sourcemanage_sourcehome_009_selected;
            srcCode = 15;

        } else if (souceCode.equals("SP")) {
            title = resources.getString(R.string.title_spotify);
            icon = R.drawable.sourcemanage_sourcehome_010_selected;
            srcCode = 22;

        } else if (souceCode.equals("QT")) {
            title = StringResources.getString("qingtingfm_QINGTINGFM");
            icon = R.drawable.sourcemanage_sourcehome_011_selected;
            srcCode = 14;

        } else if (souceCode.equals("QQ")) {
            title = resources.getString(R.string.sourcemanage_qqplayer_001);
            icon = R.drawable.sourcemanage_sourcehome_012_selected;
            srcCode = 3;

        } else if (souceCode.equals("TD")) {
            title = resources.getString(R.string.sourcemanage_tidal_001);
            icon = R.drawable.sourcemanage_sourcehome_013_selected;
            srcCode = 18;

        } else if (souceCode.equals("VT")) {
            title = resources.getString(R.string.vtuner);
            icon = R.drawable.sourcemanage_sourcehome_018_selected;
            srcCode = 101;

        } else if (souceCode.equals("NPT")) {
            title = resources.getString(R.string.Napster);
            icon = R.drawable.sourcemanage_sourcehome_016_selected;
            srcCode = 23;

        } else if (souceCode.equals("QBZ")) {
            title = resources.getString(R.string.Qobuz);
            icon = R.drawable.sourcemanage_sourcehome_022_selected;
            srcCode = 27;

        } else if (souceCode.equals("RN")) {
            title = resources.getString(R.string.sourcemanage_radionet_001);
            icon = R.drawable.sourcemanage_sourcehome_025_selected;
            srcCode = 29;

        } else if (souceCode.equals("DZ")) {
            title = resources.getString(R.string.deezer_deezer);
            icon = R.drawable.sourcemanage_sourcehome_024_selected;
            srcCode = 28;
        }

        SongItem sourceItem = new SongItem();
        sourceItem.title = title; sourceItem.code = srcCode; sourceItem.icon = icon;
        return sourceItem;
    }

    private static boolean isUnconfigured() {
        String configured = "unconfiged";
        return !configured.equals("unconfiged") && !TextUtils.isEmpty(configured.trim());
    }

    /**
     * Maps a SongItem's numeric id to a menu entry with icon, title and a fixed tag string; ids
     * with no branch return null. The checks are separate ifs, but each tests a different
     * constant, so at most one matches.
     */
    private static MenuItem buildMenuItem(Context ctx, SongItem si) {

        Resources r = ctx.getResources();
        MenuItem item = null;

        if (si.code == 10) {
            item = new MenuItem(R.drawable.select_icon_menu_ttmusic, r.getString(R.string.title_ttpod), "TTPod");
        }
        if (si.code == 21) {
            item = new MenuItem(R.drawable.select_icon_menu_pandora, r.getString(R.string.title_pandora), "pandora");
        }
        if (si.code == 16) {
            item = new MenuItem(R.drawable.select_icon_menu_tune, r.getString(R.string.title_tune), "TuneIn");
        }
        if (si.code == 11) {
            item = new MenuItem(R.drawable.select_icon_menu_douban, r.getString(R.string.title_douban), "douban");
        }
        if (si.code == 15) {
            item = new MenuItem(R.drawable.select_icon_menu_ximalaya, r.getString(R.string.title_ximalaya), "Ximalaya");
        }

        if (si.code == 3) {
            item = new MenuItem(R.drawable.select_icon_menu_qqplayer, r.getString(R.string.sourcemanage_qqplayer_001), "QQPlayer");
        }

        if (si.code == 17) {
            item = new MenuItem(R.drawable.select_icon_menu_iheartradio, r.getString(R.string.title_iheart), "IHeartRadio");
        }

        if (si.code == 14) {
            item = new MenuItem(R.drawable.select_icon_menu_qingting, StringResources.getString("qingtingfm_QINGTINGFM"), "Qingtingfm");
        }

        if (si.code == 22) {
            item = new MenuItem(R.drawable.select_icon_menu_spotify, r.getString(R.string.title_spotify), "spotify");
        }

        if (si.code == 18) {
            item = new MenuItem(R.drawable.select_icon_menu_tidal, r.getString(R.string.sourcemanage_tidal_001), "TiDal");
        }

        if (si.code == 101) {
            item = new MenuItem(R.drawable.select_icon_menu_vtuner, r.getString(R.string.vtuner), "vTuner");
        }

        if (si.code == 23) {
            item = new MenuItem(R.drawable.select_icon_menu_rhapsody, r.getString(R.string.Napster), "Rhapsody");
        }

        if (si.code == 27) {
            item = new MenuItem(R.drawable.selector_icon_menu_qobuz, r.getString(R.string.Qobuz), "Qobuz");
        }

        if (si.code == 29) {
            item = new MenuItem(R.drawable.select_icon_menu_radionet, r.getString(R.string.sourcemanage_radionet_001), "radiode");
        }

        if (si.code == 28) {
            item = new MenuItem(R.drawable.selector_icon_menu_deezer, r.getString(R.string.deezer_deezer),"deezer");
        }

        return item;
    }

    /**
     * Uses a fixed four-code list that shadows the static field; String.split drops the trailing
     * empty entry, so exactly four items are built.
     */
    public static List<SongItem> getDefaultSources(Context ctx) {
        String sourceList = "DB,XM,QT,QQ,";
        String[] codes = sourceList.split(",");
        List<SongItem> sources = new ArrayList<>();

        for(int i=0; i < codes.length; i++) {
            String code = codes[i];
            SongItem sourceItem = buildSource(ctx, code);
            // Same item setup as getSources, so a saved preference overrides the in-memory flag
            // here too.
            sourceItem.enabled = readSourceEnabled(ctx, code);
            sourceItem.selectable = true;
            sourceItem.visible = true;
            sources.add(sourceItem);
        }

        return sources;
    }

    private static boolean allSourcesEnabled;

    /**
     * Falls back to the application context when ctx is null, and returns null rather than an
     * empty list when sourceList is empty. Entries keep sourceList order; an unrecognised code
     * still yields an item with id -1.
     */
    public static List<SongItem> getSources(Context ctx) {
        if (ctx == null) { ctx = WAApplication.instance.getApplicationContext(); }
        if (ctx == null || TextUtils.isEmpty(sourceList)) { return null; }
        String[] sourceCodes = sourceList.split(",");
        if (sourceCodes == null || sourceCodes.length == 0) { return null; }
        List<SongItem> sources = new ArrayList<>();

        for(int i=0; i < sourceCodes.length; i++) {
            String code = sourceCodes[i];
            SongItem sourceItem = buildSource(ctx, code);
            sourceItem.enabled = readSourceEnabled(ctx, code);
            sourceItem.selectable = true;
            sourceItem.visible = true;
            sources.add(sourceItem);
        }

        return sources;
    }

    /**
     * Reports the flag from the last getMenuItems call, or true if none has run yet.
     */
    public static boolean isAllEnabled() { return allSourcesEnabled; }

    /**
     * Side effect: records in allSourcesEnabled whether every listed source was enabled, which
     * isAllEnabled then reports. Disabled sources are left out; a null source list gives an empty
     * menu and leaves the flag true.
     */
    public static List<MenuItem> getMenuItems(Context ctx) {
        // Same null-context fallback as getSources; a context that is still null returns null
        // rather than an empty list.
        if (ctx == null) { ctx = WAApplication.instance.getApplicationContext(); }
        if (ctx == null) { return null; }

        boolean allEnabled = true;
        List<SongItem> sources = getSources(ctx);
        List<MenuItem> menuItems = new ArrayList<>();
        int i;

        if (sources != null) {
            for (i = 0; i < sources.size(); i++) {
                SongItem sourceItem = sources.get(i);
                if (!sourceItem.enabled) {
                    allEnabled = false;
                    continue;
                }
                // buildMenuItem's result is added as it is, so an id with no menu branch adds a
                // null entry.
                menuItems.add(buildMenuItem(ctx, sourceItem));
            }
        }

        allSourcesEnabled = allEnabled;
        return menuItems;
    }

    /**
     * Stores each item's enabled flag under its code, skipping items whose id has no code; commit
     * writes synchronously. A null or empty list does nothing, and ctx must be non-null.
     */
    public static void saveSourceStates(Context ctx, List<SongItem> sources) {
        if (sources == null || sources.size() == 0) { return; }

        // Opens the same preferences file that readSourceEnabled reads, so saved states override
        // the in-memory defaults on the next getSources call.
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();

        for (int i = 0; i < sources.size(); i++) {
            SongItem item = sources.get(i);
            boolean enabled = item.enabled;
            String code = sourceCode(item.code);
            if (TextUtils.isEmpty(code)) { continue; }
            e.putBoolean(code, enabled);
        }
        e.commit();
    }
}
