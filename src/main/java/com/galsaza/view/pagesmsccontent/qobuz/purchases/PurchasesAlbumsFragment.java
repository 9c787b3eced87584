/*
 * Shows the user's purchased albums in a pull-to-refresh list and narrows them by genre. On resume
 * it either re-renders albums already held or fetches them with QobuzApi.getPurchases, whose
 * callback takes the items of the first returned AlbumGroup as the full album list. updateList
 * then filters that list against the static favoriteItems of QobuzFavoritesFragment and posts the
 * empty-hint and adapter refresh through the handler. A purchases genre-filter event reruns the
 * same filter and refresh path, and tapping a row opens the album's detail fragment.
 */
package com.galsaza.view.pagesmsccontent.qobuz.purchases;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumListAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.genre.AlbumItem;
import com.galsaza.model.qobuz.purchases.AlbumGroup;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import com.galsaza.view.pagesmsccontent.qobuz.favorites.QobuzFavoritesFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class PurchasesAlbumsFragment extends QobuzBaseFragment {

    /**
     * Bound to the thread that creates the fragment; the progress dialog, refresh completion and
     * adapter updates are all posted through it.
     */
    private Handler handler = new Handler();
    private Resources resources;

    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;

    /**
     * albums holds the full result of the last successful load, and filteredAlbums is what the
     * adapter shows; when no filter entries exist both refer to the same list object.
     */
    private List<QobuzItem> albums = new ArrayList<>();
    private List<QobuzItem> filteredAlbums = new ArrayList<>();
    private AlbumListAdapter adapter = null;

    /**
     * Set to the first item of a non-empty result; a first item that is not an AlbumGroup throws
     * ClassCastException in the cast.
     */
    private AlbumGroup purchasesResult = null;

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
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation, so lookups and listeners are set up once.
        // initPageViews must run before bindPageListeners, which needs listView and adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_purcharses_albums, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With albums already loaded only the filter is reapplied, so filter changes made
        // elsewhere take effect without a network call; an empty or null list triggers a fetch.
        if (albums != null && albums.size() > 0) {
            this.updateList();
        } else {
            loadPurchases();
        }
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Pulling at the bottom of the list calls onRefresh, which reloads the whole purchase list
        // and replaces albums rather than appending a page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // -1 as an ARGB int is 0xFFFFFFFF, so the loading text is opaque white.
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        initPageView(rootView);

        // Created here because bindPageListeners attaches the item click listener to it.
        adapter = new AlbumListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPurchases();
            }
        });
        adapter.setOnItemClickListener(new AlbumListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // The adapter is fed filteredAlbums, so the index is into that list, and each
                // entry must be an AlbumInfo.
                AlbumInfo entry = (AlbumInfo) filteredAlbums.get(index);
                AlbumDetailFragment detailFragment = new AlbumDetailFragment();
                detailFragment.setAlbum(entry.toAlbumInfo(entry));
                QobuzBaseFragment.replaceFragment(getActivity(), R.id.vfrag, detailFragment, true);
            }
        });
    }

    private void loadPurchases() {
        // Hides any earlier empty hint so it does not stay visible while the load runs.
        showEmptyView(false);
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.getPurchases(loadCallback);
    }

    QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> list) {
            // The dialog and pull-to-refresh state are touched only through the handler, whatever
            // thread delivers the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    listView.onRefreshComplete();
                }
            });
            // A null or empty result leaves albums untouched, so refreshing with nothing returned
            // just re-renders the previous list.
            if (list != null && list.size() > 0) {
                purchasesResult = (AlbumGroup) list.get(0);
                if (albums == null) {
                    albums = new ArrayList<QobuzItem>();
                }
                // When the group's items are null, albums keeps its earlier contents.
                if (purchasesResult.items != null) {
                    albums = purchasesResult.items;
                }
            }
            updateList();
        }

        @Override
        public void onFailure(Throwable error, int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    listView.onRefreshComplete();
                }
            });
            // On failure the held albums are re-rendered unchanged after the dialog is dismissed.
            updateList();
        }
    };

    // Keeps the albums whose genre ids match a selected entry of the filter list.
    private void filterAlbums() {
        // On an empty source filteredAlbums is emptied and the hint is shown.
        if (albums == null || albums.size() <= 0) {
            filteredAlbums = new ArrayList<>();
            showEmptyView(true);
            return;
        }
        if (filteredAlbums == null) {
            filteredAlbums = new ArrayList<>();
        }
        // Shared static list: its AlbumItem entries with selected set act as the genre filter, and
        // each entry's id is compared with the albums' genre ids.
        List<QobuzItem> favorites = QobuzFavoritesFragment.favoriteItems;
        if (favorites == null || favorites.size() <= 0) {
            // No filter entries means no filtering, so every album is shown.
            filteredAlbums = albums;
            return;
        }
        // Once any favorite exists, only AlbumInfo items with at least one genre id can
        // pass, so if no entry is selected the result is empty.
        List<QobuzItem> filteredList = new ArrayList<>();
        int count = albums.size();
        albumLoop:
        for (int i = 0; i < count; i++) {
            QobuzItem item = albums.get(i);
            if (!(item instanceof AlbumInfo)) {
                continue;
            }
            AlbumInfo genreGroup = (AlbumInfo)item;
            if (null == genreGroup.genreIds || genreGroup.genreIds.size() == 0) {
                continue;
            }
            // Example: genreIds [12, 80] with one selected entry whose id is "80"; genre 12
            // matches nothing, genre 80 matches, the album is added and the outer loop moves to
            // the next album.
            for (int j = 0; j < genreGroup.genreIds.size(); j++) {
                int genre = genreGroup.genreIds.get(j);
                int favCount = favorites.size();
                for (int k = 0; k < favCount; k++) {
                    QobuzItem favItem = favorites.get(k);
                    if (!(favItem instanceof AlbumItem)) {
                        continue;
                    }
                    AlbumItem album = (AlbumItem) favItem;
                    if (!album.selected) {
                        continue;
                    }
                    // album.id must be numeric text, since parseInt throws otherwise. An album is
                    // added at most once, at its first matching pair.
                    if (genre == Integer.parseInt(album.id)) {
                        filteredList.add(item);
                        continue albumLoop;
                    }
                }
            }
        }
        filteredAlbums = filteredList;
    }

    private void updateList() {
        // adapter is null until createView has run, so calls made before the view exists do
        // nothing.
        if (handler == null || adapter == null) {
            return;
        }
        // Filtering runs on the calling thread; only the view and adapter changes are posted.
        filterAlbums();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filteredAlbums == null || filteredAlbums.size() == 0) {
                    showEmptyView(true);
                } else {
                    showEmptyView(false);
                }
                // The adapter gets the filtered list, which is the list the click index refers to.
                adapter.setItems(filteredAlbums);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showEmptyView(boolean shown) {
        if (shown) {
            infoLayout.setVisibility(View.VISIBLE);
            // Uses resources set in initPageViews, so this must not run before the view is
            // created.
            String hint = String.format(resources.getString(R.string.No_available_in_your),
                    StringResources.getString("qobuz_Albums").toLowerCase());
            emptyHintView.setText(hint);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only purchases genre-filter events re-render the list; all other data is left to the
        // superclass.
        if (data instanceof FilterEvent) {
            FilterEvent event = (FilterEvent) data;
            if (event.getType() == QobuzEventType.Type_Purchases_Filter_Genres) {
                updateList();
            }
        }
    }
}
