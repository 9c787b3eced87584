/*
 * Builds a list of per-song options, shows them in an ActionSheet, and runs the chosen action on
 * the song at the popup's selected position. onCreate, when isActive is true, creates the
 * PlaylistDao and fills songOptions from one of three tables chosen by getOptionMode, then creates
 * the ActionSheet. A subclass hands over songs with showSongList and then calls showOptions, which
 * installs a selection listener for that mode. In mode 0 the listener runs the built-in favorite,
 * playlist, queue, artist and album actions; modes 1 and 2 forward to overridable hooks. Device,
 * search and favorite callbacks report back through toasts, the progress dialog and
 * optionsHandler.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.PlaylistDao;
import com.galsaza.api.SearchApi;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.model.data.InfoBean;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.pagesmsccontent.album.list.AlbumListFragment;
import com.galsaza.view.pagesmsccontent.mymusic.PlaylistFragment;
import com.galsaza.view.pagesmsccontent.tidal.TabTidalMgtActivity;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.ArtistDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.TidalDetailFragment;
import com.galsaza.view.pagesmsccontent.ttpodsinger.TtpodSingerSongsFragment;
import app.core.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement isActive and may override getOptionMode and the empty hooks. The
 * option rows and the popup's song list are shared state: every action reads optionsPopup.songs at
 * optionsPopup.selectedPosition, so showSongList has to be called before any option is chosen.
 */
public abstract class BaseSongOptionsFragment extends ContextFragment {
    /**
     * Listener installed by showOptions when getOptionMode returns 2. It forwards ids 0 to 7 to
     * onOptionSelected with the same number. Any other id is ignored, including the -1 that
     * loadDeezerOptions gives rows past index 7.
     */
    class IndexOptionListener implements ActionSheet.OnActionItemSelectedListener {
        IndexOptionListener() {
        }

