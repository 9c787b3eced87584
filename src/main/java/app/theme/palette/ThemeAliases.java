/*
 * Gives other names to ThemeColors values, copying each int once when this class is initialised,
 * which also loads ThemeColors. A later ThemeColors.reloadColors does not reach these copies.
 * lightIconAlt and grayBorder repeat lightIcon and inactiveGray.
 */
package app.theme.palette;

import app.core.ThemeColors;

public class ThemeAliases {

    public static int accentPrimary = ThemeColors.accentPrimary;
    public static int contentBackground = ThemeColors.contentBackground;
    public static int lightText = ThemeColors.lightText;
    public static int lightIcon = ThemeColors.lightIcon;
    public static int headerBackground = ThemeColors.headerBackground;
    public static int lightIconAlt = ThemeColors.lightIcon;
    public static int inactiveGray = ThemeColors.inactiveGray;
    public static int accentHighlight = ThemeColors.accentHighlight;
    public static int accentMuted = ThemeColors.accentMuted;
    public static int selectedText = ThemeColors.selectedText;
    public static int pressedText = ThemeColors.pressedText;
    public static int activeAccent = ThemeColors.activeAccent;
    public static int grayBorder = ThemeColors.inactiveGray;
}
