/*
 * Shows a paged list of chart albums from the Qobuz API and adds further pages when the user pulls
 * up at the end of the list. onResume and a genres filter event both clear the list and fetch from
 * offset 0, while pulling up sets offset to the number of items held and fetches the next 50. The
 * shared loadCallback posts its work through the handler, where a result either becomes chartItems
 * or is merged into it without duplicate album ids, and the whole list is then handed to
 * ChartsAdapter. Tapping an entry opens its album detail fragment.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.ChartsAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class StreamingChartsFragment extends QobuzBaseFragment {
    private Resources resources;
    /**
     * Created with the fragment; callback results are posted through it, so views and chartItems
     * are changed on that handler's thread.
     */
    private Handler handler = new Handler();
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    /**
     * Null means nothing is loaded yet. The first non-empty page is kept as this very list, and
     * later pages are appended to it.
     */
    private List<QobuzItem> chartItems = null;
    private ChartsAdapter adapter = null;

    /**
     * Start index for the next loadCharts request. It is set to the number of items already held
     * when the user pulls up, and back to 0 when the list is cleared.
     */
    private int offset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView survives view recreation, so setup runs once per fragment instance and later
        // calls return the same view.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_streamingcharts, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume discards the items and the paging position and reloads from the first page,
        // so returning from album detail fetches the charts again.
        chartItems = null;
        offset = 0;
        loadCharts();
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        containerLayout = (RelativeLayout) contentView.findViewById(R.id.container);
        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) contentView.findViewById(R.id.emtpy_textview);

        listView = (PTRListView) contentView.findViewById(R.id.vlist);
        // Only a pull from the end triggers a refresh, and bindPageListeners treats that refresh
        // as loading more.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(contentView);
        showEmptyView(false);

        adapter = new ChartsAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        // 上拉加载更多
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with 50 items held, offset becomes 50 and the next request starts
                // there. A null list leaves offset unchanged.
                if (chartItems != null) offset = chartItems.size();
                loadCharts();
            }
        });

        adapter.setItemClickListener(new ChartsAdapter.ChartsItemClickListener() {
            @Override
            public void onItemClick(int position) {
                AlbumDetailFragment detailFragment = new AlbumDetailFragment();
                // position indexes chartItems, the same list given to the adapter. The cast
                // expects the entry to be a AlbumInfo.
                if (chartItems == null) return;
                AlbumInfo item = (AlbumInfo)chartItems.get(position);
                AlbumInfo albumInfo = item.toAlbumInfo(item);
                detailFragment.setAlbum(albumInfo);
                replaceFragment(getActivity(), R.id.vfrag, detailFragment, true);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
    }

    /*****************************************
     * QobuzApi API 调用
     ******************************************/
    private void loadCharts() {
        // Hides the empty view and shows a loading dialog before each request; both result paths
        // of loadCallback close the dialog again.
        showEmptyView(false);
        WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Requests a page of 50 items starting at offset.
        QobuzApi.loadCharts(offset, 50, loadCallback);
    }

    /**
     * Only AlbumInfo entries whose id is not already in chartItems are kept, and other item
     * types are dropped. Entries are checked only against chartItems, not against each other.
     * chartItems must be non-null here.
     */
    private void appendNewItems(List<QobuzItem> newItems) {
        List<QobuzItem> temp = new ArrayList<QobuzItem>();
        int newSize = newItems.size();
        // Example: chartItems holds ids A and B and a page brings B, C, C. B is dropped and both
        // Cs are kept.
        for (int i = 0; i < newSize; i++) {
            QobuzItem newItem = newItems.get(i);
            if (newItem instanceof AlbumInfo) {
                boolean newItemSame = false;
                int originSize = chartItems.size();

                for (int j = 0; j < originSize; j++) {
                    QobuzItem originItem = chartItems.get(j);
                    if (originItem instanceof AlbumInfo) {
                        if (((AlbumInfo) originItem).id.equals(((AlbumInfo) newItem).id)) {
                            newItemSame = true;
                            break;
                        }
                    }
                }
                if (!newItemSame)
                    temp.add(newItem);
            }
        }
        // Kept entries go after the existing ones, in page order.
        if (temp != null)
            chartItems.addAll(temp);
    }

    /**
     * true shows the empty layout with the global_none_search string from resources; false hides
     * it.
     */
    private void showEmptyView(boolean b) {
        if (b) {
            emptyLayout.setVisibility(View.VISIBLE);
            String emptyStr = resources.getString(R.string.global_none_search);
            emptyTextView.setText(emptyStr);
        }
        else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FilterEvent) {
            FilterEvent event = (FilterEvent) data;
            // Only the genres filter event resets and reloads; other FilterEvent types are ignored
            // here.
            if (event.getEventType() == QobuzEventType.Type_MainPage_Filter_Genres) {
                chartItems = null;
                offset = 0;
                loadCharts();
            }
        }
    }


    /*****************************************
     * QobuzApiCallback API 加载回调
     ******************************************/
    QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> list) {
            // The loading dialog is closed on the callback's own thread, before the UI work is
            // posted.
            WAApplication.instance.showLoadingDialog(getActivity(), false, null);

            // If handler or adapter is null, no list update happens at all.
            if (handler != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                        // An empty first page leaves chartItems as it was (null after a reset),
                        // and the adapter is still given that value.
                        if ((list == null || list.size() == 0) && offset == 0) {
                            // 无内容
                        }
                        else {
                            // 追加item
                            showEmptyView(false);
                            // A later page goes through the id check. If the list is null or
                            // empty, the returned list is taken as chartItems directly, without
                            // filtering.
                            if (chartItems != null && chartItems.size() > 0)
                                appendNewItems(list);
                            else
                                chartItems = list;
                        }

                        adapter.setItems(chartItems);
                        adapter.notifyDataSetChanged();

                    }
                });
            }
        }

        @Override
        public void onError(Throwable e, int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On failure, existing items are bound again and kept, and an empty list
                    // leaves the view as it is. In both cases the pull indicator and the loading
                    // dialog are closed.
                    if (chartItems == null || chartItems.size() == 0) {
                    }
                    else {
                        showEmptyView(false);
                        adapter.setItems(chartItems);
                        adapter.notifyDataSetChanged();
                    }

                    listView.onRefreshComplete();
                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                }
            });
        }
    };
}
