/*
 * Looks up app resources by a string key instead of an id, and builds tinted drawables and
 * pressed-state selectors from them. Every lookup goes through identifier(), which turns the key
 * into a resource name and asks the package's resources for a string, array, drawable or mipmap
 * id. An id of 0 means not found, and each caller then falls back: to the key text, an empty array
 * or null. Drawables are mutated and wrapped before any tint is set, and the state helpers put
 * those tinted drawables, or two colours, into a StateListDrawable or ColorStateList. The forms
 * without a context read the static WAApplication.instance at each call.
 */
package com.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.widget.TextView;

import com.galsaza.app.WAApplication;

/**
 * The skin helper: strings, drawables and colour lists looked up by resource name.
 * <p>
 * A key names a resource after {@link #resourceName(String)}: every character outside
 * [A-Za-z0-9_] becomes '_', and a key that starts with a digit gets a leading '_'. So the key
 * "I got it!" is the string resource {@code I_got_it_}. A key with no such resource reads as itself.
 * <p>
 * The (Context, int, String) forms take the flag the callers pass (always 0) and ignore it.
 */
public class StringResources {

    /**
     * The application context, for the short forms that take no Context; it is whatever
     * WAApplication.instance holds at the moment of the call.
     */
    private static Context app() {
        return WAApplication.instance;
    }

