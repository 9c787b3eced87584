/*
 * Holds two separate parts: static helpers that turn raw names into display text and copy the
 * front of a list, and a popup instance that lists preset slots. getDisplayText cuts off a
 * trailing marker, decodes XML character entities in one left-to-right pass and trims the result,
 * with entity() resolving each entity name. The popup is built in the constructor from a title, a
 * hidden status line and a list backed by a PresetListAdapter. setItems fills the adapter, and a
 * tapped row passes its position and the adapter's items to the listener.
 */
package com.galsaza.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.PresetListAdapter;
import com.galsaza.model.ShareInfo;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Names as they come from the speaker (UPnP XML, so with entities such as "&amp;amp;") made fit to
 * show, and lists cut to a size; and, as an instance, the popup of the speaker's preset slots that
 * PresetSaver saves into (picking a slot tells the listener).
 */
public class DisplayTextUtils extends PopupWindow {

    /** The text before any "_#~" (a preset's unique suffix), entities decoded, ends trimmed; "" for null. */
    public static String getDisplayText(String text) {
        if (text == null) {
            return "";
        }
        // The text is cut at the first marker before decoding, so "Jazz FM_#~3" becomes "Jazz FM".
        if (text.indexOf("_#~") != -1) {
            text = text.substring(0, text.indexOf("_#~"));
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Only an '&' with a later ';' is a candidate, and the name between them goes to
            // entity(). end > i holds whenever a ';' was found, because the search starts at the
            // '&' itself.
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String decoded = end > i ? entity(text.substring(i + 1, end)) : null;
            if (decoded != null) {
                out.append(decoded);
                // Jumps past the ';', so decoded text is not scanned again: "&amp;amp;" gives
                // "&amp;", one level per call.
                i = end + 1;
            } else {
                // An unknown or broken entity keeps its '&', and scanning goes on from the next
                // character, so "A &foo; B" and "R&B" stay as they were.
                out.append(c);
                i++;
            }
        }
        // Trimming comes after cutting and decoding, so spaces just before the marker are dropped
        // too.
        return out.toString().trim();
    }

    private static String entity(String name) {
        // Named entities are checked first. The numeric forms follow: hexadecimal when the name
        // starts with #x or #X, decimal otherwise.
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
        }
        // A bad number or an out-of-range code point throws NumberFormatException or
        // IllegalArgumentException, and both are caught here, so "&#xZZ;" or "&#-1;" stay as text.
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            // not an entity: the text stays as it is
        }
        return null;
    }

    public static String formatText(String text) { return getDisplayText(text); }
    public static String formatName(String text) { return getDisplayText(text); }
    public static String formatDisplayText(String text) { return getDisplayText(text); }

    /** The first max items (all when there are fewer), as a new list. */
    public static <T> List<T> limit(List<T> items, int max) {
        // Null gives an empty list. max is clamped to 0..size, so with 5 items max 3 gives the
        // first 3, max 10 gives all 5 and max -1 gives none. The elements are copied into a new
        // list, so adding to or removing from the result leaves the input list as it was.
        List<T> out = new ArrayList<T>();
        if (items != null) {
            out.addAll(items.subList(0, Math.max(0, Math.min(max, items.size()))));
        }
        return out;
    }

    public static <T> List<T> trimList(List<T> items, int max) { return limit(items, max); }
    public static <T> List<T> truncate(List<T> items, int max) { return limit(items, max); }

    // ---- the preset-slot popup (PresetSaver): a title, the speaker's preset slots and a status line

    private Context context;
    private TextView titleView;
    private TextView statusView;
    private PresetListAdapter adapter;
    private PresetListAdapter.OnItemSelectListener onItemSelectListener;

    public DisplayTextUtils(Context context) {
        this(context, null);
    }

    /** The source (e.g. "Rhapsody") stands as the title until one is set. */
    public DisplayTextUtils(Context context, String source) {
        super(context);
        this.context = context;
        // This is 12 dp in whole pixels, for example 36 px at density 3, used to pad both text
        // lines.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.color_17171A));
        titleView = new TextView(context);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(context.getResources().getColor(R.color.white));
        titleView.setText(source == null ? "" : source);
        statusView = new TextView(context);
        statusView.setPadding(pad, 0, pad, pad);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(context.getResources().getColor(R.color.gray));
        // The status line stays hidden until setPresetInfo reports a replaced preset.
        statusView.setVisibility(View.GONE);
        ListView list = new ListView(context);
        adapter = new PresetListAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onItemSelectListener != null) {
                    // The listener gets the row position and whatever list the adapter holds, so
                    // it can look up the slot at that index.
                    onItemSelectListener.onItemSelected(position, adapter.getItems());
                }
            }
        });
        root.addView(titleView);
        root.addView(statusView);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 90% of the screen width. Multiplying before dividing keeps integer math from turning
        // 9/10 into zero: a 1080 px wide screen gives 972.
        setWidth(metrics.widthPixels * 9 / 10);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background lets only the root's dark colour show, and with focusable and
        // outside-touchable set, a tap outside can close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A null info leaves the title as it was.
     */
    public void setShareInfo(ShareInfo info) {
        if (info != null) {
            setTitle(info.title);
        }
    }

    public void setOnItemSelectListener(PresetListAdapter.OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    public void setItems(List<PresetSlot> items) {
        adapter.setItems(items);
    }

    /** Tells which preset a save replaced (nothing when the slot was empty). */
    public void setPresetInfo(String oldName, String oldUrl) {
        // A whitespace-only name counts as no replacement; otherwise the decoded name goes on the
        // status line.
        boolean replaced = oldName != null && oldName.trim().length() > 0;
        statusView.setText(replaced ? getDisplayText(oldName) : "");
        statusView.setVisibility(replaced ? View.VISIBLE : View.GONE);
    }

    /** The slot changed in place: shows it anew. */
    public void updateItem(PresetSlot item) {
        // Refreshes every row from the adapter's current data, so the slot must already have been
        // changed within that list.
        adapter.notifyDataSetChanged();
    }

    public void replaceItemAt(PresetSlot item, int position) {
        List<PresetSlot> items = adapter.getItems();
        // An out-of-range position changes nothing, but the list is redrawn anyway. The write goes
        // into the list that getItems() returns.
        if (items != null && position >= 0 && position < items.size()) {
            items.set(position, item);
        }
        adapter.notifyDataSetChanged();
    }
}
