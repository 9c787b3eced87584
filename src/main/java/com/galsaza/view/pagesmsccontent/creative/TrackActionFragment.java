/*
 * Gives preset-page fragments shared track actions that work against
 * WAApplication.instance.currentDevice. These actions set its play status, test for a song-list
 * source, add a track to favorites, open MyPlaylistsFragment in add mode, and place a track in the
 * speaker's queue. appendToQueue is the involved path. It resolves local tracks, reads the queue
 * with PlaybackService.browseQueue and refills queueSongs from it. It then either inserts the
 * track or first removes the matching entry and inserts it again. Results are reported as toasts.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Handler;
import android.text.TextUtils;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.Map;

public class TrackActionFragment extends PresetPageFragment {
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment. The
     * failure callbacks post their dialog and toast work through it.
     */
    protected Handler mainHandler = new Handler();

    /**
     * Sets status 2 on both the player and the current device's PlayStatus, so the two agree. With
     * no current device, neither is changed.
     */
    protected void markCurrentDevicePaused() {
        DeviceInfo curDevice = WAApplication.instance.currentDevice;
        if (curDevice != null) {
            PlayStatus playStatus = curDevice.playStatus;
            WAApplication.instance.getPlayer().setStatus(2);
            playStatus.setStatus(2);

        }
    }

    /**
     * Example: source "SONGLIST-LOCAL" or "SONGLIST-NETWORK" gives true, any other source gives
     * false, and no current device gives false.
     */
    protected boolean isSongListSource() {
        DeviceInfo curDevice = WAApplication.instance.currentDevice;
        PlayStatus playStatus = null;
        if (curDevice != null) {
            playStatus = curDevice.playStatus;
            return (playStatus.getSource().contains("SONGLIST-NETWORK") || playStatus.getSource().contains("SONGLIST-LOCAL"));
        }
        return false;
    }

    protected void collectTrack(final AlbumInfo target) {
        // Membership is checked first, so a track already in favorites gets the exists toast and
        // is not added again.
        boolean collected = favoriteManager.isFavorite(target);
        if (!collected) {
            favoriteManager.addToFolder(target, "@Favorite5_@_2_@_0Default");
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_ok));
        } else {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_exists));
        }
    }

    /**
     * Opens MyPlaylistsFragment in add mode with target as its pending item, placed in the vfrag
     * container.
     */
    protected void openTrackDetail(AlbumInfo target) {
        MyPlaylistsFragment frag = new MyPlaylistsFragment();
        frag.setAddMode(true);
        frag.setPendingPlaylist(target);
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
    }

    protected void appendToQueue(AlbumInfo target) {
        String displayPath = null;
        // Only local-music tracks are resolved against the display path. For other sources
        // displayPath stays null and target is used as given.
        if (target.sourceType.equals(org.teleal.cling.support.c.a.f.SourceTypes.LOCAL_MUSIC)) {
            displayPath = AppPathUtils.getDisplayPath(WAApplication.instance);
        }
        if (displayPath != null) {
            // The resolved item replaces target, so the comparisons and the insert below use it.
            target = PlaybackService.resolveItem(target.sourceType, displayPath, target);
        }

        DeviceInfo curDevice = WAApplication.instance.currentDevice;
        PlayStatus playStatus = null;

        // With no current device, or a source that is not a song list, nothing is queued and the
        // unable-to-append toast is shown.
        if (curDevice != null) {
            playStatus = curDevice.playStatus;
            // This is the same source test as isSongListSource.
            boolean tidal = (playStatus.getSource().contains("SONGLIST-NETWORK") || playStatus.getSource().contains("SONGLIST-LOCAL"));
            if (tidal) {
                AlbumInfo current = WAApplication.instance.currentDevice.playStatus.getCurrentItem();
                // A track matching the playing item by title, album and artist is not queued and
                // gets the play-current toast. The same title and album with another artist goes
                // on to be queued.
                if (current.title.equals(target.title)
                        && current.album.equals(target.album)
                        && current.artist.equals(target.artist)) {
                    WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_play_current));
                } else {
                    // The wait dialog opened here is closed by the insert, remove and browse
                    // callbacks below.
                    WAApplication.instance.showLoadingDialog(getActivity(), true, getString(R.string.pleasewait));
                    final AlbumInfo track = target;
                    PlaybackService.browseQueue(new DeviceChannel.PlaybackListener() {
                        @Override
                        public void onSuccess(org.teleal.cling.support.c.a.b.b.SpeakerQueue res) {
                            // Clearing first makes queueSongs hold only the queue just read. The
                            // loop then adds each track from res in order.
                            if (queueSongs != null) {
                                queueSongs.clear();
                            }

                            for (int i = 0; i < res.tracks.size(); i++) {
                                AlbumInfo song = res.tracks.get(i);
                                // A track whose creator and artist are both empty or null gets
                                // "<unknown>" for both. A track with either one set keeps both as
                                // received.
                                if (!TextUtils.isEmpty(song.creator) || !TextUtils.isEmpty(song.artist)) {

                                } else {
                                    song.creator = "<unknown>";
                                    song.artist = "<unknown>";
                                }

                                queueSongs.add(song);
                            }

                            if (queueSongs != null) {
                                // trackIndex counts queue positions from 1 and the loop stops at
                                // the first entry matching title, album, and artist or creator. A
                                // match in the third entry leaves trackIndex at 3.
                                int trackIndex = 1;
                                boolean found = false;
                                for (AlbumInfo album : queueSongs) {
                                    if (album.title.equals(track.title)
                                            && album.album.equals(track.album)
                                            && (album.artist.equals(track.artist) || album.creator
                                                    .equals(track.creator))) {
                                        found = true;
                                        break;
                                    }
                                    trackIndex++;
                                }
                                // A track not found in the queue is inserted directly, without a
                                // removal.
                                if (!found) {
                                    // The header names the target list CurrentQueue, with empty
                                    // source name and search URL, isRadio false and quality "2".
                                    // The remove path builds an identical header.
                                    org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                                    item.listName = "CurrentQueue";
                                    item.sourceName = "";
                                    item.searchUrl = "";
                                    item.isRadio = false;
                                    item.quality = "2";
                                    // These callbacks close the dialog and show the toast
                                    // directly, without going through mainHandler.
                                    PlaybackService.insertToQueue(item, track, 1, new DlnaCallback() {
                                        @Override
                                        public void onSuccess(Map result) {
                                            WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_append_success));
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_append_failed));
                                        }
                                    });
                                } else {
                                    // A track already in the queue is first removed by passing
                                    // trackIndex as both ends of the range. Only on success is it
                                    // inserted again with the same header.
                                    PlaybackService.removeFromQueue(trackIndex, trackIndex, new DlnaCallback() {

                                        @Override
                                        public void onSuccess(Map result) {
                                            org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                                            item.listName = "CurrentQueue";
                                            item.sourceName = "";
                                            item.searchUrl = "";
                                            item.isRadio = false;
                                            item.quality = "2";
                                            PlaybackService.insertToQueue(item, track, 1, new DlnaCallback() {
                                                @Override
                                                public void onSuccess(Map result) {
                                                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                                                    WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_append_success));
                                                }

                                                @Override
                                                public void onFailure(Throwable error) {
                                                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                                                    WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_append_failed));
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(Throwable error) {
                                            // If the removal fails, the track is not inserted. The
                                            // dialog and toast are handled through mainHandler.
                                            mainHandler.post(new Runnable() {
                                                public void run() {
                                                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                                                    WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_append_failed));
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // If the queue cannot be read, nothing is queued. The dialog is closed
                            // and the failed toast is shown through mainHandler.
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    WAApplication.instance.showLoadingDialog(getActivity(), false, null);
                                    WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_append_failed));
                                }
                            });
                        }
                    });
                }
            } else {
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_unable_append));
            }
        } else {
            WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_unable_append));
        }
    }
}
