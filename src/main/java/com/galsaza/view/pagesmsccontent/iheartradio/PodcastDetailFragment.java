/*
 * Shows the episodes of one podcast show in a pull-to-refresh list, with a header for play/pause
 * and preset saving, and starts playback on the current device when an episode is tapped. setShow
 * must be called before the view is built, because the title, the header and the episode requests
 * all read show. onActivityCreated fetches the first page of up to 50 episodes, pulling up from
 * the end appends the next page, and EpisodeLoadCallback stores results in episodes and pushes
 * them to the adapter. Play state comes from the current device's PlayStatus and is matched
 * against episodes to set the play button. In alarm mode, a tap hands the episode to the hosting
 * alarm activity instead of playing it.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import app.core.AppConfig;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.content.EpisodeAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheartradio.items.Episode;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.iheartradio.items.Song;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class PodcastDetailFragment extends IHeartContentFragment {

	View headerView;
	public TextView titleView = null;
	public Button backButton = null, moreButton = null;
	private View listHeader = null;
	private Button presetButton = null;
	private Button playButton = null;
	private ImageView headerImage = null;
	/**
	 * Stays null until a load succeeds, and becomes null again when a first page comes back empty
	 * or a failure finds nothing loaded; togglePlayback, paging and play-state checks all read it.
	 */
	private List<Episode> episodes = null;

	private EpisodeAdapter adapter;
	/**
	 * When null, no header is added, nothing is loaded and the play and preset buttons stay null.
	 */
	private Song show;

	public void setShow(Song show) {
		this.show = show;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// contentView survives view re-creation, so inflation and listener binding happen once and
		// later calls return the same view.
		if (contentView == null) {
			contentView = inflater.inflate(
					R.layout.frag_niheartradio_podcast_detail, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}

	@Override
	public void initPageViews() {
		headerView = contentView.findViewById(R.id.vheader);
		listView = (PTRListView) contentView.findViewById(R.id.vlist);
		listView.getRefreshableView().setDividerHeight(0);
		titleView = (TextView) contentView.findViewById(R.id.vtitle);
		backButton = (Button) contentView.findViewById(R.id.vback);
		moreButton = (Button) contentView.findViewById(R.id.vmore);
		moreButton
				.setBackgroundResource(R.drawable.select_icon_menu_search);
		moreButton.setVisibility(View.VISIBLE);

		if (this.show != null) {
			titleView.setText(this.show.title.toUpperCase());
		}

		// The header must be added before setAdapter below, since older ListView versions reject
		// header views added after an adapter is set.
		initHeader();

		adapter = new EpisodeAdapter();
		listView.setAdapter(adapter);

	}

	@Override
	public void bindPageListeners() {
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IHeartRadioSearchFragment fragment = new IHeartRadioSearchFragment();
				// Puts a new search fragment into the R.id.vfrag container.
				switchFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentUtils.popBackStack(getActivity());
			}
		});

		// playButton and presetButton live in the list header, which initHeader creates only when
		// a show is set.
		if (playButton != null)
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});

		if (presetButton != null)
		presetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createStation();
			}
		});

		// initPageViews runs first, so the adapter exists here, and playButton and presetButton
		// exist only if initHeader found a show.
		if (itemClickListener == null) {
			itemClickListener = new EpisodeClickListener();
		}
		adapter.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Only reached in alarm mode, where the hosting activity is cast to AlarmMusicSelectActivity.
	 * The station URL carries both showId and episodeId, so the alarm starts the talk station at
	 * this episode, labelled with the show title.
	 */
	private void selectEpisodeForAlarm(Episode episode) {
		if (episode != null) {
			IHeartLiveStation station = new IHeartLiveStation();
			station.stationUrl = String
					.format("https://api2.iheart.com/api/v1/talk/createStation/showId/%s/startEpisodeId/%s",
							episode.showId, episode.episodeId);
			KeyValueItem info = new KeyValueItem("iHeartRadio", station);
			info.setLabel(episode.showTitle);
			((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(info);
		}
	}

	@Override
	public void finishPageSetup() {
	}

	private void initHeader() {
		if (show == null)
			return;
		listHeader = LayoutInflater.from(getActivity()).inflate(
				R.layout.iheartradio_header_layout, null);
		// Gives the header the full screen width and a fixed height taken from the px150
		// dimension.
		listHeader.setLayoutParams(new AbsListView.LayoutParams(
				WAApplication.instance.screenWidth, resources
						.getDimensionPixelOffset(R.dimen.px150)));
		headerImage = (ImageView) listHeader
				.findViewById(R.id.vcontent_header_img);
		presetButton = (Button) listHeader.findViewById(R.id.vpreset);
		playButton = (Button) listHeader.findViewById(R.id.vplay);

		// With presets off or in alarm mode, the preset button is hidden and the play button is
		// pinned to the right edge with a px40 margin to take its place.
		if (AppConfig.presetDisabled || isAlarmMode) {
			presetButton.setVisibility(View.GONE);

			RelativeLayout.LayoutParams playLayoutParams = (RelativeLayout.LayoutParams) playButton
					.getLayoutParams();
			playLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			playLayoutParams.rightMargin = resources
					.getDimensionPixelSize(R.dimen.px40);
			playButton.setLayoutParams(playLayoutParams);
		}

		listView.getRefreshableView().addHeaderView(listHeader);
		loadHeaderImage();
	}

	private void loadHeaderImage() {
		String headerImgUrl = show.imageUrl;
		loadImage(this.headerImage, headerImgUrl);
	}

	/**
	 * Saves a preset for the whole show: the start-episode part of the URL is an empty string, and
	 * the track fields are zero with no album list.
	 */
	private void createStation() {
		if (show == null)
			return;
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.activity = getActivity();
		shareInfo.anchorView = contentView;
		shareInfo.trackId = 0;
		shareInfo.url = String
				.format("https://api2.iheart.com/api/v1/talk/createStation/showId/%s/startEpisodeId/%s",
						show.id, "");
		shareInfo.title = show.title;
		shareInfo.trackIndex = 0;
		shareInfo.trackCount = 0;
		shareInfo.subtitle = "";
		shareInfo.albumList = null;
		shareInfo.name = show.title;
		shareInfo.source = "iHeartRadio";
		shareInfo.extras = null;
		shareInfo.callback = null;
		shareInfo.editable = false;
		new PresetSaver().savePreset(shareInfo);
	}

	/**
	 * Has two paths. If an episode of this list is already playing on the device, it cycles
	 * STOPPED or PAUSED_PLAYBACK to PLAYING and PLAYING to PAUSED_PLAYBACK, and any other state is
	 * left as is. Otherwise it starts the first loaded episode. Nothing happens without a current
	 * device.
	 */
	private void togglePlayback() {
		DeviceInfo device = WAApplication.instance.currentDevice;
		if (device != null) {
			PlayStatus status = device.playStatus;
			if (isAnyEpisodePlaying(episodes)) {
				String state = status.getPlayState();
				if (state.equals("STOPPED")) {
					WAApplication.instance.getPlayController().play();
					state = "PLAYING";
				} else if (state.equals("PLAYING")) {
					WAApplication.instance.getPlayController().pause();
					state = "PAUSED_PLAYBACK";
				} else if (state.equals("PAUSED_PLAYBACK")) {
					WAApplication.instance.getPlayController().play();
					state = "PLAYING";
				}
				// The new state is written locally and the button redrawn at once, without waiting
				// for the device to report back.
				status.setPlayState(state);
				updatePlayButton(state);
			} else if (this.episodes != null && this.episodes.size() != 0) {
				IHeartUserInfo userInfo = AccountManager.getInstance().getUserInfo();
				// A user info status of "0" shows the explicit-content dialog and aborts before
				// anything is sent to the device.
				if (userInfo != null && userInfo.status.equals("0")) {
					showExplicitContentDialog();
					return;
				}
				Episode episode = episodes.get(0);

				// Describes a talk station that starts at this episode: not radio, quality "0", no
				// track list, and a single empty AlbumInfo played from index 0.
				org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
				didlItem.listName = episode.title;
				didlItem.sourceName = "iHeartRadio";
				didlItem.searchUrl = String
						.format("https://api2.iheart.com/api/v1/talk/createStation/showId/%s/startEpisodeId/%s",
								episode.showId, episode.episodeId);
				didlItem.isRadio = false;
				didlItem.quality = "0";
				didlItem.includeTracks = false;

				List<AlbumInfo> albumList = Arrays.asList(new AlbumInfo());

				PlaybackService.play(didlItem, albumList, 0, new Object[0]);
				showLoadingDialog(true);
			}

		}
	}

	class EpisodeClickListener implements
			BaseListAdapter.OnItemClickListener<Episode> {

		@Override
		public void onItemClick(int index, List<Episode> items) {
			if (isAlarmMode)
				selectEpisodeForAlarm(items.get(index));
			else {
				IHeartUserInfo userInfo = AccountManager.getInstance().getUserInfo();
				if (userInfo != null && userInfo.status.equals("0")) {
					showExplicitContentDialog();
					return;
				}
				Episode episode = items.get(index);
				if (episode != null) {
					// Tapping the episode that is already playing does not restart it; it only
					// calls showLoadingDialog(false).
					if(isPlayingEpisode(episode)) {
						showLoadingDialog(false);
					}
					else {
						org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
						didlItem.listName = episode.title;
						didlItem.sourceName = "iHeartRadio";
						didlItem.searchUrl = String
								.format("https://api2.iheart.com/api/v1/talk/createStation/showId/%s/startEpisodeId/%s",
										episode.showId, episode.episodeId);
						didlItem.isRadio = false;
						didlItem.quality = "0";
						didlItem.includeTracks = false;
	
						List<AlbumInfo> albumList = Arrays.asList(new AlbumInfo());
	
						PlaybackService.play(didlItem, albumList, 0, new Object[0]);
						showLoadingDialog(true);
					}
				}
			}
		}
	}

	class EpisodeLoadCallback implements
			IHeartRequests.ListCallback<Episode> {

		@Override
		public void onSuccess(List<Episode> list, boolean loadMore) {
			if (loadMore) {
				if (list != null && list.size() != 0)
					episodes.addAll(list);
			} else {
				if (list == null || list.size() == 0) {
					episodes = null;
					showEmptyView(contentView, true, StringResources.getString(
							WAApplication.instance, 0, "iheartradio_No_results"));
				} else {
					showEmptyView(contentView, false, null);
					episodes = list;
				}
			}

			listView.onRefreshComplete();
			adapter.setData(episodes);
			// Called only for its side effect of setting the play button from the device state.
			isAnyEpisodePlaying(episodes);
			WAApplication.instance.showProgress(getActivity(), false, null);
		}

		@Override
		public void onFailure(Throwable throwable) {
			// Episodes already loaded are kept on failure, and the empty view appears only when
			// none were held.
			if (episodes == null || episodes.size() == 0) {
				episodes = null;
				adapter.setData(null);
				showEmptyView(contentView, true, StringResources.getString(
						WAApplication.instance, 0, "iheartradio_No_results"));
			}
			WAApplication.instance.showMessage(
					getActivity(),
					true,
					StringResources.getString(WAApplication.instance, 0,
							"iheartradio_Fail"));
			listView.onRefreshComplete();
			WAApplication.instance.showProgress(getActivity(), false, null);
			// Leaves the list in BOTH mode with just-scrolling on; onResume sets PULL_FROM_END
			// again and turns just-scrolling off.
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			listView.setJustScrolling(true);
		}
	}

	EpisodeClickListener itemClickListener = null;
	PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
		
		@Override
		public void onPullUpToRefresh(PullToRefreshBase base) {

			// With nothing loaded there is no offset to page from, so the refresh is just ended,
			// posted to the handler instead of called inside the listener.
			if (episodes == null || episodes.size() == 0) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				});
				return;
			}

			showLoadingToast(StringResources.getString(WAApplication.instance, 0,
					"iheartradio_Loading____"), true, 5000);
			if (loadCallback == null)
				loadCallback = new EpisodeLoadCallback();

			// The offset is the count already held. For example, after one full page of 50 the
			// next request asks for 50 items starting at 50, with loadMore true so they are
			// appended.
			int pageIndex = ((episodes == null) ? 0 : episodes.size());
			IHeartRequests.getPodcastEpisodes(show.id, pageIndex, 50, true,
					loadCallback);
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase base) {

		}
	};

	EpisodeLoadCallback loadCallback = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetches only when a show is set and no episodes are held, so coming back to a fragment
		// that already has a list does not load it again.
		if (show != null && (episodes == null || episodes.size() == 0)) {
			showLoadingToast(StringResources.getString(WAApplication.instance, 0,
					"iheartradio_Loading____"), true, 5000);
			if (loadCallback == null)
				loadCallback = new EpisodeLoadCallback();
			IHeartRequests.getPodcastEpisodes(show.id, 0, 50, false,
					loadCallback);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only pulling up from the end is enabled, which drives the paging in refreshListener.
		listView.setJustScrolling(false);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(refreshListener);
	}

	/**
	 * Returns true only if the device's source passes the SourceTypes check, its album info is an
	 * IHeartLiveStation, and showId, episodeId, showTitle and title all match. The station's
	 * episodeId is compared as a string, so an episode id of "123" matches a station episodeId of
	 * 123.
	 */
	protected boolean isPlayingEpisode(Episode episode) {
		boolean isPlaying = false;
		DeviceInfo d = WAApplication.instance.currentDevice;
	
		if (d != null) {
			PlayStatus status = d.playStatus;
			String source = status.getPlaySource();
			if (org.teleal.cling.support.c.a.f.SourceTypes.isIHeartRadio(source)) {
				IHeartLiveStation station = (status.albumInfo instanceof IHeartLiveStation) ? (IHeartLiveStation) status.albumInfo
						: null;
				if (station != null && episode.showId.equals(station.showId)
						&& episode.episodeId.equals(station.episodeId + "")
						&& episode.showTitle.equals(station.showTitle)
						&& episode.title.equals(station.title)) {
					return true;
				}
			}
		}
		return isPlaying;
	}

	/**
	 * Only these three states change the button's drawable; any other state leaves it as it is.
	 */
	private void updatePlayButton(String state) {
		if (state.equals("STOPPED")) {
			playButton
					.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		} else if (state.equals("PLAYING")) {
			playButton
					.setBackgroundResource(R.drawable.select_icon_mymusic_play);
		} else if (state.equals("PAUSED_PLAYBACK")) {
			playButton
					.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		}
	}

	/**
	 * First checks that the device's play source contains "iHeartRadio". An empty list then sets
	 * the button for STOPPED, and otherwise the first matching episode sets the button from the
	 * device's state and returns true. When nothing matches, the button is not touched.
	 */
	private boolean isAnyEpisodePlaying(List<Episode> episodes) {
		DeviceInfo d = WAApplication.instance.currentDevice;
		if (d == null) {
			return false;
		}

		PlayStatus status = d.playStatus;
		if(status.getPlaySource().contains("iHeartRadio")) {
			if (episodes == null || episodes.size() == 0) {
				updatePlayButton("STOPPED");
				return false;
			} else {
				for (int i = 0; i < episodes.size(); i++) {
					Episode episode = episodes.get(i);
					if (isPlayingEpisode(episode)) {
						// is playing
						updatePlayButton(status.getPlayState());
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							isAnyEpisodePlaying(episodes);
						}
					}
				});

			}
		}
	}
}
