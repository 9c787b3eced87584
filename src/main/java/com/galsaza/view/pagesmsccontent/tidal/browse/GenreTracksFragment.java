/*
 * A browse page that lists the tracks of up to three genre categories, one category per radio tab,
 * all in one list view. setData filters the categories before the view exists, createView sets up
 * views, listeners and theme, and onActivityCreated starts the first load for tab one. loadTracks
 * asks TidalApi for pages of 50 items, and tracksCallback appends each reply to the cached list of
 * the tab that made the request, pushing it to the shared adapter only if that tab is still
 * selected. One loading flag lets only one request run at a time across all tabs, and a 20-second
 * timeout hides the progress dialog if no reply arrives. Tapping a track turns the adapter
 * contents into a playlist that is either played or handed to the alarm picker.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse;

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

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.BackNavigator;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GenreTracksFragment extends TidalRefreshFragment implements Observer {
    private Button backButton = null;
    private Button moreButton = null;

    private TextView titleView = null;

    private Handler handler = new Handler();
    /**
     * Posted with a 20-second delay by loadTracks, which removes any earlier copy first, so at
     * most one timeout is pending; it hides the progress dialog if no callback has done so.
     */
    private Runnable hideProgressTimeout = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };

    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    private LinearLayout tabHostLayout;
    /**
     * Number of categories kept by setData. It decides how many tabs get labels, whether the third
     * tab is shown (more than 2) and whether the tab bar is hidden (1 or fewer).
     */
    public int trackCount = 0;
    /**
     * Index 0..2 of the selected tab. It is also used to index tracks for the category path, so it
     * has to stay below tracks.size().
     */
    private int currentTab = 0;

    private TrackListAdapter3 adapter = null;
    private String title = "";
    private String type = "";

    /**
     * Filtered categories, where entry i backs tab i. Null when setData got null or empty data,
     * and the tab and load code checks for that.
     */
    private List<TidalCategory> tracks = null;

    private Resources resources = null;

    /**
     * Items cached per tab. Each stays null until that tab's first non-empty reply. That reply's
     * list becomes the cache itself, and later pages are added to it with addAll.
     */
    private List<MusicItem> tabOneItems = null;
    private List<MusicItem> tabTwoItems = null;
    private List<MusicItem> tabThreeItems = null;

    /**
     * True while any request is running. loadTracks returns early while it is set, so switching
     * tabs mid-load does not start a second request. loadingTab remembers which tab the running
     * request belongs to.
     */
    private boolean loading = false;
    private int loadingTab = 0;

    /**
     * For each tab, the offset field keeps the offset passed to the last successful onSuccess, and
     * the count field is the running total of items received. The count is also the offset for the
     * next page: after two full pages, tabOneCount is 100, so the next onLoadMore asks from 100.
     */
    private int tabOneOffset = 0;
    private int tabOneCount = 0;
    private int tabTwoOffset = 0;
    private int tabTwoCount = 0;
    private int tabThreeOffset = 0;
    private int tabThreeCount = 0;

    /**
     * Must run before the view is created, because initPageViews reads tracks and trackCount.
     * Only categories with hasTracks are kept, and only when type is "tracks". Any other type
     * leaves an empty list and trackCount 0. Null or empty data leaves tracks null and trackCount
     * unchanged.
     */
    public void setData(List<TidalCategory> data, String title, String type) {
        this.title = title;
        this.type = type;

        if (data != null && data.size() > 0) {
            int dataSize = data.size();
            tracks = new ArrayList<TidalCategory>();
            for (int i = 0; i < dataSize; i++) {
                TidalCategory category = data.get(i);

                if (this.type.equals("tracks")) {
                    if (category.hasTracks)
                        tracks.add(category);
                }
            }

            trackCount = tracks.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. A kept view that is still attached to
        // its old parent is detached first, because adding a view that already has a parent throws
        // IllegalStateException.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_genres_listview_tracks, null);
        } else {
            if (pageContentView.getParent() != null) ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
        }

        // Order matters: initPageViews looks up the views and creates the adapter, bindPageListeners
        // attaches listeners to them, and finishPageSetup styles the radio buttons.
        initPageViews();

        bindPageListeners();

        finishPageSetup();

        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tab one starts from tabOneCount, which is 0 the first time. If the view is recreated
        // after items have loaded, loading continues from the count, or loadTracks shows the cache
        // when offset and count already match.
        if (tracks != null && tracks.size() > 0) {
            String id = tracks.get(0).path;
            loadTracks(id, type, tabOneCount);
        } else {
            // With no kept categories there is nothing to request, so the empty message is shown
            // at once.
            setEmptyLayoutShown(true);
        }
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(pageContentView);

        tabHostLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(View.VISIBLE);

        radioGroup = (RadioGroup) this.pageContentView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) this.pageContentView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) this.pageContentView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) this.pageContentView.findViewById(R.id.radio_three);
        // The third tab exists only when there are three or more categories. The second tab stays
        // visible unless the whole tab bar is hidden below.
        radioThree.setVisibility(trackCount > 2 ? View.VISIBLE : View.GONE);

        // Labels only the first three categories. With four, the fourth gets no tab and can't be
        // reached.
        for (int i = 0; i < trackCount; i++) {
            String title = tracks.get(i).name;

            if (i == 0) {
                radioOne.setText(title);
            } else if (i == 1) {
                radioTwo.setText(title);
            } else if (i == 2) {
                radioThree.setText(title);
            }
        }

        // With one category or none there is nothing to switch between, so the tab bar is hidden.
        // hideTabHost posts the change, so it takes effect on a later pass of the main loop.
        if (trackCount <= 1) {
            hideTabHost();
        }

        initContentView(pageContentView);

        titleView.setText(title.toUpperCase());
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        // One adapter serves all three tabs, and refreshAdapter swaps in the selected tab's cached
        // list.
        adapter = new TrackListAdapter3(getActivity(), -1);

        adapter.setAlarmMode(isAlarmMode);
        adapter.setShowMoreButton(true);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Pull-down does not reload anything: it only ends the refresh indicator and clears the
        // adapter's refreshing flag.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                resetLoading();

                pullToRefreshLayout.refreshCompleted();

                if (adapter != null) {
                    adapter.setRefreshing(false);
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The load-more indicator is closed at once, and the progress dialog covers the
                // request. The selected tab then continues from its running count, so new items
                // are appended to what is cached.
                pullToRefreshLayout.loadmoreCompleted();

                if (tracks == null || tracks.isEmpty()) return;

                if (currentTab == 0) {
                    String id = tracks.get(0).path;
                    loadTracks(id, type, tabOneCount);
                } else if (currentTab == 1) {
                    String id = tracks.get(1).path;
                    loadTracks(id, type, tabTwoCount);
                } else if (currentTab == 2) {
                    String id = tracks.get(2).path;
                    loadTracks(id, type, tabThreeCount);
                }
            }
        });

        // Switching tabs shows that tab's cache if it has items. Otherwise it loads from offset 0.
        // If another request is running, loadTracks returns early, and tracksCallback starts this
        // tab once the running reply arrives.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioOne.getId()) {
                    currentTab = 0;

                    if (tabOneItems != null && tabOneItems.size() > 0) {
                        refreshAdapter(tabOneItems);
                    } else {
                        String id = tracks.get(0).path;
                        loadTracks(id, type, 0);
                    }

                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 1;

                    if (tabTwoItems != null && tabTwoItems.size() > 0) {
                        refreshAdapter(tabTwoItems);
                    } else {
                        String id = tracks.get(1).path;
                        loadTracks(id, type, 0);
                    }
                } else if (checkedId == radioThree.getId()) {
                    currentTab = 2;

                    if (tabThreeItems != null && tabThreeItems.size() > 0) {
                        refreshAdapter(tabThreeItems);
                    } else {
                        String id = tracks.get(2).path;
                        loadTracks(id, type, 0);
                    }
                }

                // Moves the highlight to the selected tab whichever branch ran, even if the load
                // was deferred.
                updateTabBackground(currentTab);
            }
        });

        adapter.setOnItemClickListener(new TrackListAdapter3.TrackClickListener() {
            @Override
            public void onItemClick(int position) {
                // The whole list the adapter currently shows becomes the playlist. Items for which
                // toAlbumInfo returns null are left out.
                List<MusicItem> musicItems = adapter.getData();

                if (musicItems != null && musicItems.size() > 0) {
                    int itemCount = musicItems.size();
                    List<AlbumInfo> playlist = new ArrayList<>();
                    for (int i = 0; i < itemCount; i++) {
                        MusicItem musicItem = musicItems.get(i);
                        AlbumInfo aInfo = MusicItem.toAlbumInfo(musicItem);

                        if (aInfo != null) {
                            playlist.add(aInfo);
                        }
                    }

                    // The URL covers the range that is now loaded: offset 0 and itemCount items of
                    // the selected tab's category.
                    String trackId = tracks.get(currentTab).path;
                    String url = TidalUrlBuilder.buildUrl("genres", trackId, type, 0, itemCount);

                    PlaylistHeader didl = new PlaylistHeader();
                    didl.listName = title;
                    didl.sourceName = "Tidal";
                    didl.searchUrl = url;
                    didl.isRadio = false;

                    // In alarm mode the hosting activity must be an AlarmMusicSelectActivity.
                    // Otherwise it must be a MusicContentPagersActivity, whose play view is opened
                    // after playback starts.
                    if (isAlarmMode) {
                        addTrackToAlarm(didl, position);
                    } else {
                        PlaybackService.playList(didl, playlist, position, new Object[0]);
                        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
                    }
                }
            }
        });

        // The row's list is converted the same way as on item click, then the options sheet opens
        // for that row with option 0 turned off, options 6 and 7 turned on, and restricted mode
        // set.
        adapter.setOnMoreClickListener(new TrackListAdapter3.TrackDataListener() {
            @Override
            public void onMoreClick(int position, List<MusicItem> list) {
                if (list != null && list.size() > 0) {
                    int itemCount = list.size();
                    List<AlbumInfo> playlist = new ArrayList<>();
                    for (int i = 0; i < itemCount; i++) {
                        MusicItem musicItem = list.get(i);
                        AlbumInfo aInfo = MusicItem.toAlbumInfo(musicItem);

                        if (aInfo != null) {
                            playlist.add(aInfo);
                        }
                    }

                    showSongList(playlist, position);

                    setOption0Enabled(false);
                    refreshOption3();
                    setRestricted(true);

                    setOption6Enabled(true);
                    setOption7Enabled(true);

                    showOptions(listView);
                }
            }
        });
    }

    /**
     * Wraps the page's search URL in a PresetResource keyed "Tidal", labeled with the page title.
     * startIndex is one-based, so the third row (position 2) gives startIndex 3.
     */
    private void addTrackToAlarm(PlaylistHeader didl, int position) {
        PresetResource didlResource = new PresetResource();
        didlResource.searchUrl = didl.searchUrl;
        didlResource.startIndex = position + 1;
        KeyValueItem item = new KeyValueItem("Tidal", didlResource);
        item.setLabel(didl.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(item);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    /**
     * Runs after the views exist, from finishPageSetup. The first highlight goes on tab one, which
     * matches the default currentTab of 0.
     */
    private void applyTheme() {
        tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
        radioGroup.setBackgroundColor(ThemeColors.contentBackground);

        setTabTextColors();

        updateTabBackground(0);
    }

    private void setTabTextColors() {
        radioOne.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
    }

    /**
     * Built once, then tinted with the accent colour. The same instance is moved to whichever tab
     * is selected.
     */
    Drawable selectorDrawable = null;

    private void updateTabBackground(int index) {
        if (selectorDrawable == null) {
            selectorDrawable = StringResources.wrapDrawable(
                    WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            selectorDrawable = StringResources.tintDrawable(selectorDrawable, ThemeColors.accentPrimary);
        }

        // All three tabs are cleared first so that only one stays highlighted. An index outside
        // 0..2 leaves none highlighted.
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if (selectorDrawable != null) {

            if (index == 0) {
                radioOne.setBackground(selectorDrawable);
            } else if (1 == index) {
                radioTwo.setBackground(selectorDrawable);
            } else if (2 == index) {
                radioThree.setBackground(selectorDrawable);
            }
        }
    }

    private void resetLoading() {
    }

    private void hideTabHost() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tabHostLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Starts one page request: image size "320x320", page size 50, from the given offset.
     * loadingTab records currentTab at request time so the callback can file the results under the
     * right tab.
     */
    private void loadTracks(String categoryId, String type, int offset) {
        if (loading) return;

        resetLoading();

        loading = true;
        loadingTab = currentTab;
        WAApplication.instance.showProgressDialog(this.getActivity(), true, StringResources.getString("tidal_Loading____"));

        // Restarts the 20-second timeout so it counts from this request and not from an earlier
        // one.
        handler.removeCallbacks(hideProgressTimeout);
        handler.postDelayed(hideProgressTimeout, 20000);

        setEmptyLayoutShown(false);

        // When the reported total equals the loaded count, everything is already there
        if (currentTab == 0) {
            if (tabOneOffset == tabOneCount && tabOneOffset != 0) {
                showCachedTracks();
            } else {
                TidalApi.loadCategoryItems("genres", categoryId, type, "320x320", offset, 50, tracksCallback);
            }
        } else if (currentTab == 1) {
            if (tabTwoOffset == tabTwoCount && tabTwoOffset != 0) {
                showCachedTracks();
            } else {
                TidalApi.loadCategoryItems("genres", categoryId, type, "320x320", offset, 50, tracksCallback);
            }
        } else if (currentTab == 2) {
            if (tabThreeOffset == tabThreeCount && tabThreeOffset != 0) {
                showCachedTracks();
            } else {
                TidalApi.loadCategoryItems("genres", categoryId, type, "320x320", offset, 50, tracksCallback);
            }
        }
    }

    /**
     * Used when no request is sent. On the handler path it clears loading, ends load-more and
     * hides the dialog. removeCallbacksAndMessages(null) first clears every pending runnable on
     * this handler, including the progress timeout.
     */
    private void showCachedTracks() {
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
     * Results are stored for the tab that made the request.
     */
    TidalApi.TidalListCallback tracksCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String message, int offset, List<MusicItem> musicItems) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            finishLoadMore();

            if (handler != null) {
                // Compares the requesting tab with the selected one. Only when they match are the
                // adapter and empty state changed, but the reply is cached either way.
                final boolean shown = loadingTab == currentTab;
                if (loadingTab == 0) {
                    if (musicItems != null && musicItems.size() > 0) {
                        if (shown) setEmptyLayoutShown(false);
                        // Example: a first page of 50 items sets tabOneCount to 50, and a second
                        // page raises it to 100. The offset field takes the value the callback
                        // reports.
                        tabOneOffset = offset;
                        tabOneCount += musicItems.size();
                        if (tabOneItems == null) {
                            tabOneItems = musicItems;
                        } else {
                            tabOneItems.addAll(musicItems);
                        }
                        if (shown) refreshAdapter(tabOneItems);
                    } else {
                        // An empty reply shows the empty message only if the tab has nothing
                        // cached. An empty later page leaves the existing list on screen.
                        if (shown && (tabOneItems == null || tabOneItems.size() <= 0))
                            setEmptyLayoutShown(true);
                    }
                } else if (loadingTab == 1) {
                    if (musicItems != null && musicItems.size() > 0) {
                        if (shown) setEmptyLayoutShown(false);
                        tabTwoOffset = offset;
                        tabTwoCount += musicItems.size();
                        if (tabTwoItems == null) {
                            tabTwoItems = musicItems;
                        } else {
                            tabTwoItems.addAll(musicItems);
                        }
                        if (shown) refreshAdapter(tabTwoItems);
                    } else {
                        if (shown && (tabTwoItems == null || tabTwoItems.size() <= 0))
                            setEmptyLayoutShown(true);
                    }
                } else if (loadingTab == 2) {
                    if (musicItems != null && musicItems.size() > 0) {
                        if (shown) setEmptyLayoutShown(false);
                        tabThreeOffset = offset;
                        tabThreeCount += musicItems.size();
                        if (tabThreeItems == null) {
                            tabThreeItems = musicItems;
                        } else {
                            tabThreeItems.addAll(musicItems);
                        }
                        if (shown) refreshAdapter(tabThreeItems);
                    } else {
                        if (shown && (tabThreeItems == null || tabThreeItems.size() <= 0))
                            setEmptyLayoutShown(true);
                    }
                }
                // The tab selected meanwhile had its own load dropped; it starts now.
                if (!shown && (currentTab == 0 ? tabOneItems : currentTab == 1 ? tabTwoItems : tabThreeItems) == null)
                    loadTracks(tracks.get(currentTab).path, type, 0);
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

                        if (adapter != null) {
                            if (adapter.getData() != null && adapter.getData().size() > 0) {
                                setEmptyLayoutShown(false);
                            } else {
                                setEmptyLayoutShown(true);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Posts the swap to the main thread. The adapter gets the tab's live cache list, so items
     * added to it later appear at the next refresh.
     */
    private void refreshAdapter(final List<MusicItem> musicItems) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(musicItems);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            FragmentEvent e = (FragmentEvent) data;
            if (e.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (adapter != null) {
                    List<MusicItem> items = adapter.getData();
                    if (items != null && items.size() > 0) {
                        refreshAdapter(items);
                    }
                }
            }
        }
    }

    /**
     * Back uses BackNavigator.goBack. More opens a TidalSearchFragment in R.id.vfrag and hides
     * this page, which keeps its view and cached tabs for when the user returns.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                BackNavigator.goBack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment searchFragment = new TidalSearchFragment();
                BackNavigator.addFragment(getActivity(), R.id.vfrag, searchFragment, true);
                BackNavigator.hideFragment(getActivity(), GenreTracksFragment.this);
            }
        }
    };
}
