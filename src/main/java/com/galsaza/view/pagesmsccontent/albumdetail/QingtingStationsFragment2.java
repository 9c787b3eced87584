/*
 * Shows the albums of one channel as a paged list, 50 per request through
 * AlbumApi.getChannelAlbums, and adds each page to one shared list shown by StationAdapter.
 * setChannelInfo must be called before the view is created, because initPageViews reads the title
 * and every request reads the id. onActivityCreated loads the first page, and a pull-up on the
 * refresh layout asks for the next one. The loading flag stops a second request while one is in
 * flight. stationCallback updates the counters and posts the list changes through the handler.
 * Tapping a row opens the album's detail page, and the more button opens search; in both cases
 * this fragment is hidden rather than removed.
 */
package com.galsaza.view.pagesmsccontent.albumdetail;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qingting.StationAdapter;
import com.galsaza.api.qingting.AlbumApi;
import com.galsaza.api.qingting.AppConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.AlbumItem;
import com.galsaza.model.qingting.ChannelInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.albumdetail2.QingtingSearchFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class QingtingStationsFragment2 extends QingtingBaseFragment implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Held from setChannelInfo onward; both the title and each request's channel id come from it.
     */
    private ChannelInfo channelInfo = null;

    private StationAdapter stationAdapter = null;
    /**
     * Runs the UI work posted from stationCallback and the delayed dialog hide.
     * removeCallbacksAndMessages(null) cancels both.
     */
    private Handler handler = new Handler();

    /**
     * 1-based page number sent with each request; it only ever grows.
     */
    private int pageIndex = 1;
    /**
     * True from the start of a request until onSuccess, onFailure or the no-more-results runnable
     * resets it.
     */
    private boolean loading = false;
    /**
     * True after a page with items, false after an empty page or a failure; it gates the pageIndex
     * increment in onLoadMore.
     */
    private boolean hasMore = false;
    /**
     * Latest total from the server, overwritten by each response.
     */
    private int totalCount = 0;
    /**
     * Sum of the sizes of all returned pages. For example, with a total of 120 and pages of 50, 50
     * and 20, this reaches 120, so the next loadNextPage shows the no-more toast and sends no
     * request.
     */
    private int loadedCount = 0;
    /**
     * Null until the first non-empty page. That page's list object is kept, and later pages are
     * added into it.
     */
    private List<AlbumItem> stationList = null;

    private Resources appResources = null;

    public void setChannelInfo(ChannelInfo info) {
        channelInfo = info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built once and reused. It is detached from any old parent because a
        // view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qingting_stations_details, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Order matters: initPageViews looks up the buttons and list and creates the adapter,
        // which bindPageListeners then attaches listeners to.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears any flag left by an earlier request so the first load is not skipped.
        loading = false;
        loadNextPage();
    }

    @Override
    public void initPageViews() {
        appResources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button is shown here; it leads to the search page.
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        // Uses the default locale to upper-case the title, and throws if setChannelInfo was not
        // called first.
        titleView.setText(channelInfo.title.toUpperCase());
        initContentView(rootView);
        setEmptyText(rootView, StringResources.getString("qingtingfm_NO_Result"));
        setEmptyLayoutShown(false);
        // A new adapter is made each time the view is set up; stationList is given to it only
        // after the next successful page.
        stationAdapter = new StationAdapter(getActivity());
        listView.setAdapter(stationAdapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position indexes straight into the adapter's items, so it relies on
                // the list showing exactly those items.
                AlbumItem info = QingtingStationsFragment2.this.stationAdapter.getItems().get(position);
                AlbumDetailFragment albumFragment = new AlbumDetailFragment();
                albumFragment.setAlbum(info);
                FragmentUtils.addFragment(QingtingStationsFragment2.this.getActivity(), R.id.vfrag, albumFragment, true);
                FragmentUtils.hideFragment(QingtingStationsFragment2.this.getActivity(), QingtingStationsFragment2.this);
            }
        });
        // Replaces the listener set above
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                // A pull-down does not reload data; it only ends the refresh gesture.
                addTrackToTidalPlaylist();
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The page number only advances after a page that returned items, and not while a
                // request is in flight. Otherwise the same page is requested again.
                if (hasMore && !loading) {
                    pageIndex++;
                }
                // Called even when hasMore is false, so after an empty page or a failure the same
                // page is asked for again.
                loadNextPage();
            }
        });
    }

    @Override
    public void finishPageSetup() {
        loadDeezerOptions();
    }

    private void loadDeezerOptions() {
    }


    private void addTrackToTidalPlaylist() {
    }

    private void loadNextPage() {
        if (!loading) {
            addTrackToTidalPlaylist();
            loading = true;
            // The dialog is shown before the end-of-data check, so both paths below must hide it
            // again.
            WAApplication.instance.showWaitDialog(getActivity(), true, WAApplication.instance.getResources().getString(R.string.pleasewait));
            // Hide the wait dialog after 15 s if no response arrives
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showWaitDialog(QingtingStationsFragment2.this.getActivity(), false, null);
                }
            }, 15000);
            setEmptyLayoutShown(false);
            // End of data holds only when the server has reported a non-zero total and that many
            // items have arrived. While the total is still 0, a request is always sent.
            if (totalCount == loadedCount && totalCount != 0) {
                if (handler == null) {
                    WAApplication.instance.showWaitDialog(getActivity(), false, null);
                    finishLoadMore();
                    return;
                }
                // Cancels the pending 15 s hide so it cannot fire after this path has hidden the
                // dialog.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showWaitDialog(QingtingStationsFragment2.this.getActivity(), false, null);
                        WAApplication.instance.showToast(QingtingStationsFragment2.this.getActivity(), true, QingtingStationsFragment2.this.getActivity().getString(R.string.msg_ttpod_search_no_more_results));
                        // loading is reset only inside the posted runnable, so load-more calls
                        // made before it runs do nothing.
                        loading = false;
                        finishLoadMore();
                    }
                });
                return;
            }
            // Asks for page pageIndex with 50 items per page; the result arrives in
            // stationCallback.
            AlbumApi.getChannelAlbums(AppConfig.getInstance().getSession().token, channelInfo.id, this.pageIndex, 50, this.stationCallback);
        }
    }
    android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both buttons and tells them apart by the view passed in.
            if (view == backButton) {
                FragmentUtils.goBack(QingtingStationsFragment2.this.getActivity());
            } else if (view == moreButton) {
                QingtingSearchFragment searchFragment = new QingtingSearchFragment();
                FragmentUtils.addFragment(QingtingStationsFragment2.this.getActivity(), R.id.vfrag, searchFragment, true);
                FragmentUtils.hideFragment(QingtingStationsFragment2.this.getActivity(), QingtingStationsFragment2.this);
            }
        }
    };
    AlbumApi.AlbumLoadListener<AlbumItem> stationCallback = new AlbumApi.AlbumLoadListener<AlbumItem>() {
        @Override
        public void onSuccess(int total, final List<AlbumItem> stations) {
            // Flags and counters change right away on the callback's thread; list and adapter
            // changes are posted to the handler.
            loading = false;
            finishLoadMore();
            totalCount = total;
            loadedCount += stations == null ? 0 : stations.size();
            if (QingtingStationsFragment2.this.handler == null) {
                WAApplication.instance.showWaitDialog(getActivity(), false, null);
            } else {
                QingtingStationsFragment2.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On an empty page, the empty layout appears only if nothing was loaded
                        // before. Clearing hasMore keeps pageIndex unchanged for the next try.
                        if (stations == null || stations.size() <= 0) {
                            if (stationList == null || stationList.size() <= 0) {
                                setEmptyLayoutShown(true);
                            }
                            WAApplication.instance.showWaitDialog(getActivity(), false, null);
                            QingtingStationsFragment2.this.hasMore = false;
                            return;
                        }
                        setEmptyLayoutShown(false);
                        QingtingStationsFragment2.this.hasMore = true;
                        if (stationList == null) {
                            // Later pages are added into this same list object, which the adapter
                            // also holds.
                            stationList = stations;
                        } else {
                            stationList.addAll(stations);
                        }
                        // The adapter gets the growing list each time, and notifyDataSetChanged
                        // redraws the rows.
                        stationAdapter.setItems(stationList);
                        stationAdapter.notifyDataSetChanged();
                        WAApplication.instance.showWaitDialog(getActivity(), false, null);
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable e) {
            loading = false;
            // loadedCount and pageIndex stay unchanged, so the next pull-up retries the same page.
            QingtingStationsFragment2.this.hasMore = false;
            WAApplication.instance.showWaitDialog(getActivity(), false, null);
            finishLoadMore();
            // A failure toast shows on every failure; the empty layout appears only if the adapter
            // has no items yet.
            if (QingtingStationsFragment2.this.handler != null && stationAdapter != null) {
                List<AlbumItem> adapterList = stationAdapter.getItems();
                if (adapterList == null || adapterList.size() <= 0) {
                    setEmptyLayoutShown(true);
                }
                WAApplication.instance.showToast(getActivity(), true, WAApplication.instance.getResources().getString(R.string.iheart_radio_loadfail));
            }
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        if ((data instanceof FragmentEvent) && ((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
        }
    }
}
