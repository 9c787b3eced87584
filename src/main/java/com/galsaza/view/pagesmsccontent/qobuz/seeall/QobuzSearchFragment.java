/*
 * Runs a Qobuz catalogue search page. A search dialog passes a keyword to QobuzApi.search, and
 * populateResults flattens the first SearchResult into one items list that SearchAdapter renders:
 * a prompt row, then header, result and "see all" rows for albums, tracks, artists and playlists.
 * Tap handlers turn a list position back into an index in the stored section result by adding up
 * the rows that come before that section. They then open a detail or see-all fragment, play a
 * track, or open a track options sheet. The options path first fetches the "tracks" list to set
 * favorite, then builds the menu, and every option reads the selectedIndex that the tap handler
 * set.
 */
package com.galsaza.view.pagesmsccontent.qobuz.seeall;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.SearchAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.SongOption;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.search.AlbumsResult;
import com.galsaza.model.qobuz.search.ArtistsResult;
import com.galsaza.model.qobuz.search.ExtraResult;
import com.galsaza.model.qobuz.search.PlaylistsResult;
import com.galsaza.model.qobuz.search.SearchPromptItem;
import com.galsaza.model.qobuz.search.SearchResult;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.model.qobuz.search.TracksResult;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.search.seeall.SeeAllPlaylistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.search.seeall.SeeAllTracksFragment;
import com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * Keeps one flat row list plus the section results it was built from, so that a tapped position
 * can be resolved against the same response that produced the rows.
 */
public class QobuzSearchFragment extends QobuzBaseFragment {
    /**
     * QobuzApi callbacks post all view and list changes through this handler, so they run on the
     * thread that created the fragment rather than on the callback's thread.
     */
    private Handler mHandler = new Handler();
    private Resources resources = null;

    // Custom View Components
    private PTRListView listView = null;

    // Button Components
    private Button backButton = null;
    private Button moreButton = null;

    // Text component
    private TextView titleView = null;
    private TextView searchMsgView = null;
    private TextView emptyHintView = null;

    private RelativeLayout infoLayout = null;

    /**
     * Set just before a search request and cleared in either searchCallback branch; while it is
     * true, search ignores new queries.
     */
    private boolean loading = false;
    /**
     * Holds the last query that was sent. It is reused for the see-all fragments, the playback
     * list name and the search URL, and an identical new query is not sent again.
     */
    private String keyword = "";
    private SearchAdapter adapter = null;
    /**
     * Format string for the empty hint; String.format puts the query into it.
     */
    private String noResultFormat = "";
    /**
     * An index into one section's result items (tracks, artists or playlists), not a list
     * position. The click handlers derive it by subtracting the rows that come before the section.
     */
    private int selectedIndex = 0;

    /**
     * Rows shown by the adapter. initPageViews, populateResults and the failure callback all start
     * the list with searchPrompt, so the row offsets begin at 1.
     */
    private List<QobuzItem> items = new ArrayList<>();

    private SearchDialog searchPopup;
    /**
     * Each successful search replaces these section results, and the position-to-index maths in
     * the click and options handlers reads them.
     */
    private AlbumsResult albumsResult = new AlbumsResult();
    private ArtistsResult artistsResult = new ArtistsResult();
    private TracksResult tracksResult = new TracksResult();
    private PlaylistsResult playlistsResult = new PlaylistsResult();
    private ExtraResult extraResult = new ExtraResult();
    /**
     * One prompt instance is reused as row 0 of every list built here.
     */
    private QobuzItem searchPrompt = new SearchPromptItem();
    /**
     * Sent as the search limit. A section whose total is above it gets an extra "see all" row, and
     * the click handlers use the same comparison to count that row.
     */
    private static int pageSize = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources come from the application instance and are taken before super.onCreate, so
        // they are available to anything that runs during base-class creation.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        // The dialog is created once per fragment instance and is shown again on every tap on the
        // prompt row.
        searchPopup = new SearchDialog(getActivity(), "qobuz_search");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so setup runs only once. initPageViews
        // must run before bindPageListeners because it creates the adapter and the views that the
        // listeners are attached to.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_qobuz_search_main, container, false);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the search dialog when the view goes away, so the dialog does not stay on
        // screen without its fragment view.
        if (searchPopup != null && searchPopup.isShowing()) {
            searchPopup.dismiss();
        }
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        listView = (PTRListView) contentView.findViewById(R.id.vlist);
        backButton = (Button) contentView.findViewById(R.id.vback);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        searchMsgView = (TextView) contentView.findViewById(R.id.vsearch_msg);
        emptyHintView = (TextView) contentView.findViewById(R.id.vemptyHint);
        infoLayout = (RelativeLayout) contentView.findViewById(R.id.vinfolayout);

