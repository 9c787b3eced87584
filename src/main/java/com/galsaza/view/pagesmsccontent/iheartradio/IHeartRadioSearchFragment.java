/*
 * Provides a search page for four kinds of content, one per tab: live stations, artists, songs and
 * podcasts, with searchType 0 to 3 choosing the tab. A query from the search dialog goes through
 * search(). It either redisplays the list already held for that tab and query, or asks
 * IHeartRequests for a first page of 50 results. The per-type callbacks store each page, record
 * the query it belongs to and hand the list to the shared ResultAdapter on the handler. Pulling up
 * at the end of the list fetches the next page, starting from the current list size. A tap plays
 * the item, picks it for an alarm or opens a podcast page, and a long press opens an options popup
 * whose favorite actions follow the cached favorites.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.iheartradio.ResultAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheartradio.entities.ArtistItem;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.iheartradio.entities.LiveStation;
import com.galsaza.model.iheartradio.items.Song;
import com.galsaza.model.iheartradio.entities.TalkShowItem;
import com.galsaza.model.iheartradio.entities.TrackItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;
import app.core.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * Keeps one result list and one query key per tab, so switching back to a tab under the same query
 * redisplays its results without a new request, while a changed query refetches.
 */
public class IHeartRadioSearchFragment extends IHeartContentFragment {
    View headerView;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private TextView searchHintView;

    /**
     * Tab row placed inside the list as its second header; every change here is mirrored onto
     * radioGroup and the reverse, so both rows always show the same tab.
     */
    private RadioGroup headerRadioGroup;
    private View tabsHeaderView;
    /**
     * Pinned copy of the tabs outside the list, shown only while the in-list tab row has scrolled
     * out of view.
     */
    private RadioGroup radioGroup;
    private View radioTabsView;
    private View searchHeaderView;
    private TextView searchKeyView;
    /**
     * Result lists per tab, set to null after a first page with no results; further pages are
     * appended in place with addAll onto the list received as the first page.
     */
    List<LiveStation> stations;
    List<ArtistItem> artists;
    List<TrackItem> tracks;
    List<TalkShowItem> talkShows;
    ResultAdapter adapter = null;
    /**
     * Page length for every search request; the next page's offset is the current list size, so
     * offsets step 0, 50, 100 while full pages keep coming.
     */
    private final int pageSize = 50;
    private int searchType = 0; // 0 station, 1 artist, 2 track, 3 TalkShow
    private SearchDialog searchDialog;
    /**
     * Last query handed to search(); paging requests reuse it and callbacks compare against it to
     * drop late pages of an older query.
     */
    private String currentQuery = "";
    /**
     * Query whose results the matching list currently holds; search() reuses the list only when
     * this equals the requested query, and a new dialog keyword resets all four so each tab
     * fetches again.
     */
    private String stationsQuery = "";
    private String artistsQuery = ""; 
    private String tracksQuery = ""; 
    private String talkShowsQuery = ""; 
    /**
     * Becomes true on the first search and gates showing the in-list tab row, so the tabs stay
     * hidden until there are results to switch between.
     */
    private boolean searchActive = false;

    public IHeartRadioSearchFragment() {}

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and sets up the page only on the first call and returns the same view
        // afterwards, so results, tabs and query survive the view being requested again;
        // initPageViews must run before bindPageListeners because the listeners are attached to
        // the views and dialog it creates.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_niheartradio_search, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }

