package com.galsaza.adapter.rhapsody;

import android.view.View;
import android.widget.LinearLayout;

import com.galsaza.model.rhapsody.ArtistInfo;

import java.util.List;

/**
 * A genre's sub-genres as named cells. A length of -1 shows them all, another length that many (the page
 * shows the odd one out on a row of its own). A tap hands the position and the list to the listener.
 */
public class TagGridAdapter extends ItemAdapter<ArtistInfo> {

    public interface TagClickListener {
        void onTagClicked(int position, List<ArtistInfo> list);
    }

    private TagClickListener listener;

    public TagGridAdapter(List<ArtistInfo> tags, int length) {
        super(null);
        gridStyle = true;
        setItems(tags);
        if (length != -1) {
            setMaxCount(length);
        }
    }

    public void setTagClickListener(TagClickListener listener) {
        this.listener = listener;
    }

    @Override
    String title(ArtistInfo item) {
        return item.name;
    }

    @Override
    void bind(LinearLayout cell, final int position, ArtistInfo item) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTagClicked(position, items);
                }
            }
        });
    }
}