        // Joins the two localized words with a space and upper-cases the result for the title bar.
        titleView.setText((StringResources.get("qobuz_Qobuz") + " " + StringResources.get("qobuz_Search")).toUpperCase());

        WifiManager wifiManager = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        // Only whether Wi-Fi is switched on decides the message and icon; the code does not test
        // for an actual Internet connection.
        if (wifiManager.isWifiEnabled()) {
            searchMsgView.setText(resources.getString(R.string.Search_the_entire_Qobuz_catalogue));
            Drawable drawable = getResources().getDrawable(R.drawable.icon_available_search);
            // setCompoundDrawables draws the drawable with its current bounds, so the bounds are
            // set to its minimum size first or nothing would be visible.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchMsgView.setCompoundDrawables(null, drawable, null, null);
        } else {
            searchMsgView.setText(StringResources.get("qobuz_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet"));
            Drawable drawable = getResources().getDrawable(R.drawable.icon_not_available_search);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchMsgView.setCompoundDrawables(null, drawable, null, null);
        }

        noResultFormat = StringResources.get("qobuz_No_matching_results_for_____");
        emptyHintView.setVisibility(View.GONE);
        ((SearchPromptItem) searchPrompt).kind = 0;
        // The prompt is the only row at first, which is why every offset calculation below starts
        // at 1 for it.
        items.add(searchPrompt);
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(contentView);
        // The adapter receives this fragment as well as the context, then shares the same items
        // list instance.
        adapter = new SearchAdapter(getActivity(), this);
        adapter.setItems(items);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(backClickListener);
        // The row's class picks the section and its kind picks the role: 1 is a section header
        // (ignored), 2 is the "see all" row, and -1 is a result row.
        adapter.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                QobuzItem item = items.get(position);

