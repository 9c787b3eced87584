/*
 * Shows live radio stations for one genre at a time, with a drop-down to switch genres, a search
 * button and a back button. initPageViews ends with loadGenres, which uses cached genres or
 * fetches them. showSources then selects the first genre, and selectSource requests its stations
 * for StationCallback, which fills the grid only if the response key still matches the selected
 * genre name. A tap either hands the station to AlarmMusicSelectActivity in alarm mode or starts
 * playback through PlaybackService, while a long press opens the options menu over the whole
 * station list. Whether the station is among the favorites decides which of that menu's add and
 * delete actions is enabled.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppConfig;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.iheartradio.IHeartStationAdapter;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.iheartradio.entities.IHeartStation;
import com.galsaza.model.iheartradio.data.RadioCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.combobox.CategoryPopup;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class IHeartRadioLiveFragment extends IHeartContentFragment {
    private Button backButton = null;

    private Button moreButton = null;

    private TextView titleText = null;

    private RelativeLayout pullDownLayout = null;

    private TextView typeText = null;

    private ImageView arrowImage = null;

    View foregroundView;

    /**
     * Index into sourceList and sourceNames of the genre whose stations are shown; it is set only
     * by selectSource, after a bounds check.
     */
    private int sourceIndex;

    private CategoryPopup sourcePopup = null;

    private RelativeLayout contentLayout = null;

    /**
     * Genre display names built from sourceList by extractNames; they fill the drop-down and the
     * label and are matched against StationCallback keys.
     */
    private List<String> sourceNames = null;

    private List<RadioCategory> sourceList = null;

    private List<IHeartStation> stationList = null;

    private IHeartStationAdapter stationAdapter = null;

    View headerView;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Views are inflated and wired only once; later calls return the kept rootView.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.frag_niheartradio_liveradio, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews() {
        headerView = rootView.findViewById(R.id.vheader);

        backButton = (Button) rootView.findViewById(R.id.vback);

        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        titleText.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Live_Radio").toUpperCase());

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setBackgroundResource(R.drawable.select_icon_menu_search);
        moreButton.setVisibility(View.VISIBLE);

        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.px20), 0, resources.getDimensionPixelSize(R.dimen.px20), 0);
        // Rows sit with no vertical gap, while columns are spaced by px20.
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.px20));

        pullDownLayout = (RelativeLayout) rootView.findViewById(R.id.pull_down);
        typeText = (TextView) rootView.findViewById(R.id.type);
        typeText.setTextColor(Color.WHITE);
        arrowImage = (ImageView) rootView.findViewById(R.id.iv_arrow);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout_content);
        foregroundView = rootView.findViewById(R.id.view_forground);
        // The foreground view starts hidden and is shown only while the genre drop-down is open.
        foregroundView.setVisibility(View.GONE);

        stationAdapter = new IHeartStationAdapter(this);
        // The adapter gets isAlarmMode here, before any station list arrives.
        stationAdapter.setAlarmMode(isAlarmMode);
        gridView.setAdapter(stationAdapter);

        // Loading starts from view setup, so genres are requested only when the view is first
        // built.
        loadGenres();
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IHeartRadioSearchFragment fragment = new IHeartRadioSearchFragment();
                switchFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // Both listeners are created once and reused on later calls.
        if (stationClickListener == null) {
            stationClickListener = new StationClickListener();
        }
        stationAdapter.setOnItemClickListener(stationClickListener);
        if (sourceClickListener == null) {
            sourceClickListener = new SourceClickListener();
        }
        stationAdapter.setOnItemLongClickListener(sourceClickListener);

        pullDownLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                int left = pullDownLayout.getLeft();
                int maxHeight = contentLayout.getHeight() * 5 / 6;
                int[] location = new int[2];
                pullDownLayout.getLocationOnScreen(location);
                int y = location[1];
                y += pullDownLayout.getHeight();

                if (v == pullDownLayout) {
                    if (sourcePopup == null) {
                        // The popup is as wide as the pull-down bar and five sixths as tall as the
                        // content area, e.g. a 600 px content area gives a 500 px popup; its size
                        // is fixed when it is first created.
                        sourcePopup = new CategoryPopup(getContext(), pullDownLayout.getWidth(), contentLayout.getHeight() * 5 / 6);
                        // Every dismissal, whether by choosing an item or by touching outside,
                        // restores the bar background, hides the foreground view and turns the
                        // arrow back.
                        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
                                foregroundView.setVisibility(View.GONE);
                                rotateArrow(false);
                            }
                        });
                        sourcePopup.setItems(sourceNames);
                        sourcePopup.setSelectedPosition(0);
                        sourcePopup.setItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Popup positions run one ahead of sourceList indexes, so position
                                // 3 selects genre 2; choosing the current genre only closes the
                                // popup, and an index outside sourceList is ignored.
                                int index = i - 1;
                                if (sourceIndex == index) {
                                    sourcePopup.setSelectedPosition(index);
                                    sourcePopup.dismiss();
                                } else if (index >= 0 && index < sourceList.size()) {
                                    selectSource(index);
                                    sourcePopup.setSelectedPosition(index);
                                    sourcePopup.dismiss();
                                }
                            }
                        });
                    }
                    // A tap toggles the popup: a hidden one is refilled with the current names and
                    // selection before showing, and a visible one is dismissed.
                    if (!sourcePopup.isShowing()) {
                        foregroundView.setVisibility(View.VISIBLE);
                        sourcePopup.setItems(sourceNames);
                        sourcePopup.setSelectedPosition(sourceIndex);
                        sourcePopup.showAsDropDown(pullDownLayout, 0, 0, 0);
                        pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
                        rotateArrow(true);
                    } else {
                        foregroundView.setVisibility(View.GONE);
                        sourcePopup.dismiss();
                    }
                }
            }
        });
    }

    private void rotateArrow(boolean expanding) {
        // Opening turns the arrow from 0 to 180 degrees and closing turns it from 180 to 360;
        // fillAfter keeps the end angle, so after closing the arrow is back at its resting
        // orientation. The pivot is the image centre and each turn lasts 100 ms.
        RotateAnimation animation = new RotateAnimation(expanding ? 0 : 180, expanding ? 180 : 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100L);
        animation.setFillAfter(true);
        arrowImage.startAnimation(animation);
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
    }

    private void selectStation(IHeartStation station) {
        // The station is converted to an IHeartLiveStation, and its level is copied onto the
        // KeyValueItem labelled iHeartRadio.
        AlbumInfo radioItem = IHeartLiveStation.fromStation(station);
        KeyValueItem keyValueItem = new KeyValueItem("iHeartRadio", radioItem);
        keyValueItem.setLevel(((IHeartLiveStation) radioItem).level);

        // The cast requires the host activity to be AlarmMusicSelectActivity; the only caller runs
        // this in alarm mode.
        AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity) getActivity();
        activity.onMusicItemSelected(keyValueItem);
    }

    StationClickListener stationClickListener = null;

    class StationClickListener implements BaseListAdapter.OnItemClickListener<IHeartStation> {
        @Override
        public void onItemClick(int index, List<IHeartStation> parent) {
            IHeartStation station = parent.get(index);

            if (station != null) {
                // In alarm mode a tap selects the station for the alarm instead of playing it.
                if (isAlarmMode) {
                    selectStation(station);
                } else {
                    // Tapping the station that is already playing just hides the loading dialog
                    // instead of restarting playback.
                    if (isCurrentlyPlaying(station.id)) {
                        showLoadingDialog(false);
                    } else {
                        // The header names the station, marks it as radio and points searchUrl at
                        // the live-station entry for station.id; quality and includeTracks are
                        // fixed values.
                        PlaylistHeader didlItem = new PlaylistHeader();
                        didlItem.listName = station.name;
                        didlItem.sourceName = "iHeartRadio";
                        didlItem.searchUrl = String.format("https://api2.iheart.com/api/v2/content/liveStations/%s", station.id);
                        didlItem.isRadio = true;
                        didlItem.quality = "0";
                        didlItem.includeTracks = false;

                        // A one-element list holding an empty AlbumInfo is played from index 0, so
                        // the station details reach PlaybackService through the header.
                        List<AlbumInfo> items = Arrays.asList(new AlbumInfo[]{new AlbumInfo()});
                        PlaybackService.play(didlItem, items, 0);
                        showLoadingDialog(true);
                    }
                }
            }
        }
    }

    SourceClickListener sourceClickListener = null;

    class SourceClickListener implements BaseListAdapter.OnItemLongClickListener<IHeartStation> {
        @Override
        public void onItemLongClick(int index, List<IHeartStation> parent) {
            // Every station in the grid is converted, so the options menu gets the full list, with
            // index marking the one that was pressed.
            List<AlbumInfo> items = new ArrayList<>();
            for (int i = 0; i < parent.size(); i++) {
                items.add(IHeartLiveStation.fromStation(parent.get(i)));
            }
            showSongList(items, index);
            // Option 9 is enabled unless AppConfig.refreshDisabled is set.
            setOption9Enabled(!AppConfig.refreshDisabled);

            IHeartStation station = parent.get(index);
            // Options are shown first from the cached favorites; refreshStationState then fetches
            // favorites and shows them again.
            updateStationState(station);
            refreshStationState(station);
            showOptions(contentLayout);
        }
    }

    // Delete is offered when the live station is already among the "LR" favorites, add otherwise.
    private void updateStationState(IHeartStation station) {
        // A missing or empty cache means nothing is favorited, so option 8 is turned off and
        // option 3 on.
        List<FavoriteItem> cache = IHeartRequests.getCachedFavorites(sourceId);
        if (cache == null || cache.size() == 0) {
            setOption8Enabled(false);
            setOption3Enabled(true);
        } else {
            boolean contained = false;
            for (int i = 0; i < cache.size(); i++) {
                FavoriteItem item = cache.get(i);
                // A match needs the station type to contain LIVE and the favorite type to contain
                // LR, both ignoring case, plus equal ids; e.g. a station of type live and a
                // favorite of type LR with the same id match.
                if (station.type.toUpperCase().contains("LIVE") && item.type.toUpperCase().contains("LR") && station.id.equals(item.id)) {
                    contained = true;
                    break;
                }
            }
            setOption8Enabled(contained);
            setOption3Enabled(!contained);
        }
    }

    private void refreshStationState(IHeartStation station) {
        // Requests up to 999 favorites from offset 0, and on success re-evaluates the options for
        // the same station and shows them again; a failure changes nothing.
        IHeartRequests.getFavoriteStations(sourceId, 999, 0, false, new IHeartRequests.ListCallback() {
            @Override
            public void onSuccess(List list, boolean b) {
                if (optionsPopup == null || optionsPopup.isShowing()) {
                    updateStationState(station);
                    showOptions(contentLayout);
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    @Override
    public void addToFavoritesIfAbsent() {
        // Nothing happens unless isActive() returns true.
        if (!isActive()) {
            return;
        }
        // The target comes from optionsPopup.songs at selectedPosition, the list built in
        // SourceClickListener; items that are not an IHeartLiveStation are ignored.
        AlbumInfo item = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (item != null && item instanceof IHeartLiveStation) {
            showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000L);
            IHeartLiveStation entry = (IHeartLiveStation) item;
            if (entry.station != null) {
                if (stationAddedCallback == null) {
                    stationAddedCallback = new StationAddedCallback();
                }
                IHeartRequests.addFavoriteLive(entry.station.id, stationAddedCallback);
            } else {
                // Without a station there is no id to send, so the progress dialog opened by
                // showLoadingToast is closed right away.
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    }

    @Override
    public void onOption8() {
        if (!isActive()) {
            return;
        }
        AlbumInfo item = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (item != null && item instanceof IHeartLiveStation) {
            showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000L);
            IHeartLiveStation entry = (IHeartLiveStation) item;
            if (entry.station != null) {
                if (deleteStationCallback == null) {
                    deleteStationCallback = new DeleteStationCallback();
                }
                // Deletion uses the LR type, the same tag updateStationState looks for in the
                // favorites cache.
                IHeartRequests.deleteFavorite("LR", entry.station.id, deleteStationCallback);
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    }

    private void loadGenres() {
        // Cached genres skip the request and go straight to showSources; only a null or empty
        // cache leads to a fetch.
        sourceList = IHeartRequests.getCachedLiveRadioGenres();
        if (sourceList == null || sourceList.size() == 0) {
            if (sourceListCallback == null) {
                sourceListCallback = new SourceListCallback();
            }
            IHeartRequests.getLiveRadioGenres(false, sourceListCallback);
        } else {
            showSources();
        }
    }

    SourceListCallback sourceListCallback = null;

    class SourceListCallback implements IHeartRequests.ListCallback<RadioCategory> {
        @Override
        public void onSuccess(List<RadioCategory> list, boolean noMoreData) {
            // An empty genre list hides the drop-down bar and shows the no-results view instead.
            if (list == null || list.size() == 0) {
                pullDownLayout.setVisibility(View.GONE);
                showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            } else {
                pullDownLayout.setVisibility(View.VISIBLE);
                showEmptyView(rootView, false, null);
                sourceList = list;
                showSources();
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
        }
    }

    private void showSources() {
        // Both callers reach this only with a non-empty sourceList; the label shows the first name
        // and selectSource(0) loads that genre's stations.
        sourceNames = extractNames(sourceList);
        typeText.setText(sourceNames.get(0));
        selectSource(0);
    }

    private List<String> extractNames(List<RadioCategory> items) {
        // Null or empty input yields null, and null entries are skipped, so the result can be
        // shorter than items.
        List<String> list = items == null || items.size() == 0 ? null : new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < items.size(); ++i) {
                RadioCategory item = items.get(i);
                if (item != null) {
                    list.add(item.name);
                }
            }
        }
        return list;
    }

    private void selectSource(int index) {
        // Empty sources or an out-of-range index leave the selection and the grid unchanged and
        // send no request.
        if (sourceList != null && sourceList.size() != 0 && index >= 0 && index < sourceList.size()) {
            sourceIndex = index;
            typeText.setText(sourceNames.get(sourceIndex));

            showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000L);
            if (stationCallback == null) {
                stationCallback = new StationCallback();
            }
            // Stations are requested by genre name, which StationCallback receives back as its
            // key.
            IHeartRequests.getLiveRadioByGenre(sourceList.get(index).name, true, stationCallback);
        }
    }

    StationCallback stationCallback = null;

    class StationCallback implements IHeartRequests.KeyedListCallback<IHeartStation, String> {
        @Override
        public void onSuccess(String key, List<IHeartStation> list, boolean noMoreData) {
            // A response for a genre other than the current one is dropped, so after a quick genre
            // switch an older reply cannot overwrite the grid.
            if (sourceNames.get(sourceIndex).equals(key)) {
                if (list == null || list.size() == 0) {
                    stationAdapter.setItems((List<IHeartStation>) null);
                    stationList = null;
                    showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                } else {
                    stationList = list;
                    stationAdapter.setItems(stationList);
                    showEmptyView(rootView, false, null);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }
        }

        @Override
        public void onFailure(String key, Throwable throwable) {
            // A failure for the current genre clears the grid, shows the no-results view, closes
            // the progress dialog and shows a failure toast; failures for other genres are
            // ignored.
            if (sourceNames.get(sourceIndex).equals(key)) {
                stationAdapter.setItems((List<IHeartStation>) null);
                stationList = null;
                showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

                String message = StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail");
                WAApplication.instance.showToast(getActivity(), true, message);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // When a fragment-hide event arrives, a grid redraw is posted through handler, so the
        // station items are re-rendered after this method returns.
        if (data instanceof FragmentEvent) {
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stationAdapter != null) {
                            stationAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
