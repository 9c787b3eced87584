/*
 * Shows the songs of one album or playlist under a header holding a blurred cover image, a play
 * button and a preset button. setSourceItem must run first, because the title and cover image come
 * from the item it stores. initPageViews builds the list and header, and onActivityCreated then
 * installs the adapter and loads the cover. Songs arrive through updateSongs, which is posted to
 * the handler, and each time the play icon and empty state are brought into line with the current
 * device. The play button pauses or resumes the device when its current track belongs to this
 * list, and otherwise starts the whole list from the first song.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.SearchResultAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import app.core.AppConfig;

import java.util.List;
import java.util.Observable;

public class PlaylistFragment extends PresetPageSimpleFragment {
    public ListView listView = null;
    public View headerView = null;
    public TextView titleView = null;
    public Button backButton = null;
    public Button moreButton = null;
    public ImageView coverImage = null;
    public ImageView playButton = null;
    public ImageView presetButton = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; updateSongs,
     * updateEmptyState and update post their work through it, so adapter and view changes run on
     * that thread.
     */
    public Handler handler = new Handler();
    /**
     * Starts empty rather than null, so the toUpperCase call in initPageViews still works if
     * setSourceItem was never called.
     */
    public String title = "";
    public String source = "";
    /**
     * Stays null until setSourceItem runs, yet onActivityCreated and showPresetDialog read its
     * albumArtUri, so setSourceItem has to come before either of them.
     */
    private AlbumInfo currentItem = null;
    private Resources resources = null;

    /**
     * albumLevel picks the header title: with true an item whose album is "Blue" shows "Blue", and
     * with false it shows the track title. The title is read when the views are built, so call
     * this before then.
     */
    public void setSourceItem(AlbumInfo item, boolean albumLevel, String source) {
        this.currentItem = item;
        if (albumLevel) {
            this.title = item.album;
        } else {
            this.title = item.title;
        }
        this.source = source;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_content_base;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on listView and coverImage already being assigned by initPageViews.
        this.listView.setAdapter(createAdapter());
        WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px80);
        // Asks for a bitmap as wide as the screen and as tall as the header-height dimension.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth,
                getResources().getDimensionPixelSize(R.dimen.ttpod_header_height));
        // Builds on the shared default config and forces bitmap output, the banner drawable as
        // placeholder and error image, and source-level disk caching.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size).build();
        // A loaded bitmap is blurred into the header cover, and a failed load falls back to a
        // blurred default banner, so the header always shows an image.
        GlideMgtUtil.loadBitmap(getContext(), currentItem.albumArtUri, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BlurBannerHelper.setBlurredImage(coverImage, bitmap);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setBlurredImage(coverImage, getActivity(), R.drawable.global_banner);
            }
        });
    }

    @Override
    public void initPageViews() {
        // Cached here because applyTheme reads it later, so this method must run before
        // finishPageSetup.
        this.resources = WAApplication.instance.getResources();
        this.listView = (ListView) this.rootView.findViewById(R.id.vlist);
        this.titleView = (TextView) this.rootView.findViewById(R.id.vtitle);
        this.backButton = (Button) this.rootView.findViewById(R.id.vback);
        this.moreButton = (Button) this.rootView.findViewById(R.id.vmore);
        this.titleView.setText(this.title.toUpperCase());
        this.moreButton.setVisibility(View.INVISIBLE);
        this.headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);
        // The header is two fifths of the screen width tall, so a 1080 px wide screen gives a 1080
        // x 432 header.
        this.headerView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth,
                (WAApplication.instance.screenWidth * 2) / 5));
        this.coverImage = (ImageView) this.headerView.findViewById(R.id.vhead_favorite_bg);
        this.playButton = (ImageView) this.headerView.findViewById(R.id.vplay);
        this.presetButton = (ImageView) this.headerView.findViewById(R.id.vpreset);
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        this.presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresetDialog();
            }
        });
        // After this the list counts one extra row before any song, which updateEmptyState relies
        // on.
        this.listView.addHeaderView(this.headerView);
        // Shows the progress indicator and sets the empty-list text before any songs have been
        // delivered.
        setProgressVisible(true);
        setEmptyTextRes(this.rootView, R.string.my_music_no_songs_label);
    }

    /**
     * Does nothing unless the adapter holds at least one song; otherwise it passes the whole list,
     * the title and the cover URI to addPreset as a single preset entry.
     */
    private void showPresetDialog() {
        SearchResultAdapter sa = getSongAdapter();
        if (sa != null) {
            List<AlbumInfo> trackItems = sa.getSongs();
            if (trackItems != null) {
                if (trackItems.size() > 0) {
                    ShareInfo shareInfo = new ShareInfo();
                    shareInfo.activity = getActivity();
                    shareInfo.anchorView = this.rootView;
                    shareInfo.itemId = 0;
                    shareInfo.subtitle = "";
                    shareInfo.name = this.title;
                    shareInfo.index = 0;
                    shareInfo.offset = 0;
                    shareInfo.presetDetail = this.currentItem.albumArtUri;
                    shareInfo.albumList = trackItems;
                    shareInfo.source = org.teleal.cling.support.c.a.f.SourceNames.MY_PLAYLIST;
                    shareInfo.enabled = false;
                    addPreset(shareInfo);
                }
            }
        }
    }

    @Override
    public void bindPageListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.goBack(PlaylistFragment.this.getActivity());
            }
        });
    }

    // True when the device's current track is one of the songs in this list
    private boolean isCurrentPlaylistPlaying() {
        // Compares title, album and artist of the device's current track with each song using
        // String.equals and stops at the first full match. A song with the same title and artist
        // but a different album does not match. It returns false when there is no device or no
        // adapter.
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            boolean playlistMatch = false;
            PlayStatus status = device.playStatus;
            SearchResultAdapter sa = getSongAdapter();
            if (sa != null) {
                List<AlbumInfo> trackItems = sa.getSongs();
                for (int i = 0; i < trackItems.size(); i++) {
                    AlbumInfo item = trackItems.get(i);
                    if (status.albumInfo.title.equals(item.title)
                            && status.albumInfo.album.equals(item.album)
                            && status.albumInfo.artist.equals(item.artist)) {
                        playlistMatch = true;
                        break;
                    }
                }
                return playlistMatch;
            }
        }
        return false;
    }

    /**
     * Two paths: if this list is already playing, it flips the device between playing and paused;
     * otherwise it sends the whole list to PlaybackService starting at index 0 and opens the album
     * view.
     */
    private void togglePlayback() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            PlayStatus status = device.playStatus;

            if (isCurrentPlaylistPlaying()) {
                String currentStatus = status.getStatus();
                String newStatus = currentStatus;

                // STOPPED and PAUSED_PLAYBACK lead to play() and PLAYING, and PLAYING leads to
                // pause() and PAUSED_PLAYBACK. Any other status string calls no player method and
                // is written back unchanged.
                if (currentStatus.equals("STOPPED")) {
                    WAApplication.instance.getPlayer().play();
                    newStatus = "PLAYING";
                } else if (currentStatus.equals("PLAYING")) {
                    WAApplication.instance.getPlayer().pause();
                    newStatus = "PAUSED_PLAYBACK";
                } else if (currentStatus.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayer().play();
                    newStatus = "PLAYING";
                }

                // The new status is stored locally right away, so the icon changes before the
                // device reports its state.
                status.setStatus(newStatus);
                updatePlayButton(newStatus);
            } else {
                SearchResultAdapter sa = getSongAdapter();
                if (sa != null) {
                    org.teleal.cling.support.c.a.b.e.PlaylistHeader playlistItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                    playlistItem.listName = title;
                    playlistItem.sourceName = org.teleal.cling.support.c.a.f.SourceNames.MY_PLAYLIST;
                    playlistItem.searchUrl = "";
                    playlistItem.isRadio = false;
                    PlaybackService.playList(playlistItem,
                            sa.getSongs(),
                            0);
                    showAlbum();
                }
            }
        }
    }

    /**
     * PLAYING shows the play drawable, while STOPPED and PAUSED_PLAYBACK show the pause drawable.
     * Any other string leaves the icon as it was.
     */
    private void updatePlayButton(String status) {
        if (status.equals("STOPPED")) {
            this.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (status.equals("PLAYING")) {
            this.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            this.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    @Override
    public void finishPageSetup() {
        // The global presetDisabled flag removes the preset button from the layout entirely
        // instead of just hiding it.
        if (AppConfig.presetDisabled) {
            this.presetButton.setVisibility(View.GONE);
        } else {
            this.presetButton.setVisibility(View.VISIBLE);
        }
        applyTheme();
    }

    /**
     * Paints both the vcontent container and the root with the content background colour, using
     * the resources cached in initPageViews.
     */
    private void applyTheme() {
        ((RelativeLayout) this.rootView.findViewById(R.id.vcontent))
                .setBackgroundColor(this.resources.getColor(R.color.content_bg));
        this.rootView.setBackgroundColor(this.resources.getColor(R.color.content_bg));
    }

    /**
     * A more-click is passed to onItemSelected, which does nothing in this class. A row click
     * starts the whole list at the tapped position and opens the album view.
     */
    private SearchResultAdapter createAdapter() {
        SearchResultAdapter adapter = new SearchResultAdapter(getActivity());
        adapter.setMoreClickListener(new SearchResultAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int pos, List<AlbumInfo> item) {
                onItemSelected(pos, item);
            }
        });
        adapter.setItemClickListener(new SearchResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, List<AlbumInfo> item) {
                SearchResultAdapter adapter = getSongAdapter();
                if (adapter != null) {
                    org.teleal.cling.support.c.a.b.e.PlaylistHeader playlistItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                    playlistItem.listName = title;
                    playlistItem.sourceName = org.teleal.cling.support.c.a.f.SourceNames.MY_PLAYLIST;
                    playlistItem.searchUrl = "";
                    playlistItem.isRadio = false;
                    PlaybackService.playList(playlistItem, adapter.getSongs(), pos);
                    showAlbum();
                }
            }
        });
        return adapter;
    }

    /**
     * Returns null until listView is assigned. Once the header is added, the list reports a
     * HeaderViewListAdapter, so the song adapter has to be unwrapped from it.
     */
    public SearchResultAdapter getSongAdapter() {
        SearchResultAdapter adapter = null;
        if (this.listView != null) {
            if (this.listView.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (SearchResultAdapter) ((HeaderViewListAdapter) this.listView.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (SearchResultAdapter) this.listView.getAdapter();
            }
        }
        return adapter;
    }

    /**
     * The list is handed to the adapter as given, not copied. updateEmptyState posts again, so the
     * empty check runs on a later pass of the looper, after this one.
     */
    public void updateSongs(final List<AlbumInfo> tracks) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchResultAdapter adapter = getSongAdapter();
                    if (adapter != null) {
                        adapter.setSongs(tracks);
                        adapter.notifyDataSetChanged();
                        syncPlayButton();
                        updateEmptyState();
                    }
                }
            });
        }
    }

    /**
     * When the list is empty the icon is left alone but the adapter is still refreshed. When there
     * is no device it returns early and skips that refresh. If another source is playing, the icon
     * shows the STOPPED state.
     */
    public void syncPlayButton() {
        SearchResultAdapter adapter = getSongAdapter();
        if (adapter != null) {
            List<AlbumInfo> items = adapter.getSongs();
            if (items != null && items.size() > 0) {
                DeviceInfo device = WAApplication.instance.currentDevice;
                if (device == null) {
                    return;
                }
                PlayStatus status = device.playStatus;
                if (isCurrentPlaylistPlaying()) {
                    updatePlayButton(status.getStatus());
                } else {
                    updatePlayButton("STOPPED");
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Left empty, so more-clicks from the adapter have no effect here.
     */
    public void onItemSelected(int pos, List<AlbumInfo> item) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // The header view counts as one item, so more than one means songs are present
    private void updateEmptyState() {
        if (this.handler != null && this.listView != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ListAdapter adapter = listView.getAdapter();
                    // With a null adapter or only the header row, the empty layout is shown. With
                    // the header plus one song, the count is 2 and the layout is hidden.
                    if (adapter == null || adapter.getCount() <= 1) {
                        setEmptyLayoutVisibility(rootView, true);
                    } else {
                        setEmptyLayoutVisibility(rootView, false);
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Reacts only to fragment-hide events and ignores any other data, then resyncs the play
        // icon on the handler's thread.
        if ((data instanceof FragmentEvent) && ((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    syncPlayButton();
                }
            });
        }
    }
}
