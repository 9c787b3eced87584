/*
 * Shows the tracks stored under one named folder (queueName) as a list with a header row, and lets
 * the user play, shuffle, rename or delete the folder, or act on a single track. onCreateView
 * reuses one inflated pageContentView and then calls initPageViews, which builds the header and
 * loads the adapter through loadSongs, then bindPageListeners, which wires the adapter's
 * callbacks, then finishPageSetup for styling. The adapter's song list and queueName are shared
 * state: removeSong and the hide-event handler in update both re-read the folder, then refresh the
 * empty layout and the play button. The play button follows the current device's play state only
 * while one of the folder's playUri values matches the device's current track.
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
import com.galsaza.Creative.R;
import com.galsaza.adapter.list.BaseListAdapter;
import com.galsaza.api.MusicFolderDao;
import com.galsaza.api.PlaylistDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.MediaUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Random;

/**
 * QueueDetailFragment - Queue Details page with Play button
 */
public class QueueDetailFragment extends TrackActionFragment {

    /**
     * Holds headerView as a list header; the positions given to the item listeners come from
     * SongAdapter.getView, so they index the song list directly with no header offset.
     */
    private ListView songList;
    private Button backButton;
    private TextView titleText;
    RelativeLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyText;
    TextView emptyTipText;
    /**
     * Folder key used to read, remove and delete tracks through favoriteManager and
     * MusicFolderDao, and used as the playlist name in playSongAt; saved to and restored from the
     * bundle under "QueueName".
     */
    private String queueName;
    /**
     * Within this class it is only written by the setter and copied to and from the instance state
     * bundle.
     */
    private String detailTitle = "";
    private SongAdapter songAdapter;
    private View headerView;
    private ImageView playButton;
    private TextView nameText;
    private TextView fromText;
    private TextView countText;
    private ImageView moreButton;
    private TextView shuffleText;
    private Resources resources;
    Drawable emptyDrawable;

    /**
     * Must be set before the view is created, because initPageViews reads it through loadSongs;
     * setting it later does not reload the list.
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setDetailTitle(String detailTitle) {
        this.detailTitle = detailTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the fragment is recreated the setters are not called again, so both values come
        // back from the keys written in onSaveInstanceState; a missing key gives null.
        if (savedInstanceState != null) {
            queueName = savedInstanceState.getString("QueueName");
            detailTitle = savedInstanceState.getString("detailTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls; a reused one is detached from its
        // old parent first, because Android throws IllegalStateException when a view that already
        // has a parent is added to another.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_music_folder_playing_details_creative, null);
        } else {
            if (pageContentView.getParent() != null) {
                ViewGroup parent = (ViewGroup) pageContentView.getParent();
                parent.removeView(pageContentView);
            }
        }

        // Order matters: initPageViews creates songAdapter (via loadSongs) and finds backButton,
        // both of which bindPageListeners uses; finishPageSetup needs resources and emptyImage from
        // initPageViews.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

        return pageContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initPageViews() {
        // Kept for later colour lookups in showDeleteConfirm and applyTheme.
        resources = WAApplication.instance.getResources();

        songList = (ListView) pageContentView.findViewById(R.id.vlist);
        // A null divider plus zero height removes the separators between rows.
        songList.setDivider(null);
        songList.setDividerHeight(0);

        titleText = (TextView) pageContentView.findViewById(R.id.vtitle);
        titleText.setVisibility(View.GONE);

        backButton = (Button) pageContentView.findViewById(R.id.vback);

        emptyLayout = (RelativeLayout) pageContentView.findViewById(R.id.emtpy_layout);
        emptyImage = (ImageView) pageContentView.findViewById(R.id.img_empty);
        emptyText = (TextView) pageContentView.findViewById(R.id.emtpy_textview);
        emptyTipText = (TextView) pageContentView.findViewById(R.id.emtpy_textview_tip2);

        // May be null; applyTheme sets it only when non-null, so the layout's own image stays
        // otherwise.
        emptyDrawable = StringResources.getDrawable(WAApplication.instance, 0, "sourcemanage_myplaylists_001_an");
        emptyText.setText(StringResources.getString("mymusic_You_haven_t_added_any_songs_yet"));
        String emptyTipStr = HtmlTextHelper.getMyMusicAddHint();
        // The hint is set only when non-empty and is parsed as HTML with an image getter, so
        // inline images in the hint are resolved through the activity.
        if (!StringUtils.isEmpty(emptyTipStr)) {
            emptyTipText.setText(Html.fromHtml(emptyTipStr, HtmlTextHelper.getImageGetter(getActivity()), null));
        }

        // initPageViews can run again on the reused pageContentView, so the old header is removed
        // first; otherwise each pass would stack another header. Clearing the adapter also lets
        // addHeaderView below run before a new adapter is set, which older ListView versions
        // require.
        if (headerView != null) {
            songList.removeHeaderView(headerView);
            songList.setAdapter(null);
        }
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_playlist_head_layout_creative, null);
        playButton = (ImageView) headerView.findViewById(R.id.vplay);
        nameText = (TextView) headerView.findViewById(R.id.txt_name);
        fromText = (TextView) headerView.findViewById(R.id.txt_from);
        fromText.setText(StringResources.getString("mymusic_Playlist"));
        countText = (TextView) headerView.findViewById(R.id.txt_number);
        moreButton = (ImageView) headerView.findViewById(R.id.img_more);
        shuffleText = (TextView) headerView.findViewById(R.id.txt_shuffle);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSongPopup();
            }
        });

        shuffleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks one random start index and plays the whole folder in order from there. For
                // example, with 5 songs nextInt(5) returns 0 to 4. Nothing happens when the list
                // is null or empty.
                if (songAdapter != null && songAdapter.getSongs() != null && songAdapter.getSongs().size() != 0) {
                    Random random = new Random();
                    int position = random.nextInt(songAdapter.getSongs().size());
                    playSongAt(position, songAdapter.getSongs());
                    markCurrentDevicePaused();
                }
            }
        });

        // Added before loadSongs sets the adapter, matching the order the header handling above
        // relies on.
        songList.addHeaderView(headerView);

        loadSongs();
    }

    /**
     * Builds a fresh adapter on every call, which drops any listeners set on the previous one, so
     * bindPageListeners has to run afterwards. This is the order onCreateView uses. The play
     * button then follows the device's state when this folder is playing, for example "PLAYING",
     * and otherwise is reset with "STOPPED".
     */
    private void loadSongs() {
        List<AlbumInfo> songs = favoriteManager.getTracksInFolder(queueName);
        songAdapter = new SongAdapter();
        songAdapter.setSongs(songs);
        songList.setAdapter(songAdapter);
        refreshEmptyState();

        if (isQueuePlaying()) {
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
            if (deviceInfo != null) {
                updatePlayButton(deviceInfo.playStatus.getState());
            }
        } else {
            updatePlayButton("STOPPED");
        }
    }

