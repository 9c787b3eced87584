/*
 * Shows the catalog tracks given through setTracks and plays the one tapped. In alarm mode it
 * hands a preset to the alarm picker activity; otherwise it starts PlaybackService with the
 * artist's top-tracks search. The adapter reports loaded tracks through trackCallback, which shows
 * the song list and the option panel for the chosen track. A fragment-hide event refreshes the
 * adapter, and the scroll position is kept across pause and resume.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackLoader;
import com.wiimu.util.Logger;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class RhapsodyTrackListFragment extends RhapsodyBaseFragment {

    private RhapsodyTrackListAdapter trackAdapter = null;
    private ArtistItem artistInfo;

    private List<CatalogItem> tracks = null;

    /**
     * Needed for playback: item clicks do nothing while this is null.
     */
    public void setArtistInfo(ArtistItem artist) {
        artistInfo = artist;
    }

    public void setTracks(List<CatalogItem> tracks) {
        this.tracks = tracks;
    }


    /**
     * Called through the adapter with the loaded tracks and the index of the chosen one.
     * trackPosition must be a valid index into that list, since it is read with get after the
     * empty check.
     */
    RhapsodyTrackLoader.TrackLoadCallback trackCallback = new RhapsodyTrackLoader.TrackLoadCallback() {
        @Override
        public void onTracksLoaded(int trackPosition, List<CatalogItem> tracks) {
            if (tracks == null || tracks.size() == 0) {
                return;
            }

            // Build a list of Rhapsody items from the track entries
            List<RhapsodyItem> allTracks = new ArrayList<RhapsodyItem>();
            // Each CatalogItem becomes a RhapsodyItem in the same order, so trackPosition points
            // at the same track in both lists.
            for (CatalogItem track : tracks) {
                allTracks.add(RhapsodyItem.fromCatalogItem(track));
            }
            showSongList((List) allTracks, trackPosition);

            // The numbered options are switched on or off before showOptions displays them. The
            // chosen track also drives the favorite, follow and status updates in between.
            setOptionChecked(2, true);
            updateTrackFavoriteButtons(tracks.get(trackPosition));
            addTrackToFavorites(tracks.get(trackPosition));
            updateFollowButtons(tracks.get(trackPosition));
            queryTrackStatus(tracks.get(trackPosition));
            updatePlayNextOption();
            setOptionChecked(9, true);
            setOptionChecked(10, true);
            setOptionChecked(13, false);
            setOptionChecked(14, false);
            showOptions(contentView);
        }
    };


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.frag_rhapsody_listview,
                    null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        ptrListView = (PTRListView) contentView.findViewById(R.id.vlist);
        ColorDrawable divColor = new ColorDrawable(resources
                .getColor(R.color.percent_40_white));
        ptrListView.getRefreshableView().setDivider(divColor);
        ptrListView.getRefreshableView().setDividerHeight(2);
        initPageView(contentView);

        // The adapter exists only if a non-empty list was set before createView. isAlarmMode must
        // also be final by then, because it is copied into the adapter at this point.
        if (null != tracks && tracks.size() > 0) {
            trackAdapter = new RhapsodyTrackListAdapter(this);
            trackAdapter.setAlarmMode(isAlarmMode);
            trackAdapter.setTracks(tracks);
            trackAdapter.setCallback(trackCallback);
            ptrListView.setAdapter(trackAdapter);
        }
    }

    @Override
    public void bindPageListeners() {
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                // Clicks are ignored when no artist is set or when checkSubscription returns true.
                if (null != artistInfo && !checkSubscription()) {

                    // Position 0 is not a track, so the index is shifted by one. A tap at pos 3
                    // plays tracks.get(2), while pos 0 and positions past the end are ignored.
                    int index = pos - 1;
                    if (index >= 0 && index < tracks.size()) {

                        Logger.log("RHAPSODY", "pos: " + pos);
                        PlaylistHeader item = new PlaylistHeader();
                        item.listName = artistInfo.name;
                        item.sourceName = "Rhapsody";

                        int getAllTopTracks = 100;

                        // Builds baseUrl() followed by "/artists/<id>/tracks/top" with the apikey
                        // and limit=100 query parameters. Both playback paths use this URL.
                        item.searchUrl = String
                                .format(RhapsodyApi.baseUrl() + "/artists/%s/tracks/top?apikey=%s&limit=%s",
                                        artistInfo.id, "YOUR_RHAPSODY_API_KEY",
                                        getAllTopTracks, 0);

                        // In alarm mode, the host activity must be an AlarmMusicSelectActivity,
                        // because playTrack casts to it.
                        if (isAlarmMode) {

                            playTrack(item, index);

                        } else {
                            // One AlbumInfo per track keeps this list's length equal to
                            // tracks.size(), so index addresses the tapped track's slot.
                            List<AlbumInfo> tracks1 = new ArrayList<AlbumInfo>();
                            for (int i = 0; i < tracks.size(); i++) {
                                AlbumInfo hrTrackInfo = new AlbumInfo();
                                tracks1.add(hrTrackInfo);
                            }
                            PlaybackService.playItems(item, tracks1, index);
                            // Shows the loading state once the playback request has been handed to
                            // PlaybackService.
                            setLoading(true);
                        }
                    }
                }
            }
        });
    }

    private void playTrack(PlaylistHeader item, int pos) {

        PresetResource res = new PresetResource();
        res.searchUrl = item.searchUrl;
        // startIndex is one-based: list index 0 becomes 1, and index 4 becomes 5.
        int trackNumber = pos + 1;
        res.startIndex = trackNumber;
        KeyValueItem newitem = new KeyValueItem("Rhapsody", res);
        newitem.setLabel(item.listName);

        ((AlarmMusicSelectActivity) getActivity())
                .onMusicItemSelected(newitem);
    }

    @Override
    public void finishPageSetup() {
    }

    int savedFirstVisible = 0;
    int savedTopOffset = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Restores the row and pixel offset saved in onPause. On the first resume both are 0,
        // which is the top of the list.
        ptrListView.getRefreshableView().setSelectionFromTop(savedFirstVisible, savedTopOffset);
    }

    @Override
    public void onPause() {
        super.onPause();
        savedFirstVisible = ptrListView.getRefreshableView().getFirstVisiblePosition();
        View v = ptrListView.getRefreshableView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        savedTopOffset = (v == null) ? 0 : v.getTop();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                // The refresh is posted to rhapsodyHandler instead of running inline, and it is
                // skipped when no adapter was created.
                rhapsodyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
