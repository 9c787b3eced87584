/*
 * Lists the songs the local music library returns for one name, shown under a header with the
 * first song's cover, a song count and a play button that follows the current device's play
 * status. setName and setArtist must be called before createView, because initPageViews puts them
 * in the header and loadSongs builds its query from the name. The data path runs from loadSongs on
 * a worker thread through uiHandler to adapter.setData and refreshHeader. Tapping a row plays the
 * list from that row through PlaybackService. A row's more button opens an options menu for that
 * song. The update callback redraws the rows and the play button when a fragment hide event
 * arrives.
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
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ViewUtils;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

public class SongListFragment extends TrackActionFragment {

    
    /**
     * Every view field below is filled by initPageViews and read by bindPageListeners,
     * refreshHeader and applyTheme, so those methods need initPageViews to have run first.
     */
    private Button backButton;
    private  TextView titleView = null;
    private View headerView = null;
    private ImageView headerImage = null;
    private ImageView playButton = null;
    private TextView nameView= null;
    private TextView artistView= null;
    private TextView numberView= null;
    private ImageView moreButton = null;
    private Resources resources = null;
    private ListView songListView;
    RelativeLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyTextView,emptyTipView;
    Drawable emptyDrawable;
    private SongAdapter adapter;

    /**
     * Rebuilt on each load and read from the worker thread.
     */
    private MusicQuery songQuery = null;
    /**
     * The empty defaults are what the header and the query use when the setters are never called.
     */
    private String name = "";
    private String artist = "";

    public void setName(String name) {
        this.name = name;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup container, Bundle b) {
        // The tree is built only once. On later calls the same rootView is returned after it is
        // detached from its previous parent, because Android throws when a view that already has a
        // parent is added to another container.
        if (rootView== null) {
            rootView= layoutInflater.inflate(R.layout.frag_music_folder_playing_details_creative, null);
        }else {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Order matters. initPageViews finds the views and creates the adapter, and
        // bindPageListeners then sets listeners on them. finishPageSetup styles the finished tree.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return rootView;
    }

    ;


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void loadSongs() {
        // single quotes are doubled for the query string
        songQuery = new MusicQuery(true, 50, 1, 1, name.replace("'", "''"), true);
        WAApplication.instance.showProgressDialog(this.getActivity(), true, getString(R.string.pleasewait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Collection<AlbumInfo> col = MusicLibrary.query(songQuery);
                final List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
                if (col != null) {
                    songs.addAll(col);
                }
                // A null comparator leaves the songs in the order the library returned them.
                Comparator<AlbumInfo> comparator = createSongComparator();
                if (comparator != null) {
                    Collections.sort(songs, comparator);
                }

                // These are the same AlbumInfo objects the adapter will hold. They are filled in
                // before the first post, so refreshHeader reads the final addresses.
                for (int i = 0; i < songs.size(); i ++) {
                    songs.get(i).albumArtUri = MusicHelper.getCachedArtUrl(songs.get(i));
                }

                // This runs on uiHandler's thread. It closes the progress dialog, hands the list
                // to the adapter (setData already triggers a redraw) and then refreshes the header
                // from that same list.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(SongListFragment.this.getActivity(), false, null);
                        adapter.setData(songs);
                        refreshHeader();
                    }

                });


                // A second redraw queued right after the first one. It does not depend on any
                // further worker step.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();
    }

    /**
     * With at least one song, the header replaces the empty layout and shows the count, the first
     * song's cover and the play state. With no adapter, no data or an empty list, only the empty
     * layout is visible.
     */
    private void refreshHeader() {
        if (adapter != null && adapter.getData() != null && adapter.getData().size() != 0) {
            emptyLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);

            if (numberView != null) {
                int num = adapter.getData().size();

                // One song or fewer uses the my_music_account_shou format, and more uses
                // my_music_account_shous. For example, 1 song formats "1" into the first string
                // and 12 songs format "12" into the second.
                if (num <= 1) {
                    numberView.setText(String.format(getResources().getString(R.string.my_music_account_shou), "" + num));
                } else {
                    numberView.setText(String.format(getResources().getString(R.string.my_music_account_shous), "" + num));
                }
            }

            // strip the local server prefix from the art address
            String arturi = adapter.getData().get(0).albumArtUri.replaceAll("http://##:" + org.c.a.PhoneFileServer.port, "");
            // The cover is center-cropped, and global_images is shown while it loads and if
            // loading fails. Because the list is sorted by track, the cover comes from the lowest
            // track number.
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .setCropType(ImageLoadConfig.CENTER_CROP)
                    .build();
            GlideMgtUtil.loadStringRes(getActivity(), headerImage, arturi, config, null);

            // The button mirrors the device status only when one of these songs is the device's
            // current track. Otherwise it is drawn as stopped.
            if (isCurrentSongPlaying()) {
                DeviceInfo defaultDevice = WAApplication.instance.currentDevice;

                if (defaultDevice != null) {
                    PlayStatus ps = defaultDevice.playStatus;
                    updatePlayButton(ps.getStatus());
                }
            } else {
                updatePlayButton("STOPPED");
            }

        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts ascending by track number parsed as an int, so "2" comes before "10" (2 < 10 gives
     * -1), whereas plain string order would put "10" first. Equal numbers give 0. Every track must
     * parse as an integer, because Integer.parseInt throws otherwise and the sort stops on the
     * worker thread.
     */
    protected Comparator<AlbumInfo> createSongComparator() {
        Comparator<AlbumInfo> comparator = new Comparator<AlbumInfo>() {

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                return compareByTrack(lhs, rhs);
            }

            public int compareByTrack(AlbumInfo lhs, AlbumInfo rhs) {
                int ret = 0;
                if (Integer.parseInt(lhs.track) > Integer.parseInt(rhs.track)) {
                    ret = 1;
                } else if (Integer.parseInt(lhs.track) == Integer.parseInt(rhs.track)) {

                } else if (Integer.parseInt(lhs.track) < Integer.parseInt(rhs.track)) {
                    ret = -1;
                }
                return ret;
            }
        };
        return comparator;
    }

    @Override
    public void initPageViews() {
        // Needs rootView inflated. This also creates the adapter that loadSongs and bindPageListeners
        // depend on.
        resources = WAApplication.instance.getResources();
        songListView = (ListView) rootView.findViewById(R.id.vlist);
        songListView.setDivider(null);
        songListView.setDividerHeight(0);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        titleView.setVisibility(View.GONE);
        backButton = (Button) rootView.findViewById(R.id.vback);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyImage = (ImageView) rootView.findViewById(R.id.img_empty);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyTipView = (TextView) rootView.findViewById(R.id.emtpy_textview_tip2);
        // The empty-state picture is looked up by resource name and stays null if it is not found.
        // applyTheme applies it only when it is non-null.
        emptyDrawable = StringResources.getDrawable(WAApplication.instance,0,"sourcemanage_myplaylists_001_an");
        emptyTextView.setText(StringResources.getString("mymusic_You_haven_t_added_any_songs_yet"));
        String hintSting = HtmlTextHelper.getMyMusicAddHint();
        // The hint is set only when it is non-empty. Html.fromHtml with the helper's image getter
        // lets the hint show inline images.
        if (!StringUtils.isEmpty(hintSting)) {
            emptyTipView.setText(Html.fromHtml(hintSting, HtmlTextHelper.getImageGetter(getActivity()), null));
        }

        // The header is inflated on its own with no parent and becomes the list's first row, not
        // part of rootView's layout.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.creative_artist_detail_head, null);

        playButton = (ImageView)headerView.findViewById(R.id.vplay);
        headerImage = (ImageView)headerView.findViewById(R.id.vimg);
        nameView= (TextView)headerView.findViewById(R.id.txt_name);
        artistView= (TextView)headerView.findViewById(R.id.txt_from);
        nameView.setText(name);
        artistView.setText(String.format(resources.getString(R.string.album_by), artist));
        numberView= (TextView)headerView.findViewById(R.id.txt_number);
        numberView.setText("");
        moreButton = (ImageView)headerView.findViewById(R.id.img_more);
        moreButton.setVisibility(View.INVISIBLE);

        // The header is added before setAdapter, which older Android releases require for header
        // views.
        songListView.addHeaderView(headerView);

        // The adapter must exist before loadSongs runs, because the worker's posted runnables call
        // adapter.setData.
        adapter = new SongAdapter();
        songListView.setAdapter(adapter);
        loadSongs();
    }

    class SongAdapter extends BaseListAdapter {
        /**
         * Starts as an empty list rather than null. setData then swaps in the loaded list
         * reference without copying it.
         */
        List<AlbumInfo> data = new ArrayList<AlbumInfo>();

        public void setData(List<AlbumInfo> list) {
            data = list;
            notifyDataSetChanged();
        }

        public List<AlbumInfo> getData() {
            return data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            // Always returns null, so song objects have to be read through getData.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class SongViewHolder {
            TextView titleText;
            TextView singerText;
            ImageView beatImage;
            Button moreButton;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SongViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(SongListFragment.this.getActivity()).inflate(R.layout.item_music_creative, null);
                holder = new SongViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.vsong_name);
                holder.singerText = (TextView) convertView.findViewById(R.id.vsong_singername);
                holder.beatImage = (ImageView) convertView.findViewById(R.id.vbeat);
                holder.moreButton = (Button) convertView.findViewById(R.id.vmore);
                convertView.setTag(holder);
            } else {
                holder = (SongViewHolder) convertView.getTag();
            }

            // position here is the adapter position, because ListView offsets its header row
            // before calling getView.
            final AlbumInfo song = data.get(position);
            holder.titleText.setText(song.title);
            holder.singerText.setText(song.artist);
            if (WAApplication.instance.currentDevice != null) {
                PlayStatus ps = WAApplication.instance.currentDevice.playStatus;

                // A row counts as the current track only if title, album and artist all equal the
                // device's play status. In that case the beat animation drawable is set and
                // started.
                if (ps.albumInfo.title.equals(song.title) && ps.albumInfo.album.equals(song.album) && ps.albumInfo.artist.equals(song.artist)) {
                    holder.beatImage.setVisibility(View.VISIBLE);
                    holder.beatImage.setImageResource(R.drawable.anim_play_beat_note_switch);
                    AnimationDrawable drawable = (AnimationDrawable) holder.beatImage.getDrawable();
                    drawable.start();
                } else {
                    holder.beatImage.setVisibility(View.GONE);
                }
            }

            // A tap on the row goes to onItemClickListener, which bindPageListeners wires to
            // playSongs from this position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, data);
                    }
                }
            });

            // The row's more button reuses the long-click listener slot, which bindPageListeners
            // wires to showSongMenu.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(position, data);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Going by the drawables chosen, STOPPED and PAUSED_PLAYBACK both get
     * select_music_pause_creative and PLAYING gets select_music_play_creative. Any other status
     * string leaves the background unchanged.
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

    /**
     * Returns true as soon as any listed song matches the device's current title, album and
     * artist. It returns false when there is no current device, no adapter or no data.
     */
    private boolean isCurrentSongPlaying() {
        DeviceInfo defaultDevice = WAApplication.instance.currentDevice;
        boolean ret = false;

        if (defaultDevice != null) {
            PlayStatus ps = defaultDevice.playStatus;

            if (adapter == null || adapter.getData() == null) {
                return ret;
            }

            List<AlbumInfo> songs = adapter.getData();

            for (int i = 0; i < songs.size(); i ++) {
                AlbumInfo song = songs.get(i);

                if (ps.albumInfo.title.equals(song.title) && ps.albumInfo.album.equals(song.album) && ps.albumInfo.artist.equals(song.artist)) {
                    ret = true;
                    break;
                }

            }
        }

        return ret;
    }

    /**
     * When one of these songs is current, the status cycles: STOPPED goes to play() and PLAYING,
     * PLAYING goes to pause() and PAUSED_PLAYBACK, and PAUSED_PLAYBACK goes to play() and PLAYING.
     * The new status is written to the local PlayStatus and the button right away, without waiting
     * for the device. When none of these songs is current, the whole list starts from the first
     * song. Nothing happens without a current device.
     */
    private void togglePlayback() {
        DeviceInfo defaultDevice = WAApplication.instance.currentDevice;

        if (defaultDevice != null) {
            PlayStatus ps = defaultDevice.playStatus;

            if (isCurrentSongPlaying()) {
                String status = ps.getStatus();

                if (status.equals("STOPPED")) {
                    WAApplication.instance.getPlayControl().play();
                    status = "PLAYING";
                } else if (status.equals("PLAYING")) {
                    WAApplication.instance.getPlayControl().pause();
                    status = "PAUSED_PLAYBACK";
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayControl().play();
                    status = "PLAYING";
                }

                ps.setStatus(status);
                updatePlayButton(status);
            } else {
                if (adapter.getData() != null && adapter.getData().size() > 0) {
                    playSongs(0, adapter.getData());
                }
            }
        }
    }

    /**
     * Builds a playlist header tagged LOCAL_MUSIC for both list and source name, with an empty
     * search URL and marked as not radio. It hands the songs and the start index to
     * PlaybackService.playList. The host activity must be a MusicContentPagersActivity, because
     * the cast that shows the play view fails otherwise.
     */
    protected void playSongs(int position, List<AlbumInfo> songs) {
        org.teleal.cling.support.c.a.b.e.PlaylistHeader si = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        si.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        si.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        si.searchUrl = "";
        si.isRadio = false;
        PlaybackService.playList(si, songs, position, new Object[0]);
        ((MusicContentPagersActivity)(getActivity())).showPlayView(true);
    }

    /**
     * Must follow initPageViews, because every view and the adapter used here are created there.
     */
    @Override
    public void bindPageListeners() {
        // Long clicks on the list are turned off, so the song menu can only be reached through
        // each row's more button.
        songListView.setLongClickable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(SongListFragment.this.getActivity());
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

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

        // Reached from the row's more button through SongAdapter, not from a real long press.
        adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener<AlbumInfo>() {

            @Override
            public void onItemLongClick(final int position, final List<AlbumInfo> data) {
                showSongMenu(position, data);
            }
        });
    }

    /**
     * Builds the menu with option ids 4, 5 and 6. Each listener acts only when it receives its own
     * id and then dismisses the dialog. The favorite entry is added only when favoriteManager says
     * the song is not yet a favorite, so the order is favorite (if present), add to playlist, play
     * next.
     */
    private void showSongMenu(int position, final List<AlbumInfo> data) {
        final OptionsDialog dialog = new OptionsDialog(getActivity());
        List<OptionsDialog.OptionItem> options = new ArrayList<>();
        final AlbumInfo album = data.get(position);
        boolean isFavorite = favoriteManager.isFavorite(album);

        OptionsDialog.OptionItem collectItem = null;
        if (!isFavorite) {
            collectItem = new OptionsDialog.OptionItem(4, StringResources.getString("tidal_Favorite"), new OptionsDialog.OptionListener() {
                @Override
                public void onOptionSelected(int option) {
                    if (option == 4) {
                        collectTrack(album);
                        dialog.dismiss();
                    }
                }
            });
        }

        OptionsDialog.OptionItem myPlaylistItem = new OptionsDialog.OptionItem(5, StringResources.getString("mymusic_Add_to_playlist"), new OptionsDialog.OptionListener() {
            @Override
            public void onOptionSelected(int option) {
                if (option == 5) {
                    // The item labelled add-to-playlist calls openTrackDetail with the song.
                    openTrackDetail(album);
                    dialog.dismiss();
                }

            }
        });

        OptionsDialog.OptionItem playnext = new OptionsDialog.OptionItem(6, StringResources.getString("iheartradio_Play_next"), new OptionsDialog.OptionListener() {
            @Override
            public void onOptionSelected(int option) {
                if (option == 6) {
                    appendToQueue(album);
                    dialog.dismiss();
                }

            }
        });

        // Play next is still listed but is enabled only when isSongListSource returns true.
        playnext.enabled = isSongListSource();

        if (collectItem != null) {
            options.add(collectItem);
        }

        options.add(myPlaylistItem);
        options.add(playnext);
        dialog.setOptions(options);
        dialog.setHeaderTitle(album.title);
        dialog.setHeaderName(album.artist);
        dialog.show();
    }

    /**
     * This runs after bindPageListeners, on the finished tree. The shared view style is applied
     * first and the page colors are laid over it.
     */
    @Override
    public void finishPageSetup() {
        ViewUtils.applyViewStyle((ViewGroup) rootView);
        applyTheme();
    }

    /**
     * Makes the empty layout transparent so the rootView background shows through it. The header
     * bar gets its own darker color.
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
     * Only fragment hide events are handled here. The redraw and the play-button update are posted
     * to uiHandler, so the view work runs on that handler's thread and refreshes the beat marks
     * and the header button after the other fragment goes away.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        if(data instanceof FragmentEvent){
            FragmentEvent event = (FragmentEvent)data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                                if (isCurrentSongPlaying()) {
                                    DeviceInfo defaultDevice = WAApplication.instance.currentDevice;

                                    if (defaultDevice != null) {
                                        PlayStatus ps = defaultDevice.playStatus;
                                        updatePlayButton(ps.getStatus());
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
