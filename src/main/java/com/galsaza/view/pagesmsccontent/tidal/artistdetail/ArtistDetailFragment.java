/*
 * Shows one artist's page: a blurred header image, favorite, play and preset buttons, and up to
 * four sections (tracks, albums, EPs and singles, appears on) that open further fragments when
 * tapped. setArtist supplies the artist and must come before createView; onResume then fires four
 * section requests and a favorites request. All four section requests share sectionLoadListener,
 * which files each list by its type string and counts responses until updateSections can show the
 * non-empty sections. Play and preset actions turn the track list into AlbumInfo items and hand
 * them to PlaybackService, to PresetSaver, or, in alarm mode, to the alarm picker activity.
 */
package com.galsaza.view.pagesmsccontent.tidal.artistdetail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.model.tidal.event.EventType;
import com.galsaza.model.tidal.event.LoginStatusEvent;
import com.galsaza.model.music.cache.MusicCacheManager;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also an Observer, so update can redraw the track rows and play button when a fragment hide event
 * arrives.
 */
public class ArtistDetailFragment extends TidalRefreshFragment implements Observer {
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	/**
	 * Each section has the same five views: a container that stays GONE until updateSections finds
	 * items, a title bar, a header label, a "more" label that opens the full list, and the list or
	 * grid itself.
	 */
	private LinearLayout tracksContent = null;
	private RelativeLayout tracksTitleBar = null;
	private TextView tracksHeaderText = null;
	private TextView tracksMoreText = null;
	private ExpendListView tracksList = null;

	private LinearLayout albumsContent = null;
	private RelativeLayout albumsTitleBar = null;
	private TextView albumsHeaderText = null;
	private TextView albumsMoreText = null;
	private ExpendGridView albumsGrid = null;

	private LinearLayout epsContent = null;
	private RelativeLayout epsTitleBar = null;
	private TextView epsHeaderText = null;
	private TextView epsMoreText = null;
	private ExpendGridView epsGrid = null;

	private LinearLayout appearsOnContent = null;
	private RelativeLayout appearsOnTitleBar = null;
	private TextView appearsOnHeaderText = null;
	private TextView appearsOnMoreText = null;
	private ExpendGridView appearsOnGrid = null;

	/**
	 * contentLayout and emptyLayout are shown one at a time by showEmptyView; contentLayout is
	 * also the anchor view for the preset menu.
	 */
	private LinearLayout contentLayout = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyText = null;

	private View headerView = null;
	private ImageView headerImage = null;
	private Button favoriteButton = null;
	private Button presetButton = null;
	private Button playButton = null;

	/**
	 * Filled by sectionLoadListener from the response whose type matches, and null until then; the
	 * open methods index into them with the position the matching adapter reports.
	 */
	private List<MusicItem> albumList = null;
	private List<MusicItem> trackList = null;
	private List<MusicItem> epsList = null;
	private List<MusicItem> compilationList = null;

	/**
	 * Each grid adapter gets the same section type string that its open method later passes to
	 * TidalDetailFragment.
	 */
	private TrackListAdapter3 trackAdapter = null;
	private TrackListAdapter albumAdapter = null;
	private TrackListAdapter epsAdapter = null;
	private TrackListAdapter compilationAdapter = null;

	private static int unusedCounter = 0;

	/**
	 * Both counters belong to each instance. setArtist resets them to 4 expected and 0 loaded.
	 * The sectionLoadListener callbacks advance loadedCount.
	 */
	private int expectedLoadCount = 0;
	private int loadedCount = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment;
	 * network callbacks post through it so view changes run there.
	 */
	private Handler uiHandler = new Handler();

	private Resources resources = null;

	/**
	 * Set only through setArtist; path serves as the artist id in every request, and name as the
	 * page title and preset title.
	 */
	private TidalCategory artist = null;
	/**
	 * Only the value "artists" enables the favorites lookup and the My Music event sent after a
	 * favorite change.
	 */
	private String artistType = "";

