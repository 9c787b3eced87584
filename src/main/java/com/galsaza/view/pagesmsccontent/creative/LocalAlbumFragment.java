/*
 * Lists the phone's albums and opens the songs of the one tapped. createView builds the list with
 * an adapter whose rows show the album name beside a fixed icon, then starts loadAlbums. That
 * method queries the music library on a new thread, sorts the result and posts it through handler,
 * where it replaces the adapter's contents. A tap builds a SongListFragment from that row's album
 * and artist and adds it in the vfrag container.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Album tab of the phone's music: the albums of the media index, sorted by pinyin. Tapping
 * one opens SongListFragment with that album's songs.
 */
public class LocalAlbumFragment extends PresetPageSimpleFragment {

    /**
     * Created with the fragment and no looper given, so it posts to the thread that built the
     * fragment.
     */
    private final Handler handler = new Handler();
    private ArrayAdapter<AlbumInfo> albumAdapter;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup container, Bundle b) {
        rootView = layoutInflater.inflate(R.layout.frag_local_phone_artist_creative, null);
        ListView listView = (ListView) rootView.findViewById(R.id.vlist);
        // Resource id 0 is passed because getView is overridden and inflates its own row layout.
        albumAdapter = new ArrayAdapter<AlbumInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.creative_local_music_artist_item, null);
                }
                ((ImageView) convertView.findViewById(R.id.vimg)).setImageResource(R.drawable.sourcemanage_mymusic_album_an);
                ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).album);
                return convertView;
            }
        };
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's AlbumInfo supplies both the album name and the artist for the songs
                // page.
                AlbumInfo album = albumAdapter.getItem(position);
                SongListFragment fragment = new SongListFragment();
                fragment.setName(album.album);
                fragment.setArtist(album.artist);
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });
        loadAlbums();
        return rootView;
    }

    private void loadAlbums() {
        final MusicQuery albumQuery = new MusicQuery(true, 0, 1, MusicQuery.TYPE_ALBUM);
        new Thread() {
            @Override
            public void run() {
                Collection<AlbumInfo> col = MusicLibrary.query(albumQuery);
                final List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
                // A null result leaves an empty list, so the tab ends up with no rows instead of
                // failing.
                if (col != null) {
                    albums.addAll(col);
                }
                // Sorting runs on the worker thread; album names compare by pinyin, ignoring case.
                Collections.sort(albums, new Comparator<AlbumInfo>() {
                    @Override
                    public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                        return PinyinComparator.comparePinyinIgnoreCase(lhs.album, rhs.album);
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // clear then addAll replaces the rows wholesale, so a second load does not
                        // append duplicates.
                        albumAdapter.clear();
                        albumAdapter.addAll(albums);
                    }
                });
            }
        }.start();
    }
}
