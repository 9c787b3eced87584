/*
 * Lets the user choose one of their Tidal playlists and add the album passed in the intent to it.
 * Each resume clears the cached lists, then fetches favorites and, from that callback, playlists;
 * the two results are merged, reduced to entries whose playlistType is USER, and shown in the
 * list. Tapping a row first calls fetchPlaylistTag for that playlist, and its success callback
 * then calls addToPlaylist with the album id. Either outcome hides the progress dialog, shows a
 * toast and finishes the activity. One Handler carries the UI-thread work and a 15-second fallback
 * that hides the progress dialog.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.PlaylistAdapter;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.api.tidal.TidalApi;
import com.wiimu.util.Logger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MusicFolder;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.PlaylistItem;
import com.galsaza.view.header.HeaderPageInitializer;
import com.galsaza.view.header.PageView;

import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加到播放列表
 */

public class TabTidalMgtActivity extends Activity implements PageView {
    RelativeLayout contentLayout;
    private Button backButton = null;
    private Button moreButton;
    private TextView titleView = null;
    private ListView listView = null;
    private TextView emptyView = null;
    List<MusicFolder> itemList = null;
    /**
     * Album read from the "ADD_TO_PLAYLIST" extra; addCallback sends its id as the item to add, so
     * the extra must be present before a row is tapped.
     */
    AlbumInfo itemToAdd = null;
    /**
     * Read once in initViews and never refreshed on resume; every request takes userId and
     * sessionId from it, so it must be non-null by the time onResume runs.
     */
    private ItemInfo account = null;
    private PlaylistAdapter adapter = null;
    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Results of the two list requests, kept in fields so whichever callback finishes the chain
     * can merge them.
     */
    private List<MusicItem> favorites = null;
    private List<MusicItem> playlists = null;
    private Resources resources = null;
    /**
     * Never reassigned in this class, so fetchPlaylistTag always receives 0.
     */
    private int pageIndex = 0;
    /**
     * Set on each tap before the add starts and read later by both add callbacks, so a second tap
     * before they finish changes the playlist and index they use.
     */
    private int selectedIndex = 0;
    private MusicItem selectedItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tabtidal_add2playlist);
        initViews();
        bindListeners();

        setupLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both lists are cleared so that returning to the screen refetches them rather than
        // merging stale data with new results.
        favorites = null;
        playlists = null;
        // The same type string is passed on by favoritesCallback to getPlaylists, so it drives
        // both requests.
        loadPlaylists("playlists");
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();
        contentLayout = (RelativeLayout) findViewById(R.id.vcontent);
        backButton = (Button) findViewById(R.id.vback);
        moreButton = (Button) findViewById(R.id.vmore);
        titleView = (TextView) findViewById(R.id.vtitle);
        listView = (ListView) findViewById(R.id.vlist);
        emptyView = (TextView) findViewById(R.id.vempty);
        emptyView.setText(StringResources.getString("tidal_NO_Result"));
        titleView.setText(StringResources.getString("tidal_My_Playlist").trim().toUpperCase());
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(contentLayout);

        // The cast requires the extra to be an AlbumInfo; a missing extra leaves this null.
        itemToAdd = (AlbumInfo) getIntent().getSerializableExtra("ADD_TO_PLAYLIST");

        adapter = new PlaylistAdapter(getApplicationContext());
        // Must run before onResume, because loadPlaylists dereferences account right away.
        account = AccountManager.getInstance().getItemInfo();
    }

    @Override
    public void initPageView(View parentView) {
        PageView pageView = new HeaderPageInitializer();
        if (pageView != null) {
            pageView.initPageView(parentView);
        }
        moreButton.setBackgroundResource(R.drawable.select_icon_mymusic_edit_add);
    }

    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes adapter.getItems() directly, so the adapter's list has to
                // be the one currently shown.
                if (adapter != null) {
                    selectedIndex = position;
                    selectedItem = adapter.getItems().get(position);
                    addSelectedToPlaylist();
                }
            }
        });
    }

    public void setupLayout() {
        applyListBackground();
    }

    private void applyListBackground() {
        listView.setBackgroundColor(ThemeColors.contentBackground);
    }

    private void addSelectedToPlaylist() {
        WAApplication.instance.showProgressDialog(this, true, StringResources.getString("tidal_Loading____"));
        // The dialog is hidden after 15000 ms even if no callback ever arrives; the runnable is
        // not removed, so it still runs after a callback has already hidden the dialog.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
            }
        }, 15000L);
        // The cast holds because the list only shows items that passed filterUserPlaylists, which
        // casts each one to PlaylistItem.
        TidalApi.fetchPlaylistTag(
                "playlists",
                ((PlaylistItem) selectedItem).uuid,
                pageIndex,
                selectedItem.title,
                addCallback);
    }

    /**
     * First step of adding: on success it receives the playlist title and starts addToPlaylist
     * directly from the callback thread, without posting to the handler.
     */
    TidalApi.FavoriteCallback addCallback = new TidalApi.FavoriteCallback() {

        @Override
        public void onSuccess(String playlistTitle) {
            // Turns the numeric id into the string form addToPlaylist takes, for example id 12345
            // becomes "12345".
            String ids = "" + itemToAdd.id;
            // The tapped row position is sent as the index, and the session id goes in the
            // argument named deviceUDN.
            int index = selectedIndex;
            String deviceUDN = account.sessionId;

            TidalApi.addToPlaylist(
                    ((PlaylistItem) selectedItem).uuid,
                    ids,
                    index,
                    deviceUDN,
                    playlistTitle,
                    addResultCallback);

        }

        @Override
        public void onFailure(Throwable error) {
            // A failure here ends the flow: the dialog is hidden, a failure toast is shown and the
            // activity closes without attempting addToPlaylist.
            if (handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
                        WAApplication.instance.showToast(TabTidalMgtActivity.this, true, StringResources.getString("tidal_Added_failed"));
                        finish();
                    }
                });
            }
        }
    };

    /**
     * Second step of adding: both outcomes hide the dialog and finish the activity, and differ
     * only in the toast text.
     */
    private TidalApi.FavoriteCallback addResultCallback = new TidalApi.FavoriteCallback() {
        @Override
        public void onSuccess(String playlistTitle) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
                        WAApplication.instance.showToast(TabTidalMgtActivity.this, true, StringResources.getString("tidal_Added_successfully"));
                        finish();
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable error) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
                        WAApplication.instance.showToast(TabTidalMgtActivity.this, true, StringResources.getString("tidal_Added_failed"));
                        finish();
                    }
                });
            }
        }
    };

    private void loadPlaylists(String type) {
        WAApplication.instance.showProgressDialog(this, true, StringResources.getString("tidal_Loading____"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
            }
        }, 15000L);
        // The empty view is hidden while loading; the callbacks show it again only when there is
        // nothing to list.
        emptyView.setVisibility(View.GONE);
        TidalApi.getFavorites(
                account.userId,
                type,
                account.sessionId,
                "320x214",
                0,
                20,
                favoritesCallback);
    }

    /**
     * On success the favorites are stored and getPlaylists is chained with the same type, so in
     * the normal path playlists always arrive after favorites.
     */
    TidalApi.TidalListCallback favoritesCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String type, int length, List<MusicItem> itemList) {
            Logger.log("AUDIOHUB-UI", "Tidal getMMFavorites success.");

            favorites = itemList;
            TidalApi.getPlaylists(
                    account.userId,
                    account.sessionId,
                    type,
                    "320x214",
                    playlistsCallback);
        }

        @Override
        public void onFailure(Throwable error) {
            Logger.log("AUDIOHUB-UI", "Tidal getMMFavorites failed.");
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // An earlier favorites list, if one is held, is merged with playlists and
                        // shown. Otherwise the empty view is shown and playlists are still
                        // requested, so the screen can fill from playlists alone.
                        if (favorites != null && favorites.size() > 0) {
                            List<MusicItem> items = new ArrayList<MusicItem>();
                            items.addAll(favorites);
                            items.addAll(playlists);
                            showItems(filterUserPlaylists(items));
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            TidalApi.getPlaylists(
                                    account.userId,
                                    account.sessionId,
                                    "playlists",
                                    "320x214",
                                    playlistsCallback);
                        }
                    }
                });
            }
        }
    };

    TidalApi.TidalListCallback playlistsCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String type, int length, List<MusicItem> itemList) {
            // Items are shown when either list has entries. For example, 0 favorites and 3
            // playlists gives 3 candidates for the filter.
            if ((itemList != null && itemList.size() > 0)
                    || (favorites != null && favorites.size() > 0)) {
                emptyView.setVisibility(View.GONE);
                Logger.log("AUDIOHUB-UI", "Tidal getMMFavoritesPlaylist success size > 0");
                playlists = itemList;
                List<MusicItem> items = new ArrayList<MusicItem>();
                // Each list is added only if non-null; favorites come first, so they appear above
                // playlists.
                if (favorites != null) {
                    items.addAll(favorites);
                }
                if (playlists != null) {
                    items.addAll(playlists);
                }
                // If the filter drops every entry, the adapter is emptied while the empty view
                // stays hidden.
                showItems(filterUserPlaylists(items));
            } else {
                Logger.log("AUDIOHUB-UI", "Tidal getMMFavoritesPlaylist success and size == 0");
                emptyView.setVisibility(View.VISIBLE);

                // The dialog is hidden here because showItems, which normally hides it, is not
                // called on this path.
                WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Logger.log("AUDIOHUB-UI", "Tidal getMMFavoritesPlaylist success.");
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // When the playlist request fails, any held favorites, plus playlists if
                        // present, are still shown; with neither, the empty view appears.
                        if ((favorites != null && favorites.size() > 0) || (favorites != null && favorites.size() > 0)) {
                            List<MusicItem> items = new ArrayList<MusicItem>();
                            items.addAll(favorites);
                            if (playlists != null) {
                                items.addAll(playlists);
                            }
                            showItems(filterUserPlaylists(items));
                        } else {
                            WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

    /**
     * Returns null for null input and otherwise a new list in the original order. Every element
     * must be a PlaylistItem with a non-null playlistType, because each one is cast and read.
     * Comparison upper-cases both sides, so "user" and "USER" are both kept.
     */
    private List<MusicItem> filterUserPlaylists(List<MusicItem> objs) {
        if (objs == null) return null;

        List<MusicItem> items = new ArrayList<MusicItem>();
        PlaylistItem item = null;
        for (int i = 0, len = objs.size(); i < len; ++i) {
            item = (PlaylistItem) objs.get(i);
            if (item.playlistType.toUpperCase().equals("USER".toUpperCase())) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * If either the adapter or the handler is null, only the dialog is hidden. Otherwise the
     * update is posted to the UI thread, where the dialog is hidden, the items are set and the
     * adapter is reattached to the list.
     */
    private void showItems(final List<MusicItem> items) {
        if (adapter == null) {
            WAApplication.instance.showProgressDialog(this, false, null);
        } else if (handler == null) {
            WAApplication.instance.showProgressDialog(this, false, null);
        } else {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(TabTidalMgtActivity.this, false, null);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                }
            });
        }
    }

}
