/*
 * Presents one genre as a scrolling list whose header rows are added in sequence: sub-genre tags,
 * a four-tile featured grid, a centred "Playlists" title, and then the genre's playlists as the
 * list rows. Loading starts only in onFragAnimationEnd. It adds the tag headers at once and posts
 * the featured grid and the playlists step 100 ms and 200 ms later on rhapsodyHandler, which fixes
 * their order in the list. The featured grid fires four independent loads whose callbacks fill the
 * tile images and keep the lists that tile clicks later pass to the next fragment. Tapping a tag,
 * tile or playlist pushes a new fragment into R.id.vfrag.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.TagGridAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.ArtistItem2;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import app.core.ThemeColors;

import java.util.List;
import java.util.Observable;

/**
 * Shows one genre as a single list: sub-genre tags, a four-tile featured grid, a playlists title
 * and then the playlists, all added as list header views. setCategory must be called before
 * onFragAnimationEnd runs; with a null category nothing is loaded and the title stays empty.
 */
public class RhapsodyDetailFragment extends RhapsodyBaseFragment {
	
	private Button backButton = null;
	
	private TextView titleView = null;
	
	private Button moreButton = null;
	
	/**
	 * Genre being shown: name becomes the title, subGenres the tag headers, and genres.get(0) is
	 * the id for the four featured loads; the playlists load uses category.id itself.
	 */
	private ArtistInfo category = null;
	
	private ExpendGridView tagsGrid = null;
	
	/**
	 * Shared by the back and more buttons and told apart by reference, so it only acts for those
	 * two views.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				FragmentUtils.popBackStack(getHostActivity());
			} else if(v == moreButton) {
				// The more button opens a plain search page with no link to the current genre.
				RhapsodySearchFragment fragment_search = new RhapsodySearchFragment();
				replaceFragment(getHostActivity(), R.id.vfrag, fragment_search, true);
			}
		}
	};
	
	/**
	 * 播放列表
	 */
	com.galsaza.api.rhapsody.callback.DataLoadCallback itemsCallback = new com.galsaza.api.rhapsody.callback.DataLoadCallback<Playlist>() {

		@Override
		public void onLoaded(List<Playlist> data) {
			// A null or empty result hides the title row but keeps its space (INVISIBLE, not
			// GONE), so the header count used in onItemClick stays the same.
			if((data==null) || (data.size()==0)) {
				playlistsHeader.setVisibility(View.INVISIBLE);
			} else {
				playlistsHeader.setVisibility(View.VISIBLE);
			}
			// onItemClick indexes this field, so it must hold the same list the adapter was given.
			items = data;
			adapter.setItems(data);
			// The loading indicator is cleared on both success and error.
			WAApplication.instance.showLoading(getHostActivity(), false, null);
		}

		@Override
		public void onError(Throwable t) {
			// On error items and the adapter are left as they were, so the list stays as it was
			// before the load.
			playlistsHeader.setVisibility(View.INVISIBLE);
			WAApplication.instance.showLoading(getHostActivity(), false, null);
		}
	};
	
	private com.galsaza.adapter.rhapsody.PlaylistAdapter adapter;
	
	private List<Playlist> items;
	
	/**
	 * The shared page header bar; it is made visible because the same layout is used with the bar
	 * hidden elsewhere.
	 */
	View headerView;
	
