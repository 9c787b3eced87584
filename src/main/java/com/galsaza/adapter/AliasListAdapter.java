/*
 * Backs a single-choice list of alias strings. Each row shows an alias and, from the second row
 * on, a radio button whose state comes from checkedMap. Tapping a radio button calls toggleItem. A
 * disabled alias is only reported to the OnItemSelectListener; otherwise the other flags are
 * cleared, the tapped alias is marked true, the list is redrawn and the choice is reported. The
 * items vector, checkedMap and disabledItems are replaced from outside and read on every getView,
 * so they must agree with each other.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AliasListAdapter extends BaseAdapter {

    /**
     * Callback used by toggleItem; position is the row index and item is the alias text at that
     * row.
     */
    public interface OnItemSelectListener {
        void onItemSelected(int position, String item);
        void onDisabledItemClicked(int position, String item);
    }


    /**
     * Row texts in display order; row 0 is drawn without a radio button.
     */
    Vector<String> items = new Vector<String>();
    /**
     * Aliases whose rows show a disabled, blank radio button and whose taps only reach
     * onDisabledItemClicked; matched against the row text with equals.
     */
    List<String> disabledItems = new ArrayList<String>();

    /**
     * Selection flag per alias text; every alias shown from row 1 on needs an entry here, because
     * getView unboxes the looked-up value directly.
     */
    Map<String, Boolean> checkedMap = new HashMap<String, Boolean>();

    private boolean darkTheme = false;

    public void setDarkTheme(boolean dark) { this.darkTheme = dark; }

    int checkedIconRes = R.drawable.devicemanage_devicerename_003;

    int uncheckedIconRes = R.drawable.devicemanage_devicerename_002_default;

    final int disabledIconRes = R.drawable.devicemanage_devicerename_002;

    Context context;

    OnItemSelectListener selectListener;

    /**
     * Replaces the field's initial checked icon, so checked rows draw global_choice_an.
     */
    public AliasListAdapter(Context context) {
        this.context = context;
        checkedIconRes = R.drawable.global_choice_an;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself, not the alias; read the text through getItems().
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AliasViewHolder holder = null;
        String item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_add_alias_new, null);

            holder = new AliasViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.vdevalias);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.vdevalias_select);
            holder.rootView = convertView;
            convertView.setTag(holder);
            ViewUtils.applyTheme((ViewGroup) convertView);
        } else {
            holder = (AliasViewHolder) convertView.getTag();
        }
        holder.titleView.setText(item);
        // Dark mode takes precedence over large text; only when both flags are off does the
        // darkTheme field choose white or black text.
        if (AppFlags.darkMode) {
            holder.rootView.setBackgroundColor(ThemeColors.darkBackground);
            holder.titleView.setTextColor(ThemeColors.accentPrimary);
        } else if (AppFlags.largeText) {
            holder.rootView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            holder.titleView.setTextColor(ThemeColors.headerText);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_bigger));
        } else {
            holder.rootView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            holder.titleView.setTextColor(context.getResources().getColor(darkTheme ? R.color.white : R.color.black));
        }
        // Row 0 hides its radio button and gets no click listener, so it can never be toggled from
        // the list.
        if (position == 0) {
            holder.radioButton.setButtonDrawable(null);
            holder.radioButton.setVisibility(View.INVISIBLE);
        } else {
            holder.radioButton.setVisibility(View.VISIBLE);
            // Re-enabled first because a recycled view may still carry the disabled state of
            // another row.
            holder.radioButton.setEnabled(true);
            if (disabledItems != null) {
                for (final String toDisable : disabledItems) {
                    if (items.get(position).equals(toDisable)) {
                        holder.radioButton.setEnabled(false);
                        holder.radioButton.setButtonDrawable(new ColorDrawable());
                        break;
                    }
                }
            }
            // A disabled alias can still be checked; in that case the checked branch below
            // replaces the blank drawable set above with the checked icon.
            boolean isChecked = checkedMap.get(item).booleanValue();
            holder.radioButton.setChecked(isChecked);
            if (isChecked) {
                Drawable drawable = context.getResources().getDrawable(checkedIconRes);
                if (AppFlags.largeText) {
                    drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.accentTint);
                } else {
                    drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.accentTint);
                }
                // If tinting yields null, the button keeps whatever drawable the recycled view
                // already had.
                if (drawable != null) {
                    holder.radioButton.setButtonDrawable(drawable);
                }
                if (AppFlags.darkMode && android.os.Build.VERSION.SDK_INT >= 21) {
                    holder.radioButton.setButtonTintList(StringResources.colorStateList(ThemeColors.activeAccent, ThemeColors.inactiveGray));
                }
            } else {
                holder.radioButton.setButtonDrawable(new ColorDrawable());
            }
            // A new listener is attached on each bind, so a recycled view always toggles the
            // position it currently shows.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleItem(position);
                }
            });
        }

        return convertView;
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Stores the caller's vector as is; call notifyDataSetChanged afterwards to redraw, and give
     * checkedMap an entry for each new text.
     */
    public void setItems(Vector<String> items) {
        this.items = items;
    }

    public Map<String, Boolean> getCheckedMap() {
        return checkedMap;
    }

    public void setCheckedMap(Map<String, Boolean> checkedMap) {
        this.checkedMap = checkedMap;
    }

    public void setDisabledItems(List<String> disabledItems) {
        this.disabledItems = disabledItems;
    }

    /**
     * Example: with items [A, B, C] and B in disabledItems, toggleItem(1) only calls
     * onDisabledItemClicked(1, B). toggleItem(2) sets A and B to false and C to true, redraws, and
     * calls onItemSelected(2, C).
     */
    public void toggleItem(int position) {
        // disabled entries only notify the listener and keep the current selection
        if (disabledItems != null) {
            for (final String toDisable : disabledItems) {
                if (items.get(position).equals(toDisable)) {
                    if (selectListener != null) {
                        selectListener.onDisabledItemClicked(position, toDisable);
                    }
                    return;
                }
            }
        }
        // Resets the flags of the first min(map size, item count) rows; with 5 items and 3 map
        // entries, rows 0 to 2 are reset.
        for (int i = 0; i < checkedMap.size(); i++) {
            if (i < items.size()) {
                checkedMap.put(items.get(i), false);
            }
        }
        // For an out-of-range position the flags cleared above stay cleared, and no redraw or
        // callback happens.
        if (position < items.size()) {
            String item = items.get(position);
            checkedMap.put(item, true);
            this.notifyDataSetChanged();
            if (selectListener != null) {
                selectListener.onItemSelected(position, item);
            }
        }
    }

    public void setSelectListener(OnItemSelectListener listener) {
        selectListener = listener;
    }

    class AliasViewHolder {
        TextView titleView;
        RadioButton radioButton;
        View rootView;
    }
}
