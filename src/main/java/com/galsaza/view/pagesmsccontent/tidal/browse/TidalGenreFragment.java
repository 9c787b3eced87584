/*
 * Loads one genre's playlists, albums and tracks and shows them in three sections, each hidden
 * until data arrives. createView builds and wires the views once. onActivityCreated then shows the
 * empty view when no genre was set, or calls loadContent, which requests each list the genre
 * offers. requestCallback stores each result by path, and once every request has answered,
 * showContent reveals the non-empty sections or the empty view. Tapping a track plays the whole
 * track list, or in alarm mode passes the choice to the alarm activity.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * @breif 音乐体裁界面类
 */
public class TidalGenreFragment extends TidalRefreshFragment implements Observer
{
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private Handler handler = new Handler();
	private Resources resources = null;
	
	private LinearLayout playlistsContainer = null;		// 播放列表结构
	private RelativeLayout playlistsHeader = null;
	private TextView playlistsLabel = null;
	private TextView playlistsMore = null;
	private ExpendGridView playlistsGrid = null;
	
	private LinearLayout albumsContainer = null;		// 专辑结构
	private RelativeLayout albumsHeader = null;
	private TextView albumsLabel = null;
	private TextView albumsMore = null;
	private ExpendGridView albumsGrid = null;
	
	private LinearLayout tracksContainer = null;		// 歌曲结构
	private RelativeLayout tracksHeader = null;
	private TextView tracksLabel = null;
	private TextView tracksMore = null;
	private ExpendListView tracksList = null;
	
	private LinearLayout contentLayout = null;			// 内容结构
	private RelativeLayout emptyLayout = null;			// 空内容
	private TextView emptyText = null;
	
	private List<TidalCategory> items = null;			// 音乐体裁项
	private List<MusicItem> playlists = null;			// 播放列表
	private List<MusicItem> albums = null;				// 专辑列表
	private List<MusicItem> tracks = null;				// 歌曲列表
	
	private TrackListAdapter playlistsAdapter = null;	// 播放列表适配器
	private TrackListAdapter albumsAdapter = null;		// 专辑适配器
	private TrackListAdapter3 tracksAdapter = null;		// 歌曲适配器
	/**
	 * Stays null unless setGenre receives a non-null genre. The title, loadContent, the play URL
	 * and the More links all read it.
	 */
	private TidalCategory selectedGenre = null;			// 当前音乐体裁类
	
	/**
	 * startIndex is static, so every instance of this fragment shares it. It is the offset
	 * used for each request and for the play URL. The request counters belong to each instance.
	 */
	private static int startIndex = 0;
	/**
	 * pendingRequests is the number of list requests the latest loadContent sent, and
	 * completedRequests counts the callbacks, success or failure, since then. showContent runs
	 * once the second reaches the first.
	 */
	private int pendingRequests = 0;
	private int completedRequests = 0;
	
	public void setGenre(TidalCategory genre)
	{
		// A null argument is ignored, so any earlier genre is kept rather than cleared.
		if(genre != null)
			selectedGenre = genre;
	}
	
	@Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are looked up and listeners bound only on first creation. Later calls return the
        // same cached view without detaching it from an earlier parent.
        if(contentView == null)
		{
			contentView = inflater.inflate(com.galsaza.Creative.R.layout.frag_tidal_universe, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
        
        return contentView;
    }
	
	@Override
	public void initPageViews()
	{
		resources = WAApplication.instance.getResources();
		backButton = (Button)contentView.findViewById(com.galsaza.Creative.R.id.vback);
		titleView = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.vtitle);
		moreButton = (Button)contentView.findViewById(com.galsaza.Creative.R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(contentView);
		
		// Falls back to an empty title when no genre is set. This same text later becomes the list
		// name when playback starts.
		String title = (selectedGenre == null) ? "" : selectedGenre.name.toUpperCase();
		titleView.setText(title);
		
		playlistsContainer = (LinearLayout)contentView.findViewById(com.galsaza.Creative.R.id.content_playlists);
		playlistsHeader = (RelativeLayout)contentView.findViewById(com.galsaza.Creative.R.id.vtitle_playlists);
		playlistsLabel = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.grounp_playlists);
		playlistsMore = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.vmore_playlists);
		playlistsGrid = (ExpendGridView)contentView.findViewById(com.galsaza.Creative.R.id.vgrid_playlists);
		playlistsMore.setText(StringResources.getString("tidal_More"));
		// The numbers given to the three adapters (4, 4 and 10) are passed as they are. Each
		// section starts hidden until showContent finds data for it.
		playlistsAdapter = new TrackListAdapter(getActivity(), "playlists", 4);
		playlistsGrid.setAdapter(playlistsAdapter);
		playlistsLabel.setText(StringResources.getString("tidal_Playlists").toUpperCase());
		playlistsContainer.setVisibility(View.GONE);
		
