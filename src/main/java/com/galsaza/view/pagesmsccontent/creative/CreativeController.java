/*
 * Shows the stored favourites and acts on them. Each onResume reads the tracks under FAVORITES on
 * a new thread and posts them to mainHandler, where they replace the adapter's list and toggle the
 * empty layout. A tapped row plays the whole list from that row. A row's more button opens an
 * options dialog whose items reach the static handlers through forwarders that capture this
 * controller, the track and the dialog. createView must have run before a load finishes, since the
 * handlers use the views it finds.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.MediaUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.skin.StringResources;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * The Favourites page of the side menu: the songs marked favourite, played as the favourites queue
 * from the one tapped; each song's "more" offers removing it from the favourites, adding it to a
 * playlist and playing it next.
 */
public class CreativeController extends TrackActionFragment {

    /**
     * Folder key handed to favoriteManager.getTracksInFolder; the tracks stored under it form this
     * page's list.
     */
    static final String FAVORITES = "@Favorite5_@_2_@_0Default";

    /**
     * Callback for a finished load, run on the main thread; loadFavorites passes the list, its
     * size as number and true as flag.
     */
    interface ListListener {
        void onListChanged(List list, int number, boolean flag);
    }

    private ListView listView;
    private TextView emptyText;
    private View emptyLayout;
    /**
     * Built with the fragment, so the ListView can be bound before any load; each load swaps in a
     * new songs list.
     */
    private final SongAdapter adapter = new SongAdapter();

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_music_folder_playing_details_creative, null);
        ((TextView) rootView.findViewById(R.id.vtitle)).setText(StringResources.getString("mymusic_Favorites"));
        rootView.findViewById(R.id.vback).setOnClickListener(ViewClickForwarder.create(this));
        listView = (ListView) rootView.findViewById(R.id.vlist);
        emptyLayout = rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyText.setText(StringResources.getString("mymusic_You_haven_t_added_any_songs_yet"));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(ItemClickForwarder.create(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so favourites changed on other pages show up when the user
        // returns here.
        loadFavorites(ListChangeForwarder.create(this));
    }

    private void loadFavorites(final ListListener listener) {
        // The read runs off the main thread; its result is posted to mainHandler because the
        // adapter and views may only be touched on the UI thread.
        new Thread() {
            @Override
            public void run() {
                final List<AlbumInfo> songs = favoriteManager.getTracksInFolder(FAVORITES);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onListChanged(songs, songs.size(), true);
                    }
                });
            }
        }.start();
    }

    /** the back button */
    static void onBackClicked(CreativeController owner, View view) {
        // getActivity is null once the fragment is detached, so the back tap then does nothing.
        if (owner.getActivity() != null) {
            owner.getActivity().onBackPressed();
        }
    }

    /** the favourites are read: show them, or the empty message */
    static void showFavorites(CreativeController owner, List list, int number, boolean flag) {
        owner.adapter.songs = (List<AlbumInfo>) list;
        owner.adapter.notifyDataSetChanged();
        // Example: removing the only favourite reloads a list of size 0, so the empty layout turns
        // visible over a list with no rows.
        owner.emptyLayout.setVisibility(number == 0 ? View.VISIBLE : View.GONE);
    }

    /** a song tapped: play the favourites from it */
    static void playFavoritesFrom(CreativeController owner, AdapterView parent, View view, int position, long id) {
        // The header names the favourites queue; searchUrl stays empty and isRadio false, while
        // the tracks themselves go with the play call.
        PlaylistHeader header = new PlaylistHeader();
        header.listName = "MyFavouriteQueue";
        header.sourceName = "MyFavouriteQueue";
        header.searchUrl = "";
        header.isRadio = false;
        List<AlbumInfo> songs = MediaUtils.resolveMediaUrls(new ArrayList<AlbumInfo>(owner.adapter.songs));
        // The queue holds every shown song and starts at the tapped row: tapping row 3 of 10
        // queues all 10 and begins at index 3.
        PlaybackService.playQueue(header, songs, position);
        owner.markCurrentDevicePaused();
        if (owner.getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) owner.getActivity()).showPlayView(true);
        }
    }

    /** remove from the favourites */
    static void removeFromFavorites(CreativeController owner, AlbumInfo track, OptionsDialog options, int position) {
        options.dismiss();
        owner.favoriteManager.removeFavorite(track);
        // The list is read again from storage instead of edited in place, so the rows and the
        // empty layout follow the stored favourites.
        owner.loadFavorites(ListChangeForwarder.create(owner));
    }

    /** add to a playlist */
    static void addTrackToPlaylist(CreativeController owner, AlbumInfo track, OptionsDialog options, int position) {
        options.dismiss();
        owner.openTrackDetail(track);
    }

    /** play next */
    static void playNext(CreativeController owner, AlbumInfo track, OptionsDialog options, int position) {
        options.dismiss();
        owner.appendToQueue(track);
    }

    /**
     * Builds a fresh dialog for each tap, with three items indexed 0 to 2; each item's forwarder
     * holds this track and this dialog so its handler can dismiss it.
     */
    private void showOptions(AlbumInfo track) {
        OptionsDialog options = new OptionsDialog(getActivity());
        List<OptionsDialog.OptionItem> items = new ArrayList<OptionsDialog.OptionItem>();
        items.add(new OptionsDialog.OptionItem(0, StringResources.getString("tidal_Favorite"), RemoveFavoriteForwarder.create(this, track, options)));
        items.add(new OptionsDialog.OptionItem(1, StringResources.getString("mymusic_Add_to_playlist"), AddToPlaylistForwarder.create(this, track, options)));
        OptionsDialog.OptionItem next = new OptionsDialog.OptionItem(2, StringResources.getString("iheartradio_Play_next"), PlayNextForwarder.create(this, track, options));
        // Play next is enabled only when isSongListSource returns true.
        next.enabled = isSongListSource();
        items.add(next);
        options.setOptions(items);
        options.setHeaderTitle(track.title);
        options.setHeaderName(track.artist);
        options.show();
    }

    class SongAdapter extends BaseAdapter {
        List<AlbumInfo> songs = new ArrayList<AlbumInfo>();

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_music_creative, null);
            }
            final AlbumInfo song = songs.get(position);
            ((TextView) convertView.findViewById(R.id.vsong_name)).setText(song.title);
            ((TextView) convertView.findViewById(R.id.vsong_singername)).setText(song.artist);
            // The listener is set on every bind because a recycled row would otherwise still open
            // the options of the song it showed before.
            convertView.findViewById(R.id.vmore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptions(song);
                }
            });
            return convertView;
        }
    }
}