        @Override
        public void onItemSelected(int selectedItem, List<SongOption> items) {
            // The switch is on the row's id, not on its position in the list, so the id assigned
            // in loadDeezerOptions decides which number onOptionSelected receives.
            switch (items.get(selectedItem).id) {
                case 0:
                    BaseSongOptionsFragment.this.onOptionSelected(0);
                    return;
                case 1:
                    BaseSongOptionsFragment.this.onOptionSelected(1);
                    return;
                case 2:
                    BaseSongOptionsFragment.this.onOptionSelected(2);
                    return;
                case 3:
                    BaseSongOptionsFragment.this.onOptionSelected(3);
                    return;
                case 4:
                    BaseSongOptionsFragment.this.onOptionSelected(4);
                    return;
                case 5:
                    BaseSongOptionsFragment.this.onOptionSelected(5);
                    return;
                case 6:
                    BaseSongOptionsFragment.this.onOptionSelected(6);
                    return;
                case 7:
                    BaseSongOptionsFragment.this.onOptionSelected(7);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Created only in onCreate, and only when isActive returned true; it stays null otherwise.
     */
    protected PlaylistDao favoriteManager;
    /**
     * Folder name that addToFavorites removes from. While it is null, that method uses the
     * built-in default folder literal instead.
     */
    private String favoriteKey;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the fragment.
     * The Tidal favorite callbacks, the 15 s dialog timeout and some queue failure paths run their
     * UI work through it.
     */
    Handler optionsHandler;
    /**
     * The names array read by the most recent load. Its length sets how many rows songOptions
     * gets.
     */
    private String[] optionNames;
    public boolean optionsShown;
    /**
     * Holds the songs and selectedPosition that every option action reads.
     */
    protected ActionSheet optionsPopup;
    /**
     * Local copy of the device queue. It is cleared and refilled on each successful browseQueue in
     * appendToQueue, then searched for the song being appended.
     */
    protected List<AlbumInfo> queueSongs;
    /**
     * When true, rows 6 and 7 stay checked even while AppConfig.limitArtistAlbum is set. See
     * loadOptions and setOption6Enabled.
     */
    private boolean restricted;
    /**
     * One row per entry of optionNames. A row's list position equals its array index, and the
     * setOptionN methods address rows by that position.
     */
    public List<SongOption> songOptions;
    /**
     * Single callback instance passed to every TidalApi.addTrack call made by addTidalFavorite.
     */
    private TidalApi.FavoriteCallback tidalListener;

    /**
     * Result handler for addTidalFavorite. One instance is kept in tidalListener and shared
     * by every request.
     */
    class TidalFavoriteCallback implements TidalApi.FavoriteCallback {
        TidalFavoriteCallback() {
        }

        @Override
        public void onSuccess(String strJson) {
            // optionsHandler is bound to the Looper of the thread that ran the constructor, and posting
            // to it moves the dialog and toast calls there. Nothing is shown when optionsHandler is
            // null.
            if (BaseSongOptionsFragment.this.optionsHandler != null) {
                BaseSongOptionsFragment.this.optionsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This hides the progress dialog opened by addTidalFavorite.
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.sourcemanage_tidal_015));
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Mirrors onSuccess, but shows the failure message. It likewise does nothing when
            // optionsHandler is null.
            if (BaseSongOptionsFragment.this.optionsHandler != null) {
                BaseSongOptionsFragment.this.optionsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.sourcemanage_tidal_016));
                    }
                });
            }
        }
    }

    /**
     * Listener installed by showOptions when getOptionMode returns 1. It forwards ids 0 to 14 to
     * the fifteen numbered mode 1 hooks. Those hooks are empty here, so a subclass must override
     * them for a choice to have any effect. Any other id, such as -1, is ignored.
     */
    class NamedOptionListener implements ActionSheet.OnActionItemSelectedListener {
        NamedOptionListener() {
        }

        @Override
        public void onItemSelected(int selectedItem, List<SongOption> items) {
            switch (items.get(selectedItem).id) {
                case 0:
                    BaseSongOptionsFragment.this.onNapsterOption0();
                    return;
                case 1:
                    BaseSongOptionsFragment.this.onNapsterOption1();
                    return;
                case 2:
                    BaseSongOptionsFragment.this.onNapsterOption2();
                    return;
                case 3:
                    BaseSongOptionsFragment.this.onNapsterOption3();
                    return;
                case 4:
                    BaseSongOptionsFragment.this.onNapsterOption4();
                    return;
                case 5:
                    BaseSongOptionsFragment.this.onNapsterOption5();
                    return;
                case 6:
                    BaseSongOptionsFragment.this.onNapsterOption6();
                    return;
                case 7:
                    BaseSongOptionsFragment.this.onNapsterOption7();
                    return;
                case 8:
                    BaseSongOptionsFragment.this.onNapsterOption8();
                    return;
                case 9:
                    BaseSongOptionsFragment.this.onNapsterOption9();
                    return;
                case 10:
                    BaseSongOptionsFragment.this.onNapsterOption10();
                    return;
                case 11:
                    BaseSongOptionsFragment.this.onNapsterOption11();
                    return;
                case 12:
                    BaseSongOptionsFragment.this.onNapsterOption12();
                    return;
                case 13:
                    BaseSongOptionsFragment.this.onNapsterOption13();
                    return;
                case 14:
                    BaseSongOptionsFragment.this.onNapsterOption14();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Gates every public entry point. When it returns false during onCreate, neither
     * favoriteManager nor optionsPopup is created, and the other methods then do nothing.
     */
    public abstract boolean isActive();

    /**
     * The no-argument Handler constructor binds to the current thread's Looper and throws a
     * RuntimeException on a thread without one, so the fragment has to be constructed on a Looper
     * thread such as the main thread.
     */
    public BaseSongOptionsFragment() {
        this.optionsShown = false;
        this.optionsPopup = null;
        this.songOptions = new ArrayList<>();
        this.restricted = false;
        this.favoriteKey = null;
        this.queueSongs = new ArrayList<>();
        this.optionsHandler = new Handler();
        this.tidalListener = new TidalFavoriteCallback();
    }

    /**
     * Read by loadOptions and by setOption6Enabled and setOption7Enabled. To affect the rows built
     * during onCreate, call this before onCreate runs. A later call takes effect only on the next
     * load or the next setOption6Enabled or setOption7Enabled call.
     */
    public void setRestricted(boolean bFlag) {
        this.restricted = bFlag;
    }

    public void setFavoriteKey(String favoriteKey) {
        this.favoriteKey = favoriteKey;
    }

    /**
     * The order matters. The DAO and the option rows exist before the popup that will display
     * them, and modes 1 and 2 read their tables through getActivity, which needs the fragment to
     * be attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isActive()) {
            this.favoriteManager = new PlaylistDao();
            loadOptions();
            this.optionsPopup = new ActionSheet(getActivity());
        }
    }

    /**
     * 0 is the default table with built-in actions; 1 and 2 select the alternate tables and
     * listeners. Any other value loads the default table and listener, but showOptions then skips
     * refreshOption5, because that call requires exactly 0.
     */
    protected int getOptionMode() {
        return 0;
    }

    /**
     * Rebuilds songOptions in place, so rows edited by the setOption methods are reset. If the
     * names array is null, the existing rows are left untouched.
     */
    public void loadOptions() {
        if (isActive()) {
            if (getOptionMode() == 1) {
                loadNapsterOptions();
            } else if (getOptionMode() == 2) {
                loadDeezerOptions();
            } else {
                // Each element of this array is itself a key, which getString below turns into the
                // displayed title. Modes 1 and 2 instead use the array text directly as titles.
                this.optionNames = StringResources.getStringArray("song_options");
                if (this.optionNames != null) {
                    if (this.songOptions != null) {
                        this.songOptions.clear();
                    }
                    for (int i = 0; i < this.optionNames.length; i++) {
                        SongOption option = new SongOption();
                        option.title = StringResources.getString(this.optionNames[i]);
                        // Only indexes 0 and 3 to 9 get a real id equal to their index. Indexes 1,
                        // 2 and anything past 9 fall to the default branch, which makes them
                        // disabled rows with id -1. For a 10-name array, rows 1 and 2 therefore
                        // come out disabled.
                        switch (i) {
                            case 0:
                                option.checked = false;
                                option.enabled = true;
                                option.id = 0;
                                option.iconResId = R.drawable.icon_option0;
                                break;
                            case 3:
                                option.checked = true;
                                option.enabled = true;
                                option.id = 3;
                                option.iconResId = R.drawable.icon_option1;
                                break;
                            case 4:
                                option.checked = true;
                                option.enabled = true;
                                option.id = 4;
                                option.iconResId = R.drawable.icon_option2;
                                break;
                            case 5:
                                option.checked = true;
                                option.enabled = true;
                                option.id = 5;
                                option.iconResId = R.drawable.icon_option3;
                                break;
                            case 6:
                                option.checked = true;
                                option.enabled = true;
                                // Worked example: with limitArtistAlbum true and restricted false,
                                // the row ends up unchecked. With restricted true, or with
                                // limitArtistAlbum false, it stays checked. Row 7 below applies
                                // the same rule.
                                if (!AppConfig.limitArtistAlbum || this.restricted) {
                                    option.checked = true;
                                } else {
                                    option.checked = false;
                                }
                                option.id = 6;
                                option.iconResId = R.drawable.icon_option4;
                                break;
                            case 7:
                                option.checked = true;
                                option.enabled = true;
                                if (!AppConfig.limitArtistAlbum || this.restricted) {
                                    option.checked = true;
                                } else {
                                    option.checked = false;
                                }
                                option.id = 7;
                                option.iconResId = R.drawable.icon_option5;
                                break;
                            case 8:
                                option.checked = false;
                                option.enabled = true;
                                option.id = 8;
                                option.iconResId = R.drawable.icon_option7_an;
                                break;
                            case 9:
                                option.checked = false;
                                option.enabled = true;
                                option.id = 9;
                                option.iconResId = R.drawable.icon_option6_an;
                                break;
                            // A disabled row with id -1 matches no case in any selection listener,
                            // so choosing it does nothing.
                            default:
                                option.checked = false;
                                option.enabled = false;
                                option.id = -1;
                                option.iconResId = 0;
                                break;
                        }
                        this.songOptions.add(option);
                    }
                }
            }
        }
    }

    /**
     * Mode 1 table. Titles come straight from the string array, and indexes 0 to 14 get ids equal
     * to their index. Every row starts enabled and unchecked; some rows share an icon. Indexes
     * beyond 14 become disabled rows with id -1.
     */
    private void loadNapsterOptions() {
        this.optionNames = getActivity().getResources().getStringArray(R.array.napster_song_options_array);
        if (this.optionNames != null) {
            if (this.songOptions != null) {
                this.songOptions.clear();
            }
            for (int i = 0; i < this.optionNames.length; i++) {
                SongOption option = new SongOption();
                option.title = this.optionNames[i];
                switch (i) {
                    case 0:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 0;
                        option.iconResId = R.drawable.icon_option_save_playlist;
                        break;
                    case 1:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 1;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    case 2:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 2;
                        option.iconResId = R.drawable.icon_option2;
                        break;
                    case 3:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 3;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    case 4:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 4;
                        option.iconResId = R.drawable.icon_option_12;
                        break;
                    case 5:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 5;
                        option.iconResId = R.drawable.icon_option_12;
                        break;
                    case 6:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 6;
                        option.iconResId = R.drawable.icon_option3;
                        break;
                    case 7:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 7;
                        option.iconResId = R.drawable.icon_option1;
                        break;
                    case 8:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 8;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    case 9:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 9;
                        option.iconResId = R.drawable.icon_option5_an;
                        break;
                    case 10:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 10;
                        option.iconResId = R.drawable.icon_option_play_track_radio;
                        break;
                    case 11:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 11;
                        option.iconResId = R.drawable.icon_option_play_track_radio;
                        break;
                    case 12:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 12;
                        option.iconResId = R.drawable.icon_option_play_track_radio;
                        break;
                    case 13:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 13;
                        option.iconResId = R.drawable.icon_option8;
                        break;
                    case 14:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 14;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    default:
                        option.checked = false;
                        option.enabled = false;
                        option.id = -1;
                        option.iconResId = 0;
                        break;
                }
                this.songOptions.add(option);
            }
        }
    }

    /**
     * Mode 2 table, built the same way as the mode 1 table. Indexes 0 to 7 get ids equal to their
     * index; later indexes become disabled rows with id -1.
     */
    private void loadDeezerOptions() {
        this.optionNames = getActivity().getResources().getStringArray(R.array.deezer_song_options_array);
        if (this.optionNames != null) {
            if (this.songOptions != null) {
                this.songOptions.clear();
            }
            for (int i = 0; i < this.optionNames.length; i++) {
                SongOption option = new SongOption();
                option.title = this.optionNames[i];
                switch (i) {
                    case 0:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 0;
                        option.iconResId = R.drawable.icon_option1;
                        break;
                    case 1:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 1;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    case 2:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 2;
                        option.iconResId = R.drawable.icon_option2;
                        break;
                    case 3:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 3;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    case 4:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 4;
                        option.iconResId = R.drawable.icon_option0;
                        break;
                    case 5:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 5;
                        option.iconResId = R.drawable.icon_option3;
                        break;
                    case 6:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 6;
                        option.iconResId = R.drawable.icon_option4;
                        break;
                    case 7:
                        option.checked = false;
                        option.enabled = true;
                        option.id = 7;
                        option.iconResId = R.drawable.icon_option5_an;
                        break;
                    default:
                        option.checked = false;
                        option.enabled = false;
                        option.id = -1;
                        option.iconResId = 0;
                        break;
                }
                this.songOptions.add(option);
            }
        }
    }

    /**
     * Sets the song list and position that every option action reads back from optionsPopup. It
     * must be called before showOptions, or those reads fail or act on a stale song.
     */
    protected void showSongList(List<AlbumInfo> songs, int position) {
        if (isActive()) {
            this.optionsPopup.setSongs(songs, position);
        }
    }

    /**
     * Refreshes row 5, pushes the rows into the popup, shows it, then installs the cancel listener
     * and the listener that matches the current mode. Each call installs a new listener instance.
     */
    protected void showOptions(View anchor) {
        if (isActive()) {
            // This refresh happens only in mode 0, so the enabled state of row 5 reflects the
            // device at the moment the sheet is shown.
            if (getOptionMode() != 1 && getOptionMode() == 0) {
                refreshOption5();
            }
            this.optionsPopup.setOptions(this.songOptions);
            this.optionsPopup.showAtLocation(anchor, 81, 0, 0);
            // Cancelling the sheet reaches the onPopupDismissed hook, which is empty here.
            this.optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
                @Override
                public void onCancel() {
                    BaseSongOptionsFragment.this.onPopupDismissed();
                }
            });
            if (getOptionMode() == 1) {
                this.optionsPopup.setOnActionItemSelectedListener(new NamedOptionListener());
            } else if (getOptionMode() == 2) {
                this.optionsPopup.setOnActionItemSelectedListener(new IndexOptionListener());
            } else {
                // Mode 0 dispatch by row id. Ids 1 and 2, which loadOptions makes disabled with id
                // -1, and -1 itself fall through to default and do nothing.
                this.optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {
                    @Override
                    public void onItemSelected(int selectedItem, List<SongOption> items) {
                        switch (items.get(selectedItem).id) {
                            case 0:
                                BaseSongOptionsFragment.this.addToFavorites();
                                break;
                            case 3:
                                BaseSongOptionsFragment.this.addToFavoritesIfAbsent();
                                break;
                            case 4:
                                BaseSongOptionsFragment.this.addToPlaylist();
                                break;
                            case 5:
                                BaseSongOptionsFragment.this.appendToQueue();
                                break;
                            case 6:
                                BaseSongOptionsFragment.this.showArtist();
                                break;
                            case 7:
                                BaseSongOptionsFragment.this.showAlbum();
                                break;
                            case 8:
                                BaseSongOptionsFragment.this.onOption8();
                                break;
                            case 9:
                                BaseSongOptionsFragment.this.onOption9();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the id chosen in mode 2, in the range 0 to 7. Subclasses override it to act on the
     * choice.
     */
    protected void onOptionSelected(int option) {
    }

    /**
     * Hook called for id 8 in mode 0. Does nothing unless overridden.
     */
    public void onOption8() {
    }

    /**
     * Hook called for id 9 in mode 0. Does nothing unless overridden.
     */
    public void onOption9() {
    }

    public void onPopupDismissed() {
    }

    /**
     * Handles id 0 in mode 0. For a song whose sourceType is "Tidal", it calls the onTidalFavorite
     * hook. For any other song, it removes the song from the favoriteKey folder, or from the
     * default folder literal when the key is null, and shows the collect_msc_none message. The
     * popup is dismissed in both cases.
     */
    public void addToFavorites() {
        if (isActive()) {
            // selectedPosition must index into songs, otherwise get throws. The song's sourceType
            // must be non-null, because equals is called on it.
            AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
            if (song.sourceType.equals("Tidal")) {
                onTidalFavorite();
            } else {
                if (this.favoriteKey == null) {
                    this.favoriteManager.removeFromFolder(song, "@Favorite5_@_2_@_0Default");
                } else {
                    this.favoriteManager.removeFromFolder(song, this.favoriteKey);
                }
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_none));
            }
            this.optionsPopup.dismiss();
        }
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onTidalFavorite() {
    }

    /**
     * Handles id 3 in mode 0. A song whose sourceType is "Tidal" goes to the remote add in
     * addTidalFavorite. Any other song is inserted into the default folder literal, whatever
     * favoriteKey holds, unless isFavorite already reports it; in that case the collect_msc_exists
     * message is shown instead.
     */
    public void addToFavoritesIfAbsent() {
        if (isActive()) {
            AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
            if (song.sourceType.equals("Tidal")) {
                addTidalFavorite();
            } else if (this.favoriteManager.isFavorite(song)) {
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_exists));
            } else {
                this.favoriteManager.insertTrackRow(song, "@Favorite5_@_2_@_0Default");
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_ok));
            }
            this.optionsPopup.dismiss();
        }
    }

    /**
     * The result arrives later through tidalListener, which hides the dialog and shows a toast.
     * This method only starts the request.
     */
    private void addTidalFavorite() {
        WAApplication.instance.showProgressDialog(getActivity(), true, WAApplication.instance.getResources().getString(R.string.pleasewait));
        // Hide the progress dialog after 15 s in case no answer arrives.
        this.optionsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
            }
        }, 15000L);
        AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
        // The numeric song id is turned into a string by concatenation. The user id and session
        // come from the AccountManager singleton at call time.
        TidalApi.addTrack(AccountManager.getInstance().getUserInfo().userId, "tracks", "trackId", "" + song.songId, AccountManager.getInstance().getUserInfo().sessionId, this.tidalListener);
    }

    /**
     * Handles id 4 in mode 0. A song whose sourceType is "Tidal" opens TabTidalMgtActivity with
     * the song in the ADD_TO_PLAYLIST extra. Any other song gets a PlaylistFragment in add mode
     * over this fragment.
     */
    public void addToPlaylist() {
        if (isActive()) {
            AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
            if (song.sourceType.equals("Tidal")) {
                Intent intent = new Intent(getActivity(), TabTidalMgtActivity.class);
                intent.putExtra("ADD_TO_PLAYLIST", song);
                startActivity(intent);
            } else {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                PlaylistFragment fragment = new PlaylistFragment();
                fragment.setAddMode(true);
                fragment.setCurrentSong(song);
                transaction.add(R.id.vfrag, fragment);
                // Pushing the transaction onto the back stack lets Back remove the
                // PlaylistFragment. This fragment is then hidden rather than removed.
                transaction.addToBackStack(null);
                transaction.commit();
                FragmentUtils.hideFragment(getActivity(), this);
            }
            this.optionsPopup.dismiss();
        }
    }

    /**
     * Handles id 5 in mode 0. The song is appended to the current device queue. If the same track
     * is already queued, the device first jumps to that entry and then appends. Row 5's enabled
     * flag, set by refreshOption5, must be true, otherwise nothing happens at all.
     */
    public void appendToQueue() {
        if (isActive() && this.songOptions.get(5).enabled) {
            DeviceInfo cDeviceInfo;
            AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
            String cloud_dir = null;
            // A local-music song is converted by toCloudItem when the app has a cloud directory. A
            // null directory leaves the song unchanged.
            if (song.sourceType.equals(org.teleal.cling.support.c.a.f.SourceTypes.LOCAL_MUSIC)) {
                cloud_dir = AppPathUtils.getCloudDir(WAApplication.instance);
            }
            if (cloud_dir != null) {
                song = PlaybackService.toCloudItem(song.sourceType, cloud_dir, song);
            }
            if (WAApplication.instance.currentDevice != null) {
                cDeviceInfo = WAApplication.instance.currentDevice;
            } else {
                cDeviceInfo = null;
            }
            // Appending is allowed only when a device is selected and its play URI contains one of
            // the two song-list markers. This is the same test refreshOption5 uses. On failure the
            // popup stays open.
            if (cDeviceInfo == null || !(cDeviceInfo.playStatus.getUri().contains("SONGLIST-NETWORK") || cDeviceInfo.playStatus.getUri().contains("SONGLIST-LOCAL"))) {
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_unable_append));
                return;
            }
            AlbumInfo current = WAApplication.instance.currentDevice.playStatus.getCurrentSong();
            // When title, album and artist all equal the song now playing, the code stops with a
            // message. It returns before the progress dialog opens and without dismissing the
            // popup.
            if (current.title.equals(song.title) && current.album.equals(song.album) && current.artist.equals(song.artist)) {
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.txt_msg_play_current));
                return;
            }
            // Every browse and add callback below hides this dialog again.
            WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
            // The song may have been replaced by its cloud form above, so a final copy is captured
            // for the anonymous callbacks.
            final AlbumInfo finalSong = song;
            PlaybackService.browseQueue(new DeviceChannel.PlaybackListener() {
                @Override
                public void onSuccess(org.teleal.cling.support.c.a.b.b.SpeakerQueue playlist) {
                    int i;
                    if (BaseSongOptionsFragment.this.queueSongs != null) {
                        BaseSongOptionsFragment.this.queueSongs.clear();
                    }
                    for (i = 0; i < playlist.tracks.size(); i++) {
                        AlbumInfo current = playlist.tracks.get(i);
                        // A track with both creator and artist empty gets "<unknown>" in both
                        // fields. The artist and creator comparison below then runs on non-empty
                        // values.
                        if (TextUtils.isEmpty(current.creator) && TextUtils.isEmpty(current.artist)) {
                            current.creator = "<unknown>";
                            current.artist = "<unknown>";
                        }
                        BaseSongOptionsFragment.this.queueSongs.add(current);
                    }
                    if (BaseSongOptionsFragment.this.queueSongs != null) {
                        boolean bExist = false;
                        // i counts queue entries from 1 and stops at the first match. Example: for
                        // a queue of A, B, C where B matches on title, album and either artist or
                        // creator, the loop ends with i = 2.
                        i = 1;
                        for (AlbumInfo queued : BaseSongOptionsFragment.this.queueSongs) {
                            if (queued.title.equals(finalSong.title) && queued.album.equals(finalSong.album) && (queued.artist.equals(finalSong.artist) || queued.creator.equals(finalSong.creator))) {
                                bExist = true;
                                break;
                            }
                            i++;
                        }
                        // No matching entry was found, so the song is appended straight away and
                        // the method returns. In that case i is just the queue length plus one and
                        // is not used.
                        if (!bExist) {
                            // Header used by addToQueue. Both branches fill it with the same
                            // listName, quality and empty source fields.
                            org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                            item.listName = "CurrentQueue";
                            item.sourceName = "";
                            item.searchUrl = "";
                            item.isRadio = false;
                            item.quality = "2";
                            PlaybackService.addToQueue(item, finalSong, 1, new DlnaCallback() {
                                @Override
                                public void onSuccess(Map map) {
                                    WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                                    WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.txt_msg_append_success));
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                                    WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.txt_msg_append_failed));
                                }
                            });
                            return;
                        }
                        // A matching entry exists at 1-based position i. The device is first told
                        // to play that entry, passing i for both arguments, and the song is
                        // appended only if that request succeeds.
                        PlaybackService.playQueueItem(i, i, new DlnaCallback() {
                            @Override
                            public void onSuccess(Map map) {
                                org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                                item.listName = "CurrentQueue";
                                item.sourceName = "";
                                item.searchUrl = "";
                                item.isRadio = false;
                                item.quality = "2";
                                PlaybackService.addToQueue(item, finalSong, 1, new DlnaCallback() {
                                    @Override
                                    public void onSuccess(Map map) {
                                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.txt_msg_append_success));
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.txt_msg_append_failed));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // Failure UI is posted to optionsHandler so that it runs on the thread
                                // that constructed the fragment, not on the callback's thread.
                                BaseSongOptionsFragment.this.optionsHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.txt_msg_append_failed));
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // UI work is posted to optionsHandler here, as in the other failure path. The
                    // success paths above call the dialog and toast directly.
                    BaseSongOptionsFragment.this.optionsHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                            WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, BaseSongOptionsFragment.this.getString(R.string.txt_msg_append_failed));
                        }
                    });
                }
            });
            // Runs as soon as browseQueue is started, before any callback arrives, so the popup is
            // gone while the queue requests are still running.
            this.optionsPopup.dismiss();
        }
    }

    /**
     * Handles id 6 in mode 0 by choosing one of three routes. A song whose sourceType is "Tidal"
     * opens ArtistDetailFragment. A song with a non-zero artistId opens TtpodSingerSongsFragment
     * directly. Any other song triggers a name search whose first suitable hit opens that same
     * fragment.
     */
    private void showArtist() {
        if (isActive()) {
            final AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
            if (song.sourceType.equals("Tidal")) {
                ArtistDetailFragment fragment = new ArtistDetailFragment();
                TidalCategory category = new TidalCategory();
                category.name = song.artist;
                // The numeric artistId becomes the category path by string concatenation.
                category.path = "" + song.artistId;
                fragment.setArtist(category, "artists");
                FragmentUtils.showFragment(getActivity(), R.id.vfrag, fragment, true);
                FragmentUtils.hideFragment(getActivity(), this);
                this.optionsPopup.dismiss();
            } else if (song.artistId != 0) {
                InfoBean bean = new InfoBean();
                bean.id = song.artistId;
                bean.name = song.artist;
                bean.imageUrl = song.albumArtUri;
                TtpodSingerSongsFragment singerFragment = new TtpodSingerSongsFragment();
                singerFragment.setSinger(bean);
                FragmentUtils.showFragment(getActivity(), R.id.vfrag, singerFragment, true);
                FragmentUtils.hideFragment(getActivity(), this);
                this.optionsPopup.dismiss();
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
                // Searches for the artist name, asking for page 1 with up to 50 results. The
                // matching logic lives in the overload that also takes a total; the
                // single-argument overload below is empty.
                SearchApi.searchArtists(song.artist, 1, 50, new SearchApi.SongSearchCallback() {
                    @Override
                    public void onSuccess(List<AlbumInfo> songs) {
                    }

                    @Override
                    public void onSuccess(List<AlbumInfo> songs, int total) {
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                        String strErr = WAApplication.instance.getResources().getString(R.string.error_no_singers);
                        if (songs != null) {
                            // Matching is a case-insensitive containment test on trimmed names.
                            // Example: a song artist of " abc " becomes "ABC", and a result whose
                            // artist is "ABC Band" becomes "ABC BAND", which contains "ABC". That
                            // result is taken if its artistId is above 0.
                            String strTitle = song.artist.trim().toUpperCase();
                            for (int i = 0; i < songs.size(); i++) {
                                AlbumInfo tmp = songs.get(i);
                                String str = tmp.artist;
                                if (str != null) {
                                    str = str.trim().toUpperCase();
                                }
                                if (str != null && str.contains(strTitle) && tmp.artistId > 0) {
                                    InfoBean bean = new InfoBean();
                                    bean.id = tmp.artistId;
                                    bean.name = tmp.artist;
                                    bean.imageUrl = tmp.albumArtUri;
                                    TtpodSingerSongsFragment fragment = new TtpodSingerSongsFragment();
                                    fragment.setSinger(bean);
                                    FragmentUtils.showFragment(BaseSongOptionsFragment.this.getActivity(), R.id.vfrag, fragment, true);
                                    FragmentUtils.hideFragment(BaseSongOptionsFragment.this.getActivity(), BaseSongOptionsFragment.this);
                                    BaseSongOptionsFragment.this.optionsPopup.dismiss();
                                    return;
                                }
                            }
                            // When no result matches, only a message is shown and the popup stays
                            // open. A failed request below dismisses it instead.
                            WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, strErr);
                            return;
                        }
                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, strErr);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, WAApplication.instance.getResources().getString(R.string.error_no_singers));
                        BaseSongOptionsFragment.this.optionsPopup.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Handles id 7 in mode 0. A song whose sourceType is "Tidal" opens TidalDetailFragment. A song
     * with an albumId above 0 opens AlbumListFragment from an album URL. Any other song triggers
     * an album-title search.
     */
    private void showAlbum() {
        if (isActive()) {
            final AlbumInfo song = this.optionsPopup.songs.get(this.optionsPopup.selectedPosition);
            if (song.sourceType.equals("Tidal")) {
                TidalDetailFragment detailFragment = new TidalDetailFragment();
                detailFragment.setData(MusicItem.fromAlbumInfo(song), "albums", false, true);
                FragmentUtils.showFragment(getActivity(), R.id.vfrag, detailFragment, true);
                FragmentUtils.hideFragment(getActivity(), this);
                this.optionsPopup.dismiss();
            } else if (song.albumId > 0) {
                AlbumListFragment albumListFragment = new AlbumListFragment();
                // The album id is placed in the request URL by string formatting. The same format
                // is used for a search hit below.
                albumListFragment.setSourceItem(song, true, String.format("http://api.dongting.com/song/album/%s", "" + song.albumId));
                FragmentUtils.showFragment(getActivity(), R.id.vfrag, albumListFragment, true);
                FragmentUtils.hideFragment(getActivity(), this);
                this.optionsPopup.dismiss();
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.pleasewait));
                // Searches by album title, asking for page 1 with up to 50 results. Unlike the
                // artist search, the matching logic here lives in the single-argument overload;
                // the overload with a total only hides the progress dialog.
                SearchApi.searchAlbums(song.album, 1, 50, new SearchApi.SongSearchCallback() {
                    @Override
                    public void onSuccess(List<AlbumInfo> songs, int total) {
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                    }

                    @Override
                    public void onSuccess(List<AlbumInfo> songs) {
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                        String strErr = WAApplication.instance.getResources().getString(R.string.error_no_albums);
                        if (songs != null) {
                            // The hits are matched on the artist, not on the album name. The first
                            // hit whose trimmed, upper-cased artist contains the song's trimmed,
                            // upper-cased artist is opened.
                            String strTitle = song.artist.trim().toUpperCase();
                            for (int i = 0; i < songs.size(); i++) {
                                AlbumInfo tmp = songs.get(i);
                                String str = tmp.artist;
                                if (str != null) {
                                    str = str.trim().toUpperCase();
                                }
                                if (str != null && str.contains(strTitle)) {
                                    AlbumListFragment albumListFragment = new AlbumListFragment();
                                    // The hit takes the cover art of the song the user chose
                                    // before it is passed on.
                                    tmp.albumArtUri = song.albumArtUri;
                                    albumListFragment.setSourceItem(tmp, true, String.format("http://api.dongting.com/song/album/%s", "" + tmp.albumId));
                                    FragmentUtils.showFragment(BaseSongOptionsFragment.this.getActivity(), R.id.vfrag, albumListFragment, true);
                                    FragmentUtils.hideFragment(BaseSongOptionsFragment.this.getActivity(), BaseSongOptionsFragment.this);
                                    BaseSongOptionsFragment.this.optionsPopup.dismiss();
                                    return;
                                }
                            }
                            // When no hit matches, a message is shown and the popup is dismissed,
                            // unlike the no-match case in showArtist.
                            WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, strErr);
                            BaseSongOptionsFragment.this.optionsPopup.dismiss();
                            return;
                        }
                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, strErr);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        WAApplication.instance.showProgressDialog(BaseSongOptionsFragment.this.getActivity(), false, null);
                        WAApplication.instance.showToast(BaseSongOptionsFragment.this.getActivity(), true, WAApplication.instance.getResources().getString(R.string.error_no_albums));
                        BaseSongOptionsFragment.this.optionsPopup.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Sets only the checked flag of the row at position 0; its enabled flag is not touched. Every
     * setOptionN method indexes by position, so the row must exist or get throws.
     */
    public void setOption0Enabled(boolean enabled) {
        if (isActive()) {
            if (true == enabled) {
                this.songOptions.get(0).checked = true;
            } else {
                this.songOptions.get(0).checked = false;
            }
        }
    }

    /**
     * Sets the checked flag of the row at position 3.
     */
    public void setOption3Enabled(boolean enabled) {
        if (isActive()) {
            if (enabled) {
                this.songOptions.get(3).checked = true;
            } else {
                this.songOptions.get(3).checked = false;
            }
        }
    }

    /**
     * Recomputes row 3's checked flag. It is false when AppConfig.hideFavorites is set, or when
     * the song at the popup's selected position is already a favorite, and true otherwise.
     * Example: with hideFavorites off and a song not yet saved, the row becomes checked. Both
     * optionsPopup songs and favoriteManager must already exist.
     */
    public void refreshOption3() {
        if (isActive()) {
            boolean hideFavorite;
            if (AppConfig.hideFavorites) {
                hideFavorite = true;
            } else {
                hideFavorite = false;
            }
            if (true == hideFavorite) {
                this.songOptions.get(3).checked = false;
            } else if (true == this.favoriteManager.isFavorite(this.optionsPopup.songs.get(this.optionsPopup.selectedPosition))) {
                this.songOptions.get(3).checked = false;
            } else {
                this.songOptions.get(3).checked = true;
            }
        }
    }

    /**
     * The effective value is false whenever limitArtistAlbum is set and restricted is false;
     * otherwise it is the argument. Example: limitArtistAlbum true, restricted false and enabled
     * true gives an unchecked row. setOption7Enabled applies the same rule to row 7.
     */
    public void setOption6Enabled(boolean enabled) {
        if (isActive()) {
            if (true == (AppConfig.limitArtistAlbum && !this.restricted ? false : enabled)) {
                this.songOptions.get(6).checked = true;
            } else {
                this.songOptions.get(6).checked = false;
            }
        }
    }

    public void setOption7Enabled(boolean enabled) {
        if (isActive()) {
            if (true == (AppConfig.limitArtistAlbum && !this.restricted ? false : enabled)) {
                this.songOptions.get(7).checked = true;
            } else {
                this.songOptions.get(7).checked = false;
            }
        }
    }

    /**
     * Sets the checked flag of row 4 to the argument, with no config check.
     */
    public void setOption4Enabled(boolean enabled) {
        if (isActive()) {
            this.songOptions.get(4).checked = enabled;
        }
    }

    /**
     * Sets row 5's enabled flag, not its checked flag, using the same device test as
     * appendToQueue. Example: a current device whose play URI contains "SONGLIST-LOCAL" enables
     * the row; no current device disables it. appendToQueue refuses to run while the flag is
     * false.
     */
    public void refreshOption5() {
        if (isActive()) {
            DeviceInfo cDeviceInfo;
            if (WAApplication.instance.currentDevice != null) {
                cDeviceInfo = WAApplication.instance.currentDevice;
            } else {
                cDeviceInfo = null;
            }
            if (cDeviceInfo == null || !(cDeviceInfo.playStatus.getUri().contains("SONGLIST-NETWORK") || cDeviceInfo.playStatus.getUri().contains("SONGLIST-LOCAL"))) {
                this.songOptions.get(5).enabled = false;
            } else {
                this.songOptions.get(5).enabled = true;
            }
        }
    }

    /**
     * Changes only row 5's checked flag, which is independent of the enabled flag that
     * refreshOption5 sets and appendToQueue reads.
     */
    public void setOption5Enabled(boolean enabled) {
        if (isActive()) {
            if (enabled) {
                this.songOptions.get(5).checked = true;
            } else {
                this.songOptions.get(5).checked = false;
            }
        }
    }

    /**
     * Sets the checked flag of row 9 directly.
     */
    public void setOption9Enabled(boolean enabled) {
        if (isActive()) {
            this.songOptions.get(9).checked = enabled;
        }
    }

    /**
     * Sets the checked flag of row 8 directly.
     */
    public void setOption8Enabled(boolean enabled) {
        if (isActive()) {
            this.songOptions.get(8).checked = enabled;
        }
    }

    /**
     * The numbered hooks from here to the last one are what NamedOptionListener calls for ids 0 to
     * 14 in mode 1. Each is empty until a subclass overrides it.
     */
    public void onNapsterOption1() {
    }

    public void onNapsterOption0() {
    }

    public void onNapsterOption4() {
    }

    public void onNapsterOption5() {
    }

    public void onNapsterOption2() {
    }

    public void onNapsterOption3() {
    }

    public void onNapsterOption6() {
    }

    public void onNapsterOption7() {
    }

    public void onNapsterOption9() {
    }

    public void onNapsterOption10() {
    }

    public void onNapsterOption8() {
    }

    public void onNapsterOption11() {
    }

    public void onNapsterOption12() {
    }

    public void onNapsterOption13() {
    }

    public void onNapsterOption14() {
    }

    /**
     * Generic form of the per-row setters. index is a list position, and a value outside
     * songOptions makes get throw. Nothing happens while isActive is false.
     */
    public void setOptionEnabled(int index, boolean enabled) {
        if (isActive()) {
            this.songOptions.get(index).enabled = enabled;
        }
    }

    /**
     * Same addressing and bounds rules as setOptionEnabled, but it changes the checked flag.
     */
    public void setOptionChecked(int index, boolean checked) {
        if (isActive()) {
            this.songOptions.get(index).checked = checked;
        }
    }

    /**
     * Applies the same checked value to each listed position. An empty argument list changes
     * nothing, and a repeated index simply sets its row twice.
     */
    public void setOptionsChecked(boolean checked, int... indexes) {
        if (isActive()) {
            for (int i = 0; i < indexes.length; i++) {
                this.songOptions.get(indexes[i]).checked = checked;
            }
        }
    }
}
