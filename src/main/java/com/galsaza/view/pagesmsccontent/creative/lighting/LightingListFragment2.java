/*
 * Lists lighting items for a LightingCommand and writes the user's pick back into it. The caller
 * must pass in the model with setLightingModel before the view is built, because building the view
 * loads the items from the model's current position. Choosing a row stores that item's mode minus
 * one as the position, and tapping the empty view stores -1. After either change, the optional
 * SoundspaEditFragment is refreshed and the fragment pops itself off the back stack. The header's
 * back button pops without changing the model.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.LightingMainAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.lighting.LightingUtils;
import app.core.ThemeColors;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.ArrayList;

public class LightingListFragment2 extends PresetPageFragment implements View.OnClickListener
{
    /**
     * Cast from getActivity in createView; FragmentUtils uses it to pop the back stack.
     */
    ContainerActivity activity;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private RelativeLayout emptyView;
    private Resources resources;

    LightingMainAdapter adapter;
    /**
     * This one list instance is shared with the adapter, so refills made by loadLightingItems
     * reach it through notifyDataSetChanged.
     */
    private ArrayList<LightingItem> lightingItems = new ArrayList();
    private ListView listView;
    LightingCommand lightingModel;
    /**
     * Optional; when null, changes are stored in the model without any refresh call.
     */
    SoundspaEditFragment selectionListener;

    public void setLightingModel(LightingCommand model)
    {
        lightingModel = model;
    }

    public void setSelectionListener(SoundspaEditFragment value)
    {
        selectionListener = value;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
        mContainer = inflater.inflate(R.layout.frag_creative_lighting_list, null);
        activity = (ContainerActivity) getActivity();
        resources = WAApplication.instance.getResources();
        // The order matters: initPageViews assigns listView, adapter, backButton and titleView,
        // and the next two calls use all of them.
        initPageViews();
        bindPageListeners();
        initHeader();
        return mContainer;
    }

    @Override
    public void initPageViews()
    {
        backButton = ((Button) mContainer.findViewById(R.id.vback));
        titleView = ((TextView) mContainer.findViewById(R.id.vtitle));
        moreButton = ((Button) mContainer.findViewById(R.id.vmore));
        emptyView = ((RelativeLayout) mContainer.findViewById(R.id.rl_none_lighting_list));
        // The empty view is also a choice: onClick treats a tap on it as a selection of its own.
        emptyView.setOnClickListener(this);
        initPageView(mContainer);
        // Items are loaded before the adapter exists, so the null check in loadLightingItems skips
        // the notify this first time, and the adapter is then built over the already filled list.
        loadLightingItems();
        listView = ((ListView) mContainer.findViewById(R.id.vlist));
        adapter = new LightingMainAdapter(activity, lightingItems);
        listView.setAdapter(adapter);
    }

    public void initHeader()
    {
        backButton.setOnClickListener(this);
        // Removing the background leaves only the icon and text set below.
        backButton.setBackground(null);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        p.leftMargin = getResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(p);
        Drawable d = resources.getDrawable(R.drawable.select_icon_menu_back);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to its minimum size first.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        backButton.setCompoundDrawables(d, null, null, null);
        backButton.setText(resources.getString(R.string.Soundspa));
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        // The text color comes from a selector that StringResources builds from two ThemeColors
        // values.
        backButton.setTextColor(StringResources.getColorSelector(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        titleView.setText(R.string.lighting);
        mContainer.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    private void loadLightingItems()
    {
        // Contents are replaced in place rather than swapping the list reference, because the
        // adapter holds this same list.
        ArrayList<LightingItem> items = LightingUtils.copyItemsWithSelection(lightingModel.getPosition());
        lightingItems.clear();
        lightingItems.addAll(items);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void bindPageListeners()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                LightingItem item = adapter.getItem(position);
                // The stored position is the item's app master mode minus one, narrowed to a byte:
                // a row with mode 3 is stored as 2.
                lightingModel.setPosition((byte) (item.getAppMasterMode() - 1));
                if (selectionListener != null) {
                    selectionListener.refresh();
                }
                // The listener is refreshed before popping, so it sees the new position before
                // this fragment leaves.
                FragmentUtils.popBackStack(activity);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if (v == backButton) {
            FragmentUtils.popBackStack(activity);
        }else if(v==emptyView){
            // A tap on the empty view stores -1 in place of a row-derived position, then refreshes
            // and pops just like a row choice.
            lightingModel.setPosition((byte) -1);
            if (selectionListener != null) {
                selectionListener.refresh();
            }
            FragmentUtils.popBackStack(activity);
        }
    }
}
