/*
 * Lists the tracks that match a search query, loads 50 more each time the list is pulled up from
 * the bottom, and lets the user play a track or open an options sheet for it. Tapping a row hands
 * playback the 50-track page that holds it, with a search URL for that page. Tapping a row's menu
 * stores its position in selectedIndex and fetches the user's favorite tracks. The answer sets
 * isFavorite, and only then is the sheet built and shown. The chosen option's id then picks one
 * action: add or remove a favorite, add to a playlist, queue next, or open the artist or the
 * album. Every one of these steps reads selectedIndex, so it must be set before the favorites
 * request.
 */
package com.galsaza.view.pagesmsccontent.qobuz.search.seeall;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.TrackListAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.search.TracksResult;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class SeeAllTracksFragment extends QobuzBaseFragment {
    /**
     * Bound to the looper of the thread that builds the fragment. Every API callback posts its
     * view work through it.
     */
    private Handler handler = new Handler();
    private Resources resources;
    private TextView titleText = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyText = null;
    /**
     * Loaded pages in arrival order. It is null until the first response, and selectedIndex
     * indexes into it.
     */
    private List<QobuzItem> tracks = null;
    private TrackListAdapter adapter = null;
    /**
     * Start index of the latest page request. It also goes into the search URL built for the
     * play-next option.
     */
    private int offset = 0;
    private String query = "";
    /**
     * Row whose menu was opened last. containsTrack, showOptions and every option action read it.
     */
    private int selectedIndex = 0;
    /**
     * Set from the favorites response before the sheet is built. It decides whether option 3 adds
     * or removes, and which icon and title it shows.
     */
    private boolean isFavorite = false;

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        this.scrollEnabled = false;
    }

    @Override
    protected void onFragAnimationEnd() {
        // Starts the first search 100 ms after the entry animation finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSearchResults();
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the view, so the held tracks, offset and adapter
        // survive later calls.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(
                    R.layout.frag_qobuz_see_all_tracks, null);

            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return pageContentView;
    }


    @Override
    public void initPageViews() {
        containerLayout = (RelativeLayout) pageContentView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) pageContentView.findViewById(R.id.vinfolayout);
        emptyText = (TextView) pageContentView.findViewById(R.id.vemptyHint);
        titleText = (TextView) pageContentView.findViewById(R.id.vtitle);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);

        listView = (PTRListView) pageContentView.findViewById(R.id.vlist);
        // Only a pull from the end triggers the refresh listener, which fetches the next page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xFFFFFFFF));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(pageContentView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);
        titleText.setText(query == null ? "" : query.toUpperCase());
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        showEmptyView(false);

        adapter = new TrackListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }


    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offset moves only when tracks are already held. With 50 tracks the next
                // request starts at 50; with none it keeps its current value.
                if (tracks != null && tracks.size() > 0) {
                    offset = tracks.size();
                }
                loadSearchResults();
            }
        });

        adapter.setOnItemClickListener(new TrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playTrack(position);
            }
        });

        adapter.setOnItemMenuClickListener(new TrackListAdapter.OnItemMenuClickListener() {
            @Override
            public void onItemMenuClick(int position) {
                // The position is stored before the request, because the favorites callback and
                // the option handlers read it later.
                selectedIndex = position;
                loadTrackOptions();
            }
        });
    }


    private void playTrack(int selectedIndex) {
        // Describes the list handed to playback: source, name, current quality, and a search URL
        // for the selected track's page.
        PlaylistHeader info = new PlaylistHeader();
        info.sourceName = "Qobuz";
        info.listName = query;
        info.quality = "" + PlayerManager.getInstance().getQuality();
        // Rounds the selection down to the start of its 50-track page. Index 73 gives 73 - 23 =
        // 50.
        int pageOffset = selectedIndex - selectedIndex % 50;
        // The URL asks for the same page (limit 50 at pageOffset) for the encoded query, with the
        // auth token from the current login.
        info.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/catalog/search?limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s",
                50, pageOffset, encodeQuery(query), "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getLoginInfo().authToken);
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        // Adds one new AlbumInfo for each held track of that page, at most 50. With 60 tracks and
        // index 55, pageOffset is 50 and 10 entries are added.
        for (int i = pageOffset; i < tracks.size() && i < pageOffset + 50; i++) {
            list.add(new AlbumInfo());
        }
        // The start position counts from the page start, so index 73 plays entry 23.
        PlaybackService.playSongs(info, list, selectedIndex - pageOffset);
        showAlbum();
    }


    /**
     * Form-encodes the value as UTF-8, so spaces become '+'. A null value gives an empty string.
     * Java always supports UTF-8, so the catch branch, which returns the raw value, does not run
     * in practice.
     */
    private static String encodeQuery(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    private void loadTrackOptions() {
        // The favorites callbacks act only while this flag is true. It is set before the request
        // so that the answer goes on to show the sheet.
        optionsShown = true;

        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // The favorite tracks fetched here set isFavorite and then lead to showOptions.
        loadSection("tracks");
    }


    /**
     * Appends five options with ids 3 to 7 to songOptions, in that order. onOptionSelected looks
     * up the chosen option by its position in the list and then acts on its id.
     */
    private void buildTrackMenu() {
        SongOption likeIt = new SongOption();
        likeIt.checked = true;
        likeIt.enabled = true;
        likeIt.id = 3;
        // The current favorite state picks the remove or the add label and icon.
        if (isFavorite) {
            likeIt.iconResId = R.drawable.icon_option0;
            likeIt.title = resources.getString(R.string.Delete_from_Favorites);
        }
        else {
            likeIt.iconResId = R.drawable.icon_option1;
            likeIt.title = StringResources.getString("qobuz_Add_to_Favorites");
        }
        songOptions.add(likeIt);

        SongOption addToPlayList = new SongOption();
        addToPlayList.checked = true;
        addToPlayList.enabled = true;
        addToPlayList.id = 4;
        addToPlayList.iconResId = R.drawable.icon_option2;
        addToPlayList.title = StringResources.getString("qobuz_Add_to_Playlists");
        songOptions.add(addToPlayList);

        SongOption playNext = new SongOption();
        playNext.checked = true;
        playNext.enabled = true;
        playNext.id = 5;
        playNext.iconResId = R.drawable.icon_option3;
        playNext.title = StringResources.getString("qobuz_Play_next");
        DeviceInfo device = WAApplication.instance.currentDevice;
        // Play next is enabled only when the current device's play mode contains one of the two
        // song-list modes. With no current device it is disabled.
        if (device != null && (device.status.getPlayMode().contains("SONGLIST-NETWORK")
                || device.status.getPlayMode().contains("SONGLIST-LOCAL"))) {
            playNext.enabled = true;
        }
        else {
            playNext.enabled = false;
        }
        songOptions.add(playNext);

        SongOption playAlbums = new SongOption();
        playAlbums.checked = true;
        playAlbums.enabled = true;
        playAlbums.id = 6;
        playAlbums.iconResId = R.drawable.icon_option4_an;
        playAlbums.title = StringResources.getString("qobuz_See_Artist");
        songOptions.add(playAlbums);

        SongOption seeAlbum = new SongOption();
        seeAlbum.checked = true;
        seeAlbum.enabled = true;
        seeAlbum.id = 7;
        seeAlbum.iconResId = R.drawable.icon_option5_an;
        seeAlbum.title = StringResources.getString("qobuz_See_Album");
        songOptions.add(seeAlbum);
    }


    @Override
    public void loadOptions() {
        // When the fragment is not active, songOptions is left exactly as it was.
        if (!isActive()) {
            return;
        }

        // Cleared before the rebuild so that opening the sheet again does not stack a second set
        // of entries.
        if (songOptions != null) {
            songOptions.clear();
        }
        buildTrackMenu();
    }


    @Override
    protected void showOptions(View clickView) {
        // Converts each held TrackParams to an AlbumInfo, skipping other item types and null
        // conversions. The result goes to showSongList along with selectedIndex.
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        for (int i = 0; i < tracks.size(); i++) {
            QobuzItem temp = tracks.get(i);
            if (temp instanceof TrackParams) {
                TrackParams track = (TrackParams) temp;
                AlbumInfo info = track.toAlbumInfo(track);
                if (info != null) {
                    list.add(info);
                }
            }
        }
        showSongList(list, selectedIndex);

        // The options are rebuilt on every show, so the favorite label matches the isFavorite
        // value just fetched.
        loadOptions();
        optionsPopup.setItems(songOptions);
        optionsPopup.showAtLocation(clickView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Cancelling and choosing an item both clear optionsShown, so a late favorites answer will
        // not reopen the sheet.
        optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
            @Override
            public void onCancel() {
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });
        optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {

            @Override
            public void onItemSelected(int flag, List<SongOption> optionIds) {
                optionsShown = false;
                // The flag is used as the position of the chosen entry in songOptions.
                onOptionSelected(flag);
                optionsPopup.dismiss();
            }
        });
    }


    private void removeFromFavorites() {
        // Acts only on a TrackParams row. The success callback is empty, so only a failure shows a
        // toast.
        QobuzItem temp = tracks.get(selectedIndex);
        if (temp instanceof TrackParams) {
            TrackParams track = (TrackParams) temp;
            QobuzApi.removeFavorite("track_ids", track.trackId, new QobuzApi.QobuzApiCallback() {
                @Override
                public void onSuccess(List<QobuzItem> items) {

                }

                @Override
                public void onError(Throwable error, int errCode) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, track.title + " " + StringResources.getString("qobuz_Delete_fail").toLowerCase());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Adds the selected track to the favorite tracks, and shows a toast with its title on both
     * success and failure, posted through the handler.
     */
    public void addToFavorites() {
        QobuzItem temp = tracks.get(selectedIndex);
        if (temp instanceof TrackParams) {
            TrackParams track = (TrackParams) temp;
            String trackId = track.trackId;
            // The title is copied into a final local for the callbacks to use.
            final String title = track.title;
            QobuzApi.addFavorite("track_ids", trackId, new QobuzApi.QobuzApiCallback() {
                @Override
                public void onSuccess(List<QobuzItem> items) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, title  + " " + resources.getString(R.string.added_to_favorites).toLowerCase());
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable error, int errCode) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, title + " " + StringResources.getString("qobuz_Added_failed").toLowerCase());
                            }
                        });
                    }
                }
            });
        }
    }


    protected void onOptionSelected(int index) {
        // index is the position in songOptions; the option's id then chooses the action.
        SongOption option = songOptions.get(index);
        if (option.id == 3) {
            if (isFavorite) {
                removeFromFavorites();
            }
            else {
                addToFavorites();
            }
        }
        else if (option.id == 4) {
            // Id 4 opens the management activity. It passes the track as a data item plus a
            // one-element track list, both as extras.
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            QobuzItem temp = tracks.get(selectedIndex);
            if (temp instanceof TrackParams) {
                TrackParams track = (TrackParams) temp;
                TrackParams trackParams = new TrackParams();
                trackParams.trackId = track.trackId;
                trackParams.title = track.title;
                com.galsaza.model.qobuz.album.AlbumInfo itemParams = new com.galsaza.model.qobuz.album.AlbumInfo();
                itemParams.artistId = track.artistId;
                itemParams.title = track.title;
                itemParams.itemId = track.trackId;
                intent.putExtra("TabQobuzMgtActivity_data_item", itemParams);
                // The list from Arrays.asList is serializable, which lets it go into the intent
                // through the cast.
                List<TrackParams> trackParamsList = Arrays.asList(trackParams);
                intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) trackParamsList);
                startActivity(intent);
            }
        }
        else if (option.id == 5) {
            // Id 5 fills the inherited appendTask as the current queue. Its search URL uses
            // offset, the start of the latest page request, and the track is then appended with
            // the current quality.
            appendTask.copyFrom(appendTask);
            appendTask.listName = "CurrentQueue";
            appendTask.sourceName = "Qobuz";
            appendTask.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/catalog/search?limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s",
                    50, offset, encodeQuery(query), "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getLoginInfo().authToken);
            appendTask.isRadio = false;
            appendTask.quality = "" + PlayerManager.getInstance().getQuality();
            appendTrack(option);
        }
        else if (option.id == 6) {
            // Id 6 builds artist info from the selected track's artist id and name, then replaces
            // the content frame with the artist page.
            QobuzItem selected = tracks.get(selectedIndex);
            if (selected instanceof TrackParams) {
                TrackParams track = (TrackParams) selected;
                ArtistFragment fragment = new ArtistFragment();
                com.galsaza.model.qobuz.album.AlbumInfo artist = new com.galsaza.model.qobuz.album.AlbumInfo();
                artist.artistId = track.artistId;
                artist.artistName = track.artistName;
                fragment.setArtist(artist);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
        else if (option.id == 7) {
            QobuzItem selected = tracks.get(selectedIndex);
            if (selected instanceof TrackParams) {
                // Id 7 converts the selected track to album info and replaces the content frame
                // with the album detail page.
                AlbumDetailFragment detailFragment = new AlbumDetailFragment();
                TrackParams track = (TrackParams) selected;
                com.galsaza.model.qobuz.album.AlbumInfo infoAlbum = track.toAlbum(track);
                detailFragment.setAlbum(infoAlbum);
                replaceFragment(getActivity(), R.id.vfrag, detailFragment, true);
            }
        }
    }

    /**
     * Fetches the favorites of the given section, then shows the sheet on both outcomes, anchored
     * to the page view. A failure counts the track as not a favorite.
     */
    private void loadSection(String section) {
        QobuzApi.getFavorites(section,
                new QobuzApi.QobuzApiCallback() {
                    @Override
                    public void onSuccess(final List<QobuzItem> items) {
                        if (optionsShown) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The track counts as a favorite when its id appears among the
                                    // fetched items.
                                    if (containsTrack(items)) {
                                        isFavorite = true;
                                    }
                                    else {
                                        isFavorite = false;
                                    }
                                    WAApplication.instance.showLoading(getActivity(), false, null);
                                    showOptions(pageContentView);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable error, int errCode) {
                        if (optionsShown) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isFavorite = false;
                                    WAApplication.instance.showLoading(getActivity(), false, null);
                                    showOptions(pageContentView);
                                }
                            });
                        }
                    }
        });
    }


    private void loadSearchResults() {
        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.searchTracks(query, offset, 50,
                tracksCallback);
    }


    /**
     * Shared by every page request. It appends each page to tracks and does not replace them.
     */
    QobuzApi.QobuzApiCallback tracksCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> items) {
            WAApplication.instance.showLoading(getActivity(), false, null);
            if (handler != null && adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                        if (items != null) {
                            // The first element of the response carries the page, and its items
                            // field holds the tracks.
                            TracksResult result = (TracksResult) items.get(0);
                            List<TrackParams> details = result.items;
                            if (tracks == null) {
                                tracks = new ArrayList<QobuzItem>();
                            }
                            if (details != null && details.size() > 0) {
                                tracks.addAll(details);
                            }
                        }
                        // The hint appears only when no tracks are held at all; an empty later
                        // page keeps the list shown.
                        if (tracks == null || tracks.size() == 0) {
                            showEmptyView(true);
                        }
                        else {
                            showEmptyView(false);
                            adapter.setItems(tracks);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public void onError(Throwable error, int errCode) {
            // Nothing is appended on failure. The held list stays visible, and the pull indicator
            // and loading dialog are cleared so the user can pull again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracks == null || tracks.size() == 0) {
                        showEmptyView(true);
                    }
                    else {
                        showEmptyView(false);
                        adapter.setItems(tracks);
                        adapter.notifyDataSetChanged();
                    }
                    listView.onRefreshComplete();
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            });
        }
    };


    /**
     * Returns true only when the selected row is a TrackParams and some TrackParams in items has
     * the same trackId. A null or empty list on either side, or a row of another type, gives
     * false. For example, selected id "5" against ids "3" and "5" gives true.
     */
    private boolean containsTrack(List<QobuzItem> items) {
        if (items != null && items.size() > 0 &&
                tracks != null && tracks.size() > 0) {
            QobuzItem temp = tracks.get(selectedIndex);
            if (temp instanceof TrackParams) {
                TrackParams targetTrack = (TrackParams) temp;
                int listSize = items.size();

                for (int i = 0; i < listSize; i++) {
                    QobuzItem insideItem = items.get(i);
                    if (insideItem instanceof TrackParams) {
                        TrackParams available = (TrackParams) insideItem;
                        // equals is called on the selected track's id, so that id must be non-null
                        // here.
                        if (targetTrack.trackId.equals(available.trackId)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }


    /**
     * Toggles the layout that holds the no-results text, which is read again from resources each
     * time it is shown.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.VISIBLE);
            String emptyString = resources.getString(R.string.global_none_search);
            emptyText.setText(emptyString);
        }
        else {
            infoLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }
}