                if (item instanceof com.galsaza.model.qobuz.album.AlbumInfo) {
                    com.galsaza.model.qobuz.album.AlbumInfo albumItem = (com.galsaza.model.qobuz.album.AlbumInfo) item;

                    if (albumItem.kind == 1) {
                        // section header, nothing to open
                    } else if (albumItem.kind == 2) {
                        // The "see all" row of the album section opens SeeAllArtistsFragment with
                        // the current keyword.
                        SeeAllArtistsFragment allArtistsFragment = new SeeAllArtistsFragment();
                        allArtistsFragment.setKeyword(keyword);
                        replaceFragment(getActivity(), R.id.vfrag, allArtistsFragment, true);
                    } else if (albumItem.kind == -1) {
                        // An album result row is converted with toAlbumInfo and opened in
                        // AlbumDetailFragment on the vfrag container, with back-stack entry true.
                        AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();
                        albumDetailFragment.setAlbum(albumItem.toAlbumInfo(albumItem));
                        replaceFragment(getActivity(), R.id.vfrag, albumDetailFragment, true);
                    }
                } else if (item instanceof TrackParams) {
                    TrackParams trackItem = (TrackParams) item;

                    if (trackItem.kind == 1) {
                        // section header, nothing to open
                    } else if (trackItem.kind == 2) {
                        SeeAllTracksFragment allTracksFragment = new SeeAllTracksFragment();
                        allTracksFragment.setQuery(keyword);
                        replaceFragment(getActivity(), R.id.vfrag, allTracksFragment, true);
                    } else if (trackItem.kind == -1) {
                        // Finds the track index. Example: albums total 10 with 3 items gives 1
                        // prompt + 1 header + 3 rows + 1 see-all = 6; adding the tracks header
                        // gives 7, so tapping position 8 selects track index 1.
                        int offset = 1; // search prompt

                        if (albumsResult.items != null) {
                            if (albumsResult.items.size() <= 0) {
                                // no album rows
                            } else {
                                // Both branches count the header and the rows. Only the second
                                // adds the "see all" row, mirroring populateResults, which adds it
                                // when total exceeds pageSize.
                                if (albumsResult.total <= pageSize) {
                                    offset += 1; // header
                                    offset += albumsResult.items.size();
                                } else {
                                    offset += 1; // header
                                    offset += albumsResult.items.size();
                                    offset += 1; // see all
                                }
                            }
                        }

                        offset += 1; // tracks header

                        selectedIndex = position - offset;
                        // The index points into tracksResult.items, which playTrack uses to pick
                        // the starting track.
                        playTrack(selectedIndex);
                    }
                } else if (item instanceof SimilarArtistItem) {
                    SimilarArtistItem artistItem = (SimilarArtistItem) item;

                    if (artistItem.kind == 1) {
                        // section header, nothing to open
                    } else if (artistItem.kind == 2) {
                        SeeAllAlbumsFragment allAlbumsFragment = new SeeAllAlbumsFragment();
                        allAlbumsFragment.setKeyword(keyword);
                        replaceFragment(getActivity(), R.id.vfrag, allAlbumsFragment, true);
                    } else if (artistItem.kind == -1) {
                        // Artist rows follow albums and tracks, so both sections are counted
                        // before the artists header.
                        int offset = 1; // search prompt

                        if (albumsResult.items != null) {
                            if (albumsResult.items.size() <= 0) {
                                // no album rows
                            } else {
                                if (albumsResult.total <= pageSize) {
                                    offset += 1; // header
                                    offset += albumsResult.items.size();
                                } else {
                                    offset += 1; // header
                                    offset += albumsResult.items.size();
                                    offset += 1; // see all
                                }
                            }
                        }

                        // Example: 3 album rows with no see-all gives 1 + 1 + 3 = 5; 3 track rows
                        // out of 12 adds 1 + 3 + 1, giving 10; the artists header makes 11, so
                        // position 12 selects artist index 1.
                        if (tracksResult.items != null && tracksResult.items.size() > 0) {
                            if (tracksResult.total <= pageSize) {
                                offset += 1; // header
                                offset += tracksResult.items.size();
                            } else {
                                offset += 1; // header
                                offset += tracksResult.items.size();
                                offset += 1; // see all
                            }
                        }

                        offset += 1; // artists header

                        selectedIndex = position - offset;

                        ArtistFragment artistFragment = new ArtistFragment();
                        // selectedIndex is an index into artistsResult.items. The image URL is
                        // copied onto the converted AlbumInfo after toAlbumInfo, and that object
                        // is what ArtistFragment receives.
                        SimilarArtistItem selectedArtist = artistsResult.items.get(selectedIndex);
                        com.galsaza.model.qobuz.album.AlbumInfo artist = selectedArtist.toAlbumInfo(selectedArtist);
                        artist.imageUrl = selectedArtist.imageUrl;
                        artistFragment.setArtist(artist);
                        replaceFragment(getActivity(), R.id.vfrag, artistFragment, true);
                    }
                } else if (item instanceof QobuzTrack) {
                    QobuzTrack playlistItem = (QobuzTrack) item;

                    if (playlistItem.kind == 1) {
                        // section header, nothing to open
                    } else if (playlistItem.kind == 2) {
                        SeeAllPlaylistFragment allPlaylistsFragment = new SeeAllPlaylistFragment();
                        allPlaylistsFragment.setQuery(keyword);
                        replaceFragment(getActivity(), R.id.vfrag, allPlaylistsFragment, true);
                    } else if (playlistItem.kind == -1) {
                        // Playlist rows come after albums, tracks, artists and any extra rows, so
                        // every one of those sections is counted before the playlists header.
                        int offset = 1; // search prompt

                        if (albumsResult.items != null) {
                            if (albumsResult.items.size() <= 0) {
                                // no album rows
                            } else {
                                if (albumsResult.total <= pageSize) {
                                    offset += 1; // header
                                    offset += albumsResult.items.size();
                                } else {
                                    offset += 1; // header
                                    offset += albumsResult.items.size();
                                    offset += 1; // see all
                                }
                            }
                        }

                        if (tracksResult.items != null && tracksResult.items.size() > 0) {
                            if (tracksResult.total <= pageSize) {
                                offset += 1; // header
                                offset += tracksResult.items.size();
                            } else {
                                offset += 1; // header
                                offset += tracksResult.items.size();
                                offset += 1; // see all
                            }
                        }

                        if (artistsResult.items != null && artistsResult.items.size() > 0) {
                            if (artistsResult.total <= pageSize) {
                                offset += 1; // header
                                offset += artistsResult.items.size();
                            } else {
                                offset += 1; // header
                                offset += artistsResult.items.size();
                                offset += 1; // see all
                            }
                        }

                        // Extra rows are counted only when extraResult holds items; the null check
                        // guards the field itself.
                        if (extraResult != null) {
                            if (extraResult.items != null && extraResult.items.size() > 0) {
                                if (extraResult.total < pageSize) {
                                    offset += 1; // header
                                    offset += extraResult.items.size();
                                } else {
                                    offset += 1; // header
                                    offset += extraResult.items.size();
                                    offset += 1; // see all
                                }
                            }
                        }

                        offset += 1; // playlists header

                        selectedIndex = position - offset;

                        QobuzPlaylistDetailFragment playlistDetailFragment = new QobuzPlaylistDetailFragment();
                        // The index into playlistsResult.items is converted with toPlaylist and
                        // passed with the flag true to the playlist detail fragment.
                        QobuzTrack plItem = playlistsResult.items.get(selectedIndex);
                        playlistDetailFragment.setPlaylist(plItem.toPlaylist(plItem), true);
                        replaceFragment(getActivity(), R.id.vfrag, playlistDetailFragment, true);
                    }
                } else if (item instanceof SearchPromptItem) {
                    // The prompt row opens the search dialog anchored to the page view and
                    // attaches this fragment through FragmentUtils; the dismiss listener below
                    // detaches the activity again.
                    searchPopup.show(contentView);
                    FragmentUtils.attachFragment(getActivity(), QobuzSearchFragment.this);
                }
            }
        });

        // Handles the options button on a row. It counts only the prompt and the album section
        // before the tracks header, so the resulting index is always taken as an index into
        // tracksResult.items.
        adapter.setOnItemOptionsListener(new SearchAdapter.OnItemOptionsListener() {
            @Override
            public void onItemOptionsClick(int position) {
                int offset = 1; // search prompt

                if (albumsResult.items != null && albumsResult.items.size() > 0) {
                    if (albumsResult.total <= pageSize) {
                        offset += 1; // header
                        offset += albumsResult.items.size();
                    } else {
                        offset += 1; // header
                        offset += albumsResult.items.size();
                        offset += 1; // see all
                    }
                }

                offset += 1; // tracks header

                selectedIndex = position - offset;

                // Does not open the sheet directly; loadTrackOptions first fetches data to decide
                // the favourite state.
                loadTrackOptions();
            }
        });

        searchPopup.setListener(new SearchDialog.Listener() {
            @Override
            public void onSearch(PopupEvent event) {
                // View changes are posted to the handler, while search itself is called on the
                // listener's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyHintView.setVisibility(View.GONE);
                        searchMsgView.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                });

                search(event.keyword);
            }
        });

        searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the attachFragment done when the dialog was shown from the prompt row.
                FragmentUtils.detachActivity(getActivity());
            }
        });
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackClick(v);
        }
    };

    private void onBackClick(View v) {
        // Pops the back stack only when the click came from the back button itself.
        if (backButton == v) {
            FragmentUtils.popBackStack(getActivity());
        }
    }

    private void playTrack(int index) {
        // Describes the list for playback: Qobuz as source, the keyword as the list name, the
        // player quality as text, and a catalogue search URL with limit pageSize, offset 0, and
        // the encoded query and auth token.
        PlaylistHeader didlItem = new PlaylistHeader();
        didlItem.sourceName = "Qobuz";
        didlItem.listName = keyword;
        didlItem.quality = "" + PlayerManager.getInstance().getQuality();
        didlItem.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/catalog/search?"
                        + "limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s",
                pageSize, 0, encodeQueryValue(keyword),
                "QOBUZ_APP_ID", encodeQueryValue(PlayerManager.getInstance().getDeviceInfo().authToken));

        // Builds one empty AlbumInfo per loaded track, so the list length matches
        // tracksResult.items and index selects the same position in it.
        List<AlbumInfo> albumInfoList = new ArrayList<>();

        for (int i = 0; i < tracksResult.items.size(); i++) {
            albumInfoList.add(new AlbumInfo());
        }

        PlaybackService.playList(didlItem, albumInfoList, index);
        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
    }

    /**
     * Form-encodes a URL query value as UTF-8, so "a b&c" becomes "a+b%26c". A null value becomes
     * an empty string. UTF-8 is a charset the platform must support, so the catch branch returning
     * the raw value is not reached in practice.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    public void loadOptions() {
        // When the fragment is not active, the menu is neither cleared nor rebuilt.
        if (!isActive()) {
            return;
        }

        // The shared songOptions list is cleared first, so reopening the sheet does not add the
        // same options again.
        if (songOptions != null) {
            songOptions.clear();
        }

        buildTrackMenu();
    }

    /**
     * Adds the five track options in order with ids 3 to 7. onOptionSelected reads the id, not the
     * position, to decide what runs.
     */
    private void buildTrackMenu() {
        SongOption addToFavorite = new SongOption();
        addToFavorite.checked = true;
        addToFavorite.enabled = true;
        addToFavorite.id = 3;

        // favorite was set by fetchList just before showOptions, so the first option either
        // removes the track from or adds it to favourites.
        if (favorite) {
            addToFavorite.iconResId = R.drawable.icon_option0;
            addToFavorite.title = resources.getString(R.string.Delete_from_Favorites);
        } else {
            addToFavorite.iconResId = R.drawable.icon_option1;
            addToFavorite.title = StringResources.get("qobuz_Add_to_Favorites");
        }

        songOptions.add(addToFavorite);

        SongOption addToPlaylist = new SongOption();

        addToPlaylist.checked = true;
        addToPlaylist.enabled = true;
        addToPlaylist.id = 4;
        addToPlaylist.iconResId = R.drawable.icon_option2;
        addToPlaylist.title = StringResources.get("qobuz_Add_to_Playlists");

        songOptions.add(addToPlaylist);

        SongOption addToQueue = new SongOption();
        addToQueue.checked = true;
        addToQueue.enabled = true;
        addToQueue.id = 5;
        addToQueue.iconResId = R.drawable.icon_option3;
        addToQueue.title = StringResources.get("qobuz_Play_next");

        DeviceInfo currentDevice = WAApplication.instance.currentDevice;
        // "Play next" is enabled only when a current device exists and its play status source id
        // contains SONGLIST-NETWORK or SONGLIST-LOCAL; with no current device it is disabled.
        if (currentDevice != null && (currentDevice.playStatus.getSourceId().contains("SONGLIST-NETWORK") || currentDevice.playStatus.getSourceId().contains("SONGLIST-LOCAL"))) {
            addToQueue.enabled = true;
        } else {
            addToQueue.enabled = false;
        }

        songOptions.add(addToQueue);

        SongOption seeArtist = new SongOption();
        seeArtist.checked = true;
        seeArtist.enabled = true;
        seeArtist.id = 6; // see artist
        seeArtist.iconResId = R.drawable.icon_option4_an;
        seeArtist.title = StringResources.get("qobuz_See_Artist");

        songOptions.add(seeArtist);

        SongOption seeAlbum = new SongOption();
        seeAlbum.checked = true;
        seeAlbum.enabled = true;
        seeAlbum.id = 7; // see album
        seeAlbum.iconResId = R.drawable.icon_option5_an;
        seeAlbum.title = StringResources.get("qobuz_See_Album");

        songOptions.add(seeAlbum);
    }

    @Override
    protected void showOptions(View anchor) {
        // Only TrackParams entries that convert to a non-null AlbumInfo are added. selectedIndex
        // points into tracksResult.items, so it matches this list only while every entry converts.
        List<AlbumInfo> albumInfoList = new ArrayList<>();

        for (int i = 0; i < tracksResult.items.size(); i++) {
            QobuzItem item = tracksResult.items.get(i);

            if (item instanceof TrackParams) {
                TrackParams trackItem = (TrackParams) item;
                AlbumInfo albumInfo = trackItem.toAlbumInfo(trackItem);

                if (albumInfo != null) {
                    albumInfoList.add(albumInfo);
                }
            }
        }

        // Passes the converted track list and selectedIndex to showSongList, then rebuilds
        // songOptions before the popup receives it.
        showSongList(albumInfoList, selectedIndex);
        loadOptions();

        optionsPopup.setOptions(songOptions);
        optionsPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
            @Override
            public void onCancel() {
                // Resets optionsShown, so a fetch callback that arrives later will not open the
                // sheet again.
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });

        optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {
            @Override
            public void onItemSelected(int position, List<SongOption> actionItems) {
                optionsShown = false;
                onOptionSelected(position);
                optionsPopup.dismiss();
            }
        });
    }

    private void removeFromFavorites() {
        // Success gives no feedback; only a failure posts a toast with the track title.
        QobuzItem item = tracksResult.items.get(selectedIndex);
        if (item instanceof TrackParams) {
            QobuzApi.removeFavorite("track_ids", ((TrackParams) item).trackId, new QobuzApi.QobuzApiCallback() {
                @Override
                public void onSuccess(List<QobuzItem> items) {
                }

                @Override
                public void onFailure(Throwable t, int errorCode) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, ((TrackParams) item).title + " " + StringResources.get("qobuz_Delete_fail").toLowerCase());
                            }
                        });
                    }
                }
            });
        }
    }

    private void addFavorite() {
        // The title is captured in a final local so both callbacks can use it after the request
        // returns.
        QobuzItem item = tracksResult.items.get(selectedIndex);

        if (item instanceof TrackParams) {
            TrackParams trackItem = (TrackParams) item;
            String trackId = trackItem.trackId;
            final String title = trackItem.title;
            QobuzApi.addFavorite("track_ids", trackId, new QobuzApi.QobuzApiCallback() {
                @Override
                public void onSuccess(List<QobuzItem> items) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, title + " " + resources.getString(R.string.added_to_favorites).toLowerCase());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorCode) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, title + " " + StringResources.get("qobuz_Added_failed").toLowerCase());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Looks up the tapped option by position, then branches on its id from buildTrackMenu: 3
     * favourite, 4 playlist, 5 play next, 6 artist, 7 album.
     */
    protected void onOptionSelected(int position) {
        SongOption item = songOptions.get(position);

        if (item.id == 3) {
            if (favorite) {
                removeFromFavorites();
            } else {
                addFavorite();
            }
        } else if (item.id == 4) {
            // Opens the playlist manager with an album-style item that carries the track's id,
            // title and image, plus a one-track list.
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);

            QobuzItem qobuzItem = tracksResult.items.get(selectedIndex);

            if (qobuzItem instanceof TrackParams) {
                TrackParams trackItem = (TrackParams) qobuzItem;

                com.galsaza.model.qobuz.album.AlbumInfo albumInfo = new com.galsaza.model.qobuz.album.AlbumInfo();
                albumInfo.imageUrl = trackItem.imageUrl;
                albumInfo.title = trackItem.title;
                albumInfo.id = trackItem.trackId;

                TrackParams trackParams = new TrackParams();
                trackParams.trackId = trackItem.trackId;
                trackParams.title = trackItem.title;

                intent.putExtra("TabQobuzMgtActivity_data_item", albumInfo);
                // The cast picks the Serializable overload of putExtra; the list holds only the
                // new TrackParams with id and title.
                intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) Arrays.asList(trackParams));
                startActivity(intent);
            }
        } else if (item.id == 5) { // Play next
            appendTask.copyFrom(appendTask);
            // Fills the shared appendTask for the current queue with the same search URL form as
            // playTrack, then appendTrack receives the chosen option.
            appendTask.listName = "CurrentQueue";
            appendTask.sourceName = "Qobuz";
            appendTask.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/catalog/search?"
                            + "limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s",
                    pageSize, 0, encodeQueryValue(keyword),
                    "QOBUZ_APP_ID", encodeQueryValue(PlayerManager.getInstance().getDeviceInfo().authToken));
            appendTask.isRadio = false;
            appendTask.quality = "" + PlayerManager.getInstance().getQuality();
            appendTrack(item);
        } else if (item.id == 6) { // See artist
            // Opens ArtistFragment with an AlbumInfo that carries only the selected track's image
            // and artist id.
            QobuzItem qobuzItem = tracksResult.items.get(selectedIndex);

            if (qobuzItem instanceof TrackParams) {
                TrackParams trackItem = (TrackParams) qobuzItem;

                ArtistFragment artistFragment = new ArtistFragment();
                com.galsaza.model.qobuz.album.AlbumInfo albumInfo = new com.galsaza.model.qobuz.album.AlbumInfo();
                albumInfo.imageUrl = trackItem.imageUrl;
                albumInfo.artistId = trackItem.artistId;
                artistFragment.setArtist(albumInfo);
                replaceFragment(getActivity(), R.id.vfrag, artistFragment, true);
            }
        } else if (item.id == 7) { // See album
            QobuzItem qobuzItem = tracksResult.items.get(selectedIndex);

            if (qobuzItem instanceof TrackParams) {
                AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();
                TrackParams trackItem = (TrackParams) qobuzItem;
                // The album comes from the selected track through toAlbum, not from albumsResult.
                albumDetailFragment.setAlbum(trackItem.toAlbum(trackItem));
                replaceFragment(getActivity(), R.id.vfrag, albumDetailFragment, true);
            }
        }
    }

    /**
     * Set only by the fetchList callbacks; buildTrackMenu and onOptionSelected read it to choose
     * between adding and removing.
     */
    private boolean favorite = false;

    private void loadTrackOptions() {
        // optionsShown is set before the request because the fetchList callbacks open the sheet
        // only while it is true.
        optionsShown = true;
        WAApplication.instance.showLoading(getActivity(), true, StringResources.get("qobuz_Loading____"));
        // Fetches the "tracks" list; the selected track counts as a favourite when its id appears
        // in that list.
        fetchList("tracks");
    }

    private void fetchList(String type) {
        QobuzApi.fetchList(type, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                // A result that arrives after the sheet was cancelled is dropped; otherwise the
                // loading indicator is hidden and the sheet is shown on the handler's thread.
                if (optionsShown) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (containsCurrentTrack(items)) {
                                favorite = true;
                            } else {
                                favorite = false;
                            }

                            WAApplication.instance.showLoading(getActivity(), false, null);
                            showOptions(contentView);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t, int errorCode) {
                // A failed fetch still opens the sheet, with the track treated as not a favourite.
                if (optionsShown) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            favorite = false;
                            WAApplication.instance.showLoading(getActivity(), false, null);
                            showOptions(contentView);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true when the selected track's trackId appears in the fetched list. It returns false
     * for a null or empty list, an empty tracksResult, or a selected item that is not a
     * TrackParams.
     */
    private boolean containsCurrentTrack(final List<QobuzItem> items) {
        if (items != null && items.size() > 0) {
            if (tracksResult != null && tracksResult.items != null && tracksResult.items.size() > 0) {
                // selectedIndex must be a valid index into tracksResult.items here; it was set by
                // the options handler.
                QobuzItem currentItem = tracksResult.items.get(selectedIndex);

                if (currentItem instanceof TrackParams) {
                    TrackParams currentTrack = (TrackParams) currentItem;

                    for (int i = 0, size = items.size(); i < size; i++) {
                        QobuzItem item = items.get(i);
                        if (item instanceof TrackParams) {
                            TrackParams track = (TrackParams) item;
                            if (currentTrack.trackId.equals(track.trackId)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private void search(final String query) {
        // Does nothing while a search is in flight. A blank query is never sent; it only updates
        // the empty hint.
        if (!loading && mHandler != null) {
            if (StringUtils.isBlank(query)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (items != null && items.size() > 0) {
                            emptyHintView.setVisibility(View.GONE);
                        } else {
                            emptyHintView.setVisibility(View.VISIBLE);
                            emptyHintView.setText(String.format(noResultFormat, query));
                        }
                    }
                });
            } else {
                // A query equal to the current keyword is not sent again. A new one clears the
                // adapter's rows while it loads, and refreshList later hands the items back.
                if (!query.equals(keyword)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.setItems(null);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    // loading and keyword are set before the request, so a second submission is
                    // ignored and the callback and later lookups use this query. The request asks
                    // for offset 0 and pageSize results.
                    loading = true;
                    keyword = query;
                    String loadingMsg = StringResources.get("qobuz_Please_wait");
                    WAApplication.instance.showLoading(getActivity(), true, loadingMsg);
                    QobuzApi.search(0, pageSize, keyword, searchCallback);
                }
            }
        }
    }

    /**
     * Shows the "no matching results" hint when the list is empty or holds only the prompt. For
     * example, after a search with no results, items is just the prompt, so the hint shows the
     * keyword. The adapter then gets the items again.
     */
    private void refreshList() {
        if (mHandler != null && adapter != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (items != null && items.size() > 0) {
                        if (items.size() == 1) {
                            QobuzItem item = items.get(0);

                            if (item instanceof SearchPromptItem) {
                                emptyHintView.setText(String.format(noResultFormat, keyword));
                                emptyHintView.setVisibility(View.VISIBLE);
                            } else {
                                emptyHintView.setVisibility(View.GONE);
                            }
                        } else {
                            emptyHintView.setVisibility(View.GONE);
                        }
                    } else {
                        emptyHintView.setText(String.format(noResultFormat, keyword));
                        emptyHintView.setVisibility(View.VISIBLE);
                    }

                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    QobuzApi.QobuzApiCallback searchCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> items) {
            // The loading indicator is hidden straight from the callback; list building and the
            // loading reset run on the handler's thread.
            WAApplication.instance.showLoading(getActivity(), false, null);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loading = false;
                    // An empty or null response leaves the previous items unchanged, but
                    // refreshList still runs and gives them back to the adapter that search
                    // cleared.
                    if (items != null && items.size() > 0) {
                        populateResults(items);
                    }

                    refreshList();
                }
            });
        }

        @Override
        public void onFailure(Throwable t, int errorCode) {
            // On failure, loading is cleared on the callback thread before anything is posted.
            loading = false;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed search leaves only the prompt row, so refreshList shows the
                    // no-results hint for the keyword.
                    if (QobuzSearchFragment.this.items != null) {
                        QobuzSearchFragment.this.items.clear();
                    }
                    QobuzSearchFragment.this.items.add(searchPrompt);
                    refreshList();
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            });
        }
    };

    /**
     * Uses only the first response element, cast to SearchResult. Sections are appended in the
     * order albums, tracks, artists, playlists, and the offset sums in the click handlers depend
     * on that order.
     */
    private void populateResults(List<QobuzItem> list) {
        if (items != null) {
            items.clear();
        }

        items.add(searchPrompt);

        SearchResult result = (SearchResult) list.get(0);

        // Each section stores its result object for later index lookups, empty ones too, so tapped
        // positions resolve against the response that built the list.
        albumsResult = result.albums;
        tracksResult = result.tracks;
        artistsResult = result.artists;
        playlistsResult = result.playlists;

        // With no results only the prompt row remains.
        if (!result.hasResults) {
            return;
        }

        // Each section adds a kind 1 header, its result rows, and a kind 2 "see all" row when
        // total is above pageSize. For example, total 10 with 3 rows gives 5 rows.
        if (result.hasAlbums) {
            com.galsaza.model.qobuz.album.AlbumInfo albumEntry = new com.galsaza.model.qobuz.album.AlbumInfo();
            albumEntry.kind = 1;
            albumEntry.headerText = StringResources.get("qobuz_Albums");
            items.add(albumEntry);

            // A missing section object is replaced with an empty one, so the field is not null
            // when the rows are added or when later lookups read it.
            if (albumsResult == null) {
                albumsResult = new AlbumsResult();
            }

            items.addAll(albumsResult.items);

            if (albumsResult.total > pageSize) {
                com.galsaza.model.qobuz.album.AlbumInfo albumEntry2 = new com.galsaza.model.qobuz.album.AlbumInfo();
                albumEntry2.kind = 2;
                albumEntry2.headerText = resources.getString(R.string.See_all_albums);
                items.add(albumEntry2);
            }
        }

        if (result.hasTracks) {
            TrackParams trackEntry = new TrackParams();
            trackEntry.kind = 1;
            trackEntry.title = StringResources.get("qobuz_Tracks");
            items.add(trackEntry);

            if (tracksResult == null) {
                tracksResult = new TracksResult();
            }

            items.addAll(tracksResult.items);

            if (tracksResult.total > pageSize) {
                TrackParams trackEntry2 = new TrackParams();
                trackEntry2.kind = 2;
                trackEntry2.title = resources.getString(R.string.See_all_tracks);
                items.add(trackEntry2);
            }
        }

        if (result.hasArtists) {
            SimilarArtistItem artistEntry = new SimilarArtistItem();
            artistEntry.kind = 1;
            artistEntry.name = StringResources.get("qobuz_Artists");
            items.add(artistEntry);

            if (artistsResult == null) {
                artistsResult = new ArtistsResult();
            }

            items.addAll(artistsResult.items);

            if (artistsResult.total > pageSize) {
                SimilarArtistItem artistEntry2 = new SimilarArtistItem();
                artistEntry2.kind = 2;
                artistEntry2.name = resources.getString(R.string.See_all_artists);
                items.add(artistEntry2);
            }
        }

        if (result.hasOther) {
            // dont show
        }

        // Playlists are appended last, matching the playlist handler, which counts every earlier
        // section before its header.
        if (result.hasPlaylists) {
            QobuzTrack playlistItem = new QobuzTrack();
            playlistItem.kind = 1;
            playlistItem.headerText = StringResources.get("qobuz_Playlists");
            items.add(playlistItem);

            if (playlistsResult == null) {
                playlistsResult = new PlaylistsResult();
            }

            items.addAll(playlistsResult.items);

            if (playlistsResult.total > pageSize) {
                QobuzTrack playlistItem2 = new QobuzTrack();
                playlistItem2.kind = 2;
                playlistItem2.headerText = resources.getString(R.string.See_all_playlists);
                items.add(playlistItem2);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;

            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (mHandler != null && adapter != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
}