	public void setArtist(TidalCategory category, String artistType) {
		// A null category is ignored: the previous artist, type and counters are kept. Call this
		// before the view is created, because initPageViews and loadHeaderImage read artist.
		if (category != null) {
			this.artistType = artistType;
			// Four is the number of requests loadSections issues, so updateSections runs once all
			// four have answered, whether with items or an error.
			expectedLoadCount = 4;
			loadedCount = 0;
			artist = category;
		}
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated and set up only once; a later createView returns the same view,
		// keeping its adapters and listeners.
		if (pageContentView == null) {
			pageContentView = inflater.inflate(R.layout.frag_tidal_artist_detail,
					null);
			// Order matters here. initPageViews creates the views, adapters and resources.
			// bindPageListeners attaches listeners to those adapters, and finishPageSetup tints views
			// using resources.
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return pageContentView;
	}

	@Override
	public void initPageViews() {
		// Kept for applyTheme, which loads the header and "more" drawables from it.
		resources = WAApplication.instance.getResources();
		// Supplies userId and sessionId for every favorites request, so those requests need this
		// lookup to have happened first.
		account = AccountManager.getInstance().getAccount(sourceId);
		backButton = (Button) pageContentView.findViewById(R.id.vback);
		titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
		moreButton = (Button) pageContentView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(pageContentView);
		// With no artist the title keeps its layout text, and onResume later shows the empty
		// layout.
		if (artist != null) {
			titleView.setText(artist.name.toUpperCase());
		}

		tracksContent = (LinearLayout) pageContentView.findViewById(R.id.content_tracks);
		tracksTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_tracks);
		tracksHeaderText = (TextView) pageContentView.findViewById(R.id.grounp_tracks);
		tracksMoreText = (TextView) pageContentView.findViewById(R.id.vmore_tracks);

		tracksList = (ExpendListView) pageContentView.findViewById(R.id.vgrid_tracks);

		tracksHeaderText.setText(StringResources.getString("tidal_Tracks"));
		tracksMoreText.setText(StringResources.getString("tidal_More"));
		trackAdapter = new TrackListAdapter3(getActivity(), 3);
		trackAdapter.setAlarmMode(isAlarmMode);
		tracksList.setAdapter(trackAdapter);
		// Replaces the text set a few lines up with its upper-case form, which is what shows; the
		// same pattern repeats for the other three headers.
		tracksHeaderText.setText(StringResources.getString("tidal_Tracks").toUpperCase());

		// Sections start hidden and only updateSections reveals them, so an artist with no EPs
		// never shows that header.
		tracksContent.setVisibility(View.GONE);

		albumsContent = (LinearLayout) pageContentView.findViewById(R.id.content_albums);
		albumsTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_albums);
		albumsHeaderText = (TextView) pageContentView.findViewById(R.id.grounp_albums);
		albumsMoreText = (TextView) pageContentView.findViewById(R.id.vmore_albums);

		albumsGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid_albums);
		albumsHeaderText.setText(StringResources.getString("tidal_Albums"));
		albumsMoreText.setText(StringResources.getString("tidal_More"));
		albumAdapter = new TrackListAdapter(getActivity(), "ALBUMS", 4);
		albumsGrid.setAdapter(albumAdapter);
		albumsHeaderText.setText(StringResources.getString("tidal_Albums").toUpperCase());

		albumsContent.setVisibility(View.GONE);

		epsContent = (LinearLayout) pageContentView.findViewById(R.id.content_eps_singles);
		epsTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_eps_singles);
		epsHeaderText = (TextView) pageContentView.findViewById(R.id.grounp_eps_singles);
		epsMoreText = (TextView) pageContentView.findViewById(R.id.vmore_eps_singles);

		epsGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid_eps_singles);
		epsHeaderText.setText(StringResources.getString("tidal_EPS___SINGLES"));
		epsMoreText.setText(StringResources.getString("tidal_More"));
		epsAdapter = new TrackListAdapter(getActivity(), "EPSANDSINGLES", 4);
		epsGrid.setAdapter(epsAdapter);
		epsHeaderText.setText(StringResources.getString("tidal_EPS___SINGLES").toUpperCase());

		epsContent.setVisibility(View.GONE);

		appearsOnContent = (LinearLayout) pageContentView.findViewById(R.id.content_appears_on);
		appearsOnTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_appears_on);
		appearsOnHeaderText = (TextView) pageContentView.findViewById(R.id.grounp_appears_on);
		appearsOnMoreText = (TextView) pageContentView.findViewById(R.id.vmore_appears_on);

		appearsOnGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid_appears_on);
		appearsOnHeaderText.setText(StringResources.getString("tidal_APPEARS_ON"));
		appearsOnMoreText.setText(StringResources.getString("tidal_More"));
		compilationAdapter = new TrackListAdapter(getActivity(), "COMPILATIONS", 4);
		appearsOnGrid.setAdapter(compilationAdapter);
		appearsOnHeaderText.setText(StringResources.getString("tidal_APPEARS_ON").toUpperCase());

		appearsOnContent.setVisibility(View.GONE);

		headerView = pageContentView.findViewById(R.id.content_header);
		// The header is as wide as the screen and two fifths as tall, by integer division: a 1080
		// pixel wide screen gives 1080 * 2 / 5 = 432.
		headerView.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
		headerImage = (ImageView) pageContentView.findViewById(R.id.vcontent_header_img);
		favoriteButton = (Button) pageContentView.findViewById(R.id.vheart);
		presetButton = (Button) pageContentView.findViewById(R.id.vpreset);
		playButton = (Button) pageContentView.findViewById(R.id.vplay);
		// In alarm mode the page only picks music, so favorite and preset actions are hidden; the
		// AppConfig flags can hide them in any mode.
		favoriteButton.setVisibility(isAlarmMode ? View.INVISIBLE : View.VISIBLE);

		// Needs headerImage from the line above and artist from setArtist.
		loadHeaderImage();

		if (isAlarmMode || AppConfig.hidePreset) {
			if (presetButton != null) {
				presetButton.setVisibility(View.INVISIBLE);
			}
		}
		if (AppConfig.hideFavorite) {
			if (favoriteButton != null) {
				favoriteButton.setVisibility(View.INVISIBLE);
			}
		}

		contentLayout = (LinearLayout) pageContentView.findViewById(R.id.layout_content);
		emptyLayout = (RelativeLayout) pageContentView.findViewById(R.id.emtpy_layout);
		emptyText = (TextView) pageContentView.findViewById(R.id.emtpy_textview);
		// The empty layout text; it is shown only from onResume when no artist was set.
		emptyText.setText(StringResources.getString("tidal_NO_Result"));
	}

	/**
	 * Shows the default drawable at once, so it stays visible while the artist image request runs,
	 * on error, and when no artist is set.
	 */
	private void loadHeaderImage() {
		headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
		if (artist == null) {
			return;
		}
		TidalApi.fetchArtistImage("" + artist.path, new TidalApi.FavoriteCallback() {
			@Override
			public void onSuccess(final String url) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Writes to the same TidalCategory object that setArtist received, so
							// anyone holding that object sees the fetched URL.
							artist.imageUrl = url;
							showHeaderBitmap(url);
						}
					});
				}
			}

			@Override
			public void onError(Throwable error) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
						}
					});
				}
			}
		});
	}

	/**
	 * Loads the image as a Bitmap from GlideMgtUtil's default config with memory caching left on
	 * and source disk caching; on success the header shows a blurred version, on failure the
	 * default artist drawable.
	 */
	private void showHeaderBitmap(String url) {
		ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
				.setSkipMemoryCache(false)
				.setAsBitmap(true)
				.setPlaceHolderResId(R.drawable.global_images)
				.setErrorResId(R.drawable.global_images)
				.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
				.build();

		GlideMgtUtil.loadBitmap(getContext(), url, config, new BitmapLoadingListener() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				BlurBannerHelper.setBlurredImage(headerImage, bitmap);
			}

			@Override
			public void onError() {
				DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
			}
		});
	}

	@Override
	public void bindPageListeners() {
		// One clickListener serves every button and "more" label and tells them apart by identity,
		// so it must be bound after initPageViews assigns those fields.
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		tracksMoreText.setOnClickListener(clickListener);
		albumsMoreText.setOnClickListener(clickListener);
		epsMoreText.setOnClickListener(clickListener);
		appearsOnMoreText.setOnClickListener(clickListener);
		trackAdapter
				.setOnTrackClickListener(new TrackListAdapter3.TrackClickListener() {
					@Override
					public void onTrackClick(int position) {
						playTrack(position);
					}
				});
		// trackLoadListener is the adapter's data callback, separate from the section requests in
		// loadSections.
		trackAdapter.setTrackDataListener(trackLoadListener);
		albumAdapter
				.setOnAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
					@Override
					public void onAlbumClick(int position) {
						openAlbum(position);
					}
				});
		epsAdapter
				.setOnAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
					@Override
					public void onAlbumClick(int position) {
						openEpsSingle(position);
					}
				});
		compilationAdapter
				.setOnAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
					@Override
					public void onAlbumClick(int position) {
						openCompilation(position);
					}
				});
		favoriteButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		presetButton.setOnClickListener(clickListener);
	}

	/**
	 * Runs when TrackListAdapter3 reports tracks for an offset: it converts them to AlbumInfo,
	 * skipping items toAlbumInfo returns null for, hands them to showSongList at that offset, sets
	 * the inherited option flags, and attaches the scroll listener to the tracks list. A null or
	 * empty list changes nothing.
	 */
	TrackListAdapter3.TrackDataListener trackLoadListener = new TrackListAdapter3.TrackDataListener() {
		@Override
		public void onTrackData(int offset, List<MusicItem> items) {
			if (items != null && items.size() > 0) {
				int size = items.size();
				// A local list of AlbumInfo that shadows the albumList field; the field keeps its
				// MusicItem list.
				List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();

				for (int i = 0; i < size; i++) {
					MusicItem item = items.get(i);
					AlbumInfo info = MusicItem.toAlbumInfo(item);
					if (info != null) {
						albumList.add(info);
					}
				}

				showSongList(albumList, offset);
				setOption0Enabled(false);
				loadOptions();
				setOption6Enabled(true);
				setOption7Enabled(true);
				setOption4Enabled(true);
				refreshOption3();

				setScrollListener(tracksList);
			}
		}
	};

	/**
	 * Handles a tap on a track row. Outside alarm mode, if the tapped track already matches the
	 * device's current title, album and artist, only the host's loading indicator is shown and
	 * nothing is replayed; otherwise the whole track list becomes the play queue starting at the
	 * tapped position.
	 */
	private void playTrack(int position) {
		List<MusicItem> items = trackList;
		if (items != null && items.size() > 0) {
			if (!isAlarmMode && isCurrentArtist(items.get(position))) {
				showLoading(false);
			} else {
				int size = items.size();
				List<AlbumInfo> albumInfoList = new ArrayList();

				for (int i = 0; i < size; i++) {
					MusicItem item = items.get(i);
					AlbumInfo info = MusicItem.toAlbumInfo(item);
					if (info != null) {
						albumInfoList.add(info);
					}
				}
				String title = titleView.getText().toString();
				String playUrl = TidalUrlBuilder.buildUrl("artists", "" + artist.path, 0, 50);
				// The header names the queue: list name from the page title, source "Tidal", and
				// searchUrl built from the artist path; addToAlarm reuses that searchUrl.
				org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
				item.listName = title;
				item.sourceName = "Tidal";
				item.searchUrl = playUrl;
				item.isRadio = false;
				if (isAlarmMode) {
					// The alarm label puts the track first, so track "Song" on a page titled
					// "ARTIST" gives "Song - ARTIST".
					item.listName = items.get(position).title + " - " + title;
					addToAlarm(item, position);
				} else {
					PlaybackService.playItems(item, albumInfoList, position, new Object[0]);
					// Shows both the host indicator and a loading dialog that showLoading closes
					// after three seconds.
					showLoading(true);
				}
			}
		}
	}

	/**
	 * Opens the album at the tapped position in TidalDetailFragment over R.id.vfrag, then passes
	 * this fragment to attachFragment; albumList is the list updateSections gave albumAdapter, so
	 * positions line up.
	 */
	private void openAlbum(int position) {
		TidalDetailFragment detailFragment = new TidalDetailFragment();
		new MusicItem();
		MusicItem musicItem = albumList.get(position);
		// The section lists carry the album id in id. It is copied into albumId on the shared
		// list item before that item is handed to TidalDetailFragment.
		musicItem.albumId = musicItem.id;
		detailFragment.setData(musicItem, "ALBUMS", false, true);
		FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
		FragmentUtils.attachFragment(getActivity(), this);
	}

	/**
	 * Same flow as openAlbum, for the EPs and singles grid with section type "EPSANDSINGLES".
	 */
	private void openEpsSingle(int position) {
		TidalDetailFragment detailFragment = new TidalDetailFragment();
		new MusicItem();
		MusicItem musicItem = epsList.get(position);
		musicItem.albumId = musicItem.id;
		detailFragment.setData(musicItem, "EPSANDSINGLES", false, true);
		FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
		FragmentUtils.attachFragment(getActivity(), this);
	}

	/**
	 * Same flow as openAlbum, for the appears-on grid with section type "COMPILATIONS".
	 */
	private void openCompilation(int position) {
		TidalDetailFragment detailFragment = new TidalDetailFragment();
		new MusicItem();
		MusicItem musicItem = compilationList.get(position);
		musicItem.albumId = musicItem.id;
		detailFragment.setData(musicItem, "COMPILATIONS", false, true);
		FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
		FragmentUtils.attachFragment(getActivity(), this);
	}

	/**
	 * Views are dispatched by identity, so each branch must compare against the exact field
	 * assigned in initPageViews.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == backButton) {
				FragmentUtils.popBackStack(getActivity());
			} else if (view == moreButton) {
				// The more button opens search rather than a menu.
				TidalSearchFragment localSearch = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, localSearch, true);
				FragmentUtils.attachFragment(getActivity(), ArtistDetailFragment.this);
			} else if (view == epsMoreText) {
				// Each "more" label opens a browse list for a one-item list holding this artist,
				// the current title and the section type; the tracks label below uses
				// TidalTracksFragment with "Tracks" instead.
				TidalBrowseFragment browseFragment = new TidalBrowseFragment();
				browseFragment.setCategories(Arrays.asList(new TidalCategory[] { artist }), titleView.getText().toString(),
						"EPSANDSINGLES");
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, browseFragment, true);
				FragmentUtils.attachFragment(getActivity(), ArtistDetailFragment.this);
			} else if (view == appearsOnMoreText) {
				TidalBrowseFragment browseFragment = new TidalBrowseFragment();
				browseFragment.setCategories(Arrays.asList(new TidalCategory[] { artist }), titleView.getText().toString(),
						"COMPILATIONS");
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, browseFragment, true);
				FragmentUtils.attachFragment(getActivity(), ArtistDetailFragment.this);
			} else if (view == albumsMoreText) {
				TidalBrowseFragment browseFragment = new TidalBrowseFragment();
				browseFragment.setCategories(Arrays.asList(new TidalCategory[] { artist }), titleView.getText().toString(),
						"ALBUMS");
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, browseFragment, true);
				FragmentUtils.attachFragment(getActivity(), ArtistDetailFragment.this);
			} else if (view == tracksMoreText) {
				TidalTracksFragment localTracks = new TidalTracksFragment();
				localTracks.setTrackList(Arrays.asList(new TidalCategory[] { artist }), titleView.getText().toString(),
						"Tracks");
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, localTracks, true);
				FragmentUtils.attachFragment(getActivity(), ArtistDetailFragment.this);
			} else if (view == favoriteButton) {
				// isFavorite comes from the favorites lookup and is flipped only by the add and
				// remove success callbacks, so a tap during a pending request still sees the old
				// value.
				if (isFavorite) {
					removeFromFavorites();
				} else {
					addFavorite();
				}
			} else if (view == playButton) {
				togglePlayback();
			} else if (view == presetButton) {
				openPlayMenu();
			}
		}
	};

	@Override
	public void finishPageSetup() {
		// The base setup runs before applyTheme; applyTheme needs resources, which initPageViews
		// sets.
		super.finishPageSetup();
		applyTheme();
	}

	/**
	 * Runs after a remove request. Success posts to the UI thread, sends a My Music event when the
	 * page is attached, flips isFavorite, swaps the heart icon, closes the dialog and shows a
	 * success toast; error only closes the dialog and shows a failure toast, leaving isFavorite as
	 * it was.
	 */
	private TidalApi.FavoriteCallback removeFavoriteListener = new TidalApi.FavoriteCallback() {
		@Override
		public void onSuccess(String ok) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							LoginStatusEvent event = null;
							if (artistType.equals("artists")) {
								event = new LoginStatusEvent(EventType.Type_My_Music_Artist);
							}
							MusicCacheManager.getInstance().notifyEvent(event);
						}

						isFavorite = !isFavorite;
						favoriteButton.setBackgroundResource(R.drawable.select_icon_heart);
						WAApplication.instance.showLoading(getActivity(), false, null);
						WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Delete_success"));
					}
				});
			}
		}

		@Override
		public void onError(Throwable error) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						WAApplication.instance.showLoading(getActivity(), false, null);
						WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Delete_fail"));
					}
				});
			}
		}
	};

	/**
	 * Mirrors removeFavoriteListener for an add request, setting the selected heart icon on
	 * success.
	 */
	private TidalApi.FavoriteCallback addFavoriteListener = new TidalApi.FavoriteCallback() {
		@Override
		public void onSuccess(String ok) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							LoginStatusEvent event = null;
							if (artistType.equals("artists")) {
								event = new LoginStatusEvent(EventType.Type_My_Music_Artist);
							}
							MusicCacheManager.getInstance().notifyEvent(event);
						}

						isFavorite = !isFavorite;
						WAApplication.instance.showLoading(getActivity(), false, null);
						favoriteButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
						WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Added_successfully"));
					}
				});
			}
		}

		@Override
		public void onError(Throwable error) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						WAApplication.instance.showLoading(getActivity(), false, null);
						WAApplication.instance.showToast(getActivity(), true, StringResources.getString("tidal_Added_failed"));
					}
				});
			}
		}
	};

	/**
	 * Opens a "deleting" dialog and schedules its close after 15000 ms, so the dialog does not
	 * stay up if no callback arrives; removeFavoriteListener also closes it.
	 */
	private void removeFromFavorites() {
		WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tidal_Deleting____"));
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showLoading(getActivity(), false, null);
			}
		}, 15000);
		// 禁止操作
		setProgressVisible(false);
		String id = "" + artist.path;
		// Uses the artist path as the id and the account from initPageViews, so that lookup must
		// have returned an account.
		TidalApi.removeFavorite(account.userId, "artists", id, account.sessionId, removeFavoriteListener);
	}

	private void addFavorite() {
		// Same dialog and 15 second close as removeFromFavorites, with the wait message.
		WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tidal_Please_wait"));
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showLoading(getActivity(), false, null);
			}
		}, 15000);
		// 禁止操作
		setProgressVisible(false);
		// The artist path is the value here; addFavoriteListener handles the answer.
		TidalApi.addFavorite(account.userId, "artists", "artistId", "" + artist.path, account.sessionId, addFavoriteListener);
	}

	/**
	 * Without a current device nothing happens. In alarm mode the first track goes to the alarm
	 * picker. Otherwise, if one of this artist's tracks is current, the press moves STOPPED or
	 * PAUSED_PLAYBACK to PLAYING and PLAYING to PAUSED_PLAYBACK; any other state is kept. If none
	 * is current, the list plays from its first track.
	 */
	private void togglePlayback() {
		DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
		if (deviceInfo != null) {
			if (isAlarmMode) {
				playTracks(0);
			} else {
				PlayStatus playStatus = deviceInfo.playStatus;
				if (isArtistPlaying()) {
					String state = playStatus.getPlayState();
					if (state.equals("STOPPED")) {
						WAApplication.instance.getPlayer().play();
						state = "PLAYING";
					} else if (state.equals("PLAYING")) {
						WAApplication.instance.getPlayer().pause();
						state = "PAUSED_PLAYBACK";
					} else if (state.equals("PAUSED_PLAYBACK")) {
						WAApplication.instance.getPlayer().play();
						state = "PLAYING";
					}

					// The new state is written into the shared PlayStatus at once, so the button
					// and later checks see it before the device reports back.
					playStatus.setPlayState(state);
					updatePlayButton(state);
				} else {
					playTracks(0);
				}
			}
		}
	}

	/**
	 * True when any track in trackList matches the device's current albumInfo on title, album and
	 * artist all at once; a match on title alone is not enough. No device or an empty list gives
	 * false.
	 */
	private boolean isArtistPlaying() {
		boolean result = false;
		DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
		if (deviceInfo != null) {
			PlayStatus playStatus = deviceInfo.playStatus;
			List<MusicItem> items = trackList;
			if (items != null && items.size() > 0) {
				int size = items.size();
				for (int i = 0; i < size; i++) {
					MusicItem item = items.get(i);
					if (playStatus.albumInfo.title.equals(item.title)
							&& playStatus.albumInfo.album.equals(item.album)
							&& playStatus.albumInfo.artist.equals(item.artist)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Posted to the UI thread and skipped in alarm mode. PLAYING selects the play drawable, while
	 * STOPPED and PAUSED_PLAYBACK select the pause drawable; any other state leaves the button as
	 * it is.
	 */
	private void updatePlayButton(final String state) {
		if (!isAlarmMode) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (state.equals("STOPPED")) {
						playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
					} else if (state.equals("PLAYING")) {
						playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
					} else if (state.equals("PAUSED_PLAYBACK")) {
						playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
					}
				}
			});
		}
	}

	/**
	 * Builds the same queue and header as playTrack but starts at index without the
	 * already-playing check. The cast below needs MusicContentPagersActivity as host outside alarm
	 * mode; alarm mode needs AlarmMusicSelectActivity.
	 */
	private void playTracks(int index) {
		List<MusicItem> items = trackList;
		if (items != null && items.size() > 0) {
			int size = items.size();
			List<AlbumInfo> albumInfoList = new ArrayList();
			for (int i = 0; i < size; i++) {
				MusicItem item = items.get(i);
				AlbumInfo info = MusicItem.toAlbumInfo(item);
				if (info != null) {
					albumInfoList.add(info);
				}
			}

			String title = titleView.getText().toString();
			String playUrl = TidalUrlBuilder.buildUrl("artists", "" + artist.path, 0, 50);
			org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
			item.listName = title;
			item.sourceName = "Tidal";
			item.searchUrl = playUrl;
			item.isRadio = false;
			if (isAlarmMode) {
				item.listName = items.get(index).title + " - " + title;
				addToAlarm(item, index);
			} else {
				PlaybackService.playItems(item, albumInfoList, index, new Object[0]);
				((MusicContentPagersActivity) getActivity()).showPlayView(true);
			}
		}
	}

	/**
	 * The preset resource stores the list's searchUrl and a start index one higher than the list
	 * index, so index 0 becomes startIndex 1.
	 */
	private void addToAlarm(org.teleal.cling.support.c.a.b.e.PlaylistHeader item, int index) {
		org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource();
		resource.searchUrl = item.searchUrl;
		resource.startIndex = index + 1;
		KeyValueItem kvItem = new KeyValueItem("Tidal", resource);
		kvItem.setLabel(item.listName);
		((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(kvItem);
	}

	/**
	 * Saves the artist's tracks as a preset: the URL from the artist path, the artist name as
	 * title, the first track's art as the detail image, the account's quality, and a name made of
	 * the title plus a generated key. An empty or null track list does nothing.
	 */
	private void openPlayMenu() {
		if (trackList != null && trackList.size() > 0) {
			List<AlbumInfo> albumInfoList = new ArrayList();
			int size = trackList.size();
			for (int i = 0; i < size; i++) {
				MusicItem item = trackList.get(i);
				AlbumInfo info = MusicItem.toAlbumInfo(item);
				if (info != null) {
					albumInfoList.add(info);
				}
			}

			String playUrl = TidalUrlBuilder.buildUrl("artists", "" + artist.path, 0, 50);
			String title = artist.name;
			ShareInfo shareInfo = new ShareInfo();
			shareInfo.activity = getActivity();
			shareInfo.anchorView = contentLayout;
			shareInfo.seekPosition = 0L;
			shareInfo.url = playUrl;
			shareInfo.title = title;
			shareInfo.index = 0;
			shareInfo.count = 0;
			shareInfo.presetDetail = albumInfoList.get(0).albumArtUri;
			shareInfo.albumList = albumInfoList;
			shareInfo.name = title + ShareInfo.generateKey();
			shareInfo.source = "Tidal";
			shareInfo.isLocal = false;
			shareInfo.quality = AccountManager.getInstance().getAccount(sourceId).quality;
			PresetSaver presetSaver = new PresetSaver();
			presetSaver.addPreset(shareInfo);
		}
	}

	@Override
	public void onResume() {
		// Each resume reloads all four sections and the favorite state, so returning from a detail
		// page refetches them.
		super.onResume();
		if (artist != null) {
			loadSections();
			loadFavoriteState();
		} else {
			showEmptyView(true);
		}
	}

	/**
	 * Opens a loading dialog with a 15 second close and sends four requests that share
	 * sectionLoadListener. Each request's type string comes back in the callback, so the lists are
	 * filed correctly whatever order the answers arrive in.
	 */
	private void loadSections() {
		if (artist != null) {
			WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tidal_Loading____"));
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.showLoading(getActivity(), false, null);
				}
			}, 15000);
			setProgressVisible(false);
			TidalApi.loadArtistTracks("artists", "" + artist.path, "320x320", "Tracks", 0, 50, sectionLoadListener);
			TidalApi.loadArtistSection("artists", "" + artist.path, "160x160", "ALBUMS", 0, 50, sectionLoadListener);
			TidalApi.loadArtistSection("artists", "" + artist.path, "160x160", "EPSANDSINGLES", 0, 50, sectionLoadListener);
			TidalApi.loadArtistSection("artists", "" + artist.path, "160x160", "COMPILATIONS", 0, 50, sectionLoadListener);
		}
	}

	/**
	 * Every answer, success or error, raises loadedCount, and updateSections runs once loadedCount
	 * reaches expectedLoadCount. If tracks, EPs and compilations return items but albums fail, the
	 * fourth answer brings the count to 4, albumList keeps its earlier value, and only a non-empty
	 * albumList shows its section.
	 */
	TidalApi.TidalListCallback sectionLoadListener = new TidalApi.TidalListCallback() {
		@Override
		public void onItemsLoaded(String type, final int offset, final List<MusicItem> items) {
			loadedCount++;
			if (uiHandler == null) {
				WAApplication.instance.showLoading(getActivity(), false, null);
			} else {
				if (type.equals("Tracks")) {
					// An unknown type still counts toward loadedCount but stores nothing.
					trackList = items;
				} else if (type.equals("ALBUMS")) {
					albumList = items;
				} else if (type.equals("EPSANDSINGLES")) {
					epsList = items;
				} else if (type.equals("COMPILATIONS")) {
					compilationList = items;
				}

				if (loadedCount >= expectedLoadCount) {
					updateSections();
				}
			}
		}

		@Override
		public void onError(Throwable detail) {
			loadedCount++;
			if (uiHandler == null) {
				WAApplication.instance.showLoading(getActivity(), false, null);
			} else {
				if (loadedCount >= expectedLoadCount) {
					updateSections();
				}
			}
		}
	};

	/**
	 * Shows each section only when its list is non-empty and gives that list to its adapter. When
	 * all four are empty, only the loading dialog closes: the sections keep their visibility and
	 * the empty layout is not shown.
	 */
	private void updateSections() {
		boolean isEpsEmpty = epsList == null || epsList.size() == 0;
		boolean isCompilationEmpty = compilationList == null || compilationList.size() == 0;
		boolean isAlbumEmpty = albumList == null || albumList.size() == 0;
		boolean isTrackEmpty = trackList == null || trackList.size() == 0;

		if (isEpsEmpty && isCompilationEmpty && isAlbumEmpty && isTrackEmpty) {
			WAApplication.instance.showLoading(getActivity(), false, null);
		} else {
			if (isTrackEmpty) {
				tracksContent.setVisibility(View.GONE);
			} else {
				tracksContent.setVisibility(View.VISIBLE);
				trackAdapter.setItems(trackList);
				trackAdapter.notifyDataSetChanged();
				// After new tracks appear, the play button is matched to whether one of them is
				// playing now.
				refreshPlayState();
			}

			if (isAlbumEmpty) {
				albumsContent.setVisibility(View.GONE);
			} else {
				albumsContent.setVisibility(View.VISIBLE);
				albumAdapter.setItems(albumList);
				albumAdapter.notifyDataSetChanged();
			}

			if (isEpsEmpty) {
				epsContent.setVisibility(View.GONE);
			} else {
				epsContent.setVisibility(View.VISIBLE);
				epsAdapter.setItems(epsList);
				epsAdapter.notifyDataSetChanged();
			}

			if (isCompilationEmpty) {
				appearsOnContent.setVisibility(View.GONE);
			} else {
				appearsOnContent.setVisibility(View.VISIBLE);
				compilationAdapter.setItems(compilationList);
				compilationAdapter.notifyDataSetChanged();
			}
			WAApplication.instance.showLoading(getActivity(), false, null);
		}
	}

	/**
	 * Set by the favorites lookup and flipped by the add and remove success callbacks; it chooses
	 * the heart icon and the action of the next tap.
	 */
	private boolean isFavorite = false;
	private ItemInfo account = null;
	private List<MusicItem> currentList = null;

	/**
	 * Posted to the UI thread, and sent only for the "artists" type, using the account's session
	 * and user id; any other type leaves the heart as it is.
	 */
	private void loadFavoriteState() {
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (artistType.equals("artists")) {
						TidalApi.loadFavorites(account.sessionId, "artists", account.userId, "320x214", 0, 100,
								favoriteListLoadListener);
					}
				}
			});
		}
	}

	/**
	 * This matches artist.path against each item's singerId and returns false for a null list. The
	 * list is also kept in currentList.
	 */
	private boolean isArtistInList(List<MusicItem> items) {
		currentList = items;
		boolean result = false;
		if (items != null) {
			int size = currentList.size();
			for (int i = 0; i < size; i++) {
				MusicItem item = currentList.get(i);
				// Matching uses equals on the artist path, so a null item singerId never matches,
				// while a null artist path would throw.
				if (artistType.equals("artists") && artist.path.equals(item.singerId)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Success posts the membership check and heart update together; error re-renders the heart
	 * from the current isFavorite.
	 */
	TidalApi.TidalListCallback favoriteListLoadListener = new TidalApi.TidalListCallback() {
		@Override
		public void onItemsLoaded(String type, int offset, final List<MusicItem> items) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						isFavorite = isArtistInList(items);
						updateFavoriteButton();
					}
				});
			}
		}

		@Override
		public void onError(Throwable detail) {
			updateFavoriteButton();
		}
	};

	/**
	 * Posts so it is safe to call from a network callback; selected and default drawables follow
	 * isFavorite.
	 */
	private void updateFavoriteButton() {
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isFavorite) {
						favoriteButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
					} else {
						favoriteButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
					}
				}
			});
		}
	}

	/**
	 * Same three-field match as isArtistPlaying, for one item; false with no current device.
	 */
	private boolean isCurrentArtist(MusicItem item) {
		boolean result = false;
		DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
		if (deviceInfo != null) {
			PlayStatus playStatus = deviceInfo.playStatus;
			if (playStatus.albumInfo.title.equals(item.title)
					&& playStatus.albumInfo.album.equals(item.album)
					&& playStatus.albumInfo.artist.equals(item.artist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The host's loading indicator is always switched on; the optional dialog is closed after 3000
	 * ms by a delayed post.
	 */
	private void showLoading(boolean showDialog) {
		((MusicContentPagersActivity) getActivity()).setLoadingVisible(true);
		if (showDialog) {
			WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tidal_Loading____"));
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.showLoading(getActivity(), false, null);
				}
			}, 3000);
		}
	}

	/**
	 * Exactly one of content and empty layout is visible after each call.
	 */
	private void showEmptyView(boolean empty) {
		if (empty) {
			contentLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			contentLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the play button reflect the device: its real state when one of this artist's tracks is
	 * current, otherwise the STOPPED look. Nothing happens without tracks or a device.
	 */
	public void refreshPlayState() {
		List<MusicItem> items = trackList;
		if (items != null && items.size() > 0) {
			DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
			if (deviceInfo != null) {
				PlayStatus playStatus = deviceInfo.playStatus;
				if (isArtistPlaying()) {
					updatePlayButton(playStatus.getPlayState());
				} else {
					updatePlayButton("STOPPED");
				}
			}
		}
	}

	@Override
	public void update(final Observable observable, final Object arg) {
		super.update(observable, arg);
		// Only fragment hide events are handled here; the base class handles the rest first.
		if (arg instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) arg;
			FragmentEventType type = event.getEventType();
			if (type == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Redraws the track rows and the play button on the UI thread so they
							// match the device's current track.
							if (trackAdapter != null) {
								trackAdapter.notifyDataSetChanged();
							}
							refreshPlayState();
						}
					});
				}
			}
		}
	}

	/**
	 * Header labels get the accent text color with a left icon tinted in the light text color; the
	 * tracks header uses its own icon, the other three share one. All four "more" labels share one
	 * tinted drawable instance on the right, so its bounds are set again before each use.
	 */
	private void applyTheme() {
		int accentColor = ThemeColors.pressedText;
		int textColor = ThemeColors.lightText;
		Drawable drawable;
		Drawable moreDrawable;

		// Tracks header
		drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_010);
		drawable = StringResources.tintDrawable(WAApplication.instance, drawable, textColor);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tracksHeaderText.setCompoundDrawables(drawable, null, null, null);
		}

		tracksHeaderText.setTextColor(accentColor);

		moreDrawable = resources.getDrawable(R.drawable.select_icon_menu_local_more);
		// Loaded and tinted once here, then reused for the albums, EPs and appears-on labels
		// below.
		moreDrawable = StringResources.tintDrawable(WAApplication.instance, moreDrawable, ThemeColors.pressedText);
		if (moreDrawable != null) {
			moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
			tracksMoreText.setCompoundDrawables(null, null, moreDrawable, null);
		}

		tracksMoreText.setTextColor(accentColor);

		// Albums header
		drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
		drawable = StringResources.tintDrawable(WAApplication.instance, drawable, textColor);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			albumsHeaderText.setCompoundDrawables(drawable, null, null, null);
		}

		albumsHeaderText.setTextColor(accentColor);

		if (moreDrawable != null) {
			moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
			albumsMoreText.setCompoundDrawables(null, null, moreDrawable, null);
		}

		albumsMoreText.setTextColor(accentColor);

		// EPS header
		drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
		drawable = StringResources.tintDrawable(WAApplication.instance, drawable, textColor);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			epsHeaderText.setCompoundDrawables(drawable, null, null, null);
		}

		epsHeaderText.setTextColor(accentColor);

		if (moreDrawable != null) {
			moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
			epsMoreText.setCompoundDrawables(null, null, moreDrawable, null);
		}

		epsMoreText.setTextColor(accentColor);

		// Appears on header
		drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
		drawable = StringResources.tintDrawable(WAApplication.instance, drawable, textColor);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			appearsOnHeaderText.setCompoundDrawables(drawable, null, null, null);
		}

		appearsOnHeaderText.setTextColor(accentColor);

		if (moreDrawable != null) {
			moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
			appearsOnMoreText.setCompoundDrawables(null, null, moreDrawable, null);
		}

		appearsOnMoreText.setTextColor(accentColor);
	}

}
