package com.galsaza.adapter.rhapsody;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.skin.StringResources;

import java.util.Arrays;

/** The rows of the Napster home's slide menu (My Music, Featured); the selected one is highlighted. */
public class RhapsodySlideMenuAdapter extends ItemAdapter<String> {

    private String selected;

    public RhapsodySlideMenuAdapter() {
        super(null);
        setItems(Arrays.asList(StringResources.getString(WAApplication.instance, 0, "napster_My_Music"),
                StringResources.getString(WAApplication.instance, 0, "napster_Featured")));
    }

    public void setSelectedItem(String title) {
        selected = title;
        notifyDataSetChanged();
    }

    @Override
    String title(String item) {
        return item;
    }

    @Override
    void bind(LinearLayout cell, int position, String item) {
        TextView title = (TextView) ((LinearLayout) cell.getChildAt(1)).getChildAt(0);
        title.setTextColor(item.equals(selected) ? Color.YELLOW : Color.WHITE);
    }
}
