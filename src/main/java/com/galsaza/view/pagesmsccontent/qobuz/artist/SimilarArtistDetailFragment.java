/*
 * Displays a pull-to-refresh grid of artists similar to a given artist, and opens an artist page
 * when one is tapped. The caller supplies either a ready list through setItems or an artist
 * through setArtistAndTitle. Once the entry animation ends, the fragment shows the list it has or
 * requests a page of similar artists from QobuzApi. The shared items list feeds the adapter, the
 * empty-state check and click lookups alike, and the load callback extends it before showArtists
 * redraws. UI changes are posted through one Handler, so they run on the looper of the thread that
 * built the fragment.
 */
package com.galsaza.view.pagesmsccontent.qobuz.artist;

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

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.qobuz.SimilarArtistAdapter;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;

import java.util.List;
import java.util.Observable;

public class SimilarArtistDetailFragment extends QobuzBaseFragment{
	private Resources resources = null;
	private TextView titleView = null;
	private Button backButton = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;
	/**
	 * Created along with the fragment, so every post from the listeners and from loadCallback runs
	 * on the looper of the constructing thread rather than on the caller's thread.
	 */
	private Handler handler = new Handler();
	private Button moreButton;
	
	private String title = "";
	private SimilarArtistAdapter adapter = null;
	/**
	 * Used by the adapter, the empty-view check and the click handler, where null or empty means
	 * nothing to show. A list given through setItems is the same object that addAll later extends
	 * in place.
	 */
	private List<QobuzItem> items = null;
	/**
	 * Must be set before a load starts, because loadSimilarArtists reads its artistId without a
	 * null check.
	 */
	private AlbumInfo artist = null;
	/**
	 * Passed to QobuzApi.getSimilarArtists alongside a page size of 50.
	 */
	private int offset = 0;
	
	public void setItems(List<QobuzItem> items)
	{
		this.items = items;
	}
	
	/**
	 * Must run before createView, because initPageViews copies the title into the header only
	 * once, upper-cased, and shows null as an empty string.
	 */
	public void setArtistAndTitle(AlbumInfo artist, String title)
	{
		this.artist  = artist;
		this.title = title;
	}
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The view is built once and reused on later calls. initPageViews must come before
        // bindPageListeners because the listeners attach to views it looks up.
        if(contentView==null){
            contentView = inflater.inflate(R.layout.frag_similar_artist_detail, null);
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

	// Shows the supplied items, or loads them when none were supplied.
	@Override
	protected void onFragAnimationEnd() {
		// The check runs 100 ms later on the handler, so a list set in that gap is still used.
		handler.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				if(items != null && items.size() > 0){
					showArtists();
				}else{
					loadSimilarArtists();
				}
				
			}
			
		}, 100);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		gridView.setJustScrolling(true);
		// Only pulling from the end of the grid is enabled, and the indicator text is drawn in
		// white.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
	}



	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		titleView = (TextView)contentView.findViewById(R.id.vtitle);
		backButton = (Button)contentView.findViewById(R.id.vback);
		moreButton = (Button)contentView.findViewById(R.id.vmore);
		emptyLayout = (RelativeLayout)contentView.findViewById(R.id.emtpy_layout);
		emptyTextView = (TextView)contentView.findViewById(R.id.emtpy_textview);
		gridView = (PTRGridView)contentView.findViewById(R.id.vgrid);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(contentView);
		titleView.setText(title == null ? "" : title.toUpperCase());
		setEmptyViewVisible(false);
		// The adapter is also given this fragment. Items reach it only through showArtists.
		adapter = new SimilarArtistAdapter(getActivity(), this);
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
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// position indexes into items. This lines up with the grid only because
				// showArtists hands the adapter this same list. The cast requires every entry
				// to be an SimilarArtistItem.
				handler.post(new Runnable(){

					@Override
					public void run() {
						ArtistFragment fragment = new ArtistFragment();
						
						SimilarArtistItem item = (SimilarArtistItem)items.get(position);
						// The tapped artist is converted into the AlbumInfo that
						// ArtistFragment.setArtist takes, and the new page replaces the content of
						// the vfrag container.
						fragment.setArtist(item.toAlbumInfo(item));
						replaceFragment(getActivity(), R.id.vfrag, fragment,true);
						
					}
					
				});
			}

		});
	}

	@Override
	public void finishPageSetup() {
		
	}
	
	private void loadSimilarArtists()
	{
		// Both branches of loadCallback hide this indicator again.
		WAApplication.instance.showLoading(getActivity(), true, StringResources.get("qobuz_Loading____"));
		// The response, or the failure, arrives in loadCallback.
		QobuzApi.getSimilarArtists(artist.artistId, offset, 50, loadCallback);
	}
	
	QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {

		@Override
		public void onSuccess(List<QobuzItem> items) {
			// Indicators are cleared on the handler. The merge below runs on whichever thread
			// calls onSuccess.
			handler.post(new Runnable(){

				@Override
				public void run() {
					gridView.onRefreshComplete();
					WAApplication.instance.showLoading(getActivity(), false, null);   
				}

			});
			
			// Appends a loaded page to the items already shown.
			if(items != null && items.size() > 0){
				// Example: with 50 items shown and 30 returned, addAll leaves 80. With none shown,
				// the returned list replaces the null or empty one. A null or empty result leaves
				// items unchanged but still triggers a redraw.
				if(SimilarArtistDetailFragment.this.items != null && SimilarArtistDetailFragment.this.items.size() > 0){
					SimilarArtistDetailFragment.this.items.addAll(items);
				}else{
					SimilarArtistDetailFragment.this.items = items;
				}
			}
			showArtists();
		}
		
		@Override
		public void onFailure(Throwable error, int code) {
			handler.post(new Runnable(){

				@Override
				public void run() {
					// A failed load keeps whatever items were already present and redraws them, so
					// the empty view appears only when nothing was held.
					gridView.onRefreshComplete();
					showArtists();
					WAApplication.instance.showLoading(getActivity(), false, null);
				}
				
			});
		}

	};
	
	private void showArtists()
	{
		if(handler != null){
			handler.post(new Runnable(){

				@Override
				public void run() {
					// The empty view and the adapter are updated in the same posted step, so the
					// message and the grid agree.
					if(items == null || items.size() == 0){
						setEmptyViewVisible(true);
					}else{
						setEmptyViewVisible(false);
					}
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
				}
				
			});
		}
		
	}
	
	private void setEmptyViewVisible(boolean visible)
	{
		// The text is refilled from global_none_search each time the view is shown. GONE takes the
		// view out of the layout entirely.
		if(visible){
			emptyLayout.setVisibility(View.VISIBLE);
			final String emptyInfo = resources.getString(R.string.global_none_search);
			emptyTextView.setText(emptyInfo);
		}else{
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Base handling runs first for every notification. Only hide-type FragmentEvent data is
		// examined further here.
		super.update(observable, data);
		if (data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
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

}
