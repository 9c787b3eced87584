/*
 * Shows the playlists that match a search query in a list that fetches 50 more each time it is
 * pulled up from the bottom. The first page is requested 100 ms after the entry animation ends.
 * Each later pull sets offset to the number of playlists already held and requests again.
 * playlistsCallback appends each page to playlists on the handler's thread, then either shows the
 * empty hint or gives the whole list to the adapter. Tapping a row opens that playlist's detail
 * page. The title comes from query only when the view is first built, so setQuery must come before
 * that.
 */
package com.galsaza.view.pagesmsccontent.qobuz.search.seeall;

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

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.PlaylistAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.search.PlaylistsResult;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class SeeAllPlaylistFragment extends QobuzBaseFragment {
    /**
     * Bound to the looper of the thread that builds the fragment. API callbacks post through it so
     * that list and view changes run on that thread.
     */
    private Handler handler = new Handler();
    private Resources resources;
    private TextView titleText = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyText = null;
    /**
     * Every loaded page, in arrival order. It stays null until the first successful response, and
     * the refresh listener and the empty checks test for that.
     */
    private List<QobuzItem> playlists = null;
    private PlaylistAdapter adapter = null;
    /**
     * Start index of the next search request. It is 0 for the first page and then becomes the
     * count already held, for example 50 after one full page.
     */
    private int offset = 0;
    private String query = "";

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.scrollEnabled = false;
    }

    @Override
    protected void onFragAnimationEnd() {
        // Starts the first page request 100 ms after the entry animation finishes, rather than in
        // onCreate or createView.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and wiring run only on the first call. Later calls return the same view, so
        // the loaded list, offset and adapter are kept.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(
                    R.layout.frag_qobuz_see_all_playlist, null);

            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return pageContentView;
    }


    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        containerLayout = (RelativeLayout) pageContentView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) pageContentView.findViewById(R.id.vinfolayout);
        emptyText = (TextView) pageContentView.findViewById(R.id.vemptyHint);
        titleText = (TextView) pageContentView.findViewById(R.id.vtitle);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);

        initPageView(pageContentView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        listView = (PTRListView) pageContentView.findViewById(R.id.vlist);
        // Only a pull from the end of the list triggers the listener, and here that loads the next
        // page instead of reloading.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xFFFFFFFF));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        // A null query gives a blank title; any other query is shown upper-cased.
        titleText.setText(query == null ? "" : query.toUpperCase());
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // The hint stays hidden until a response or a failure shows that there is nothing to list.
        showEmptyView(false);

        adapter = new PlaylistAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }


    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Before the first response the offset is left as it is, so a pull then repeats
                // the same request. With 100 playlists held, the next request starts at index 100.
                if (playlists != null) {
                    offset = playlists.size();
                }
                loadPlaylists();
            }
        });

        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                QobuzPlaylistDetailFragment fragment = new QobuzPlaylistDetailFragment();
                // position indexes the same list that was handed to the adapter. The cast matches
                // the element type of the result's items.
                QobuzTrack item = (QobuzTrack) playlists.get(position);
                com.galsaza.model.qobuz.QobuzTrack info = item.toPlaylist(item);
                fragment.setPlaylist(info, true);
                QobuzBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });
    }


    private void loadPlaylists() {
        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Asks for up to 50 results starting at offset; the answer arrives in playlistsCallback.
        QobuzApi.searchPlaylists(query, offset, 50,
                playlistsCallback);
    }

    /**
     * One callback serves every page request. It appends rather than replaces, so the offset must
     * have moved past the held items, or the same page would be added twice.
     */
    QobuzApi.QobuzApiCallback playlistsCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> items) {
            WAApplication.instance.showLoading(getActivity(), false, null);
            if (handler != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the pull indicator whether or not the page brought any results.
                        listView.onRefreshComplete();
                        if (items != null) {
                            // The first element of the response carries the page, and its items
                            // field holds the playlists.
                            PlaylistsResult result = (PlaylistsResult) items.get(0);
                            List<QobuzTrack> details = result.items;
                            if (playlists == null) {
                                playlists = new ArrayList<QobuzItem>();
                            }
                            if (details != null && details.size() > 0) {
                                playlists.addAll(details);
                            }
                        }
                        // An empty page after earlier pages leaves the existing list on screen;
                        // the hint appears only when the total is zero.
                        if (playlists == null || playlists.size() == 0) {
                            showEmptyView(true);
                        }
                        else {
                            showEmptyView(false);
                            adapter.setItems(playlists);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public void onError(Throwable error, int errCode) {
            // Nothing is appended on failure. The list shows what was already loaded, and both the
            // pull indicator and the loading dialog are cleared so the user can pull again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlists == null || playlists.size() == 0) {
                        showEmptyView(true);
                    }
                    else {
                        showEmptyView(false);
                        adapter.setItems(playlists);
                        adapter.notifyDataSetChanged();
                    }
                    listView.onRefreshComplete();
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            });
        }
    };


    /**
     * Toggles the layout that holds the no-results text, which is read again from resources each
     * time it is shown.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.VISIBLE);
            String emptyString = resources.getString(R.string.global_none_search);
            emptyText.setText(emptyString);
        }
        else {
            infoLayout.setVisibility(View.GONE);
        }
    }
}
