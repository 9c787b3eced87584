package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.galsaza.app.WAApplication;
import com.skin.StringResources;

import java.util.Arrays;

/**
 * The four tiles of a Napster genre page (New releases, Featured, Popular, Stations), each with the picture
 * the page gives it; a tap hands the tile's position to the listener.
 */
public class FeaturedAdapter extends ItemAdapter<String> {

    public interface FeaturedClickListener {
        void onFeatureClicked(int position);
    }

    private final String[] images = new String[4];
    private FeaturedClickListener listener;

    public FeaturedAdapter(Fragment fragment) {
        super(fragment);
        gridStyle = true;
        setItems(Arrays.asList(StringResources.getString(WAApplication.instance, 0, "napster_New_Releases"),
                StringResources.getString(WAApplication.instance, 0, "napster_Featured"),
                StringResources.getString(WAApplication.instance, 0, "napster_Popular"),
                StringResources.getString(WAApplication.instance, 0, "napster_Stations")));
    }

    public void setFeaturedClickListener(FeaturedClickListener listener) {
        this.listener = listener;
    }

    public void setFeatureImage(int position, String url) {
        images[position] = url;
        notifyDataSetChanged();
    }

    @Override
    String title(String item) {
        return item;
    }

    @Override
    String imageUrl(String item) {
        String url = images[items.indexOf(item)];
        return url == null ? "" : url;
    }

    @Override
    void bind(LinearLayout cell, final int position, String item) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFeatureClicked(position);
                }
            }
        });
    }
}