	public void setCategory(ArtistInfo category) {
		this.category = category;
	}
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The view is inflated and wired only once; later calls return the same pageContentView along
		// with its adapter and header views.
		if (null == pageContentView) {
			// Inflated with no parent, so layout params come from whatever container the base
			// fragment attaches it to.
			pageContentView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
			// initPageViews must run first, because bindPageListeners attaches listeners to the
			// buttons and list that it looks up.
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}	
		return pageContentView;
	}

	@Override
	public void initPageViews() {
		headerView = pageContentView.findViewById(R.id.vheader);
		headerView.setVisibility(View.VISIBLE);
		backButton = (Button) pageContentView.findViewById(R.id.vback);
		titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
		moreButton = (Button) pageContentView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(pageContentView);
		ptrListView = (PTRListView) pageContentView.findViewById(R.id.vlist);
		// A transparent divider makes the gaps between rows invisible without changing the divider
		// mechanism.
		ptrListView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
		// Created empty; rows appear only after itemsCallback hands it the loaded playlists.
		adapter = new com.galsaza.adapter.rhapsody.PlaylistAdapter(this);
		ptrListView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions count the header rows too; with a tag grid, a featured grid and
				// the playlists title as headers, position 3 becomes 0 and maps to items[0].
				position -= ptrListView.getRefreshableView().getHeaderViewsCount();
				// Clicks on header rows give a negative index and are ignored, as are positions
				// past the loaded list.
				if((position>=0) && (position<items.size())) {
					Playlist playlist = items.get(position);
					RhapsodyPlaylistFragment playlistFragment = new RhapsodyPlaylistFragment();
					playlistFragment.setPlaylist(playlist);
					replaceFragment(getHostActivity(), R.id.vfrag, playlistFragment, true);
				}
			}
			
		});
	}

	@Override
	public void finishPageSetup() {
		updateRefreshModes();
	}
	
	private void updateRefreshModes() {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void onFragAnimationEnd() {
		super.onFragAnimationEnd();
		if(category != null) {
			// The title is shown in upper case using the default locale.
			titleView.setText(category.name.toUpperCase());
			addTagHeaders();
			// Both posts use the same handler, so the featured grid (100 ms) is always added
			// before the playlists title (200 ms), and both come after the tag headers added just
			// above.
			rhapsodyHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					addFeaturedHeaders();
				}
			}, 100);
			showToast(StringResources.get("playview_Loading____"), true, 5000);
			rhapsodyHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					addPlaylistsHeader();
					// Up to 100 playlists for the genre's own id; the playlists title is created
					// in this same runnable just before, so itemsCallback always finds it.
					RhapsodyApi.loadPlaylists(category.id, 100, itemsCallback);
				}
			}, 200);
		}
	}
	
	/**
	 * Adds nothing when the genre has no sub-genres, so the header count then depends only on the
	 * featured grid and title.
	 */
	private void addTagHeaders() {
		if(this.category.subGenres != null && this.category.subGenres.size()>0) {
	    	LayoutInflater inflater = LayoutInflater.from(getHostActivity());
	    	View o = inflater.inflate(R.layout.layout_child_tags, null);
	    	tagsGrid = (ExpendGridView) o.findViewById(R.id.child_tags_grid);
	    	
	    	// with an odd count the last tag is left out of the grid and added as its own row below
	    	int length = -1;
	    	// With 4 sub-genres length stays -1 and all 4 go in the two-column grid; with 5,
	    	// length is 4, the grid gets 4 and the fifth gets the extra row added below.
	    	if(this.category.subGenres.size()%2==0) {
	    		length = -1;
	    	} else {
	    		length = this.category.subGenres.size()-1;
	    	}
	    	TagGridAdapter adapter = new TagGridAdapter(this.category.subGenres, length);
	    	adapter.setTagClickListener(new com.galsaza.adapter.rhapsody.TagGridAdapter.TagClickListener() {

				@Override
				public void onTagClicked(int position, List<ArtistInfo> list) {
					// A tag click opens another detail page for that sub-genre, so the navigation
					// can go as deep as the genre tree.
					ArtistInfo category = list.get(position);
					RhapsodyDetailFragment detailFragment = new RhapsodyDetailFragment();
					detailFragment.setCategory(category);
					replaceFragment(getHostActivity(), R.id.vfrag, detailFragment, true);
				}
			});
	    	
	    	tagsGrid.setAdapter(adapter);

	    	ptrListView.getRefreshableView().addHeaderView(o);
	    	if(length != -1) {
	    		// A final local copy of the last sub-genre, which the click listener below
	    		// captures; it shadows the category field inside this block.
	    		final ArtistInfo category = this.category.subGenres.get(this.category.subGenres.size()-1);
				RelativeLayout featuredView = (RelativeLayout) LayoutInflater.from(getHostActivity()).inflate(R.layout.rhapsody_tag_item, null);
				featuredView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						RhapsodyDetailFragment detailFragment = new RhapsodyDetailFragment();
						detailFragment.setCategory(category);
						replaceFragment(getHostActivity(), R.id.vfrag, detailFragment, true);
					}
				});
				
				// The item layout is reused from the tag grid, so its inner view gets left, right
				// and bottom margins of width_10 to sit as a full-width row.
				RelativeLayout childView = (RelativeLayout) featuredView.getChildAt(0);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childView.getLayoutParams();
				params.leftMargin = (int) resources.getDimension(R.dimen.width_10);
				params.rightMargin = (int) resources.getDimension(R.dimen.width_10);
				params.bottomMargin = (int) resources.getDimension(R.dimen.width_10);
				childView.setLayoutParams(params);
				
				TextView featuredTitle = (TextView) featuredView.findViewById(R.id.featured_tag);
				featuredTitle.setText(category.name);
				ptrListView.getRefreshableView().addHeaderView(featuredView);
	    	}
		}
    }
	
	TextView playlistsHeader;
	/**
	 * Built in code rather than inflated; AbsListView.LayoutParams are required because it is
	 * added as a ListView header, with height width_40 and font_18 in pixels.
	 */
	private void addPlaylistsHeader() {
		playlistsHeader = new TextView(getHostActivity());
		playlistsHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				(int) resources.getDimension(R.dimen.width_40)));
		playlistsHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_18));
		playlistsHeader.setTextColor(ThemeColors.pressedText);
		playlistsHeader.getPaint().setFakeBoldText(true);
		playlistsHeader.setGravity(Gravity.CENTER);
		TextViewUtils.setText(playlistsHeader, StringResources.get("napster_Playlists").toUpperCase(), 0);
		ptrListView.getRefreshableView().addHeaderView(playlistsHeader);
	}
	
	private ExpendGridView featuredGrid = null;
	private com.galsaza.adapter.rhapsody.FeaturedAdapter featuredAdapter = null;
	/**
	 * Returns without a grid when the genre has no sub-genre list in genres, since every tile load
	 * uses genres.get(0).
	 */
	private void addFeaturedHeaders() {
		if((category.genres==null) || (category.genres.size()==0))
			return;
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());
    	View o = inflater.inflate(R.layout.rhapsody_tag_new_featured_popular_stations, null);
    	featuredGrid = (ExpendGridView) o.findViewById(R.id.genre_4_option);
    	featuredAdapter = new com.galsaza.adapter.rhapsody.FeaturedAdapter(this);
    	featuredAdapter.setFeaturedClickListener(new com.galsaza.adapter.rhapsody.FeaturedAdapter.FeaturedClickListener() {

			@Override
			public void onFeatureClicked(int position) {
				if(position == 0) {
					// If albums have not arrived, the tap shows the loading toast and starts the
					// albums load again instead of navigating; a later tap opens the page.
					if(albums == null) {
						showToast(StringResources.get("playview_Loading____"), true, 5000);
						RhapsodyApi.loadAlbums(category.genres.get(0).id, 100, albumsCallback);
						return;
					}
					NewReleasesFragment releasesFragment = new NewReleasesFragment();
					releasesFragment.setAlbums(albums);
					releasesFragment.setCatalog(category);
					replaceFragment(getHostActivity(), R.id.vfrag, releasesFragment, true);
				} else if(position == 1) {
					RhapsodyFeaturedFragment featuredFragment = new RhapsodyFeaturedFragment();
					// Tiles 1 to 3 pass whatever their list holds at tap time, which is null until
					// the matching callback has loaded.
					featuredFragment.setFeatures(playlists);
					featuredFragment.setFeatureMode(2);
					replaceFragment(getHostActivity(), R.id.vfrag, featuredFragment, true);
				} else if(position == 2) {
					RhapsodyPopularFragment popularFragment = new RhapsodyPopularFragment();
					popularFragment.setDetail(category);
					popularFragment.setAlbumList(topAlbums);
					replaceFragment(getHostActivity(), R.id.vfrag, popularFragment, true);
				} else if(position == 3) {
					RhapsodyStationFragment stationFragment = new RhapsodyStationFragment();
					stationFragment.setStations(artists);
					stationFragment.setGenre(category);
					replaceFragment(getHostActivity(), R.id.vfrag, stationFragment, true);
				}
			}
		});
    	featuredGrid.setAdapter(featuredAdapter);
		
    	ptrListView.getRefreshableView().addHeaderView(o);
    	// The four loads run in parallel and may finish in any order; each callback only sets its
    	// own tile image and list.
    	RhapsodyApi.loadAlbums(category.genres.get(0).id, 100, albumsCallback);
    	RhapsodyApi.loadPosts(category.genres.get(0).id, 100, playlistsCallback);
    	RhapsodyApi.loadTopAlbums(category.genres.get(0).id, 100, topAlbumsCallback);
    	RhapsodyApi.loadArtists(category.genres.get(0).id, artistsCallback);
	}
	
	private List<AlbumItem> albums = null;
	/**
	 * A failure below the third in a row re-requests albums with this same callback; a success
	 * resets the count.
	 */
	private com.galsaza.api.rhapsody.callback.DataLoadCallback albumsCallback = new com.galsaza.api.rhapsody.callback.DataLoadCallback<AlbumItem>() {
		private int errorCount = 0;
		@Override
		public void onLoaded(List<AlbumItem> items) {
			errorCount = 0;
			albums = items;
			if((items != null) && (items.size() != 0)) {
				// The tile image is the 500x500 picture of the first album, built from imageBase
				// and its id.
				String imageUrl = String.format(RhapsodyApi.imageBase() + "/albums/%s/images/500x500.png?montage=1x1", albums.get(0).id);
				featuredAdapter.setFeatureImage(0, imageUrl);
			}
		}

		@Override
		public void onError(Throwable t) {
			errorCount++;
			if(errorCount >= 3) {
			} else {
				RhapsodyApi.loadAlbums(category.genres.get(0).id, 100, this);
			}
		}
	};
	
	private List<PostItem> playlists = null;
	/**
	 * Keeps the genre's posts for tile 1 and uses the first post's imageUrl as that tile's
	 * picture.
	 */
	private com.galsaza.api.rhapsody.callback.DataLoadCallback playlistsCallback = new com.galsaza.api.rhapsody.callback.DataLoadCallback<PostItem>() {
		private int errorCount = 0;
		@Override
		public void onLoaded(List<PostItem> items) {
			errorCount = 0;
			playlists = items;
			if((items != null) && (items.size() != 0)) {
				String imageUrl = playlists.get(0).imageUrl;
				featuredAdapter.setFeatureImage(1, imageUrl);
			}
		}

		@Override
		public void onError(Throwable t) {
			errorCount++;
			if(errorCount >= 3) {
			}
		}
	};
	
	private List<AlbumItem> topAlbums = null;
	/**
	 * Keeps the top albums for tile 2; the image is the first album's 500x500 picture, as in
	 * albumsCallback.
	 */
	private com.galsaza.api.rhapsody.callback.DataLoadCallback topAlbumsCallback = new com.galsaza.api.rhapsody.callback.DataLoadCallback<AlbumItem>() {
		private int errorCount = 0;
		@Override
		public void onLoaded(List<AlbumItem> items) {
			errorCount = 0;
			topAlbums = items;
			if((items != null) && (items.size() != 0)) {
				String imageUrl = String.format(RhapsodyApi.imageBase() + "/albums/%s/images/500x500.png?montage=1x1", topAlbums.get(0).id);
				featuredAdapter.setFeatureImage(2, imageUrl);
			}
		}

		@Override
		public void onError(Throwable t) {
			errorCount++;
			if(errorCount >= 3) {
			}
		}
	};
	
	private List<ArtistItem2> artists = null;
	/**
	 * Keeps the artists for the stations tile 3, whose picture is the first artist's image.url.
	 */
	private com.galsaza.api.rhapsody.callback.DataLoadCallback artistsCallback = new com.galsaza.api.rhapsody.callback.DataLoadCallback<ArtistItem2>() {
		private int errorCount = 0;
		@Override
		public void onLoaded(List<ArtistItem2> items) {
			artists = items;
			if((items != null) && (items.size() != 0)) {
				String imageUrl = artists.get(0).image.url;
				featuredAdapter.setFeatureImage(3, imageUrl);
			}
		}

		@Override
		public void onError(Throwable t) {
			errorCount++;
			if(errorCount >= 3) {
			}
		}
	};
	
	/**
	 * Scroll position and pixel offset of the first visible row, saved in onPause and restored in
	 * onResume; both start at 0 so the first resume shows the top.
	 */
	int scrollPosition2 = 0;
	int scrollOffset = 0;
	@Override
	public void onResume() {
		super.onResume();
		ptrListView.getRefreshableView().setSelectionFromTop(scrollPosition2, scrollOffset);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// getTop of the first child is usually zero or negative when it is partly scrolled off,
		// and restoring it keeps the same row at the same pixel position.
		scrollPosition2 = ptrListView.getRefreshableView().getFirstVisiblePosition();
		View firstChild = ptrListView.getRefreshableView().getChildAt(0);
		scrollOffset = (firstChild == null) ? 0 : firstChild.getTop();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if(data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType()==FragmentEventType.TYPE_FRAGMENT_HIDE) {
				// The refresh is posted to handler, so it runs from the handler's queue rather
				// than inside the observer call.
				rhapsodyHandler.post(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
