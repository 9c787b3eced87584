/*
 * Lists the artists of one category, which is given through setArtist before the view is built.
 * When the adapter reports a click on an artist, it opens that artist's page. The list's scroll
 * position is saved in onPause and restored in onResume.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.RhapsodyArtistListAdapter;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.RhapsodyArtistCategory;

public class RhapsodyArtistListFragment extends RhapsodyBaseFragment {

	private RhapsodyArtistListAdapter artistAdapter = null;
	private RhapsodyArtistCategory artist;

	public void setArtist(RhapsodyArtistCategory artist) {
		this.artist = artist;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == contentView) {
			contentView = inflater.inflate(R.layout.frag_rhapsody_listview,
					null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}

		return contentView;
	}

	@Override
	public void initPageViews() {
		ptrListView = (PTRListView) contentView.findViewById(R.id.vlist);
		ColorDrawable divColor = new ColorDrawable(resources
				.getColor(R.color.transparent));
		ptrListView.getRefreshableView().setDivider(divColor);
		ptrListView.getRefreshableView().setDividerHeight(0);
		initPageView(contentView);

		// If no category is set before createView, no adapter is attached and the list stays
		// empty.
		if (null != artist) {
			artistAdapter = new RhapsodyArtistListAdapter(this, artist);
			artistAdapter
					.setArtistClickListener(new RhapsodyArtistListAdapter.ArtistClickListener() {

						@Override
						public void onArtistClick(ArtistItem artist) {
							RhapsodyArtistFragment artistFragment = new RhapsodyArtistFragment();
							artistFragment.setArtist(artist);
							replaceFragment(getActivity(), R.id.vfrag,
									artistFragment, true);
						}
					});
			ptrListView.setAdapter(artistAdapter);
		}
	}

	@Override
	public void bindPageListeners() {
	}

	@Override
	public void finishPageSetup() {
	}

	/**
	 * The first visible row and its pixel offset from the list top. Both are written in onPause
	 * and applied in onResume, and both start at 0, the top of the list.
	 */
	int savedFirstVisible = 0;
	int savedTopOffset = 0;

	@Override
	public void onResume() {
		super.onResume();
		ptrListView
				.getRefreshableView()
				.setSelectionFromTop(savedFirstVisible, savedTopOffset);
	}

	@Override
	public void onPause() {
		super.onPause();
		savedFirstVisible = ptrListView.getRefreshableView()
				.getFirstVisiblePosition();
		View v = ptrListView.getRefreshableView().getChildAt(0);
		// With no child views, as on an empty list, the offset falls back to 0. Otherwise a row
		// scrolled 30 pixels above the top gives -30, which setSelectionFromTop later reproduces.
		savedTopOffset = (v == null) ? 0 : v.getTop();
	}
}
