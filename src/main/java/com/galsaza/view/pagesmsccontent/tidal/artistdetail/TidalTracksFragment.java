/*
 * Shows Tidal tracks for up to three categories as radio-button tabs over one pull-to-refresh
 * list, fetching each tab in pages of 50 through TidalApi and keeping a separate growing list per
 * tab. setTrackList must supply the categories before the view is built. onCreateView then builds
 * the views, listeners and theme, and onActivityCreated starts the first load for tab 0. Pulling
 * up at the list's end requests the next page, and trackCallback files each result under the tab
 * that asked for it. A single loading flag allows one request at a time, and a 20-second handler
 * timeout hides the loading indicator if no callback arrives. Tapping a track either starts
 * playback of the shown list or, in alarm mode, passes a preset to the alarm selection activity.
 */
package com.galsaza.view.pagesmsccontent.tidal.artistdetail;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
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
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import app.core.ThemeColors;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update can repost the adapter's current tracks when a FragmentEvent
 * of type TYPE_FRAGMENT_HIDE arrives.
 */
public class TidalTracksFragment extends TidalRefreshFragment implements Observer {

    private LinearLayout tabHostLayout;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    /**
     * Number of categories copied by setTrackList. The tab host is visible only when it is above
     * 1, and the third radio only when it is above 2. There are only three radios, so categories
     * past the third get no button.
     */
    public int tabCount = 0;
    /**
     * currentTab is the selected tab index (0 to 2). loadingTab records the tab of the request in
     * flight, because currentTab can change before the callback arrives.
     */
    private int currentTab = 0;
    private int loadingTab = 0;
    private TrackListAdapter3 adapter = null;
    private String title = "";
    private String filter = "";
    private List<TidalCategory> tabItems = null;
    private Resources resources = null;
    /**
     * Each list is null until its tab's first non-empty result. The callback's list object is then
     * adopted, and later pages are appended to it.
     */
    private List<MusicItem> tracksTab0 = null;
    private List<MusicItem> tracksTab1 = null;
    private List<MusicItem> tracksTab2 = null;
    /**
     * Guards loadTracks so only one request is outstanding. It is cleared by onSuccess, by onError
     * and by the runnable that stopLoading posts.
     */
    private boolean loading = false;
    /**
     * nextOffsetN keeps the offset reported by the tab's last non-empty response. loadedCountN
     * sums the sizes of all pages received and is the offset of the next page. For example, pages
     * of 50 and 20 make loadedCount 70.
     */
    private int nextOffset0 = 0;
    private int loadedCount0 = 0;
    private int nextOffset1 = 0;
    private int loadedCount1 = 0;
    private int nextOffset2 = 0;
    private int loadedCount2 = 0;

