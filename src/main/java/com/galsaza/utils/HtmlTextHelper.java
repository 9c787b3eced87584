/*
 * Builds HTML hint strings that place an inline image tag between localized texts. It also
 * supplies the Html.ImageGetter that turns such tags into tinted drawables. Each tag's src holds a
 * drawable resource id as decimal text, which the getter parses back into an int. The hint strings
 * therefore need the getter from this class to show their icon.
 */
package com.galsaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.alarm.util.StringUtils;

import app.core.AppFlags;
import app.core.ThemeColors;

public class HtmlTextHelper {
    public static String getFavoritesHint() {
        return  WAApplication.instance.getString(R.string.favorites_txt_001) + " <img src='2130838970'/> " + WAApplication.instance.getString(R.string.favorites_txt_002);

    }

    public static String getFavoritesTipHint() {
        return  WAApplication.instance.getString(R.string.favorites_txt_003) + " <img src='2130838971'/> " + WAApplication.instance.getString(R.string.favorites_txt_004);

    }

    public static String getAlarmHint() {
        return  WAApplication.instance.getString(R.string.alarm_clock_txt_002) + " <img src='2130839024'/> " + WAApplication.instance.getString(R.string.alarm_clock_txt_003);

    }

    public static String getMyMusicEditHint() {
        // The looked-up text is itself the format pattern, so its placeholder receives the image
        // tag. A text with no placeholder leaves the tag out, because String.format ignores extra
        // arguments.
        return String.format(StringResources.getString("mymusic_Please_press___Edit___then___on_top_to_create_your_personal_playlist"), "<img src='2130839024'/>");

    }

    public static String getMyMusicAddHint() {
        return String.format(StringResources.getString("mymusic_Please_tap_the___button_to_add_a_song_to_the_playlist_when_you_browse_the_music"), "<img src='2130839024'/>");

    }

    public static String formatNumberText(int number) {
        String value = String.format("", number);
        if (StringUtils.isEmpty(value)) {
            value = "";
        } else if (value.length() == 9) {
            value = "" + value.substring(2);
        }

        return value;
    }

    public static Html.ImageGetter getImageGetter(final Context context) {

        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                // src must be a decimal resource id. Any other text makes Integer.parseInt throw
                // NumberFormatException, and an unknown id makes getDrawable throw
                // Resources.NotFoundException.
                int drawableId = Integer.parseInt(source);
                drawable = context.getResources().getDrawable(drawableId);
                // The tint is chosen by flag priority: the active accent wins over the muted one,
                // and the primary accent is used when neither flag is set.
                if (AppFlags.useActiveAccent) {
                    drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.activeAccent);
                } else if (AppFlags.useMutedAccent) {
                    drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.mutedAccent);
                    } else {
                    drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.accentPrimary);
                }
                // Bounds are set to the drawable's own size because a drawable with unset bounds
                // has zero size and draws nothing inside the text.
                if (drawable != null)
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                return drawable;
            }
        };

        return imgGetter;
    }

}
