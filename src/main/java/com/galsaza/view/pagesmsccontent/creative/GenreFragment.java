/*
 * Shows the music library as a list of genres. On a worker thread it runs a MusicQuery against
 * MusicLibrary and groups the returned items by their genre field. It then builds one row per
 * genre with its item count, sorts the rows by pinyin ignoring case, and hands them to the adapter
 * through uiHandler. Tapping a genre opens an ArtistFragment seeded with that genre's items, which
 * regroups them by artist; the songsByGenre map is shared between the loading thread and that
 * click handler. Four static methods query the MediaStore audio tables directly and log every
 * column of every row, and clickListener picks one by comparing the clicked view against four
 * button fields.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenreFragment extends TrackActionFragment {
	/**
	 * Built anew on each load and read by the worker thread.
	 */
	private MusicQuery query;
	/**
	 * Maps each genre name to its items; rebuilt by each load and read on tap to seed
	 * ArtistFragment.
	 */
	private Map<String, List<AlbumInfo>> songsByGenre;
	private ListView listView;
	private GenreAdapter adapter;
	Button allSongsButton;
	Button genresButton;
	Button membersButton;
	Button audioGenreButton;
	/**
	 * Its text is parsed as a genre id for membersButton or as an audio id for audioGenreButton.
	 */
	EditText idInput = null;
	/**
	 * Buttons are matched by reference. Non-numeric text in idInput makes parseLong or parseInt
	 * throw NumberFormatException.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == allSongsButton) {
				queryAudioMedia();
			} else if (v == genresButton) {
				queryGenres();
			} else if (v == membersButton) {
				queryGenreMembers(Long.parseLong(idInput.getText().toString()));
			} else if (v == audioGenreButton) {
				queryAudioGenres(Integer.parseInt(idInput.getText().toString()));
			}
		}
	};
	@Override
	public View createView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = layoutInflater.inflate(R.layout.frag_local_phone_song_creative, null);
		// Order matters: initPageViews creates the adapter that bindPageListeners then attaches its
		// click listener to.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		return rootView;
	}
	@Override
	public void initPageViews() {
		listView = (ListView) rootView.findViewById(R.id.vlist);
		// The shuffle label is hidden on this page.
		rootView.findViewById(R.id.txt_shuffle).setVisibility(View.GONE);
		adapter = new GenreAdapter();
		listView.setAdapter(adapter);
		// Loading starts only once the adapter is attached, since results reach the list only
		// through adapter.
		loadGenres();
	}

	private void loadGenres() {
		// MusicLibrary.getSongCount() is read here, on the calling thread, before the worker
		// starts.
		query = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 3);
		// The dialog is dismissed in both outcomes below.
		WAApplication.instance.showProgressDialog(getActivity(),true, StringResources.getString("mymusic_Please_wait"));
		new Thread(){
			@Override
			public void run() {
				Collection<AlbumInfo> genreInfo = MusicLibrary.query(query);
				final List<AlbumInfo> genres = new ArrayList<AlbumInfo>();
				// A null query result is treated as an empty one.
				if(genreInfo != null){
					genres.addAll(genreInfo);
				} 	
				if(songsByGenre == null){
					songsByGenre = new HashMap<String, List<AlbumInfo>>();
				}else{
					// Clearing the reused map drops the groups from a previous load.
					songsByGenre.clear();
				}
				
				// group the songs by genre
				for(int i = 0;i < genres.size(); i++){
					// Items must be CategoryItem instances, or the cast throws on the worker
					// thread. For items 1 (Rock), 2 (Jazz), 3 (Rock) the map becomes Rock to [1,
					// 3] and Jazz to [2].
					CategoryItem item = (CategoryItem)genres.get(i);
					if(songsByGenre.get(item.genre) == null){
						List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
						songs.add(item);
						songsByGenre.put(item.genre, songs);
					}else{
						songsByGenre.get(item.genre).add(item);
					}
				}
				
				if(songsByGenre.size() > 0){
					// Continuing the example, this yields Rock with count 2 and Jazz with count 1,
					// which the sort reorders to Jazz, then Rock.
					final List<GenreItem> sortedGenres = buildGenreList(songsByGenre);
					Collections.sort(sortedGenres, genreComparator());
					
					// The adapter and the dialog are touched only inside the runnable passed to
					// uiHandler.
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							adapter.setItems(sortedGenres);
							WAApplication.instance.showProgressDialog(getActivity(),false, null);
						}
					});
				}else{
					// With no items, only the dialog is dismissed and the list keeps zero rows.
					WAApplication.instance.showProgressDialog(getActivity(),false, null);
				}
			}
		}.start();
		
	}
	
	/**
	 * One GenreItem per map key; songCount is the size of that key's list, so it is at least 1.
	 */
	private List<GenreItem> buildGenreList(Map<String, List<AlbumInfo>> songsByGenre2) {
		List<GenreItem> buildList = new ArrayList<GenreItem>();
		for(Map.Entry<String, List<AlbumInfo>> entry:songsByGenre2.entrySet()){
			GenreItem item = new GenreItem();
			item.genreName = entry.getKey();
			item.songCount = entry.getValue().size();
			buildList.add(item);
		}
		return buildList;
	}

	/**
	 * A raw Comparator that casts both arguments to GenreItem and orders them by the pinyin of
	 * genreName, ignoring case.
	 */
	protected Comparator<GenreItem> genreComparator() {
		return new Comparator() {
			 
			@Override
			public int compare(Object obj1, Object obj2) {
				 return compareGenres((GenreItem)obj1,(GenreItem)obj2);
			}
			
			public int compareGenres(GenreItem genre1,GenreItem genre2){
				return PinyinComparator.comparePinyinIgnoreCase(genre1.genreName, genre2.genreName);
			}
		};
	}
	
	class GenreAdapter extends BaseListAdapter {
		private List<GenreItem> items;

		public void setItems(List<GenreItem> items) {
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
			GenreViewHolder holder = null;
			
			// Views are inflated once and recycled, with the holder kept as the tag.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.creative_local_music_folder_item,null);
				holder = new GenreViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.vsong_name);
				holder.countView = (TextView)view.findViewById(R.id.vsong_singername);
				view.setTag(holder);
			} else {
				holder =  (GenreViewHolder) view.getTag();
			}
			
			GenreItem folderItem = this.items.get(position);
			
			holder.nameView.setText(folderItem.genreName);
			
			// For any count the label is the number followed directly by the mymusic__Songs
			// string; for example, 3 gives "3" plus that text.
			String countTitle = folderItem.songCount <= 1 ? 
				folderItem.songCount + StringResources.getString("mymusic__Songs"):folderItem.songCount  + StringResources.getString("mymusic__Songs");
			
			holder.countView.setText(countTitle);
			// Rebound on every bind so that a recycled row reports its current position, along
			// with the full items list.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(onItemClickListener != null){
						onItemClickListener.onItemClick(position, items);
					}
				}
			});
			
			return view;
		}
		
		class GenreViewHolder {
			TextView nameView;
			TextView countView;
		}
	}
	
	/**
	 * Row model: a genre name and how many loaded items carry it.
	 */
	class GenreItem {
		public String genreName;
		public int songCount;
	}
	
	@Override
	public void bindPageListeners() {
		adapter.setOnItemClickListener(new com.galsaza.adapter.list.BaseListAdapter.OnItemClickListener<GenreItem>() {

			@Override
			public void onItemClick(int position, List<GenreItem> list) {
				// The clicked row's name is the key into songsByGenre, so the rows and the map
				// must come from the same load.
				String genre = list.get(position).genreName;
				List<AlbumInfo> songs = songsByGenre.get(genre);
				if(songs == null || songs.size() == 0){
					return;
				}
				// setArtists is called before the fragment is added, which ArtistFragment requires
				// because it starts loading from initPageViews.
				ArtistFragment fragment = new ArtistFragment();
				fragment.setArtists(songs);
				FragmentUtils.addFragment(getActivity(),  R.id.vfrag,fragment, true);
			}

		});

	}
	
	@Override
	public void finishPageSetup() {
		
	}
	// Query for all audio media from the provider
    public static void queryAudioMedia() {
        // Uses the application's content resolver, so it needs no fragment or activity. A null
        // projection, selection and sort order return every column of every row in default order.
        ContentResolver contentResolver = WAApplication.instance.getContentResolver();
        Uri audioCollectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor =
                contentResolver.query(audioCollectionUri, null, null, null, null);
        // A null cursor or an empty result logs nothing; any non-null cursor is closed at the end.
        if (null == cursor) {
            // Query failed...
        } else if (!cursor.moveToFirst()) {
            // No media on the device
        } else {
            // There is media
            do {
                int count = cursor.getColumnCount();
                for(int i=0;i<count;i++){
                	// Each row logs one name:value line per column under the tag genregenre,
                	// followed by a separator line.
                	Log.i("genregenre", cursor.getColumnName(i) + ":" + cursor.getString(i)); 	
                }
                Log.i("genregenre", "*********************************"); 
           } while (cursor.moveToNext());
        }
        if (null != cursor) cursor.close();
    }

    // Query for all genres from the provider
    public static void queryGenres() {
        ContentResolver contentResolver = WAApplication.instance.getContentResolver();
        // The same walk as queryAudioMedia, over the genres table of external storage.
        Uri genreCollectionUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        Cursor cursor =
                contentResolver.query(genreCollectionUri, null, null, null, null);
        if (null == cursor) {
            // Query failed...
        } else if (!cursor.moveToFirst()) {
            // No media on the device
        } else {
            // There is media
            do {
                int count = cursor.getColumnCount();
                for(int i=0;i<count;i++){
                	Log.i("genregenre", cursor.getColumnName(i) + ":" + cursor.getString(i)); 	
                }
                Log.i("genregenre", "*********************************"); 
           } while (cursor.moveToNext());
        }
        if (null != cursor) cursor.close();
    }

    // Query for all members of the genre with the given ID
    public static void queryGenreMembers(long genreId) {
        ContentResolver contentResolver = WAApplication.instance.getContentResolver();
        // Members of one genre on the external volume; an id with no members logs nothing.
        Uri membersUri = MediaStore.Audio.Genres.Members.getContentUri("external",
                genreId);
        Cursor cursor = contentResolver.query(membersUri, null, null, null, null);
        if (null == cursor) {
            // Query failed...
        } else if (!cursor.moveToFirst()) {
            // No media on the device
        } else {
            // There is media
            do {
                int count = cursor.getColumnCount();
                for(int i=0;i<count;i++){
                	Log.i("genregenre", cursor.getColumnName(i) + ":" + cursor.getString(i)); 	
                }
                Log.i("genregenre", "*********************************"); 
           } while (cursor.moveToNext());
        }
        if (null != cursor) cursor.close();
    }

    // Query for all genres for the audio item with the given ID
    public static void queryAudioGenres(int audioId) {
        ContentResolver contentResolver = WAApplication.instance.getContentResolver();
        // Genres linked to one audio item on the external volume; audioId arrives as an int from
        // Integer.parseInt.
        Uri genresForAudioUri = MediaStore.Audio.Genres.getContentUriForAudioId(
                "external", audioId);
        Cursor cursor = contentResolver.query(genresForAudioUri, null, null, null, null);
        if (null == cursor) {
            // Query failed...
        } else if (!cursor.moveToFirst()) {
            // No media on the device
        } else {
            // There is media
            do {
            	int count = cursor.getColumnCount();
                for(int i=0;i<count;i++){
                	Log.i("genregenre", cursor.getColumnName(i) + ":" + cursor.getString(i)); 	
                }
                Log.i("genregenre", "*********************************"); 
           } while (cursor.moveToNext());
        }
        // The cursor is closed only when the query returned one.
        if (null != cursor) cursor.close();
    }
}
