/*
 * Shows a paged grid of Qobuz playlists and opens a playlist's detail page when a cell is tapped.
 * The views are built once in onCreateView. onResume and a genre filter event reset items and
 * offset and call loadPlaylists, which asks QobuzApi for 50 playlists from offset. A pull-up at
 * the end of the grid sets offset to the current count and loads the next page. dataCallback's
 * onSuccess posts each page to handler, where the first page sets items and later pages are merged
 * without duplicate ids. onFailure touches the views directly.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.QobuzPlaylistGridAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class QobuzPlaylistGridFragment extends QobuzBaseFragment {
	/**
	 * Handler() binds to the looper of the thread that builds the fragment. onSuccess posts its
	 * updates here.
	 */
	private Handler handler = new Handler();

	private RelativeLayout containerLayout = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;
	/**
	 * Holds only what has been loaded since the last reset. It is null until a page arrives and is
	 * cleared on resume and on a genre change.
	 */
	private List<QobuzItem> items = null;
	private QobuzPlaylistGridAdapter adapter = null;
	private Resources resources;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls, so listeners and the adapter are attached only
		// once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_qobuz_playlist, null);
			// Must run before bindPageListeners, which attaches listeners to the gridView found here.
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Grid mode and loading text colour are set again on each q call, as well as in
		// initPageViews.
		gridView.setJustScrolling(false);
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		gridView.getLoadingLayoutProxy().setLoadingTextColor(
				ColorStateList.valueOf(0xFFFFFFFF));
		
		// Every resume reloads from the first page; entries from before are discarded.
		items = null;
		offset = 0;
		loadPlaylists();
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
		emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

		gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
		// With the mode set to PULL_FROM_END, loading happens in onPullUpToRefresh.
		// onPullDownToRefresh has an empty body.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		gridView.getLoadingLayoutProxy().setLoadingTextColor(
				ColorStateList.valueOf(0xFFFFFFFF));
		gridView.getRefreshableView().setScrollingCacheEnabled(false);
		showEmptyView(false);

		initPageView(rootView);
		adapter = new QobuzPlaylistGridAdapter(getActivity(),this);
		gridView.setAdapter(adapter);
	}

	/**
	 * Start index for the next getPlaylists call. It is 0 after a reset and equals items.size()
	 * after a pull-up, e.g. 50 after one full page.
	 */
	private int offset = 0;

	@Override
	public void bindPageListeners() {
		// Unlike the list fragments in this package, this one runs the superclass listener setup
		// before adding its own.
		super.bindPageListeners();

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				if(items!=null){
					// If items is still null, offset keeps its previous value, which is 0 after a
					// reset, so the first page is asked for again.
					offset = items.size();
				}
				loadPlaylists();
			}

		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (items == null) return;
				QobuzPlaylistDetailFragment fragment = new QobuzPlaylistDetailFragment();
				// The grid position indexes items directly, and each entry is expected to be a
				// QobuzTrack, which setPlaylist receives as the playlist.
				QobuzTrack pTrack = (QobuzTrack) items.get(position);
				fragment.setPlaylist(pTrack,true);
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
	private void loadPlaylists() {
		showEmptyView(false);
		WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.strQobuz("qobuz_Loading____"));
		// The page size is 50. The shared dataCallback field handles every page.
		QobuzApi.getPlaylists(offset,50,dataCallback);
	}

	QobuzApi.QobuzApiCallback dataCallback = new QobuzApi.QobuzApiCallback(){

		@Override
		public void onSuccess(final List<QobuzItem> results) {
			// The dialog is closed before the guard, so it is hidden even when the result is
			// discarded because the adapter has not been created yet.
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			if (handler == null || adapter == null)
				return;
			handler.post(new Runnable() {
				public void run() {
					gridView.onRefreshComplete();
					// A null page, or an empty first page, leaves items unchanged, while any page
					// with offset above zero goes on to merge.
					if (results != null && (results.size() != 0 || offset != 0)) {
						showEmptyView(false);
//					 prev items
						if(items!=null && items.size() > 0){
							mergeItems(results);
						}else{
							// items takes the returned list object itself; later merges add to
							// that same list.
							items = results;
						}
					}

					// The adapter is always given the full list. If the first page came back empty
					// or null, that list is still null.
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
				};
			});
		}

		@Override
		public void onFailure(Throwable error, int code) {
			// Unlike onSuccess, this body is not posted to handler, so it runs on whichever thread
			// delivers the failure. Entries already loaded are reapplied; with none, only the pull
			// indicator and dialog are reset.
			if(items!=null && items.size() != 0){
				showEmptyView(false);
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
			gridView.onRefreshComplete();
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
		}
		
	};
	
	/**
	 * Appends each QobuzTrack in results whose id is not already in items and skips results of
	 * other types. With existing ids A, B and results B, C, only C is added. Each result is
	 * checked against every kept entry, and equals is called on the kept entry's id, so those ids
	 * must be non-null. isToAdd is true when a match was found, and only results that leave it
	 * false reach newList, which is appended in arrival order so positions already shown stay the
	 * same.
	 */
	private void mergeItems(final List<QobuzItem> results){
		List<QobuzItem> newList = new ArrayList<QobuzItem>();
		for (int i = 0, len = results.size(); i < len; i++) {
			QobuzItem item = results.get(i);
			if(item instanceof QobuzTrack){
				boolean isToAdd = false;
				for(int j = 0,len0 = items.size(); j < len0; j++){
					QobuzItem item1 = items.get(j);
					if(item1 instanceof QobuzTrack && ((QobuzTrack) item1).id.equals(((QobuzTrack)item).id)){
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
			items.addAll(newList);
		}
	}
	
	
	/**
	 * Empty View
	 * 
	 * @param isEmpty
	 */
	private void showEmptyView(boolean isEmpty) {
		// When true, the empty layout is shown with the global_none_search text; when false, it is
		// hidden.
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
			// Only the genre filter clears and reloads the grid. Any other event is left to the
			// superclass update.
			if(type == QobuzEventType.Type_MainPage_Filter_Genres)
			{
				items = null;
				offset = 0;
				// Genres 改变
				loadPlaylists();
			}
		}
	}
}
