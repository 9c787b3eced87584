/*
 * Holds the app's UI colour values as public static ints, resolved from the application's
 * resources when the class is first loaded. WAApplication.instance must already be set by then, or
 * class initialisation fails. reloadColors reapplies a light set and then a dark set. The dark set
 * runs second, so it wins where both write a field: activeAccent ends as color_00ACC1, not
 * color_03b18c. Fields neither set touches, such as lightIcon, grayText or rowText, keep the
 * values loaded at class initialisation.
 */
package app.core;

import android.content.res.Resources;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class ThemeColors {

    private static Resources resources = WAApplication.instance.getResources();

    public static int accentPrimary = resources.getColor(R.color.color_03b18c);

    public static int contentBackground = resources.getColor(R.color.content_bg);
    public static int lightText = resources.getColor(R.color.white);
    public static int lightIcon = resources.getColor(R.color.white);
    public static int headerBackground = resources.getColor(R.color.header_bg);
    public static int headerText = resources.getColor(R.color.white);
    public static int accentIcon = resources.getColor(R.color.color_03b18c);
    public static int grayText = resources.getColor(R.color.gray);
    public static int darkSurface = resources.getColor(R.color.color_0A232a);
    public static int surfaceText = resources.getColor(R.color.white);
    public static int darkBackground = resources.getColor(R.color.color_14272d);
    public static int accentTint = resources.getColor(R.color.color_03b18c);

    public static int accentHighlight = resources.getColor(R.color.color_03b18c);
    public static int accentMuted = resources.getColor(R.color.color_406C63);
    public static int selectedText = resources.getColor(R.color.white);
    public static int pressedText = resources.getColor(R.color.white);
    public static int activeAccent = resources.getColor(R.color.color_03b18c);
    public static int inactiveGray = resources.getColor(R.color.gray);
    public static int mutedAccent = resources.getColor(R.color.color_406C63);

    public static int sliderAccent = resources.getColor(R.color.color_03b18c);
    public static int sliderText = resources.getColor(R.color.white);
    public static int buttonText = resources.getColor(R.color.white);
    public static int blackColor = resources.getColor(R.color.black);
    public static int borderGray = resources.getColor(R.color.gray);
    public static int whiteOverlay = resources.getColor(R.color.white);
    public static int navyBackground = resources.getColor(R.color.color_0A232a);
    public static int rowText = resources.getColor(R.color.white);
    public static int rowAccent = resources.getColor(R.color.color_03b18c);
    public static int rowIcon = resources.getColor(R.color.color_03b18c);
    public static int rowGray = resources.getColor(R.color.gray);

    /**
     * Classes that copied these ints earlier, such as ThemeAliases, keep the old values after this
     * call.
     */
    public static void reloadColors() {
        applyLightTheme();

        applyDarkTheme();
    }

    /**
     * Writes the same four colours these fields get at class initialisation, so it only undoes
     * earlier changes to them.
     */
    private static void applyLightTheme() {
        inactiveGray = resources.getColor(R.color.gray);
        activeAccent = resources.getColor(R.color.color_03b18c);
        pressedText = resources.getColor(R.color.white);
        mutedAccent = resources.getColor(R.color.color_406C63);
    }

    /**
     * Switches the background, surface and accent fields to the dark palette, including a
     * semi-transparent accent in accentMuted and a dark buttonText.
     */
    private static void applyDarkTheme() {
        darkBackground = resources.getColor(R.color.color_17171A);
        darkSurface = resources.getColor(R.color.color_25252F);
        surfaceText = resources.getColor(R.color.white);
        accentTint = resources.getColor(R.color.color_00ACC1);
        accentPrimary = resources.getColor(R.color.color_00ACC1);
        activeAccent = resources.getColor(R.color.color_00ACC1);
        pressedText = resources.getColor(R.color.white);

        contentBackground = resources.getColor(R.color.color_17171A);
        headerBackground = resources.getColor(R.color.color_25252F);
        lightText = resources.getColor(R.color.white);

        accentHighlight = resources.getColor(R.color.color_00ACC1);
        accentMuted = resources.getColor(R.color.color_5500ACC1);
        accentIcon = resources.getColor(R.color.color_BBBBBB);

        sliderAccent = resources.getColor(R.color.color_25252F);
        sliderText = resources.getColor(R.color.white);
        buttonText = resources.getColor(R.color.color_17171A);
    }

}
