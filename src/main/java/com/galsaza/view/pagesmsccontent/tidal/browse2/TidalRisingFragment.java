/*
 * Builds the Tidal "rising" browse page: a playlists grid, an albums grid and a tracks list, each
 * filled from the first category that offers that kind of item. On resume, loadContent shows a
 * progress dialog and asks TidalApi for the categories; risingCallback keeps them in entries and
 * passes them to requestSections, which sends up to three item requests. sectionCallback stores
 * each returned list by type and counts replies against pendingRequests, and updateSections shows
 * the non-empty sections or the empty view once every reply is in. Taps open the search page, the
 * full-list fragments or a detail fragment, or queue the tracks for playback or for an alarm. The
 * static pageOffset is the offset for both the section requests and the queue URL, so the played
 * queue covers the same range as the list on screen.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse2;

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

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse2.RisingTracksFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse2.WhatsNewTracksFragment;
import app.core.ThemeColors;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalRisingFragment extends TidalRefreshFragment implements Observer
{
    /**
     * pageOffset is static, so every instance of this fragment shares it. It is the offset for each
     * section request and for the play-queue URL.
     */
    private static int pageOffset = 0;
    /**
     * Counts this page's section requests issued; completedRequests counts their callbacks,
     * successes and failures alike, and updateSections runs once the two meet.
     */
    private int pendingRequests = 0;
    private int completedRequests = 0;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that builds the
     * fragment. Category results, the delayed dialog dismissals and the hide-event refresh are all
     * posted through it.
     */
    private Handler handler = new Handler();
    private Resources resources = null;

    private LinearLayout playlistsContent = null;
    private RelativeLayout playlistsTitleBar = null;
    private TextView playlistsGroupTitle = null;
    private TextView playlistsMoreButton = null;
    private ExpendGridView playlistsGrid = null;

    private LinearLayout albumsContent = null;
    private RelativeLayout albumsTitleBar = null;
    private TextView albumsGroupTitle = null;
    private TextView albumsMoreButton = null;
    private ExpendGridView albumsGrid = null;

    private LinearLayout tracksContent = null;
    private RelativeLayout tracksTitleBar = null;
    private TextView tracksGroupTitle = null;
    private TextView tracksMoreButton = null;
    private ExpendListView tracksList = null;

    private LinearLayout contentLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    /**
     * Categories from the last non-empty category response; null until one arrives. The section
     * more buttons hand this list on, and playTrack searches it for the tracks category.
     */
    private List<TidalCategory> entries = null;
    /**
     * Each of these three lists is replaced only by a successful section reply of its type. A
     * failed request leaves the old value in place, which is null on the first load.
     * updateSections treats null and empty alike.
     */
    private List<MusicItem> playlists = null;
    private List<MusicItem> albums = null;
    private List<MusicItem> tracks = null;

    private TrackListAdapter playlistsAdapter = null;
    private TrackListAdapter albumsAdapter = null;
    private TrackListAdapter3 tracksAdapter = null;

    /**
     * Runs when the more control of a track row is tapped. It converts every item in the given
     * list to AlbumInfo and drops any item that converts to null. It then shows the song list for
     * the tapped position, sets the option flags and opens the options panel anchored on
     * tracksList. A null or empty list does nothing.
     */
    TrackListAdapter3.TrackDataListener trackLoadCallback = new TrackListAdapter3.TrackDataListener()
    {
        @Override
        public void onMoreClick(int position, List<MusicItem> items)
        {
            if (items != null && items.size() > 0)
            {
                int count = items.size();
                List<AlbumInfo> infos = new ArrayList<>();
                for (int i=0;i<count;i++)
                {
                    AlbumInfo info = MusicItem.toAlbumInfo(items.get(i));
                    if (info != null)
                    {
                        infos.add(info);
                    }
                }

                showSongList(infos, position);
                setOption0Enabled(false);
                loadOptions();
                setOption4Enabled(true);
                setOption7Enabled(true);
                setOption6Enabled(true);
                refreshOption3();

                showOptions(tracksList);
            }
        }
    };

    /**
     * Finds the tapped view by reference, not by id. Each forward branch adds a new fragment into
     * R.id.vfrag and then hides this one through FragmentUtils.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view==backButton)
            {
                FragmentUtils.popBack(getActivity());
            }

            else if (view==moreButton)
            {
                TidalSearchFragment newFragment = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, newFragment, true);

                FragmentUtils.hideFragment(getActivity(), TidalRisingFragment.this);
            }

            else if (view==playlistsMoreButton)
            {
                RisingTracksFragment newFragment = new RisingTracksFragment();
                // The full-list fragment gets the whole category list, the current page title and
                // the section type as a string; the albums branch differs only in the type. The
                // tracks branch uses WhatsNewTracksFragment and setTrackData instead.
                newFragment.setSource(entries, titleView.getText().toString(), "playlists");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, newFragment, true);

                FragmentUtils.hideFragment(getActivity(), TidalRisingFragment.this);
            }
            else if (view==albumsMoreButton)
            {
                RisingTracksFragment newFragment = new RisingTracksFragment();
                newFragment.setSource(entries, titleView.getText().toString(), "albums");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, newFragment, true);

                FragmentUtils.hideFragment(getActivity(), TidalRisingFragment.this);
            }
            else if (view==tracksMoreButton)
            {
                WhatsNewTracksFragment newFragment = new WhatsNewTracksFragment();
                newFragment.setTrackData(entries, titleView.getText().toString(), "tracks");
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, newFragment, true);

                FragmentUtils.hideFragment(getActivity(), TidalRisingFragment.this);
            }
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated only on the first call; later calls return the cached rootView.
        // This keeps lookups and listener binding to one pass per view tree.
        if(rootView == null)
        {
            // Inflated without a parent, so layout params for the root come from the container
            // this method returns into, not from the inflater.
            rootView = inflater.inflate(R.layout.frag_tidal_universe, null);
            // The order matters. Views must be looked up before listeners are attached, and
            // resources and the title views must exist before finishPageSetup applies the theme.
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews()
    {
        // applyTheme reads this, so it has to be set before finishPageSetup runs.
        resources = WAApplication.instance.getResources();

        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        // The top-right more button is shown on this page; clickListener sends it to the search
        // fragment.
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        titleView.setText(StringResources.getString("tidal_TIDAL_Rising").toUpperCase());

        playlistsContent = (LinearLayout)rootView.findViewById(R.id.content_playlists);
        playlistsTitleBar = (RelativeLayout)rootView.findViewById(R.id.vtitle_playlists);
        playlistsGroupTitle = (TextView)rootView.findViewById(R.id.grounp_playlists);
        playlistsMoreButton = (TextView)rootView.findViewById(R.id.vmore_playlists);
        playlistsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_playlists);

        playlistsMoreButton.setText(StringResources.getString("tidal_More"));
        // Each grid adapter is created with its section type string; the albums adapter below
        // follows the same pattern.
        playlistsAdapter = new TrackListAdapter(getActivity(), "playlists", 2);
        playlistsGrid.setAdapter(playlistsAdapter);

        playlistsGroupTitle.setText(StringResources.getString("tidal_Playlists").toUpperCase());
        // Every section starts hidden. Only updateSections makes a section visible, and only when
        // its list has items, so a section whose request failed stays hidden.
        playlistsContent.setVisibility(View.GONE);

        albumsContent = (LinearLayout)rootView.findViewById(R.id.content_albums);
        albumsTitleBar = (RelativeLayout)rootView.findViewById(R.id.vtitle_albums);
        albumsGroupTitle = (TextView)rootView.findViewById(R.id.grounp_albums);
        albumsMoreButton = (TextView)rootView.findViewById(R.id.vmore_albums);
        albumsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_albums);

        albumsMoreButton.setText(StringResources.getString("tidal_More"));
        albumsAdapter = new TrackListAdapter(getActivity(), "albums", 2);
        albumsGrid.setAdapter(albumsAdapter);

        albumsGroupTitle.setText(StringResources.getString("tidal_Albums").toUpperCase());
        albumsContent.setVisibility(View.GONE);

        tracksContent = (LinearLayout)rootView.findViewById(R.id.content_tracks);
        tracksTitleBar = (RelativeLayout)rootView.findViewById(R.id.vtitle_tracks);
        tracksGroupTitle = (TextView)rootView.findViewById(R.id.grounp_tracks);
        tracksMoreButton = (TextView)rootView.findViewById(R.id.vmore_tracks);
        tracksList = (ExpendListView)rootView.findViewById(R.id.vgrid_tracks);

        tracksMoreButton.setText(StringResources.getString("tidal_More"));
        tracksAdapter = new TrackListAdapter3(getActivity(), 10);
        // The adapter gets the same alarm-mode flag that playTrack checks, so rows and tap
        // handling agree on the mode.
        tracksAdapter.setAlarmMode(isAlarmMode);
        tracksList.setAdapter(tracksAdapter);

        tracksGroupTitle.setText(StringResources.getString("tidal_Tracks").toUpperCase());
        tracksContent.setVisibility(View.GONE);

        contentLayout = (LinearLayout)rootView.findViewById(R.id.layout_content);
        emptyLayout = (RelativeLayout)rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView)rootView.findViewById(R.id.emtpy_textview);

        emptyText.setText(StringResources.getString("tidal_NO_Result"));
    }

    @Override
    public void bindPageListeners()
    {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playlistsMoreButton.setOnClickListener(clickListener);
        albumsMoreButton.setOnClickListener(clickListener);
        tracksMoreButton.setOnClickListener(clickListener);

        // Positions from the adapters index the same lists that updateSections passed to them, so
        // openPlaylist, openAlbum and playTrack read playlists, albums and tracks at that
        // position.
        playlistsAdapter.setItemClickListener(new TrackListAdapter.AlbumClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                openPlaylist(position);
            }
        });

        albumsAdapter.setItemClickListener(new TrackListAdapter.AlbumClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                openAlbum(position);
            }
        });

        tracksAdapter.setTrackClickListener(new TrackListAdapter3.TrackClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                playTrack(position);
            }
        });

        tracksAdapter.setTrackDataListener(trackLoadCallback);
    }

    /**
     * Outside alarm mode, tapping the track that already matches the device's play status only
     * shows the play view, with no dialog and no new queue. In every other case it converts all
     * tracks to AlbumInfo and builds a queue header whose URL uses the tracks category, pageOffset
     * and a limit of 50. It then either hands that header to the alarm picker or plays the queue
     * from the tapped position. If no category has tracks, nothing is played.
     */
    private void playTrack(int position)
    {
        if (isAlarmMode || !isCurrentlyPlaying(tracks.get(position)))
        {
            if (tracks != null && tracks.size() > 0)
            {
                int count = tracks.size();
                List<AlbumInfo> infos = new ArrayList<>();
                for (int i=0;i<count;i++)
                {
                    AlbumInfo info = MusicItem.toAlbumInfo(tracks.get(i));
                    if (info != null)
                    {
                        infos.add(info);
                    }
                }

                String queueName = titleView.getText().toString();

                int cate_index = 0;
                boolean found = false;
                // Picks the first non-null category with tracks. requestSections uses the same
                // rule for its tracks request, so the queue URL names the same category as the
                // list shown.
                for (int i=0;i<entries.size();i++)
                {
                    TidalCategory category = entries.get(i);
                    if (category != null && category.hasTracks)
                    {
                        cate_index = i;
                        found = true;
                        break;
                    }
                }

                if (found)
                {
                    TidalCategory category = entries.get(cate_index);
                    if (category != null)
                    {
                        // Uses the same arguments as the tracks request in requestSections. For
                        // example, with pageOffset 0 both cover items 0 to 49 of that category.
                        String queueURL = TidalUrlBuilder.build("rising", category.path, "tracks", pageOffset, 50);
                        PlaylistHeader queueItem = new PlaylistHeader();
                        queueItem.listName = queueName;
                        queueItem.sourceName = "Tidal";
                        queueItem.searchUrl = queueURL;
                        queueItem.isRadio = false;

                        // In alarm mode the queue is handed to the alarm picker instead of being played
                        if(isAlarmMode)
                        {
                            // The alarm label joins the tapped track title and the localized page
                            // name with " - ". This header is returned before playQueue, so alarm
                            // mode never starts playback here.
                            queueItem.listName = this.tracks.get(position).title + " - " + StringResources.getString("tidal_TIDAL_Rising");
                            addToAlarm(queueItem, position);
                            return;
                        }

                        PlaybackService.playQueue(queueItem, infos, position, new Object[0]);
                        // Passing true shows the play view and a loading dialog that closes after
                        // three seconds.
                        setLoading(true);
                    }
                }
            }
        }
        else
        {
            setLoading(false);
        }
    }

    /**
     * Wraps the queue URL in a preset keyed as "Tidal" and reports it to the host activity.
     * startIndex is one more than the row index: tapping the third row (position 2) stores 3. The
     * cast requires the host to be an AlarmMusicSelectActivity; any other host makes it throw
     * ClassCastException.
     */
    private void addToAlarm(PlaylistHeader queueItem, int position)
    {
        PresetResource res = new PresetResource();
        res.searchUrl = queueItem.searchUrl;
        res.startIndex = position+1;

        KeyValueItem source = new KeyValueItem("Tidal", res);
        source.setLabel(queueItem.listName);

        AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity) getActivity();
        activity.onMusicItemSelected(source);
    }

    /**
     * Works on the item returned by MusicItem.copyOf and sets its albumId from its id before
     * giving it to the detail fragment as an album. openPlaylist below passes the list item
     * itself.
     */
    private void openAlbum(int position)
    {
        TidalTracksDetailFragment newFragment = new TidalTracksDetailFragment();
        MusicItem info = MusicItem.copyOf(albums.get(position));
        info.albumId = info.id;
        newFragment.setItemAndType(info, "albums");
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, newFragment, true);

        FragmentUtils.hideFragment(getActivity(), TidalRisingFragment.this);
    }

    private void openPlaylist(int position)
    {
        TidalTracksDetailFragment newFragment = new TidalTracksDetailFragment();
        MusicItem info = playlists.get(position);
        newFragment.setItemAndType(info, "playlists");
        FragmentUtils.addFragment(getActivity(), R.id.vfrag, newFragment, true);

        FragmentUtils.hideFragment(getActivity(), TidalRisingFragment.this);
    }

    @Override
    public void finishPageSetup()
    {
        // The base setup runs first, and then the theme is applied to the section headers and more
        // buttons.
        super.finishPageSetup();

        applyTheme();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Content is fetched again on every resume, not only on the first one.
        loadContent();
    }

    private void loadContent()
    {
        // The progress dialog stays up until a callback dismisses it. The delayed task below
        // dismisses it after 20000 ms in any case, so a request that never answers cannot leave it
        // on screen.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 20000);

        setProgressVisible(false);

        // The category request is posted rather than made directly, so it starts after the rest of
        // onResume has finished on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TidalApi.requestCategories(risingCallback);
            }
        });
    }

    /**
     * One pass picks, for each of playlists, albums and tracks, the first non-null category that
     * has that kind; one category can supply several kinds. For example, with [A(playlists),
     * B(albums, tracks)], playlists come from index 0 and albums and tracks from index 1, which
     * adds 3 to pendingRequests. All counting happens before any request is sent, so a reply that
     * arrives early is still compared against the full total.
     */
    private void requestSections(List<TidalCategory> entries)
    {
        if (entries != null && entries.size() > 0)
        {

            boolean playlistsFound = false;
            boolean albumsFound = false;
            boolean tracksFound = false;

            int playlistsIndex = -1;
            int albumsIndex = -1;
            int tracksIndex = -1;

            int count = entries.size();

            for (int i = 0;i<count;i++)
            {
                TidalCategory cate = entries.get(i);

                if (cate != null)
                {
                    if (!playlistsFound && cate.hasPlaylists)
                    {
                        pendingRequests++;
                        playlistsFound = true;
                        playlistsIndex = i;
                    }

                    if (!albumsFound && cate.hasAlbums)
                    {
                        pendingRequests++;
                        albumsFound = true;
                        albumsIndex = i;
                    }

                    if (!tracksFound && cate.hasTracks)
                    {
                        pendingRequests++;
                        tracksFound = true;
                        tracksIndex = i;
                    }
                }
            }

            // No category offers any of the three kinds, so no request is sent. The dialog is
            // closed here because no section callback will run to close it.
            if (!playlistsFound && !albumsFound && !tracksFound)
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                showEmptyView(true);
                return;
            }

            if (playlistsFound)
            {
                TidalCategory cate = entries.get(playlistsIndex);
                // Each section asks for its own image size string, with the shared pageOffset and
                // a limit of 50.
                TidalApi.requestItems("rising", cate.path, "playlists", "320x214", pageOffset, 50, sectionCallback);
            }

            if (albumsFound)
            {
                TidalCategory cate = entries.get(albumsIndex);
                TidalApi.requestItems("rising", cate.path, "albums", "160x160", pageOffset, 50, sectionCallback);
            }

            if (tracksFound)
            {
                TidalCategory cate = entries.get(tracksIndex);
                TidalApi.requestItems("rising", cate.path, "tracks", "320x320", pageOffset, 50, sectionCallback);
            }
        }
    }

    /**
     * Runs once per completed batch. If all three lists are null or empty, the page shows the
     * empty view. Otherwise each section is shown with fresh adapter data, or hidden if its list
     * is empty. The progress dialog is closed on both paths.
     */
    private void updateSections()
    {
        boolean noPlaylists = (playlists == null || playlists.size() == 0);
        boolean noAlbums = (albums == null || albums.size() == 0);
        boolean noTracks = (tracks == null || tracks.size() == 0);

        if (noPlaylists && noAlbums && noTracks)
        {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            showEmptyView(true);

            return;
        }

        if (noPlaylists)
        {
            playlistsContent.setVisibility(View.GONE);
        }
        else
        {
            playlistsContent.setVisibility(View.VISIBLE);

            playlistsAdapter.setData(playlists);
            playlistsAdapter.notifyDataSetChanged();
        }

        if (noAlbums)
        {
            albumsContent.setVisibility(View.GONE);
        }
        else
        {
            albumsContent.setVisibility(View.VISIBLE);

            albumsAdapter.setData(albums);
            albumsAdapter.notifyDataSetChanged();
        }

        if (noTracks)
        {
            tracksContent.setVisibility(View.GONE);
        }
        else
        {
            tracksContent.setVisibility(View.VISIBLE);

            tracksAdapter.setData(tracks);
            tracksAdapter.notifyDataSetChanged();
        }

        WAApplication.instance.showProgressDialog(getActivity(), false, null);
    }

    /**
     * Returns true only when a current device exists and its play status matches the item's title,
     * artist and album exactly, compared with equals. A null device gives false.
     */
    private boolean isCurrentlyPlaying(MusicItem current_music)
    {
        DeviceInfo current_device = WAApplication.instance.currentDevice;

        if (current_device != null)
        {
            PlayStatus playStatus = current_device.playStatus;

            if (playStatus.albumInfo.title.equals(current_music.title) && playStatus.albumInfo.artist.equals(current_music.artist)
                    && playStatus.albumInfo.album.equals(current_music.album))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Always asks the host activity, cast to MusicContentPagersActivity, to show the play view.
     * With force set, it also shows a loading dialog that a delayed task closes after 3000 ms.
     */
    private void setLoading(boolean force)
    {
        MusicContentPagersActivity activity = (MusicContentPagersActivity) getActivity();
        activity.showPlayView(true);

        if (force)
        {
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    /**
     * Switches between the content layout and the empty layout, so exactly one of them is visible
     * after each call.
     */
    private void showEmptyView(boolean is_empty)
    {
        if (is_empty)
        {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every section reply. The type string chooses which list to replace; any other type
     * is still counted but stores nothing.
     */
    TidalApi.TidalListCallback sectionCallback = new TidalApi.TidalListCallback()
    {
        @Override
        public void onSuccess(String type, int offset, List<MusicItem> list)
        {
            // The counter goes up before the comparison, so the reply that completes the batch
            // triggers the update itself.
            ++completedRequests;

            if (handler != null)
            {
                if (type.equals("playlists"))
                {
                    playlists = list;
                }
                else if (type.equals("albums"))
                {
                    albums = list;
                }
                else if (type.equals("tracks"))
                {
                    tracks = list;
                }

                // With pendingRequests at 3, the first two replies bring the count to 1 and 2 and
                // do nothing; the third reaches 3 and calls updateSections. The >= comparison
                // means any reply after that also refreshes the view.
                if (completedRequests >= pendingRequests)
                {
                    updateSections();
                }
            }
        }

        @Override
        public void onFailure(Throwable error)
        {
            // A failure counts as a completion, so one failed section cannot stop the others from
            // being shown. The list for that type keeps its previous value.
            ++completedRequests;

            if (completedRequests >= pendingRequests)
            {
                updateSections();
            }
        }
    };

    /**
     * Takes the category reply and posts its handling to the handler, so view changes and the
     * section requests happen on that thread.
     */
    TidalApi.DiscoveryCallback risingCallback = new TidalApi.DiscoveryCallback()
    {
        @Override
        public void onSuccess(final List<TidalCategory> categories)
        {
            if (handler==null)
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
            else
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (categories != null && categories.size() > 0) {
                            showEmptyView(false);
                            // entries is stored before the section requests go out, so the more
                            // buttons and playTrack see the same categories that the sections were
                            // requested from.
                            entries = categories;
                            requestSections(categories);
                        } else {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showEmptyView(true);
                        }
                    }
                });
            }
        }

        // A failed category request ends loading and shows the empty view, through the handler
        // when there is one.
        @Override
        public void onFailure(Throwable error)
        {
            if (handler==null)
            {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
            else
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        showEmptyView(true);
                    }
                });
            }
        }
    };

    /**
     * Observer hook. After the base handling, a fragment-hide event triggers a posted
     * notifyDataSetChanged on the tracks adapter, so the track rows are redrawn. Other events get
     * only the base handling.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        if(data instanceof FragmentEvent)
        {
            FragmentEvent fragmentEvent = (FragmentEvent)data;
            if(fragmentEvent.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (tracksAdapter != null)
                            {
                                tracksAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Group icons are tinted with the light theme color, and the more icon and all header texts
     * use the pressed color. One tinted more drawable instance is set on all three more buttons,
     * so they share its bounds and state.
     */
    private void applyTheme()
    {
        int pressed_color = ThemeColors.pressedText;
        int light_color = ThemeColors.lightText;

        Drawable d1 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.sourcemanage_tidalhome_005), light_color);
        if(d1 != null)
        {
            // setCompoundDrawables draws with the drawable's current bounds. Without setBounds the
            // icon would have empty bounds and not appear; the more icon gets the same call each
            // time it is reused.
            d1.setBounds(0, 0, d1.getMinimumWidth(), d1.getMinimumHeight());
            playlistsGroupTitle.setCompoundDrawables(d1, null, null, null);
        }
        playlistsGroupTitle.setTextColor(pressed_color);

        Drawable d1_more = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.select_icon_menu_local_more), ThemeColors.pressedText);
        if(d1_more != null)
        {
            d1_more.setBounds(0, 0, d1_more.getMinimumWidth(), d1_more.getMinimumHeight());
            playlistsMoreButton.setCompoundDrawables(null, null, d1_more, null);
        }
        playlistsMoreButton.setTextColor(pressed_color);

        Drawable d2 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.sourcemanage_tidalhome_009), light_color);
        if(d2 != null)
        {
            d2.setBounds(0, 0, d2.getMinimumWidth(), d2.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(d2, null, null, null);
        }
        albumsGroupTitle.setTextColor(pressed_color);

        if(d1_more != null)
        {
            d1_more.setBounds(0, 0, d1_more.getMinimumWidth(), d1_more.getMinimumHeight());
            albumsMoreButton.setCompoundDrawables(null, null, d1_more, null);
        }
        albumsMoreButton.setTextColor(pressed_color);

        Drawable d3 = StringResources.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.sourcemanage_tidalhome_010), light_color);
        if(d3 != null)
        {
            d3.setBounds(0, 0, d3.getMinimumWidth(), d3.getMinimumHeight());
            tracksGroupTitle.setCompoundDrawables(d3, null, null, null);
        }
        tracksGroupTitle.setTextColor(pressed_color);

        if(d1_more != null)
        {
            d1_more.setBounds(0, 0, d1_more.getMinimumWidth(), d1_more.getMinimumHeight());
            tracksMoreButton.setCompoundDrawables(null, null, d1_more, null);
        }
        tracksMoreButton.setTextColor(pressed_color);
    }
}
