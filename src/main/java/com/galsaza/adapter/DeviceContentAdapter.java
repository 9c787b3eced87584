/*
 * Lists a device's preset slots as numbered rows. A slot with a non-blank name or URL shows its
 * formatted name and the filled icon; any other slot shows the empty placeholder text and a gray
 * icon, or an accent icon in dark mode. setItems must run before the list is shown, because
 * getCount reads the list without a null check. The title's colour and size are chosen after the
 * filled/empty branch, from the dark-mode and large-text flags.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.dialog.DisplayTextUtils;

import java.util.List;

import org.teleal.cling.support.c.a.c.PresetSlot;

public class DeviceContentAdapter extends BaseListAdapter {

    /**
     * Static, so it is shared by every instance; each new adapter resets it to -1.
     */
    public static int selectedPosition = -1;
    private int emptyIconRes = R.drawable.devicemanage_devicecontents_001_an_c;
    private int defaultIconRes = R.drawable.devicemanage_devicecontents_002_an_c;
    private int currentIconRes = R.drawable.devicemanage_devicecontents_003_an_c;

    private Context context = null;
    private String header;
    private List<PresetSlot> items;

    public DeviceContentAdapter(Context context) {
        selectedPosition = -1;
        this.context = context;
    }

    /**
     * The previous list is cleared before it is replaced, so passing the list already held leaves
     * it empty; pass a new list to refresh.
     */
    public void setItems(List<PresetSlot> items) {
        if (this.items != null && this.items.size() > 0) {
            this.items.clear();
        }
        this.items = items;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public List<PresetSlot> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder of the row bound most recently; getView reassigns it on every call.
     */
    ContentViewHolder currentHolder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            currentHolder = new ContentViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dev_content, null);
            currentHolder.numberView = (TextView) convertView.findViewById(R.id.tv_num);
            currentHolder.iconView = (ImageView) convertView.findViewById(R.id.vimg_num);
            currentHolder.presetIcon = (ImageView) convertView.findViewById(R.id.vpreset_icon);
            currentHolder.titleView = (TextView) convertView.findViewById(R.id.vpreset_title);
            currentHolder.currentlyIcon = (ImageView) convertView.findViewById(R.id.vpreset_currently);
            convertView.setTag(currentHolder);
        } else {
            currentHolder = (ContentViewHolder) convertView.getTag();
        }
        PresetSlot item = items.get(position);
        // Tags the preset icon with the slot URL, which may be null.
        currentHolder.presetIcon.setTag(item.url);
        // Numbers are 1-based, so position 0 shows 1.
        currentHolder.numberView.setText(position + 1 + "");
        // item.name must be non-null, while item.url may be null. Non-blank text in either one marks
        // the slot as filled.
        if (item.name.trim().length() > 0 || (item.url != null && item.url.trim().length() > 0)) {
            bindDescription(item.name, currentHolder);
            // Filled slot: the default icon, tinted with activeAccent in dark mode, and buttonText
            // for the number in both modes.
            if (AppFlags.darkMode) {
                Drawable drawable = WAApplication.instance.getResources().getDrawable(defaultIconRes);
                drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.activeAccent);
                currentHolder.presetIcon.setImageDrawable(drawable);
                currentHolder.numberView.setTextColor(ThemeColors.buttonText);
            } else {
                currentHolder.presetIcon.setImageResource(defaultIconRes);
                currentHolder.numberView.setTextColor(ThemeColors.buttonText);
            }
        } else {
            WAApplication.instance.getString(R.string.dev_content_empty);
            Drawable drawable = WAApplication.instance.getResources().getDrawable(emptyIconRes);
            // The drawable is wrapped first because DrawableCompat tinting works on a wrapped
            // drawable on older platforms.
            drawable = StringResources.wrapDrawable(drawable);
            // All three colours are inactiveGray unless dark mode switches them to activeAccent.
            int tintColor = ThemeColors.inactiveGray;
            int textColor = ThemeColors.inactiveGray;
            int placeholderColor = ThemeColors.inactiveGray;
            if (AppFlags.darkMode) {
                tintColor = ThemeColors.activeAccent;
                textColor = ThemeColors.activeAccent;
                placeholderColor = ThemeColors.activeAccent;
            }
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.colorStateList(tintColor, textColor));
            currentHolder.presetIcon.setImageDrawable(drawable);
            currentHolder.numberView.setTextColor(placeholderColor);
            currentHolder.titleView.setText(context.getString(R.string.dev_content_empty));
        }
        // Applies to filled and empty slots alike; only the large-text branch changes the title
        // size.
        if (AppFlags.darkMode) {
            currentHolder.titleView.setTextColor(context.getResources().getColor(R.color.gray));
        } else if (AppFlags.largeText) {
            currentHolder.titleView.setTextColor(ThemeColors.pressedText);
            currentHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_bigger));
        } else {
            currentHolder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        }
        return convertView;
    }

    /**
     * Shows the slot name after DisplayTextUtils.formatText; only filled slots pass through here.
     */
    private void bindDescription(String text, ContentViewHolder holder) {
        String displayText = DisplayTextUtils.formatText(text);
        holder.titleView.setText(displayText);
    }

    public class ContentViewHolder {
        public TextView numberView, titleView;
        public ImageView iconView, presetIcon, currentlyIcon;
    }

}
