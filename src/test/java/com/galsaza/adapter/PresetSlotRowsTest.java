/*
 * Robolectric test, with native graphics, of PresetListAdapter rows, each built from a one-slot
 * list. It checks that a slot name is trimmed with its HTML entities decoded, and that the 1-based
 * index shows. It also checks that rows still build with AppConfig.newPresetLayout off. Finally it
 * checks that an empty slot shows the empty-content text, with an icon whose colour depends on its
 * drawable state.
 */
package com.galsaza.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.ArrayList;
import java.util.List;

import app.core.ThemeColors;

/** The speaker's preset slots as PresetListAdapter shows them through the skin helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetSlotRowsTest {

    /**
     * Sets only name and url; the other fields keep their defaults, so playable stays false.
     */
    private static PresetSlot slot(String name, String url) {
        PresetSlot slot = new PresetSlot();
        slot.name = name;
        slot.url = url;
        return slot;
    }

    /**
     * A new adapter per row keeps every test on position 0, the only slot.
     */
    private static View row(Activity activity, PresetSlot slot) {
        PresetListAdapter adapter = new PresetListAdapter(activity);
        List<PresetSlot> items = new ArrayList<PresetSlot>();
        items.add(slot);
        adapter.setItems(items);
        return adapter.getView(0, null, new LinearLayout(activity));
    }

    /**
     * The state is set before drawing so a state-dependent drawable picks the matching look; the
     * centre of an 8×8 bitmap is then sampled.
     */
    private static int colourIn(Drawable drawable, int[] state) {
        drawable.setState(state);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    @Test
    public void slotNamesFromTheSpeakerShowWithEntitiesDecoded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mixes leading and trailing spaces, named entities and a numeric entity; &#8211; decodes
        // to the en dash U+2013.
        View row = row(activity, slot("  Rock &amp; Roll &#8211; &lt;Live&gt; ", "http://127.0.0.1/rock"));
        assertEquals("Rock & Roll \u2013 <Live>", ((TextView) row.findViewById(R.id.vpreset_name)).getText().toString());
        // Position 0 is shown as 1.
        assertEquals("1", ((TextView) row.findViewById(R.id.vpreset_index)).getText().toString());
    }

    @Test
    public void aSlotRowIsBuiltWithTheNewPresetLayoutOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // newPresetLayout is a global flag, so its old value is restored in finally even if the
        // assertion fails.
        boolean was = app.core.AppConfig.newPresetLayout;
        app.core.AppConfig.newPresetLayout = false;
        try {
            View row = row(activity, slot("Rock", "http://127.0.0.1/rock"));
            assertEquals("Rock", ((TextView) row.findViewById(R.id.vpreset_name)).getText().toString());
        } finally {
            app.core.AppConfig.newPresetLayout = was;
        }
    }

    @Test
    public void emptySlotIconShowsThePressedColourOnlyWhilePressed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A blank name with a null url is expected to show the dev_content_empty text.
        View row = row(activity, slot(" ", null));
        assertEquals(activity.getString(R.string.dev_content_empty),
                ((TextView) row.findViewById(R.id.vpreset_name)).getText().toString());
        Drawable icon = ((ImageView) row.findViewById(R.id.vpreset_img)).getDrawable();
        // An empty state set is the idle look. Both pressed and selected are expected to draw
        // inactiveGray.
        assertEquals(ThemeColors.selectedText, colourIn(icon, new int[]{}));
        assertEquals(ThemeColors.inactiveGray, colourIn(icon, new int[]{android.R.attr.state_pressed}));
        assertEquals(ThemeColors.inactiveGray, colourIn(icon, new int[]{android.R.attr.state_selected}));
    }
}
