/*
 * Shows the songs of one music folder in a list, with a header of cover art, folder name, song
 * count and a play/pause button. The host calls setFolder first. onCreateView then builds the
 * views once and starts a background library query filtered by quotedNames. It sorts the results
 * by pinyin through the shared nameCache, then posts the list to the adapter and to refreshUi on
 * uiHandler. Tapping a row plays the list from that row, the row's more button opens an options
 * menu, and the header button toggles playback on the app's current device.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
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
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.ViewUtils;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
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

/**
 * Relies on its base class for rootView, uiHandler and favoriteManager, and for the track actions
 * collectTrack, openTrackDetail, appendToQueue and isSongListSource, none of which are declared
 * here.
 */
public class MusicFolderDetailFragment extends TrackActionFragment {
    private ListView listView;

    private SongListAdapter adapter;

    private Button backButton;
    private TextView titleView = null;

    private View headView = null;
    private ImageView headImage = null;
    private ImageView playButton = null;
    private TextView nameText = null;
    private TextView fromText = null;
    private TextView countText = null;
    private ImageView moreButton = null;

    /**
     * Taken from the application rather than the activity, and used for the header's "from" string
     * and the theme colors in applyTheme.
     */
    private Resources resources = null;


    RelativeLayout emptyLayout;
    ImageView emptyImage;
    Drawable emptyDrawable;
    TextView emptyText;
    TextView emptyTipText;

    /**
     * Kept as a field because cacheSongNames reads its sortType on the worker thread to pick which
     * song field to convert.
     */
    MusicQuery queryParams = null;

    private AlbumInfo folderInfo = null;

    /**
     * Passed as the query filter in loadSongs, so a folder set without names queries with an empty
     * filter.
     */
    private String quotedNames = "";

