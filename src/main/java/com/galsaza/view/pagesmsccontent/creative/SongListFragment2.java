/*
 * Lists every song in the local music library sorted by title and starts playback from a tapped
 * song, or from a random one through shuffle. Each row also offers an options menu. loadSongs
 * queries MusicLibrary on a worker thread, sorts the result and posts it to mainHandler to fill
 * SongAdapter. bindPageListeners must run after initPageViews, because it attaches the row
 * listeners to the adapter created there. The menu options call collectTrack, openTrackDetail and
 * appendToQueue with the chosen track.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class SongListFragment2 extends TrackActionFragment {
    private ListView songListView;
    private SongAdapter songAdapter;
    private TextView shuffleText;
    /**
     * Rebuilt on each loadSongs call.
     */
    private MusicQuery songQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_local_phone_song_creative, null);
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return contentView;
    }

    @Override
    public void initPageViews() {
        songListView = contentView.findViewById(R.id.vlist);
        shuffleText = contentView.findViewById(R.id.txt_shuffle);
        shuffleText.setText(StringResources.getString("mymusic_shuffle_all").toUpperCase());
        songAdapter = new SongAdapter();
        songListView.setAdapter(songAdapter);

        loadSongs();
    }

    private void loadSongs() {
        // The requested count is the library's song count at this moment, so the query covers
        // every song present then. The remaining arguments are passed as they are.
        songQuery = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 2);

        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        new Thread() {
            public void run() {
                // A null result leaves songs empty, so the adapter shows no rows but the dialog is
                // still dismissed.
                final Collection<AlbumInfo> c = MusicLibrary.query(songQuery);
                final List<AlbumInfo> songs = new ArrayList<>();
                if (c != null) {
                    songs.addAll(c);
                }

                // Sorts by title in pinyin order, ignoring case; a null comparator keeps the query
                // order.
                Comparator<AlbumInfo> comparator = createSongComparator();
                if (comparator != null) {
                    Collections.sort(songs, comparator);
                }

                // The dialog dismissal and the adapter update both happen in this posted runnable,
                // not on the worker thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        songAdapter.setSongs(songs);
                    }
                });
            }
        }.start();
    }

    protected Comparator<AlbumInfo> createSongComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo a1, AlbumInfo a2) {
                return compareItems(a1, a2);
            }

            public int compareItems(AlbumInfo a1, AlbumInfo a2) {
                return PinyinComparator.comparePinyinIgnoreCase(a1.title, a2.title);
            }
        };
    }

    @Override
    public void bindPageListeners() {
        songAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> list) {
                // The whole displayed list is sent as the queue, starting at the tapped position,
                // so queue order matches title order.
                playSongs(position,list);
            }
        });

        songAdapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener<AlbumInfo>() {
            @Override
            public void onItemLongClick(int position, List<AlbumInfo> list) {
                // Fired by each row's more button (see getView), not by a long press.
                showSongMenu(position, list);
            }
        });

        shuffleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AlbumInfo> list = songAdapter.getSongs();
                if (list != null && list.size() > 0) {
                    // The start index is uniform in [0, size): 10 songs give 0 to 9. The full list
                    // is still sent in title order.
                    int index = new Random().nextInt(list.size());
                    playSongs(index, list);

                    markCurrentDevicePaused();
                }
            }
        });
    }

    /**
     * Each option's listener checks its own id (4, 5 or 6) before it acts and then dismisses the
     * dialog.
     */
    private void showSongMenu(int position, List<AlbumInfo> list) {
        OptionsDialog dialog = new OptionsDialog(getActivity());
        List<OptionsDialog.OptionItem> items = new ArrayList<>();

        // final so the option listeners below can capture it.
        final AlbumInfo track = list.get(position);

        OptionsDialog.OptionItem collectTrack = null;
        // A song already in favorites gets no Favorites option, so the menu has two or three
        // entries.
        boolean isFavorite = favoriteManager.isFavorite(track);

        // Songs already in favorites get no "Favorites" option
        if (!isFavorite) {
            collectTrack = new OptionsDialog.OptionItem(4,
                    StringResources.getString("mymusic_Favorites"),
                    new OptionsDialog.OptionListener() {
                        @Override
                        public void onOptionSelected(int id) {
                            if (id == 4) {
                                collectTrack(track);
                                dialog.dismiss();
                            }
                        }
                    });
        }

        OptionsDialog.OptionItem addTrack = new OptionsDialog.OptionItem(5,
                StringResources.getString("mymusic_Add_to_playlist"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        if (id == 5) {
                            openTrackDetail(track);
                            dialog.dismiss();
                        }
                    }
                });

        OptionsDialog.OptionItem addToQueue = new OptionsDialog.OptionItem(6,
                StringResources.getString("iheartradio_Play_next"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int id) {
                        if (id == 6) {
                            appendToQueue(track);
                            dialog.dismiss();
                        }
                    }
                });
        // Play next is enabled according to isSongListSource().
        addToQueue.enabled =  isSongListSource();

        // The menu order is Favorites when present, then Add to playlist, then Play next.
        if (collectTrack != null) {
            items.add(collectTrack);
        }
        items.add(addTrack);
        items.add(addToQueue);

        dialog.setOptions(items);
        dialog.setHeaderTitle(track.title);
        dialog.setHeaderName(track.artist);
        dialog.show();
    }

    /**
     * Same flow as the artist page: a local-music, non-radio header, then PlaybackService.play
     * from index, then the player view. The host activity must be a MusicContentPagersActivity.
     */
    protected void playSongs(int index, List<AlbumInfo> list) {
        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        item.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        item.searchUrl = "";
        item.isRadio = false;

        PlaybackService.play(item, list, index, new Object[0]);
        MusicContentPagersActivity parent = (MusicContentPagersActivity) getActivity();
        parent.showPlayView(true);
    }

    @Override
    public void finishPageSetup() {
    }

    /**
     * getSongs returns the list this adapter shows, and shuffle plays from that same list.
     */
    class SongAdapter extends BaseListAdapter {
        private List<AlbumInfo> songs;

        public void setSongs(List<AlbumInfo> songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }

        public List<AlbumInfo> getSongs() {
            return songs;
        }

        @Override
        public int getCount() {
            return songs == null ? 0 : songs.size();
        }

        @Override
        public Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SongViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SongListFragment2.this.getActivity()).inflate(R.layout.item_music_creative, null);
                viewHolder = new SongViewHolder();
                viewHolder.beatImage = convertView.findViewById(R.id.vbeat);
                viewHolder.titleText = convertView.findViewById(R.id.vsong_name);
                viewHolder.singerText = convertView.findViewById(R.id.vsong_singername);
                viewHolder.moreButton = convertView.findViewById(R.id.vmore);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SongViewHolder) convertView.getTag();
            }

            AlbumInfo info = songs.get(position);
            viewHolder.titleText.setText(info.title);
            viewHolder.singerText.setText(info.artist);

            // Animate the beat icon on the song that is playing now
            if (WAApplication.instance.currentDevice != null) {
                // A row matches the current track only when title, album and artist are all equal;
                // the match starts the beat animation and any other song hides the icon.
                PlayStatus status = WAApplication.instance.currentDevice.playStatus;
                if (status.albumInfo.title.equals(info.title)
                        && status.albumInfo.album.equals(info.album)
                        && status.albumInfo.artist.equals(info.artist)) {
                    viewHolder.beatImage.setVisibility(View.VISIBLE);
                    viewHolder.beatImage.setImageResource(R.drawable.anim_play_beat_note_switch);
                    AnimationDrawable drawable = (AnimationDrawable)viewHolder.beatImage.getDrawable();
                    drawable.start();
                } else {
                    viewHolder.beatImage.setVisibility(View.GONE);
                }
            }

            // Listeners are re-created on each bind with this position, so a recycled row reports
            // the song it shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, songs);
                    }
                }
            });

            // Routed to the long-click listener, which opens showSongMenu for this row.
            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(position, songs);
                    }
                }
            });

            return convertView;
        }

        class SongViewHolder {
            ImageView beatImage;
            TextView titleText;
            TextView singerText;
            Button moreButton;
        }
    }
}
