/*
 * Shows one artist's songs from the phone library as a grid of albums, with a header cover, a song
 * count and a play button. initPageViews reads the artist name, so setArtistName must be called
 * before the view is created. It then starts a worker thread that queries MusicLibrary, fills
 * songList and albumMap, and posts the grid and header update back through the handler. The play
 * button and the hide-event refresh both compare the current device's PlayStatus with songList, so
 * they reflect this artist only after loading has filled it. Tapping an album opens a details
 * fragment with that album's songs, taken from albumMap.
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
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;
import org.c.a.PhoneFileServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class ArtistDetailFragment extends PresetPageSimpleFragment {

    /**
     * Bound to the Looper of the thread that constructs the fragment; the worker thread and
     * update() post all their view work through it.
     */
    private Handler handler = new Handler();

    private Button backButton;

    private TextView titleText;

    private Button moreButton;

    private ImageView coverImage;

    private TextView nameText;

    private TextView fromText;

    private TextView numberText;

    private ImageView playButton;

    private ImageView moreImage;

    private ExpendGridView songGrid;

    /**
     * Held in a field because the worker thread reads it after loadArtistSongs has built it.
     */
    private MusicQuery searchParams = null;

    /**
     * Flat list of every song the query returned, in query order; each load clears and refills it,
     * and the UI thread reads it for the count, the play state and playback.
     */
    private List<AlbumInfo> songList;

    private AlbumAdapter albumAdapter;

    private String artistName = "";

    /**
     * Maps each album name to that album's songs; it is built on the worker thread, and the grid's
     * click handler looks up the tapped album here.
     */
    private Map<String, List<AlbumInfo>> albumMap;

    /**
     * Must be called before createView, because initPageViews shows this name and the query
     * searches for it; if it is never set, the empty string is used.
     */
    public void setArtistName(String artistName) {

        this.artistName = artistName;
    }

    @Override

    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_local_phone_artist_detail_creative,

        null);

        // Must run before bindPageListeners, which sets listeners on the adapter, back button and
        // play button that this step creates.
        initPageViews();

        bindPageListeners();

        finishPageSetup();

        return rootView;
    }

    @Override

    public void initPageViews() {

        backButton = (Button) rootView.findViewById(R.id.vback);

        titleText = (TextView) rootView.findViewById(R.id.vtitle);

        // The title and the more button are hidden; the artist name is shown in nameText instead.
        titleText.setVisibility(View.GONE);

        moreButton = (Button) rootView.findViewById(R.id.vmore);

        moreButton.setVisibility(View.GONE);

        coverImage = (ImageView) rootView.findViewById(R.id.vimg);

        nameText = (TextView) rootView.findViewById(R.id.txt_name);

        nameText.setText(artistName);

        fromText = (TextView) rootView.findViewById(R.id.txt_from);

        fromText.setText(getResources().getString(R.string.msc_mobile_loc_singer));

        numberText = (TextView) rootView.findViewById(R.id.txt_number);

        // Stays empty until the worker thread's posted update writes the song count.
        numberText.setText("");

        playButton = (ImageView) rootView.findViewById(R.id.vplay);

        moreImage = (ImageView) rootView.findViewById(R.id.img_more);

        moreImage.setVisibility(View.INVISIBLE);

        songGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid);

        albumAdapter = new AlbumAdapter();

        songGrid.setAdapter(albumAdapter);

        // Starts the background load; the grid stays empty until the posted update calls setData.
        loadArtistSongs();
    }

    // Loads the artist's songs in the background and groups them by album.
    private void loadArtistSongs() {

        // Each single quote in the name is doubled, the way a quote is written inside an SQL
        // string literal, e.g. O'Neil becomes O''Neil.
        searchParams = new MusicQuery(true, 50, 1, 0,

        artistName.replace("'", "''"), true);

        // Shown here and hidden by whichever runnable the worker thread posts, on both the found
        // path and the empty path.
        WAApplication.instance.showLoadingDialog(getActivity(), true,

        getString(R.string.pleasewait));

        new Thread() {

            public void run() {
                // A null result is treated as no songs.
                Collection<AlbumInfo> newList = MusicLibrary.query(searchParams);
                // The list and the map are reused across loads: they are cleared rather than
                // replaced.
                if (songList == null) {
                    songList = new ArrayList<AlbumInfo>();
                } else {
                    songList.clear();
                }
                if (newList != null) {
                    songList.addAll(newList);
                }
                if (albumMap == null) {
                    albumMap = new HashMap<String, List<AlbumInfo>>();
                } else {
                    albumMap.clear();
                }
                for (int i = 0; i < songList.size(); i++) {
                    AlbumInfo ai = songList.get(i);
                    // Each song's art URI is replaced by the cached URL before grouping, so the
                    // album items and the header cover use the cached value.
                    ai.albumArtUri = MusicHelper.getCachedArtUrl(ai);
                    // Groups by the exact album string and appends songs in query order, so the
                    // first song in a group is the earliest one returned for that album.
                    if (albumMap.get(ai.album) == null) {
                        List<AlbumInfo> aiList = new ArrayList<AlbumInfo>();
                        aiList.add(ai);
                        albumMap.put(ai.album, aiList);
                    } else {
                        List<AlbumInfo> aiList = albumMap.get(ai.album);
                        aiList.add(ai);
                    }
                }
                // The header, count and play button are updated only when at least one album was
                // found; otherwise only the loading dialog is hidden.
                if (albumMap.size() > 0) {
                    List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
                    for (Map.Entry<String, List<AlbumInfo>> entry : albumMap
                            .entrySet()) {
                        // One new AlbumInfo per album holds only the album name, this artist and
                        // the art of the album's first song, e.g. songs X then Y of album Z give
                        // one item whose art comes from X.
                        AlbumInfo item = new AlbumInfo();
                        item.album = entry.getKey();
                        item.artist = artistName;
                        item.albumArtUri = entry.getValue().get(0).albumArtUri;
                        albums.add(item);
                    }
                    // The null check lets an override of getAlbumComparator return null and keep
                    // HashMap iteration order, which is unspecified.
                    Comparator cmp = getAlbumComparator();
                    if (cmp != null)
                        Collections.sort(albums, cmp);
                    // Views are touched only inside runnables posted to the handler.
                    handler.post(new Runnable() {
                        public void run() {
                            WAApplication.instance.showLoadingDialog(getActivity(), false,
                                    null);
                            if (getActivity() == null)
                                return;
                            albumAdapter.setData(albums);

                            // The header cover uses the art of the first album after sorting.
                            String artUrl = albums.get(0).albumArtUri;
                            // replaceAll removes each match of the prefix built from the literal
                            // and PhoneFileServer.port, and the rest of the URL goes to the image
                            // loader.
                            artUrl = artUrl.replaceAll("http://##:" + PhoneFileServer.port,
                                    "");

                            // Uses the artist placeholder while loading and on error, caches the
                            // source image on disk, and center-crops it.
                            ImageLoadConfig conf = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                    .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_artist_01_an)
                                    .setErrorResId(R.drawable.sourcemanage_mymusic_artist_01_an)
                                    .setCropType(ImageLoadConfig.CENTER_CROP)
                                    .build();
                            GlideMgtUtil.loadStringRes(getActivity(), coverImage, artUrl, conf, null);

                            if (numberText != null) {
                                // Counts songs, not albums; 0 or 1 uses my_music_account_shou and
                                // anything larger uses my_music_account_shous, e.g. 12 songs
                                // across 3 albums fills the plural format with "12".
                                int size = songList.size();
                                if (size <= 1) {
                                    numberText.setText(String
                                            .format(getResources().getString(
                                                    R.string.my_music_account_shou),
                                                    size + ""));
                                } else {
                                    numberText.setText(String
                                            .format(getResources().getString(
                                                    R.string.my_music_account_shous),
                                                    size + ""));
                                }
                            }
                            // If the device is playing a song of this artist, the button shows
                            // that song's state; otherwise it is drawn as stopped.
                            if (isCurrentSongInList()) {
                                DeviceInfo currDeviceItem = WAApplication.instance.currentDevice;
                                if (currDeviceItem != null) {
                                    PlayStatus ps = currDeviceItem.playStatus;
                                    String modeStr = ps.getStatus();
                                    updatePlayButton(modeStr);
                                }
                            } else {
                                updatePlayButton("STOPPED");
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        public void run() {
                            WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * True only when a current device exists and its PlayStatus song equals some entry of songList
     * by title, album and artist together; it is false when there is no device or no song is
     * loaded.
     */
    private boolean isCurrentSongInList() {
        boolean current = false;
        DeviceInfo currDeviceItem = WAApplication.instance.currentDevice;
        if (currDeviceItem != null) {
            PlayStatus ps = currDeviceItem.playStatus;
            if (songList == null || songList.size() == 0) {
                return current;
            }
            for (int i = 0; i < songList.size(); i++) {
                AlbumInfo child = songList.get(i);
                if (ps.albumInfo.title.equals(child.title)
                        && ps.albumInfo.album.equals(child.album)
                        && ps.albumInfo.artist.equals(child.artist)) {
                    current = true;
                    break;
                }
            }
        }
        return current;
    }

    /**
     * Stopped and paused both show the pause drawable, and playing shows the play drawable; any
     * other mode string leaves the background as it was.
     */
    private void updatePlayButton(String currentMode) {
        if (playButton != null) {
            if (currentMode.equals("STOPPED")) {
                playButton
                        .setBackgroundResource(R.drawable.select_music_pause_creative);
            } else if (currentMode.equals("PLAYING")) {
                playButton.setBackgroundResource(R.drawable.select_music_play_creative);
            } else if (currentMode.equals("PAUSED_PLAYBACK")) {
                playButton.setBackgroundResource(R.drawable.select_music_pause_creative);
            }
        }
    }

    /**
     * The result of getActivity() is cast to MusicContentPagersActivity, so the cast throws if it is any
     * other type.
     */
    protected void playSongs(int startingOffset, List<AlbumInfo> songs)

    {
        // Describes the queue as local music, with an empty search URL and not radio, then hands
        // it to PlaybackService together with the songs and the start index.
        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();

        item.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;

        item.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;

        item.searchUrl = "";

        item.isRadio = false;

        PlaybackService.play(item, songs, startingOffset,
                new Object[0]);

        ((MusicContentPagersActivity) getActivity())
                .showPlayView(true);
    }

    /**
     * Protected so a subclass can change the grid's album order; by default albums are compared by
     * name with PinyinComparator, ignoring case.
     */
    protected Comparator<AlbumInfo> getAlbumComparator() {
        return new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo ai, AlbumInfo another) {
                return compareAlbums(ai, another);
            }

            public int compareAlbums(AlbumInfo ai, AlbumInfo another) {
                String str1 = ai.album;
                String str2 = another.album;
                return PinyinComparator.comparePinyinIgnoreCase(str1, str2);
            }
        };
    }

    @Override

    public void bindPageListeners() {
        // A tap passes the tapped album's name, its artist and its song list from albumMap to a
        // new MusicFolderDetailsFragment, which is added into the vfrag container.
        albumAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {

            @Override

            public void onItemClick(int position, List<AlbumInfo> dataSource) {

                // A null source or a null entry is ignored; position must still lie inside
                // dataSource.
                if (dataSource != null && dataSource.get(position) != null) {

                    String currentDir = dataSource.get(position).album;

                    List<AlbumInfo> songList = albumMap.get(currentDir);

                    MusicFolderDetailsFragment fragment = new MusicFolderDetailsFragment();

                    fragment.setArtistName(currentDir);

                    fragment.setArtistFrom(dataSource.get(position).artist);

                    fragment.setSongs(songList);

                    FragmentUtils.addFragment(getActivity(),

                    R.id.vfrag,

                    fragment,

                    true);

                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Returns to the previous fragment.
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

    // Toggles the current song if it belongs to this artist, else starts the artist's first song.
    private void togglePlayback() {
        // Without a current device nothing happens, even when songs are loaded.
        DeviceInfo currDeviceItem = WAApplication.instance.currentDevice;
        if (currDeviceItem != null) {
            PlayStatus ps = currDeviceItem.playStatus;
            boolean current = isCurrentSongInList();
            if (current) {
                String modeStr = ps.getStatus();
                // Stopped or paused resumes through play() and playing is paused; an unknown mode
                // is stored again unchanged and the button keeps its look.
                if (modeStr.equals("STOPPED")) {
                    WAApplication.instance.getPlayerController().play();
                    modeStr = "PLAYING";
                } else if (modeStr.equals("PLAYING")) {
                    WAApplication.instance.getPlayerController().pause();
                    modeStr = "PAUSED_PLAYBACK";
                } else if (modeStr.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayerController().play();
                    modeStr = "PLAYING";
                }
                // Stores the new mode on the device's PlayStatus, then redraws the button from
                // that mode.
                ps.setPlayMode(modeStr);
                updatePlayButton(modeStr);
            } else {
                if (songList != null && songList.size() != 0) {
                    // Queues every loaded song of the artist from index 0, in query order rather
                    // than in the grid's sorted album order.
                    this.playSongs(0, songList);
                }
            }
        }
    }

    @Override

    public void finishPageSetup() {

        rootView.findViewById(R.id.vheader)

        .setBackgroundColor(getResources().getColor(R.color.color_17171A));

    }

    /**
     * The grid's adapter over the album items that the loader posts; getCount reports 0 until
     * setData is first called.
     */
    class AlbumAdapter extends BaseListAdapter {

        private List<AlbumInfo> albums;

        /**
         * Cover height is the screen width minus the px40 dimension, split over three columns by
         * integer division, e.g. 1080 and 40 give 1040 / 3 = 346.
         */
        int itemSize = (WAApplication.instance.screenWidth - WAApplication.instance.getResources().getDimensionPixelSize(
                R.dimen.px40)) / 3;

        public AlbumAdapter() {
        }

        public void setData(List<AlbumInfo> newAlbums) {
            albums = newAlbums;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return albums == null ? 0 : albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            AlbumViewHolder holder;
            AlbumInfo album = albums.get(position);
            // The child views are looked up once per new row and cached in the tag, and recycled
            // rows read them back from it.
            if (convertView == null) {
                convertView = LayoutInflater.from(ArtistDetailFragment.this.getActivity()).inflate(
                        R.layout.creative_local_music_album_item, null);
                holder = new AlbumViewHolder();
                holder.cover = (ImageView) convertView
                        .findViewById(R.id.vimg);
                holder.title = (TextView) convertView
                        .findViewById(R.id.title);
                holder.subtitle = (TextView) convertView
                        .findViewById(R.id.subtitle);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }
            holder.title.setText(album.album);
            holder.subtitle.setText(album.artist);
            String artUrl = album.albumArtUri;
            // Removes the same prefix that the header cover has removed.
            artUrl = artUrl.replaceAll("http://##:" + PhoneFileServer.port,
                    "");
            ImageLoadConfig conf = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_album_an)
                    .setErrorResId(R.drawable.sourcemanage_mymusic_album_an)
                    .setCropType(ImageLoadConfig.CENTER_CROP)
                    .build();
            GlideMgtUtil.loadStringRes(ArtistDetailFragment.this.getActivity(), holder.cover, artUrl, conf, null);
            // The cover's parent must be a RelativeLayout, since its layout params are cast to
            // that type; the height is reset to itemSize on every bind.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cover
                    .getLayoutParams();
            params.height = itemSize;
            holder.cover.setLayoutParams(params);

            // A new listener is set on each bind so the captured position matches the row's
            // current item; it reports the adapter's whole list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(position,
                                albums);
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

    // Refreshes the play button when a fragment above this one is hidden.
    @Override

    public void update(Observable observable, Object data) {
        // The base handling runs first; only a fragment-hide event starts the refresh below.
        super.update(observable, data);
        if (data instanceof FragmentEvent

                && ((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)

        {
            // Posted so the button is redrawn on the handler's thread, by the same rules as after
            // loading.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrentSongInList()) {
                        DeviceInfo currDeviceItem = WAApplication.instance.currentDevice;
                        if (currDeviceItem != null) {
                            PlayStatus ps = currDeviceItem.playStatus;
                            String modeStr = ps.getStatus();
                            updatePlayButton(modeStr);
                        }
                    } else {
                        updatePlayButton("STOPPED");
                    }
                }
            });

        }
    }
}
