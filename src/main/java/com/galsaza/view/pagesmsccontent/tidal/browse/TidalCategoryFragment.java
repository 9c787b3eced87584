/*
 * Shows a grid of playlists or albums split into up to three category tabs, each tab keeping its
 * own item list and paging counters. setCategories must run first: it filters the categories by
 * type and sets the tab count that view setup reads. Loads go through TidalApi.getCategoryItems in
 * pages of 50 and share one callback, which files results under the current tab and pushes them to
 * a single TrackListAdapter through the handler. Only one request runs at a time, guarded by the
 * loading flag. Tapping an item opens a detail fragment, and the more button opens a search
 * fragment.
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

import app.core.ThemeColors;
import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalApi.TidalListCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes fragment events via update. Tab indices 0, 1 and 2 map to radioOne, radioTwo and
 * radioThree, to items1, items2 and items3, and to filteredCategories entries 0 to 2.
 */
public class TidalCategoryFragment extends TidalRefreshFragment implements  Observer {

    /**
     * clickListener tells these apart by object identity, so they must be the instances found in
     * initPageViews.
     */
    private Button backButton = null,moreButton = null;
    private TextView titleView = null;
    /**
     * Bound to the looper of the thread that builds the fragment. Every adapter update, tab-bar
     * hide and progress-dialog dismissal is posted through it.
     */
    private Handler handler = new Handler();

    private LinearLayout tabLayout;
    private RadioGroup tabGroup;
    private RadioButton radioOne,radioTwo,radioThree;

    public int itemCount = 0;             // number of the categories (tabs)
    private int currentTab = 0;    //  index of the selected tab, default is the first

    private TrackListAdapter adapter = null;
    private String title = "";
    private String type = "";

    /**
     * Stays null until setCategories receives a non-empty list. Entry i supplies the label and
     * path for tab i, and only the first three entries ever get a tab.
     */
    private List<TidalCategory> filteredCategories = null;

    private Resources appResources = null;

    /**
     * Each list stays null until its tab receives a non-empty page. The first page's list is kept
     * as is and later pages are appended to it.
     */
    private List<MusicItem> items1 = null;
    private List<MusicItem> items2 = null;
    private List<MusicItem> items3 = null;
    /**
     * A single flag covers all tabs, so any loadItems call made while a request is out returns at
     * once.
     */
    private boolean loading = false;
    /**
     * nextOffset holds the value the API last reported for the tab, and loadedCount the running
     * total of items received. loadItems compares the two to decide whether to request again.
     */
    private int nextOffset1 = 0, loadedCount1 = 0;
    private int nextOffset2 = 0, loadedCount2 = 0;
    private int nextOffset3 = 0, loadedCount3 = 0;
    /**
     * This must run before the view is created, because initPageViews reads itemCount and
     * filteredCategories. type must not be null.
     */
    public void setCategories(List<TidalCategory> categories, String title, String type) {
        this.title = title;
        this.type = type;

        // Title and type are stored before this early return, so an empty input still labels the
        // page. filteredCategories then stays null, which makes onActivityCreated show the empty
        // layout.
        if (categories == null || categories.size() <= 0) {return;}

        int count = categories.size();
        filteredCategories = new ArrayList<TidalCategory>();
        for (int ii = 0; ii < count; ii++) {
            TidalCategory category = categories.get(ii);
            // Any other type keeps nothing. Example: five categories, three with hasAlbums and
            // type "albums", gives itemCount 3.
            if (type.equals("playlists") && category.hasPlaylists) {
                filteredCategories.add(category);
            } else if (type.equals("albums") && category.hasAlbums) {
                filteredCategories.add(category);
            }
        }

        this.itemCount = this.filteredCategories.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused across calls. It is detached from its old parent first
        // because a View can have only one parent, and adding it again would throw.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_whatsnew_gridview_tracks, null);
        } else {
            if (pageContentView.getParent() != null) {
                ViewGroup parent = (ViewGroup)pageContentView.getParent();
                parent.removeView(pageContentView);
            }
        }

