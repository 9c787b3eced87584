/*
 * Shows the user's playlists and lets them open, create, rename or delete one, or add a song to
 * one. The list uses two adapters: a browse MusicCategoryAdapter built from playlistStore names
 * with track counts from songStore, and an edit MusicMenuEditAdapter backed by the playlists
 * field. The edit button swaps between them and flips editMode, and while editMode is set the back
 * button creates a playlist instead of leaving. When setAddMode(true) and setCurrentSong are
 * called before the user taps, a tap adds that song to the chosen playlist and pops the screen.
 * Each adapter is rebuilt from the stores every time it is installed.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.MusicCategoryAdapter;
import com.galsaza.adapter.MusicMenuEditAdapter;
import com.galsaza.api.MusicFolderDao;
import com.galsaza.api.PlaylistDao;
import com.galsaza.app.WAApplication;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.model.MusicCategory;
import com.galsaza.model.MusicFolder;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.HiddenSsidDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class PlaylistFragment extends MyMusicBaseFragment {
    private Resources resources = null;
    Button backButton;
    Button editButton;
    TextView titleView;
    RelativeLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyText;
    TextView emptyTipText;
    TextView playlistLabel;
    ListView playlistView;
    ConfirmDialog progressDialog;
    String titleText = "";
    /**
     * Holds playlist names; each name is also the key songStore uses for that playlist's tracks,
     * which is why renames go to both stores.
     */
    MusicFolderDao playlistStore;
    PlaylistDao songStore;
    View rootView;
    View headerView;
    /**
     * Backing list of the edit adapter, replaced each time createPlaylistAdapter runs; null until
     * edit mode is first entered, which is the only state in which the create-playlist dialog adds
     * to it.
     */
    List<MusicFolder> playlists = null;
    Drawable emptyDrawable;
    HiddenSsidDialog inputDialog;
    /**
     * When true, a row tap adds currentSong to that playlist instead of opening it.
     */
    private boolean addMode = false;
	private com.galsaza.model.AlbumInfo currentSong; 
    final boolean selectable = false;
    /**
     * True while the edit adapter is installed; starts false to match the browse adapter set in
     * initViews.
     */
    boolean editMode = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; update posts its list
     * rebuilds to it.
     */
    private Handler handler = new Handler();

    public PlaylistFragment() {
    }

    public void setAddMode(boolean flag) {
        addMode = flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both stores must exist before onCreateView, because initViews already builds the browse
        // adapter from them.
        super.onCreate(savedInstanceState);
        playlistStore = new MusicFolderDao();
        songStore = new PlaylistDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_menu_mymusic, null);
        // Order matters: setListeners and initData use the views found in initViews.
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        playlistView = (ListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        editButton = (Button) rootView.findViewById(R.id.vmore);
        editButton.setVisibility(View.VISIBLE);
        playlistLabel = (TextView) rootView.findViewById(R.id.tv_playlist_label);
        // The empty layout is looked up before refreshSongAdapter at the end of this method, which
        // sets its visibility.
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyImage = (ImageView) rootView.findViewById(R.id.img_empty);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyTipText = (TextView) rootView.findViewById(R.id.emtpy_textview_tip2);

        emptyDrawable = StringResources.getDrawable(WAApplication.instance, 0, "sourcemanage_mymusic_008_an");
        emptyText.setText(StringResources.getString("mymusic_You_didn_t_create_playlist_yet"));
        emptyText.setTextColor(ThemeColors.pressedText);

        String tipMsg = HtmlTextHelper.getMyMusicEditHint();
        String edited = "";
        if (!StringUtils.isEmpty(tipMsg)) {
            String theme = "";
            // The muted theme wins when both flags are set; the chosen color then marks the
            // localized Edit word in the hint.
            if (AppFlags.mutedTheme) {
                theme = HtmlTextHelper.formatNumberText(ThemeColors.mutedAccent);
            } else if (AppFlags.activeTheme) {
                theme = HtmlTextHelper.formatNumberText(ThemeColors.activeAccent);
            } else {
                theme = HtmlTextHelper.formatNumberText(ThemeColors.accentPrimary);
            }
            // Highlight the "Edit" word inside the hint text
            edited = tipMsg.replaceAll(StringResources.getString("mymusic_Edit"), "<font color='" + theme + "'>" + StringResources.getString("mymusic_Edit") + "</font>");
        }
        // With an empty hint, edited stays empty and the tip view shows nothing. replaceAll treats
        // the localized Edit string as a regular expression and wraps every occurrence.
        emptyTipText.setText(Html.fromHtml(edited, HtmlTextHelper.getImageGetter(getActivity()), null));

        titleView.setSingleLine(false);
        titleText = StringResources.getString("mymusic_My_Playlists");
        titleView.setText(titleText.toUpperCase());
        inputDialog = new HiddenSsidDialog(getActivity());
        // progressDialog is created only for the active theme and stays null otherwise.
        if (AppFlags.activeTheme) {
            progressDialog = new ConfirmDialog(getActivity());
        }
        editMode = false;
        backButton.setBackgroundResource(0);
        editButton.setText(StringResources.getString("mymusic_Edit"));
        initPageView(rootView);
        editButton.setBackground(null);
        refreshSongAdapter();
    }

    @Override
    public void setListeners() {
        setupListView(playlistView);
        // Each press swaps adapter and back icon using the old editMode value, then flips it at
        // the end. Leaving edit mode rebuilds the browse list from the stores, so new names and
        // counts show; entering it builds a fresh playlists list.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    refreshSongAdapter();
                    backButton.setBackgroundResource(0);
                    editButton.setText(StringResources.getString("mymusic_Edit"));
                    Drawable homeDrawable = StringResources.wrapDrawable(resources.getDrawable(R.drawable.select_icon_menu_back));
                    android.support.v4.graphics.drawable.DrawableCompat.setTintList(homeDrawable, StringResources.createTintColors(ThemeColors.lightIcon, ThemeColors.inactiveGray));
                    if (homeDrawable != null) {
                        backButton.setBackground(homeDrawable);
                    }
                } else {
                    showPlaylistEditAdapter();
                    Drawable homeDrawable = StringResources.wrapDrawable(resources.getDrawable(R.drawable.select_icon_mymusic_edit_add));
                    android.support.v4.graphics.drawable.DrawableCompat.setTintList(homeDrawable, StringResources.createTintColors(ThemeColors.lightIcon, ThemeColors.inactiveGray));
                    if (homeDrawable != null) {
                        backButton.setBackground(homeDrawable);
                    }
                    editButton.setText(StringResources.getString("mymusic_Done"));
                }
                editMode = !editMode;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the back button shows the add icon and opens the new-playlist
                // dialog; otherwise it leaves the screen.
                if (editMode) {
                    inputDialog.setTitle(resources.getString(R.string.mymusic_New_List));
                    inputDialog.setHint(resources.getString(R.string.my_music_mkdir_holder));
                    inputDialog.setInput("");
                    inputDialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {

                        @Override
                        public void onConfirm(Dialog dialog, String input) {
                            // Empty or already existing names show a toast and keep the dialog
                            // open. On success the name goes into the store and into playlists,
                            // which is non-null here because edit mode installs the edit adapter;
                            // the new entry starts with 0 tracks.
                            if (input.length() > 0 && !playlistStore.folderExists(input)) {
                                playlistStore.addFolder(input);
                                playlists.add(new MusicFolder(input, 0));
                                ((MusicMenuEditAdapter) playlistView.getAdapter()).notifyDataSetChanged();
                                dialog.dismiss();
                                setEmptyVisible(playlists.size() <= 0);
                            } else {
                                WAApplication.instance.showToast(getActivity(), true, getString(R.string.my_music_existsdir));
                            }
                        }
                    });
                    inputDialog.show();
                } else {
                    CurrentDeviceStore.getInstance().notifyBack();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row name comes from whichever adapter is installed, so taps work in both
                // modes; position indexes that adapter's list directly.
                ListAdapter adapter = playlistView.getAdapter();
                String name = null;
                if (adapter instanceof MusicCategoryAdapter) {
                    name = ((MusicCategoryAdapter) adapter).getCategories().get(position).name;
                } else if (adapter instanceof MusicMenuEditAdapter) {
                    name = ((MusicMenuEditAdapter) adapter).getPlaylists().get(position).name;
                }
                // In add mode a tap never opens the playlist. A null currentSong does nothing, and
                // a song already in the playlist only shows a toast; otherwise the song is
                // inserted. Both outcomes with a song pop the screen, and notifyBack is sent only
                // after an insert.
                if (addMode) {
                    if (currentSong != null) {
                        if (!songStore.existsInFolder(currentSong, name)) {
                            songStore.insertTrackRow(currentSong, name);
                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.mymusic_Added_successfully));
                            CurrentDeviceStore.getInstance().notifyBack();
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.my_music_existssong));
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                } else {
                    // Outside add mode, a row opens its QueueDetailFragment only when not editing;
                    // in edit mode this listener does nothing.
                    if (!editMode && name != null) {
                        if (name != null) {
                            QueueDetailFragment queue = new QueueDetailFragment();
                            if (queue != null && getActivity() != null) {
                                queue.setQueueName(name);
                                queue.setDetailTitle(name);
                                queue.setQueueName(name);
                                FragmentUtils.addFragment(getActivity(), R.id.vfrag, queue, true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        applyTheme();
    }

    /**
     * The empty-state icon is gray unless the accentEmptyIcon flag selects the primary accent.
     */
    private void applyTheme() {
        if (emptyDrawable != null) {
            int color = ThemeColors.inactiveGray;
            if (AppFlags.accentEmptyIcon) {
                color = ThemeColors.accentPrimary;
            }
            Drawable d = StringResources.tintDrawable(WAApplication.instance, emptyDrawable, color);
            if (d != null && emptyImage != null) {
                emptyImage.setImageDrawable(d);
            }
        }
        rootView.findViewById(R.id.emtpy_layout).setBackgroundColor(resources.getColor(R.color.transparent));
        playlistLabel.setTextColor(ThemeColors.pressedText);
    }

    /**
     * Builds browse rows from the stored names, each with its track count from songStore, e.g.
     * names [Road, Gym] with 3 and 0 tracks give two rows showing 3 and 0. Also shows the empty
     * layout when there are no names.
     */
    private MusicCategoryAdapter createSongAdapter() {
        List<MusicCategory> categories = new ArrayList<MusicCategory>();
        List<String> names = playlistStore.listFolders();
        for (int i = 0; names.size() > i; i++) {
            MusicCategory category = new MusicCategory(names.get(i), R.drawable.icon_mymusic_define_song);
            category.setCount(songStore.countTracksInFolder(names.get(i)));
            categories.add(category);
        }
        setEmptyVisible(categories.size() <= 0);
        return new MusicCategoryAdapter(getActivity(), categories);
    }

    /**
     * Replaces playlists with a fresh list, so the create dialog and the delete and rename
     * callbacks all act on the list this adapter shows.
     */
    private MusicMenuEditAdapter createPlaylistAdapter() {
        playlists = new ArrayList<MusicFolder>();
        List<String> playlistNames = playlistStore.listFolders();
        for (String name : playlistNames) {
            playlists.add(new MusicFolder(name, songStore.countTracksInFolder(name)));
        }
        final MusicMenuEditAdapter adapter = new MusicMenuEditAdapter(getActivity(), playlists, playlistView);
        adapter.setOnItemActionListener(new MusicMenuEditAdapter.OnItemActionListener() {
            @Override
            public void onItemDelete(int position, List<MusicFolder> items) {
                // The row is removed from the list and redrawn before the stores are updated;
                // removeAlbumInfo runs before removeFolder, both by name.
                MusicFolder item = items.get(position);
                items.remove(position);
                adapter.notifyDataSetChanged();
                playlistStore.removeAlbumInfo(item.name);
                playlistStore.removeFolder(item.name);
                setEmptyVisible(items.size() <= 0);
            }

            @Override
            public void onItemEdit(int position, List<MusicFolder> items) {
                // selectedFolder is changed in place on success, so the adapter shows the new name
                // without rebuilding the list.
                final MusicFolder selectedFolder = items.get(position);
                final String oldName = items.get(position).name;
                inputDialog.setTitle(StringResources.getString("mymusic_Change_list_name"));
                // An empty old name leaves the input untouched and shows the placeholder hint
                // instead.
                if (oldName.length() > 0) {
                    inputDialog.setInput(oldName);
                } else {
                    inputDialog.setHint(getString(R.string.my_music_mkdir_holder));
                }

                inputDialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {

                    @Override
                    public void onConfirm(Dialog dialog, String input) {
                        // A rename must be non-empty and unused; renaming to the same name counts
                        // as used, so it and any invalid name just close the dialog without a
                        // message. Both stores are renamed together so the tracks stay attached
                        // under the new name.
                        if (input.length() > 0 && !playlistStore.folderExists(input)) {
                            playlistStore.renameFolder(oldName, input);
                            songStore.renameFolder(oldName, input);
                            selectedFolder.name = input;
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            setEmptyVisible(items.size() <= 0);
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
                inputDialog.show();
            }
        });
        return adapter;
    }

    /**
     * Called after each change to the list size; true means the list is empty.
     */
    public void setEmptyVisible(boolean flag) {
        if (flag) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only TYPE_LOC_MUSIC_BARS triggers a rebuild. It is posted so the adapter swap happens on
        // the handler's thread. The rebuild installs the browse adapter only outside edit mode;
        // leaving edit mode rebuilds it anyway.
        if (data instanceof FragmentEvent) {
            FragmentEvent fEvent = (FragmentEvent) data;
            if ((FragmentEvent) data != null && ((FragmentEvent) data).getType() == FragmentEventType.TYPE_LOC_MUSIC_BARS) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!editMode) {
                                refreshSongAdapter();
                            }
                        }
                    });
                }
            }
        } else if (data instanceof SettingEvents.PlayerEvent) {
            // onContentChanged has an empty body in this class, so player events change nothing
            // here.
            onContentChanged();
        }
    }

    /**
     * Installs a new browse adapter, reloading names and counts from the stores and updating the
     * empty view.
     */
    private void refreshSongAdapter() {
        playlistView.setAdapter(createSongAdapter());
    }

    /**
     * Installs a new edit adapter and reassigns playlists; unlike the browse rebuild, it leaves
     * the empty view as it was.
     */
    private void showPlaylistEditAdapter() {
        playlistView.setAdapter(createPlaylistAdapter());
    }

    /**
     * Read only in add mode; leaving it null makes taps there do nothing.
     */
    public void setCurrentSong(com.galsaza.model.AlbumInfo song) {
        currentSong = song;
    }
}
