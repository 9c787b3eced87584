/*
 * Displays a fixed album list, given through setAlbums before the view is built, in a two-column
 * grid whose adapter is flagged as coming from an artist, and opens RhapsodyAlbumFragment for a
 * tapped album. Nothing is loaded here; when the list is null or empty no adapter is attached and
 * the grid stays blank.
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
import com.galsaza.model.rhapsody.AlbumItem;

import java.util.List;

public class RhapsodyAlbumGridFragment extends RhapsodyBaseFragment {
	private List<AlbumItem> albums = null;
	
	private AlbumGridAdapter albumAdapter = null;
	
	public void setAlbums(List<AlbumItem> items) {
		albums = items;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Setup runs only on the first call; later calls return the cached view.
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
		
		// Returning here leaves albumAdapter null and the grid without any adapter.
		if (albums == null || albums.size() <= 0) return;
		
		albumAdapter = new AlbumGridAdapter(this);
		albumAdapter.setAlbums(albums);
		albumAdapter.setGridStyle(true);
		albumAdapter.setFromArtist(true);
		ptrGridView.setAdapter(albumAdapter);
	}
	
	@Override 
	public void bindPageListeners() {
		ptrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				 RhapsodyAlbumFragment albumFrag = new RhapsodyAlbumFragment();
				 // The position indexes albums directly, the same list that was passed to the
				 // adapter.
				 albumFrag.setAlbum(albums.get(position));
				 replaceFragment(getActivity(), R.id.vfrag, albumFrag, true);
			}
		});
	}
	
	@Override
	public void finishPageSetup() {
		
	}
}
