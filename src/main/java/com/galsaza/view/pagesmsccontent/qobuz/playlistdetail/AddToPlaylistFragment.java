/*
 * Lets the user put a set of songs into one of their existing playlists or into a new one. On
 * first view creation, initPageViews joins the song ids into trackIds and starts loading the
 * user's playlists. loadCallback hands the result to onPlaylistsLoaded, which fills the list on
 * the handler's thread. Tapping a row calls addTracksToExisting. The add button opens a name
 * dialog and then a visibility picker, which calls createPlaylist or addTracksToPlaylist. Each
 * request ends by finishing the host activity, with a toast on success, so songs, playlist and
 * trackIds must be set before the view is built.
 */
package com.galsaza.view.pagesmsccontent.qobuz.playlistdetail;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.PlaylistAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.InputDialog;
import com.galsaza.view.dialog.ListPickerDialog;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistFragment extends QobuzBaseFragment {
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    private ListView playlistListView = null;
    private TextView emptyView = null;

    private PlaylistAdapter adapter = null;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Every API callback posts its view, progress and toast work through
     * it rather than touching views directly.
     */
    private Handler handler = new Handler();

    // comma-separated ids of the songs to add
    StringBuffer trackIds = new StringBuffer();

    private Resources resources = null;

    /**
     * Supplies the title used in toast messages and the artist and title that prefill a new
     * playlist name. When more than one song is being added, its albumId is the source passed to
     * createPlaylist.
     */
    private AlbumInfo playlist = new AlbumInfo();
    private List<QobuzItem> songs = new ArrayList<>();

    /**
     * Replaced wholesale by each successful load. Adapter row positions index straight into it,
     * and each entry is cast to QobuzTrack when tapped.
     */
    private List<QobuzItem> playlists = new ArrayList<>();

    /**
     * Kept in a field so the listener callbacks can dismiss it. Each press of the add button
     * overwrites it with a fresh dialog.
     */
    InputDialog dialog = null;

    /**
     * Success delegates to onPlaylistsLoaded, which does its own thread hop. Failure hides the
     * progress dialog and reveals the empty view on the handler's thread.
     */
    QobuzApiCallback loadCallback = new QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> items) {
            onPlaylistsLoaded(items);
        }

        @Override
        public void onFailure(Throwable t, int httpCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    public void setPlaylist(AlbumInfo album) {
        playlist = album;
    }

    /**
     * setPlaylist and setSongs must be called before the view is created, because trackIds is
     * computed from songs only once, in initPageViews.
     */
    public void setSongs(List<QobuzItem> songs) {
        this.songs = songs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built and playlists loaded only on first creation. Later calls return the
        // cached view, so trackIds is not rebuilt even if setSongs is called again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_addplaylist, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) contentView.findViewById(R.id.vback);

        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        playlistListView = (ListView) contentView.findViewById(R.id.vlist);
        emptyView = (TextView) contentView.findViewById(R.id.vempty);

        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(contentView);

        moreButton.setBackgroundResource(R.drawable.select_icon_mymusic_edit_add);

        // The title is upper-cased after trimming, so surrounding whitespace in the resource does
        // not show.
        titleView.setText(resources.getString(R.string.favourite_playlist).trim().toUpperCase());

        // Must exist before loadPlaylists runs, because onPlaylistsLoaded gives up and only hides
        // the progress dialog when adapter is null.
        adapter = new PlaylistAdapter(getActivity(), this);

        collectTrackIds();

        // Runs last because it needs emptyView and adapter to be assigned already.
        loadPlaylists();
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPlaylistDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        adapter.setOnItemClickListener(new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // With no songs a tap does nothing at all, and the activity is not finished.
                if (songs == null || songs.size() <= 0) {
                    return;
                }

                String playlistID = ((QobuzTrack) playlists.get(position)).playlistId;

                String message = "";

                // Several songs are named by the album title, and a single song by its own title.
                // For example, three songs from album "A" tapped on playlist "P" give "A
                // <added_to> P", with the middle word taken from StringResources.
                if (songs.size() > 1) {
                    message = playlist.title + " " + StringResources.getString("qobuz_added_to") + " " + ((QobuzTrack) playlists.get(position)).title;
                } else {
                    message = ((TrackParams) songs.get(0)).title + " " + StringResources.getString("qobuz_added_to") + " " + ((QobuzTrack) playlists.get(position)).title;
                }

                addTracksToExisting(playlistID, message);
            }
        });
    }

    private void showNewPlaylistDialog() {
        // A new dialog is built on every press, and the field is reassigned so the listener below
        // dismisses this instance.
        dialog = new InputDialog(getActivity(), R.style.CustomDialog);
        dialog.setTitleText(StringResources.getString("qobuz_New_playlist"));
        dialog.setMessage(resources.getString(R.string.enter_a_name_for_the_new_playlist));
        // Prefills the name as "artist - title" from playlist. With the default empty AlbumInfo
        // these parts come from whatever its fields hold.
        dialog.setInputText(playlist.artistName + " - " + playlist.title);
        dialog.setCancelButton(StringResources.getString("qobuz_Cancel"), ThemeColors.activeAccent);
        dialog.setConfirmButton(StringResources.getString("qobuz_Create"), ThemeColors.activeAccent);
        dialog.setInputVisible(true);
        dialog.setListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String text) {
                dialog.dismiss();

                // An empty name just closes the dialog. The visibility picker is shown only for a
                // non-empty name.
                if (!StringUtils.isEmpty(text)) {
                    showVisibilityDialog(text);
                }
            }
        });

        dialog.setTextWatcher(new InputDialog.InputDialogWatcher() {
            @Override
            public void onTextChanged(CharSequence s, Button okButton) {

            }
        });

        dialog.show();
    }

    @Override
    public void finishPageSetup() {
        showLogoutDialog();
    }

    private void showLogoutDialog() {

    }

    /**
     * Its three rows map to (isPublic, isCollaborative) as Private (0,0), Public (1,0) and
     * Collaborative (0,1). With more than one song a playlist is created from playlist.albumId;
     * with exactly one, the joined trackIds are sent with the name instead.
     */
    private void showVisibilityDialog(final String playlistName) {
        ListPickerDialog dialog = new ListPickerDialog(getActivity()).reset()
                .setCancelable(true).setTextColor(resources.getColor(R.color.color_44a1dc))
                .setCanceledOnTouchOutside(true);

        dialog.setTitle("");

        dialog.addItem(StringResources.getString("qobuz_Private"), resources.getColor(R.color.color_44a1dc),
                new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onItemSelected(int position) {
                        if (songs == null || songs.size() <= 0) {
                            return;
                        }

                        if (songs.size() > 1) {
                            String message = playlist.title + " " + StringResources.getString("qobuz_added_to") + " " + playlistName;
                            createPlaylist(playlist.albumId, playlistName, 0, 0, message);
                        } else {
                            String message = ((TrackParams) songs.get(0)).title + " " + StringResources.getString("qobuz_added_to") + " " + playlistName;
                            addTracksToPlaylist(trackIds.toString(), playlistName, 0, 0, message);
                        }
                    }
                });

        dialog.addItem(StringResources.getString("qobuz_Public"), resources.getColor(R.color.color_44a1dc),
                new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onItemSelected(int position) {
                        if (songs == null || songs.size() <= 0) {
                            return;
                        }

                        if (songs.size() > 1) {
                            String message = playlist.title + " " + StringResources.getString("qobuz_added_to") + " " + playlistName;
                            createPlaylist(playlist.albumId, playlistName, 1, 0, message);
                        } else {
                            String message = ((TrackParams) songs.get(0)).title + " " + StringResources.getString("qobuz_added_to") + " " + playlistName;
                            addTracksToPlaylist(trackIds.toString(), playlistName, 1, 0, message);
                        }
                    }
                });

        dialog.addItem(StringResources.getString("qobuz_Collaborative"), resources.getColor(R.color.color_44a1dc),
                new ListPickerDialog.ListPickerListener() {
                    @Override
                    public void onItemSelected(int position) {
                        if (songs == null || songs.size() <= 0) {
                            return;
                        }

                        if (songs.size() > 1) {
                            String message = playlist.title + " " + StringResources.getString("qobuz_added_to") + " " + playlistName;
                            createPlaylist(playlist.albumId, playlistName, 0, 1, message);
                        } else {
                            String message = ((TrackParams) songs.get(0)).title + " " + StringResources.getString("qobuz_added_to") + " " + playlistName;
                            addTracksToPlaylist(trackIds.toString(), playlistName, 0, 1, message);
                        }
                    }
                });

        // Cancelling the picker closes the whole host activity, not just the dialog.
        dialog.setOnCancelListener(new ListPickerDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                getActivity().finish();
            }
        });

        dialog.show();
    }

    /**
     * Both outcomes finish the activity, but only success shows the toast. The getActivity() check
     * is needed because the fragment may be detached before the request returns.
     */
    private void createPlaylist(String from, String name, int isPublic, int isCollaborative, final String message) {
        QobuzApi.createPlaylist(name, "", isPublic, isCollaborative, from, new QobuzApiCallback() {
            @Override
            public void onFailure(Throwable t, int httpCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(List<QobuzItem> items) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            WAApplication.instance.showToast(getActivity(), true, message);
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * The trackIds parameter shadows the field. Callers pass the field's joined string, so name,
     * visibility flags and ids all travel in one request.
     */
    private void addTracksToPlaylist(String trackIds, String name, int isPublic, int isCollaborative, final String message) {
        QobuzApi.addTracksToPlaylist(name, "", isPublic, isCollaborative, trackIds, new QobuzApiCallback() {
            @Override
            public void onFailure(Throwable t, int httpCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(List<QobuzItem> items) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            WAApplication.instance.showToast(getActivity(), true, message);
                            getActivity().finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Joins the non-empty trackId values with commas and no trailing separator. For example, ids
     * "11", "" and "42" give "11,42". When songs is null or empty the buffer is left as it was,
     * which is empty unless an earlier call filled it. Each song is cast to TrackParams, so any
     * other QobuzItem type would throw here.
     */
    private void collectTrackIds() {
        if (songs != null && songs.size() > 0) {
            trackIds = new StringBuffer();

            for (int i = 0; i < songs.size(); i++) {
                TrackParams song = (TrackParams) songs.get(i);
                if (!StringUtils.isEmpty(song.trackId)) {
                    if (trackIds.length() > 0) {
                        trackIds.append(",");
                    }
                    trackIds.append(song.trackId);
                }
            }
        }
    }

    /**
     * Sends the joined ids in a single request against the chosen playlist's id. Nothing is sent
     * when songs is null or empty.
     */
    private void addTracksToExisting(String playlistID, final String message) {
        if (songs == null || songs.size() <= 0) {
            return;
        }

        // The callbacks check getActivity() because the fragment may already be detached when the request
        // completes.
        QobuzApi.addTracksToExisting(playlistID, trackIds.toString(), new QobuzApiCallback() {
            @Override
            public void onFailure(Throwable t, int httpCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(List<QobuzItem> items) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                // The activity is finished before the toast, and the toast still
                                // uses the same activity reference obtained from getActivity().
                                getActivity().finish();
                                WAApplication.instance.showToast(getActivity(), true, message);
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * The progress dialog stays up until either loadCallback branch hides it. The empty view is
     * hidden first so a previous failure does not linger.
     */
    private void loadPlaylists() {
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Please_wait"));
        emptyView.setVisibility(View.GONE);
        QobuzApi.loadPlaylists(true, loadCallback);
    }

    /**
     * May run off the handler's thread, so the list update is posted. The early returns only hide
     * the progress dialog and leave the list unchanged.
     */
    private void onPlaylistsLoaded(final List<QobuzItem> items) {
        if (adapter == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            return;
        }

        if (handler == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Assigned in the same runnable as the adapter items, so a tapped position always
                // refers to the list the adapter is showing.
                playlists = items;
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                // The adapter is attached only once data has arrived, and reattached on every
                // load.
                playlistListView.setAdapter(adapter);
            }
        });

    }
}
