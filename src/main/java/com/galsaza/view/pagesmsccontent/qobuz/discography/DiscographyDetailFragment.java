/*
 * Shows a pull-to-refresh grid of an artist's albums and opens an album page when one is tapped.
 * Albums come either through setAlbums or, when none were supplied, from a QobuzApi artist
 * request. Pulling up at the end of the grid asks for the next 50, starting after the albums
 * already held. Each response carries an Artist whose albums are appended to the shared albums
 * list, and showAlbums then redraws the adapter and empty view from that list. View updates are
 * posted through one Handler from the listeners and from the API callback.
 */
package com.galsaza.view.pagesmsccontent.qobuz.discography;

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
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.qobuz.AlbumAdapter;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.artist.Artist;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class DiscographyDetailFragment extends QobuzBaseFragment{
	private Resources resources = null;
	private TextView titleView = null;
	private Button backButton = null;;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;
	/**
	 * Every UI update from the listeners and from loadCallback is posted here, so it runs on the
	 * looper of the thread that constructed the fragment.
	 */
	private Handler handler = new Handler();
	private Button moreButton;
	
	private AlbumAdapter adapter = null;
	/**
	 * Starts as an empty list, so onFragAnimationEnd loads unless setAlbums supplied a non-empty
	 * one. setAlbums may also set null, and every use checks for that.
	 */
	private List<QobuzItem> albums = new ArrayList<QobuzItem>();
	/**
	 * Must be set through setArtist before any load, because loadAlbums reads artist.artistId
	 * without a null check.
	 */
	private AlbumInfo artist = null;
	/**
	 * Start index for each getArtist request. It is 0 for the first load and is reset to the album
	 * count on each pull-up.
	 */
	private int offset = 0;
	
	/**
	 * Replaces the list outright. When the list is non-empty, a later load appends to this same
	 * object with addAll, so the caller's list grows as pages arrive.
	 */
	public void setAlbums(List<QobuzItem> albums)
	{
		this.albums = albums;
	}
	
	public void setArtist(AlbumInfo artist)
	{
		this.artist = artist;
	}
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Built only on the first call. initPageViews runs before bindPageListeners because the
        // listeners attach to views it finds.
        if(contentView==null){
            contentView = inflater.inflate(R.layout.frag_discography_detail, null);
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

	// Shows the supplied albums, or loads them when none were supplied.
	@Override
	protected void onFragAnimationEnd() {
		// The choice runs 100 ms later on the handler, so it sees any setAlbums call made in
		// between.
		handler.postDelayed(new Runnable(){
			
			@Override
			public void run() {
				if(albums == null || albums.size() <= 0){
					loadAlbums();
				}else{
					showAlbums();
				}
				
			}
			
		}, 100);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		gridView.setJustScrolling(false);
		// Pulling up from the end is the only direction enabled, and it drives paging through
		// onPullUpToRefresh.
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
		// The header comes from the skin string table rather than from a caller-supplied title.
		titleView.setText(StringResources.get("qobuz_Discography").toUpperCase());
		setEmptyViewVisible(false);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(contentView);
		// The adapter is filled only by showAlbums.
		adapter = new AlbumAdapter(getActivity());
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
		
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				
			}

			// Loads the next page, starting after the albums already shown.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Example: with 50 albums held, offset becomes 50 and the next request starts
				// there. If albums is null, the previous offset is kept.
				if(albums != null){
					offset = albums.size();
				}
				loadAlbums();
			}
			
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				handler.post(new Runnable(){

					@Override
					public void run() {
						AlbumDetailFragment fragment = new AlbumDetailFragment();
						
						// The position matches the grid because the adapter is given this same
						// albums list. Every entry must be an AlbumInfo.
						AlbumInfo item = (AlbumInfo)albums.get(position);
						// toAlbumInfo converts the tapped entry for the album page, which then
						// replaces the content of the vfrag container.
						fragment.setAlbum(item.toAlbumInfo(item));
						replaceFragment(getActivity(), R.id.vfrag, fragment,true);
						
					}
					
				});
			}

		});
	}

	@Override
	public void finishPageSetup() {
		
	}
	
	private void loadAlbums()
	{
		// The empty view is hidden before each request. showAlbums sets it again once the
		// result or the failure arrives.
		setEmptyViewVisible(false);
		// Both branches of loadCallback hide this indicator again.
		WAApplication.instance.showLoading(getActivity(), true, StringResources.get("qobuz_Loading____"));
		// Asks for the artist with its "albums" extra, 50 per page starting at offset.
		// loadCallback receives the response.
		QobuzApi.getArtist(artist.artistId, "albums", offset, 50, loadCallback);
	}
	
	QobuzApi.QobuzApiCallback loadCallback = new QobuzApi.QobuzApiCallback() {

		@Override
		public void onSuccess(List<QobuzItem> items) {
			// Indicators are cleared on the handler, while the merge below runs on whichever
			// thread invokes onSuccess.
			handler.post(new Runnable(){

				@Override
				public void run() {
					gridView.onRefreshComplete();
					WAApplication.instance.showLoading(getActivity(), false, null);
				}

			});
			
			// The first result is the artist; its albums are appended to those already shown.
			if(items != null && items.size() > 0){
				if(DiscographyDetailFragment.this.albums != null && DiscographyDetailFragment.this.albums.size() > 0){
					// Example: 50 albums held plus a page of 20 gives 70. The cast requires the
					// first result to be an Artist, and any further results are ignored.
					Artist artist = (Artist)items.get(0);
					DiscographyDetailFragment.this.albums.addAll(artist.albums);
				}else{
					Artist artist = (Artist)items.get(0);
					// When nothing was held, the Artist's own albums list becomes the shared list,
					// so later pages are appended to that object. If that list is null, showAlbums
					// shows the empty view.
					DiscographyDetailFragment.this.albums = artist.albums;;
				}
			}
			showAlbums();
		}
		
		@Override
		public void onFailure(Throwable error, int code) {
			handler.post(new Runnable(){

				@Override
				public void run() {
					// A failure keeps the albums already held and redraws them, so the empty view
					// shows only when there were none.
					gridView.onRefreshComplete();
					showAlbums();
					WAApplication.instance.showLoading(getActivity(), false, null);
				}
				
			});
		}

	};
	
	private void showAlbums()
	{
		if(handler != null){
			handler.post(new Runnable(){

				@Override
				public void run() {
					// The empty view and the adapter are set in one posted step, so the message
					// and the grid stay consistent.
					if(albums == null || albums.size() == 0){
						setEmptyViewVisible(true);
					}else{
						setEmptyViewVisible(false);
					}
					adapter.setItems(albums);;
					adapter.notifyDataSetChanged();
				}
				
			});
		}
		
	}
	
	private void setEmptyViewVisible(boolean visible)
	{
		// The text is refilled from global_none_search each time the view is shown. GONE removes
		// the view from the layout.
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
		// Base handling runs first. Only a hide-type FragmentEvent is examined further here.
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
