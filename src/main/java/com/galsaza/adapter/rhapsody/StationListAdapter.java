package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.model.rhapsody.ArtistItem2;

import java.util.List;

/** Napster stations as rows: picture and name; the options button hands the position and the stations to the callback. */
public class StationListAdapter extends ItemAdapter<ArtistItem2> {

    public interface StationSelectCallback {
        void onStationSelected(int index, List<ArtistItem2> stations);
    }

    private StationSelectCallback callback;
    private boolean alarmMode;

    public StationListAdapter(Fragment fragment) {
        super(fragment);
    }

    public void setSelectCallback(StationSelectCallback callback) {
        this.callback = callback;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    @Override
    String title(ArtistItem2 item) {
        return item.name;
    }

    @Override
    String imageUrl(ArtistItem2 item) {
        return item.image.url.length() > 0 ? item.image.url : ArtistListAdapter.artistImage(item);
    }

    /** The options button shows unless an alarm's music is being picked. */
    @Override
    boolean hasOptions() {
        return !alarmMode;
    }

    @Override
    void onOptions(int position) {
        if (callback != null) {
            callback.onStationSelected(position, items);
        }
    }
}
