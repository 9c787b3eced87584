/*
 * Shows a two-column pull-to-refresh grid of albums that a caller supplies through setAlbums,
 * under a localized title. createView inflates the layout once, and on later calls it reuses that
 * view, then reruns initPageViews, bindPageListeners and finishPageSetup. Tapping an album opens a
 * detail fragment for that item. The back button pops the back stack, and the more button opens a
 * search fragment.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.skin.StringResources;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * @ingroup tidal
 * @brief 类似专辑界面类
 */
public class SimilarAlbumsFragment extends TidalRefreshFragment implements Observer
{
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private Handler handler = new Handler();
	private Resources resources = null;
	private TrackListAdapter adapter = null;
	
	private List<MusicItem> albums = new ArrayList<MusicItem>();
	/**
	 * Passed to the adapter constructor in initPageViews, and stays empty until setAlbums is
	 * called.
	 */
	private String albumsTitle = ""; 
	
	public void setAlbums(List<MusicItem> data, String album)
	{
		// Stores the caller's list by reference. Call this before the view is created, because
		// initPageViews hands this list to the adapter.
		albums = data;
		albumsTitle = album;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate because initPageViews and onResume both read resources.
		resources = WAApplication.instance.getResources();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A view can have only one parent. On later calls the cached view is detached from
		// whichever parent held it before it is returned and attached again.
		if(contentView == null)
		{
			contentView = inflater.inflate(com.galsaza.Creative.R.layout.frag_tidal_otheralbums_info, null);
		}
		else
		{
			ViewGroup p = (ViewGroup)contentView.getParent();
			if (p != null) {
				p.removeView(contentView);
			}
		}
		
		// Order matters: bindPageListeners uses the buttons and adapter that initPageViews assigns.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		
		return contentView;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        pullGridView.setJustScrolling(false);
        // Pull-to-refresh from the top is turned off in initPageViews, so only the pull from the
        // end stays active.
        pullGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END); // 加载更多
        pullGridView.getLoadingLayoutProxy().setLoadingTextColor(resources.getColorStateList(com.galsaza.Creative.R.color.gray_light));
    }

	@Override
	public void initPageViews()
	{
		backButton = (Button)contentView.findViewById(com.galsaza.Creative.R.id.vback);
		titleView = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.vtitle);
		moreButton = (Button)contentView.findViewById(com.galsaza.Creative.R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(contentView);
		
		titleView.setText(StringResources.getString("tidal_Similar_Albums").toUpperCase());
		setProgressVisible(false);
		
		// The grid goes into the inherited pullGridView field, which onResume configures later, so
		// onResume relies on initPageViews having run first.
		pullGridView = (PTRGridView)contentView.findViewById(com.galsaza.Creative.R.id.vgrid);
		pullGridView.getRefreshableView().setNumColumns(2);
		pullGridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(com.galsaza.Creative.R.dimen.width_20));
		pullGridView.getRefreshableView().setVerticalSpacing(resources.getDimensionPixelSize(com.galsaza.Creative.R.dimen.width_20));
		pullGridView.setPadding(resources.getDimensionPixelSize(com.galsaza.Creative.R.dimen.width_20), resources.getDimensionPixelSize(com.galsaza.Creative.R.dimen.width_20),
				resources.getDimensionPixelSize(com.galsaza.Creative.R.dimen.width_20), resources.getDimensionPixelSize(com.galsaza.Creative.R.dimen.width_20));
		// The -1 and albumsTitle are passed to the adapter as they are, and setItems receives the
		// same list object that setAlbums stored.
		adapter = new TrackListAdapter(getActivity(), albumsTitle, -1);
		adapter.setItems(albums);
	    pullGridView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners()
	{
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		adapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener() 
		{
			@Override
			public void onAlbumClick(int position) {
				TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
				// albumId is written onto the element stored in albums itself, not onto a copy.
				MusicItem item = albums.get(position);
				// The detail fragment receives the item with albumId equal to its own id. For
				// example, an item with id 1234 is opened as type "albums" with albumId 1234.
				item.albumId  = item.id;
				fragment.setItemAndType(item, "albums");
				FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, fragment, true);
			}
		});
	}

	@Override
	public void finishPageSetup() 
	{
		// Defers entirely to the base class and adds no setup of its own.
		super.finishPageSetup();
	}
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Views are matched by identity against the fields assigned in initPageViews.
			if(v == backButton) {
				FragmentUtils.popBackStack(getActivity());
			}
			else if(v == moreButton) {
				TidalSearchFragment fragment = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, fragment, true);
			}
		}
	};
}
