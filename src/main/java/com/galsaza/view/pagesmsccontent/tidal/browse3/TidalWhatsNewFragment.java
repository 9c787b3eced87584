/*
 * Shows a streaming service's "What's New" page as three sections (playlists, albums and tracks),
 * and opens or plays what the user taps. Each onResume shows a progress dialog and asks TidalApi
 * for featured categories. featuredLoadCallback posts the result to the handler, and
 * requestFeaturedSections then sends up to three list requests. sectionLoadCallback stores each
 * result and counts it against pendingRequests. When the last one arrives, refreshSections shows
 * only the sections that have data. Views are built once in createView, and initPageViews must run
 * before bindPageListeners and applyIconColors, which use the views and adapters it creates.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse3;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalWhatsNewFragment extends TidalRefreshFragment implements Observer
{

    /**
     * Static, so every instance shares it. It is passed as the start offset, with a page size of
     * 50, both to the section requests and to the track URL that playTrack builds.
     */
    private static int offset = 0;

    // Request counter for concurrent section loading
    private int pendingRequests = 0;
    /**
     * Paired with pendingRequests: refreshSections runs once completedRequests reaches
     * pendingRequests. With three sections requested, the third callback (a result or an error)
     * triggers the refresh.
     */
    private int completedRequests = 0;

    // View references
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created with the fragment, so posted work runs on the thread that constructed it. The API
     * callbacks post here and check it for null before doing any UI work.
     */
    private Handler handler = new Handler();
    /**
     * Set in initPageViews and read by applyIconColors to load drawables, so icons can only be
     * applied after the views are initialised.
     */
    private Resources resources = null;

    // Playlists section
    private LinearLayout playlistsContent = null;
    private RelativeLayout playlistsTitleBar = null;
    private TextView playlistsGroupTitle = null;
    private TextView playlistsMoreButton = null;
    private ExpendGridView playlistsGrid = null;

    // Albums section
    private LinearLayout albumsContent = null;
    private RelativeLayout albumsTitleBar = null;
    private TextView albumsGroupTitle = null;
    private TextView albumsMoreButton = null;
    private ExpendGridView albumsGrid = null;

    // Tracks section
    private LinearLayout tracksContent = null;
    private RelativeLayout tracksTitleBar = null;
    private TextView tracksGroupTitle = null;
    private TextView tracksMoreButton = null;
    private ExpendListView tracksList = null;

    // Empty state
    private LinearLayout contentLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    // Data
    private List<TidalCategory> featuredItems = null;
    /**
     * Set by sectionLoadCallback according to the result type. These lists are not cleared on
     * reload, so a section whose request fails keeps the previous load's items. refreshSections
     * treats null and empty the same way.
     */
    private List<MusicItem> playlistItems = null;
    private List<MusicItem> albumItems = null;
    private List<MusicItem> trackItems = null;

    // Adapters
    private TrackListAdapter playlistsAdapter = null;
    private TrackListAdapter albumsAdapter = null;
    private TrackListAdapter3 tracksAdapter = null;

    /**
     * Registered on tracksAdapter in bindPageListeners. For a non-empty list it converts each item
     * to AlbumInfo, drops items that convert to null, shows that list with the reported total, and
     * then sets the option states anchored on tracksList. A null or empty list changes nothing.
     */
    TrackListAdapter3.TrackDataListener tracksLoadListener = new TrackListAdapter3.TrackDataListener() {
        @Override
        public void onTrackData(int totalCount, List<MusicItem> items) {
            if (items != null && items.size() > 0) {
                int count = items.size();
                List<AlbumInfo> albumInfos = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    AlbumInfo info = MusicItem.toAlbumInfo(items.get(i));
                    if (info != null) {
                        albumInfos.add(info);
                    }
                }
                // Only converted items are passed, so the list shown can be shorter than both
                // items.size() and totalCount.
                showSongList(albumInfos, totalCount);
                setOption0Enabled(false);
                loadOptions();
                setOption4Enabled(true);
                setOption6Enabled(true);
                setOption7Enabled(true);
                refreshOption3();
                showOptions(tracksList);
            }
        }
    };

    /**
     * One listener serves the back, search and three section "more" views, and it tells them apart
     * by identity. Each branch that opens a page adds the new fragment into R.id.vfrag with the
     * back-stack flag set, then calls attachFragment with this fragment.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentUtils.popBackStack(getActivity());
            } else if (v == moreButton) {
                // Open search fragment
                TidalSearchFragment searchFragment = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, searchFragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalWhatsNewFragment.this);
            } else if (v == playlistsMoreButton) {
                // Open browse tracks fragment for playlists
                TidalTracksFragment tracksFragment = new TidalTracksFragment();
                String sectionName = StringResources.getString("tidal_Playlists");
                // The title is the page title, then ": ", then the section name, so a title X with
                // section Y gives "X: Y". The full category list is passed, and the type string
                // names the section to browse.
                tracksFragment.setData(featuredItems, titleView.getText().toString() + ": " + sectionName, "playlists");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalWhatsNewFragment.this);
            } else if (v == albumsMoreButton) {
                // Open browse tracks fragment for albums
                TidalTracksFragment tracksFragment = new TidalTracksFragment();
                String sectionName = StringResources.getString("tidal_Albums");
                tracksFragment.setData(featuredItems, titleView.getText().toString() + ": " + sectionName, "albums");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalWhatsNewFragment.this);
            } else if (v == tracksMoreButton) {
                // Open browse tracks fragment for tracks
                TidalWhatsNewTracksFragment tracksFragment = new TidalWhatsNewTracksFragment();
                String sectionName = StringResources.getString("tidal_Tracks");
                tracksFragment.setData(featuredItems, titleView.getText().toString() + ": " + sectionName, "tracks");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalWhatsNewFragment.this);
            }
        }
    };

    /**
     * Receives the discovery result and moves the work onto the handler. A non-empty list hides
     * the empty layout, keeps the categories and requests the sections. A null or empty list
     * closes the dialog and shows the empty layout. With no handler, only the dialog is closed.
     */
    TidalApi.DiscoveryCallback featuredLoadCallback = new TidalApi.DiscoveryCallback() {
        @Override
        public void onCategoriesLoaded(final List<TidalCategory> categories) {
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (categories != null && categories.size() > 0) {
                            setEmptyState(false);
                            featuredItems = categories;
                            // The progress dialog stays open here; refreshSections, the
                            // empty-state path in requestFeaturedSections, or the 20-second timer
                            // in loadFeaturedContent closes it.
                            requestFeaturedSections(categories);
                        } else {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            setEmptyState(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(Throwable error) {
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        setEmptyState(true);
                    }
                });
            }
        }
    };

    /**
     * Shared by all the section requests; the type argument says which list a result fills. A type
     * other than the three known ones still counts toward completion but stores nothing.
     */
    TidalApi.TidalListCallback sectionLoadCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onListLoaded(final String type, int totalCount, final List<MusicItem> items) {
            // The count goes up before the handler check, so a result that arrives after the
            // handler is gone still counts toward completion. Both counters belong to this
            // instance and are reset when a new set of section requests starts.
            completedRequests++;
            if (handler != null) {
                if (type.equals("playlists")) {
                    playlistItems = items;
                } else if (type.equals("albums")) {
                    albumItems = items;
                } else if (type.equals("tracks")) {
                    trackItems = items;
                }

                // Only refresh display once all requests are complete
                if (completedRequests >= pendingRequests) {
                    refreshSections();
                }
            }
        }

        @Override
        public void onListError(Throwable error) {
            // A failure counts as a completion, so the sections that did load are still shown once
            // every request has answered.
            completedRequests++;
            if (completedRequests >= pendingRequests) {
                refreshSections();
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageContentView is built only on the first call, and later calls return the same view
        // with its listeners already bound. The three setup calls must keep this order: listeners
        // need the views and adapters from initPageViews, and finishPageSetup colours views that
        // initPageViews found.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_universe, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return pageContentView;
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        this.backButton = (Button) pageContentView.findViewById(R.id.vback);
        this.titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        this.moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        this.moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        // This upper-cased text is reused as the prefix for the "more" page titles and as the
        // playlist name in playTrack.
        titleView.setText(StringResources.getString("tidal_What_s_New").toUpperCase());

        // Playlists section init
        this.playlistsContent = (LinearLayout) pageContentView.findViewById(R.id.content_playlists);
        this.playlistsTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_playlists);
        this.playlistsGroupTitle = (TextView) pageContentView.findViewById(R.id.grounp_playlists);
        this.playlistsMoreButton = (TextView) pageContentView.findViewById(R.id.vmore_playlists);
        this.playlistsGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid_playlists);
        this.playlistsMoreButton.setText(StringResources.getString("tidal_More"));
        this.playlistsAdapter = new TrackListAdapter(getActivity(), "playlists", 4);
        this.playlistsGrid.setAdapter(this.playlistsAdapter);
        this.playlistsGroupTitle.setText(StringResources.getString("tidal_Playlists").toUpperCase());
        this.playlistsContent.setVisibility(View.GONE);

        // Albums section init
        this.albumsContent = (LinearLayout) pageContentView.findViewById(R.id.content_albums);
        this.albumsTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_albums);
        this.albumsGroupTitle = (TextView) pageContentView.findViewById(R.id.grounp_albums);
        this.albumsMoreButton = (TextView) pageContentView.findViewById(R.id.vmore_albums);
        this.albumsGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid_albums);
        this.albumsMoreButton.setText(StringResources.getString("tidal_More"));
        this.albumsAdapter = new TrackListAdapter(getActivity(), "albums", 4);
        this.albumsGrid.setAdapter(this.albumsAdapter);
        this.albumsGroupTitle.setText(StringResources.getString("tidal_Albums").toUpperCase());
        this.albumsContent.setVisibility(View.GONE);

        // Tracks section init
        this.tracksContent = (LinearLayout) pageContentView.findViewById(R.id.content_tracks);
        this.tracksTitleBar = (RelativeLayout) pageContentView.findViewById(R.id.vtitle_tracks);
        this.tracksGroupTitle = (TextView) pageContentView.findViewById(R.id.grounp_tracks);
        this.tracksMoreButton = (TextView) pageContentView.findViewById(R.id.vmore_tracks);
        this.tracksList = (ExpendListView) pageContentView.findViewById(R.id.vgrid_tracks);
        this.tracksMoreButton.setText(StringResources.getString("tidal_More"));
        this.tracksAdapter = new TrackListAdapter3(getActivity(), 10);
        // The adapter receives isAlarmMode as it stands when the view is created. playTrack reads
        // the field again at tap time.
        this.tracksAdapter.setAlarmMode(isAlarmMode);
        this.tracksList.setAdapter(this.tracksAdapter);
        this.tracksGroupTitle.setText(StringResources.getString("tidal_Tracks").toUpperCase());
        this.tracksContent.setVisibility(View.GONE);

        // Empty state init
        this.contentLayout = (LinearLayout) pageContentView.findViewById(R.id.layout_content);
        this.emptyLayout = (RelativeLayout) pageContentView.findViewById(R.id.emtpy_layout);
        this.emptyTextView = (TextView) pageContentView.findViewById(R.id.emtpy_textview);
        this.emptyTextView.setText(StringResources.getString("tidal_NO_Result"));
    }

    @Override
    public void bindPageListeners() {
        // All five views share clickListener, which dispatches on the view passed to onClick.
        this.backButton.setOnClickListener(clickListener);
        this.moreButton.setOnClickListener(clickListener);
        this.playlistsMoreButton.setOnClickListener(clickListener);
        this.albumsMoreButton.setOnClickListener(clickListener);
        this.tracksMoreButton.setOnClickListener(clickListener);

        // Playlist click handler
        this.playlistsAdapter.setOnItemClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int position) {
                openPlaylist(position);
            }
        });

        // Album click handler
        this.albumsAdapter.setOnItemClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int position) {
                openAlbum(position);
            }
        });

        // Track click handler: play the selected track
        this.tracksAdapter.setOnItemClickListener(new TrackListAdapter3.TrackClickListener() {
            @Override
            public void onItemClick(int position) {
                playTrack(position);
            }
        });
        // The adapter reports loaded track data through tracksLoadListener, which updates the song
        // list and the options.
        tracksAdapter.setOnTrackDataListener(tracksLoadListener);
    }

    // ==================== Track Playback ====================

    private void playTrack(int position) {
        if (!isAlarmMode && isCurrentlyPlaying(trackItems.get(position))) {
            setLoading(false);
        } else {
            List<MusicItem> data = trackItems;
            if (data != null && data.size() > 0) {
                int count = data.size();
                List<AlbumInfo> albumInfos = new ArrayList<>();
                // playIndex drops by one for each null conversion before the tap. With five items
                // where item 1 converts to null, tapping position 3 gives four AlbumInfos and
                // playIndex 2, which is the same track.
                int playIndex = position;
                for (int i = 0; i < count; i++) {
                    AlbumInfo info = MusicItem.toAlbumInfo(data.get(i));
                    if (info != null) {
                        albumInfos.add(info);
                    } else if (i < position) {
                        playIndex--;
                    }
                }

                String albumName = titleView.getText().toString();
                TidalCategory tidalCategory = null;
                boolean isFound = false;
                int i = 0;
                int categoryIndex = -1;
                // Bounded by the category count
                while (i < featuredItems.size()) {
                    TidalCategory category = featuredItems.get(i);
                    if (category == null || !category.hasTracks) {
                        i++;
                    } else {
                        isFound = true;
                        categoryIndex = i;
                        break;
                    }
                }

                if (isFound) {
                    tidalCategory = featuredItems.get(categoryIndex);
                    if (tidalCategory != null) {
                        // Uses the same offset and page size of 50 as the track section request.
                        String songUrl = TidalUrlBuilder.buildUrl("featured", tidalCategory.path, "tracks", offset, 50);
                        PlaylistHeader item = new PlaylistHeader();
                        item.listName = albumName;
                        item.sourceName = "Tidal";
                        item.searchUrl = songUrl;
                        item.isRadio = false;
                        if (isAlarmMode) {
                            MusicItem field = data.get(position);
                            // In alarm mode the name becomes the track title, then " - ", then the
                            // localised What's New string, and the selection goes to the alarm
                            // screen instead of playback.
                            item.listName = field.title + " - " + StringResources.getString("tidal_What_s_New");
                            selectAlarmMusic(item, position);
                        } else {
                            // position indexes trackItems. albumInfos holds only the items that
                            // converted to a non-null AlbumInfo, so playIndex is used for it.
                            PlaybackService.playTracks(item, albumInfos, playIndex, new Object[0]);
                            // Shows the playing view and a loading dialog that closes itself after
                            // three seconds.
                            setLoading(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called only from playTrack when isAlarmMode is set. The cast throws ClassCastException
     * unless getActivity() returns an AlarmMusicSelectActivity.
     */
    private void selectAlarmMusic(PlaylistHeader item, int position) {
        PresetResource res = new PresetResource();
        res.searchUrl = item.searchUrl;
        // res.startIndex is position plus one, so tapping the first track stores 1.
        res.startIndex = position + 1;
        // The selection carries the key "Tidal", the search URL with its one-based start, and the
        // list name as its label.
        KeyValueItem selection = new KeyValueItem("Tidal", res);
        selection.setLabel(item.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(selection);
    }

    // ==================== Navigation ====================

    private void openAlbum(int position) {
        // Works on the result of MusicItem.copyOf rather than the entry in albumItems, then sets
        // its detailId to albumId before opening the album detail page.
        TidalTracksDetailFragment detailFragment = new TidalTracksDetailFragment();
        MusicItem item = MusicItem.copyOf(albumItems.get(position));
        item.detailId = item.albumId;
        detailFragment.setItemAndType(item, "albums");
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
        FragmentUtils.attachFragment(getActivity(), TidalWhatsNewFragment.this);
    }

    /**
     * Unlike openAlbum, this passes the list entry as it is, with no copy and no detailId change.
     */
    private void openPlaylist(int position) {
        TidalTracksDetailFragment detailFragment = new TidalTracksDetailFragment();
        MusicItem item = playlistItems.get(position);
        detailFragment.setItemAndType(item, "playlists");
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
        FragmentUtils.attachFragment(getActivity(), TidalWhatsNewFragment.this);
    }

    // ==================== Lifecycle ====================

    @Override
    public void finishPageSetup() {
        // The superclass setup runs first, then the section icons and colours are applied.
        super.finishPageSetup();
        applyIconColors();
    }

    @Override
    public void onResume() {
        // The content is reloaded on every resume, including a return from a page this fragment
        // opened, so each return sends a fresh set of requests.
        super.onResume();
        loadFeaturedContent();
    }

    // ==================== Data Loading ====================

    private void loadFeaturedContent() {
        // The dialog is closed by a 20-second timer as a fallback in case no callback closes it.
        // Discovery is posted rather than called directly, so it starts after the current message
        // on the handler's thread.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 20000);

        setProgressVisible(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                TidalApi.discoverFeatured(featuredLoadCallback);
            }
        });
    }

    /**
     * Takes, for each section type, the first non-null category that has it, so one category can
     * feed several sections. For categories [A with playlists, B with albums and tracks], it
     * requests playlists from A and albums and tracks from B, and pendingRequests becomes 3. If no
     * category has any section, it closes the dialog and shows the empty layout without sending a
     * request.
     */
    private void requestFeaturedSections(List<TidalCategory> categories) {
        if (categories != null && categories.size() > 0) {
            int count = categories.size();
            boolean playlistCategoryExist = false;
            boolean albumCategoryExist = false;
            boolean trackCategoryExist = false;
            int playlistIndex = -1;
            int albumIndex = -1;
            int trackIndex = -1;
            // Both counters are reset and pendingRequests is counted in full before any request is
            // sent, so a callback from this round compares against the complete total.
            pendingRequests = 0;
            completedRequests = 0;

            for (int i = 0; i < count; i++) {
                TidalCategory category = categories.get(i);
                if (category != null) {
                    if (!playlistCategoryExist && category.hasPlaylists) {
                        playlistCategoryExist = true;
                        playlistIndex = i;
                        pendingRequests++;
                    }
                    if (!albumCategoryExist && category.hasAlbums) {
                        albumCategoryExist = true;
                        albumIndex = i;
                        pendingRequests++;
                    }
                    if (!trackCategoryExist && category.hasTracks) {
                        trackCategoryExist = true;
                        trackIndex = i;
                        pendingRequests++;
                    }
                }
            }

            if (!playlistCategoryExist && !albumCategoryExist && !trackCategoryExist) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                setEmptyState(true);
                return;
            }

            if (playlistCategoryExist) {
                // Each request asks for 50 items from offset, with its own size string, and
                // reports to sectionLoadCallback.
                TidalApi.loadList("featured", categories.get(playlistIndex).path, "playlists", "320x214", offset, 50, sectionLoadCallback);
            }

            if (albumCategoryExist) {
                TidalApi.loadList("featured", categories.get(albumIndex).path, "albums", "160x160", offset, 50, sectionLoadCallback);
            }

            if (trackCategoryExist) {
                TidalApi.loadList("featured", categories.get(trackIndex).path, "tracks", "320x320", offset, 50, sectionLoadCallback);
            }
        }
    }

    /**
     * A section with a null or empty list is hidden; a non-empty one is shown and its list handed
     * to the adapter. When all three are empty, the empty layout replaces the content. The dialog
     * is closed in both branches. The content layout was already made visible by
     * featuredLoadCallback before the requests went out.
     */
    private void refreshSections() {
        boolean emptyPlaylist;
        if (playlistItems != null && playlistItems.size() != 0) {
            emptyPlaylist = false;
        } else {
            emptyPlaylist = true;
        }
        boolean emptyAlbum;
        if (albumItems != null && albumItems.size() != 0) {
            emptyAlbum = false;
        } else {
            emptyAlbum = true;
        }
        boolean emptyTrack;
        if (trackItems != null && trackItems.size() != 0) {
            emptyTrack = false;
        } else {
            emptyTrack = true;
        }

        // If all sections empty, show empty state
        if (emptyPlaylist && emptyAlbum && emptyTrack) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            setEmptyState(true);
        } else {
            // Show/hide sections
            if (emptyPlaylist) {
                playlistsContent.setVisibility(View.GONE);
            } else {
                playlistsContent.setVisibility(View.VISIBLE);
                playlistsAdapter.setItems(playlistItems);
                playlistsAdapter.notifyDataSetChanged();
            }

            if (emptyAlbum) {
                albumsContent.setVisibility(View.GONE);
            } else {
                albumsContent.setVisibility(View.VISIBLE);
                albumsAdapter.setItems(albumItems);
                albumsAdapter.notifyDataSetChanged();
            }

            if (emptyTrack) {
                tracksContent.setVisibility(View.GONE);
            } else {
                tracksContent.setVisibility(View.VISIBLE);
                tracksAdapter.setItems(trackItems);
                tracksAdapter.notifyDataSetChanged();
            }

            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    }

    // ==================== Playback Status ====================

    private boolean isCurrentlyPlaying(MusicItem item) {
        boolean playing = false;
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            PlayStatus status = device.playStatus;
            if (status.albumInfo.title.equals(item.title) && status.albumInfo.artist.equals(item.artist) && status.albumInfo.album.equals(item.album)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * The cast requires the host activity to be a MusicContentPagersActivity. With refresh true it
     * also shows a loading dialog and closes it three seconds later.
     */
    private void setLoading(boolean refresh) {
        ((MusicContentPagersActivity) getActivity()).showPlayingView(true);
        if (refresh) {
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    // ==================== UI ====================

    private void setEmptyState(boolean empty) {
        if (empty) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    // ==================== Events and Theme ====================

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        if (arg instanceof FragmentEvent) {
            FragmentEventType eventType = ((FragmentEvent) arg).getType();
            if (eventType == FragmentEventType.TYPE_FRAGMENT_HIDE && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tracksAdapter != null) {
                            tracksAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Section icons are tinted with the light text colour, while section titles and the "more"
     * buttons use the pressed text colour. It depends on resources and the section views set in
     * initPageViews.
     */
    private void applyIconColors() {
        int pressedTextColor = ThemeColors.pressedText;
        int lightTextColor = ThemeColors.lightText;

        // Playlists icon
        Drawable playlistIcon = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_005), lightTextColor);
        if (playlistIcon != null) {
            playlistIcon.setBounds(0, 0, playlistIcon.getMinimumWidth(), playlistIcon.getMinimumHeight());
            playlistsGroupTitle.setCompoundDrawables(playlistIcon, null, null, null);
        }
        playlistsGroupTitle.setTextColor(pressedTextColor);

        // Playlists more button icon
        Drawable moreIcon = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.select_icon_menu_local_more), ThemeColors.pressedText);
        if (moreIcon != null) {
            moreIcon.setBounds(0, 0, moreIcon.getMinimumWidth(), moreIcon.getMinimumHeight());
            playlistsMoreButton.setCompoundDrawables(null, null, moreIcon, null);
        }
        playlistsMoreButton.setTextColor(pressedTextColor);

        // Albums icon
        Drawable albumIcon = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_009), lightTextColor);
        if (albumIcon != null) {
            albumIcon.setBounds(0, 0, albumIcon.getMinimumWidth(), albumIcon.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(albumIcon, null, null, null);
        }
        albumsGroupTitle.setTextColor(pressedTextColor);

        // Albums more button icon
        if (moreIcon != null) {
            moreIcon.setBounds(0, 0, moreIcon.getMinimumWidth(), moreIcon.getMinimumHeight());
            albumsMoreButton.setCompoundDrawables(null, null, moreIcon, null);
        }
        albumsMoreButton.setTextColor(pressedTextColor);

        // Tracks icon
        Drawable trackIcon = StringResources.tintDrawable(WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_010), lightTextColor);
        if (trackIcon != null) {
            trackIcon.setBounds(0, 0, trackIcon.getMinimumWidth(), trackIcon.getMinimumHeight());
            tracksGroupTitle.setCompoundDrawables(trackIcon, null, null, null);
        }
        tracksGroupTitle.setTextColor(pressedTextColor);

        // Tracks more button icon
        if (moreIcon != null) {
            moreIcon.setBounds(0, 0, moreIcon.getMinimumWidth(), moreIcon.getMinimumHeight());
            tracksMoreButton.setCompoundDrawables(null, null, moreIcon, null);
        }
        tracksMoreButton.setTextColor(pressedTextColor);
    }
}
