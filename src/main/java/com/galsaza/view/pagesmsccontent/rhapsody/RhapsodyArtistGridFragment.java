/*
 * Shows artists in a two-column grid. It loads either the top artists or the artists of a genre,
 * depending on whether setArtistPage was called. onActivityCreated picks the request and starts it
 * with a loading toast. The callback stores the result in items and hands it to the adapter, and a
 * tap on an item opens an artist page for items.get(pos). Items that are already loaded are shown
 * again without a new request.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRGridView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.RhapsodyArtistGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.ArtistItem;

import java.util.List;

public class RhapsodyArtistGridFragment extends RhapsodyBaseFragment {

	private RhapsodyArtistGridAdapter gridAdapter;
	private ArtistInfo artistPage = null;
	private List<ArtistItem> items;

	public void setArtistPage(ArtistInfo artistPage) {
		this.artistPage = artistPage;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == contentView) {
			contentView = inflater.inflate(R.layout.frag_rhapsody_gridview,
					null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();			
		}

		return contentView;
	}

	@Override
	public void initPageViews() {
		ptrGridView = (PTRGridView) contentView.findViewById(R.id.vgrid);
		// Two columns, with width_20 between them and as left and right padding, and no vertical
		// spacing.
		ptrGridView.getRefreshableView().setNumColumns(2);
		ptrGridView.getRefreshableView().setHorizontalSpacing(
				resources.getDimensionPixelSize(R.dimen.width_20));
		ptrGridView.getRefreshableView().setVerticalSpacing(0);
		ptrGridView.setPadding(
				resources.getDimensionPixelSize(R.dimen.width_20), 0,
				resources.getDimensionPixelSize(R.dimen.width_20), 0);
		initPageView(contentView);

		gridAdapter = new RhapsodyArtistGridAdapter(this);
		ptrGridView.setAdapter(gridAdapter);
	}

	@Override
	public void bindPageListeners() {
		super.bindPageListeners();
		ptrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				RhapsodyArtistFragment albumFragment = new RhapsodyArtistFragment();
				// The click position is used directly as the index into items, so the adapter must
				// list the items in the same order with nothing placed before them.
				albumFragment.setArtist((ArtistItem) items.get(pos));
				replaceFragment(getActivity(), R.id.vfrag, albumFragment, true);
			}
		});
	}

	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
	}

	/**
	 * Created lazily in onActivityCreated and then reused, so its failCount carries over between
	 * requests.
	 */
	RawArtistsCallback artistsCallback = null;

	TypedArtistsCallback artistsCallbackTyped = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Three cases are handled. With no artist page, the top 100 artists are loaded from offset
		// 0. A page with genres loads 100 artists of its first genre. A page whose genre list is
		// null or empty loads nothing.
		if (null == artistPage) {
			if (null == items || items.size() == 0) {
				showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);
				if (artistsCallback == null)
					artistsCallback = new RawArtistsCallback();
				RhapsodyApi.getTopArtists(100, 0, artistsCallback);
			} else {
				gridAdapter.setItems(items);
			}
		} else {
			if (null != artistPage.genres && artistPage.genres.size() > 0) {
				if (null == items || items.size() == 0) {
					showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);
					if (artistsCallbackTyped == null)
						artistsCallbackTyped = new TypedArtistsCallback();
					RhapsodyApi.getGenreArtists(
							artistPage.genres.get(0).id, 100,
							artistsCallbackTyped);
				} else {
					gridAdapter.setItems(items);
				}
			}
		}
	}

	class RawArtistsCallback implements DataLoadCallback {
		/**
		 * Reset to 0 on success. Each error increments it and retries while it is at most 3:
		 * failures 1, 2 and 3 retry and failure 4 stops, so a request is tried at most four times
		 * in a row.
		 */
		private int failCount = 0;
		@Override
		public void onSuccess(List items) {
			// Dismisses the loading indicator. onError does the same before it decides whether to
			// retry.
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			failCount = 0;
			RhapsodyArtistGridFragment.this.items = items;
			gridAdapter.setItems(RhapsodyArtistGridFragment.this.items);
		}

		@Override
		public void onError(Throwable t) {
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			failCount++;
			if (failCount <= 3) {
				RhapsodyApi.getTopArtists(100, 0, this);
			}
		}
	}

	class TypedArtistsCallback implements DataLoadCallback<ArtistItem> {
		private int failCount = 0;
		@Override
		public void onSuccess(List<ArtistItem> items) {
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			failCount = 0;
			RhapsodyArtistGridFragment.this.items = items;
			gridAdapter.setItems(RhapsodyArtistGridFragment.this.items);
		}

		@Override
		public void onError(Throwable t) {
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			failCount++;
			// Retries with the first genre again, so artistPage and its genres must still be set
			// when an error arrives.
			if (failCount <= 3) {
				RhapsodyApi.getGenreArtists(
						artistPage.genres.get(0).id, 100, this);
			}
		}
	}
}
