/*
 * Holds one result list per tab and shows the one chosen by type; every setter, setType included,
 * rebuilds the rows through show. The rows mix the four entity types, so getTitle and getSubtitle
 * pick each field by the item's class.
 */
package com.galsaza.adapter.iheartradio;

import android.support.v4.app.Fragment;

import com.galsaza.model.iheartradio.entities.ArtistItem;
import com.galsaza.model.iheartradio.entities.LiveStation;
import com.galsaza.model.iheartradio.entities.TalkShowItem;
import com.galsaza.model.iheartradio.entities.TrackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The search results of one tab: type 1 stations, 2 artists, 3 songs, 4 podcasts. Each tab's
 * results are kept; the rows are those of the tab set with setType.
 */
public class ResultAdapter extends BaseListAdapter<Object> {
    /**
     * 1 stations, 2 artists, 3 tracks; any other value shows the talk shows.
     */
    private int type = 1;
    private List<LiveStation> stations;
    private List<ArtistItem> artists;
    private List<TrackItem> tracks;
    private List<TalkShowItem> talkShows;

    public ResultAdapter(Fragment page) {
    }

    public void setType(int type) {
        this.type = type;
        show();
    }

    public void setStations(List<LiveStation> list) {
        stations = list;
        show();
    }

    public void setArtists(List<ArtistItem> list) {
        artists = list;
        show();
    }

    public void setTracks(List<TrackItem> list) {
        tracks = list;
        show();
    }

    public void setTalkShows(List<TalkShowItem> list) {
        talkShows = list;
        show();
    }

    private void show() {
        List<?> list = type == 1 ? stations : type == 2 ? artists : type == 3 ? tracks : talkShows;
        // The tab's list is copied into a list of Object, so later changes to the given list do
        // not reach the rows. A tab still null gives no rows.
        setItems(list == null ? null : new ArrayList<Object>(list));
    }

    @Override
    protected String getTitle(Object item) {
        if (item instanceof LiveStation) return ((LiveStation) item).name;
        if (item instanceof ArtistItem) return ((ArtistItem) item).name;
        if (item instanceof TrackItem) return ((TrackItem) item).title;
        // Any item that is none of the first three types is cast as a TalkShowItem.
        return ((TalkShowItem) item).title;
    }

    @Override
    protected String getSubtitle(Object item) {
        if (item instanceof LiveStation) return ((LiveStation) item).description;
        if (item instanceof ArtistItem) return ((ArtistItem) item).description;
        if (item instanceof TrackItem) return ((TrackItem) item).description;
        return ((TalkShowItem) item).description;
    }
}
