/*
 * Shows a titled list of tracks split into up to three radio-button tabs, one for each category
 * that has tracks. setData must run first to choose the categories; createView then builds the
 * views and listeners, and onActivityCreated starts the first page load for tab 0. Each load asks
 * TidalApi for 50 items from the tab's path at an offset, and dataCallback appends the reply to
 * that tab's cached list and shows it. One loading flag plus requestTab allow a single request at
 * a time and send its reply to the tab that asked for it. Tapping a track either plays the whole
 * shown list or, in alarm mode, hands a preset back to the alarm picker.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse3;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalWhatsNewTracksFragment extends TidalRefreshFragment implements Observer {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. It carries the load timeout, the delayed dialog dismissal and every adapter or
     * tab-bar update.
     */
    private Handler handler = new Handler();
    /**
     * The tab that was selected when the last request went out. onSuccess routes the reply by this
     * value rather than by currentTab, because the user may switch tabs while the request is
     * running.
     */
    private int requestTab = 0;
    /**
     * Posted 20 seconds after each request is sent. It only hides the progress dialog and leaves
     * the loading flag as it is.
     */
    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };

    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null, radioTwo = null, radioThree = null;
    /**
     * The number of kept categories, which is also the number of tabs. initPageViews labels this
     * many radio buttons, up to three, and uses it to decide how much of the tab bar to show.
     */
    public int trackCount = 0;
    /**
     * Index of the selected tab, from 0 to 2. loadTracks reads it, so callers set it before they
     * start a load.
     */
    private int currentTab = 0;

    private TrackListAdapter3 trackAdapter = null;

    private String title = "";
    private String type = "";
    private List<TidalCategory> tabItems = null;
    private Resources resources = null;
    /**
     * True from the moment loadTracks sends a request until a reply, a failure or finishLoading
     * clears it. While it is set, loadTracks ignores every call.
     */
    private boolean loading = false;
    /**
     * For each tab, Offset holds the offset reported by the last non-empty reply. Count is the
     * running total of items received and is used as the offset of the next page. For example,
     * pages of 50 and then 20 leave a Count of 70.
     */
    private int tab0Offset = 0, tab0Count = 0;
    private int tab1Offset = 0, tab1Count = 0;
    private int tab2Offset = 0, tab2Count = 0;
    /**
     * These stay null until a tab's first non-empty reply. That first reply's list object becomes
     * the cache, and later pages are appended to it.
     */
    private List<MusicItem> tab0Tracks = null, tab1Tracks = null, tab2Tracks = null;
    private LinearLayout tabhostLayout;

    /**
     * Call this before the view is created, because initPageViews reads trackCount and tabItems.
     * Only categories with hasTracks are kept, and only when mType is "tracks"; any other type
     * leaves an empty list and a count of 0. A null or empty list leaves tabItems null and
     * trackCount unchanged.
     */
    public void setData(List<TidalCategory> item, String mTitle, String mType) {
        title = mTitle;
        type = mType;
        if (item != null && item.size() > 0) {
            int count = item.size();
            tabItems = new ArrayList<TidalCategory>();
            for (int i = 0; i < count; i++) {
                TidalCategory tabItem = item.get(i);
                if (type.equals("tracks")) {
                    if (tabItem.hasTracks) {
                        tabItems.add(tabItem);
                    }
                }
            }
            trackCount = tabItems.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The inflated view is kept across createView calls. If it is still attached to its old
        // parent it is removed first, because a view that already has a parent cannot be added to
        // a new container.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_whatsnew_listview_tracks, null);
        } else {
            if (pageContentView.getParent() != null) {
                ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
            }
        }
        // Order matters: initPageViews looks up the views and creates trackAdapter, and
        // bindPageListeners and finishPageSetup both use them.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The offset is tab0Count, which is 0 for a fresh fragment. If the fields have survived a
        // view rebuild, the request is for the page after the items already received.
        if (tabItems != null && tabItems.size() > 0) {
            loadTracks(tabItems.get(0).path, type, tab0Count);
        } else
            setEmptyLayoutShown(true);
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(pageContentView);
        tabhostLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
        tabhostLayout.setVisibility(View.VISIBLE);
        radioGroup = (RadioGroup) pageContentView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) pageContentView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) pageContentView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) pageContentView.findViewById(R.id.radio_three);

        // Each radio button gets the localized name of the category at the same index. Categories
        // after the third get no button.
        for (int i = 0; i < trackCount; i++) {
            String text = StringResources.localize(tabItems.get(i).name);
            if (i == 0)
                radioOne.setText(text);
            else if (i == 1) {
                String twoTxt = StringResources.localize(tabItems.get(i).name);
                radioTwo.setText(twoTxt);
            } else if (i == 2)
                radioThree.setText(text);
        }

        // With zero or one category the whole tab bar is hidden. With exactly two, only the third
        // button is hidden.
        if (trackCount <= 1)
            hideTabHost();
        else if (trackCount == 2)
            radioThree.setVisibility(View.GONE);

        initContentView(pageContentView);
        titleView.setText(title.toUpperCase());

        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);
        // The adapter must exist here, because bindPageListeners registers its track and more
        // listeners right after this method.
        trackAdapter = new TrackListAdapter3(getActivity(), -1);
        trackAdapter.setAlarmMode(isAlarmMode);
        trackAdapter.setShowMore(true);
        listView.setAdapter(trackAdapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pulling down does not reload anything. It only ends the refresh indicator and
                // tells the adapter that refreshing has stopped.
                if (pullToRefreshLayout != null) {
                    pullToRefreshLayout.refreshCompleted();
                }
                if (trackAdapter != null) {
                    trackAdapter.setRefreshing(false);
                }

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The indicator is closed at once. The next page of the selected tab is requested
                // with that tab's received count as the offset, and nothing happens if the
                // selected tab has no category.
                pullToRefreshLayout.loadmoreCompleted();
                if (tabItems == null || tabItems.size() <= currentTab)
                    return;

                if (currentTab == 0) {
                    loadTracks(tabItems.get(0).path, type, tab0Count);
                } else if (currentTab == 1) {
                    loadTracks(tabItems.get(1).path, type, tab1Count);
                } else if (currentTab == 2) {
                    loadTracks(tabItems.get(2).path, type, tab2Count);
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // currentTab is set before loadTracks because loadTracks reads it. A tab with no
                // cached tracks loads from offset 0; otherwise its cache is shown without a
                // request. If a load is already running, the loadTracks call is ignored and
                // onSuccess later catches up on the switch.
                if (checkedId == radioOne.getId()) {
                    currentTab = 0;
                    if (tab0Tracks == null || tab0Tracks.size() <= 0) {
                        loadTracks(tabItems.get(0).path, type, 0);
                    } else {
                        updateAdapter(tab0Tracks);
                    }
                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 1;
                    if (tab1Tracks == null || tab1Tracks.size() <= 0) {
                        loadTracks(tabItems.get(1).path, type, 0);
                    } else {
                        updateAdapter(tab1Tracks);
                    }
                } else if (checkedId == radioThree.getId()) {
                    currentTab = 2;
                    if (tab2Tracks == null || tab2Tracks.size() <= 0) {
                        loadTracks(tabItems.get(2).path, type, 0);
                    } else {
                        updateAdapter(tab2Tracks);
                    }
                }
                updateTabBackground(currentTab);
            }

        });
        trackAdapter.setOnTrackClickListener(new TrackListAdapter3.TrackClickListener() {

            @Override
            public void onTrackClick(int position) {
                List<MusicItem> tracks = trackAdapter.getTracks();
                if (tracks == null || tracks.size() <= 0)
                    return;

                // clicking the current track does not restart playback
                MusicItem curTrack = tracks.get(position);
                // In alarm mode the check is skipped, since the tap picks an alarm source rather
                // than starting playback.
                if (!isAlarmMode && isCurrentTrack(curTrack)) {
                    showLoading(false);
                    return;
                }

                // Every shown track is converted to an AlbumInfo, and tracks for which toAlbumInfo
                // returns null are left out of the queue.
                int count = tracks.size();
                List<AlbumInfo> items = new ArrayList<AlbumInfo>();
                for (int i = 0; i < count; i++) {
                    MusicItem item = tracks.get(i);
                    AlbumInfo trackItem = MusicItem.toAlbumInfo(item);
                    if (trackItem != null) {
                        items.add(trackItem);
                    }
                }

                // The URL records where the selected tab's list can be fetched: its path, an
                // offset equal to the tab's received count, and a page size of 50. For example,
                // tab 1 with 100 items loaded gives offset 100.
                int tabCount = currentTab == 1 ? tab1Count : (currentTab == 2 ? tab2Count : tab0Count);
                String requestUrl = TidalUrlBuilder.buildUrl("featured", tabItems.get(currentTab).path, type, tabCount, 50);

                // The header describes the queue. Its name is the page title, its source is a
                // fixed string, it has the search URL above, and it is not a radio stream.
                org.teleal.cling.support.c.a.b.e.PlaylistHeader dItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                dItem.listName = title;
                dItem.sourceName = "Tidal";
                dItem.searchUrl = requestUrl;
                dItem.isRadio = false;
                if (isAlarmMode) {
                    // For an alarm, the label is the track title followed by the localized suffix,
                    // and the header goes to addAlarmMusic instead of to playback.
                    dItem.listName = tracks.get(position).title + " - " + StringResources.getString("tidal_What_s_New");
                    addAlarmMusic(dItem, position);
                } else {
                    // An empty Object array is passed as the extra arguments, and
                    // showLoading(true) keeps the progress dialog up for three seconds after
                    // playback starts.
                    PlaybackService.play(dItem, items, position, new Object[]{});
                    showLoading(true);
                }
            }
        });
        trackAdapter.setOnTrackDataListener(new TrackListAdapter3.TrackDataListener() {

            @Override
            public void onMoreClick(int curIndex, List<MusicItem> items) {
                // Converts the list the adapter passed in the same way onTrackClick does, then
                // opens the option menu for curIndex over that list. Option 0 is disabled, and
                // options 4 to 6 are enabled after loadOptions runs.
                if (items == null || items.size() <= 0)
                    return;

                int count = items.size();
                List<AlbumInfo> result = new ArrayList<AlbumInfo>();
                for (int i = 0; i < count; i++) {
                    MusicItem item = items.get(i);
                    AlbumInfo trackItem = MusicItem.toAlbumInfo(item);
                    if (trackItem != null) {
                        result.add(trackItem);
                    }
                }
                showSongList(result, curIndex);
                setOption0Enabled(false);
                loadOptions();
                setOption5Enabled(true);
                setOption6Enabled(true);
                setOption4Enabled(true);
                showOptions(listView);
            }
        });
    }

    /**
     * startIndex is one-based. For example, tapping the third row (position 2) stores 3. The host
     * activity must be an AlarmMusicSelectActivity, or the cast below throws ClassCastException.
     */
    private void addAlarmMusic(org.teleal.cling.support.c.a.b.e.PlaylistHeader item, int position) {
        org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource();
        resource.searchUrl = item.searchUrl;
        resource.startIndex = position + 1;
        KeyValueItem keyValue = new KeyValueItem("Tidal", resource);
        keyValue.setLabel(item.listName);

        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(keyValue);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    /**
     * Created once by updateTabBackground, tinted with the accent color, and then moved between
     * the three buttons.
     */
    Drawable tabDrawable = null;

    private void applyTheme() {
        setTabTextColors();
        // Tab 0 is highlighted at first, to match the initial currentTab of 0.
        updateTabBackground(0);
        tabhostLayout.setBackgroundColor(ThemeColors.contentBackground);
        radioGroup.setBackgroundColor(ThemeColors.contentBackground);
    }

    private void setTabTextColors() {
        // Each button gets a color state list built from the same pair of inactive and active
        // colors.
        radioOne.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
    }

    /**
     * All three backgrounds are cleared and the shared drawable is then set on the selected
     * button, so at most one button shows it. An index outside 0 to 2 leaves no button
     * highlighted.
     */
    private void updateTabBackground(int index) {
        if (tabDrawable == null) {
            Drawable mDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            tabDrawable = StringResources.tintDrawable(mDrawable, ThemeColors.accentPrimary);
        }
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);
        if (tabDrawable != null) {
            if (index == 0) {
                radioOne.setBackground(tabDrawable);
            } else if (1 == index) {
                radioTwo.setBackground(tabDrawable);
            } else if (2 == index) {
                radioThree.setBackground(tabDrawable);
            }
        }
    }

    /**
     * id is the category path, and offset is the start index of the 50-item page. The call is
     * ignored while another load runs. Otherwise it records requestTab, shows the dialog and
     * restarts the 20-second timeout before deciding whether a request is needed.
     */
    private void loadTracks(String id, String typeStr, int offset) {
        if (!loading) {
            loading = true;
            requestTab = currentTab;
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
            handler.removeCallbacks(loadTimeout);
            handler.postDelayed(loadTimeout, 20000);
            setEmptyLayoutShown(false);
            if (currentTab == 0) {
                // When the recorded offset equals the running count and both are nonzero, no
                // request is sent, and finishLoading only closes the dialog and clears the flag.
                if (tab0Offset == tab0Count && tab0Count != 0) {
                    finishLoading();
                } else {
                    TidalApi.requestList("featured", id, typeStr, "320x320", offset, 50, dataCallback);
                }
            } else if (currentTab == 1) {
                if (tab1Offset == tab1Count && tab1Offset != 0) {
                    finishLoading();
                } else {
                    TidalApi.requestList("featured", id, typeStr, "320x320", offset, 50, dataCallback);
                }
            } else if (currentTab == 2) {
                if (tab2Offset == tab2Count && tab2Offset != 0) {
                    finishLoading();
                } else {
                    TidalApi.requestList("featured", id, typeStr, "320x320", offset, 50, dataCallback);
                }
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on the handler. That includes
     * the timeout and any adapter or tab-bar update still waiting. The cleanup itself is then
     * posted.
     */
    private void finishLoading() {
        if (handler == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            finishLoadMore();
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    loading = false;
                    finishLoadMore();
                }
            });
        }
    }

    /**
     * The tab's own cache list is handed to the adapter. Pages that are added to that list later
     * appear once notifyDataSetChanged runs again.
     */
    private void updateAdapter(final List<MusicItem> tracks) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trackAdapter.setTracks(tracks);
                    trackAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Posted rather than run directly, so it runs after initPageViews returns.
     */
    private void hideTabHost() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    tabhostLayout.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Returns false when there is no current device. Otherwise it needs playStatus, its albumInfo
     * and that albumInfo's title, artist and album to be non-null. A match needs all three fields
     * to be equal.
     */
    private boolean isCurrentTrack(MusicItem track) {
        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info != null) {
            PlayStatus status = info.playStatus;
            if (status.albumInfo.title.equals(track.title) &&
                    status.albumInfo.artist.equals(track.artist) &&
                    status.albumInfo.album.equals(track.album))
                return true;
        }
        return false;
    }

    /**
     * The host activity must be a MusicContentPagersActivity. The play view is always shown, and
     * with sync true a progress dialog is added and hidden again after 3 seconds.
     */
    private void showLoading(boolean sync) {
        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
        if (sync) {
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // When the fragment is hidden, the adapter's own list is posted back to it so the rows
        // redraw. An empty or null list is left as it is.
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                // refresh
                if (trackAdapter != null) {
                    List<MusicItem> tracks = trackAdapter.getTracks();
                    if (tracks != null && tracks.size() > 0) {
                        updateAdapter(tracks);
                    }
                }
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back pops the back stack. More adds a TidalSearchFragment into R.id.vfrag and then
            // passes this fragment to FragmentUtils.attachFragment.
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment fragment = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalWhatsNewTracksFragment.this);
            }
        }
    };

    /**
     * DATA LISTENER
     */
    TidalApi.TidalListCallback dataCallback = new TidalApi.TidalListCallback() {

        @Override
        public void onSuccess(String tag, final int offset, final List<MusicItem> items) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            finishLoadMore();
            if (handler != null) {
                if (requestTab == 0) {
                    if (items != null && items.size() > 0) {
                        setEmptyLayoutShown(false);
                        tab0Offset = offset;
                        tab0Count += items.size();
                        if (tab0Tracks == null)
                            tab0Tracks = items;
                        else
                            tab0Tracks.addAll(items);
                        updateAdapter(tab0Tracks);

                    } else {
                        if (tab0Tracks == null || tab0Tracks.size() <= 0)
                            setEmptyLayoutShown(true);
                    }
                } else if (requestTab == 1) {
                    if (items != null && items.size() > 0) {
                        setEmptyLayoutShown(false);
                        tab1Offset = offset;
                        tab1Count += items.size();
                        if (tab1Tracks == null)
                            tab1Tracks = items;
                        else
                            tab1Tracks.addAll(items);
                        updateAdapter(tab1Tracks);

                    } else {
                        if (tab1Tracks == null || tab1Tracks.size() <= 0)
                            setEmptyLayoutShown(true);
                    }
                } else if (requestTab == 2) {
                    if (items != null && items.size() > 0) {
                        setEmptyLayoutShown(false);
                        tab2Offset = offset;
                        tab2Count += items.size();
                        if (tab2Tracks == null)
                            tab2Tracks = items;
                        else
                            tab2Tracks.addAll(items);
                        updateAdapter(tab2Tracks);
                    } else {
                        if (tab2Tracks == null || tab2Tracks.size() <= 0)
                            setEmptyLayoutShown(true);
                    }
                }
                // If the user switched tabs during the request, the switch's own loadTracks call
                // was ignored. So here the newly selected tab is either loaded from offset 0 or
                // shown from its cache.
                if (requestTab != currentTab) {
                    List<MusicItem> shown = currentTab == 1 ? tab1Tracks : (currentTab == 2 ? tab2Tracks : tab0Tracks);
                    if (shown == null || shown.size() <= 0) {
                        loadTracks(tabItems.get(currentTab).path, type, 0);
                    } else {
                        setEmptyLayoutShown(false);
                        updateAdapter(shown);
                    }
                }
            }
        }

        @Override
        public void onFailure(Throwable error) {
            loading = false;
            finishLoadMore();
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        if (trackAdapter != null) {
                            if (trackAdapter.getTracks() != null && trackAdapter.getTracks().size() > 0)
                                setEmptyLayoutShown(false);
                            else
                                setEmptyLayoutShown(true);
                        }
                    }
                });
            }
        }

    };
}
