/*
 * Shows one artist's songs grouped into an album grid, with a header cover, a song count and a
 * play/pause button. The caller passes the name and songs through setArtistName and setSongs
 * before the view is created, because initPageViews reads both. onCreateView then builds the
 * views, attaches listeners and finishes setup, in that order. loadAlbums groups the songs by
 * album on a worker thread, then posts to handler to fill the adapter, cover, count and button
 * state. Tapping an album opens MusicFolderDetailsFragment with that album's songs from
 * albumGroups. The play button either toggles the device's current track or starts this list.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;

import org.c.a.PhoneFileServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class ArtistDetailFragment2 extends PresetPageSimpleFragment {
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private ExpendGridView albumGridView;
    private AlbumAdapter albumAdapter;
    private ImageView coverImage;
    private TextView nameText;
    private TextView fromText;
    private TextView countText;
    private ImageView playButton;
    private ImageView moreImage;
    /**
     * Maps album name to that album's entries from songs. It is rebuilt on each loadAlbums run and
     * read by album clicks, so a click hands on the same song objects that were grouped.
     */
    private Map<String, List<AlbumInfo>> albumGroups;
    /**
     * Null or empty makes loadAlbums return at once, which leaves the grid empty and the count
     * blank.
     */
    private List<AlbumInfo> songs;
    /**
     * Created with the fragment, so it runs posted work on the looper of the thread that built the
     * fragment; loadAlbums and update post their view changes through it.
     */
    private Handler handler = new Handler();

    /**
     * Starts as an empty string so that nameText gets non-null text even when setArtistName was
     * never called.
     */
    private String artistName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_local_phone_artist_detail_creative, null);
        // Must run before bindPageListeners, which attaches listeners to the adapter and buttons
        // created here.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return contentView;
    }

    @Override
    public void initPageViews() {
        backButton = contentView.findViewById(R.id.vback);
        titleView = contentView.findViewById(R.id.vtitle);
        titleView.setVisibility(View.GONE);
        moreButton = contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.GONE);

        coverImage = contentView.findViewById(R.id.vimg);
        nameText = contentView.findViewById(R.id.txt_name);
        // Read only once, here; calling setArtistName after the view exists does not change the
        // header.
        nameText.setText(artistName);
        fromText = contentView.findViewById(R.id.txt_from);
        fromText.setText(getResources().getString(R.string.msc_mobile_loc_singer));
        countText = contentView.findViewById(R.id.txt_number);
        // Stays blank until the posted step in loadAlbums writes the song count.
        countText.setText("");
        playButton = contentView.findViewById(R.id.vplay);
        moreImage = contentView.findViewById(R.id.img_more);
        moreImage.setVisibility(View.INVISIBLE);
        albumGridView = contentView.findViewById(R.id.vgrid);
        albumAdapter = new AlbumAdapter();
        albumGridView.setAdapter(albumAdapter);

        // Runs after the adapter is attached, so the later setAlbums call refreshes this grid.
        loadAlbums();
    }

    public void setArtistName(String name) {
        this.artistName = name;
    }

    /**
     * Only stored. loadAlbums reads it during initPageViews, so it has to be set before
     * onCreateView.
     */
    public void setSongs(List<AlbumInfo> songs) {
        this.songs = songs;
    }

    private void loadAlbums() {
        // This early return also skips the progress dialog and the play button update.
        if (songs == null || songs.size() == 0) {
            return;
        }
        // The dialog shown here is dismissed only inside the runnable posted at the end of the
        // worker thread.
        WAApplication.instance.showProgressDialog(getActivity(), true, getString(com.galsaza.Creative.R.string.pleasewait));
        new Thread() {
            public void run() {
                // Group the artist's songs by album name
                if (albumGroups == null) {
                    albumGroups = new HashMap<>();
                } else {
                    albumGroups.clear();
                }
                // Example: songs A (album X), B (album Y) and C (album X) give {X: [A, C], Y:
                // [B]}, and each list keeps the order of songs.
                for (int i = 0; i< songs.size(); i++) {
                    AlbumInfo song = songs.get(i);
                    if (albumGroups.get(song.album) == null) {
                        List<AlbumInfo> list = new ArrayList<>();
                        list.add(song);
                        albumGroups.put(song.album, list);
                    } else {
                        albumGroups.get(song.album).add(song);
                    }
                }

                // songs is non-empty at this point, so at least one group exists and albums below
                // always gets an entry; that is what makes albums.get(0) later valid.
                if (albumGroups.size() <= 0) return;
                // One entry per album, using the cover of its first song
                final List<AlbumInfo> albums = new ArrayList<>();
                Iterator<Map.Entry<String, List<AlbumInfo>>> iterator = albumGroups.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<AlbumInfo>> entry = iterator.next();
                    // Each grid entry carries only the album name, artistName and the cover URI.
                    // Album clicks therefore look the songs up again in albumGroups.
                    AlbumInfo album = new AlbumInfo();
                    album.album = entry.getKey();
                    album.artist = artistName;
                    // The cover comes from the first song grouped under that album.
                    album.albumArtUri = entry.getValue().get(0).albumArtUri;
                    albums.add(album);
                }
                // HashMap iteration order is unspecified, so this sort sets the display order; a
                // null comparator keeps whatever order the map gave.
                Comparator<AlbumInfo> comparator = createAlbumComparator();
                if (comparator!= null) {
                    Collections.sort(albums, comparator);
                }

                // Every view change below happens in this runnable on the handler's thread, not on
                // the worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);

                        albumAdapter.setAlbums(albums);

                        // Strip the local server prefix from the cover address
                        String coverUrl = "";
                        // After sorting, index 0 is the first album in pinyin order, so its cover
                        // becomes the artist cover.
                        if (albums.get(0).albumArtUri != null) {
                            // Removes every match of the literal prefix joined to the port number,
                            // then passes the rest of the address to the image loader; replaceAll
                            // treats that text as a regular expression.
                            coverUrl = albums.get(0).albumArtUri.replaceAll("http://##:" + PhoneFileServer.port, "");
                        }

                        // The same artist drawable serves as both placeholder and error image, so
                        // a missing or failed cover shows the default artist picture.
                        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_artist_01_an)
                                .setErrorResId(R.drawable.sourcemanage_mymusic_artist_01_an)
                                .setCropType(ImageLoadConfig.CENTER_CROP)
                                .build();

                        GlideMgtUtil.loadStringRes(getActivity(), coverImage, coverUrl, config, null);

                        if (countText != null) {
                            // This counts songs, not albums. With 0 or 1 song the singular string
                            // my_music_account_shou is used; with 5 songs the plural
                            // my_music_account_shous gets "5".
                            int count = songs.size();
                            if (count <= 1) {
                                countText.setText(String.format(getResources().getString(R.string.my_music_account_shou), "" + count));
                            } else {
                                countText.setText(String.format(getResources().getString(R.string.my_music_account_shous), "" + count));
                            }
                        }

                        // The button follows the device state only when the current track is one
                        // of these songs; otherwise it shows the stopped look.
                        if (isCurrentPlaying()) {
                            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                            if (deviceInfo != null) {
                                PlayStatus status = deviceInfo.playStatus;
                                updatePlayButton(status.getState());
                            }
                        } else {
                            updatePlayButton("STOPPED");
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Returns true when the device's current track equals any song here on title, album and artist
     * together. It does not check the play state, so a paused or stopped matching track also
     * counts. No device, or no songs, gives false.
     */
    private boolean isCurrentPlaying() {
        boolean isPlaying = false;
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus status = deviceInfo.playStatus;
            if (songs == null || songs.size() == 0) return false;

            for (int i = 0; i<songs.size(); i++) {
                AlbumInfo info = songs.get(i);
                if (status.albumInfo.title.equals(info.title)
                        && status.albumInfo.album.equals(info.album)
                        && status.albumInfo.artist.equals(info.artist)) {
                    isPlaying = true;
                    break;
                }
            }
        }
        return isPlaying;
    }

    /**
     * STOPPED and PAUSED_PLAYBACK use the same drawable and PLAYING uses the other. Any other
     * state leaves the background unchanged.
     */
    private void updatePlayButton(String state) {
        if (playButton != null) {
            if (state.equals("STOPPED")) {
                playButton.setBackgroundResource(R.drawable.select_music_pause_creative);
            } else if (state.equals("PLAYING")) {
                playButton.setBackgroundResource(R.drawable.select_music_play_creative);
            } else if (state.equals("PAUSED_PLAYBACK")) {
                playButton.setBackgroundResource(R.drawable.select_music_pause_creative);
            }
        }
    }

    /**
     * Orders albums by name through PinyinComparator, ignoring case. It is protected, so a
     * subclass can change the order or return null to skip sorting.
     */
    protected Comparator<AlbumInfo> createAlbumComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo a1, AlbumInfo a2) {
                return compareItems(a1, a2);
            }

            public int compareItems(AlbumInfo a1, AlbumInfo a2) {
                return PinyinComparator.comparePinyinIgnoreCase(a1.album, a2.album);
            }
        };
    }

    @Override
    public void bindPageListeners() {
        albumAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> list) {
                // position indexes the adapter's album list that is passed in, not songs.
                if (list == null || list.get(position) == null) return;
                String name = list.get(position).album;
                // Grid entries hold only the album name, so the songs are fetched from albumGroups
                // by that name. This relies on albumGroups coming from the same loadAlbums run
                // that filled the adapter.
                List<AlbumInfo> songs = albumGroups.get(name);

                MusicFolderDetailsFragment fragment = new MusicFolderDetailsFragment();
                // The next page's header gets the album name as its name and the artist as its
                // "from" line.
                fragment.setArtistName(name);
                fragment.setArtistFrom(list.get(position).artist);
                fragment.setSongs(songs);

                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }

    /**
     * When a song here is the current track, the state cycles STOPPED to PLAYING, PLAYING to
     * PAUSED_PLAYBACK and PAUSED_PLAYBACK to PLAYING. The new state is written into the device
     * status and the button is repainted at once. Any other state keeps its value and sends no
     * player command.
     */
    private void togglePlayback() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null) return;
        PlayStatus status = deviceInfo.playStatus;
        if (isCurrentPlaying()) {
            String playState = status.getState();
            String setPlayState = playState;
            if (playState.equals("STOPPED")) {
                WAApplication.instance.getPlayer().play();
                setPlayState = "PLAYING";
            } else if (playState.equals("PLAYING")) {
                WAApplication.instance.getPlayer().pause();
                setPlayState = "PAUSED_PLAYBACK";
            } else if (playState.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getPlayer().play();
                setPlayState = "PLAYING";
            }
            status.setState(setPlayState);
            updatePlayButton(setPlayState);
        } else {
            if (songs == null || songs.size() == 0) return;
            // Otherwise the whole list plays from its first song, in the order setSongs gave,
            // which is not the sorted album order.
            playSongs(0, songs);
        }
    }

    /**
     * Builds a playlist header marked as local music, not radio, with an empty search URL, then
     * hands the list and start index to PlaybackService and shows the player view. The cast
     * requires the host activity to be a MusicContentPagersActivity.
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
        contentView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_17171A));
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // On a TYPE_FRAGMENT_HIDE event, the button is repainted from device state through
        // handler, by the same rule used at the end of loadAlbums.
        if (data instanceof FragmentEvent && ((FragmentEvent)data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrentPlaying()) {
                        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                        if (deviceInfo != null) {
                            PlayStatus status = deviceInfo.playStatus;
                            updatePlayButton(status.getState());
                        }
                    } else {
                        updatePlayButton("STOPPED");
                    }
                }
            });
        }
    }

    /**
     * Holds the album entries built by loadAlbums and shows no rows until setAlbums is called.
     * coverSize splits the screen width, minus the px40 dimension, into three with integer
     * division: a 1080 px screen and a 40 px dimension give (1080 - 40) / 3 = 346.
     */
    class AlbumAdapter extends BaseListAdapter {
        private List<AlbumInfo> albums;
        // Three covers per row
        int coverSize = (WAApplication.instance.screenWidth - WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px40)) / 3;

        public AlbumAdapter() {
        }

        public void setAlbums(List<AlbumInfo> albums) {
            this.albums = albums;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return albums == null ? 0 : albums.size();
        }

        @Override
        public Object getItem(int position) {
            // Has no bounds check; the list only asks for positions below getCount.
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumInfo album = albums.get(position);
            AlbumViewHolder viewHolder;
            // Inflates a row and its holder only when nothing is recycled; a reused row gets its
            // holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ArtistDetailFragment2.this.getActivity()).inflate(R.layout.creative_local_music_album_item, null);
                viewHolder = new AlbumViewHolder();
                viewHolder.cover = convertView.findViewById(R.id.vimg);
                viewHolder.title = convertView.findViewById(R.id.title);
                viewHolder.subtitle = convertView.findViewById(R.id.subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AlbumViewHolder) convertView.getTag();
            }
            viewHolder.title.setText(album.album);
            viewHolder.subtitle.setText(album.artist);

            String coverUrl = "";
            if (album.albumArtUri != null) {
                coverUrl = album.albumArtUri.replaceAll("http://##:" + PhoneFileServer.port, "");
            }
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_album_an)
                    .setErrorResId(R.drawable.sourcemanage_mymusic_album_an)
                    .setCropType(ImageLoadConfig.CENTER_CROP)
                    .build();

            GlideMgtUtil.loadStringRes(ArtistDetailFragment2.this.getActivity(), viewHolder.cover, coverUrl, config, null);

            // The cast expects the cover's parent in the item layout to be a RelativeLayout. The
            // height is reset on every bind, so recycled rows keep the computed size.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewHolder.cover.getLayoutParams();
            params.height=coverSize;
            viewHolder.cover.setLayoutParams(params);

            // A new listener is created on each bind and captures this position, so a recycled row
            // reports the album it shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, albums);
                    }
                }
            });

            return convertView;
        }

        class AlbumViewHolder {
            ImageView cover;
            TextView title;
            TextView subtitle;
        }
    }
}
