package app.core;

/**
 * Look-and-feel switches of this build: which skin, tints and dialog styles the screens use.
 */
public class AppFlags {

    public static boolean isVariantSkin = false;
    public static boolean darkMode = false;
    public static boolean customTheme = false;
    public static boolean largeText = false;
    public static boolean isNavyTheme = false;
    public static boolean isAltTheme = false;
    public static boolean tintIcons = true;
    public static boolean isLightTheme = false;
    public static boolean lightMode = false;
    public static boolean customUi = false;
    public static boolean useConfirmDialog = true;
    public static boolean altTheme = false;
    public static boolean largeTextTheme = false;
    public static boolean activeTheme = false;
    public static boolean largeTextMode = false;
    public static boolean accentTitleColor = false;
    public static boolean lightTheme = false;
    public static boolean swipeStyle = false;
    public static boolean tintFavorite = true;
    public static boolean themedMinibar = false;
    public static boolean useActiveAccent = false;
    public static boolean tintSearchIcon = true;
    public static boolean alexaEnabled = true;
    public static boolean customHeaderTheme = false;
    public static boolean useMutedAccent = false;
    public static boolean darkStyle = false;
    public static boolean beta = false;
    public static boolean blackCancelText = false;
    public static boolean translucentTheme = false;
    public static boolean hideShadow = false;
    public static boolean useImageBackButton = false;
    public static boolean tintPlayMode = true;
    public static boolean hideDialogTitle = false;
    public static boolean highlightChoices = false;
    public static boolean themedMinibarText = false;
    public static boolean useAccentTint = true;
    public static boolean accentTitles = true;
    public static boolean accentSearchIcon = true;
    public static boolean debug = false;
    public static boolean explicitContent = true;
    public static boolean useActiveAccentTab = false;
    public static boolean activeAccentEnabled = false;
    public static boolean directAlexaLink = false;
    public static boolean lightLayout = false;
    public static boolean directVoiceLink = false;
    public static boolean useActiveTabTint = false;
    public static boolean tintEmptyIcon = true;
    public static boolean useGenericLoginError = false;
    public static boolean tintLoginFields = true;
    public static boolean isDarkTheme = false;
    public static boolean useAltTheme = false;
    public static boolean farIconStyle = false;
    public static boolean darkTheme = false;
    public static boolean accentStyle = false;
    public static boolean accentMode = true;
    public static boolean accentHeader = true;
    public static boolean mutedTheme = false;
    public static boolean accentEmptyIcon = true;
    public static boolean customSearchHintColor = false;
    public static boolean newSearchEnabled = true;
    public static boolean highlightSearchIcon = false;
    public static boolean customFontStyle = false;
    public static boolean tintEmptyImage = true;
    public static boolean largeTextStyle = false;
    public static boolean accentEmptyText = true;
    public static boolean tintBackground = true;
}
