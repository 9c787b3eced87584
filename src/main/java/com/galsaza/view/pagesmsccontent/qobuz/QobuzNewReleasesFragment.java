/*
 * Shows the service's new-release albums in a grid that loads more pages when pulled up. Each
 * resume and each genre-filter event clears the list and loads the first page of 50. Pulling up
 * from the end requests the next page, at an offset equal to the number of albums already held.
 * dataCallback keeps the first page as the list and merges later pages by album id through
 * appendItems, then hands the list to the adapter. A tapped album opens its detail page in
 * R.id.vfrag.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 分类下列表
 */
public class QobuzNewReleasesFragment extends QobuzBaseFragment {
    /**
     * Used to post the adapter update from dataCallback to the thread that created this fragment.
     */
    private Handler handler = new Handler();
    
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;
    
    private Resources resources = null;

    /**
     * Null until the first non-empty page arrives. It then becomes the callback's own list object,
     * so appendItems adds to that list.
     */
    private List<QobuzItem> albums = null;

    /**
     * Offset sent with each request: 0 for the first page, otherwise the album count at the time
     * of the pull.
     */
    private int pageOffset = 0;

    private AlbumAdapter albumAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; showEmptyView uses it.
        resources = WAApplication.instance.getResources();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_new_releases, null);
            this.initPageViews();
            this.bindPageListeners();
            this.finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.setJustScrolling(false);
        // Only pulling from the end triggers a load, and the pull-down handler is empty.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));

        // Resetting here makes every resume reload from page one, discarding albums gathered by
        // earlier pulls.
        albums = null;
        pageOffset = 0;
        loadNewReleases();
    }

    @Override
    public void initPageViews() {
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);

        initPageView(rootView);

        showEmptyView(false);
        albumAdapter = new AlbumAdapter(getActivity(), this);
        // The adapter starts empty, and dataCallback fills it.
        gridView.setAdapter(albumAdapter);
    }

    @Override
    public void bindPageListeners() {
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                if (albums != null) {
                    // For example, 50 held albums make the next request use offset 50. With albums
                    // still null, the previous offset is reused.
                    pageOffset = albums.size();
                }
                loadNewReleases();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (albums == null) {
                    return;
                }
                AlbumDetailFragment fragment = new AlbumDetailFragment();
                // position indexes albums directly, so the item at a tapped position must be an
                // AlbumInfo for this cast to succeed.
                fragment.setAlbum((AlbumInfo)albums.get(position));
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });
    }

    @Override
    public void finishPageSetup() {
        super.finishPageSetup();
    }

    private void loadNewReleases() {
        showEmptyView(false);

        String info = StringResources.getString("qobuz_Loading____");
        WAApplication.instance.showProgress(getActivity(), true, info);

        // Requests 50 items per page; dataCallback receives the result.
        QobuzApi.getNewReleases(50, pageOffset, dataCallback);
    }

    QobuzApi.QobuzApiCallback dataCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> result) {
            // The progress is hidden right away; the list update itself is posted below.
            WAApplication.instance.showProgress(getActivity(), false, null);

            if(handler != null && albumAdapter != null) {
                final List<QobuzItem> list = result;
                handler.post(new Runnable() {
                    public void run() {
                        gridView.onRefreshComplete();

                        // An empty first page leaves albums unchanged, so after a reset it stays
                        // null. A later page always passes, because pageOffset is non-zero.
                        if ((list != null && list.size() != 0) || pageOffset != 0) {
                            showEmptyView(false);
                            // Held items are merged with the new page; otherwise the new list
                            // replaces albums outright.
                            if (albums != null && albums.size() > 0) {
                                appendItems(list);
                            } else {
                                albums = list;
                            }
                        }

                        // Runs even when the check above skipped, so the adapter is given the
                        // current albums, which may be null.
                        albumAdapter.setItems(albums);
                        albumAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable ex, int errorCode) {
            // Failure keeps any albums already held on screen and only ends the refresh state and
            // the progress.
            if(albums != null && albums.size() != 0) {
                showEmptyView(false);

                albumAdapter.setItems(albums);
                albumAdapter.notifyDataSetChanged();
            }

            gridView.onRefreshComplete();
            WAApplication.instance.showProgress(getActivity(), false, null);
        }
    };

    /**
     * Adds only AlbumInfo items whose id is not already in albums, checking each incoming item
     * against every held item. For example, held ids A,B and a page of A,C adds only C. The check
     * runs against albums alone, so an id repeated within one incoming page is added twice.
     */
    private void appendItems(List<QobuzItem> list) {
        List<QobuzItem> newItemList = new ArrayList<>();
        int length = list.size();
        for(int i = 0; i < length; i++) {
            QobuzItem track1 = list.get(i);
            if(!(track1 instanceof AlbumInfo)) {
                continue;
            }

            boolean isExisting = false;
            int allSize = albums.size();
            for(int j = 0; j < allSize; j++) {
                QobuzItem track2 = albums.get(j);
                if(!(track2 instanceof AlbumInfo)) {
                    continue;
                }
                if(((AlbumInfo) track2).id.equals(((AlbumInfo) track1).id)) {
                    isExisting = true;
                    break;
                }
            }
            if(!isExisting) {
                newItemList.add(track1);
            }
        }

        if(newItemList != null) {
            albums.addAll(newItemList);
        }
    }

    /**
     * Shows the "none" message when true; false hides the empty layout.
     */
    private void showEmptyView(boolean isShown) {
        if(isShown) {
            emptyLayout.setVisibility(View.VISIBLE);
            String emptyStr = resources.getString(R.string.global_none_search);
            emptyText.setText(emptyStr);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // A genre-filter event clears the list and reloads from offset 0; any other data is
        // handled only by the base class.
        if(data instanceof FilterEvent) {
            FilterEvent event = (FilterEvent)data;
            if(event.getType() == QobuzEventType.Type_MainPage_Filter_Genres) {
                albums = null;
                pageOffset = 0;
                loadNewReleases();
            }
        }

    }

}