		albumsContainer = (LinearLayout)contentView.findViewById(com.galsaza.Creative.R.id.content_albums);
		albumsHeader = (RelativeLayout)contentView.findViewById(com.galsaza.Creative.R.id.vtitle_albums);
		albumsLabel = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.grounp_albums);
		albumsMore = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.vmore_albums);
		albumsGrid = (ExpendGridView)contentView.findViewById(com.galsaza.Creative.R.id.vgrid_albums);
		albumsMore.setText(StringResources.getString("tidal_More"));
		albumsAdapter = new TrackListAdapter(getActivity(), "albums", 4);
        albumsGrid.setAdapter(albumsAdapter);
        albumsLabel.setText(StringResources.getString("tidal_Albums").toUpperCase());
        albumsContainer.setVisibility(View.GONE);
        
        tracksContainer = (LinearLayout)contentView.findViewById(com.galsaza.Creative.R.id.content_tracks);
        tracksHeader = (RelativeLayout)contentView.findViewById(com.galsaza.Creative.R.id.vtitle_tracks);
		tracksLabel = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.grounp_tracks);
		tracksMore = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.vmore_tracks);
		tracksList = (ExpendListView)contentView.findViewById(com.galsaza.Creative.R.id.vgrid_tracks);
		tracksMore.setText(StringResources.getString("tidal_More"));
		tracksAdapter = new TrackListAdapter3(getActivity(), 10);
		// Alarm mode is copied into the track adapter only here, so the adapter keeps the
		// inherited isAlarmMode value from when the view was created.
		tracksAdapter.setAlarmMode(isAlarmMode);
		tracksList.setAdapter(tracksAdapter);
		tracksLabel.setText(StringResources.getString("tidal_Tracks").toUpperCase());
		tracksContainer.setVisibility(View.GONE);
		
		contentLayout = (LinearLayout)contentView.findViewById(com.galsaza.Creative.R.id.layout_content);
		emptyLayout = (RelativeLayout)contentView.findViewById(com.galsaza.Creative.R.id.emtpy_layout);
		emptyText = (TextView)contentView.findViewById(com.galsaza.Creative.R.id.emtpy_textview);
		emptyText.setText(StringResources.getString("tidal_NO_Result"));
	}

	@Override
	public void bindPageListeners()
	{
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		playlistsMore.setOnClickListener(clickListener);
		albumsMore.setOnClickListener(clickListener);
		tracksMore.setOnClickListener(clickListener);
		
		playlistsAdapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener()
		{
			@Override
			public void onAlbumClick(int position)
			{
				openPlaylist(position);
			}
		});
		
		albumsAdapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener()
		{
			@Override
			public void onAlbumClick(int position)
			{
				openAlbum(position);
			}
		});
		
		tracksAdapter.setTrackClickListener(new TrackListAdapter3.TrackClickListener()
		{
			@Override
			public void onTrackClick(int position)
			{
				onTrackClicked(position);
			}
		});
		
		// loadListener receives track data from the adapter and opens the song list and option
		// panel for it.
		tracksAdapter.setTrackDataListener(loadListener);
	}
	
	private void onTrackClicked(int position)
	{
		// Outside alarm mode, tapping the track the current device already plays only shows the
		// play view and returns, without restarting playback.
		if(!isAlarmMode)
		{
			if(isCurrentTrack(tracks.get(position)))
			{
				showLoading(false);
				return;
			}
		}
		
		// Tracks that convert to a null AlbumInfo are dropped, so playIndex counts only the kept
		// tracks before position. Example: for tracks 0 to 4 with track 1 not convertible and
		// position 3, the list holds four items and playIndex is 2, which still points at track 3.
		if(tracks != null && tracks.size() > 0)
		{
			List<MusicItem> temp = tracks;
			int size = temp.size();
			List<AlbumInfo> list = new ArrayList<AlbumInfo>();
			int playIndex = 0;
			
			for(int i = 0; i < size; i++)
			{
				AlbumInfo info = MusicItem.toAlbumInfo(temp.get(i));
				
				if(info != null)
				{
					if(i < position)
						playIndex++;
					list.add(info);
				}
			}
			
			String title = titleView.getText().toString();
			// The URL describes the same genre track query that loadContent sent, from offset
			// startIndex for 50 items, and goes into the header as searchUrl.
			String url = TidalUrlBuilder.buildUrl("genres", selectedGenre.path, "tracks", startIndex, 50);
			
			PlaylistHeader didl = new PlaylistHeader();
			didl.listName = title;
			didl.sourceName = "Tidal";
			didl.searchUrl = url;
			didl.isRadio = false;
			
			if(isAlarmMode)
			{
				// In alarm mode the list name gets the tapped item's string form in front, and the
				// raw tapped position is passed on, not playIndex.
				didl.listName = temp.get(position) + " - " + title;
				addTrackToAlarm(didl, position);
			}
			else {
				// Plays the converted list starting at playIndex and then shows the play view. The
				// hosting activity must be a MusicContentPagersActivity.
				PlaybackService.play(didl, list, playIndex, new Object[0]);
				((MusicContentPagersActivity) getActivity()).showPlayView(true);
			}
		}
	}
	
	private void addTrackToAlarm(PlaylistHeader item, int index)
	{
		PresetResource resource = new PresetResource();
		resource.searchUrl = item.searchUrl;
		// Stored one-based, so a tapped position of 0 becomes 1.
		resource.startIndex = index + 1;
		
		// The hosting activity must be an AlarmMusicSelectActivity to receive the selection.
		KeyValueItem track = new KeyValueItem("Tidal", resource);
		track.setLabel(item.listName);
		((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(track);
	}
	
	private void openAlbum(int position)
	{
		// Opens the album in the shared vfrag container and then passes this page to
		// attachFragment. openPlaylist does the same with the type "playlists".
		TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
		fragment.setItemAndType(albums.get(position), "albums");
		FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, fragment, true);
		FragmentUtils.attachFragment(getActivity(), this);
	}
	
	private void openPlaylist(int position)
	{
		TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
		fragment.setItemAndType(playlists.get(position), "playlists");
		FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, fragment, true);
		FragmentUtils.attachFragment(getActivity(), this);
	}

	@Override
	public void finishPageSetup() 
	{
		super.finishPageSetup();
		// Tinting runs after base setup because it styles labels that initPageViews has already
		// looked up.
		refreshTheme();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Runs after createView, so the empty and content layouts already exist before either
		// branch touches them.
		if(selectedGenre == null)
			showEmptyView(true);
		else
			loadContent();
	}
	
	private void loadContent()
	{
		if(selectedGenre != null)
		{
			// A delayed task hides the loading dialog after 20000 ms even if showContent has not
			// run yet. showContent also hides it when it runs.
			WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
			
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					WAApplication.instance.showLoadingDialog(getActivity(), false, null);
				}
			}, 20000);
			
			showEmptyView(false);
			// The counters are reset and all three flags decided before any request is sent. As a
			// result, pendingRequests holds the full count before the first callback can arrive.
			pendingRequests = 0;
			completedRequests = 0;
			/*
			 * 在初始化请求数量
			 */
			int requestPlaylists = 0;
			int requestAlbums = 0;
			int requestTracks = 0;
			
			// If the genre has none of the three flags, pendingRequests stays 0 and nothing is
			// requested. showContent is then never called, and only the 20-second task hides the
			// dialog.
			if(selectedGenre.hasPlaylists) {
				pendingRequests ++;
				requestPlaylists = 1;
			}
			
			if(selectedGenre.hasAlbums) {
				pendingRequests ++;
				requestAlbums = 1;
			}
			
			if(selectedGenre.hasTracks) {
				pendingRequests ++;
				requestTracks = 1;
			}
			
			// Each request asks for up to 50 items from offset startIndex, with a different size
			// string per kind that is passed through to the API unchanged.
			if(requestPlaylists == 1)
				TidalApi.requestItems("genres", selectedGenre.path, "playlists", "320x214", startIndex, 50, requestCallback);
			
			if(requestAlbums == 1)
				TidalApi.requestItems("genres", selectedGenre.path, "albums", "160x160", startIndex, 50, requestCallback);
			
			if(requestTracks == 1)
				TidalApi.requestItems("genres", selectedGenre.path, "tracks", "320x320", startIndex, 50, requestCallback);
		}
	}
	/*
	 * 回调函数
	 * 获取播放列表
	 * 获取专辑
	 * 获取歌曲
	 */
	TidalApi.TidalListCallback requestCallback = new TidalApi.TidalListCallback()
	{
		@Override
		public void onSuccess(String path, int start, List<MusicItem> data)
		{
			// Success and failure both count toward completion, so a failed request still lets the
			// page finish waiting.
			completedRequests ++;
			
			if(handler != null)
			{
				// The path decides which list gets the data. A path other than these three is
				// counted but stored nowhere.
				if(path.equals("playlists"))
					playlists = data;
				else if(path.equals("albums"))
					albums = data;
				else if(path.equals("tracks"))
					tracks = data;
				
				// With three requests, whichever callback comes third triggers showContent. A
				// failed request leaves its list unchanged, which is null on a first load.
				if(completedRequests >= pendingRequests)
					showContent();
			}
		}
		
		@Override
		public void onFailure(Throwable error)
		{
			completedRequests ++;
			
			if(completedRequests >= pendingRequests)
				showContent();
		}
	};
	
	TrackListAdapter3.TrackDataListener loadListener = new TrackListAdapter3.TrackDataListener()
	{
		@Override
		public void onTrackData(int position, List<MusicItem> data)
		{
			// Null or empty data is ignored. Otherwise the tracks are converted as in
			// onTrackClicked, dropping null conversions. The inherited song list and option panel
			// are then shown for that position, with option 0 disabled and options 4, 5 and 6
			// enabled.
			if(data != null && data.size() > 0)
			{
				int size = data.size();
				List<AlbumInfo> items = new ArrayList<AlbumInfo>();
				
				for(int i = 0; i < size; i++)
				{
					AlbumInfo album = MusicItem.toAlbumInfo(data.get(i));
					
					if(album != null)
						items.add(album);
				}
				showSongList(items, position);
				setOption0Enabled(false);
				loadOptions();
				setOption6Enabled(true);
				setOption5Enabled(true);
				setOption4Enabled(true);
				refreshOption3();
				showOptions(tracksList);
			}
		}
	};
	/*
	 * 加载InfoContent
	 */
	private void showContent()
	{
		// A list counts as missing when it is null or empty. The page switches to the empty view
		// only when all three are missing.
		boolean noPlaylists = playlists == null || playlists.size() == 0;
		boolean noAlbums = albums == null || albums.size() == 0;
		boolean noTracks = tracks == null || tracks.size() == 0;
		
		if(noPlaylists && noAlbums && noTracks)
		{
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			showEmptyView(true);
		}
		else
		{
			if(noPlaylists)
				playlistsContainer.setVisibility(View.GONE);
			else
			{
				// Each non-empty section is made visible, and its adapter is given the stored list
				// before being told to redraw.
				playlistsContainer.setVisibility(View.VISIBLE);
				playlistsAdapter.setItems(playlists);
				playlistsAdapter.notifyDataSetChanged();
			}
			
			if(noAlbums)
				albumsContainer.setVisibility(View.GONE);
			else
			{
				albumsContainer.setVisibility(View.VISIBLE);
				albumsAdapter.setItems(albums);
				albumsAdapter.notifyDataSetChanged();
			}
			
			if(noTracks)
				tracksContainer.setVisibility(View.GONE);
			else
			{
				tracksContainer.setVisibility(View.VISIBLE);
				tracksAdapter.setItems(tracks);
				tracksAdapter.notifyDataSetChanged();
			}
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
		}
	}
	/*
	 * 用于确定当前播放的是不是Track
	 */
	private boolean isCurrentTrack(MusicItem item)
	{
		// A track counts as current only when title, artist and album all match the device's play
		// status. With no current device the result is false.
		DeviceInfo curDevice = WAApplication.instance.currentDevice;
		
		if(curDevice != null)
		{
			PlayStatus info = curDevice.playStatus;
			
			if(info.albumInfo.title.equals(item.title) && info.albumInfo.artist.equals(item.artist) && info.albumInfo.album.equals(item.album))
				return true;
		}
		
		return false;
	}
	
	private void showLoading(boolean autojump)
	{
		MusicContentPagersActivity activity = (MusicContentPagersActivity)getActivity();
		activity.showPlayView(true);
		
		// onTrackClicked passes false, so there only the play view is shown. With true, the
		// loading dialog also appears for 3000 ms.
		if(autojump)
		{
			WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
			
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					WAApplication.instance.showLoadingDialog(getActivity(), false, null);
				}
			}, 3000);
		}
	}
	
	private void showEmptyView(boolean isEmpty)
	{
		if(isEmpty)
		{
			contentLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			contentLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		super.update(o, arg);
		
		if(arg instanceof FragmentEvent)
		{
			FragmentEvent event = (FragmentEvent)arg;
			
			// On a fragment-hide event, the track adapter's redraw is posted to the handler and
			// runs on the thread that created this fragment's handler.
			if(event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
			{
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(tracksAdapter != null)
								tracksAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v == backButton)
			{
				FragmentUtils.popBackStack(getActivity());
			}
			else if(v == moreButton)
			{
				TidalSearchFragment fragment = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, fragment, true);
				FragmentUtils.attachFragment(getActivity(), TidalGenreFragment.this);
			}
			else if(v == playlistsMore)
			{
				// Each More link hands a one-element list holding selectedGenre, plus a localized
				// title and a type string, to a category fragment for playlists and albums, or to
				// GenreTracksFragment for tracks.
				TidalCategoryFragment album = new TidalCategoryFragment();
				album.setCategories(Arrays.asList(selectedGenre), StringResources.getString("tidal_Playlists"), "playlists");
				FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, album, true);
				FragmentUtils.attachFragment(getActivity(), TidalGenreFragment.this);
			}
			else if(v == albumsMore)
			{
				TidalCategoryFragment album = new TidalCategoryFragment();
				album.setCategories(Arrays.asList(selectedGenre), StringResources.getString("tidal_Albums"), "albums");
				FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, album, true);
				FragmentUtils.attachFragment(getActivity(), TidalGenreFragment.this);
			}
			else if(v == tracksMore)
			{
				GenreTracksFragment track = new GenreTracksFragment();
				track.setData(Arrays.asList(selectedGenre), StringResources.getString("tidal_Tracks"), "tracks");
				FragmentUtils.addFragment(getActivity(), com.galsaza.Creative.R.id.vfrag, track, true);
				FragmentUtils.attachFragment(getActivity(), TidalGenreFragment.this);
			}
		}
	};
	/*
	 * Tidal图标更新
	 */
	private void refreshTheme()
	{
		applyDrawables();
	}
	
	private void applyDrawables()
	{
		// Section labels get their leading icon tinted with the light color and their text in the
		// pressed color. The More arrow, drawable2, is tinted once and reused on all three More
		// links, with its bounds reset each time.
		int rgb = ThemeColors.pressedText;
		int gb = ThemeColors.lightText;
		
		Drawable drawable1 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(com.galsaza.Creative.R.drawable.sourcemanage_tidalhome_005), gb);
		
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// minimum size first. A null tint result leaves the label without an icon, but its text
		// color is still applied.
		if(drawable1 != null)
		{
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
			playlistsLabel.setCompoundDrawables(drawable1, null, null, null);
		}
		
		playlistsLabel.setTextColor(rgb);
		Drawable drawable2 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(com.galsaza.Creative.R.drawable.select_icon_menu_local_more), ThemeColors.pressedText);
		
		if(drawable2 != null)
		{
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
			playlistsMore.setCompoundDrawables(null, null, drawable2, null);
		}
		
		playlistsMore.setTextColor(rgb);
		Drawable drawable3 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(com.galsaza.Creative.R.drawable.sourcemanage_tidalhome_009), gb);
		
		if(drawable3 != null)
		{
			drawable3.setBounds(0, 0, drawable3.getMinimumWidth(), drawable3.getMinimumHeight());
			albumsLabel.setCompoundDrawables(drawable3, null, null, null);
		}
		
		albumsLabel.setTextColor(rgb);
		
		if(drawable2 != null)
		{
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
			albumsMore.setCompoundDrawables(null, null, drawable2, null);
		}
		
		albumsMore.setTextColor(rgb);
		Drawable drawable4 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(com.galsaza.Creative.R.drawable.sourcemanage_tidalhome_010), gb);
		
		if(drawable4 != null)
		{
			drawable4.setBounds(0, 0, drawable4.getMinimumWidth(), drawable4.getMinimumHeight());
			tracksLabel.setCompoundDrawables(drawable4, null, null, null);
		}
		
		tracksLabel.setTextColor(rgb);
		
		if(drawable2 != null)
		{
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
			tracksMore.setCompoundDrawables(null, null, drawable2, null);
		}
		
		tracksMore.setTextColor(rgb);
	}
}
