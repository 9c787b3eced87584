/*
 * Base of the Qobuz favourites tabs: each subclass fixes the favourite type and two event types in
 * its constructor, supplies the adapter and says how a tapped item opens. Creating the view
 * fetches that type's favourites through QobuzApi and posts the result to the handler, which swaps
 * it into the list and the adapter. An observed FilterEvent of either event type fetches again.
 */
package com.galsaza.view.pagesmsccontent.qobuz.favorites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumListAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/** A favourites tab: the user's favourites of one type, loaded again on its two events; a tap opens the item. */
abstract class QobuzFavoriteListFragment extends QobuzBaseFragment {
    /**
     * Created with the fragment, so results are posted to the thread that built it, where the
     * views may be touched.
     */
    private final Handler handler = new Handler();
    private final String type;
    private final QobuzEventType reloadEvent1;
    private final QobuzEventType reloadEvent2;
    /**
     * Replaced wholesale by each load; a tap reads its position from this list, which is the same
     * list last given to the adapter.
     */
    private List<QobuzItem> items = new ArrayList<QobuzItem>();
    private AlbumListAdapter adapter;

    QobuzFavoriteListFragment(String type, QobuzEventType reloadEvent1, QobuzEventType reloadEvent2) {
        this.type = type;
        this.reloadEvent1 = reloadEvent1;
        this.reloadEvent2 = reloadEvent2;
    }

    abstract AlbumListAdapter newAdapter();

    abstract void open(QobuzItem item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_favorite_list, null);
            ListView list = (ListView) contentView.findViewById(R.id.vlist);
            adapter = newAdapter();
            list.setAdapter(adapter);
            adapter.setOnItemClickListener(new AlbumListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    open(items.get(position));
                }
            });
        }
        // Runs on every view creation, not only the first, so returning to the tab fetches the
        // favourites again.
        load();
        return contentView;
    }

    private void load() {
        QobuzApi.getFavorites(type, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items = result;
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FilterEvent && (((FilterEvent) data).getType() == reloadEvent1
                || ((FilterEvent) data).getType() == reloadEvent2)) {
            load();
        }
    }
}
