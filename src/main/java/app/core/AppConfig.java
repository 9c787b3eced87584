package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Switches that say which features and screens this build of the app offers. Screens that
 * turn a feature on at run time (e.g. Alexa far/near field) set them too.
 */
public class AppConfig {

    public static boolean iHeartEnabled = true;
    public static boolean iheartEnabled = true;
    public static boolean rotateCoverEnabled = true;
    public static boolean useWifiSetupFlow = true;
    public static boolean alexaEnabled = true;
    public static boolean alexaFlagEnabled = true;
    public static boolean globalEntryEnabled = true;
    public static boolean changeSlavesVolume = true;
    public static boolean submitRequestEnabled = true;
    public static boolean upgradeEnabled = true;
    public static boolean ssidEditable = true;
    public static boolean languageSelectable = true;
    public static boolean directLinkEnabled = true;
    public static boolean show2p4gStep = true;
    public static boolean primarySpeakerFlag = true;
    public static boolean baseFeatureEnabled = true;
    public static boolean coreFeatureEnabled = true;
    public static boolean extendedFeatureEnabled = true;
    public static boolean standardFeatureEnabled = true;
    public static boolean showVolumeMenu = true;
    public static boolean alternateModeEnabled = true;
    public static boolean redirectNonAlexa = true;
    public static boolean alexaPandoraRedirect = true;
    public static boolean alexaPlayView = true;
    public static boolean iHeartPlayView = true;
    public static boolean showVersionInfo = true;
    public static boolean showUpgradeButton = true;
    public static boolean showFeedback = true;
    public static boolean alexaLoginEnabled = true;
    public static boolean passwordInputEnabled = false;
    public static boolean feedbackHintEnabled = true;
    public static boolean wlanEnabled = false;
    public static boolean alexaSupported = true;
    public static boolean voiceSetupSupported = true;
    public static boolean searchEnabled = true;
    public static boolean useDeviceUpgradeScreen = true;
    public static boolean appInAlexaEnabled = true;
    public static boolean farFieldEnabled = true;
    public static boolean nearFieldEnabled = true;
    public static boolean newPresetLayout = true;
    public static boolean speakerCompatibleCheck = true;
    public static boolean showNetworkFailText = true;
    public static boolean userCancelStepEnabled = true;
    public static boolean presetDisabled = false;
    public static boolean hidePresetButton = false;
    public static boolean limitArtistAlbum = false;
    public static boolean hidePreset = false;
    public static boolean useColorBackground = false;
    public static boolean extraSpeakerFlag = false;
    public static boolean useLegacyUpgrade = false;
    public static boolean useLegacyDragUpdate = false;
    public static boolean hideFavorite = false;
    public static boolean hideFavorites = false;
    public static boolean passwordHidden = false;
    public static boolean skipPasswordInput = false;
    public static boolean secondarySpeakerFlag = false;
    public static boolean updateCheckSuccess = false;
    public static boolean hasNewVersion = false;
    public static boolean auxiliaryFeatureEnabled = false;
    public static boolean supplementaryFeatureEnabled = false;
    public static boolean chinaServices = false;
    public static boolean shouldResetSources = false;
    public static boolean usesDefaultSources = false;
    public static boolean useAlternateSourceList = false;
    public static boolean hexDeviceNameEnabled = false;
    public static boolean dragDisabled = false;
    public static boolean accentTheme = false;
    public static boolean useDarkTheme = false;
    public static boolean disablePreset = false;
    public static boolean hideOption9 = false;
    public static boolean hideExtraOption = false;
    public static boolean refreshDisabled = false;
    public static boolean enabled = false;
    public static boolean popBackStackOnPrev = true;
    public static boolean compatibleWpsGuide = false;
    public static boolean alibabaLinkEnabled = false;
    public static boolean skipOnlineCheck = false;
    public static boolean hideHeart = false;
    public static boolean hideHeartButton = false;
    public static boolean disableAlexaGif = false;
    public static boolean useModelImages = false;
    public static boolean speakerTypeByModel = false;
    public static boolean hideMoreButton = false;
    public static boolean highlightSearchButton = false;
    public static boolean useEmptyLayout = false;
    public static boolean legacyIHeartRedirect = true;

    /** Presets a speaker keeps. */
    public static int maxPresetCount = 10;
    /** Favourites a speaker keeps. */
    public static int maxFavoriteCount = 100;
    /** Where downloaded firmware is kept. */
    public static String firmwareDir = "";
    public static String newVersionName = "";
    /** Group names by master uuid, kept while a group is being edited. */
    public static Map<String, String> masterNames = new HashMap<String, String>();
}
