/*
 * Lists the stations of one genre. A tapped station is either played or, in alarm mode, handed to
 * the alarm music picker. The caller sets stations and genre before the view exists. initPageViews
 * builds the title from genre. onActivityCreated shows the given stations, or, when there are
 * none, shows the empty message and fetches stations for the first entry of genre.genres through
 * StationCallback. A row tap passes checkSubscription and then builds a PlaylistHeader whose
 * searchUrl points at that station's tracks. A separate adapter callback handles selection inside
 * a row and opens the song list and options.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.StationListAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.ArtistItem2;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class RhapsodyStationFragment extends RhapsodyBaseFragment
{
    View headerView;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    
    private StationListAdapter adapter;
    /**
     * Supplied by setStations or replaced by StationCallback results. The click listener indexes
     * it by position.
     */
    private List<ArtistItem2> stations = null;
    private ArtistInfo genre = null;
    
    /**
     * Set stations and genre before the view is created. The title is read from genre only in
     * initPageViews.
     */
    public void setStations(List<ArtistItem2> stations)
    {
        this.stations = stations;
    }
    
    public void setGenre(ArtistInfo genre)
    {
        this.genre = genre;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }
    
    @Override
    public void initPageViews()
    {
        headerView = contentView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        
        initPageView(contentView);
        ptrListView = (PTRListView) contentView.findViewById(R.id.vlist);
        
        adapter = new StationListAdapter(this);
        // The alarm mode flag is copied once, when the views are built.
        adapter.setAlarmMode(isAlarmMode);
        adapter.setSelectCallback(adapterCallback);
        ptrListView.setAdapter(adapter);
        ptrListView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        // The divider height is 2 raw pixels, not a dimension resource.
        ptrListView.getRefreshableView().setDividerHeight(2);

        // The title is set only if genre was supplied before the view was built. For example, a
        // genre named "Jazz" gives "Jazz " followed by the upper-cased stations label.
        if (genre != null)
        {
            titleView.setText(genre.name + " " + StringResources.getString(WAApplication.instance, 0, "napster_Stations").toUpperCase());
        }
    }
    
    @Override
    public void bindPageListeners()
    {
        // The base listeners are bound before this page's own.
        super.bindPageListeners();
        
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // If checkSubscription returns true, the tap goes no further.
                if (checkSubscription())
                {
                    return;
                }
                
                // Position 0 is ignored, and pos n maps to stations index n - 1.
                int position = pos - 1;
                if (position < 0)
                {
                    return;
                }
                
                if (position >= stations.size())
                {
                    return;
                }
                
                ArtistItem2 station = stations.get(position);

                PlaylistHeader item = new PlaylistHeader();
                item.listName = station.name + " Station";
                item.sourceName = "Rhapsody";
                // Example: station id "x" gives secureBaseUrl() + "/stations/x/tracks".
                item.searchUrl = String.format(RhapsodyApi.secureBaseUrl() + "/stations/%s/tracks", station.id);
                item.isRadio = false;
                
                if (isAlarmMode)
                {
                    selectForAlarm(item);
                }
                else
                {
                    // Playback starts at index 0 of a one-element list holding a blank AlbumInfo,
                    // with the header describing the station. The page then shows its loading
                    // state.
                    List<AlbumInfo> albums = Arrays.asList(new AlbumInfo());
                    PlaybackService.playItems(item, albums, 0, new Object[]{});
                    setLoading(true);
                }
            }
        });
        
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (v == backButton)
            {
                FragmentUtils.popBackStack(getHostActivity());
            }
            else if (v == moreButton)
            {
                RhapsodySearchFragment frag = new RhapsodySearchFragment();
                replaceFragment(getHostActivity(), R.id.vfrag, frag, true);
            }
        }
    };
    
    @Override
    public void finishPageSetup()
    {
        super.finishPageSetup();
        
        // updateRefreshModes has an empty body, so this adds nothing beyond the base setup.
        updateRefreshModes();
    }

    private void updateRefreshModes()
    {

    }
    
    /*
     * Station picked as alarm music
     */
    private void selectForAlarm(PlaylistHeader item)
    {
        // Only searchUrl and the list name are passed on to the alarm picker.
        PresetResource res = new PresetResource();
        res.searchUrl = item.searchUrl;
        KeyValueItem kv = new KeyValueItem("Rhapsody", res);
        kv.setLabel(item.listName);
        // The cast requires the host activity to be an AlarmMusicSelectActivity. Any other host
        // throws ClassCastException here.
        AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity) getHostActivity();
        activity.onMusicItemSelected(kv);
    }

    /*
     * restore fragment
     */
    @Override
    public void onActivityCreated(Bundle saveState)
    {
        super.onActivityCreated(saveState);
        
        // With no stations, the empty message shows at once. A fetch is sent only if genre has at
        // least one entry in genres; otherwise the message stays.
        if (stations == null || stations.size() == 0)
        {
            String text = StringResources.getString(WAApplication.instance, 0, "napster_No_stations_are_available_for_this_genre_");
            showEmptyView(contentView, true, text);
            
            if (genre != null && genre.genres != null && genre.genres.size() > 0)
            {
                if (callback == null)
                {
                    callback = new StationCallback();
                }
                RhapsodyApi.fetchStations(genre.genres.get(0).id, callback);
            }
        }
        else
        {
            showEmptyView(contentView, false, null);
            adapter.setItems(stations);
        }
    }
    
    /*
     * Station Select Callback
     */
    StationListAdapter.StationSelectCallback adapterCallback = new StationListAdapter.StationSelectCallback() {

        @Override
        public void onStationSelected(int index, List<ArtistItem2> stations)
        {
            // Every station is converted so the song list gets the whole list with index marking
            // the chosen one. The artist buttons and options then follow that station.
            if (stations == null || stations.size() == 0)
            {
                return;
            }
            
            List tracks = new ArrayList<>();
            for (ArtistItem2 station : stations)
            {
                tracks.add(RhapsodyItem.fromArtistItem(station));
            }
            showSongList(tracks, index);
            
            updateArtistButtons(stations.get(index));
            addArtist(stations.get(index));
            showOptions(contentView);
        }
    };

    /*
     * Station list fetch, retried up to three times
     */
    class StationCallback implements DataLoadCallback<ArtistItem2>
    {
        /**
         * Reset on success but not when retries stop, so after three failures in a row any later
         * failure is not retried.
         */
        private int failureCount = 0;

        @Override
        public void onResults(List<ArtistItem2> list)
        {
            failureCount = 0;
            // An empty successful result still replaces stations and clears the adapter, with the
            // empty message shown.
            if (list == null || list.size() == 0)
            {
                String text = StringResources.getString(WAApplication.instance, 0, "napster_No_stations_are_available_for_this_genre_");
                showEmptyView(contentView, true, text);
            }
            else
            {
                showEmptyView(contentView, false, null);
            }
            
            stations = list;
            adapter.setItems(stations);
        }

        @Override
        public void onFailure(Throwable error)
        {
            failureCount++;
            // Example: failures 1 and 2 each fetch again. The third stops, leaving the empty
            // message from onActivityCreated visible.
            if (failureCount < 3)
            {
                if (callback == null)
                {
                    callback = new StationCallback();
                }
                // genre.genres has at least one entry here, because the first fetch was only sent
                // when it did.
                RhapsodyApi.fetchStations(genre.genres.get(0).id, callback);
            }
        }
    }
    StationCallback callback = null;
    
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        if (data instanceof FragmentEvent)
        {
            FragmentEvent event = (FragmentEvent) data;
            FragmentEventType eventType = event.getType();
            if (eventType == FragmentEventType.TYPE_FRAGMENT_HIDE)
            {
                rhapsodyHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // On a hide event the station rows are redrawn on rhapsodyHandler.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

    }
}
