/*
 * Turns a list of song entries into a list of artists. On a worker thread it groups the songs by
 * their artist field and makes one summary entry per artist, holding the name and a cached art URL
 * taken from that artist's first song. It sorts these entries by pinyin, ignoring case, then posts
 * the result to the adapter through the handler. The grouping map outlives the load and is read
 * again when a row is tapped, to hand that artist's songs to a detail fragment. The back button
 * pops the fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.utils.FontUtils;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtistFragment extends PresetPageSimpleFragment {
	private List<AlbumInfo> artists;
	private ListView listView;
	/**
	 * Created along with the fragment, so it is tied to the looper of the constructing thread;
	 * loading relies on it to run the adapter update back on that thread.
	 */
	private Handler handler = new Handler();
	List<AlbumInfo> sortedArtists = null;
	/**
	 * Maps each artist name to that artist's songs in input order; written by the loading thread
	 * and read later by the row click listener, so it must stay filled after loading.
	 */
	Map<String, List<AlbumInfo>> songsByArtist = null;
	ArtistAdapter artistAdapter;
	private Button backButton;
	@Override
	public View createView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = layoutInflater.inflate(R.layout.frag_local_phone_artist_creative, null);
		// initPageViews must run first: it creates backButton and artistAdapter, which
		// bindPageListeners dereferences.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		return rootView;
	}
	
	
	@Override
	public void initPageViews() {
		rootView.findViewById(R.id.vheader).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
		backButton = (Button)rootView.findViewById(R.id.vback);
		rootView.findViewById(R.id.vtitle).setVisibility(View.GONE);
		listView = (ListView) rootView.findViewById(R.id.vlist);
		artistAdapter = new ArtistAdapter();
		listView.setAdapter(artistAdapter);
		// Started only after the adapter is attached, because the loaded list is delivered through
		// artistAdapter.
		loadArtists();
	}
	
	/**
	 * Must be called before the view is created, because loading starts from initPageViews.
	 */
	public void setArtists(List<AlbumInfo> songs){
		this.artists = songs;
	}
	
	private void loadArtists() {
		// With null or empty input there is no grouping and no progress dialog, and the list shows
		// zero rows.
		if(artists == null || artists.size() == 0){
			return;
		}
		
		WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
		new Thread(){
			@Override
			public void run() {
				// The map is reused across loads, so groups from an earlier load are cleared
				// before regrouping.
				if(songsByArtist == null){
					songsByArtist = new HashMap<String, List<AlbumInfo>>();
				}else{
					songsByArtist.clear();
				}
				// group the songs by artist
				for(int i=0;i<artists.size();i++){
					// Each element must be a CategoryItem, otherwise the cast throws
					// ClassCastException on the worker thread. For songs A (X), B (Y), C (X) the
					// map ends as X to [A, C] and Y to [B].
					CategoryItem song = (CategoryItem) artists.get(i);
					if(songsByArtist.get(song.artist) == null){
						List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
						songs.add(song);
						songsByArtist.put(song.artist, songs);
					}else{
						songsByArtist.get(song.artist).add(song);
					}
				} 
				if(songsByArtist.size() > 0){
					sortedArtists = buildArtistList(songsByArtist);
					Comparator<AlbumInfo> comparator = artistComparator();
					// artistComparator is overridable and may return null, in which case the list
					// keeps HashMap iteration order.
					if(comparator != null){
						Collections.sort(sortedArtists, comparator);
					}
				}else{
					return;
				}
				
				// The adapter update and the dialog dismissal happen in the posted runnable, not
				// on this worker thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						WAApplication.instance.showProgressDialog(getActivity(), false, null);
						artistAdapter.setItems(sortedArtists);
					}
				});
			}
		}.start();
		
	}

	/**
	 * Each group list is created holding one song, so get(0) cannot fail; the new entry carries
	 * only artist and albumArtUrl. For X to [A, C] the entry is artist X with A's cached art URL.
	 */
	private List<AlbumInfo> buildArtistList(Map<String, List<AlbumInfo>> songsByArtist2) {
		List<AlbumInfo> buildList = new ArrayList<AlbumInfo>();
		for(Map.Entry<String, List<AlbumInfo>> entry:songsByArtist2.entrySet()){
			AlbumInfo item = new AlbumInfo();
			AlbumInfo song = entry.getValue().get(0);
			item.artist = entry.getKey();
			item.albumArtUrl = MusicHelper.getCachedArtUrl(song);
			buildList.add(item);
		}
		return buildList;
	}
	/**
	 * A raw Comparator that casts both arguments to AlbumInfo and orders them by the pinyin of the
	 * artist field, ignoring case.
	 */
	protected Comparator<AlbumInfo> artistComparator() {
		return new Comparator() {
			 
			@Override
			public int compare(Object obj1, Object obj2) {
				 return compareArtists((AlbumInfo)obj1,(AlbumInfo)obj2);
			}
			
			public int compareArtists(AlbumInfo artist1,AlbumInfo artist2){
				return PinyinComparator.comparePinyinIgnoreCase(artist1.artist, artist2.artist);
			}
		};
	}
	

	class ArtistAdapter extends BaseListAdapter {
		private List<AlbumInfo> items;

		public void setItems(List<AlbumInfo> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.items == null ? 0 : this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ArtistViewHolder holder = null;
			
			// Rows are inflated once and then reused; the holder kept as the tag saves repeated
			// findViewById lookups.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.creative_local_music_artist_item,null);
				holder = new ArtistViewHolder();
				holder.artistImage = (ImageView) view.findViewById(R.id.vimg);
				holder.artistName = (TextView)view.findViewById(R.id.title);
				view.setTag(holder);
			} else {
				holder =  (ArtistViewHolder) view.getTag();
			}
			
			AlbumInfo artist = this.items.get(position);
			
			holder.artistName.setText(artist.artist);;
			
			// drop the local server prefix from the art URL
			String artUrl = artist.albumArtUrl.replaceAll("http://##:" + org.c.a.PhoneFileServer.port, "");
			
			// Square decode size in pixels: the px80 dimension scaled by FontUtils, used for both
			// width and height below.
			int size = FontUtils.scale(WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80)); 
			// Derived from the default config: source images are disk-cached, one artist drawable
			// serves as both placeholder and error image, and the result is center-cropped to a
			// circle.
			ImageLoadConfig loadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
					.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
					.setPlaceHolderResId(R.drawable.sourcemanage_mymusic_artist_02_an)
					.setErrorResId(R.drawable.sourcemanage_mymusic_artist_02_an)
					.setCropType(ImageLoadConfig.CENTER_CROP)
					.setCropCircle(true)
					.setSize(new ImageLoadConfig.OverrideSize(size, size))
					.build();
			GlideMgtUtil.loadStringRes(getActivity(),holder.artistImage, artUrl,
					loadConfig,null);
			
			
			
			// The listener is replaced on every bind so that a recycled view reports its current
			// position, along with the whole items list.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(onItemClickListener != null)
						onItemClickListener.onItemClick(position, items);
				}
			});
			
			return view;
		}
		
		class ArtistViewHolder {
			ImageView artistImage;
			TextView artistName;
		}
	}

	@Override
	public void bindPageListeners() {
		this.artistAdapter.setOnItemClickListener(new com.galsaza.adapter.list.BaseListAdapter.OnItemClickListener<AlbumInfo>() {

			@Override
			public void onItemClick(int position, List<AlbumInfo> list) {
				// A tap on a null entry is ignored.
				if(list == null || list.get(position) == null){
					return;
				}
				String artist = list.get(position).artist;
				// Rows exist only after loading, so the map holds every artist shown; an artist
				// with no songs opens nothing.
				List<AlbumInfo> songs = songsByArtist.get(artist);
				if(songs == null || songs.size() == 0){
					return;
				}
				ArtistDetailFragment2 fragment = new ArtistDetailFragment2();
				// The detail fragment receives the original song objects of that group, not the
				// summary entry.
				fragment.setSongs(songs);
				fragment.setArtistName(artist);
				FragmentUtils.addFragment(getActivity(),  R.id.vfrag,fragment, true);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentUtils.popBackStack(getActivity());
			}
		});
	}

	/**
	 * No extra setup is needed; the step is satisfied with an empty body.
	 */
	@Override
	public void finishPageSetup() {
		
	}
}
