/*
 * Shows albums in a two-column pull-to-refresh grid and opens a RhapsodyAlbumFragment for the
 * tapped album. The list either comes from setAlbums before the view exists or, when that is null
 * or empty, is requested from RhapsodyApi once the activity is created. With no artist set, the
 * general album list is requested; with an artist, the request uses that artist's first link id.
 * Each request goes through a lazily created callback that stores the result in the shared albums
 * field, hands it to the adapter, and repeats the request after its first and second consecutive
 * failures.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.skin.StringResources;

import java.util.List;

public class AlbumsFragment extends RhapsodyBaseFragment {
	private AlbumGridAdapter albumAdapter;
	
	/**
	 * Shared by the click listener and both callbacks, and always the same list last given to the
	 * adapter, so a grid position indexes it directly.
	 */
	private List<AlbumItem> albums = null;
	private ArtistInfo artist = null;
	
	public void setAlbums(List<AlbumItem> items) {
		this.albums = items;
	}
	
	public void setArtist(ArtistInfo artist) {
		this.artist = artist;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// contentView is cached, so inflation and the three setup steps run only on the first
		// call. They run in this order because the listeners need the grid found in initPageViews.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}
	
	@Override
	public void initPageViews() {
		ptrGridView = (PTRGridView)contentView.findViewById(R.id.vgrid);
		ptrGridView.getRefreshableView().setNumColumns(2);
		ptrGridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
		ptrGridView.getRefreshableView().setVerticalSpacing(0);
		ptrGridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);
		initPageView(contentView);	
		// The adapter starts empty; albums reach it only in onActivityCreated or in a load
		// callback.
		albumAdapter = new AlbumGridAdapter(this);
		albumAdapter.setGridStyle(true);
		ptrGridView.setAdapter(albumAdapter);
	}
	
	@Override 
	public void bindPageListeners() {
		super.bindPageListeners();
		ptrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				 RhapsodyAlbumFragment albumFrag = new RhapsodyAlbumFragment();
				 // The grid position is used as is to index albums.
				 albumFrag.setAlbum(albums.get(position));
				 replaceFragment(getActivity(), R.id.vfrag, albumFrag, true);
			}
		});
	}
	
	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// In either branch, a non-empty preset list is shown without any request; only a null or
		// empty list starts a load.
		if (artist == null) {
			if (albums == null || albums.size() == 0) {
				showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				if (allAlbumsCallback == null) allAlbumsCallback = new AllAlbumsCallback();
				RhapsodyApi.loadAlbums(100, 0, allAlbumsCallback);
			}
			else {
				albumAdapter.setAlbums(albums);
			}
		}
		else {
			// An artist with no links gives no id to request, so the grid stays empty and no
			// loading toast is shown.
			if (artist.links == null || artist.links.size() <= 0) return;
			
			if (albums == null || albums.size() == 0) {
				showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				if (artistAlbumsCallback == null) artistAlbumsCallback = new ArtistAlbumsCallback();
				
				RhapsodyApi.loadArtistAlbums(artist.links.get(0).id, 100, artistAlbumsCallback);
			}
			else {
				albumAdapter.setAlbums(albums);
			}
		}
	}
	
	AllAlbumsCallback allAlbumsCallback;
	
	class AllAlbumsCallback implements DataLoadCallback<AlbumItem> 
	{
		/**
		 * Counts consecutive failures and is reset by a success. The first and second failures
		 * repeat the same request with this callback; once the count reaches 3, nothing more is
		 * requested.
		 */
		private int failureCount = 0;
		
		@Override
		public void onSuccess(List<AlbumItem> results) 
		{
			// The progress dialog is closed before the data changes, on success and on failure
			// alike.
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			
			failureCount = 0;
			albums = results;
			albumAdapter.setAlbums(albums);
		}
		
		@Override
		public void onFailure(Throwable error) 
		{
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			
			failureCount++;
			
			if (failureCount >= 3) {
				
			}
			else {
				RhapsodyApi.loadAlbums(100, 0, this);
			}
		}
	}
	
	ArtistAlbumsCallback artistAlbumsCallback = null;
	
	class ArtistAlbumsCallback implements DataLoadCallback<AlbumItem> 
	{
		/**
		 * Same retry rule as AllAlbumsCallback: requests are repeated until three consecutive
		 * failures.
		 */
		private int failureCount = 0;
		
		@Override
		public void onSuccess(List<AlbumItem> albums2) 
		{
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			
			failureCount = 0;
			albums = albums2;
			albumAdapter.setAlbums(albums);
		}
		
		@Override
		public void onFailure(Throwable error) 
		{
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			
			failureCount++;
			
			if (failureCount >= 3) {
				
			}
			else {
				// Each retry reads artist.links.get(0) again, so it asks for the same artist as
				// the first request.
				RhapsodyApi.loadArtistAlbums(artist.links.get(0).id, 100, this);
			}
		}
	}

}
