/*
 * Shows a grid of albums similar to a parent album, under a title chosen by the caller, and opens
 * album details when one is tapped. The caller sets the source with setSource and may pass an
 * already loaded list with setAlbums before the fragment is shown. When the entry animation ends,
 * the fragment either shows that list or requests 50 albums for parentInfo.id. loadCallback merges
 * the results into albums, and showAlbums posts the list to AlbumsAdapter, switching to the empty
 * view when there is nothing to show.
 */
package com.galsaza.view.pagesmsccontent.qobuz.similar;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumsAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class SimilarAlbumsFragment extends QobuzBaseFragment {
    private Resources resources = null;

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;
    /**
     * Created with the fragment; showAlbums and the callbacks post their view work through it.
     */
    private Handler handler = new Handler();
    private String title = "";

    private AlbumsAdapter adapter = null;
    /**
     * Starts as an empty list, so the checks in onFragAnimationEnd and showAlbums work before any
     * data arrives. A null passed to setAlbums is also handled by those checks.
     */
    private List<QobuzItem> albums = new ArrayList<QobuzItem>();
    private AlbumInfo parentInfo = null;
    /**
     * Start index sent with loadAlbums; onSuccess treats a null page at offset 0 as no content.
     */
    private int offset = 0;

    /**
     * Must be called before a fetch, because loadAlbums reads parentInfo.id. The
     * title is shown in upper case, and a null title shows as empty.
     */
    public void setSource(AlbumInfo parentInfo, String title) {
        this.parentInfo = parentInfo;
        this.title = title;
    }

    /**
     * A non-empty list here means onFragAnimationEnd shows it without a request. The list reference
     * is kept and later results are appended to it.
     */
    public void setAlbums(List<QobuzItem> albums) {
        this.albums = albums;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is reused, so views are built and listeners bound only on the first call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_similar_albums_detail, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Grid settings are applied again on every resume: pull from the end, with white loading
        // text.
        gridView.setJustScrolling(true);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
    }

    @Override
    protected void onFragAnimationEnd() {
        // 列表为空时加载，否则直接显示已有数据
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (albums != null && albums.size() > 0) {
                    showAlbums();
                } else {
                    loadAlbums();
                }
            }
        }, 100);
    }


    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        emptyLayout = (RelativeLayout) contentView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) contentView.findViewById(R.id.emtpy_textview);
        gridView = (PTRGridView) contentView.findViewById(R.id.vgrid);

        titleView.setText(title == null ? "" : title.toUpperCase());
        initPageView(contentView);
        showEmptyView(false);

        adapter = new AlbumsAdapter(getActivity(), this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // 每个album
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes albums, the list last given to the adapter, and the cast
                // expects an AlbumInfo at that index.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlbumDetailFragment detailFragment = new AlbumDetailFragment();
                        detailFragment.setAlbum((AlbumInfo) albums.get(position));
                        replaceFragment(getActivity(), R.id.vfrag, detailFragment, true);
                    }
                });
            }
        });
    }

    @Override
    public void finishPageSetup() {

    }

    /*****************************************
     * QobuzApi API 调用
     ******************************************/
    private void loadAlbums() {
        WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Needs parentInfo from setSource, and asks for 50 albums starting at offset.
        QobuzApi.loadAlbums(parentInfo.id, offset, 50, loadCallback);
    }

    private void showAlbums() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty or null albums shows the empty view, and the adapter is given
                    // albums in every case, even null.
                    if (albums == null || albums.size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                    }
                    adapter.setItems(albums);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showEmptyView(boolean b) {
        if (b) {
            emptyLayout.setVisibility(View.VISIBLE);
            String emptyStr = resources.getString(R.string.global_none_search);
            emptyTextView.setText(emptyStr);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getEventType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        }
    }


    /*****************************************
     * QobuzApiCallback API 加载回调
     ******************************************/
    QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> list) {
            // Stopping the pull indicator and closing the loading dialog are posted to the
            // handler. The merge below runs on whatever thread calls onSuccess.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                }
            });

            // A null or empty page leaves albums unchanged; showAlbums then chooses between the
            // list and the empty view.
            if (offset == 0 && list == null) {
                // 无内容
            } else if (list == null || list.size() <= 0) {
            } else {
                // A non-empty albums gets the page appended with no duplicate check. Otherwise the
                // returned list becomes albums itself. Example: 12 albums held plus a page of 8
                // gives 20.
                if (albums != null && albums.size() > 0) {
                    albums.addAll(list);
                } else {
                    albums = list;
                }
            }

            showAlbums();
        }

        @Override
        public void onError(Throwable e, int errorCode) {
            // On error the current albums are shown again, which brings up the empty view if
            // nothing was loaded.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    showAlbums();
                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                }
            });
        }
    };
}
