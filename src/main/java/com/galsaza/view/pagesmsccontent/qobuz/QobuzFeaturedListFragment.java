/*
 * Shows a paged list of featured Qobuz artists, loaded by pulling up at the end, and opens an
 * artist's albums when one is tapped. onCreateView builds the views once. onResume and a genre
 * filter event both clear items, set offset back to 0 and call loadFeaturedArtists, which asks
 * QobuzApi for 50 entries from offset. Pulling from the end first sets offset to the current item
 * count. dataCallback posts each page to handler: a page that arrives while items is null or empty
 * becomes items, and later pages go through mergeItems. The adapter then gets the whole list.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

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
import com.galsaza.adapter.qobuz.QobuzArtistListAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class QobuzFeaturedListFragment extends QobuzBaseFragment {
	/**
	 * Handler() binds to the looper of the thread that builds the fragment, so posted updates to
	 * the list and adapter run on that thread.
	 */
	private Handler handler = new Handler();

	private RelativeLayout containerLayout = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;
	/**
	 * Read by the click listener, the refresh listener and both callbacks; it is null until a page
	 * arrives and is set back to null on resume or a genre change.
	 */
	private List<QobuzItem> items = null;
	private QobuzArtistListAdapter adapter = null;
	private Resources resources;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scrollEnabled = false;
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept, so a later onCreateView reuses the same views, adapter and listeners
		// instead of building them again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_qobuz_selectedbyqobuz, null);
			// Must run before bindPageListeners, which needs listView and the adapter set here.
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume drops what was loaded and restarts from the first page.
		items = null;
		offset = 0;
		loadFeaturedArtists();
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
		emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

		listView = (PTRListView) rootView.findViewById(R.id.vlist);
		// Only a pull at the end of the list fires the refresh listener, which treats it as a
		// request for the next page.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getLoadingLayoutProxy().setLoadingTextColor(
				ColorStateList.valueOf(0xFFFFFFFF));
		listView.getRefreshableView().setScrollingCacheEnabled(false);
		showEmptyView(false);

		initPageView(rootView);
		adapter = new QobuzArtistListAdapter(getActivity(),this);
		listView.setAdapter(adapter);
	}

	/**
	 * Start index of the next request. After one full page it is 50, so the next call asks for 50
	 * entries starting at 50.
	 */
	private int offset = 0;

	@Override
	public void bindPageListeners() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(items!=null){
					// offset follows the number of entries kept, not the number the server sent.
					// If a merge drops 2 duplicates from a second page of 50, items holds 98 and
					// the next request starts at 98.
					offset = items.size();
				}
				loadFeaturedArtists();
			}
		});
		adapter.setOnArtistClickListener(new QobuzArtistListAdapter.OnArtistClickListener(){

			@Override
			public void onArtistClick(int position) {
				if (items == null) return;
				AlbumDetailFragment fragment = new AlbumDetailFragment();
				// The cast expects every entry in items to be a SimilarArtistItem. The artist is turned
				// into album info and opened in AlbumDetailFragment.
				SimilarArtistItem artist = (SimilarArtistItem) items.get(position);
				fragment.setAlbum(artist.toAlbumInfo(artist));
				replaceFragment(getActivity(),R.id.vfrag, fragment, true);
			}
			
		});
	}

	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
	}

	/**
	 * Requests the next page of items from the Qobuz API, starting at the current offset.
	 */
	private void loadFeaturedArtists() {
		showEmptyView(false);
		WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.strQobuz("qobuz_Loading____"));
		// The page size is fixed at 50. Every request, first or later, reports to the same
		// dataCallback field.
		QobuzApi.getFeaturedArtists(offset, 50, dataCallback);
	}

	QobuzApi.QobuzApiCallback dataCallback = new QobuzApi.QobuzApiCallback(){

		@Override
		public void onSuccess(final List<QobuzItem> results) {
			// The dialog is hidden before the guard, so it closes even when the result is dropped.
			// adapter is only set in initPageViews, so a result that arrives before the views
			// exist is discarded.
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			if (handler == null || adapter == null)
				return;
			handler.post(new Runnable() {
				public void run() {
					listView.onRefreshComplete();
					// A null page, or an empty first page, leaves items unchanged; pages after
					// offset 0 are merged.
					if (results != null && (results.size() != 0 || offset != 0)) {
						showEmptyView(false);
//						 prev items
						if(items!=null && items.size() > 0){
							mergeItems(results);
						}else{
							// items now refers to the list object the API returned, and later
							// merges append to that same list.
							items = results;
						}
					}

					// The adapter always gets the whole list built up so far. After an empty or
					// null first page, items is still null here.
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
				};
			});
		}

		@Override
		public void onFailure(Throwable error, int code) {
			// On failure, entries already loaded are handed to the adapter again. With nothing
			// loaded, neither the adapter nor the empty view is touched.
			handler.post(new Runnable() {
				public void run() {
					if(items != null && items.size() != 0){
						showEmptyView(false);
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
					}

					listView.onRefreshComplete();
					WAApplication.instance.showLoadingDialog(getActivity(), false, null);
				}
			});
		}
	};
	
	/**
	 * Appends results whose SimilarArtistItem id is not already present and drops other types. Existing
	 * ids A, B with results B, C add only C.
	 */
	private void mergeItems(final List<QobuzItem> results){
		List<QobuzItem> newList = new ArrayList<QobuzItem>();
		for (int i = 0, len = results.size(); i < len; i++) {
			QobuzItem item = results.get(i);
			if(item instanceof SimilarArtistItem){
				boolean isToAdd = false;
				// Each result is compared with every existing entry, so a page of 50 against 100
				// kept entries takes up to 5,000 comparisons.
				for(int j = 0,len0 = items.size(); j < len0; j++){
					QobuzItem item1 = items.get(j);
					// equals is called on the existing entry's id, so each kept SimilarArtistItem
					// needs a non-null id.
					if(item1 instanceof SimilarArtistItem && ((SimilarArtistItem) item1).id.equals(((SimilarArtistItem)item).id)){
						// isToAdd becomes true when the id is already present. Only results that
						// leave it false are appended.
						isToAdd = true;
						break;
					}
				}
				if(!isToAdd){
					newList.add(item);
				}
			}
		}
		
		if(newList!=null){
			// New entries are appended in arrival order, so entries already shown keep their
			// positions for the click listener.
			items.addAll(newList);
		}
	}
	
	
	/**
	 * Empty View
	 * 
	 * @param isEmpty
	 */
	private void showEmptyView(boolean isEmpty) {
		// When true, the empty layout shows the global_none_search string. When false, the layout
		// is only hidden.
		if (isEmpty) {
			emptyLayout.setVisibility(View.VISIBLE);

			String strTemp = resources
					.getString(R.string.global_none_search);
			emptyTextView.setText(strTemp);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// Qobuz, FilterAction.
		if (data instanceof FilterEvent) {
			QobuzEventType type = ((FilterEvent) data).getType();
			// Only the genre filter restarts the list. Other FilterEvent types and other data are
			// handled by the superclass alone.
			if(type == QobuzEventType.Type_MainPage_Filter_Genres)
			{
				items = null;
				offset = 0;
				// Genres 改变
				loadFeaturedArtists();
			}
		}
	}
}