    /**
     * Must run before onCreateView, because initPageViews and loadSongs both cast folderInfo to
     * CategoryItem. Names are joined as a quoted, comma-separated list; for example ["a", "b"]
     * becomes 'a','b'. A null or empty list leaves quotedNames as it was, initially "".
     */
    public void setFolder(AlbumInfo ci, List<String> names) {
        folderInfo = ci;

        if (names != null && names.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < names.size(); i++) {
                sb.append('\'');
                sb.append(names.get(i));
                sb.append('\'');
                if (i < names.size() - 1)
                    sb.append(',');
            }
            quotedNames = sb.toString();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root outlives view recreation, so the views, listeners and song load are
        // set up only on the first pass.
        boolean firstCreate = rootView == null;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_music_folder_playing_details_creative, null);
        } else {
            // A reused root can still be attached to its previous container, and attaching a view
            // that already has a parent makes ViewGroup.addView throw, so it is detached first.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // Order matters. initPageViews creates the views and the adapter that bindPageListeners
        // attaches listeners to. finishPageSetup uses emptyDrawable, which initPageViews loads.
        if (firstCreate) {
            initPageViews();
            bindPageListeners();
        }
        finishPageSetup();
        return rootView;
    }

    /**
     * Orders songs by the pinyin cached for their titles, ignoring case, and falls back to
     * PinyinComparator on the raw titles. For example, titles cached as "zhang" and "Li" sort "Li"
     * first.
     */
    protected Comparator<AlbumInfo> createComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                return compareSongs(lhs, rhs);
            }

            public int compareSongs(AlbumInfo s1, AlbumInfo s2) {
                String cn1 = nameCache.get(s1.title);
                String cn2 = nameCache.get(s2.title);

                // Cached pinyin is used only when both titles have an entry. With only one cached,
                // both raw titles are compared, so pinyin and raw text never meet in one
                // comparison.
                if (cn1 != null && cn2 != null) {
                    return cn1.compareToIgnoreCase(cn2);
                }

                return PinyinComparator.comparePinyinIgnoreCase(s1.title, s2.title);
            }
        };
    }

    /**
     * Static, so it is shared by every instance and every load. It is synchronized because the
     * loading thread writes it and the comparator reads it. Keys are original names and values are
     * their pinyin, joined with no separator.
     */
    public static final Map<String, String> nameCache = Collections.synchronizedMap(new HashMap<String, String>());
    private void loadSongs() {
        // Needs setFolder to have been given a CategoryItem, whose itemCount goes into the query.
        queryParams = new MusicQuery(true, ((CategoryItem)folderInfo).itemCount,  1, 2);
        queryParams.filter = quotedNames;
        queryParams.filterEnabled = true;

        // Filled only on the worker thread and handed to the adapter inside the posted runnable,
        // after filling and sorting finish.
        final List<AlbumInfo> items = new ArrayList<>();
        WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Collection<AlbumInfo> songs = MusicLibrary.query(queryParams);
                if (songs!=null) {

                    items.addAll(songs);
                    // Caching runs before the sort so that the comparator can find pinyin for the
                    // titles.
                    cacheSongNames(songs);
                }
                Comparator<AlbumInfo> cmp = createComparator();
                if (cmp != null)
                    Collections.sort(items, cmp);
                // Only the first song gets an art URL, because refreshUi draws the header image
                // from the first song.
                if (!items.isEmpty()) {
                    AlbumInfo info =  items.get(0);
                    info.albumArtUri = MusicHelper.getCachedArtUrl(items.get(0));
                }
                // Adapter and view changes must happen on the main thread, so the result is posted
                // back through uiHandler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        adapter.setSongs(items);
                        refreshUi();
                    }
                });
            }
        });
        th.start();
    }

    /**
     * Converts one name per song to pinyin, looking first in PinyinDatabase and otherwise
     * computing it and storing it there. Each result also goes into nameCache.
     */
    private void cacheSongNames(Collection<AlbumInfo> songs) {
        for (AlbumInfo song : songs) {
            if (queryParams != null && song != null) {
                String chineseName = null;

                // sortType 2 caches the title, 0 the artist and 1 the album. Any other value
                // caches nothing, and createComparator reads the cache only by title.
                if (queryParams.sortType == 2) {
                    chineseName = song.title;
                } else {
                    if (queryParams.sortType == 0) {
                        chineseName = song.artist;
                    } else if (queryParams.sortType == 1) {
                        chineseName = song.album;
                    }
                }

                // Names already in the cache are skipped, which saves repeating the database
                // lookup and conversion for names seen in earlier loads.
                if (chineseName != null && !nameCache.containsKey(chineseName)) {
                    String p = PinyinDatabase.getPinyin(chineseName);
                    // A database miss is computed once and written back, so later loads read it
                    // from the database.
                    if(p==null) {
                        p = PinyinUtils.toPinyinWithSeparator(chineseName, "");
                        if(p!=null)
                            PinyinDatabase.insertPinyin(chineseName, p);
                    }
                    if(p!=null)
                        nameCache.put(chineseName, p);

                }
            }
        }
    }

    /**
     * An empty or missing song list shows the empty layout and hides the header. Otherwise it
     * fills the header's count, cover image and play button.
     */
    private void refreshUi() {
        if (adapter == null || adapter.getSongs() == null || adapter.getSongs().size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            headView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            headView.setVisibility(View.VISIBLE);
            if (countText != null) {
                int count = adapter.getSongs().size();
                // Zero songs never reach this branch. One song uses the singular string and any
                // larger count uses the plural one, for example 3 gives the plural text with "3".
                if (count <= 1) {
                    countText.setText(String.format(getResources().getString(R.string.my_music_account_shou), count + ""));
                } else {
                    countText.setText(String.format(getResources().getString(R.string.my_music_account_shous), count + ""));
                }
            }

            String picUrl = adapter.getSongs().get(0).albumArtUri;
            picUrl = picUrl.replaceAll("http://##:" + PhoneFileServer.port, "");
            ImageLoadConfig cfg = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .setCropType(ImageLoadConfig.CENTER_CROP)
                    .build();
            GlideMgtUtil.loadStringRes(getActivity(), headImage, picUrl, cfg, null);

            // The header button follows the device's state only when the device's current track is
            // in this list. Otherwise it is drawn as stopped.
            if (isCurrentlyPlaying()) {
                DeviceInfo playingDeviceInfo = WAApplication.instance.currentDevice;
                if (playingDeviceInfo != null) {
                    PlayStatus deviceStatus = playingDeviceInfo.playStatus;
                    updatePlayButton(deviceStatus.getPlayState());
                }
            } else {
                updatePlayButton("STOPPED");
            }
        }
    }

    /**
     * Runs only on first creation. It reads folderInfo as a CategoryItem for the header name, so
     * setFolder must have run.
     */
    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        listView = (ListView) rootView.findViewById(R.id.vlist);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setVisibility(View.GONE);

        backButton = (Button) rootView.findViewById(R.id.vback);

        emptyLayout = (RelativeLayout)rootView.findViewById(R.id.emtpy_layout);
        emptyImage = (ImageView)rootView.findViewById(R.id.img_empty);
        emptyText = (TextView)rootView.findViewById(R.id.emtpy_textview);
        emptyTipText = (TextView)rootView.findViewById(R.id.emtpy_textview_tip2);
        // Loaded here but applied in applyTheme, which runs on every onCreateView.
        emptyDrawable = StringResources.getDrawable(WAApplication.instance,0, "sourcemanage_myplaylists_001_an");
        emptyText.setText(StringResources.getString("mymusic_You_haven_t_added_any_songs_yet"));
        String p = HtmlTextHelper.getMyMusicAddHint();
        // The add-music hint is set only when it is non-empty. The image getter lets its HTML show
        // inline images.
        if(!StringUtils.isEmpty(p))
            emptyTipText.setText(Html.fromHtml(p, HtmlTextHelper.getImageGetter(getActivity()), null));

        headView = LayoutInflater.from(getActivity()).inflate(R.layout.creative_artist_detail_head, null);
        playButton = (ImageView) headView.findViewById(R.id.vplay);

        headImage = (ImageView) headView.findViewById(R.id.vimg);
        nameText = (TextView) headView.findViewById(R.id.txt_name);
        fromText = (TextView) headView.findViewById(R.id.txt_from);

        nameText.setText(((CategoryItem)folderInfo).folderName);

        fromText.setText(resources.getString(R.string.msc_mobile_loc_folder));

        countText = (TextView) headView.findViewById(R.id.txt_number);
        countText.setText("");
        moreButton = (ImageView) headView.findViewById(R.id.img_more);
        // INVISIBLE keeps the button's space in the header layout while hiding it.
        moreButton.setVisibility(View.INVISIBLE);

        // The header is added before setAdapter, since older platform versions reject
        // addHeaderView after an adapter is set.
        listView.addHeaderView(headView);

        adapter = new SongListAdapter();

        listView.setAdapter(adapter);

        // Loading starts last, once the adapter and header views exist, because the posted result
        // uses adapter and refreshUi.
        loadSongs();
    }

    /**
     * STOPPED and PAUSED_PLAYBACK both show the pause drawable and PLAYING shows the play
     * drawable. Any other state leaves the button unchanged.
     */
    private void updatePlayButton(String state) {
        if (headView != null) {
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
     * A song counts as playing when the device's current track matches it on title, album and
     * artist together. The list is scanned until the first match.
     */
    private boolean isCurrentlyPlaying() {
        boolean isPlaying = false;
        DeviceInfo playingDeviceInfo = WAApplication.instance.currentDevice;
        if (playingDeviceInfo != null) {
            PlayStatus deviceStatus = playingDeviceInfo.playStatus;
            if (adapter != null && adapter.getSongs() != null) {
                List<AlbumInfo> songs = adapter.getSongs();
                for (int i = 0; i < songs.size(); i++) {
                    AlbumInfo song = songs.get(i);
                    if (deviceStatus.albumInfo.title.equals(song.title)
                            && deviceStatus.albumInfo.album.equals(song.album)
                            && deviceStatus.albumInfo.artist.equals(song.artist)) {
                        isPlaying = true;
                        break;
                    }
                }
            }
        }

        return isPlaying;
    }

    /**
     * Cycles the device through STOPPED to PLAYING, PLAYING to PAUSED_PLAYBACK and PAUSED_PLAYBACK
     * to PLAYING when its track is in this list. Otherwise it starts this list from the top.
     */
    private void togglePlayback() {
        DeviceInfo playingDeviceInfo = WAApplication.instance.currentDevice;
        if (playingDeviceInfo != null) {
            PlayStatus deviceStatus = playingDeviceInfo.playStatus;
            //if the current track is one of this list then toggle play/pause
            if (isCurrentlyPlaying()) {
                String playState = deviceStatus.getPlayState();
                if (playState.equals("STOPPED")) {
                    //resume
                    WAApplication.instance.getPlayController().play();
                    playState = "PLAYING";
                } else if (playState.equals("PLAYING")) {
                    //pause
                    WAApplication.instance.getPlayController().pause();
                    playState = "PAUSED_PLAYBACK";
                } else if (playState.equals("PAUSED_PLAYBACK")) {
                    //resume
                    WAApplication.instance.getPlayController().play();
                    playState = "PLAYING";
                }
                // The new state is written into the shared PlayStatus at once, so the button and
                // later reads agree before the device reports back.
                deviceStatus.setPlayState(playState);
                updatePlayButton(playState);
            } else {
                //otherwise start this list from its first song
                if ((adapter.getSongs() != null) && (adapter.getSongs().size() > 0)) {
                    playSongs(0, adapter.getSongs());
                }
            }
        }
    }

    /**
     * Wraps the songs in a LOCAL_MUSIC, non-radio playlist header and starts playback at index.
     * The cast below requires the host to be MusicContentPagersActivity.
     */
    protected void playSongs(int index, List<AlbumInfo> songs) {
            org.teleal.cling.support.c.a.b.e.PlaylistHeader containerItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            containerItem.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
            containerItem.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
            containerItem.searchUrl = "";
            containerItem.isRadio = false;
            PlaybackService.play(containerItem, songs, index);

            ((MusicContentPagersActivity) getActivity()).showPlayView(true);

    }

    /**
     * Rows bind song title and artist and show an animated beat icon on the row the device is
     * playing. Clicks go to the listeners set on BaseListAdapter.
     */
    class SongListAdapter extends BaseListAdapter {
        List<AlbumInfo> songs = new ArrayList<AlbumInfo>();

        public void setSongs(List<AlbumInfo> songs) {
            // Keeps the given list itself, so the list built in loadSongs becomes the adapter's
            // data.
            this.songs = songs;
            notifyDataSetChanged();
        }

        public List<AlbumInfo> getSongs() {
            return this.songs;
        }

        @Override
        public int getCount() {
            return this.songs == null ? 0 : this.songs.size();
        }

        /**
         * Items are not served through getItem or getItemId. Row clicks use per-row listeners that
         * carry the adapter's own position, so the list header does not shift indexes.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup container) {
            ViewHolder holder = null;
            // Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip the
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_music_creative, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.vsong_name);
                holder.artistView = (TextView) convertView.findViewById(R.id.vsong_singername);
                holder.beatIcon = (ImageView) convertView.findViewById(R.id.vbeat);
                holder.moreBtn = (Button) convertView.findViewById(R.id.vmore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AlbumInfo song = songs.get(position);
            holder.nameView.setText(song.title);
            holder.artistView.setText(song.artist);

            // show play icon
            if (WAApplication.instance.currentDevice != null) {
                DeviceInfo playingDeviceInfo = WAApplication.instance.currentDevice;
                PlayStatus deviceStatus = playingDeviceInfo.playStatus;
                if (deviceStatus.albumInfo.title.equals(song.title)
                        && deviceStatus.albumInfo.album.equals(song.album)
                        && deviceStatus.albumInfo.artist.equals(song.artist)) {
                    holder.beatIcon.setVisibility(View.VISIBLE);
                    holder.beatIcon.setImageResource(R.drawable.anim_play_beat_note_switch);
                    AnimationDrawable animationDrawable = (AnimationDrawable) holder.beatIcon.getDrawable();
                    animationDrawable.start();
                } else {
                    holder.beatIcon.setVisibility(View.GONE);
                }
            }

            // Listeners are set again on every bind so that a recycled row reports its new
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MusicFolderDetailFragment.SongListAdapter.this.onItemClickListener != null) {
                        MusicFolderDetailFragment.SongListAdapter.this.onItemClickListener.onItemClick(position, songs);
                    }
                }
            });

            // The row's more button goes to the long-click listener, which opens showSongMenu.
            holder.moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MusicFolderDetailFragment.SongListAdapter.this.onItemLongClickListener != null) {
                        MusicFolderDetailFragment.SongListAdapter.this.onItemLongClickListener.onItemLongClick(position, songs);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView artistView;
            ImageView beatIcon;
            Button moreBtn;
        }
    }


    @Override
    public void bindPageListeners() {
        // Long press on the list is turned off, so the song menu is reached only through each
        // row's more button.
        listView.setLongClickable(false);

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

        // The header more button is hidden in initPageViews, and its click does nothing.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> data) {
                playSongs(position, data);
            }
        });

        adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener<AlbumInfo>() {
            @Override
            public void onItemLongClick(int position, List<AlbumInfo> data) {
                showSongMenu(position, data);
            }
        });
    }

    /**
     * Builds the options in the order Favorite, Add to playlist, Play next. Favorite is left out
     * when the song is already a favorite. Each option's listener acts only on its own id (4, 5 or
     * 6) and then closes the menu.
     */
    private void showSongMenu(int position, List<AlbumInfo> data) {
        final OptionsDialog menu = new OptionsDialog(getActivity());
        List<OptionsDialog.OptionItem> items = new ArrayList<OptionsDialog.OptionItem>();

        final AlbumInfo song = data.get(position);

        boolean isFavorited = favoriteManager.isFavorite(song);
        OptionsDialog.OptionItem addToFavorites = null;
        if (!isFavorited) {
            addToFavorites = new OptionsDialog.OptionItem(4, StringResources.getString("iheartradio_Favorite"), new OptionsDialog.OptionListener() {
                @Override
                public void onOptionSelected(int optionId) {
                    if (optionId == 4) {
                        collectTrack(song);
                        menu.dismiss();
                    }
                }
            });
        }

        OptionsDialog.OptionItem addToPlaylist = new OptionsDialog.OptionItem(5, StringResources.getString("mymusic_Add_to_playlist"), new OptionsDialog.OptionListener() {
            @Override
            public void onOptionSelected(int optionId) {
                if (optionId == 5) {
                    openTrackDetail(song);
                    menu.dismiss();
                }
            }
        });

        OptionsDialog.OptionItem playNext = new OptionsDialog.OptionItem(6, StringResources.getString("iheartradio_Play_next"), new OptionsDialog.OptionListener() {
            @Override
            public void onOptionSelected(int optionId) {
                if (optionId == 6) {
                    appendToQueue(song);
                    menu.dismiss();
                }
            }
        });
        // Play next is shown but enabled only when isSongListSource is true.
        playNext.enabled = isSongListSource();

        if (addToFavorites != null) {
            items.add(addToFavorites);
        }
        items.add(addToPlaylist);
        items.add(playNext);

        menu.setOptions(items);
        menu.setHeaderTitle(song.title);
        menu.setHeaderName(song.artist);
        menu.show();
    }

    /**
     * Runs on every onCreateView, so the skin and colors are reapplied to a reused root view.
     */
    @Override
    public void finishPageSetup() {
        ViewUtils.applySkin((ViewGroup) rootView);
        applyTheme();
    }

    /**
     * Sets the empty-state image if one was loaded, a transparent empty layout, and fixed colors
     * for the page background and the header bar.
     */
    private void applyTheme() {
        if (emptyDrawable != null) {
            emptyImage.setImageDrawable(emptyDrawable);
        }
        rootView.findViewById(R.id.emtpy_layout).setBackgroundColor(resources.getColor(R.color.transparent));
        rootView.setBackgroundColor(resources.getColor(R.color.color_25252F));
        rootView.findViewById(R.id.vheader).setBackgroundColor(resources.getColor(R.color.color_17171A));
    }

    /**
     * Responds only to a fragment-hide FragmentEvent. On the UI thread it redraws the rows so beat
     * icons follow the current track, then resets the header button the same way refreshUi does.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent evt = (FragmentEvent) data;
            if (evt.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                if (isCurrentlyPlaying()) {
                                    DeviceInfo playingDeviceInfo = WAApplication.instance.currentDevice;
                                    if (playingDeviceInfo != null) {
                                        PlayStatus deviceStatus = playingDeviceInfo.playStatus;

                                        updatePlayButton(deviceStatus.getPlayState());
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

}
