/*
 * Lists artist search results for one keyword in a pull-to-refresh list, using AlbumSearchAdapter.
 * The keyword comes from setKeyword; initPageViews puts it in the title, and each request reads
 * it. The first request starts 100 ms after the entry animation ends. Each later request is
 * triggered by pulling past the end of the list, with offset set to the number of results held.
 * loadCallback appends each page to albums on the handler and switches between the empty hint and
 * the list; tapping a row opens ArtistFragment for that artist.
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
import com.galsaza.adapter.qobuz.AlbumSearchAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.model.qobuz.search.ArtistsResult;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists searchArtists results for one keyword. Results are fetched 50 at a time and appended as the
 * user pulls past the end of the list.
 */
public class SeeAllAlbumsFragment extends QobuzBaseFragment {

    /**
     * Must be called before the view is created for the title to show it. A null keyword gives a
     * blank title and is passed unchanged to searchArtists.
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
        // The first page is requested only after the entry animation finishes, plus a 100 ms
        // delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchArtists();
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
        // The view is built once per instance; returning to this fragment reuses it and does not
        // rebuild the adapter or the list.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.frag_qobuz_see_all_albums, null);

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

        initPageView(contentView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        listView = (PTRListView) contentView.findViewById(R.id.vlist);
        // Only pulling past the bottom triggers onRefresh, which loads the next page; there is no
        // pull-down reload.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // -1 as an ARGB int is opaque white, used for the loading text.
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        titleView.setText(keyword == null ? "" : keyword.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        // The hint starts hidden and is only shown once a response leaves the list empty.
        showEmptyView(false);
        // Created here and no earlier, which is why loadCallback checks it for null.
        albumAdapter = new AlbumSearchAdapter(getActivity(), this);
        listView.setAdapter(albumAdapter);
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
                // Example: after two full pages of 50, offset becomes 100 and the next request
                // asks for results 100 to 149. While albums is still null, offset stays 0.
                if (albums != null) {
                    offset = albums.size();
                }
                searchArtists();
            }
        });

        albumAdapter.setOnItemClickListener(new AlbumSearchAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int pos) {
                ArtistFragment fragment = new ArtistFragment();
                // pos indexes albums, the list handed to the adapter. Each entry is cast to
                // SimilarArtistItem.
                SimilarArtistItem item = (SimilarArtistItem) albums.get(pos);
                fragment.setArtist(item.toAlbumInfo(item));
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });
    }

    private void searchArtists() {
        // Each request shows a progress dialog, which both callback paths hide.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Requests pages of 50 starting at offset, with the result delivered to loadCallback.
        QobuzApi.searchArtists(keyword, offset, 50, loadCallback);
    }

    private void showEmptyView(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.VISIBLE);
            // The text comes from the app's own resources, cached in initPageViews.
            String strInfo = this.resources.getString(R.string.global_none_search);
            emptyHintView.setText(strInfo);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback loadCallback = new com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback() {

        @Override
        public void onSuccess(final List<QobuzItem> results) {
            // The dialog is hidden before the guard below, so even a dropped result closes it.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            // albumAdapter stays null until initPageViews runs, so results arriving earlier are
            // dropped.
            if (handler == null || albumAdapter == null) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ends the pull-to-refresh spinner before the list is updated.
                    listView.onRefreshComplete();

                    if (results != null) {
                        // Expects at least one element, with a ArtistsResult first. Any
                        // further elements are ignored.
                        ArtistsResult result = (ArtistsResult)results.get(0);

                        List<SimilarArtistItem> relateds = result.items;

                        if (albums == null) albums = new ArrayList();

                        if (relateds != null && relateds.size() > 0) {
                            // New results are appended to the end of the list; earlier pages stay
                            // in place.
                            albums.addAll(relateds);
                        }
                    }

                    // Checked after appending, so an empty later page still leaves the earlier
                    // results on screen.
                    if (albums == null || albums.size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                        albumAdapter.setItems(albums);
                        albumAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable error, int code) {
            // Nothing is appended on failure. The screen is redrawn from the results already held,
            // and then the spinner and dialog are cleared.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (albums == null || albums.size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                        albumAdapter.setItems(albums);
                        albumAdapter.notifyDataSetChanged();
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
     * All pages loaded so far, in request order; it stays null until the first successful
     * response.
     */
    private List<QobuzItem> albums = null;
    private AlbumSearchAdapter albumAdapter = null;
    /**
     * Start index for the next request. It is only updated when a pull starts.
     */
    private int offset = 0;
    private String keyword = "";
}
