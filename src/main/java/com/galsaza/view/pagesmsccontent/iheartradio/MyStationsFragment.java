/*
 * Loads the account's favourite stations into the grid and acts on them. onActivityCreated calls
 * load when nothing is held yet. load stores the result in items and the adapter, and shows the
 * empty view on an empty or failed result. A tap builds a playlist header from the station's type
 * for PlaybackService. A long press wraps every favourite as an IHeartLiveStation and opens the
 * options with delete enabled; after onOption8 deletes, onStationDeleted runs load again.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.service.PlaybackService;
import com.pulltorefresh.library.view.PTRGridView;
import com.skin.StringResources;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "My Stations" tab of the iHeartRadio home: the account's favourite stations. A tap plays
 * one on the speaker (live stations by id, custom ones by their artist seed); a long press offers
 * to delete it from the favourites.
 */
public class MyStationsFragment extends IHeartContentFragment {

    /**
     * Null until a load succeeds; a held non-empty list skips the load when the activity is
     * created again.
     */
    private List<FavoriteItem> items = null;

    private final BaseListAdapter<FavoriteItem> adapter = new BaseListAdapter<FavoriteItem>() {
        @Override
        protected String getTitle(FavoriteItem item) {
            return item.name;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept, so the adapter and listeners are set only on the first
        // call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_niheartradio_listview, null);
            gridView = (PTRGridView) contentView.findViewById(R.id.vgrid);
            gridView.setAdapter(adapter);
            adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<FavoriteItem>() {
                @Override
                public void onItemClick(int position, List<FavoriteItem> list) {
                    play(list.get(position));
                }
            });
            adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener<FavoriteItem>() {
                @Override
                public void onItemLongClick(int position, List<FavoriteItem> list) {
                    // Every favourite becomes an IHeartLiveStation carrying id, type and name,
                    // because onOption8 reads stationType and stationId from the popup's list.
                    List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
                    for (FavoriteItem item : list) {
                        IHeartLiveStation station = new IHeartLiveStation();
                        station.stationId = item.id;
                        station.stationType = item.type;
                        station.name = item.name;
                        station.title = item.name;
                        infos.add(station);
                    }
                    showSongList(infos, position);
                    // Option 3 is turned off and option 8, the delete handled by onOption8, is
                    // turned on.
                    setOption3Enabled(false);
                    setOption8Enabled(true);
                    showOptions(contentView);
                }
            });
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (items == null || items.size() == 0) {
            load();
        }
    }

    private void load() {
        // The loading toast lasts at most 10000 ms unless a callback hides it earlier.
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000L);
        IHeartRequests.getFavoriteStations(sourceId, 999, 0, false, new IHeartRequests.ListCallback<FavoriteItem>() {
            @Override
            public void onSuccess(List<FavoriteItem> list, boolean hasNextPage) {
                items = list;
                adapter.setItems(list);
                // A null list counts as empty, so the no-results message shows.
                showEmptyView(contentView, list == null || list.size() == 0,
                        StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                showLoadingToast(null, false, 0);
            }

            @Override
            public void onFailure(Throwable error) {
                showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                showLoadingToast(null, false, 0);
            }
        });
    }

    private void play(FavoriteItem item) {
        // Upper-casing makes the match case-blind: a type of lr matches LR and plays as a live
        // station.
        String type = item.type.toUpperCase();
        PlaylistHeader didl = new PlaylistHeader();
        didl.listName = item.name;
        didl.sourceName = "iHeartRadio";
        // The checks use contains, so a type holding LR or DL anywhere is played as radio by
        // station id; CT is played by showId; anything else is played by its seedId.
        if (type.contains("LR") || type.contains("DL")) {
            didl.searchUrl = String.format("https://api2.iheart.com/api/v2/content/liveStations/%s", item.id);
            didl.isRadio = true;
        } else if (type.contains("CT")) {
            didl.searchUrl = String.format("https://api2.iheart.com/api/v1/talk/createStation/showId/%s/startEpisodeId/%s", item.showId, "");
            didl.isRadio = false;
        } else {
            didl.searchUrl = String.format("https://api2.iheart.com/api/v1/radio/createStation/artistId/%s", item.seedId);
            didl.isRadio = false;
        }
        // Only the header describes what plays; the track list is a single empty AlbumInfo and
        // includeTracks is false.
        didl.quality = "0";
        didl.includeTracks = false;
        PlaybackService.play(didl, Arrays.asList(new AlbumInfo()), 0);
        showLoadingDialog(true);
    }

    @Override
    public void onOption8() {
        if (!isActive()) {
            return;
        }
        // selectedPosition indexes the list given to showSongList on long press.
        AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
        // Only wrapped stations can be deleted; anything else returns without a request.
        if (!(info instanceof IHeartLiveStation)) {
            return;
        }
        IHeartLiveStation station = (IHeartLiveStation) info;
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000L);
        if (deleteStationCallback == null) {
            deleteStationCallback = new DeleteStationCallback();
        }
        IHeartRequests.deleteFavorite(station.stationType, station.stationId, deleteStationCallback);
    }

    @Override
    protected void onStationDeleted() {
        // The grid is reloaded from the server after a delete rather than edited locally.
        load();
    }
}