    /**
     * Copies the categories into a new list and sets tabCount. A null or empty list leaves both as
     * they were. Call this before the view is created, since initPageViews reads tabCount and
     * tabItems.
     */
    public void setTrackList(List<TidalCategory> list, String tlt, String filter) {
        this.title = tlt;
        this.filter = filter;
        // title and filter are stored even when the list is null or empty.
        if (list != null && list.size() > 0) {
            int count = list.size();
            tabItems = new ArrayList<>();
            TidalCategory item;
            for (int ix = 0; ix < count; ix++) {
                item = list.get(ix);
                tabItems.add(item);
            }
            tabCount = tabItems.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is kept across view recreation. If it is still attached to an old parent it
        // must be detached first, because Android refuses to add a view that already has a parent.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_tidal_mymusic_listview_tracks, null);
        } else {
            if (contentView.getParent() != null) {
                ViewGroup parent = (ViewGroup) contentView.getParent();
                parent.removeView(contentView);
            }
        }

        // The order matters: initPageViews creates the views and adapter that bindPageListeners
        // attaches to, and finishPageSetup themes those radios.
        initPageViews();

        bindPageListeners();

        finishPageSetup();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load is for tab 0, with loadedCount0 as the offset, which is 0 on a new
        // fragment. Without categories the empty layout is shown and nothing is requested.
        if (tabItems != null && tabItems.size() > 0) {
            loadTracks(tabItems.get(0).path, filter, loadedCount0);
        } else {
            setEmptyLayoutShown(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pullListView != null) {
            // PULL_FROM_END makes only a pull at the bottom of the list fire onRefresh, which this
            // fragment uses for paging.
            pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            pullListView.getLoadingLayoutProxy().setLoadingTextColor(resources.getColorStateList(R.color.gray_light));
            pullListView.setJustScrolling(false);
        }
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);

        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(contentView);

        tabHostLayout = (LinearLayout) contentView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(tabCount > 1 ? View.VISIBLE : View.GONE);

        radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) contentView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) contentView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) contentView.findViewById(R.id.radio_three);
        radioThree.setVisibility(tabCount > 2 ? View.VISIBLE : View.GONE);

        // Names the radios from the first three categories in order. Indices beyond 2 match no
        // branch.
        for (int i = 0; i < tabCount; i++) {
            String tabString = tabItems.get(i).name;
            if (0 == i) {
                radioOne.setText(tabString);
            } else if (1 == i) {
                radioTwo.setText(tabString);
            } else if (2 == i) {
                radioThree.setText(tabString);
            }
        }
        // Posts a second hide through the handler, so the tab host is also set to GONE after the
        // current message finishes.
        if (tabCount <= 1) {
            hideTabHost();
        }

        pullListView = (PTRListView) contentView.findViewById(R.id.vlist);
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullListView.getLoadingLayoutProxy().setLoadingTextColor(resources.getColorStateList(R.color.gray_light));
        pullListView.getRefreshableView().setScrollingCacheEnabled(false);

        titleView.setText(title);
        setEmptyText(contentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        // isAlarmMode is also checked at tap time, where it chooses between alarm selection and
        // playback.
        adapter = new TrackListAdapter3(getActivity(), -1);
        adapter.setAlarmMode(isAlarmMode);
        adapter.setShowCover(true);
        pullListView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {

        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // A pull loads the selected tab's next page, using that tab's loadedCount as the offset.
        // With no categories the refresh animation is ended at once so the spinner does not stay
        // visible.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (tabItems == null) {
                    pullListView.onRefreshComplete();
                    return;
                }
                if (currentTab == 0) {
                    loadTracks(tabItems.get(0).path, filter, loadedCount0);
                } else if (currentTab == 1) {
                    loadTracks(tabItems.get(1).path, filter, loadedCount1);
                } else if (currentTab == 2) {
                    loadTracks(tabItems.get(2).path, filter, loadedCount2);
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // currentTab is set before any load so that loadTracks and the callback see the
                // new tab. A tab with cached tracks is shown without a request. Otherwise it loads
                // from offset 0. If another request is in flight, that call does nothing, and
                // onSuccess starts this tab's load afterwards.
                if (checkedId == radioOne.getId()) {
                    currentTab = 0;
                    if (tracksTab0 != null && tracksTab0.size() > 0) {
                        showTracks(tracksTab0);
                    } else {
                        loadTracks(tabItems.get(0).path, filter, 0);
                    }
                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 1;
                    if (tracksTab1 != null && tracksTab1.size() > 0) {
                        showTracks(tracksTab1);
                    } else {
                        loadTracks(tabItems.get(1).path, filter, 0);
                    }
                } else if (checkedId == radioThree.getId()) {
                    currentTab = 2;
                    if (tracksTab2 != null && tracksTab2.size() > 0) {
                        showTracks(tracksTab2);
                    } else {
                        loadTracks(tabItems.get(2).path, filter, 0);
                    }
                }
                // Moves the tinted background to the newly selected radio.
                updateTabBackground(currentTab);
            }
        });

        adapter.setOnTrackClickListener(new TrackListAdapter3.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                // Builds the queue from the list the adapter currently shows, dropping items whose
                // toAlbumInfo returns null.
                List<MusicItem> list = adapter.getTracks();
                if (list != null && list.size() > 0) {
                    int size = list.size();
                    List<AlbumInfo> tracks = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        AlbumInfo info = MusicItem.toAlbumInfo(list.get(i));
                        if (info != null) {
                            tracks.add(info);
                        }
                    }

                    // The play source uses the selected tab's category id and that tab's count.
                    int count = currentTab == 1 ? loadedCount1 : (currentTab == 2 ? loadedCount2 : loadedCount0);
                    // The URL repeats the values loadTracks uses: "artists" for tab 0, "genres"
                    // otherwise, the category path and a page size of 50. For example, tab 1 with
                    // 100 tracks loaded gives genres, tabItems[1].path, 100, 50.
                    String sourceUrl = TidalUrlBuilder.buildUrl(currentTab == 0 ? "artists" : "genres", "" + tabItems.get(currentTab).path, count, 50);
                    PlaylistHeader dItem = new PlaylistHeader();
                    dItem.listName = title;
                    dItem.sourceName = "Tidal";
                    dItem.searchUrl = sourceUrl;
                    dItem.isRadio = false;
                    // In alarm mode the header goes to the alarm selection and the method returns
                    // before playback or showAlbum.
                    if (isAlarmMode) {
                        selectAlarmMusic(dItem, position);
                        return;
                    }

                    PlaybackService.play(dItem, tracks, position, new Object[0]);
                    showAlbum();
                }
            }
        });

        adapter.setOnTrackDataListener(new TrackListAdapter3.TrackDataListener() {
            @Override
            public void onTrackData(int position, List<MusicItem> list) {
                // Converts the long-pressed row's list the same way as a tap, then sets the option
                // states before showOptions anchors the menu to the list.
                if (list != null && list.size() > 0) {
                    int size = list.size();
                    List<AlbumInfo> tracks = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        AlbumInfo info = MusicItem.toAlbumInfo(list.get(i));
                        if (info != null) {
                            tracks.add(info);
                        }
                    }
                    showSongList(tracks, position);
                    setOption0Enabled(false);
                    refreshOption3();
                    setRestricted(true);
                    setOption6Enabled(true);
                    setOption7Enabled(true);
                    showOptions(pullListView);
                }
            }
        });
    }

    private void selectAlarmMusic(PlaylistHeader dItem, int position) {
        // Builds an alarm preset from the header's search URL. startIndex is one-based, so
        // position 0 becomes 1. The cast requires the host activity to be an
        // AlarmMusicSelectActivity.
        PresetResource resource = new PresetResource();
        resource.searchUrl = dItem.searchUrl;
        resource.startIndex = position + 1;

        KeyValueItem item = new KeyValueItem("Tidal", resource);
        item.setLabel(dItem.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(item);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
        radioGroup.setBackgroundColor(ThemeColors.contentBackground);
        setTabTextColors();
        // Highlights tab 0 at startup, which matches currentTab's initial value of 0.
        updateTabBackground(0);
    }

    private void setTabTextColors() {
        // Each radio gets its own color state list built from the same two theme colors.
        radioOne.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
    }

    Drawable tabDrawable = null;

    /**
     * The tinted drawable is created once and then reused. Every call clears all three backgrounds
     * and then sets the drawable on the selected radio only. A value outside 0 to 2 leaves no
     * radio highlighted.
     */
    private void updateTabBackground(int which) {

        if (tabDrawable == null) {
            tabDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
        }

        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if (tabDrawable != null) {
            if (which == 0)
                radioOne.setBackground(tabDrawable);
            else if (1 == which)
                radioTwo.setBackground(tabDrawable);
            else if (2 == which)
                radioThree.setBackground(tabDrawable);
        }
    }

    /**
     * Runs 20 seconds after a load starts unless a callback cancels it. It only hides the
     * indicator, and loading keeps its value until a callback or stopLoading resets it.
     */
    private final Runnable loadingTimeout = new Runnable() {
        public void run() {
            WAApplication.instance.showLoading(getActivity(), false, null);
        }
    };

    /**
     * Cancels the pending timeout so it cannot hide a loading indicator started by a later
     * request.
     */
    private void clearPendingLoad() {
        if (handler != null) {
            handler.removeCallbacks(loadingTimeout);
        }
    }

    private void hideTabHost() {
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    tabHostLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Does nothing while a request is outstanding. The offset is passed straight through with a
     * page size of 50 and an image size of "320x320". genreType and filter are used only for tabs
     * 1 and 2. Tab 0 requests artist tracks by the path of tabItems[0].
     */
    private void loadTracks(String genreType, String filter, int offset) {
        if (!loading) {
            clearPendingLoad();
            loading = true;
            loadingTab = currentTab;

            WAApplication.instance.showLoading(getActivity(), true,
                    StringResources.getString("tidal_Loading____"));
            handler.postDelayed(loadingTimeout, 20000);

            setEmptyLayoutShown(false);

            // When the reported offset equals the loaded count, every page of the tab is already loaded
            if (currentTab == 0) {
                // For example, after pages of 50 and 20 with the server reporting 70, loadedCount0
                // is also 70, so a further pull ends the refresh without a request. Before the
                // first load nextOffset0 is 0, so the request goes out.
                if (nextOffset0 == loadedCount0 && nextOffset0 != 0) {
                    stopLoading();
                } else {
                    TidalApi.getArtistTracks("artists", "" + tabItems.get(0).path, "320x320", "Tracks", offset, 50, trackCallback);
                }
            } else if (currentTab == 1) {
                if (nextOffset1 == loadedCount1 && nextOffset1 != 0) {
                    stopLoading();
                } else {
                    TidalApi.getGenreTracks("genres", genreType, filter, "320x320", offset, 50, trackCallback);
                }
            } else if (currentTab == 2) {
                if (nextOffset2 == loadedCount2 && nextOffset2 != 0) {
                    stopLoading();
                } else {
                    TidalApi.getGenreTracks("genres", genreType, filter, "320x320", offset, 50, trackCallback);
                }
            }

        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on the handler, including the
     * timeout and any queued showTracks. The posted runnable then hides the indicator and clears
     * loading, which lets the next pull load again.
     */
    private void stopLoading() {
        if (handler == null) {
            WAApplication.instance.showLoading(getActivity(), false, null);
            finishLoadMore();
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                    loading = false;
                    finishLoadMore();
                }
            });
        }
    }

    // Appends to the first tab only the tracks whose id is not in it yet
    private void mergeTracks(List<MusicItem> tracks) {
        int size = tracks.size();
        for (int i = 0; i < size; i++) {
            MusicItem track = tracks.get(i);
            int j = 0;
            int size2 = tracksTab0.size();
            boolean isExists = false;
            for (; j < size2; j++) {
                MusicItem t = tracksTab0.get(j);
                // size2 is reread for each incoming track, so a track appended earlier from the
                // same page also counts. For example, with ids 1 and 2 cached and a page of 2, 3,
                // 3, only one 3 is added.
                if (t.id == track.id) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                tracksTab0.add(track);
            }
        }
    }

    /**
     * Posts to the handler, which is bound to the thread that created the fragment, so the refresh
     * end and adapter update run there. The adapter receives the tab's list object itself, so
     * later appends to it appear on the next notify.
     */
    private void showTracks(final List<MusicItem> list) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pullListView.onRefreshComplete();
                    adapter.setTracks(list);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back pops the fragment stack. More adds a TidalSearchFragment into R.id.vfrag and
            // then calls attachFragment on this fragment.
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment fgrecent = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fgrecent, true);
                FragmentUtils.attachFragment(getActivity(), TidalTracksFragment.this);
            }
        }
    };

    TidalApi.TidalListCallback trackCallback = new TidalApi.TidalListCallback() {

        @Override
        public void onSuccess(String typeID, int nextOffset, List<MusicItem> musicList) {
            // The indicator, timeout, loading flag and load-more state are reset before the result
            // is checked, so even an empty page ends the spinner and frees loadTracks.
            clearPendingLoad();
            WAApplication.instance.showLoading(getActivity(), false, null);
            loading = false;
            finishLoadMore();
            if (handler == null) {
                return;
            }

            // A result is filed under the tab that was selected when it was requested, and shown
            // only if that tab is still selected.
            if (loadingTab == 0) {
                if (musicList != null && musicList.size() > 0) {
                    setEmptyLayoutShown(false);
                    // Tab 0 merges pages by track id through mergeTracks, while tabs 1 and 2
                    // append each page whole with addAll.
                    nextOffset0 = nextOffset;
                    loadedCount0 += musicList.size();
                    if (tracksTab0 == null) {
                        tracksTab0 = musicList;
                    } else {
                        mergeTracks(musicList);
                    }
                    if (loadingTab == currentTab)
                        showTracks(tracksTab0);
                } else {
                    // An empty page shows the empty layout only if the tab is still selected and
                    // has nothing cached. Otherwise the existing tracks stay on screen.
                    if (loadingTab == currentTab && (tracksTab0 == null || tracksTab0.size() <= 0)) {
                        setEmptyLayoutShown(true);
                    }
                }
            } else if (loadingTab == 1) {
                if (musicList != null && musicList.size() > 0) {
                    setEmptyLayoutShown(false);
                    nextOffset1 = nextOffset;
                    loadedCount1 += musicList.size();
                    if (tracksTab1 == null) {
                        tracksTab1 = musicList;
                    } else {
                        tracksTab1.addAll(musicList);
                    }
                    if (loadingTab == currentTab)
                        showTracks(tracksTab1);
                } else {
                    if (loadingTab == currentTab && (tracksTab1 == null || tracksTab1.size() <= 0)) {
                        setEmptyLayoutShown(true);
                    }
                }
            } else if (loadingTab == 2) {
                if (musicList != null && musicList.size() > 0) {
                    setEmptyLayoutShown(false);
                    nextOffset2 = nextOffset;
                    loadedCount2 += musicList.size();
                    if (tracksTab2 == null) {
                        tracksTab2 = musicList;
                    } else {
                        tracksTab2.addAll(musicList);
                    }
                    if (loadingTab == currentTab)
                        showTracks(tracksTab2);
                } else {
                    if (loadingTab == currentTab && (tracksTab2 == null || tracksTab2.size() <= 0)) {
                        setEmptyLayoutShown(true);
                    }
                }
            }
            // A tab selected while another tab was loading starts its own load now.
            if (loadingTab != currentTab) {
                List<MusicItem> shown = currentTab == 1 ? tracksTab1 : (currentTab == 2 ? tracksTab2 : tracksTab0);
                if (shown == null || shown.size() <= 0) {
                    // loadTracks reads currentTab again, so this request targets the newly
                    // selected tab at offset 0.
                    loadTracks(tabItems.get(currentTab).path, filter, 0);
                }
            }
        }

        @Override
        public void onError(Throwable tt) {
            clearPendingLoad();
            loading = false;
            finishLoadMore();
            if (handler == null) {
                WAApplication.instance.showLoading(getActivity(), false, null);
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        WAApplication.instance.showLoading(getActivity(), false, null);
                        if (adapter != null) {
                            List<MusicItem> list = adapter.getTracks();
                            if (list != null && list.size() > 0) {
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

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE
                    && adapter != null) {
                List<MusicItem> list = adapter.getTracks();
                if (list != null && list.size() > 0) {
                    showTracks(list);
                }
            }
        }
    }
}