    /** The resource name of a key: non [A-Za-z0-9_] characters become '_', a leading digit gets '_'. */
    public static String resourceName(String key) {
        // Each disallowed character is replaced one for one, so the name keeps the key's length;
        // for example "3 songs!" becomes "3_songs_" here.
        String name = key.replaceAll("[^A-Za-z0-9_]", "_");
        // Resource names cannot start with a digit, so "3_songs_" becomes "_3_songs_"; an empty
        // name stays empty and is left alone.
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            name = "_" + name;
        }
        return name;
    }

    private static int identifier(Context context, String key, String type) {
        // A null or empty key returns 0 without asking the resources, which the callers treat like
        // a name that was not found.
        if (key == null || key.length() == 0) {
            return 0;
        }
        // getIdentifier also returns 0 when no resource of that type has that name, so a key that
        // is not in the app and a null key end up on the same fallback path.
        return context.getResources().getIdentifier(resourceName(key), type, context.getPackageName());
    }

    // ---- strings

    public static String getString(Context context, int flag, String key) {
        int id = identifier(context, key, "string");
        // A missing string gives back the key itself, unchanged and not run through resourceName,
        // so callers still show readable text; a null key gives back null.
        return id == 0 ? key : context.getResources().getString(id);
    }

    public static String getString(String key) {
        return getString(app(), 0, key);
    }

    /**
     * These short aliases all end in getString(app(), 0, key), and the two context forms below
     * pass their flag on, where it is ignored.
     */
    public static String get(String key) { return getString(key); }
    public static String getText(String key) { return getString(key); }
    public static String getStringByKey(String key) { return getString(key); }
    public static String strQobuz(String key) { return getString(key); }
    public static String localize(String key) { return getString(key); }
    public static String translate(String key) { return getString(key); }
    public static String getStringByName(Context context, int flag, String key) { return getString(context, flag, key); }
    public static String getLocalizedString(Context context, int flag, String key) { return getString(context, flag, key); }

    public static String[] getStringArray(String key) {
        Context context = app();
        int id = identifier(context, key, "array");
        // A missing array gives an empty array rather than null, so callers can loop over the
        // result without checking it.
        return id == 0 ? new String[0] : context.getResources().getStringArray(id);
    }

    /** The text with its first letter in upper case. */
    public static String format(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        // Only the first char is changed and the rest is kept as is: "hello World" becomes "Hello
        // World", and "HELLO" stays "HELLO".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static String formatText(String text) { return format(text); }
    public static String formatTitle(String text) { return format(text); }
    public static String normalize(String text) { return format(text); }

    /** Text holding HTML tags as styled text. */
    public static CharSequence toStyledText(String html) {
        // null is turned into "" first, so the result is an empty styled text rather than a
        // failure.
        return Html.fromHtml(html == null ? "" : html);
    }

    public static void applyTitleStyle(TextView title) {
        if (title != null) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    // ---- drawables

    public static Drawable getDrawable(Context context, int flag, String name) {
        // The drawable folder is tried first and mipmap only when it has no match, so when a name
        // exists in both, the drawable wins.
        int id = identifier(context, name, "drawable");
        if (id == 0) {
            id = identifier(context, name, "mipmap");
        }
        // null when neither folder has the name; the tint helpers pass that null along.
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    public static Drawable getDrawableByName(Context context, int flag, String name) { return getDrawable(context, flag, name); }
    public static Drawable loadDrawable(Context context, int flag, String name) { return getDrawable(context, flag, name); }

    /** A tintable copy of the drawable, so tinting it leaves other users of the same art alone. */
    public static Drawable wrapDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so a tint set later does not reach other
        // drawables loaded from the same resource; wrap() returns a drawable that accepts
        // DrawableCompat tints on every API level.
        return DrawableCompat.wrap(drawable.mutate());
    }

    /**
     * These aliases, tintDrawable(Drawable) and tint(Drawable) among them, only mutate and wrap;
     * none of them sets a tint.
     */
    public static Drawable wrap(Drawable drawable) { return wrapDrawable(drawable); }
    public static Drawable mutateDrawable(Drawable drawable) { return wrapDrawable(drawable); }
    public static Drawable copyDrawable(Drawable drawable) { return wrapDrawable(drawable); }
    public static Drawable resolveDrawable(Drawable drawable) { return wrapDrawable(drawable); }
    public static Drawable toTintableDrawable(Drawable drawable) { return wrapDrawable(drawable); }
    public static Drawable tintDrawable(Drawable drawable) { return wrapDrawable(drawable); }
    public static Drawable tint(Drawable drawable) { return wrapDrawable(drawable); }

    /** A tintable copy of the drawable tinted with the colour list. */
    public static Drawable tintWithColorList(Drawable drawable, ColorStateList colors) {
        Drawable wrapped = wrapDrawable(drawable);
        if (wrapped != null) {
            // Skipped for a null drawable, so a missing resource yields null here and not an
            // exception.
            DrawableCompat.setTintList(wrapped, colors);
        }
        return wrapped;
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, ColorStateList colors) { return tintWithColorList(drawable, colors); }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // valueOf builds a list with the one colour for every state, so the drawable shows the
        // same tint whether pressed or not.
        return tintWithColorList(drawable, ColorStateList.valueOf(color));
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, int color) { return tintDrawable(drawable, color); }
    public static Drawable tint(Context context, Drawable drawable, int color) { return tintDrawable(drawable, color); }
    public static Drawable tint(Drawable drawable, int color) { return tintDrawable(drawable, color); }
    public static Drawable tintDrawableColor(Drawable drawable, int color) { return tintDrawable(drawable, color); }
    public static Drawable tintWith(Drawable drawable, int color) { return tintDrawable(drawable, color); }

    /** The drawable tinted with the colour, drawn at its own size (1x1 when it has none) into a bitmap. */
    public static Bitmap tintToBitmap(Context context, Drawable drawable, int color) {
        Drawable tinted = tintDrawable(drawable, color);
        // getIntrinsicWidth/Height return -1 for drawables with no size, such as a plain colour;
        // Math.max turns that into 1, so the bitmap is never zero-sized.
        int width = Math.max(1, tinted.getIntrinsicWidth());
        int height = Math.max(1, tinted.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw(), because a drawable draws only inside its bounds; here
        // they cover the whole bitmap.
        tinted.setBounds(0, 0, width, height);
        tinted.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Shows the normal drawable, and the pressed one while pressed, selected or checked. */
    public static StateListDrawable createStateDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states all match the view, so these entries
        // are tried in order.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_selected}, pressed);
        states.addState(new int[]{android.R.attr.state_checked}, pressed);
        // The empty state set matches every view, so it must come last; added first, it would hide
        // the pressed art.
        states.addState(new int[]{}, normal);
        return states;
    }

    /** {@link #createStateDrawable(Drawable, Drawable)} over the named drawables, each tinted with its colour. */
    public static Drawable createStateDrawable(Context context, String normalName, int normalColor,
                                               String pressedName, int pressedColor) {
        // tintDrawable gives null when the named drawable is missing, which the two checks below
        // replace.
        Drawable normal = tintDrawable(getDrawable(context, 0, normalName), normalColor);
        Drawable pressed = tintDrawable(getDrawable(context, 0, pressedName), pressedColor);
        if (normal == null) {
            // A transparent drawable stands in for missing normal art, so the selector always has
            // a default entry.
            normal = new ColorDrawable(Color.TRANSPARENT);
        }
        if (pressed == null) {
            // With no pressed art, the already tinted normal drawable is used for all states, so
            // pressing shows no change.
            pressed = normal;
        }
        return createStateDrawable(normal, pressed);
    }

    public static Drawable getStateDrawable(Context context, String normalName, int normalColor, String pressedName, int pressedColor) { return createStateDrawable(context, normalName, normalColor, pressedName, pressedColor); }
    public static Drawable getTintedDrawable(Context context, String normalName, int normalColor, String pressedName, int pressedColor) { return createStateDrawable(context, normalName, normalColor, pressedName, pressedColor); }

    // ---- colour lists

    /** The normal colour, and the other one while pressed, selected, checked or focused. */
    public static ColorStateList createColorStateList(int normal, int pressed) {
        // Rows are matched top to bottom and the first hit wins: a view both focused and pressed
        // matches the pressed row, and a view in none of these states falls to the last, empty
        // row.
        int[][] states = new int[][]{
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {android.R.attr.state_checked},
                {android.R.attr.state_focused},
                {}
        };
        // The colour array runs parallel to the states array: the four state rows get the pressed
        // colour and the empty row gets the normal one.
        return new ColorStateList(states, new int[]{pressed, pressed, pressed, pressed, normal});
    }

    /**
     * Every alias from here to the end of the class returns createColorStateList(normal, pressed)
     * unchanged.
     */
    public static ColorStateList createColorList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createColorStates(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createStateColors(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createTextColorList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createTextColorStateList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createCheckedColorStateList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createColorSelector(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList getColorSelector(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList getColorStateList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList colorStateList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList colorStates(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList selectColor(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createTint(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createTintList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList createTintColors(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList getTintList(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList getTintColors(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList tintColor(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList tintColors(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList blend(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList blendColors(int normal, int pressed) { return createColorStateList(normal, pressed); }
    public static ColorStateList mixColors(int normal, int pressed) { return createColorStateList(normal, pressed); }
}