    /**
     * With songs present, the header shows the folder name and a count. The count gets the
     * singular suffix when it is 1 and the plural one otherwise, for example 3 gives "3" followed
     * by the plural string; 0 never reaches that branch. A null or empty list hides the header and
     * shows the empty layout.
     */
    private void refreshEmptyState() {
        if (songAdapter != null && songAdapter.getSongs() != null && songAdapter.getSongs().size() != 0) {
            emptyLayout.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);

            if (nameText != null) {
                nameText.setText(queueName);
            }

            if (countText != null) {
                int count = songAdapter.getSongs().size();
                if (count <= 1) {
                    countText.setText(count + StringResources.getString("mymusic__Song"));
                } else {
                    countText.setText(count + StringResources.getString("mymusic__Songs"));
                }
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindPageListeners() {
        // Long press on the list is off; each row's "more" button calls the long-click listener
        // instead, see getView.
        songList.setLongClickable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // Bound to whichever adapter loadSongs last created.
        songAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<AlbumInfo>() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> sourceList) {
                // sourceList is the adapter's own list, captured when the row was bound.
                if (sourceList != null && sourceList.get(position) != null) {
                    playSongAt(position, sourceList);
                }
            }
        });

        songAdapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener<AlbumInfo>() {
            @Override
            public void onItemLongClick(int position, List<AlbumInfo> sourceList) {
                showSongMenu(position, sourceList);
            }
        });
    }

    /**
     * Offers options 0, 1 and 2, and each listener checks its own id again. The header reuses the
     * current name and count text, so it reflects the last refreshEmptyState. The delete option
     * leaves this dialog open; it is dismissed only when the deletion is confirmed.
     */
    private void showSongPopup() {
        final OptionsDialog optionsDialog = new OptionsDialog(getActivity());
        List<OptionsDialog.OptionItem> items = new ArrayList<>();

        OptionsDialog.OptionItem renameItem = new OptionsDialog.OptionItem(
                0,
                StringResources.getString("devicelist_Rename"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        if (optionId == 0) {
                            renameQueue();
                            optionsDialog.dismiss();
                        }
                    }
                }
        );

        OptionsDialog.OptionItem playItem = new OptionsDialog.OptionItem(
                1,
                StringResources.getString("content_Play_on"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        if (optionId == 1) {
                            addToFavourites();
                            optionsDialog.dismiss();
                        }
                    }
                }
        );

        OptionsDialog.OptionItem deleteItem = new OptionsDialog.OptionItem(
                2,
                StringResources.getString("content_Delete"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        if (optionId == 2) {
                            showDeleteConfirm(optionsDialog);
                        }
                    }
                }
        );

        items.add(renameItem);
        items.add(playItem);
        items.add(deleteItem);

        optionsDialog.setOptions(items);
        optionsDialog.setHeaderTitle(nameText.getText().toString());
        optionsDialog.setHeaderName(countText.getText().toString());
        optionsDialog.show();
    }

    /**
     * Cancelling closes only the confirmation and leaves the options dialog open. Confirming
     * closes both.
     */
    private void showDeleteConfirm(final OptionsDialog optionsDialog) {
        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle("");
        dialog.setMessage(StringResources.getString("content_Delete_this_list_"));
        dialog.setCancelText(StringResources.getString("mymusic_Cancel"));
        dialog.setConfirmText(StringResources.getString("mymusic_Confirm"));
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.cancelButton.setTextColor(resources.getColor(R.color.color_00ACC1));
        dialog.optionButton.setTextColor(resources.getColor(R.color.color_00ACC1));
        dialog.optionButton.getPaint().setFakeBoldText(false);

        dialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onOption() {
                // Removes the folder's tracks, then the folder entry, by name. Store observers are
                // notified and this page is popped, since its folder no longer exists.
                dialog.dismiss();
                optionsDialog.dismiss();
                MusicFolderDao musicFolderDao = new MusicFolderDao();
                musicFolderDao.removeAlbumInfo(queueName);
                musicFolderDao.removeFolder(queueName);
                CurrentDeviceStore.getInstance().notifyChanged();
                FragmentUtils.popBackStack(getActivity());
            }
        });
    }

    /**
     * Stores whatever list reference setSongs is given. getItem returns null and getItemId returns
     * 0, so row clicks go through the click listeners set in getView rather than the ListView's
     * item callbacks.
     */
    class SongAdapter extends BaseListAdapter {
        List<AlbumInfo> songs = new ArrayList<>();

        public void setSongs(List<AlbumInfo> list) {
            songs = list;
        }

        public List<AlbumInfo> getSongs() {
            return songs;
        }

        /**
         * Re-reads the folder by the current queueName and redraws the rows; callers refresh the
         * header and empty layout themselves.
         */
        public void reloadSongs() {
            songs = favoriteManager.getTracksInFolder(queueName);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows no rows.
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
            // Rows are recycled through ViewHolder tags, so both click listeners below are
            // reassigned on every bind; otherwise a recycled row would report the position it had
            // before.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_music_creative, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.vsong_name);
                holder.singerText = (TextView) convertView.findViewById(R.id.vsong_singername);
                holder.beatImage = (ImageView) convertView.findViewById(R.id.vbeat);
                holder.moreButton = (Button) convertView.findViewById(R.id.vmore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumInfo song = songs.get(position);
            holder.nameText.setText(song.title);
            holder.singerText.setText(song.artist);

            // The beat animation marks the row whose title, album and artist all equal the current
            // device's track. This check is made only when a current device exists.
            if (WAApplication.instance.currentDevice != null) {
                PlayStatus playStatus = WAApplication.instance.currentDevice.playStatus;
                if (playStatus.albumInfo.title.equals(song.title) && 
                    playStatus.albumInfo.album.equals(song.album) && 
                    playStatus.albumInfo.artist.equals(song.artist)) {
                    holder.beatImage.setVisibility(View.VISIBLE);
                    holder.beatImage.setImageResource(R.drawable.anim_play_beat_note_switch);
                    ((AnimationDrawable) holder.beatImage.getDrawable()).start();
                } else {
                    holder.beatImage.setVisibility(View.GONE);
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position and list as they were at bind time; nothing happens if
                    // no listener is set.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position, songs);
                    }
                }
            });

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's more button reuses the long-click listener, which opens
                    // showSongMenu.
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(position, songs);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView singerText;
            ImageView beatImage;
            Button moreButton;
        }
    }

    /**
     * Builds options 3 to 6 for one track, captured when the menu opens. The favourite option is
     * added only when the track is not already a favourite, so the menu has 3 or 4 rows. "Play
     * next" is enabled according to isSongListSource.
     */
    private void showSongMenu(int position, List<AlbumInfo> sourceList) {
        final OptionsDialog optionsDialog = new OptionsDialog(getActivity());
        List<OptionsDialog.OptionItem> items = new ArrayList<>();
        final AlbumInfo song = sourceList.get(position);

        OptionsDialog.OptionItem removeItem = new OptionsDialog.OptionItem(
                3,
                StringResources.getString("mymusic_Remove"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        if (optionId == 3) {
                            removeSong(song);
                            optionsDialog.dismiss();
                        }
                    }
                }
        );

        OptionsDialog.OptionItem favoriteItem = null;
        boolean isFavorite = favoriteManager.isFavorite(song);
        if (!isFavorite) {
            favoriteItem = new OptionsDialog.OptionItem(
                    4,
                    StringResources.getString("iheartradio_Favorite"),
                    new OptionsDialog.OptionListener() {
                        @Override
                        public void onOptionSelected(int optionId) {
                            if (optionId == 4) {
                                collectTrack(song);
                                optionsDialog.dismiss();
                            }
                        }
                    }
            );
        }

        OptionsDialog.OptionItem addToPlaylistItem = new OptionsDialog.OptionItem(
                5,
                StringResources.getString("mymusic_Add_to_playlist"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        if (optionId == 5) {
                            openTrackDetail(song);
                            optionsDialog.dismiss();
                        }
                    }
                }
        );

        OptionsDialog.OptionItem playNextItem = new OptionsDialog.OptionItem(
                6,
                StringResources.getString("iheartradio_Play_next"),
                new OptionsDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        if (optionId == 6) {
                            appendToQueue(song);
                            optionsDialog.dismiss();
                        }
                    }
                }
        );
        playNextItem.enabled = isSongListSource();

        items.add(removeItem);
        if (favoriteItem != null) {
            items.add(favoriteItem);
        }
        items.add(addToPlaylistItem);
        items.add(playNextItem);

        optionsDialog.setOptions(items);
        optionsDialog.setHeaderTitle(song.title);
        optionsDialog.setHeaderName(song.artist);
        optionsDialog.show();
    }

    /**
     * Ignores sourceList and plays the adapter's whole list after resolveMediaUrls, starting at
     * position. The callers in this class pass the adapter's list, so position follows the same
     * order. The queue header uses queueName as its list and source name, has an empty search URL
     * and is marked as not radio.
     */
    protected void playSongAt(int position, List<AlbumInfo> sourceList) {
        List<AlbumInfo> tracks = MediaUtils.resolveMediaUrls(songAdapter.getSongs());

        PlaylistHeader metadata = new PlaylistHeader();
        metadata.listName = queueName;
        metadata.sourceName = queueName;
        metadata.searchUrl = "";
        metadata.isRadio = false;

        PlaybackService.playQueue(metadata, tracks, position, new Object[0]);
        markCurrentDevicePaused();
    }

    /**
     * Removes the track from this folder, notifies store observers, then repeats the refresh done
     * by loadSongs on the existing adapter: reload, empty state, then play button.
     */
    private void removeSong(AlbumInfo song) {
        favoriteManager.removeFromFolder(song, queueName);
        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("mymusic_Remove"));
        CurrentDeviceStore.getInstance().notifyChanged();

        if (songAdapter != null) {
            songAdapter.reloadSongs();
            refreshEmptyState();

            if (isQueuePlaying()) {
                DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                if (deviceInfo != null) {
                    updatePlayButton(deviceInfo.playStatus.getState());
                }
            } else {
                updatePlayButton("STOPPED");
            }
        }
    }

    /**
     * Runs for the "Play on" option. It opens a device picker. On selection it reads the folder
     * through a new PlaylistDao, plays it from index 0 on the chosen device under the list name
     * "MyFavouriteQueue", and pops the picker off the back stack.
     */
    private void addToFavourites() {
        DevicesFragment devicesFragment = new DevicesFragment();
        devicesFragment.setOnDeviceSelectListener(new DevicesFragment.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DeviceInfo deviceInfo) {
                PlaylistDao playlistDao = new PlaylistDao();
                List<AlbumInfo> songs = MediaUtils.resolveMediaUrls(playlistDao.getTracksInFolder(queueName));

                PlaylistHeader item = new PlaylistHeader();
                item.listName = "MyFavouriteQueue";
                item.sourceName = "MyFavouriteQueue";
                item.searchUrl = "";
                item.isRadio = false;

                PlaybackService.playQueueOnDevice(deviceInfo, item, songs, 0);
                FragmentUtils.popBackStack(getActivity());
            }
        });
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, devicesFragment, true);
    }

    private void renameQueue() {
        List<AlbumInfo> songs = songAdapter.getSongs();
        String imageUrl = "";
        // The first track's album art becomes the cover passed to the rename page; otherwise the
        // cover stays "".
        if (songs != null && songs.get(0) != null) {
            imageUrl = songs.get(0).albumArtUri;
        }

        PlaylistRenameFragment renameFragment = new PlaylistRenameFragment();
        renameFragment.setPlaylistName(queueName);
        renameFragment.setRenameListener(this);
        renameFragment.setCoverUrl(imageUrl);
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, renameFragment, true);
    }

    /**
     * Changes the name and the header text only. The loaded tracks are not re-read, so they stay
     * as loaded until the next reload uses the new name.
     */
    public void changeQueue(String newQueueName) {
        queueName = newQueueName;
        refreshEmptyState();
        CurrentDeviceStore.getInstance().notifyChanged();
    }

    /**
     * Maps "STOPPED", "PLAYING" and "PAUSED_PLAYBACK" to button backgrounds, and any other state
     * leaves the background unchanged. It does nothing before headerView exists. status must be
     * non-null because equals is called on it.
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
     * Scans the folder and returns true at the first playUri that equals the current device's
     * track. For example, with 10 songs and a match at index 7, it stops after 8 comparisons. It
     * returns false when there is no device or no list.
     */
    private boolean isQueuePlaying() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            if (songAdapter != null && songAdapter.getSongs() != null) {
                List<AlbumInfo> songs = songAdapter.getSongs();
                for (int i = 0; i < songs.size(); i++) {
                    if (playStatus.albumInfo.playUri.equals(songs.get(i).playUri)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does nothing without a current device. If the folder is playing, it moves the state one
     * step: STOPPED to play and PLAYING, PLAYING to pause and PAUSED_PLAYBACK, PAUSED_PLAYBACK to
     * play and PLAYING. Any other state is written back unchanged. Otherwise it starts the whole
     * folder from index 0 under the list name "MyFavouriteQueue".
     */
    private void togglePlayback() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            if (isQueuePlaying()) {
                String status = playStatus.getState();
                if (status.equals("STOPPED")) {
                    WAApplication.instance.getPlayController().play();
                    status = "PLAYING";
                } else if (status.equals("PLAYING")) {
                    WAApplication.instance.getPlayController().pause();
                    status = "PAUSED_PLAYBACK";
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayController().play();
                    status = "PLAYING";
                }
                // Written to the shared play status at once, so later isQueuePlaying-driven
                // refreshes and the button show the new state.
                playStatus.setState(status);
                updatePlayButton(status);
            } else {
                List<AlbumInfo> songs = MediaUtils.resolveMediaUrls(favoriteManager.getTracksInFolder(queueName));

                PlaylistHeader item = new PlaylistHeader();
                item.listName = "MyFavouriteQueue";
                item.sourceName = "MyFavouriteQueue";
                item.searchUrl = "";
                item.isRadio = false;

                PlaybackService.playQueue(item, songs, 0, new Object[0]);
                markCurrentDevicePaused();
            }
        }
    }

    @Override
    public void finishPageSetup() {
        // applyTheme runs second, so its background colours are the last ones set on these views.
        ViewUtils.applyStyle((ViewGroup) pageContentView);
        applyTheme();
    }

    private void applyTheme() {
        // Sets the themed empty image and fixed background colours for the empty layout, the page
        // and the header bar.
        if (emptyDrawable != null) {
            emptyImage.setImageDrawable(emptyDrawable);
        }
        pageContentView.findViewById(R.id.emtpy_layout).setBackgroundColor(resources.getColor(R.color.transparent));
        pageContentView.setBackgroundColor(resources.getColor(R.color.color_25252F));
        pageContentView.findViewById(R.id.vheader).setBackgroundColor(resources.getColor(R.color.color_17171A));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putString("QueueName", queueName);
        outState.putString("detailTitle", detailTitle);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // On a fragment-hide event, the refresh is posted to uiHandler, so the list and header
        // change on that handler's thread. It re-reads the folder, updates the empty state and
        // updates the play button, the same steps as removeSong. Nothing is done when uiHandler is
        // null.
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (songAdapter != null) {
                                songAdapter.reloadSongs();
                                refreshEmptyState();

                                if (isQueuePlaying()) {
                                    DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                                    if (deviceInfo != null) {
                                        PlayStatus playStatus = deviceInfo.playStatus;
                                        updatePlayButton(playStatus.getState());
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
