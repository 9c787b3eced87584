/*
 * Alternative local settings screen that builds a list from the list_setting string array. The
 * first entry opens the About page and the second opens the quality chooser, each replacing the
 * content of vcontent. onCreate sets the layout, runs initViews, initListeners and initData, and
 * then registers the activity with AppManager as an Observer. Player setting events delivered
 * through update lead to refreshSettings, and the back control asks AppManager to finish this
 * activity.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.api.ui.ViewStyler;
import com.galsaza.app.AppManager;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LocalSettingActivity_tibo extends FragmentActivity implements Observer {
    private RelativeLayout header;
    private ImageView backButton = null;
    private ListView listView;
    private String[] settings;
    private BaseAdapter adapter;

    /**
     * One map per settings entry, holding the label and an icon id, filled in initViews; the
     * adapter itself reads its labels from settings.
     */
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_local_settings_tibo);

        initViews();
        initListeners();
        initData();
        // Registered only after the views and adapter are built, so events that arrive through
        // update find them in place.
        AppManager.getInstance().registerObserver(this);
    }

    public void initViews() {
        backButton = (ImageView)findViewById(R.id.vback);

        // The array length sets both the number of maps built below and the adapter's row count,
        // so adding an entry to the array adds a row.
        settings = getResources().getStringArray(R.array.list_setting);
        header = (RelativeLayout)findViewById(R.id.vheader);
        int length = settings.length;

        listView = (ListView)findViewById(R.id.vlist);

        for (int i = 0; i < length; i++) {
            Map<String, Object>item = new HashMap<String, Object>();
            item.put("setting", settings[i]);
            item.put("image", R.drawable.icon_local_more_n);
            items.add(item);
        }
        adapter = createAdapter();

        listView.setAdapter(adapter);
    }

    public void initListeners() {
        // Looks up vback again instead of using backButton, and finishing goes through AppManager
        // instead of a direct finish call.
        this.findViewById(R.id.vback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppManager.getInstance().finishActivity(LocalSettingActivity_tibo.this);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows map to pages by index: 0 opens About, 1 opens quality choice, and any other
                // position does nothing. The order must match list_setting, whose entry 1 also
                // serves as the quality page title.
                if (position == 0) {
                    AboutFragment frag = new AboutFragment();
                    // replaceFragment swaps out the current content of vcontent, unlike the
                    // addFragment calls used by the other settings screen.
                    FragmentUtils.replaceFragment(LocalSettingActivity_tibo.this, R.id.vcontent, frag, true);
                }

                else if (position == 1) {
                    QualityChooseFragment frag = new QualityChooseFragment();
                    FragmentUtils.replaceFragment(LocalSettingActivity_tibo.this, R.id.vcontent, frag, true);
                }
            }
        });
    }

    private BaseAdapter createAdapter() {
        // Assigns the field as well as returning it, so the caller's assignment stores the same
        // instance.
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                // Reuses convertView when the list passes one and inflates item_setting_layout
                // only for new rows; the text and styling are applied on every call because a
                // reused row may have shown another position.
                if (convertView == null) {
                    view = LayoutInflater.from(LocalSettingActivity_tibo.this).inflate
                            (R.layout.item_setting_layout, null);
                }

                else {
                    view = convertView;
                }

                final TextView textView = (TextView) view.findViewById(R.id.item_setting_text);
                textView.setText(settings[position]);

                ViewStyler.applyStyle(view);
                ViewStyler.applyStyle(textView);

                // The cast requires the root of the item layout to be a ViewGroup.
                ViewGroup grp = (ViewGroup) view;
                ViewUtils.applyStyle(grp);
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself as the item, not the label or the map.
                return position;
            }

            @Override
            public int getCount() {
                return settings.length;
            }
        };
        return adapter;
    }

    public void initData() {
    }

    public  void refreshSettings () {
    }

    /**
     * Only PlayerEvent objects lead to a refresh; any other notification argument is ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof SettingEvents.PlayerEvent) {
            refreshSettings();
        }
    }
}
