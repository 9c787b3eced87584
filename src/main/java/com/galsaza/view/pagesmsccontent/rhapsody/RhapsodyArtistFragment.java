/*
 * Shows one artist's detail page with a header image, name, genre and bio, plus top tracks, albums
 * and similar artists, each fetched through RhapsodyApi. onCreateView builds the fixed views once.
 * onFragAnimationEnd then clears six static loaded flags and schedules five requests. Each
 * callback fills its own section, inflating that section's ViewStub on first data, and sets its
 * flag; the artist callback can also start a genre lookup. showContentIfLoaded reveals the
 * sections and dismisses the progress dialog only once all six flags are true. Play, preset and
 * row clicks build a PlaylistHeader for the artist's top-track or station URL and pass it to
 * PlaybackService, or, in alarm mode, to the host alarm activity.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRScrollView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyArtistGridAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackLoader.TrackLoadCallback;
import com.wiimu.util.Logger;
import com.galsaza.api.rhapsody.AccountManager;
import com.galsaza.api.rhapsody.GenreCache;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.ItemCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.GenreItem;
import com.galsaza.model.rhapsody.RhapsodyArtistCategory;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;

import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

public class RhapsodyArtistFragment extends
		com.galsaza.view.pagesmsccontent.rhapsody.RhapsodyBaseFragment
{
	/**
	 * Read by initPageViews and loadHeaderImage for the title, name and header image, and by every
	 * click handler for its id and name. artistCallback replaces it with the fetched item. While
	 * it is null, onFragAnimationEnd starts no requests.
	 */
	private ArtistItem artist;

	/**
	 * Must be called before onCreateView, because the title and header image are derived from the
	 * artist only when the content view is first inflated.
	 */
	public void setArtist(ArtistItem artist)
	{
		this.artist = artist;
	}

	private Button backButton = null;
	private TextView titleView = null;
	private Button moreButton = null;

	private View headerView = null;
	private Button optionButton = null;
	private Button presetButton = null;
	private Button playButton = null;

	private ImageView headerImage = null;
	private View artistInfoView = null;
	private TextView genreNameView = null;
	private TextView artistNameView = null;
	private TextView bioView = null;
	private ImageButton playImageButton = null;

	/**
	 * These flags are static, so every instance of this fragment shares one set. Each flag records
	 * that one of the requests from onFragAnimationEnd has finished, whether it succeeded or
	 * failed.
	 */
	private static boolean bioLoaded = false;
	private static boolean artistLoaded = false;
	private static boolean topTracksLoaded = false;
	private static boolean albumsLoaded = false;
	private static boolean similarArtistsLoaded = false;
	/**
	 * Set directly by artistCallback when there is no genre or the artist request fails; otherwise
	 * set by loadGenre or genreCallback. It can therefore become true after artistLoaded.
	 */
	private static boolean genreLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle)
	{
		// The inflated view is kept and returned again on later calls, for example when the
		// fragment comes back from the back stack, so views and listeners are set up only once.
		// bindPageListeners relies on the views that initPageViews has already found.
		if (contentView == null)
		{
			contentView = inflater.inflate(
					R.layout.frag_rhapsody_artist_detail, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}

	@Override
	public void initPageViews()
	{
		contentView.findViewById(R.id.vheader).setVisibility(View.VISIBLE);
		backButton = (Button) contentView
				.findViewById(R.id.vback);
		titleView = (TextView) contentView
				.findViewById(R.id.vtitle);
		// With no artist the title is empty; otherwise it is the upper-cased name, ellipsized at
		// the end when it is too long.
		titleView.setText(artist == null ? "" : artist.name.toUpperCase());
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		moreButton = (Button) contentView
				.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(contentView);
		scrollView = (PTRScrollView) contentView
				.findViewById(R.id.vscroller);
		initHeader();
	}

	private void initHeader()
	{
		headerView = contentView.findViewById(R.id.image_header);
		// The header spans the full screen width and has a fixed height taken from the width_150
		// dimension.
		headerView.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.fScreenWidth,
				resources.getDimensionPixelOffset(R.dimen.width_150)));
		headerImage = (ImageView) contentView
				.findViewById(R.id.vcontent_header_img);
		optionButton = (Button) contentView.findViewById(R.id.voption);
		presetButton = (Button) contentView.findViewById(R.id.vpreset);
		playButton = (Button) contentView.findViewById(R.id.vplay);
		optionButton.setVisibility(View.GONE);
		// When the preset button is removed, the play button takes its place: it is aligned to the
		// parent's right edge with a width_40 right margin.
		if (AppConfig.hidePresetButton || isAlarmMode)
		{
			// shouldn't show this button
			presetButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) playButton
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = resources
					.getDimensionPixelSize(R.dimen.width_40);

			playButton.setLayoutParams(params);
		}

		loadHeaderImage();

		artistInfoView = contentView.findViewById(R.id.artist_info);
		// Kept invisible until showContentIfLoaded sees every request finished, so a half-filled
		// header is not shown.
		artistInfoView.setVisibility(View.INVISIBLE);
		genreNameView = (TextView) contentView.findViewById(R.id.genre_name);
		artistNameView = (TextView) contentView.findViewById(R.id.artist_name);
		artistNameView.setFocusable(true);
		artistNameView.setFocusableInTouchMode(true);
		playImageButton = (ImageButton) contentView.findViewById(R.id.btn_play);
		bioView = (TextView) contentView.findViewById(R.id.bio);

		if (artist != null)
		{
			setTextIfNotNull(artistNameView, artist.name);
		}
	}

	private void loadHeaderImage()
	{
		if (artist != null)
		{
			// For an artist id "A1" this yields imageBase() +
			// "/artists/A1/images/500x500.png?montage=1x1". presetTopTracks builds the same URL as
			// the preset detail.
			String imageUrl = String
					.format(RhapsodyApi.imageBase() + "/artists/%s/images/500x500.png?montage=1x1",
							artist.id);
			loadBitmapInto(headerImage, imageUrl);
		}
	}

	@Override
	public void bindPageListeners()
	{
		// All buttons share one listener that dispatches on view identity. The section buttons are
		// added to it later, when their stubs inflate.
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		artistInfoView.setOnClickListener(clickListener);
		playImageButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		presetButton.setOnClickListener(clickListener);
	}

	@Override
	public void finishPageSetup()
	{
		applyTheme();
	}

	private void applyTheme()
	{
		if (artistNameView != null)
		{
			artistNameView.setTextColor(ThemeColors.pressedText);
		}
		if (genreNameView != null)
		{
			genreNameView.setTextColor(ThemeColors.inactiveGray);
		}
		if (bioView != null)
		{
			bioView.setTextColor(ThemeColors.inactiveGray);
		}
		// The play image button's drawable is tinted with lightText and inactiveGray. It is
		// applied only when StringResources returns a drawable.
		int textColor = ThemeColors.lightText;
		int bgColor = ThemeColors.inactiveGray;
		Drawable drawable = StringResources.getTintedDrawable(
				WAApplication.instance, "sourcehome_raphsody_003_default",
				textColor, "sourcehome_raphsody_003_default",
				bgColor);

		if (playImageButton != null && drawable != null)
		{
			playImageButton.setBackgroundDrawable(drawable);
		}

	}

	/**
	 * Fields for the three lazily inflated sections. Each stays null until its callback receives
	 * non-empty data, so showContentIfLoaded skips any section that never arrived.
	 */
	private View artistsHeader = null;
	private Button similarArtistsMoreButton = null;
	private TextView similarArtistsTitle = null;
	private ExpendGridView similarArtistsGrid = null;
	private RhapsodyArtistGridAdapter similarArtistsAdapter = null;
	/**
	 * Holds the whole similar-artist result. The More fragment receives it, and grid clicks use it
	 * to pick the same list the adapter shows.
	 */
	private RhapsodyArtistCategory artistResult = null;

	private View topTracksLayout = null;
	private Button topTracksMoreButton = null;
	private TextView topTracksTitle = null;
	private ExpendListView topTracksList = null;
	private RhapsodyTrackListAdapter topTracksAdapter = null;
	/**
	 * Set only by a successful top-tracks load. Presetting, the play button, row clicks, the More
	 * fragment and isArtistPlaying all read it, and each treats null or empty as nothing to act
	 * on.
	 */
	private List<CatalogItem> topTracks = null;

	private View albumsLayout = null;
	private Button albumsMoreButton = null;
	private TextView albumsTitle = null;
	private ExpendGridView albumsGrid = null;
	private AlbumGridAdapter albumsAdapter = null;
	private List<AlbumItem> albums = null;

	private View similarArtistsLayout = null;

	/**
	 * The three More buttons open the same RhapsodyArtistMoreFragment with the current tracks,
	 * albums and similar-artist result. They differ only in the tab index: 0 for tracks, 1 for
	 * albums, 2 for similar artists.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == backButton)
			{
				FragmentUtils.popBackStack(getActivity());
			}
			else if (v == moreButton)
			{
				RhapsodySearchFragment fragment = new RhapsodySearchFragment();
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
			else if (v == artistInfoView)
			{
				RhapsodyArtistBioFragment fragment = new RhapsodyArtistBioFragment();
				// bioText is the bio exactly as received, without the font wrapping applied to
				// bioView. It is still empty if the bio has not loaded yet.
				fragment.setArtistAndBio(artist, bioText);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
			else if (v == playImageButton)
			{
				playStation();
			}
			else if (v == playButton)
			{
				onPlayClicked();
			}
			else if (v == presetButton)
			{
				presetTopTracks();
			}
			else if (v == topTracksMoreButton)
			{
				RhapsodyArtistMoreFragment fragment = new RhapsodyArtistMoreFragment();
				fragment.setArtist(artist);
				fragment.setCatalogItems(topTracks);
				fragment.setAlbums(albums);
				fragment.setCategory(artistResult);
				fragment.setTabIndex(0);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
			else if (v == albumsMoreButton)
			{
				RhapsodyArtistMoreFragment fragment = new RhapsodyArtistMoreFragment();
				fragment.setArtist(artist);
				fragment.setCatalogItems(topTracks);
				fragment.setAlbums(albums);
				fragment.setCategory(artistResult);
				fragment.setTabIndex(1);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
			else if (v == similarArtistsMoreButton)
			{
				RhapsodyArtistMoreFragment fragment = new RhapsodyArtistMoreFragment();
				fragment.setArtist(artist);
				fragment.setCatalogItems(topTracks);
				fragment.setAlbums(albums);
				fragment.setCategory(artistResult);
				fragment.setTabIndex(2);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		}
	};

	/**
	 * Starts empty so the bio fragment gets a non-null string even before bioCallback succeeds.
	 */
	private String bioText = "";

	private void presetTopTracks()
	{
		// A preset needs loaded top tracks; without them nothing is saved.
		if (artist == null || topTracks == null || topTracks.size() == 0)
		{
			return;
		}
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.activity = getActivity();
		shareInfo.anchorView = contentView;
		shareInfo.id = 0;
		// The three %s slots take the artist id, the key and 100. For id "A1" the URL ends in
		// "/artists/A1/tracks/top?apikey=…&limit=100", the same URL the play paths use.
		shareInfo.url = String
				.format(RhapsodyApi.baseUrl() + "/artists/%s/tracks/top?apikey=%s&limit=%s",
						artist.id, "YOUR_RHAPSODY_API_KEY",
						100, 0);
		shareInfo.name = artist.name;
		shareInfo.type = 0;
		shareInfo.index = 0;
		shareInfo.presetDetail = String
				.format(RhapsodyApi.imageBase() + "/artists/%s/images/500x500.png?montage=1x1",
						artist.id);
		shareInfo.subtitle = null;
		shareInfo.title = artist.name + " top tracks";
		shareInfo.source = "Rhapsody";
		shareInfo.description = null;
		shareInfo.extra = null;
		shareInfo.isLocal = false;
		// The saved preset records the account user name for this fragment's sourceId.
		shareInfo.userName = AccountManager.getInstance().getAccount(sourceId).userName;
		// add preset
		PresetSaver presetSaver = new PresetSaver();
		presetSaver.savePreset(shareInfo);
	}

	// play station
	private void playStation()
	{
		if (artist == null)
		{
			return;
		}
		// Acts in alarm mode, or when checkSubscription returns false. In alarm mode the station
		// header goes to the alarm picker. Otherwise it is played with a single empty AlbumInfo at
		// index 0, and the loading state is switched on.
		if (isAlarmMode || !checkSubscription())
		{
			PlaylistHeader item = new PlaylistHeader();
			item.listName = artist.name + " Stations";
			item.sourceName = "Rhapsody";
			// Uses the secure base URL and the stations path, for example ".../stations/A1/tracks"
			// for id "A1".
			item.searchUrl = String.format(RhapsodyApi.secureBaseUrl() + "/stations/%s/tracks",
					artist.id);
			item.isRadio = false;
			if (isAlarmMode)
			{
				addTrackToAlarm(item, 0);
			}
			else
			{
				List<AlbumInfo> infos = Arrays.asList(new AlbumInfo());
				PlaybackService.playTracks(item, infos, 0);
				setLoading(true);
			}
		}
	}

	/**
	 * Precondition: the host activity is an AlarmMusicSelectActivity, which holds in alarm mode,
	 * where every caller uses this. startIndex is one-based, so list position 2 is stored as 3.
	 */
	private void addTrackToAlarm(PlaylistHeader track, int index)
	{
		PresetResource resource = new PresetResource();
		resource.searchUrl = track.searchUrl;
		resource.startIndex = index + 1;
		KeyValueItem kvItem = new KeyValueItem("Rhapsody", resource);
		kvItem.setLabel(track.listName);
		AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity) getActivity();
		activity.onMusicItemSelected(kvItem);
	}

	/* ************ Play Control ************ */
	private void onPlayClicked()
	{
		// In alarm mode the top-track list is offered starting at its first track, and only once
		// top tracks have loaded.
		if (isAlarmMode)
		{
			if (topTracks != null && topTracks.size() != 0)
			{
				PlaylistHeader didl = new PlaylistHeader();
				didl.listName = artist.name;
				didl.sourceName = "Rhapsody";
				didl.searchUrl = String
						.format(RhapsodyApi.baseUrl() + "/artists/%s/tracks/top?apikey=%s&limit=%s",
								artist.id, "YOUR_RHAPSODY_API_KEY",
								100, 0);
				addTrackToAlarm(didl, 0);
			}
		}
		else
		{
			DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
			if (deviceInfo == null)
			{
				return;
			}
			PlayStatus playInfo = deviceInfo.playStatus;
			// When this artist's track is already on the device, the button acts as a play/pause
			// toggle instead of starting a new list. isArtistPlaying also refreshes the button
			// icon as it checks.
			if (isArtistPlaying(topTracks))
			{
				// STOPPED and PAUSED_PLAYBACK lead to play(), and PLAYING leads to pause(). The
				// cached state and the icon are updated at once, without waiting for the device to
				// report. Any other state is written back unchanged.
				String status = playInfo.getState();
				if (status.equals("STOPPED"))
				{
					WAApplication.instance.getPlayController().play();
					status = "PLAYING";
				}
				else if (status.equals("PLAYING"))
				{
					WAApplication.instance.getPlayController().pause();
					status = "PAUSED_PLAYBACK";
				}
				else if (status.equals("PAUSED_PLAYBACK"))
				{
					WAApplication.instance.getPlayController().play();
					status = "PLAYING";
				}
				playInfo.setState(status);
				updatePlayButton(status);
				return;
			}
			if (topTracks == null || topTracks.size() == 0)
			{
				return;
			}
			// A new top-track list starts only when checkSubscription returns false.
			if (checkSubscription())
			{
				return;
			}
			// playing
			PlaylistHeader didl = new PlaylistHeader();
			didl.listName = artist.name;
			didl.sourceName = "Rhapsody";
			didl.searchUrl = String
					.format(RhapsodyApi.baseUrl() + "/artists/%s/tracks/top?apikey=%s&limit=%s",
							artist.id, "YOUR_RHAPSODY_API_KEY",
							100, 0);
			// The whole top-track list is handed over as one URL with a single empty AlbumInfo,
			// starting at index 0.
			List<AlbumInfo> infos = Arrays.asList(new AlbumInfo());
			PlaybackService.playTracks(didl, infos, 0);
			setLoading(true);
		}
	}

	/**
	 * Returns true when the current device's source contains "Rhapsody" and isSameStation matches
	 * any loaded track id; the first match also sets the icon from the device state. With a
	 * matching source but no tracks, the icon is reset to the STOPPED look. With no device or
	 * another source, it returns false and leaves the icon alone.
	 */
	private boolean isArtistPlaying(List<CatalogItem> albumTracks)
	{
		DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
		if (deviceInfo == null)
		{
			return false;
		}
		PlayStatus playInfo = deviceInfo.playStatus;
		if (!playInfo.getSource().contains("Rhapsody"))
		{
			return false;
		}
		if (albumTracks == null || albumTracks.size() == 0)
		{
			updatePlayButton("STOPPED");
			return false;
		}
		for (int i = 0; i < albumTracks.size(); i++)
		{
			if (isSameStation(albumTracks.get(i).id))
			{
				String status = playInfo.getState();
				updatePlayButton(status);
				return true;
			}
		}
		return false;
	}

	/**
	 * PLAYING selects the play drawable; STOPPED and PAUSED_PLAYBACK select the pause drawable.
	 * Other states, and alarm mode, leave the background unchanged.
	 */
	private void updatePlayButton(String status)
	{
		if (isAlarmMode)
		{
			return;
		}
		if (status.equals("STOPPED"))
		{
			playButton
					.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		}
		else if (status.equals("PLAYING"))
		{
			playButton
					.setBackgroundResource(R.drawable.select_icon_mymusic_play);
		}
		else if (status.equals("PAUSED_PLAYBACK"))
		{
			playButton
					.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Called by the top-tracks adapter when a row's tracks are ready for its options menu. The
	 * tracks are converted to RhapsodyItem, the song list is shown at index, and the menu options
	 * are set for the track at index before showContentView shows them. index must lie within
	 * tracks; a null or empty list does nothing.
	 */
	private TrackLoadCallback trackCallback = new TrackLoadCallback()
	{

		@Override
		public void onTracksLoaded(int index, List<CatalogItem> tracks)
		{
			if (tracks == null || tracks.size() == 0)
			{
				return;
			}
			List<RhapsodyItem> rhapsodyTracks = new ArrayList<RhapsodyItem>();
			for (CatalogItem track : tracks)
			{
				rhapsodyTracks.add(RhapsodyItem.fromCatalogItem(track));
			}
			showSongList((List) rhapsodyTracks, index);

			setOptionChecked(2, true);
			updateTrackFavoriteButtons(tracks.get(index));
			addTrackToFavorites(tracks.get(index));
			updateFollowButtons(tracks.get(index));

			queryTrackStatus(tracks.get(index));
			updatePlayNextOption();

			setOptionChecked(9, true);
			setOptionChecked(10, true);

			setOptionChecked(13, false);
			setOptionChecked(14, false);

			showOptions(contentView);
		}
	};

	@Override
	protected void onFragAnimationEnd()
	{
		super.onFragAnimationEnd();
		// Without an artist no requests are made and no loading toast appears.
		if (artist == null)
		{
			return;
		}
		// The five requests run 150 ms later on handler. Each one marks its own loaded flag, and
		// showContentIfLoaded waits for all of them.
		bioLoaded = false;
		artistLoaded = false;
		topTracksLoaded = false;
		albumsLoaded = false;
		similarArtistsLoaded = false;
		genreLoaded = false;
		showToast(StringResources.getString(
				WAApplication.instance, 0, "napster_Loading____"),
				true, 5000);
		rhapsodyHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				RhapsodyApi.getArtistBio(artist.id, bioCallback);
				RhapsodyApi.getArtist(artist.id, artistCallback);
				RhapsodyApi.getArtistTopTracks(artist.id, 100, 0,
						topTracksCallback);
				RhapsodyApi.getArtistAlbums(artist.id, 100,
						albumsCallback);
				// artist result
				RhapsodyApi.getSimilarArtists(artist.id, artistResultCallback);
			}
		}, 150);
	}

	/**
	 * A result whose four lists are all null or empty counts as loaded without inflating the
	 * section. Otherwise the section is inflated once, and the adapter receives the first
	 * non-empty list in the order primary, secondary, tertiary, other.
	 */
	private ItemCallback artistResultCallback = new ItemCallback<RhapsodyArtistCategory>()
	{
		private int errorCount = 0;

		@Override
		public void onSuccess(RhapsodyArtistCategory result)
		{
			// Success and error both set the flag, so a failed request does not keep the page
			// waiting. errorCount is only counted here and reset on success.
			errorCount = 0;
			if (result == null)
			{
				similarArtistsLoaded = true;
				showContentIfLoaded();
			}
			else if ((result.primaryArtists == null || result.primaryArtists.size() == 0)
					&& (result.secondaryArtists == null || result.secondaryArtists.size() == 0)
					&& (result.tertiaryArtists == null || result.tertiaryArtists.size() == 0)
					&& (result.otherArtists == null || result.otherArtists.size() == 0))
			{
				similarArtistsLoaded = true;
				showContentIfLoaded();
			}
			else
			{
				if (similarArtistsLayout == null)
				{
					// The null check matters: a ViewStub can inflate only once, and after
					// inflating it is gone from the hierarchy, so a second call would not find it.
					initSimilarArtists();
				}

				artistResult = result;
				if (result.primaryArtists != null && result.primaryArtists.size() > 0)
				{
					similarArtistsAdapter.setData(result.primaryArtists);
				}
				else if (result.secondaryArtists != null && result.secondaryArtists.size() > 0)
				{
					similarArtistsAdapter.setData(result.secondaryArtists);
				}
				else if (result.tertiaryArtists != null && result.tertiaryArtists.size() > 0)
				{
					similarArtistsAdapter.setData(result.tertiaryArtists);
				}
				else if (result.otherArtists != null && result.otherArtists.size() > 0)
				{
					similarArtistsAdapter.setData(result.otherArtists);
				}
				similarArtistsLoaded = true;
				showContentIfLoaded();
			}
		}

		@Override
		public void onError(Throwable error)
		{
			errorCount++;
			similarArtistsLoaded = true;
			showContentIfLoaded();
			if (errorCount >= 3)
			{
			}
		}
	};

	private void initSimilarArtists()
	{
		ViewStub viewStub = (ViewStub) contentView
				.findViewById(R.id.viewstub_view_similar_artists);
		viewStub.inflate();
		similarArtistsLayout = contentView
				.findViewById(R.id.layout_view_similar_artists);
		similarArtistsLayout.setVisibility(View.INVISIBLE);
		similarArtistsMoreButton = (Button) contentView
				.findViewById(R.id.btn_similar_artists);
		similarArtistsMoreButton.setText(StringResources.getString(
				WAApplication.instance, 0, "napster_More") + ">");
		similarArtistsTitle = (TextView) contentView
				.findViewById(R.id.tv_similarartist);
		similarArtistsTitle.setText(StringResources.getString(
				WAApplication.instance, 0, "napster_View_Similar_Artists"));
		similarArtistsGrid = (ExpendGridView) contentView
				.findViewById(R.id.vgrid_similar_artists);
		similarArtistsGrid.setNumColumns(2);
		similarArtistsGrid.setFocusable(false);
		similarArtistsGrid.setHorizontalSpacing(resources
				.getDimensionPixelSize(R.dimen.width_20));
		similarArtistsGrid.setVerticalSpacing(0);
		similarArtistsGrid.setPadding(
				resources.getDimensionPixelSize(R.dimen.width_20),
				0,
				resources.getDimensionPixelSize(R.dimen.width_20), 0);
		similarArtistsAdapter = new RhapsodyArtistGridAdapter(this);
		// The grid has two columns and the adapter a limit of 2; the similar-artists More button
		// leads to the rest.
		similarArtistsAdapter.setMaxCount(2);
		similarArtistsGrid.setAdapter(similarArtistsAdapter);

		similarArtistsMoreButton.setOnClickListener(clickListener);
		similarArtistsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				RhapsodyArtistFragment fragment = new RhapsodyArtistFragment();
				// Checks the lists in the same order as onSuccess, so position indexes the list
				// the grid is showing.
				if (artistResult.primaryArtists != null && artistResult.primaryArtists.size() > 0)
				{
					fragment.setArtist(artistResult.primaryArtists.get(position));
				}
				else if (artistResult.secondaryArtists != null && artistResult.secondaryArtists.size() > 0)
				{
					fragment.setArtist(artistResult.secondaryArtists.get(position));
				}
				else if (artistResult.tertiaryArtists != null && artistResult.tertiaryArtists.size() > 0)
				{
					fragment.setArtist(artistResult.tertiaryArtists.get(position));
				}
				else if (artistResult.otherArtists != null && artistResult.otherArtists.size() > 0)
				{
					fragment.setArtist(artistResult.otherArtists.get(position));
				}
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		});
	}

	// album list
	private DataLoadCallback albumsCallback = new DataLoadCallback<AlbumItem>()
	{

		private int errorCount = 0;

		@Override
		public void onSuccess(List<AlbumItem> result)
		{
			// An empty or null album list marks the request done without inflating the albums
			// section. Otherwise the list is stored in albums for the More fragment and grid
			// clicks, and handed to the adapter.
			errorCount = 0;
			if (result == null || result.size() == 0)
			{
				albumsLoaded = true;
				showContentIfLoaded();
			}
			else
			{
				if (albumsLayout == null)
				{
					initAllAlbums();
				}

				albums = result;
				albumsAdapter.setData(result);
				albumsLoaded = true;
				showContentIfLoaded();
			}
		}

		@Override
		public void onError(Throwable error)
		{
			errorCount++;
			albumsLoaded = true;
			showContentIfLoaded();
			if (errorCount >= 3)
			{
			}
		}
	};

	private void initAllAlbums()
	{
		ViewStub viewStub = (ViewStub) contentView
				.findViewById(R.id.viewstub_view_all_albums);
		viewStub.inflate();
		albumsLayout = contentView
				.findViewById(R.id.layout_view_all_albums);
		albumsLayout.setVisibility(View.INVISIBLE);
		albumsMoreButton = (Button) contentView
				.findViewById(R.id.btn_all_albums);
		albumsMoreButton.setText(StringResources.getString(
				WAApplication.instance, 0, "napster_More") + ">");
		albumsTitle = (TextView) contentView
				.findViewById(R.id.txt_view_albums);
		albumsTitle.setText(StringResources.getString(WAApplication.instance, 0,
				"napster_View_All_Albums"));
		albumsGrid = (ExpendGridView) contentView
				.findViewById(R.id.vgrid_all_albums);
		albumsGrid.setFocusable(false);
		albumsGrid.setNumColumns(2);
		albumsGrid.setHorizontalSpacing(resources
				.getDimensionPixelSize(R.dimen.width_20));
		albumsGrid.setVerticalSpacing(0);
		albumsGrid.setPadding(
				resources.getDimensionPixelSize(R.dimen.width_20), 0,
				resources.getDimensionPixelSize(R.dimen.width_20), 0);
		albumsAdapter = new AlbumGridAdapter(this);
		albumsAdapter.setShowArtistName(false);
		albumsAdapter.setShowAlbumName(true);
		// The adapter is given a limit of 2 to match the two grid columns.
		albumsAdapter.setMaxCount(2);
		albumsGrid.setAdapter(albumsAdapter);

		albumsMoreButton.setOnClickListener(clickListener);
		albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
				// position indexes albums, the same list given to the adapter.
				fragment.setAlbum(albums.get(position));
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		});
	}

	// toptracks list
	private DataLoadCallback topTracksCallback = new DataLoadCallback<CatalogItem>()
	{

		private int errorCount = 0;

		@Override
		public void onSuccess(List<CatalogItem> result)
		{
			errorCount = 0;
			if (result == null || result.size() == 0)
			{
				topTracksLoaded = true;
				showContentIfLoaded();
			}
			else
			{
				if (topTracksLayout == null)
				{
					initTopTracks();
				}

				// Stored for presetting, play, row clicks and More. isArtistPlaying runs right
				// away so the play icon shows the right state if one of these tracks is already
				// playing.
				topTracks = result;
				topTracksAdapter.setData(topTracks);
				isArtistPlaying(topTracks);
				topTracksLoaded = true;
				showContentIfLoaded();
			}
		}

		@Override
		public void onError(Throwable error)
		{
			errorCount++;
			topTracksLoaded = true;
			showContentIfLoaded();
			if (errorCount >= 3)
			{
			}
		}
	};

	private void initTopTracks()
	{
		ViewStub viewStub = (ViewStub) contentView
				.findViewById(R.id.viewstub_top_tracks);
		viewStub.inflate();
		topTracksLayout = contentView.findViewById(R.id.layout_top_tracks);
		topTracksLayout.setVisibility(View.INVISIBLE);
		topTracksMoreButton = (Button) contentView
				.findViewById(R.id.btn_top_tracks);
		topTracksMoreButton.setText(StringResources.getString(WAApplication.instance,
				0, "napster_More") + ">");
		topTracksTitle = (TextView) contentView.findViewById(R.id.tv_toptracks);
		topTracksTitle.setText(StringResources.getString(WAApplication.instance, 0,
				"napster_Top_Tracks"));
		topTracksList = (ExpendListView) contentView
				.findViewById(R.id.vlist_top_tracks);
		topTracksList.setDivider(new ColorDrawable(resources
				.getColor(R.color.percent_40_white)));
		topTracksList.setDividerHeight(0);
		topTracksList.setFocusable(false);
		topTracksAdapter = new RhapsodyTrackListAdapter(this);
		topTracksAdapter.setAlarmMode(isAlarmMode);
		// The adapter is given a limit of 3 rows; the top-tracks More button leads to the rest.
		topTracksAdapter.setMaxCount(3);
		topTracksAdapter.setTrackLoadCallback(trackCallback);
		topTracksList.setAdapter(topTracksAdapter);

		topTracksMoreButton.setOnClickListener(clickListener);
		topTracksList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Row clicks use the same subscription gate as the play button: nothing happens
				// when checkSubscription returns true.
				if (checkSubscription())
				{
					return;
				}

				Logger.log("RHAPSODY", "pos: " + position);
				PlaylistHeader didl = new PlaylistHeader();
				didl.listName = artist.name;
				didl.sourceName = "Rhapsody";
				didl.searchUrl = String
						.format(RhapsodyApi.baseUrl() + "/artists/%s/tracks/top?apikey=%s&limit=%s",
								artist.id, "YOUR_RHAPSODY_API_KEY",
								100, 0);

				if (isAlarmMode)
				{
					// In alarm mode the tapped row's position becomes the one-based start index,
					// so row 0 becomes start index 1.
					addTrackToAlarm(didl, position);
				}
				else
				{
					// One empty AlbumInfo is added per loaded top track, so position indexes a
					// list of matching length. Tapping row 1 of 3 tracks passes three entries and
					// index 1.
					List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
					for (int i = 0; i < topTracks.size(); i++)
					{
						infos.add(new AlbumInfo());
					}
					PlaybackService.playTracks(didl, infos, position);
					setLoading(true);
				}
			}
		});
	}

	private ItemCallback bioCallback = new ItemCallback<String>()
	{
		private int errorCount = 0;

		@Override
		public void onSuccess(String json)
		{
			// The flag is set before parsing, so malformed JSON still lets the page finish
			// loading; the catch then clears the bio text.
			errorCount = 0;
			bioLoaded = true;
			showContentIfLoaded();
			try
			{
				JSONObject object = new JSONObject(json);
				if (object.has("bio"))
				{
					bioText = object.getString("bio");
					// Each link is wrapped in a font tag colored with pressedText so it renders in
					// the theme color. "<a href='x'>Y</a>" becomes "<font color='C'><a
					// href='x'>Y</a> </font>", where C is the formatted color.
					String newStr = bioText
							.replaceAll(
									"<a",
									"<font color='"
											+ HtmlTextHelper
													.formatNumberText(ThemeColors.pressedText)
											+ "'><a")
							.replaceAll("/a>", "/a> </font>");
					bioView.setText(Html.fromHtml(newStr));
				}
				else
				{
					setTextIfNotNull(bioView, "");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				setTextIfNotNull(bioView, "");
			}
		}

		@Override
		public void onError(Throwable error)
		{
			bioLoaded = true;
			showContentIfLoaded();
			setTextIfNotNull(bioView, "");
			errorCount++;
			if (errorCount >= 3)
			{
			}
		}
	};

	private ItemCallback artistCallback = new ItemCallback<ArtistItem>()
	{
		private int errorCount = 0;

		@Override
		public void onSuccess(ArtistItem result)
		{
			errorCount = 0;
			artistLoaded = true;
			showContentIfLoaded();
			// The fetched item replaces the one passed to setArtist. result is used without a null
			// check, and its genre decides whether a genre lookup follows.
			artist = result;
			if (result.genre != null)
			{
				loadGenre(result);
			}
			else
			{
				genreLoaded = true;
				showContentIfLoaded();
			}
		}

		@Override
		public void onError(Throwable error)
		{
			// Both flags are set here, because no genre lookup follows a failed artist request.
			artistLoaded = true;
			genreLoaded = true;
			showContentIfLoaded();
			errorCount++;
			if (errorCount >= 3)
			{
			}
		}
	};

	private GenreItem findGenre(String genreID)
	{
		// Returns null when the cache is empty; loadGenre then asks the API instead.
		List<GenreItem> allGenres = GenreCache.getInstance().getGenres();
		if (allGenres == null || allGenres.size() == 0)
		{
			return null;
		}
		return findGenreInList(genreID, allGenres);
	}

	// Searches the genre tree depth-first for the given id
	private GenreItem findGenreInList(String genreID, List<GenreItem> allGenres)
	{
		// Each item is checked before its subGenres, and the first match wins. A duplicate id
		// deeper in the tree is never reached once an earlier one matches.
		for (int i = 0; i < allGenres.size(); i++)
		{
			GenreItem item = allGenres.get(i);
			if (item.id.equals(genreID))
			{
				return item;
			}
			if (item.subGenres != null && item.subGenres.size() > 0)
			{
				GenreItem result = findGenreInList(genreID, item.subGenres);
				if (result != null)
				{
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Fills the genre name and sets the genre flag on success. On error it only sets the flag, so
	 * the genre line stays as it was.
	 */
	private ItemCallback genreCallback = new ItemCallback<GenreItem>()
	{
		private int errorCount = 0;

		@Override
		public void onSuccess(GenreItem result)
		{
			errorCount = 0;
			Logger.log("AllGenres", "null....");
			setTextIfNotNull(genreNameView, result.name);
			genreLoaded = true;
			showContentIfLoaded();
		}

		@Override
		public void onError(Throwable error)
		{
			genreLoaded = true;
			showContentIfLoaded();
			errorCount++;
			if (errorCount >= 3)
			{
			}
		}
	};

	private void loadGenre(ArtistItem result)
	{
		// A cache hit shows the name and sets the flag at once; a miss starts getGenre, which
		// genreCallback completes.
		GenreItem item = findGenre(result.genre.id);
		if (item != null)
		{
			Logger.log("AllGenres", "not null....");
			setTextIfNotNull(genreNameView, item.name);
			genreLoaded = true;
			showContentIfLoaded();
		}
		else
		{
			RhapsodyApi.getGenre(result.genre.id, genreCallback);
		}
	}

	/* ************ Observer Update method ************ */
	@Override
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);
		if (data instanceof FragmentEvent)
		{
			FragmentEvent fe = (FragmentEvent) data;
			// On a hide event, the track rows are redrawn and the play button is re-evaluated.
			// This is posted to handler.
			if (fe.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
			{
				rhapsodyHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The adapter is null when top tracks never arrived. isArtistPlaying copes
						// with a null list.
						if (topTracksAdapter != null)
						{
							topTracksAdapter.notifyDataSetChanged();
						}
						isArtistPlaying(topTracks);
					}
				});
			}
		}
	}

	/**
	 * Called after every flag change and acts only when all six flags are true. This can happen
	 * more than once if a late callback arrives, which just repeats the same visibility changes.
	 * Sections that were never inflated stay absent, and the progress dialog is dismissed.
	 */
	private void showContentIfLoaded()
	{
		if (bioLoaded && artistLoaded && topTracksLoaded && albumsLoaded
				&& similarArtistsLoaded && genreLoaded)
		{
			if (artistInfoView != null)
			{
				artistInfoView.setVisibility(View.VISIBLE);
			}
			if (topTracksLayout != null)
			{
				topTracksLayout.setVisibility(View.VISIBLE);
			}
			if (albumsLayout != null)
			{
				albumsLayout.setVisibility(View.VISIBLE);
			}
			if (similarArtistsLayout != null)
			{
				similarArtistsLayout.setVisibility(View.VISIBLE);
			}
			WAApplication.instance
					.showProgressDialog(getActivity(), false, null);
		}
	}

	private void setTextIfNotNull(TextView view, String text)
	{
		// A null view or null text leaves the view unchanged. Genre and artist names can be null,
		// and bioView may not exist.
		if (view != null && text != null)
		{
			view.setText(text);
		}
	}
}
