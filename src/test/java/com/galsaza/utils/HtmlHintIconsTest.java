/*
 * Renders each hint's HTML through the app's image getter and checks its inline icon. The helper
 * onlyIcon parses the HTML and insists on exactly one ImageSpan. The first test draws that icon
 * into a bitmap under native graphics and compares its centre pixel with the accent colour. The
 * second test checks the text on either side of the icon in the edit hint.
 */
package com.galsaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.ThemeColors;

/** The hints that name their inline icons by resource number (public.xml pins those numbers). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HtmlHintIconsTest {

    /**
     * Fails unless the hint holds exactly one image, so a hint with no icon or with two icons is
     * caught before its drawable is used.
     */
    private static Drawable onlyIcon(String html) {
        Spanned text = Html.fromHtml(html, HtmlTextHelper.getImageGetter(RuntimeEnvironment.getApplication()), null);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getDrawable();
    }

    @Test
    public void everyNumberedIconShowsInTheAccentColour() {
        for (String html : new String[]{HtmlTextHelper.getFavoritesHint(), HtmlTextHelper.getFavoritesTipHint(), HtmlTextHelper.getAlarmHint()}) {
            Drawable icon = onlyIcon(html);
            // A zero width or height would make createBitmap throw, so the size is asserted first.
            assertTrue(icon.getBounds().width() > 0 && icon.getBounds().height() > 0);
            Bitmap bitmap = Bitmap.createBitmap(icon.getBounds().width(), icon.getBounds().height(), Bitmap.Config.ARGB_8888);
            icon.draw(new Canvas(bitmap));
            // Only the centre pixel is sampled, so the check holds as long as the middle of the
            // icon is painted in the accent colour.
            assertEquals(ThemeColors.accentPrimary, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
    }

    @Test
    public void skinHintTakesTheIconIntoItsText() {
        String html = HtmlTextHelper.getMyMusicEditHint();
        onlyIcon(html);
        // This second parse has no image getter, because only the text before and after the icon
        // is compared; each assertion carries the whole text as its message.
        Spanned text = Html.fromHtml(html);
        assertTrue(text.toString(), text.toString().startsWith("Please press \"Edit\", then "));
        assertTrue(text.toString(), text.toString().endsWith(" on top to create your personal playlist"));
    }
}
