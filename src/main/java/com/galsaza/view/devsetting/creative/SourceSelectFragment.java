/*
 * Shows the list of playback inputs a device offers and lets the user switch between them. The
 * caller must pass the device through setDevice before the view is created, because onCreateView
 * builds the list from that device's feature bits right away. With no device the list stays empty
 * and no adapter is set. Tapping a row sends the switch request, records the new source locally on
 * the device's play status and redraws the list so the checkmark follows it. It then asks the
 * optional settings callback to refresh its source label.
 */
package com.galsaza.view.devsetting.creative;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.feature.FeatureChecker;
import com.galsaza.model.feature.FeatureFlags;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class SourceSelectFragment extends Fragment {

    private View rootView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;
    private ListView listView;
    private SourceAdapter adapter;

    /**
     * Read when the list is built, when each row is drawn and on every tap; rows are only created
     * when it is non-null.
     */
    private DeviceInfo device = null;
    /**
     * Optional; when set, it is told after each tap so the settings page's source name matches the
     * new choice.
     */
    private SpeakerSettingsFragment callback = null;

    public void setCallback(SpeakerSettingsFragment cb) {
        callback = cb;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.creative_speaker_source, null);
        initViews();
        setListeners();
        setHeaderColor();
        return rootView;
    }

    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(StringResources.get("content_Source"));
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.GONE);
        listView = (ListView) rootView.findViewById(R.id.vlist);

        loadSources();
    }

    private void loadSources() {
        // Without a device no adapter is set, so the list shows nothing and no item click can
        // occur.
        if (device != null) {
            int primaryFeatures = device.status.primaryFeatures;
            int secondaryFeatures = device.status.secondaryFeatures;
            int tertiaryFeatures = device.status.tertiaryFeatures;
            int additionalFeatures = device.status.tertiaryFeatures;
            // The three status words are passed to FeatureFlags in the order tertiary, secondary,
            // primary; FeatureChecker then tests single feature numbers against that object.
            FeatureFlags flags = new FeatureFlags(tertiaryFeatures, secondaryFeatures, primaryFeatures);

            List<SourceItem> items = new ArrayList<>();
            // Rows are added in a fixed order: the Bluetooth entry if its feature test passes,
            // Wi-Fi always, then the two line-in entries each behind its own feature test.
            if (FeatureChecker.isEnabled(flags, 2)) {
                items.add(new SourceItem("bluetooth", R.drawable.devicemanage_source_001, StringResources.get("content_Bluetooth")));
            }
            items.add(new SourceItem("wifi", R.drawable.devicemanage_source_002, StringResources.get("devicelist_Wi_Fi")));
            if (FeatureChecker.isEnabled(flags, 1)) {
                items.add(new SourceItem("line-in", R.drawable.devicemanage_source_003, StringResources.get("AUX")));
            }
            if (FeatureChecker.isEnabled(flags, 8)) {
                items.add(new SourceItem("line-in2", R.drawable.devicemanage_soundspa_001, StringResources.get("devicelist_Soundspa")));
            }

            adapter = new SourceAdapter();
            adapter.setItems(items);
            listView.setAdapter(adapter);
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // item.key serves both as the mode string sent to the device and as the value
                // stored as the current source, which getView compares against to place the
                // checkmark.
                SourceItem item = (SourceItem) adapter.getItem(position);
                DeviceApi.setPlayerSwitchMode(device, item.key);
                // Updating the local play status before notifyDataSetChanged lets the redraw move
                // the checkmark at once, without waiting for the device to report back.
                device.playStatus.setSource(item.key);
                adapter.notifyDataSetChanged();
                if (callback != null) {
                    callback.updateSourceName();
                }
            }
        });
    }

    public void setHeaderColor() {
        rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
    }

    class SourceAdapter extends BaseAdapter {
        private List<SourceItem> items = null;

        public void setItems(List<SourceItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 until setItems has been called, so the list can be attached before any
            // data exists.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag only the first time, and reused rows read the holder back instead of searching
            // again.
            if (convertView == null) {
                convertView = LayoutInflater.from(WAApplication.context).inflate(R.layout.creative_source_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.source_icon);
                holder.title = (TextView) convertView.findViewById(R.id.source_title);
                holder.selectedMark = (ImageView) convertView.findViewById(R.id.isSelected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SourceItem item = items.get(position);
            holder.icon.setImageResource(item.iconRes);
            holder.title.setText(item.title);

            String currentSource = device.playStatus.getSource();
            // Case-insensitive, so a reported "Bluetooth" still marks the "bluetooth" row.
            boolean isCurrent = currentSource.equalsIgnoreCase(item.key);

            // Wi-Fi is the fallback: its mark shows whenever the current source is none of these
            // four keys, so any other source string, including one with no row, marks Wi-Fi.
            if (item.key.equals("wifi")) {
                boolean show = !currentSource.equalsIgnoreCase("bluetooth")
                        && !currentSource.equalsIgnoreCase("line-in")
                        && !currentSource.equalsIgnoreCase("line-in2")
                        && !currentSource.equalsIgnoreCase("secord_linein");
                holder.selectedMark.setVisibility(show ? View.VISIBLE : View.GONE);
            } else if (item.key.equals("line-in2")) {
                // The second line-in row is also marked when the device reports "secord_linein",
                // so either key checks it.
                isCurrent = currentSource.equalsIgnoreCase("secord_linein") || isCurrent;
                holder.selectedMark.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            } else {
                holder.selectedMark.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            ImageView selectedMark;
        }
    }

    /**
     * Holder for one row: key is the source string sent to the device, iconRes the drawable and
     * title the already-localized label.
     */
    class SourceItem {
        public String key;
        public int iconRes;
        public String title;

        public SourceItem(String key, int iconRes, String title) {
            this.key = key;
            this.iconRes = iconRes;
            this.title = title;
        }
    }

}
