/*
 * Hosts an artist page with three tabs for tracks, albums and similar artists, each shown as a
 * child fragment in a container inside this fragment's view. The caller sets the artist, catalog
 * items, albums, category and starting tab index before the view is built. initPageViews then
 * places the starting tab's fragment, and later tab changes go through the check-change listener.
 * That listener creates each child fragment on first use and reuses it afterwards. The back button
 * pops the back stack, and the more button opens RhapsodySearchFragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.RhapsodyArtistCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;
import app.core.ThemeColors;

import java.util.List;

public class RhapsodyArtistMoreFragment extends RhapsodyBaseFragment {
	private Button backButton = null;
	private TextView titleView = null;
	private Button moreButton = null;
	private TextView artistNameView = null;
	
	private RadioGroup tabGroup;
	private RadioButton tracksTab;
	private RadioButton albumsTab;
	private RadioButton similarTab;
	
	private RhapsodyTrackListFragment trackListFragment = null;
	private RhapsodyAlbumGridFragment albumGridFragment = null;
	private RhapsodyArtistListFragment artistListFragment = null;
	
	private List<CatalogItem> catalogItems;
	private List<AlbumItem> albums;
	private RhapsodyArtistCategory category;
	private ArtistItem artist;
	
	/**
	 * Stays -1 until setTabIndex is called. A value outside 0 to 2 shows no child fragment and
	 * leaves every tab without a background until a tab is picked.
	 */
	private int tabIndex = -1;
	
	private FrameLayout fragmentContainer = null;
	
	public void setCatalogItems(List<CatalogItem> items) {
		catalogItems = items;
	}
	
	public void setAlbums(List<AlbumItem> items) {
		albums = items;
	}
	
	public void setCategory(RhapsodyArtistCategory category) {
		this.category = category;
	}
	
	public void setArtist(ArtistItem artist) {
		this.artist = artist;
	}
	
	public void setTabIndex(int index) {
		tabIndex = index;
	}
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// Setup runs only on the first call; later calls return the cached view.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.frag_rhapsody_artist_more, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}
	
	@Override
	public void initPageViews() {
		backButton = (Button) contentView.findViewById(R.id.vback);
		titleView = (TextView) contentView.findViewById(R.id.vtitle);
		moreButton = (Button) contentView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(contentView);
		
		// The container is found by tag and given an id at runtime, taken from uptime milliseconds
		// cast to int, so that child-fragment replacement has an id to target.
		fragmentContainer = (FrameLayout) contentView.findViewWithTag("artist_more_container");
		fragmentContainer.setId((int)SystemClock.uptimeMillis());
		
		artistNameView = (TextView) contentView.findViewById(R.id.artist_name);
		// Without an artist the name view keeps whatever text the layout gives it.
		if (artist != null) {
			artistNameView.setText(artist.name);
		}
		
		// tab
		tabGroup = (RadioGroup) contentView.findViewById(R.id.rg_tab);
		tracksTab = (RadioButton) contentView.findViewById(R.id.radio_one);
		albumsTab = (RadioButton) contentView.findViewById(R.id.radio_two);
		similarTab = (RadioButton) contentView.findViewById(R.id.radio_three);
		
		tracksTab.setText(StringResources.getString(WAApplication.instance, 0, "napster_Tracks"));
		albumsTab.setText(StringResources.getString(WAApplication.instance, 0, "napster_Albums"));
		similarTab.setText(StringResources.getString(WAApplication.instance, 0, "napster_Similar_Artists"));
		
		// The change listener is attached only later, in bindPageListeners, so check() here does not
		// fire it. That is why the first child fragment is created and placed directly in this
		// method.
		if (tabIndex == 0) {
			tabGroup.check(R.id.radio_one);
			titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());
			
			trackListFragment = new RhapsodyTrackListFragment();
			trackListFragment.setArtistInfo(artist);
			trackListFragment.setTracks(catalogItems);
			FragmentUtils.replaceFragment(getActivity(), fragmentContainer.getId(), trackListFragment, false);
		}
		else if (tabIndex == 1) {
			tabGroup.check(R.id.radio_two);
			titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());
			
			albumGridFragment = new RhapsodyAlbumGridFragment();
			albumGridFragment.setAlbums(albums);
			FragmentUtils.replaceFragment(getActivity(), fragmentContainer.getId(), albumGridFragment, false);
		}
		else if (tabIndex == 2) {
			tabGroup.check(R.id.radio_three);
			titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Similar_Artists").toUpperCase());
			
			artistListFragment = new RhapsodyArtistListFragment();
			artistListFragment.setArtist(category);
			FragmentUtils.replaceFragment(getActivity(), fragmentContainer.getId(), artistListFragment, false);
		}
	}
	
	@Override 
	public void bindPageListeners() {
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// index starts at 0, so an id matching none of the tabs still highlights the
				// tracks tab without changing the fragment.
				int index = 0;
				
				if (checkedId == R.id.radio_one) {
					index = 0;
					titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());
					
					// Each child fragment is built once and kept, so switching back reuses it with
					// the data captured at creation. Setters called on this fragment afterwards do
					// not reach it.
					if (trackListFragment == null) {
						trackListFragment = new RhapsodyTrackListFragment();
						trackListFragment.setArtistInfo(artist);
						trackListFragment.setTracks(catalogItems);
					}
					
					FragmentUtils.replaceFragment(getActivity(), fragmentContainer.getId(), trackListFragment, false);
				}
				else if (checkedId == R.id.radio_two) {
					index = 1;
					titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());
					
					if (albumGridFragment == null) {
						albumGridFragment = new RhapsodyAlbumGridFragment();
						albumGridFragment.setAlbums(albums);
					}
					
					FragmentUtils.replaceFragment(getActivity(), fragmentContainer.getId(), albumGridFragment, false);
				}
				else if (checkedId == R.id.radio_three) {
					index = 2;
					titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Similar_Artists").toUpperCase());
					
					if (artistListFragment == null) {
						artistListFragment = new RhapsodyArtistListFragment();
						artistListFragment.setArtist(category);
					}
					
					FragmentUtils.replaceFragment(getActivity(), fragmentContainer.getId(), artistListFragment, false);
				}
				
				updateTabBackground(index);
			}
		});
	}
	
	private void updateTabBackground(int index) {
		// The background drawable is built and tinted once, then shared by all tabs. If it is
		// null, no tab gets a background.
		if (tabBackground == null) {
			tabBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_rhapsody_tab));
			tabBackground = StringResources.tint(tabBackground, ThemeColors.accentPrimary);
		}
		
		// All three tabs are cleared first so that only the chosen tab keeps the highlight.
		tracksTab.setBackground(null);
		albumsTab.setBackground(null);
		similarTab.setBackground(null);
		
		if (tabBackground != null) {
			if (index == 0) {
				tracksTab.setBackground(tabBackground);
			}
			else if (1 == index) {
				albumsTab.setBackground(tabBackground);
			}
			else if (2 == index) {
				similarTab.setBackground(tabBackground);
			}
		}
	}
	
	@Override
	public void finishPageSetup() {
		setTabTextColors();
		// The starting tab was checked before the listener existed, so its highlight is applied
		// here from tabIndex.
		updateTabBackground(tabIndex);
	}
	
	private void setTabTextColors() {
		// Each tab gets its own color state list built from the same inactive and active theme
		// colors.
		tracksTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		albumsTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		similarTab.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves both header buttons and tells them apart by view identity.
			if (v == backButton) {
				FragmentUtils.popBackStack(getActivity());
			}
			else if (v == moreButton) {
				RhapsodySearchFragment search = new RhapsodySearchFragment();
				replaceFragment(getActivity(), R.id.vfrag, search, true);
			}
		}
	};
	
	/**
	 * Filled lazily by updateTabBackground and reused on every later tab change.
	 */
	Drawable tabBackground = null;
}