    /**
     * Looks up the page views, labels the first four buttons of both tab rows alike, adds the
     * search header and the tab row to the list as its first two headers, and creates the adapter
     * and search dialog.
     */
    @Override
    public void initPageViews() {
        headerView = contentView.findViewById(R.id.vheader);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        // The more button is disabled and hidden, so this page offers no action in that slot.
        moreButton.setEnabled(false);
        moreButton.setVisibility(View.INVISIBLE);
        
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        titleView.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_IHEARTRADIO_SEARCH"));

        searchHintView = (TextView)contentView.findViewById(R.id.search_hint);
        searchHintView.setText(StringResources.getString("iheartradio_Search_for_stations__artists_"));
        listView = (PTRListView) contentView.findViewById(R.id.vlist);

        // The pinned tabs start GONE and only the scroll listener shows them, once the list has
        // scrolled past its two header rows.
        radioTabsView = contentView.findViewById(R.id.include_5_radiobutton);
        radioTabsView.setVisibility(View.GONE);
        radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        ((RadioButton) radioGroup.getChildAt(0)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Stations"));
        ((RadioButton) radioGroup.getChildAt(0)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) radioGroup.getChildAt(0)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) radioGroup.getChildAt(1)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Artists"));
        ((RadioButton) radioGroup.getChildAt(1)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) radioGroup.getChildAt(1)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) radioGroup.getChildAt(2)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Songs"));
        ((RadioButton) radioGroup.getChildAt(2)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) radioGroup.getChildAt(2)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) radioGroup.getChildAt(3)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Podcasts"));
        ((RadioButton) radioGroup.getChildAt(3)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) radioGroup.getChildAt(3)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        
        // Added as the list's first header; tapping it opens the search dialog, and after a search
        // it shows the query instead of the prompt.
        searchHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_search_header, null);
        searchKeyView = (TextView)searchHeaderView.findViewById(R.id.search_key);
        searchKeyView.setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Create_Artist_Radio_or_Search_for_Station"));
        listView.getRefreshableView().addHeaderView(searchHeaderView);
        
        // Added as the second header, which is why the scroll listener treats a first visible
        // position of 2 or more as the tabs having scrolled away.
        tabsHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab_radiogroup_5_radiobtns, null);
        headerRadioGroup = (RadioGroup)tabsHeaderView.findViewById(R.id.radiogroup);
        ((RadioButton) headerRadioGroup.getChildAt(0)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Stations"));
        ((RadioButton) headerRadioGroup.getChildAt(0)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) headerRadioGroup.getChildAt(0)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) headerRadioGroup.getChildAt(1)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Artists"));
        ((RadioButton) headerRadioGroup.getChildAt(1)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) headerRadioGroup.getChildAt(1)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) headerRadioGroup.getChildAt(2)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Songs"));
        ((RadioButton) headerRadioGroup.getChildAt(2)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) headerRadioGroup.getChildAt(2)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        ((RadioButton) headerRadioGroup.getChildAt(3)).setText(StringResources.getString(WAApplication.instance, 0, "iheartradio_Podcasts"));
        ((RadioButton) headerRadioGroup.getChildAt(3)).setTextColor(WAApplication.instance.getResources().getColorStateList(R.color.color_radiogroup_radiotext_iheartradio));
        ((RadioButton) headerRadioGroup.getChildAt(3)).setBackgroundResource(R.drawable.select_iheartradio_tabs_click_color);
        // INVISIBLE rather than GONE keeps the row's height in the list, so revealing it after the
        // first search does not shift the rows below.
        tabsHeaderView.setVisibility(View.INVISIBLE);
        listView.getRefreshableView().addHeaderView(tabsHeaderView);

        // The adapter takes the alarm-mode flag so its rows can follow the alarm selection flow.
        adapter = new ResultAdapter(this);
        adapter.setAlarmMode(isAlarmMode);
        listView.setAdapter(adapter);

        // The dialog must exist before bindPageListeners sets its listener.
        initSearchDialog();
    }
    
    private void initSearchDialog() {
        searchDialog = new SearchDialog(getActivity(), "iheartradio_search");
        searchDialog.setHint(StringResources.getString(WAApplication.instance, 0, "iheartradio_Create_Artist_Radio_or_Search_for_Station"));
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // Tapping the header row opens the search dialog anchored to that row.
        searchHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchDialog.show(v);
            }
        });

        searchDialog.setListener(new SearchDialog.Listener() {
            @Override
            public void onSearch(PopupEvent arg) {
                // Re-submitting the current query does nothing; a new keyword clears every tab's
                // query key so each tab refetches on its next visit, then searches the active tab.
                if (!currentQuery.equals(arg.keyword)) {
                    stationsQuery = "";
                    artistsQuery = "";
                    tracksQuery = "";
                    talkShowsQuery = "";
                    search(arg.keyword);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with the list scrolled so position 3 is first visible, both headers are
                // off screen, so the pinned tabs appear and the in-list row is hidden to avoid two
                // visible tab rows.
                if (firstVisibleItem >= 2) {
                    radioTabsView.setVisibility(View.VISIBLE);
                    tabsHeaderView.setVisibility(View.INVISIBLE);
                } else {
                    radioTabsView.setVisibility(View.GONE);
                    // Near the top the in-list row returns, but only after a search has run.
                    if (searchActive) {
                        tabsHeaderView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Loads the next page for the active tab with isMore true; with no list or an
                // empty one there is nothing to continue, so the refresh spinner is just closed.
                if (searchType == 0) {
                    if (stations == null || stations.size() == 0) {
                        completeRefresh();
                        return;
                    }

                    // Example: 50 stations loaded gives offset 50, so the request covers results
                    // 50 to 99 of the current query.
                    int index = stations.size();
                    // Shows the searching message with the query for up to 15000 ms; the
                    // callback's progress-dialog call ends it sooner.
                    showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Searching") + "'" + currentQuery + "'", true, 15000);
                    // Each callback is created lazily once and shared between first-page and
                    // next-page requests.
                    if (stationsCallback == null) {
                        stationsCallback = new StationCallback();
                    }
                    IHeartRequests.searchStations(currentQuery, index, pageSize, true, stationsCallback);
                } else if (searchType == 1) {
                    if (artists == null || artists.size() == 0) {
                        completeRefresh();
                        return;
                    }

                    int index = artists.size();
                    showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Searching") + "'" + currentQuery + "'", true, 15000);
                    if (artistsCallback == null) {
                        artistsCallback = new ArtistCallback();
                    }
                    IHeartRequests.searchArtists(currentQuery, index, pageSize, true, artistsCallback);
                } else if (searchType == 2) {
                    if (tracks == null || tracks.size() == 0) {
                        completeRefresh();
                        return;
                    }

                    int index = tracks.size();
                    showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Searching") + "'" + currentQuery + "'", true, 15000);
                    if (tracksCallback == null) {
                        tracksCallback = new TrackCallback();
                    }
                    IHeartRequests.searchSongs(currentQuery, index, pageSize, true, tracksCallback);
                } else if (searchType == 3) {
                    if (talkShows == null || talkShows.size() == 0) {
                        completeRefresh();
                        return;
                    }

                    int index = talkShows.size();
                    showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Searching") + "'" + currentQuery + "'", true, 15000);
                    if (talkShowsCallback == null) {
                        talkShowsCallback = new TalkShowCallback();
                    }
                    IHeartRequests.searchPodcasts(currentQuery, index, pageSize, true, talkShowsCallback);
                } else {
                    completeRefresh();
                }
            }
        });

        // Sets searchType from the checked button, checks the matching button in the in-list row,
        // then reruns the current query on the new tab, which either reuses that tab's list or
        // fetches it.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_one) {
                    // Checking an already checked button raises no further change, so the two
                    // rows' mirroring stops after one round.
                    searchType = 0;
                    ((RadioButton) headerRadioGroup.getChildAt(0)).setChecked(true);
                } else if (checkedId == R.id.radio_two) {
                    searchType = 1;
                    ((RadioButton) headerRadioGroup.getChildAt(1)).setChecked(true);
                } else if (checkedId == R.id.radio_three) {
                    searchType = 2;
                    ((RadioButton) headerRadioGroup.getChildAt(2)).setChecked(true);
                } else if (checkedId == R.id.radio_four) {
                    searchType = 3;
                    ((RadioButton) headerRadioGroup.getChildAt(3)).setChecked(true);
                }

                search(currentQuery);
            }
        });

        // Mirror of the pinned-row listener: the same mapping from button id to searchType and the
        // same rerun of the current query.
        headerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_one) {
                    searchType = 0;
                    ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
                } else if (checkedId == R.id.radio_two) {
                    searchType = 1;
                    ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
                } else if (checkedId == R.id.radio_three) {
                    searchType = 2;
                    ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
                } else if (checkedId == R.id.radio_four) {
                    searchType = 3;
                    ((RadioButton) radioGroup.getChildAt(3)).setChecked(true);
                }

                search(currentQuery);
            }
        });

        // A tap plays or selects the item and a long press opens the options popup; both receive
        // the adapter's current list and the tapped position.
        if (adapter != null) {
            adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, List donateItem) {
                    playItem(position, donateItem);
                }
            });
            adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(int position, List donateItem) {
                    onItemSelected(position, donateItem);
                }
            });
        }
    }

    /**
     * No extra setup is needed after views and listeners are in place.
     */
    @Override
    public void finishPageSetup() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses a showing search dialog so it is not left open while the fragment is paused.
        if (searchDialog != null) {
            if (searchDialog.isShowing()) {
                searchDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only pulling up from the list end triggers a refresh, which is the next-page load; the
        // pull-down handler does nothing.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setJustScrolling(false);
    }

    private void completeRefresh() {
        // Posts onRefreshComplete to the handler rather than calling it inline, so the spinner
        // closes after the current refresh callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Updates the header to show the query, then for the active tab either redisplays the held
     * list when that tab's query key equals the query, or requests the first page with isMore
     * false and leaves display to the callback.
     */
    private void search(String query) {
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Searching") + "'" + query + "'", true, 15000);
        // Setting searchActive here lets the scroll listener reveal the in-list tab row from now
        // on.
        searchActive = true;
        searchKeyView.setText(query);
        // The header text turns black to show it now holds a query, not the prompt.
        searchKeyView.setTextColor(resources.getColor(R.color.black));
        searchHintView.setVisibility(View.GONE);
        currentQuery = query;

        if (searchType == 0) {
            // Cached path: no request is sent, so the progress dialog is dismissed here instead of
            // in a callback.
            if (stationsQuery.equals(query)) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                // Adapter types run one above searchType: 1 stations, 2 artists, 3 songs, 4
                // podcasts.
                adapter.setType(1);
                if (stations != null && stations.size() != 0) {
                    adapter.setStations(stations);
                    showEmptyView(contentView, false, null);
                } else {
                    adapter.setStations(null);
                    // A held result that came back empty is stored as null, so the no-results
                    // message is shown again without another request.
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), query));
                }
            } else {
                if (stationsCallback == null) {
                    stationsCallback = new StationCallback();
                }
                // Offset 0 and isMore false make the callback replace the station list rather than
                // append to it.
                IHeartRequests.searchStations(query, 0, pageSize, false, stationsCallback);
            }
        } else if (searchType == 1) {
            if (artistsQuery.equals(query)) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                adapter.setType(2);
                if (artists != null && artists.size() != 0) {
                    adapter.setArtists(artists);
                    showEmptyView(contentView, false, null);
                } else {
                    adapter.setArtists(null);
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), query));
                }
            } else {
                if (artistsCallback == null) {
                    artistsCallback = new ArtistCallback();
                }
                IHeartRequests.searchArtists(query, 0, pageSize, false, artistsCallback);
            }
        } else if (searchType == 2) {
            if (tracksQuery.equals(query)) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                adapter.setType(3);
                if (tracks != null && tracks.size() != 0) {
                    adapter.setTracks(tracks);
                    showEmptyView(contentView, false, null);
                } else {
                    adapter.setTracks(null);
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), query));
                }
            } else {
                if (tracksCallback == null) {
                    tracksCallback = new TrackCallback();
                }
                IHeartRequests.searchSongs(query, 0, pageSize, false, tracksCallback);
            }
        } else if (searchType == 3) {
            if (talkShowsQuery.equals(query)) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                adapter.setType(4);
                if (talkShows != null && talkShows.size() != 0) {
                    adapter.setTalkShows(talkShows);
                    showEmptyView(contentView, false, null);
                 } else {
                    adapter.setTalkShows(null);
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), query));
                }
            } else {
                if (talkShowsCallback == null) {
                    talkShowsCallback = new TalkShowCallback();
                }
                IHeartRequests.searchPodcasts(query, 0, pageSize, false, talkShowsCallback);
            }
        } else {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    /**
     * Created on first use and kept for the fragment's lifetime.
     */
    StationCallback stationsCallback = null;

    /**
     * Receives station pages keyed by the query that produced them and applies them only while the
     * stations tab is active.
     */
    class StationCallback implements IHeartRequests.KeyedListCallback<LiveStation, String> {
        @Override
        public void onSuccess(String key, List<LiveStation> result, boolean isMore) {
            // The query key is recorded only when the result is applied. If the user has moved to
            // another tab by the time the response arrives, only the progress dialog is cleared and
            // the result is not applied to the list.
            if (searchType != 0) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return ; 
            }
            
            // A further page for a query other than the current one is dropped.
            if (isMore && !key.equals(currentQuery)) {
                return;
            }
            // From here on the station list belongs to this key, so search() can redisplay it
            // without a request.
            stationsQuery = key;

            // A next page is appended to the existing list, and an empty one leaves it unchanged;
            // the adapter still gets the same list so its rows refresh.
            if (isMore) {
                if (result != null && result.size() != 0) {
                    stations.addAll(result);
                }
            } else {
                // A first page replaces the list; a null or empty one sets it to null and shows
                // the no-results message with the query filled in.
                if (result != null && result.size() != 0) {
                    showEmptyView(contentView, false, null);
                    stations = result;
                } else {
                    stations = null;
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), key));
                }
            }
            
            // List updates run on the handler: close the pull spinner, switch the adapter to
            // stations, give it the list and dismiss the progress dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    adapter.setType(1);
                    adapter.setStations(stations);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String key, Throwable error) {
            // On failure the query key is left unchanged, so the same query on this tab sends a
            // new request rather than showing stale results.
            listView.onRefreshComplete();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    /**
     * Created on first use and kept for the fragment's lifetime.
     */
    ArtistCallback artistsCallback = null;

    /**
     * Receives artist pages and follows the same rules as the station callback, gated on
     * searchType 1.
     */
    class ArtistCallback implements IHeartRequests.KeyedListCallback<ArtistItem, String> {
        @Override
        public void onSuccess(String key, List<ArtistItem> result, boolean isMore) {
            if (searchType != 1) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return ;
            }
            
            if (isMore && !key.equals(currentQuery)) {
                return;
            }
            // Marks the artist list as holding this key's results for later tab switches.
            artistsQuery = key;

            // Example: 50 artists plus a next page of 20 gives 70, and the next pull-up asks from
            // offset 70.
            if (isMore) {
                if (result != null && result.size() != 0) {
                    artists.addAll(result);
                }
            } else {
                if (result != null && result.size() != 0) {
                    showEmptyView(contentView, false, null);
                    artists = result;
                } else {
                    artists = null;
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), key));
                }
            }
            
            // Shows the artists with adapter type 2 and clears the spinner and progress dialog on
            // the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    adapter.setType(2);
                    adapter.setArtists(artists);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String key, Throwable error) {
            listView.onRefreshComplete();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    /**
     * Created on first use and kept for the fragment's lifetime.
     */
    TrackCallback tracksCallback = null;

    /**
     * Receives song pages, gated on searchType 2, with the same append-or-replace rules.
     */
    class TrackCallback implements IHeartRequests.KeyedListCallback<TrackItem, String> {
        @Override
        public void onSuccess(String key, List<TrackItem> result, boolean isMore) {
            if (searchType != 2) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return ;
            }
            
            if (isMore && !key.equals(currentQuery)) {
                return;
            }
            // Marks the song list as holding this key's results.
            tracksQuery = key;

            if (isMore) {
                if (result != null && result.size() != 0) {
                    tracks.addAll(result);
                }
            } else {
                if (result != null && result.size() != 0) {
                    showEmptyView(contentView, false, null);
                    tracks = result;
                } else {
                    tracks = null;
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), key));
                }
            }
            
            // Shows the songs with adapter type 3 on the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    adapter.setType(3);
                    adapter.setTracks(tracks);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String key, Throwable error) {
            listView.onRefreshComplete();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    /**
     * Created on first use and kept for the fragment's lifetime.
     */
    TalkShowCallback talkShowsCallback = null;

    /**
     * Receives podcast pages, gated on searchType 3, with the same append-or-replace rules.
     */
    class TalkShowCallback implements IHeartRequests.KeyedListCallback<TalkShowItem, String> {
        @Override
        public void onSuccess(String key, List<TalkShowItem> result, boolean isMore) {
            if (searchType != 3) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return ;
            }
            
            if (isMore && !key.equals(currentQuery)) {
                return;
            }
            // Marks the podcast list as holding this key's results.
            talkShowsQuery = key;

            if (isMore) {
                if (result != null && result.size() != 0) {
                    talkShows.addAll(result);
                }
            } else {
                if (result != null && result.size() != 0) {
                    showEmptyView(contentView, false, null);
                    talkShows = result;
                } else {
                    talkShows = null;
                    showEmptyView(contentView, true, String.format(StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results_for______nCheck_your_spelling_or_try_another_Search"), key));
                }
            }
            
            // Shows the podcasts with adapter type 4 on the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    adapter.setType(4);
                    adapter.setTalkShows(talkShows);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(String key, Throwable error) {
            listView.onRefreshComplete();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    /**
     * Converts the visible results into playable album entries for the options popup, then sets
     * the favorite options from the cached favorites and refreshes them from a new favorites
     * request.
     */
    private void onItemSelected(int index, List items) {
        final List<AlbumInfo> t = new ArrayList<AlbumInfo>();
        // Each recognised item becomes an IHeartLiveStation in list order; items of any other
        // class are not added.
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof LiveStation) {
                t.add(IHeartLiveStation.from((LiveStation)item));
            } else if (item instanceof ArtistItem) {
                t.add(IHeartLiveStation.from((ArtistItem)item));
            } else if (item instanceof TrackItem) {
                t.add(IHeartLiveStation.from((TrackItem)item));
            } else if (item instanceof TalkShowItem) {
                t.add(IHeartLiveStation.from((TalkShowItem)item));
            }
        }
        // Hands the converted list and the long-pressed position to the popup, which later reads
        // them back as songs and selectedPosition.
        showSongList(t, index);
        
        // Option 9 is enabled unless the app config hides extra options.
        setOption9Enabled(!AppConfig.hideExtraOption);
        // Favorite state is first taken from the cache so the popup opens at once, then
        // loadFavorites updates it when fresh data arrives.
        ResultItem result = toResultItem(items.get(index));
        updateFavoriteState(result);
        loadFavorites(result);
        showOptions(contentView);
    }
    
    /**
     * Builds the key and kind used to match an item against favorites; returns null for a null
     * item or an item of an unrecognised class.
     */
    private ResultItem toResultItem(Object item) {
        ResultItem result = null;
        if (item != null) {
            result = new ResultItem();
            if (item instanceof LiveStation) {
                result.key = ((LiveStation)item).id;
                result.kind = "LIVE";
            } else if (item instanceof ArtistItem) {
                result.key = ((ArtistItem)item).id;
                result.kind = "ARTIST";
            } else if (item instanceof TrackItem) {
                // A song is keyed by its artist id, so it counts as a favorite when its artist's
                // station is one.
                result.key = ((TrackItem)item).artistId;
                result.kind = "TRACK";
            } else if (item instanceof TalkShowItem) {
                result.key = ((TalkShowItem)item).id;
                result.kind = "TALK_SHOW";
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Enables option 8 when the item matches a cached favorite and option 3 when it does not; with
     * no cached favorites the item counts as not favorite.
     */
    private void updateFavoriteState(ResultItem item) {
        boolean isFavorite = false;
        List<FavoriteItem> favorites = IHeartRequests.getCachedFavorites(sourceId);
        if (favorites == null || favorites.size() == 0) {
            setOption8Enabled(false);
            setOption3Enabled(true);
            return;
        }

        for (int j = 0; j < favorites.size(); j++) {
            FavoriteItem favorite = favorites.get(j);
            // Live items match favorites whose type contains LR or DL in any letter case,
            // comparing the station id with the favorite id.
            if (item.kind.equals("LIVE") && (favorite.type.toUpperCase().contains("LR") || favorite.type.toUpperCase().contains("DL"))) {
                if (item.key.equals(favorite.id)) { 
                    isFavorite = true;
                    break;
                }
            } else if (item.kind.equals("ARTIST") && favorite.seedType.toUpperCase().contains("ARTIST")) {
                if (item.key.equals(favorite.seedId)) {
                    isFavorite = true;
                    break;
                }
            } else if (item.kind.equals("TRACK") && favorite.seedType.toUpperCase().contains("ARTIST")) {
                if (item.key.equals(favorite.seedId)) {
                    isFavorite = true;
                    break;
                }
            } else if (item.kind.equals("TALK_SHOW") && favorite.type.contains("CT") && item.key.equals(favorite.showId)) {
                isFavorite = true;
                break;
            }
        }
        
        // The two options are always set opposite to each other.
        setOption8Enabled(isFavorite);
        setOption3Enabled(!isFavorite);
    }

    /**
     * Requests up to 999 favorites from offset 0 and, on success, reapplies the favorite state and
     * redraws the popup; a failure leaves the state from the cache.
     */
    private void loadFavorites(final ResultItem item) {
        IHeartRequests.getFavoriteStations(sourceId, 999, 0, false, new IHeartRequests.ListCallback() {
            @Override
            public void onSuccess(List result, boolean isMore) {
                // A popup that exists but has been dismissed is not reopened by this late
                // response.
                if (optionsPopup != null && !optionsPopup.isShowing()) {
                    return;
                }
                updateFavoriteState(item);
                showOptions(contentView);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }
    
    @Override
    public void addToFavoritesIfAbsent() {
        if (!isActive()) {
            return;
        }
        
        // Reads the entry at the popup's selected position, which onItemSelected filled from the
        // long-pressed list.
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof IHeartLiveStation)) {
            return;
        }
        
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000);
        IHeartLiveStation station = (IHeartLiveStation)album;
        // The add callbacks are created once and reused; artist and song share one, since both
        // resolve a station id from an artist id.
        if (station.liveStation != null) {
            if (stationAddedCallback == null) {
                stationAddedCallback = new StationAddedCallback();
            }
            IHeartRequests.addFavoriteLive(station.liveStation.id, stationAddedCallback);
        } else if (station.artist != null) {
            if (addStationCallback == null) {
                addStationCallback = new AddStationCallback();
            }
            IHeartRequests.getRadioStationId(station.artist.id, null, null, addStationCallback);
        } else if (station.track != null) {
            if (addStationCallback == null) {
                addStationCallback = new AddStationCallback();
            }
            IHeartRequests.getRadioStationId(station.track.artistId, null, null, addStationCallback);
        } else {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    @Override
    public void onOption8() {
        if (!isActive()) {
            return;
        }
        
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof IHeartLiveStation)) {
            return;
        }
        
        showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000);
        IHeartLiveStation station = (IHeartLiveStation)album;
        if (deleteStationCallback == null) {
            deleteStationCallback = new DeleteStationCallback();
        }
        if (station.liveStation != null) {
            IHeartRequests.deleteFavorite("LR", station.liveStation.id, deleteStationCallback);
        } else if (station.artist != null) {
            // The artist id is passed through getArtistIdByName before deletion; the same is done
            // for a song's artist id below.
            IHeartRequests.deleteFavorite("CR", getArtistIdByName(station.artist.id), deleteStationCallback);
        } else if (station.track != null) {
            IHeartRequests.deleteFavorite("CR", getArtistIdByName(station.track.artistId), deleteStationCallback);
        } else if (station.talkShow != null) {
            IHeartRequests.deleteFavorite("CT", station.talkShow.id, deleteStationCallback);
        }
    }

    /**
     * Wraps the station as an alarm music choice labelled with its name and hands it to the host,
     * which in alarm mode must be an AlarmMusicSelectActivity or the cast throws.
     */
    private void selectLiveStationForAlarm(LiveStation station) {
        AlbumInfo alarmAlbumInfo = IHeartLiveStation.from(station);
        KeyValueItem keyValueItem = new KeyValueItem("iHeartRadio", alarmAlbumInfo);
        keyValueItem.setLabel(((IHeartLiveStation)alarmAlbumInfo).name);
        ((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(keyValueItem);
    }

    /**
     * Same alarm hand-off as for a station, built from an artist.
     */
    private void selectArtistForAlarm(ArtistItem artist) {
        AlbumInfo alarmAlbumInfo = IHeartLiveStation.from(artist);
        KeyValueItem keyValueItem = new KeyValueItem("iHeartRadio", alarmAlbumInfo);
        keyValueItem.setLabel(((IHeartLiveStation)alarmAlbumInfo).name);
        ((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(keyValueItem);
    }

    /**
     * Same alarm hand-off, built from a song.
     */
    private void selectTrackForAlarm(TrackItem track) {
        AlbumInfo alarmAlbumInfo = IHeartLiveStation.from(track);
        KeyValueItem keyValueItem = new KeyValueItem("iHeartRadio", alarmAlbumInfo);
        keyValueItem.setLabel(((IHeartLiveStation)alarmAlbumInfo).name);
        ((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(keyValueItem);
    }

    /**
     * Starts playback of the tapped item on the active tab; in alarm mode stations, artists and
     * songs are handed to the alarm picker, and podcasts always open their detail page instead of
     * playing.
     */
    private void playItem(int index, List donateItems) {

        Object it = donateItems.get(index);
        IHeartUserInfo userInfo = AccountManager.getInstance().getUserInfo();
        // An account whose explicitContent is "0" may only start items from tab 0 here. Outside alarm
        // mode, every other tab shows the explicit-content dialog instead. In alarm mode, every
        // tab proceeds.
        if (!isAlarmMode && userInfo != null && userInfo.explicitContent.equals("0") && searchType != 0) {
            showExplicitContentDialog();
            return ;
        }

        Song song = null;
        String name = null, metaDataString = null;
        if (searchType == 0) {
            // An item that does not match the active tab's class is ignored, which guards against
            // a tap landing while the adapter still shows another tab's list.
            if (!(it instanceof LiveStation)) {
                return;
            }
            
            LiveStation station = (LiveStation)it;
            if (isAlarmMode) {
                selectLiveStationForAlarm(station);
                return;
            }
            
            name = station.name;
            // The metadata string is a content request address formatted with the station id, and
            // the player uses it as the playlist's search URL.
            metaDataString = String.format("https://api2.iheart.com/api/v2/content/liveStations/%s", station.id);
            // Tapping what is already playing only dismisses the loading dialog and does not
            // restart playback.
            if (isCurrentlyPlaying(station.id)) {
                showLoadingDialog(false);
                return ;
            }
        } else if (searchType == 1) {
            if (!(it instanceof ArtistItem)) {
                return;
            }
            
            ArtistItem artist = (ArtistItem)it;
            if (isAlarmMode) {
                selectArtistForAlarm(artist);
                return;
            }

            name = artist.name;
            // Artists build a create-station request keyed by the artist id.
            metaDataString = String.format("https://api2.iheart.com/api/v1/radio/createStation/artistId/%s", artist.id);
            if (isCurrentlyPlaying(artist.id)) {
                showLoadingDialog(false);
                return ;
            }
        } else if (searchType == 2) {
            if (!(it instanceof TrackItem)) {
                return;
            }
            TrackItem track = (TrackItem)it;
            if (isAlarmMode) {
                selectTrackForAlarm(track);
                return;
            }
            
            name = track.title;
            // Songs build a create-station request keyed by the track id, and the
            // currently-playing check uses the track id as well.
            metaDataString = String.format("https://api2.iheart.com/api/v1/radio/createStation/trackId/%s", track.trackId);
            if (isCurrentlyPlaying(track.trackId)) {
                showLoadingDialog(false);
                return ;
            }
        } else if (searchType == 3) {
            if (!(it instanceof TalkShowItem)) {
                return;
            }
            TalkShowItem item = (TalkShowItem)it;
            // The podcast's id, title and description go into a Song that the detail fragment
            // receives before it is switched in and added to the back stack.
            song = new Song();
            song.id = item.id;
            song.title = item.title;
            song.description = item.description;

            final PodcastDetailFragment parent = new PodcastDetailFragment();
            parent.setShow(song);
            switchFragment(getActivity(), R.id.vfrag, parent, true);
            return;
        }
        
        // Describes the playlist for the player: the item name, a fixed source name, the request
        // string and flags for non-radio, quality "0" and no track list.
        org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        didlItem.listName = name;
        didlItem.sourceName = "iHeartRadio";
        didlItem.searchUrl = metaDataString;
        didlItem.isRadio = false;
        didlItem.quality = "0";
        didlItem.includeTracks = false;

        // Plays from index 0 of a one-element list holding a newly constructed AlbumInfo, then
        // shows the loading dialog until playback reports back.
        PlaybackService.play(didlItem, Arrays.asList(new AlbumInfo[]{ new AlbumInfo() }), 0, new Object[0]);
        showLoadingDialog(true);
    }

    /**
     * Besides the base handling, a fragment-hide event posts a full adapter refresh, so rows
     * reflect any state changed while this page was covered.
     */
    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        if (arg instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent)arg;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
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
    }

    // Key and kind of a search result, matched against the cached favorites.
    class ResultItem {
        public String key;
        public String kind;
    }
}
