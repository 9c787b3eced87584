/*
 * Lists the sound options for one sound-spa lighting command and writes the chosen option back
 * into it. LightingUtils builds the options from the command's current index during initPageViews.
 * Tapping a row stores the row position as the command's new index, asks the SoundspaEditFragment
 * callback to refresh, and pops back. The back button pops without changing anything.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.SongItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingOption;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import app.core.ThemeColors;

import java.util.ArrayList;

public class SoundspaSongsFragment extends PresetPageFragment implements View.OnClickListener {
    private Resources resources;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private ListView listView;
    private SongItemAdapter adapter;
    ContainerActivity containerActivity;

    /**
     * Changed in place: the object passed to setLightingItem receives the new index, so the caller
     * that passed it sees the change when refresh runs.
     */
    LightingCommand lightingItem;
    private ArrayList<LightingOption> songs = new ArrayList<>();

    public void setLightingItem(LightingCommand lightingItem) {
        this.lightingItem = lightingItem;
    }

    /**
     * Optional. When it is null, a selection still updates the command, but nothing is refreshed.
     */
    SoundspaEditFragment callback;

    public void setCallback(SoundspaEditFragment callback) {
        this.callback = callback;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_creative_soundspa_songs, null);
        containerActivity = (ContainerActivity) getActivity();
        resources = WAApplication.instance.getResources();
        // setLightingItem must be called before the view is created, because initPageViews reads
        // it.
        initPageViews();
        bindPageListeners();
        initHeader();
        return rootView;
    }

    @Override
    public void initPageViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        initPageView(rootView);
        loadSongs();
        listView = (ListView) rootView.findViewById(R.id.vlist);
        adapter = new SongItemAdapter(containerActivity, songs);
        listView.setAdapter(adapter);
    }


    public void initHeader() {
        backButton.setOnClickListener(this);
        backButton.setBackground(null);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams)
                backButton.getLayoutParams();
        btnParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(btnParams);

        Drawable backBg = resources.getDrawable(R.drawable.select_icon_menu_back);
        backBg.setBounds(0, 0, backBg.getMinimumWidth(), backBg.getMinimumHeight());
        backButton.setCompoundDrawables(backBg, null, null, null);
        // Unlike the title, the back button carries a text label, Soundspa, colored by a selector
        // built from two theme colors.
        backButton.setText(resources.getString(R.string.Soundspa));
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        backButton.setTextColor(StringResources.createColorSelector(ThemeColors.accentHighlight, ThemeColors.accentMuted));

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(R.string.Sound);
        View header = rootView.findViewById(R.id.vheader);
        header.setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }


    private void loadSongs() {

        // The command's current index is passed to the builder. On the first call, from
        // initPageViews, the adapter is still null, so the notify call is skipped.
        ArrayList<LightingOption> items = LightingUtils.buildSongList(lightingItem.getIndex());
        songs.clear();
        songs.addAll(items);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindPageListeners() {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row position becomes the index, so the list order must match the index values.
            // The byte cast wraps positions above 127; for example, 130 becomes -126.
            lightingItem.setIndex((byte) position);
            if (callback != null) {
                // Refresh is called before the pop, so the edit page is already updated when it
                // shows again.
                callback.refresh();
            }
            FragmentUtils.popBackStack(containerActivity);
        });
    }

    @Override
    public void onClick(View v) {
        // Leaving through the back button keeps the command's index unchanged and calls no
        // refresh.
        if (v == backButton) {
            FragmentUtils.popBackStack(containerActivity);
        }
    }


}