        // Order matters: initPageViews finds the views and creates the adapter, and
        // bindPageListeners then attaches listeners to them.
        initPageViews();
        bindPageListeners();
        // Theming touches the tab views and the tab drawable, so it runs after the views are
        // found.
        finishPageSetup();

        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If checking radioOne fires the change listener, that listener starts the tab 0 load, and
        // the direct call below then stops at the loading guard.
        if (this.filteredCategories == null || this.filteredCategories.size() <= 0) {
            setEmptyLayoutShown(true);
        } else {
            currentTab = 0;
            tabGroup.check(radioOne.getId());
            // On first creation loadedCount1 is 0, so the first page starts at offset 0.
            loadItems(this.filteredCategories.get(0).path, this.type, this.loadedCount1);
        }
    }


    @Override
    public void initPageViews() {
        appResources = WAApplication.instance.getResources();

        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView)pageContentView.findViewById(R.id.vtitle);

        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(pageContentView);

        tabLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);
        tabGroup = (RadioGroup) pageContentView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) pageContentView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) pageContentView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) pageContentView.findViewById(R.id.radio_three);

        // Only indices 0 to 2 get labels; any later category gets no tab.
        for(int index = 0;index < itemCount;index++) {
            String tabName = filteredCategories.get(index).name;
            if (index == 0) {
                radioOne.setText(tabName);
            } else if (index == 1) {
                radioTwo.setText(tabName);
            } else if (index == 2) {
                radioThree.setText(tabName);
            }
        }

        // The third radio is shown only when at least three categories survived filtering.
        radioThree.setVisibility(itemCount > 2 ? View.VISIBLE : View.GONE);

        // The hide is posted, so the bar disappears after setup has finished rather than during
        // it.
        if(itemCount <= 1)
        {
            hideTabBar();
        }

        initContentView(pageContentView);
        titleView.setText(this.title.toUpperCase());
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);

        // The adapter is created here, which is why bindPageListeners must run after this method
        // to attach the album click listener.
        adapter = new TrackListAdapter(getActivity(), this.type, -1);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-to-refresh does not reload. It only completes the gesture and clears the
                // adapter's loading state.
                cancelPendingLoad();
                pullToRefreshLayout.refreshCompleted();
                if (adapter != null) {
                    adapter.setLoading(false);
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The gesture completes at once, whether or not a page is fetched. The next page
                // starts at the tab's loadedCount: after two pages of 50 on tab 1, the offset is
                // 100.
                pullToRefreshLayout.loadmoreCompleted();
                // Guards against currentTab pointing past the filtered categories.
                if (filteredCategories == null || filteredCategories.size() <= currentTab)
                    return;

                if (currentTab == 0) {
                    loadItems(filteredCategories.get(0).path, type, loadedCount1);
                } else if (currentTab == 1) {
                    loadItems(filteredCategories.get(1).path, type, loadedCount2);
                } else if (currentTab == 2) {
                    loadItems(filteredCategories.get(2).path, type, loadedCount3);
                }
            }

        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // A tab with cached items is redrawn from its list without a request.
                        // Otherwise loading restarts at offset 0, and if another load is running,
                        // onSuccess later starts it.
                        setEmptyLayoutShown(false);
                        if (checkedId == radioOne.getId()) {
                            currentTab = 0;
                            if (items1 != null && items1.size() > 0) {
                                showItems(items1);
                            } else {
                                loadItems(filteredCategories.get(0).path, type, 0);
                            }
                        } else if (checkedId == radioTwo.getId()) {
                            currentTab = 1;
                            if (items2 != null && items2.size() > 0) {
                                showItems(items2);
                            } else {
                                loadItems(filteredCategories.get(1).path, type, 0);
                            }
                        }else if(checkedId == radioThree.getId()){
                            currentTab = 2;
                            if (items3 != null && items3.size() > 0) {
                                showItems(items3);
                            } else {
                                loadItems(filteredCategories.get(2).path, type, 0);
                            }
                        }
                        updateTabBackground(currentTab);
                    }
                }

        );

        adapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int index) {
                // index is the adapter position, looked up in the list that belongs to the
                // selected tab.
                if (currentTab == 0) {
                    TidalTracksDetailFragment subFrag = new TidalTracksDetailFragment();
                    subFrag.setItemAndType(items1.get(index), type);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, subFrag, true);
                } else if (currentTab == 1) {
                    TidalTracksDetailFragment subFrag = new TidalTracksDetailFragment();
                    subFrag.setItemAndType(adapter.getItems().get(index), type);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, subFrag, true);
                } else if (currentTab == 2) {
                    TidalTracksDetailFragment subFrag = new TidalTracksDetailFragment();
                    subFrag.setItemAndType(items3.get(index), type);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, subFrag, true);
                }

                FragmentUtils.attachFragment(getActivity(), TidalCategoryFragment.this);
            }
        });
    }

    @Override
    public void finishPageSetup(){
        applyTheme();
    }

    private void applyTheme() {
        tabLayout.setBackgroundColor(ThemeColors.contentBackground);
        tabGroup.setBackgroundColor(ThemeColors.contentBackground);

        setTabTextColors();
        updateTabBackground(0);
    }

    private void setTabTextColors(){
        radioOne.setTextColor(StringResources.getColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.getColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.getColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
    }

    /**
     * The tinted drawable is built once and then reused for every highlight change.
     */
    Drawable tabDrawable = null;
    private void updateTabBackground(int tabID) {
        if (tabDrawable == null) {
            tabDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
        }

        // All three backgrounds are cleared first so the single shared drawable sits on only the
        // selected radio.
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if (tabDrawable != null) {

            if (tabID == 0) {
                radioOne.setBackground(tabDrawable);
            } else if (1 == tabID) {
                radioTwo.setBackground(tabDrawable);
            } else if (2 == tabID) {
                radioThree.setBackground(tabDrawable);
            }

        }

    }

    private void cancelPendingLoad() {
    }

    /**
     * Posted through the handler so the visibility change runs after the current setup pass.
     */
    private void hideTabBar() {
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    tabLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Records which tab issued the request, so onSuccess can drop a page that arrives after the
     * user switched tabs.
     */
    private int loadingTab = 0;

    /**
     * Fallback that dismisses the progress dialog if no result has done so within the 20-second
     * window.
     */
    private final Runnable hideProgressTimeout = new Runnable(){
        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };

    private void loadItems(String categoryPath, String type, int offset) {
        // Calls made during a load are not queued. They are simply lost, except for the tab-switch
        // case handled in onSuccess.
        if (loading) {return;}

        cancelPendingLoad();

        loading = true;
        loadingTab = currentTab;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
        // hide the loading dialog after 20 seconds at the latest
        handler.removeCallbacks(hideProgressTimeout);
        handler.postDelayed(hideProgressTimeout, 20000);

        setEmptyLayoutShown(false);

        // The image size depends on the type. Any type other than playlists or albums sends an
        // empty string.
        String imageSize = "";
        if (type.equals("playlists")) {
            imageSize = "320x214";
        } else if (type.equals("albums")) {
            imageSize = "160x160";
        }

        // nothing more to request once the loaded count has reached the reported value
        if (currentTab == 0) {
            // A request goes out when the tab's reported nextOffset differs from its loadedCount,
            // or when nextOffset is still 0. Example: nextOffset1 100 and loadedCount1 100 means
            // no request, and finishLoading runs instead.
            if (this.nextOffset1 != this.loadedCount1 || this.nextOffset1 == 0) {
                // The first argument is always "genres" and the page size is always 50. All tabs
                // report to the same loadCallback.
                TidalApi.getCategoryItems("genres", categoryPath, type, imageSize, offset, 50, loadCallback);
            } else {
                finishLoading();
            }
        } else if (currentTab == 1) {
            if (this.nextOffset2 != this.loadedCount2 || this.nextOffset2 == 0) {
                TidalApi.getCategoryItems("genres", categoryPath, type, imageSize, offset, 50, loadCallback);
            } else {
                finishLoading();
            }
        } else if (currentTab == 2) {
            if (this.nextOffset3 != this.loadedCount3 || this.nextOffset3 == 0) {
                TidalApi.getCategoryItems("genres", categoryPath, type, imageSize, offset, 50, loadCallback);
            } else {
                finishLoading();
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears everything queued on the handler, including the
     * progress timeout. The posted runnable then dismisses the dialog and resets the loading flag
     * together.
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
     * Posted so setItems and notifyDataSetChanged run back to back on the handler's thread.
     */
    private void showItems(final List<MusicItem> items) {
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * One callback serves all tabs. Results are routed by currentTab, not by the key argument,
     * which this code ignores.
     */
    TidalListCallback loadCallback = new TidalListCallback() {
        @Override
        public void onSuccess(String key, int nextOffset, List<MusicItem> items) {
            // loading is cleared before routing, so the loadItems call for a newly selected tab
            // below is not blocked by the guard.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            finishLoadMore();

            if (loadingTab != currentTab) {
                // The tab selected meanwhile had its own load dropped; it starts now.
                if ((currentTab == 0 ? items1 : currentTab == 1 ? items2 : items3) == null) {
                    loadItems(filteredCategories.get(currentTab).path, type, 0);
                }
                return;
            }

            if (handler != null) {
                if (currentTab == 0) {
                    // An empty page leaves the counters untouched. The empty layout appears only
                    // if the tab has nothing cached yet.
                    if (items == null || items.size() <= 0) {
                        if (items1 == null || items1.size() <= 0) {
                            setEmptyLayoutShown(true);
                        }
                    } else {
                        setEmptyLayoutShown(false);
                        // Example: two pages of 50 raise loadedCount1 to 100. items1 is the first
                        // page's list with the second page appended.
                        nextOffset1 = nextOffset;
                        loadedCount1 += items.size();
                        if (items1 == null) {
                            items1 = items;
                        } else {
                            items1.addAll(items);
                        }
                        showItems(items1);
                    }


                } else if (currentTab  == 1) {
                    // Same bookkeeping as tab 0, using items2, nextOffset2 and loadedCount2.
                    if (items == null || items.size() <= 0) {
                        if (items2 == null || items2.size() <= 0) {
                            setEmptyLayoutShown(true);
                        }
                    } else {
                        setEmptyLayoutShown(false);
                        nextOffset2 = nextOffset;
                        loadedCount2 += items.size();
                        if (items2 == null) {
                            items2 = items;
                        } else {
                            items2.addAll(items);
                        }
                        showItems(items2);
                    }

                } else if (currentTab == 2) {
                    // Same bookkeeping as tab 0, using items3, nextOffset3 and loadedCount3.
                    if (items == null || items.size() <= 0) {
                        if (items3 == null || items3.size() <= 0) {
                            setEmptyLayoutShown(true);
                        }
                    } else {
                        setEmptyLayoutShown(false);
                        nextOffset3 = nextOffset;
                        loadedCount3 += items.size();
                        if (items3 == null) {
                            items3 = items;
                        } else {
                            items3.addAll(items);
                        }
                        showItems(items3);
                    }
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            loading = false;
            finishLoadMore();
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            } else {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        if (adapter != null) {
                            if (adapter.getItems() == null || adapter.getItems().size() <= 0) {
                                setEmptyLayoutShown(true);
                            } else {
                                setEmptyLayoutShown(false);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Hide events return early. No other event adds handling beyond what the superclass does.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent fEvent = (FragmentEvent) data;
            if (fEvent.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                return;
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are matched by identity with the views found in initPageViews.
            if(v == backButton)
            {
                FragmentUtils.popBackStack(getActivity());
            }else if(v == moreButton)
            {
                // Opens the search fragment in the shared container and adds it to the back stack,
                // as item taps do with the detail fragment.
                TidalSearchFragment frag = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentUtils.attachFragment(getActivity(), TidalCategoryFragment.this);
            }

        }
    };
}
