/*
 * Shows the stations stored under one fixed playlist folder as a list. From that list the user can
 * play a station or save it as a preset. onCreate creates the PlaylistDao and initPageViews looks
 * up the views. onActivityCreated then shows progress and calls reloadStations, which reads the
 * folder and installs a new StationAdapter. Each later fragment-hide event posts another reload
 * through the handler. A row tap plays the whole list from the tapped index, while the adapter's
 * station-selected callback stores the station in selectedStation and hands a ShareInfo to
 * savePreset.
 */
package com.galsaza.view.pagesmsccontent.tunein;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.PlaylistDao;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.adapter.StationAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.MediaUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.app.playlist.util.MetadataBuilder;
import org.teleal.cling.support.app.playlist.util.TextCodec;

public class MyStationFragment extends TuneInBaseFragment {
    Button backButton, moreButton;
    TextView titleView;
    ListView listView = null;
    TextView emptyLabel = null;
    /**
     * Despite its name this holds the PlaylistDao that reads stored stations. The list's own
     * adapter is the StationAdapter built in createStationAdapter.
     */
    PlaylistDao adapter = null;
    View headerView;
    Handler handler = new Handler();
    /**
     * Written by the adapter's station-selected callback immediately before playSelectedStation
     * reads it, so it is only meaningful during that call.
     */
    private AlbumInfo selectedStation = null;
    private Resources resources = null;

    public MyStationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the DAO exists before onActivityCreated calls reloadStations.
        this.adapter = new PlaylistDao();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_tunein_mystation;
    }

    @Override
    public void initPageViews() {
        this.resources = WAApplication.instance.getResources();
        this.headerView = this.pageContentView.findViewById(R.id.vheader);
        this.emptyLabel = (TextView) this.pageContentView.findViewById(R.id.id_lable_empty);
        this.listView = (ListView) this.pageContentView.findViewById(R.id.vlist);
        this.titleView = (TextView) this.pageContentView.findViewById(R.id.vtitle);
        this.backButton = (Button) this.pageContentView.findViewById(R.id.vback);
        this.moreButton = (Button) this.pageContentView.findViewById(R.id.vmore);
        this.moreButton.setVisibility(View.VISIBLE);
        this.initPageView(this.pageContentView);
        this.titleView.setText(StringResources.getString("tunein_My_Station").toUpperCase());

        this.emptyLabel.setText(StringResources.getString("tunein_No_stations"));
        // Stays hidden until the folder is read. createStationAdapter then decides whether it
        // shows.
        this.emptyLabel.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setProgressVisible(true);
        reloadStations();
    }

    @Override
    public void bindPageListeners() {
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TuneInSearchFragment tuneInSearchFragment = new TuneInSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tuneInSearchFragment, true);
                FragmentUtils.attachFragment(getActivity(), MyStationFragment.this);
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The items come from whichever adapter is currently on the list, so they match
                // what is displayed. This fragment adds no header rows to the list, so position
                // indexes the items directly.
                List<AlbumInfo> trackList = ((StationAdapter) MyStationFragment.this.listView.getAdapter()).getItems();
                String trackTitle = trackList.get(position).title;
                // The whole resolved list and the tapped index go to play, so playback starts at
                // the tapped station within the full set.
                List<AlbumInfo> viewTracks = MediaUtils.resolveMediaUrls(trackList);
                PlaylistHeader viewItem = new PlaylistHeader();
                viewItem.listName = trackTitle;
                viewItem.sourceName = "TuneIn";
                viewItem.searchUrl = "";
                viewItem.isRadio = true;
                PlaybackService.play(viewItem, viewTracks, position, new Object[0]);
                // Playback is started before the views switch, so showAlbum and hidePagerContent
                // run after play has been called.
                showAlbum();
                hidePagerContent();
            }
        });
    }

    private StationAdapter createStationAdapter() {
        // size() is called on the result without a null check, so this needs getTracksInFolder to
        // return a list, possibly empty.
        List<AlbumInfo> lstTrack = this.adapter.getTracksInFolder("@TuneInStation5_@_2_@_0Default");
        if (lstTrack.size() == 0) {
            // The text is set again on each reload as well as in initPageViews, and the empty
            // label's visibility follows the list size on every call.
            this.emptyLabel.setText(StringResources.getString("tunein_No_stations"));
            this.emptyLabel.setVisibility(View.VISIBLE);
        } else {
            this.emptyLabel.setVisibility(View.GONE);
        }

        StationAdapter adaptersong = new StationAdapter(this.getActivity());
        adaptersong.setItems(lstTrack);
        // The adapter is set on the list here, and reloadStations sets the same returned object
        // again.
        this.listView.setAdapter(adaptersong);

        adaptersong.setOnStationSelectedListener(new StationAdapter.OnStationSelectedListener() {
            @Override
            public void onStationSelected(int pos, List<AlbumInfo> items) {
                // Indexes the list that the adapter passes in, not the one read in
                // createStationAdapter.
                selectedStation = items.get(pos);
                playSelectedStation();
            }
        });

        return adaptersong;
    }

    private void playSelectedStation() {
        // trackInfo and selectedStation are the same object, so the creator, artist and sourceType
        // writes change the list item itself.
        AlbumInfo trackInfo = this.selectedStation;
        trackInfo.creator = "TuneIn";
        trackInfo.artist = trackInfo.creator;
        trackInfo.playUri = this.selectedStation.playUri;
        trackInfo.sourceType = "TuneIn";
        // Built after creator, artist and sourceType are overwritten, so the metadata carries
        // "TuneIn" in those fields.
        String metadata = MetadataBuilder.buildMetadata(trackInfo, true);
        ShareInfo info = new ShareInfo();
        info.activity = this.getActivity();
        info.anchorView = this.pageContentView;
        info.duration = 0L;
        info.subtitle = "";
        info.title = this.selectedStation.title;
        info.position = 0;
        info.count = 0;
        info.presetDetail = this.selectedStation.albumArtUri;
        info.extra = null;
        // Name and url are escaped with TextCodec, while title and presetDetail are passed raw.
        info.name = TextCodec.escape(this.selectedStation.title);
        info.source = "TuneIn";
        info.url = TextCodec.escape(this.selectedStation.playUri);
        info.metadata = metadata;
        info.enabled = true;
        // savePreset is inherited and not defined in this class.
        savePreset(info);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        if (AppFlags.lightMode) {
            emptyLabel.setTextColor(ThemeColors.pressedText);
        } else {
            emptyLabel.setTextColor(ThemeColors.pressedText);
        }
    }

    /**
     * Public, and called both from onActivityCreated and from posted hide events.
     */
    public void reloadStations() {
        // Null until initPageViews has run. A hide event that arrives before the view exists is
        // ignored.
        if (this.listView != null) {
            this.listView.setAdapter(this.createStationAdapter());
        }
    }

    @Override
    public void onDataRefresh() {
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            // The reload is posted through the handler rather than run inside the observer
            // callback.
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadStations();
                    }
                });
            }
        } else if (data instanceof SettingEvents.PlayerEvent) {
            // onDataRefresh is empty in this class, so player events cause no change here.
            onDataRefresh();
        }
    }
}
