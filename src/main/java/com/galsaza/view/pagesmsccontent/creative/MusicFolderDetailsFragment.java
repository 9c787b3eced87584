/*
 * Shows a song list inside the music content pager, sorted by numeric track number, under a header
 * with artwork, name, source, song count and a play button. The name, source and songs are read
 * only while the view is built, so their setters must run before onCreateView. onCreateView then
 * calls initPageViews, which builds the header and adapter and calls sortAndRefresh, followed by
 * bindPageListeners and finishPageSetup. The play button and each row's beat icon compare the
 * device's current track (title, album, artist) with the listed songs. Row taps play from that
 * row; each row's more button opens an options dialog; hide events refresh rows and the button.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

public class MusicFolderDetailsFragment extends TrackActionFragment {
	private ListView listView;
	private SongListAdapter adapter;
	private TextView titleView = null;
	private Button backButton;
	
	private View headerView = null;
	private ImageView headerImage = null;
	private ImageView playButton = null;
	private TextView nameView = null;
	private TextView fromView = null;
	private TextView numberView = null;
	private ImageView moreButton = null;
	
	/**
	 * Empty-state views, shown in place of the header when the adapter has no songs.
	 */
	RelativeLayout emptyLayout;
	ImageView emptyImage;
	TextView emptyTextView;
	TextView emptyTipView;
	
	Drawable emptyDrawable;
	
	private Resources resources = null;
	
	/**
	 * Both strings are written into the header only by initPageViews, so changing them later does
	 * not update a view that has already been built.
	 */
	private String artistName = "";
	private String artistFrom = "";
	/**
	 * The same list object is handed to the adapter, and Collections.sort reorders it in place, so
	 * the caller's list is reordered too.
	 */
	private List<AlbumInfo> songs;
	
	public void setArtistName(String name) {
		artistName = name;
	}
	
	public void setArtistFrom(String from) {
		artistFrom = from;
	}
	
	public void setSongs(List<AlbumInfo> songs) {
		this.songs = songs;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// rootView is kept across view recreations. A reused view must be detached from its old
		// parent before it is returned, because a View with a parent cannot be added to another
		// container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_music_folder_playing_details_creative, null);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}	

		// Order matters: initPageViews creates the buttons and the adapter that bindPageListeners
		// attaches listeners to, and sets resources and emptyDrawable, which finishPageSetup reads.
		this.initPageViews();
		this.bindPageListeners();
		this.finishPageSetup();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * A null list skips sorting and is passed to the adapter as is; getCount then reports 0 and
	 * updateEmptyState shows the empty layout.
	 */
	private void sortAndRefresh() {
		Comparator<AlbumInfo> comparator = createSongComparator();
		
		if (songs != null) 
			Collections.sort(songs, comparator);
		
		adapter.setData(songs);
		
		updateEmptyState();
	}
	
	private void updateEmptyState() {
		// Empty means no adapter, a null list or a zero-size list; in each of these cases the
		// header is hidden along with its play button.
		if (adapter == null || adapter.getData() == null || adapter.getData().size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			
			headerView.setVisibility(View.VISIBLE);
			if (numberView != null) {
				int count = adapter.getData().size();
				// Example: 3 songs uses the plural string with "3", and exactly 1 song uses the
				// singular string with "1".
				if (count > 1) {
					String msg = getResources().getString(R.string.my_music_account_shous);
					numberView.setText(String.format(msg, count+""));
				} else {
					String msg = getResources().getString(R.string.my_music_account_shou);
					numberView.setText(String.format(msg, count+""));
				}
			}
			
			// Only the first song's artwork is used for the header image, after sorting, so it is
			// the song with the lowest track number.
			AlbumInfo sg = adapter.getData().get(0);
			if (sg != null && sg.albumArtUri != null) {
				// Remove the placeholder host prefix from the artwork URL
				String imgUrl = sg.albumArtUri.replaceAll("http://##:" + org.c.a.PhoneFileServer.port, "");
				ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
						.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
						.setPlaceHolderResId(R.drawable.global_images)
						.setErrorResId(R.drawable.global_images)
						.setCropType(ImageLoadConfig.CENTER_CROP)
						.build();
				GlideMgtUtil.loadStringRes(getActivity(), headerImage, imgUrl, config, null);
			}
			
			// The button shows the device's real state only when its current track is in this
			// list; otherwise it is drawn as STOPPED.
			if (isCurrentPlaying()) {
				final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
				if (deviceInfo != null) {
					PlayStatus status = deviceInfo.playStatus;
					updatePlayButton(status.getPlayState());
				}
			} else {
				updatePlayButton("STOPPED");
			}
		}
	}
	
	/** Orders songs by their numeric track number. */
	protected Comparator<AlbumInfo> createSongComparator() {
		Comparator<AlbumInfo> comparator = new Comparator<AlbumInfo>() {
			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				return compareTracks(lhs, rhs);
			}
			
			public int compareTracks(AlbumInfo lhs, AlbumInfo rhs) {
				int result = 0;
				// Integer.parseInt throws NumberFormatException for a null or non-numeric
				// trackNumber, and that exception propagates out of Collections.sort.
				int lt = Integer.parseInt(lhs.trackNumber);
				int rt = Integer.parseInt(rhs.trackNumber);
				// Numeric comparison: "2" vs "10" gives 2 < 10, so -1, whereas string order would
				// have put "10" first.
				if (lt > rt) {
					result = 1;
				} else if (lt < rt) {
					result = -1;
				}
				return result;
			}
		};
		return comparator;
	}
	
	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		listView = (ListView) (rootView.findViewById(R.id.vlist));
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		titleView = (TextView) (rootView.findViewById(R.id.vtitle));
		// The title bar is hidden; the header's name view shows the name instead.
		titleView.setVisibility(View.GONE);
		backButton = (Button) (rootView.findViewById(R.id.vback));
		emptyLayout = rootView.findViewById(R.id.emtpy_layout);
		emptyImage = rootView.findViewById(R.id.img_empty);
		emptyTextView = rootView.findViewById(R.id.emtpy_textview);
		emptyTipView = rootView.findViewById(R.id.emtpy_textview_tip2);
		
		emptyDrawable = StringResources.getDrawable(WAApplication.instance, 0, "sourcemanage_myplaylists_001_an");
		emptyTextView.setText(StringResources.getString("mymusic_You_haven_t_added_any_songs_yet"));
		
		String tip = HtmlTextHelper.getMyMusicAddHint();
		if (!StringUtils.isEmpty(tip)) {
			emptyTipView.setText(Html.fromHtml(tip, HtmlTextHelper.getImageGetter(getActivity()), null));
		}
		
		// With a reused rootView, the previous header is still attached to the list, so it is
		// removed and the adapter cleared before a new header is inflated; otherwise two headers
		// would stack.
		if (headerView != null) {
			listView.removeHeaderView(headerView);
			listView.setAdapter(null);
		}
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.creative_artist_detail_head, null);
		playButton = headerView.findViewById(R.id.vplay);
		headerImage = headerView.findViewById(R.id.vimg);
		nameView = headerView.findViewById(R.id.txt_name);
		fromView = headerView.findViewById(R.id.txt_from);
		nameView.setText(artistName);
		fromView.setText(String.format(resources.getString(R.string.album_by), artistFrom));
		numberView = headerView.findViewById(R.id.txt_number);
		numberView.setText("");
		moreButton = headerView.findViewById(R.id.img_more);
		moreButton.setVisibility(View.INVISIBLE);
		
		listView.addHeaderView(headerView);
		adapter = new SongListAdapter();
		listView.setAdapter(adapter);
		// Must come last: updateEmptyState reads emptyLayout, headerView, numberView and
		// headerImage, all assigned above.
		sortAndRefresh();
	}
	
	/**
	 * Status strings other than the three listed leave the button's background unchanged; nothing
	 * happens before a header exists.
	 */
	private void updatePlayButton(String status) {
		if (headerView != null) {
			if (status.equals("STOPPED")) {
				playButton.setBackgroundResource(R.drawable.select_music_pause_creative);
			} else if (status.equals("PLAYING")) {
				playButton.setBackgroundResource(R.drawable.select_music_play_creative);
			} else if (status.equals("PAUSED_PLAYBACK")) {
				playButton.setBackgroundResource(R.drawable.select_music_pause_creative);
			}
		}
	}
	
	/** Whether the device's current track is one of the songs in this list. */
	private boolean isCurrentPlaying() {
		// The loop stops at the first song whose title, album and artist all equal the device's
		// current track; without a device or list it returns false.
		boolean bPlaying = false;
		final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
		if (deviceInfo != null) {
			PlayStatus status = deviceInfo.playStatus;
			if (adapter != null && adapter.getData() != null) {
				List<AlbumInfo> items = adapter.getData();
				for (int i = 0; i < items.size(); i++) {
					AlbumInfo aiSub = items.get(i);
					if (status.albumInfo.title.equals(aiSub.title)
							&& status.albumInfo.album.equals(aiSub.album)
							&& status.albumInfo.artist
									.equals(aiSub.artist)) {
						bPlaying = true;
						break;
					}
				}
			}
		}
		return bPlaying;
	}
	
	/**
	 * No device means nothing happens. If the current track is in this list, the tap cycles its
	 * state: STOPPED plays, PLAYING pauses, PAUSED_PLAYBACK plays. If not, the whole list plays
	 * from the first song.
	 */
	private void togglePlayback() {
		final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
		if (deviceInfo != null) {
			PlayStatus status = deviceInfo.playStatus;
			boolean bPlaying = isCurrentPlaying();
			if (bPlaying) {
				String strStatus = status.getPlayState();
				if (strStatus.equals("STOPPED")) {
					WAApplication.instance.getPlayerController().play();
					strStatus = "PLAYING";
				} else if (strStatus.equals("PLAYING")) {
					WAApplication.instance.getPlayerController().pause();
					strStatus = "PAUSED_PLAYBACK";
				} else if (strStatus.equals("PAUSED_PLAYBACK")) {
					WAApplication.instance.getPlayerController().play();
					strStatus = "PLAYING";
				}
				// The local status is set at once to match the command sent, so the button changes
				// without waiting for a device report; any other state string is written back
				// unchanged.
				status.setPlayState(strStatus);
				updatePlayButton(strStatus);
			} else {
				if (adapter.getData() != null && adapter.getData().size() > 0)
					playSongs(0, adapter.getData());
			}
		}
	}
	
	/**
	 * The header marks the queue as local music with no search URL and no radio flag.
	 */
	protected void playSongs(final int index, final List<AlbumInfo> data) {
		org.teleal.cling.support.c.a.b.e.PlaylistHeader itemInfo = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
		itemInfo.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
		itemInfo.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
		itemInfo.searchUrl = "";
		itemInfo.isRadio = false;
		
		// Starts data from index. The cast below requires getActivity() to return a
		// MusicContentPagersActivity.
		PlaybackService.playList(itemInfo, data, index);
		((MusicContentPagersActivity)getActivity()).showPlayView(true);
	}
	
	@Override
	public void bindPageListeners() {
		// List long clicks are off; the row's more button reaches the options dialog through the
		// adapter's long-click listener.
		listView.setLongClickable(false);
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentUtils.popBack(getActivity());
			}
		});

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayback();
			}
		});

		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// pos is the position within the adapter's own list, so the header row does not shift it.
		adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {
			@Override
			public void onItemClick(int pos, List<AlbumInfo> items) {
				playSongs(pos, items);
			}
		});

		adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener<AlbumInfo>() {
			@Override
			public void onItemLongClick(int pos, List<AlbumInfo> items) {
				showSongMenu(pos, items);
			}
		});
	}
	
	/**
	 * Option ids are 4, 5 and 6, and each listener acts only when handed its own id, then
	 * dismisses the dialog. Favorite is left out for songs already favorited, so the dialog has
	 * two or three entries.
	 */
	private void showSongMenu(int position, final List<AlbumInfo> items) {
		final OptionsDialog dlgFragment = new OptionsDialog(getActivity());
		List<OptionsDialog.OptionItem> options = new ArrayList<OptionsDialog.OptionItem>();
		
		final AlbumInfo sgItem = items.get(position);
		OptionsDialog.OptionItem favoriteItem = null;
		boolean bFavorited = favoriteManager.isFavorite(sgItem);
		// Only offer "favorite" for songs that are not favorited yet
		if (!bFavorited) {
			favoriteItem = new OptionsDialog.OptionItem(4, StringResources.getString("iheartradio_Favorite"), new OptionsDialog.OptionListener() {
				@Override
				public void onOptionSelected(int index) {
					if (index == 4) {
						collectTrack(sgItem);
						dlgFragment.dismiss();
					}
				}
			});
		}
		OptionsDialog.OptionItem addItem = new OptionsDialog.OptionItem(5, StringResources.getString("mymusic_Add_to_playlist"), new OptionsDialog.OptionListener() {
			@Override
			public void onOptionSelected(int index) {
				if (index == 5) {
					openTrackDetail(sgItem);
					dlgFragment.dismiss();
				}
			}
		});
		
		OptionsDialog.OptionItem nextItem = new OptionsDialog.OptionItem(6, StringResources.getString("iheartradio_Play_next"), new OptionsDialog.OptionListener() {
			@Override
			public void onOptionSelected(int index) {
				if (index == 6) {
					appendToQueue(sgItem);
					dlgFragment.dismiss();
				}
			}
		});
		
		// Play next stays listed but is enabled only when isSongListSource returns true.
		nextItem.enabled = isSongListSource();
		
		if (favoriteItem != null)
			options.add(favoriteItem);
		options.add(addItem);
		options.add(nextItem);
		dlgFragment.setOptions(options);
		dlgFragment.setHeaderTitle(sgItem.title);
		dlgFragment.setHeaderName(sgItem.artist);
		dlgFragment.show();
	}
	
	@Override
	public void finishPageSetup() {
		ViewUtils.applyStyle((ViewGroup) rootView);
		updateBackground();
	}
	
	/**
	 * Depends on resources and emptyDrawable having been set by initPageViews. The empty image is
	 * replaced only if the drawable was found; fixed colors then go to the empty layout, the root
	 * and the header bar.
	 */
	private void updateBackground() {
		if (emptyDrawable != null)
			emptyImage.setImageDrawable(emptyDrawable);
		
		rootView.findViewById(R.id.emtpy_layout).setBackgroundColor(resources.getColor(R.color.transparent));
		rootView.setBackgroundColor(resources.getColor(R.color.color_25252F));
		rootView.findViewById(R.id.vheader).setBackgroundColor(resources.getColor(R.color.color_17171A));
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		
		// Only hide events are handled here, and the view work is posted to uiHandler; when
		// uiHandler is null the event is dropped.
		if (data instanceof FragmentEvent) {	
			if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// Rebinding redraws each row's beat icon, and the play button is reset
							// the same way updateEmptyState does it.
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								
								if (isCurrentPlaying()) {
									final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
									if (deviceInfo != null) {
										PlayStatus status = deviceInfo.playStatus;
										updatePlayButton(status.getPlayState());
									}
								} else {
									updatePlayButton("STOPPED");
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Holds the fragment's song list by reference. Clicks are handled by listeners set on each row
	 * view, which pass the position and the whole list, rather than by the ListView's own item
	 * click.
	 */
	class SongListAdapter extends BaseListAdapter {
		List<AlbumInfo> songs = new ArrayList<>();

		public void setData(List<AlbumInfo> songs) {
			this.songs = songs;
			notifyDataSetChanged();
		}

		public List<AlbumInfo> getData() {
			return songs;
		}

		@Override
		public int getCount() {
			return songs == null ? 0 : songs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and their child views cached in the tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(MusicFolderDetailsFragment.this.getActivity()).inflate(R.layout.item_music_creative, null);
				holder = new ViewHolder();
				holder.titleView = convertView.findViewById(R.id.vsong_name);
				holder.artistView = convertView.findViewById(R.id.vsong_singername);
				holder.beatView = convertView.findViewById(R.id.vbeat);
				holder.moreButton = convertView.findViewById(R.id.vmore);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// position indexes songs directly; the ListView wraps this adapter to account for the
			// header row.
			final AlbumInfo pItem = songs.get(position);
			holder.titleView.setText(pItem.title);
			holder.artistView.setText(pItem.artist);
			
			if (WAApplication.instance.currentDevice != null) {
				PlayStatus status = WAApplication.instance.currentDevice.playStatus;
				// Animate the beat icon on the row of the track that is currently playing
				if (status.albumInfo.title.equals(pItem.title) && status.albumInfo.album.equals(pItem.album) && status.albumInfo.artist.equals(pItem.artist)) {
					holder.beatView.setVisibility(View.VISIBLE);
					
					// The resource is reset on every bind, and the cast requires it to load as an
					// AnimationDrawable, which is then started.
					holder.beatView.setImageResource(R.drawable.anim_play_beat_note_switch);
					AnimationDrawable animationDrawable = (AnimationDrawable) holder.beatView.getDrawable();
					animationDrawable.start();
				} else {
					holder.beatView.setVisibility(View.GONE);
				}
			} else {
				holder.beatView.setVisibility(View.GONE);
			}
			
			// Listeners are set again on every bind so that a recycled row reports its current
			// position rather than the one it was first bound to.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SongListAdapter.this.onItemClickListener != null) {
						SongListAdapter.this.onItemClickListener.onItemClick(position, SongListAdapter.this.songs);
					}
				}
			});

			holder.moreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SongListAdapter.this.onItemLongClickListener != null) {
						SongListAdapter.this.onItemLongClickListener.onItemLongClick(position, SongListAdapter.this.songs);
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView artistView;
			ImageView beatView;
			Button moreButton;
		}
	}
}
