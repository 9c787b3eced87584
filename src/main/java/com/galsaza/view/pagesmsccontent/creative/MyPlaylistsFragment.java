/*
 * Shows the user's playlists in a list that switches between a browse view and an edit view. Two
 * stores back it: playlistManager keeps playlist names and playlistSongStore keeps tracks filed
 * under those names. In browse mode a tap opens a queue detail page, while in add mode a tap files
 * the pending album into the tapped playlist and returns. The top button toggles edit mode by
 * swapping the list adapter, and edit-adapter callbacks plus the back button create, rename or
 * delete playlists in both stores. Observer events of the music-bars type rebuild whichever
 * adapter fits the current mode, posted through the fragment's Handler.
 */
package com.galsaza.view.pagesmsccontent.creative;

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
import com.galsaza.api.PlaylistDao;
import com.galsaza.api.MusicFolderDao;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.MusicCategoryAdapter;
import com.galsaza.adapter.MusicMenuEditAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MusicCategory;
import com.galsaza.model.MusicFolder;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.HiddenSsidDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class MyPlaylistsFragment extends MyMusicBaseFragment {
    /**
     * Store of playlist names, used to list, check, add, rename and remove playlists.
     */
    MusicFolderDao playlistManager;
    /**
     * Track store keyed by playlist name; its rename must follow playlistManager's rename so that
     * tracks stay attached to the playlist.
     */
    PlaylistDao playlistSongStore;
    View rootView;
    ListView playlistList;
    TextView titleView;
    TextView playlistLabel;
    View headerView;
    Button backButton;
    Button moreButton;
    RelativeLayout emptyLayout;
    ImageView emptyImage;
    TextView emptyText;
    TextView emptyTipText;
    Drawable emptyDrawable;
    /**
     * Holds the edit adapter's rows and is replaced by each createPlaylistAdapter call; the
     * new-playlist dialog runs only in edit mode, after this list has been built.
     */
    List<MusicFolder> playlistItems = null; // this list will be modified by
    // adapter
    HiddenSsidDialog inputDialog;
    String currentTitle = "";
    final boolean defaultEditMode = false;
    /**
     * False means the browse adapter (MusicCategoryAdapter) is installed and true means the edit
     * adapter (MusicMenuEditAdapter); the item-click handling depends on this pairing.
     */
    boolean editMode = defaultEditMode;
    /**
     * When true, a list tap adds pendingPlaylist to the tapped playlist instead of opening it.
     */
    private boolean addMode = false;
    private AlbumInfo pendingPlaylist;
    private Resources resources = null;
    /**
     * Used by update() to post list rebuilds instead of swapping the adapter inside the observer
     * callback.
     */
    private Handler handler = new Handler();

    public MyPlaylistsFragment() {
    }

    /**
     * Read only when a list item is tapped, so no view needs refreshing after it changes.
     */
    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
    }

    /**
     * initViews overwrites this with the localized title, so a value set before the view is built
     * does not last.
     */
    public void setCurrentTitle(String titleString) {
        currentTitle = titleString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both stores are created here, before onCreateView builds the first adapter from them.
        playlistManager = new MusicFolderDao();
        playlistSongStore = new PlaylistDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initViews finds the views and installs the first adapter,
        // setListeners needs those views, and setupViews then styles the empty state.
        rootView = inflater.inflate(R.layout.frag_menu_mymusic, null);
        initViews();
        setListeners();
        setupViews();
        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        playlistList = (ListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        playlistLabel = (TextView) rootView.findViewById(R.id.tv_playlist_label);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyImage = (ImageView) rootView.findViewById(R.id.img_empty);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyTipText = (TextView) rootView.findViewById(R.id.emtpy_textview_tip2);
        emptyDrawable = StringResources.getDrawable(WAApplication.instance, 0, "sourcemanage_mymusic_008_an");
        emptyText.setText(StringResources.getString("playview_No_playlist_info_available"));
        emptyText.setTextColor(ThemeColors.pressedText);
        playlistLabel.setText(StringResources.getString("content_No_Playlist"));
        // The hint text wraps each match of the localized Edit label in a font tag in the accent
        // colour, so "Tap Edit to add lists" becomes "Tap <font color='…'>Edit</font> to add
        // lists" before Html.fromHtml renders it.
        String tipStr = HtmlTextHelper.getMyMusicEditHint();
        String tempStr = "";
        if (!StringUtils.isEmpty(tipStr)) {
            String strEdit = StringResources.getString("content_Edit");
            String hexValue = HtmlTextHelper.formatNumberText(ThemeColors.accentPrimary);
            String replace = "<font color='" + hexValue + "'>" + strEdit + "</font>";
            // replaceAll treats the localized label as a regular expression pattern, not as
            // literal text.
            tempStr = tipStr.replaceAll(StringResources.getString("content_Edit"), replace);
        }
        emptyTipText.setText(Html.fromHtml(tempStr, HtmlTextHelper.getImageGetter(getActivity()), null));
        titleView.setSingleLine(false);
        currentTitle = StringResources.getString("content_My_Playlists");
        titleView.setText(currentTitle.toUpperCase());
        inputDialog = new HiddenSsidDialog(getActivity());
        // enter the view with default mode
        editMode = defaultEditMode;
        backButton.setBackgroundResource(0);
        moreButton.setText(R.string.my_music_edit);
        initPageView(rootView);
        moreButton.setBackground(null);
        moreButton.setTextColor(ThemeColors.accentPrimary);
        // Building the browse adapter also shows or hides the empty layout.
        refreshSongList();
    }

    @Override
    public void setListeners() {
        setupListView(playlistList);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch tests the mode being left, because editMode is only flipped after it
                // runs. Leaving edit mode reinstalls the browse adapter and restores the back
                // icon; entering it builds the edit adapter and turns the back button into an add
                // button.
                if (editMode) {
                    refreshSongList();
                    backButton.setBackgroundResource(0);
                    int defaultText = R.string.my_music_edit;
                    moreButton.setText(defaultText);
                    backButton.setBackgroundResource(R.drawable.select_icon_menu_back);
                } else {
                    refreshPlaylistList();
                    backButton.setBackgroundResource(R.drawable.select_icon_mymusic_edit_add);
                    int defaultText = R.string.my_music_done;
                    moreButton.setText(defaultText);
                }
                editMode = !editMode;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the back button creates a playlist instead of navigating away.
                if (editMode) {
                    inputDialog.setTitle(StringResources.getString("mymusic_New_List"));
                    inputDialog.setMessage(StringResources.getString("mymusic_Change_list_name"));
                    inputDialog.setInput("");
                    inputDialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {
                        @Override
                        public void onSubmit(Dialog dialog, String content) {
                            // Only a non-empty name that is not already stored is accepted.
                            // Rejected input, including an empty name, keeps the dialog open and
                            // shows the already-exists toast.
                            if (content.length() > 0 && !playlistManager.folderExists(content)) {
                                playlistManager.addFolder(content);
                                // The new row starts with count 0 and goes into the list shared
                                // with the edit adapter, which is always the installed adapter in
                                // edit mode, so the cast on the next line holds.
                                playlistItems.add(new MusicFolder(content, 0));
                                ((MusicMenuEditAdapter) playlistList.getAdapter()).notifyDataSetChanged();
                                dialog.dismiss();
                                setEmptyVisible(playlistItems.size() <= 0);
                            } else {
                                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("preset_This_playlist_already_exists"));
                            }
                        }
                    });
                    inputDialog.show();
                } else {
                    // Observers of the device store are notified before this page is popped.
                    CurrentDeviceStore.getInstance().notifyChanged();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        playlistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The name comes from whichever adapter is installed and stays null for any other
                // adapter type.
                String folderName = null;
                ListAdapter adapter = playlistList.getAdapter();
                if (adapter instanceof MusicCategoryAdapter) {
                    folderName = ((MusicCategoryAdapter) adapter).getCategories().get(position).name;
                } else if (adapter instanceof MusicMenuEditAdapter) {
                    folderName = ((MusicMenuEditAdapter) adapter).getPlaylists().get(position).name;
                }
                // Add mode overrides both other modes; with no pending album, a tap does nothing.
                if (addMode) {
                    if (pendingPlaylist != null) {
                        // A duplicate is not inserted, but the page still pops back; only a
                        // successful insert notifies the device store.
                        if (!playlistSongStore.existsInFolder(pendingPlaylist, folderName)) {
                            playlistSongStore.insertTrackRow(pendingPlaylist, folderName);
                            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("mymusic_Added_successfully"));
                            CurrentDeviceStore.getInstance().notifyChanged();
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_This_song_already_exists"));
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                } else if (!editMode) // show the playlist now
                {
                    // In edit mode no branch matches, so a tap opens nothing and row actions are
                    // left to the edit adapter.
                    if (folderName == null) {
                        return;
                    }
                    if (folderName == null) {
                        return;
                    }
                    QueueDetailFragment detailpage = new QueueDetailFragment();
                    if (detailpage == null || getActivity() == null) {
                        return;
                    }
                    // The playlist name serves both as the queue key and as the page title.
                    detailpage.setQueueName(folderName);
                    detailpage.setDetailTitle(folderName);
                    detailpage.setQueueName(folderName);
                    // The detail page is placed in the shared vfrag container.
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailpage, true);
                }
            }
        });
    }

    @Override
    public void setupViews() {
        updateEmptyView();
    }

    /**
     * The empty image is set only when the skin lookup found a drawable; the empty layout gets a
     * transparent background.
     */
    private void updateEmptyView() {
        if (emptyDrawable != null) {
            emptyImage.setImageDrawable(emptyDrawable);
        }
        rootView.findViewById(R.id.emtpy_layout).setBackgroundColor(resources.getColor(R.color.transparent));
        playlistLabel.setTextColor(ThemeColors.pressedText);
    }

    /**
     * Builds one browse row per stored playlist with its track count and shows or hides the empty
     * layout as a side effect. For example, playlists "Road" (3 tracks) and "Gym" (0 tracks) give
     * two rows showing 3 and 0 and hide the empty layout; no playlists shows it.
     */
    private MusicCategoryAdapter createSongAdapter() {
        List<MusicCategory> categories = new ArrayList<MusicCategory>();
        List<String> folderList = playlistManager.listFolders();
        for (int i = 0; i < folderList.size(); i++) {
            MusicCategory category = new MusicCategory(
                    folderList.get(i),
                    R.drawable.icon_mymusic_define_song);
            // Each row costs one count query against the track store.
            int count = playlistSongStore.countTracksInFolder(folderList.get(i));
            category.setCount(count);
            categories.add(category);
        }
        setEmptyVisible(categories.size() <= 0);
        return new MusicCategoryAdapter(getActivity(), categories);
    }

    private MusicMenuEditAdapter createPlaylistAdapter()
    {
        // The field is replaced with a list that the adapter shares, so rows added by the
        // new-playlist dialog appear after notifyDataSetChanged.
        playlistItems = new ArrayList<MusicFolder>();
        List<String> folderList = playlistManager.listFolders();
        for (String folderName : folderList) {
            playlistItems.add(
                    new MusicFolder(folderName,
                            playlistSongStore.countTracksInFolder(folderName)));
        }
        final MusicMenuEditAdapter adapter = new MusicMenuEditAdapter(
                getActivity(), playlistItems, playlistList);
        adapter.setOnItemActionListener(new MusicMenuEditAdapter.OnItemActionListener() {
            @Override
            public void onItemDelete(int position, List<MusicFolder> savedItems) {
                // The row leaves the list and the screen first, then the playlist's album info and
                // its name are removed from playlistManager.
                MusicFolder folder = savedItems.get(position);
                savedItems.remove(position);
                adapter.notifyDataSetChanged();
                playlistManager.removeAlbumInfo(folder.name);
                playlistManager.removeFolder(folder.name);
                setEmptyVisible(savedItems.size() <= 0);

            }

            @Override
            public void onItemEdit(int position, final List<MusicFolder> savedItems) {
                // The row object is kept so that a successful rename can update it in place
                // without rebuilding the adapter.
                final MusicFolder folder = savedItems.get(position);
                final String folderName = savedItems.get(position).name;
                inputDialog.setTitle(StringResources.getString("mymusic_Change_list_name"));
                // The message is set only for an empty name; otherwise the dialog keeps whatever
                // message it showed last.
                if (folderName.length() > 0) {
                    inputDialog.setInput(folderName);
                } else {
                    inputDialog.setMessage(StringResources.getString("mymusic_Change_list_name"));
                }

                inputDialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {
                    @Override
                    public void onSubmit(Dialog dialog, String newFolderName) {
                        // A rename needs a non-empty name that is not already stored, so renaming
                        // to the same name is rejected. Rejected input closes the dialog silently
                        // and leaves both stores unchanged.
                        if (newFolderName.length() > 0 && !playlistManager.folderExists(newFolderName)) {
                            playlistManager.renameFolder(folderName, newFolderName);
                            playlistSongStore.renameFolder(folderName, newFolderName);
                            folder.name = newFolderName;
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            setEmptyVisible(savedItems.size() <= 0);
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
     * True shows the empty layout; false uses GONE so the layout takes no space.
     */
    public void setEmptyVisible(boolean visibility) {
        if (visibility) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_LOC_MUSIC_BARS) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (editMode) {
                                refreshPlaylistList();
                            } else {
                                refreshSongList();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Swaps in a fresh browse adapter read from the current store contents.
     */
    private void refreshSongList() {
        playlistList.setAdapter(createSongAdapter());
    }

    /**
     * Swaps in a fresh edit adapter and replaces playlistItems with its new list.
     */
    private void refreshPlaylistList() {
        playlistList.setAdapter(createPlaylistAdapter());
    }

    /**
     * The album that add-mode taps insert into the tapped playlist; while it is null, add-mode
     * taps do nothing.
     */
    public void setPendingPlaylist(AlbumInfo album) {
        pendingPlaylist = album;
    }
}
