/*
 * Shows a grid of recommended stations for the current source and lets the user play them, pick
 * one for an alarm, or add and remove favorites. The list is fetched when the activity is created
 * and nothing is loaded yet. The result then fills in subtitles: stations whose type contains "CR"
 * and have no subtitle first take a cached sublabel. Any still blank trigger a per-station
 * request, and each answer rewrites the subtitle and refreshes the adapter. A long press opens an
 * options popup whose add and delete options are set from cached favorites and set again after a
 * fresh favorites fetch.
 */
package com.galsaza.view.pagesmsccontent.iheartradio.browse;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.iheartradio.StationAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.iheartradio.entities.IHeartStation;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.iheartradio.IHeartContentFragment;

import app.core.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class IHeartForYouFragment extends IHeartContentFragment {
    /**
     * Current stations in grid order, replaced whole by a successful load. Grid click positions
     * index straight into this list, so it must stay in step with what the adapter was given.
     */
    private List<IHeartStation> items = new ArrayList<IHeartStation>();
    private StationAdapter adapter = null;
    private RelativeLayout container = null;

    /**
     * Created lazily on first use and then reused. These inner-class callbacks reach back into
     * this fragment's items and adapter.
     */
    ItemLoadCallback adapterCallback = null;
    ListLoadCallback listCallback = null;
    StationCheckCallback stationCallback = null;

    @Override
    protected boolean useBlurBackground() {
        return false;
    }

    @Override
    protected int getDefaultBgColor() {
        // As an ARGB color int, 0 is fully transparent.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is kept between view recreations, so inflation and listener binding run only
        // once. Later calls return the cached view with its grid and adapter already set up.
        if (contentView == null) {
            Log.i("IHEART_NEW", "NFragForYou  onCreateView... null");

            contentView = inflater.inflate(R.layout.frag_niheartradio_listview, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        container = (RelativeLayout)contentView.findViewById(R.id.container);

        gridView = (PTRGridView) contentView.findViewById(R.id.vgrid);
        adapter = new StationAdapter(this);
        // The adapter is given the alarm flag once, at creation.
        adapter.setAlarmMode(isAlarmMode);
        gridView.setAdapter(adapter);
        // Padding casts the float dimension down, while the horizontal spacing uses
        // getDimensionPixelSize, which rounds. The two can therefore differ by one pixel for the
        // same px20 value.
        gridView.setPadding((int) (resources.getDimension(R.dimen.px20)), 0, (int) (resources.getDimension(R.dimen.px20)), 0);

        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.px20));
    }

    @Override
    public void bindPageListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position is passed on unchanged and later used as an index into items.
                onItemSelected(i);
            }
        });

        // The long-press callback object outlives view recreation; only the adapter binding is
        // renewed.
        if(adapterCallback == null) {
            adapterCallback = new ItemLoadCallback();
        }
        adapter.setCallback(adapterCallback);
    }

    @Override
    public void finishPageSetup() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fetch happens only when nothing is loaded, so coming back to the fragment reuses the
        // earlier stations.
        if(items == null || items.size() == 0) {
            loadStations();
        }
    }

    private void loadStations() {
        // Both branches of ListLoadCallback close the progress display by calling
        // showProgressDialog with false.
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000L);

        if (listCallback == null) {
            listCallback = new ListLoadCallback();
        }

        // Asks for entries from offset 0 with a count of 50 for sourceId; the result arrives on
        // listCallback.
        IHeartRequests.getForYou(sourceId, 0, 50, true, listCallback);
    }

    class ListLoadCallback implements IHeartRequests.ListCallback<IHeartStation> {
        @Override
        public void onSuccess(List<IHeartStation> list, boolean reload) {
            // Passing null clears the adapter, but items keeps its earlier contents. The next
            // onActivityCreated therefore retries only if that list was already empty.
            if(list == null || list.size() == 0) {
                adapter.setItems(null);

                showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

                return;
            }
            items = list;

            showEmptyView(contentView, false, null);
            // Cached sublabels are applied before the adapter sees the list. Only stations still
            // without a subtitle afterwards get a request in fillArtwork.
            fillStationNames();
            adapter.setItems(items);
            fillArtwork();

            // The progress display is closed 300 ms after the items are handed to the adapter.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 300L);
        }

        @Override
        public void onFailure(Throwable error) {
            // A failed load leaves items unchanged, so an empty list stays empty and a later
            // onActivityCreated fetches again.
            String msg = StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail");
            WAApplication.instance.showToast(getActivity(), true, msg);
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    private void fillStationNames() {
        // Only stations whose type contains "CR" and whose subtitle is null or empty are changed,
        // and only when the cache holds a non-empty value. Example: for [live, CR with subtitle
        // "x", CR with blank subtitle], only the third can change.
        if(this.items == null || this.items.size() <= 0) return;

        IHeartStation station;
        for (int i = 0; i < this.items.size(); i++) {
            station = this.items.get(i);
            if (StringUtils.isEmpty(station.stationType) || !station.stationType.contains("CR")) continue;
            if(station.subtitle != null && station.subtitle.length() > 0) continue;

            String sublabel = IHeartRequests.getCachedArtistSublabel(station.id);
            if (!StringUtils.isEmpty(sublabel)) {
                station.subtitle = sublabel;
                // Writes back the same object that was already changed in place.
                this.items.set(i, station);
            }
        }
    }

    /**
     * Uses the same filter as fillStationNames and runs after it, so only stations with no cached
     * sublabel are requested. One shared StationCheckCallback handles every response, and each
     * answer is matched back by id.
     */
    private void fillArtwork() {
        if(this.items == null || this.items.size() <= 0) return;

        IHeartStation station;
        for (int i = 0; i < this.items.size(); i++) {
            station = this.items.get(i);
            if (StringUtils.isEmpty(station.stationType) || !station.stationType.contains("CR")) continue;
            if(station.subtitle != null && station.subtitle.length() > 0) continue;

            if (stationCallback == null) {
                stationCallback = new StationCheckCallback();
            }
            IHeartRequests.getArtistSublabel(station.id, false, stationCallback);
        }
    }

    /**
     * Stores the returned value as the subtitle of each station with a matching id whose
     * contentType contains ARTIST in any case. It then hands the whole list to the adapter again,
     * so every response causes a full setItems.
     */
    private void updateArtistImage(String id, String artwork) {
        if (items == null || items.size() == 0) return;
        IHeartStation station;
        for (int i = 0; i < items.size(); i++) {
            station = items.get(i);
            // Requires a non-null id and contentType on every station; the upper-casing makes
            // "artist" and "Artist" both match.
            if (station.id.equals(id) && station.contentType.toUpperCase().contains("ARTIST")) {
                station.subtitle = artwork;
                items.set(i, station);
            }
        }

        adapter.setItems(items);
    }

    private void openInAlarm(IHeartStation station) {
        // fromStation must return an IHeartLiveStation here, because its description becomes the
        // item label. The host activity must be an AlarmMusicSelectActivity for the cast below to
        // succeed.
        AlbumInfo info = IHeartLiveStation.fromStation(station);
        KeyValueItem item = new KeyValueItem("iHeartRadio", info);
        item.setLabel(((IHeartLiveStation)info).description);

        AlarmMusicSelectActivity it = (AlarmMusicSelectActivity)getActivity();
        it.onMusicItemSelected(item);
    }

    private void onItemSelected(int position) {
        // position comes from the grid click and must lie within items.
        IHeartStation station = items.get(position);

        if (isAlarmMode) {
            openInAlarm(station);
        }
        else {
            playStation(station);
        }
    }

    private void playStation(final IHeartStation station) {
        IHeartUserInfo info = AccountManager.getInstance().getUserInfo();
        // A "0" explicitContent gets the explicit-content dialog for any non-live station. This check
        // runs first, so it applies even if that station is already playing.
        if (info != null && info.explicitContent.equals("0") && (station.stationType == null || !station.stationType.toUpperCase().contains("LIVE"))) {
            showExplicitContentDialog();
        }
        else if (isCurrentlyPlaying(station.id)) {
            // Tapping the station that is already playing does not restart it; it only closes the
            // loading dialog.
            showLoadingDialog(false);
        }
        else if (station.contentType.toUpperCase().contains("LINK")) {
            if (handler != null) {
                // Nothing happens if handler is null. Otherwise the view intent starts only when
                // some activity can resolve it, so an unhandled link is silently ignored.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Uri uri = Uri.parse(station.link);
                        Log.i("IHEART_NEW", "link:  " + station.link);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                });
            }
        }
        else if (station.contentType.toUpperCase().contains("ARTIST")) {
            // Artist playback is keyed by the artist id with isRadio false. The live branch below
            // differs only in its request URL and isRadio true.
            org.teleal.cling.support.c.a.b.e.PlaylistHeader didl = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            didl.listName = station.name;
            didl.sourceName = "iHeartRadio";
            didl.searchUrl = String.format("https://api2.iheart.com/api/v1/radio/createStation/artistId/%s", station.id);
            didl.isRadio = false;
            didl.quality = "0";
            didl.includeTracks = false;

            // A single empty AlbumInfo with start index 0 is passed as the list; the station name
            // and id travel in the header.
            PlaybackService.play(didl, Arrays.asList(new AlbumInfo()), 0);
            showLoadingDialog(true);
        }
        else if (station.contentType.toUpperCase().contains("LIVE")) {
            org.teleal.cling.support.c.a.b.e.PlaylistHeader didl = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            didl.listName = station.name;
            didl.sourceName = "iHeartRadio";
            didl.searchUrl = String.format("https://api2.iheart.com/api/v2/content/liveStations/%s", station.id);
            didl.isRadio = true;
            didl.quality = "0";
            didl.includeTracks = false;

            PlaybackService.play(didl, Arrays.asList(new AlbumInfo()), 0);
            showLoadingDialog(true);
        }
    }

    @Override
    public void addToFavoritesIfAbsent() {
        // Acts on the popup's selected entry. Entries that are not IHeartLiveStation return before
        // any toast is shown, and an entry without its source station closes the progress display
        // at once.
        if (!isActive()) return;

        AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if(info == null || !(info instanceof IHeartLiveStation)) return;

        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000L);

        IHeartLiveStation station = (IHeartLiveStation)info;
        if (station.station != null) {
            addStation(station.station);
        }
        else {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    private void addStation(IHeartStation station) {
        // Live stations are added directly by id. Artist stations first resolve a radio station
        // id, whose result reaches AddStationCallback. Any other content type sends no request.
        if (stationAddedCallback == null) stationAddedCallback = new StationAddedCallback();

        if (station.contentType.toUpperCase().contains("LIVE")) {
            IHeartRequests.addFavoriteLive(station.id, stationAddedCallback);
        }
        else if (station.contentType.toUpperCase().contains("ARTIST")) {
            addArtistStation(station.id);
        }
    }

    private void addArtistStation(String artistId) {
        if (addStationCallback == null) addStationCallback = new AddStationCallback();
        IHeartRequests.getRadioStationId(artistId, null, null, addStationCallback);
    }

    @Override
    public void onOption8() {
        // Live stations are deleted with type "LR" and their own id. Artist stations use type "CR"
        // with the value getArtistIdByName returns for the station id. Other content types send no
        // request.
        if (!isActive()) return;
        final AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if(info == null || !(info instanceof IHeartLiveStation)) return;

        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000L);

        IHeartLiveStation station = (IHeartLiveStation)info;

        if (station.station != null) {
            IHeartStation stationObj = station.station;

            if (stationObj.contentType.toUpperCase().contains("LIVE")) {
                removeStation("LR", stationObj.id);
            }
            else if (stationObj.contentType.toUpperCase().contains("ARTIST")) {
                removeStation("CR", getArtistIdByName(stationObj.id));
            }
        }
        else {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    private void removeStation(String type, String id) {
        if (deleteStationCallback == null) deleteStationCallback = new DeleteStationCallback();
        IHeartRequests.deleteFavorite(type, id, deleteStationCallback);
    }

    /**
     * Converts the adapter's whole list to AlbumInfo entries, so the popup receives every entry
     * along with the pressed position.
     */
    class ItemLoadCallback implements BaseListAdapter.OnItemLongClickListener<IHeartStation> {
        @Override
        public void onItemLongClick(int position, List<IHeartStation> tr) {
            List<AlbumInfo> infos = new ArrayList<AlbumInfo>();

            for (int i = 0; i < tr.size(); i++) {
                AlbumInfo info = IHeartLiveStation.fromStation(tr.get(i));
                infos.add(info);
            }

            showSongList(infos, position);

            // Option 9 is disabled whenever AppConfig.hideOption9 is set.
            boolean canLike = !AppConfig.hideOption9;
            setOption9Enabled(canLike);

            IHeartStation station = tr.get(position);
            // The popup state is first set from cached favorites and the popup is shown right
            // away. refreshStations reapplies the state when its own fetch answers.
            updateAddedState(station);
            refreshStations(station);
            showOptions(container);
        }
    }

    // Enables delete or add depending on whether the station is already among the cached favorites.
    private void updateAddedState(IHeartStation station) {
        List<FavoriteItem> favorites = IHeartRequests.getCachedFavorites(sourceId);
        if (favorites == null || favorites.size() == 0) {
            setOption8Enabled(false);
            setOption3Enabled(true);

            return;
        }

        // Matching differs by kind. A live station matches a favorite whose type contains LR or DL
        // by id; an artist station matches an artist-seeded favorite by artistId. Example: a LIVE
        // station with id 12 matches a favorite of type "LR" with id 12, but not one of type "CR"
        // with id 12.
        boolean added = false;
        for (FavoriteItem item : favorites) {
            if (station.contentType.toUpperCase().contains("LIVE")
                    && (item.type.toUpperCase().contains("LR") || item.type.toUpperCase().contains("DL"))) {
                if (station.id.equals(item.id)) {
                    added = true;
                    break;
                }
            }
            else if (station.contentType.toUpperCase().contains("ARTIST") && item.seedType.toUpperCase().contains("ARTIST")) {
                if (station.id.equals(item.artistId)) {
                    added = true;
                    break;
                }
            }
        }

        // Exactly one of the two options is enabled: 8 when a match was found, 3 otherwise.
        setOption8Enabled(added);
        setOption3Enabled(!added);
    }

    private void refreshStations(final IHeartStation station) {
        // Fetches up to 999 favorites for sourceId and ignores the returned list. It then reruns
        // updateAddedState, which reads getCachedFavorites. On failure, the state from the earlier
        // cached check stays.
        IHeartRequests.getFavoriteStations(sourceId, 999, 0, false, new IHeartRequests.ListCallback() {
            @Override
            public void onSuccess(List list, boolean reload) {
                // Acts when there is no popup object or it is still showing, so a popup the user
                // already closed is not reopened.
                if (optionsPopup == null || optionsPopup.isShowing()) {
                    updateAddedState(station);
                    showOptions(container);
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent && ((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            // Posting to the handler runs notifyDataSetChanged on the handler's thread, whichever
            // thread delivered the event. The null check covers events that arrive before the view
            // was built.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Receives the sublabel lookups from fillArtwork. An empty answer or a failure leaves stations
     * unchanged, while a non-empty one updates the matching stations by id.
     */
    class StationCheckCallback implements IHeartRequests.KeyedValueCallback<String> {
        @Override
        public void onSuccess(String id, String tr, boolean reload) {
            if (!StringUtils.isEmpty(tr)) {
                updateArtistImage(id, tr);
            }
        }

        @Override
        public void onFailure(Throwable error, String id) {
        }

    }
}
