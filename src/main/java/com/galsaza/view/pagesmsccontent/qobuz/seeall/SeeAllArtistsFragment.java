/*
 * Lists album search results for one keyword in a pull-to-refresh list, using AlbumListAdapter.
 * setKeyword provides the keyword: initPageViews shows it in the title, and each call to
 * searchAlbums sends it. The first page of 50 is requested 100 ms after the entry animation ends.
 * Each pull past the end of the list requests the next page, with offset set to the number of
 * results already held. loadCallback appends each page to artists on the handler and toggles the
 * empty hint; tapping a row opens AlbumDetailFragment for that album.
 */
package com.galsaza.view.pagesmsccontent.qobuz.seeall;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumListAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.search.AlbumsResult;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class SeeAllArtistsFragment extends QobuzBaseFragment {

    /**
     * Call before the view is created so the title shows the keyword. A null keyword gives a blank
     * title and is sent unchanged to searchAlbums.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollEnabled = false;
    }

    @Override
    protected void onFragAnimationEnd() {
        // Waits 100 ms after the entry animation before the first request.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchAlbums();
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // The view, adapter and list are built once per instance and reused when the fragment is
        // shown again.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.frag_qobuz_see_all_artists, null);

            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        containerLayout = (RelativeLayout) contentView.findViewById(R.id.container);
        infoLayout = (RelativeLayout)contentView.findViewById(R.id.vinfolayout);
        emptyHintView = (TextView)contentView.findViewById(R.id.vemptyHint);
        titleView = (TextView)contentView.findViewById(R.id.vtitle);
        backButton = (Button)contentView.findViewById(R.id.vback);
        moreButton = (Button)contentView.findViewById(R.id.vmore);
        listView = (PTRListView) contentView.findViewById(R.id.vlist);
        // Refreshes are triggered only by pulling past the bottom, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // -1 as an ARGB int is opaque white, used for the loading text.
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(contentView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        titleView.setText(keyword == null ? "" : keyword.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        // The empty hint starts hidden until a response arrives.
        showEmptyView(false);
        // Created only here, so loadCallback drops any result that arrives before initPageViews.
        artistAdapter = new AlbumListAdapter(getActivity(), this);
        listView.setAdapter(artistAdapter);
    }

    @Override
    public void bindPageListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: holding 50 results sets offset to 50, so the next request starts at
                // result 50. While artists is null, offset stays 0.
                if (artists != null) {
                    offset = artists.size();
                }
                searchAlbums();
            }
        });

        artistAdapter.setOnItemClickListener(new AlbumListAdapter.OnItemClickListener () {
            @Override
            public void onItemClick(int pos) {
                // pos indexes artists, the same list handed to the adapter. Each entry must be an
                // AlbumInfo.
                AlbumInfo item = (AlbumInfo) artists.get(pos);
                AlbumDetailFragment fragment = new AlbumDetailFragment();
                // Passes the album's AlbumInfo to the detail page, which then opens in the vfrag
                // container.
                fragment.setAlbum(item.toAlbumInfo(item));
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });
    }

    private void searchAlbums() {
        // The progress dialog shown here is hidden by either callback.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Fetches up to 50 albums from offset; the result goes to loadCallback.
        QobuzApi.searchAlbums(keyword, offset, 50, loadCallback);
    }

    private void showEmptyView(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.VISIBLE);
            String strInfo = this.resources.getString(R.string.global_none_search);
            emptyHintView.setText(strInfo);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback loadCallback = new com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback() {

        @Override
        public void onSuccess(final List<QobuzItem> results) {
            // Hidden before the guard, so a dropped result still closes the dialog.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            // artistAdapter stays null until initPageViews runs, so results arriving earlier are
            // dropped.
            if (handler == null || artistAdapter == null) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stops the pull-to-refresh spinner before the list is changed.
                    listView.onRefreshComplete();

                    if (results != null) {
                        // Expects at least one element, with an AlbumsResult first. Any
                        // further elements are ignored.
                        AlbumsResult result = (AlbumsResult)results.get(0);

                        List<AlbumInfo> lst = result.items;

                        if (artists == null) artists = new ArrayList();

                        if (lst != null && lst.size() > 0) {
                            // Each page is appended, so the list grows across pulls.
                            artists.addAll(lst);
                        }
                    }

                    // Evaluated after appending, so an empty later page keeps the results already
                    // shown.
                    if (artists == null || artists.size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                        artistAdapter.setItems(artists);
                        artistAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable error, int code) {
            // On failure nothing is added. The view is redrawn from the held results, then the
            // spinner and dialog are cleared.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (artists == null || artists.size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                        artistAdapter.setItems(artists);
                        artistAdapter.notifyDataSetChanged();
                    }
                    listView.onRefreshComplete();
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }

    };

    private Handler handler = new Handler();
    private Resources resources = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;
    /**
     * Holds AlbumInfo entries from every page loaded so far; it stays null until the first
     * successful response.
     */
    private List<QobuzItem> artists = null;
    private AlbumListAdapter artistAdapter = null;
    /**
     * Start index for the next request. It is set only when a pull begins.
     */
    private int offset = 0;
    private String keyword = "";
}
