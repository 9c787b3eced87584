/*
 * Napster My Music list page: the view is built once through initPageViews, bindPageListeners and
 * finishPageSetup, which set the title and adapter for the content type, wire taps and start the
 * load. The load's callback fills items, turning library tracks into their albums or artists when
 * needed, and refresh copies items into the adapter. Taps go to open, which pushes an album or
 * artist page or builds a PlaylistHeader for play. Option-menu actions and album changes come back
 * through the action callbacks and remove, which drops the item and refreshes.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.AlbumListAdapter;
import com.galsaza.adapter.rhapsody.ArtistListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackLoader;
import com.galsaza.adapter.rhapsody.StationListAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.ArtistItem2;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of the user's Napster My Music, by content type: 0 favourite tracks, 1 favourite albums, 2 library
 * tracks, 3 library albums (the albums of the library tracks), 4 library artists (their artists), 6 stations.
 * A tapped track plays its list from there, a station plays, an album or artist opens its page; the tracks and
 * stations have the option menu, and what the menu takes out of the list (or a favourite album removed on its
 * page) leaves it.
 */
public class ContextFragment extends RhapsodyBaseFragment implements OnAlbumChangedListener {

    /**
     * Set before the view is created; it indexes TITLES and picks the adapter, the loader and how
     * items are shown.
     */
    private int contentType;
    /**
     * The page's own model; the adapter only ever gets copies of it from refresh.
     */
    private final List<Object> items = new ArrayList<Object>();
    private BaseAdapter adapter;

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }

    /**
     * Indexed directly by content type, so the order must match the types 0 to 6; position 5 holds
     * an empty string.
     */
    private static final String[] TITLES = {"napster_Favorites", "napster_Favorite_Albums", "napster_Tracks",
            "napster_Albums", "napster_Artists", "", "napster_Stations"};

    @Override
    public void initPageViews() {
        ((TextView) contentView.findViewById(R.id.vtitle)).setText(
                StringResources.getString(WAApplication.instance, 0, TITLES[contentType]).toUpperCase());
        contentView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        initPageView(contentView);
        ptrListView = (PTRListView) contentView.findViewById(R.id.vlist);
        // Track types get the track adapter with the alarm flag and the option callback; any type
        // not 0 to 4 falls through to the station adapter.
        if (contentType == 0 || contentType == 2) {
            RhapsodyTrackListAdapter tracks = new RhapsodyTrackListAdapter(this);
            tracks.setAlarmMode(isAlarmMode);
            tracks.setCallback(trackCallback);
            adapter = tracks;
        } else if (contentType == 1 || contentType == 3) {
            adapter = new AlbumListAdapter(this);
        } else if (contentType == 4) {
            adapter = new ArtistListAdapter(this);
        } else {
            StationListAdapter stations = new StationListAdapter(this);
            stations.setAlarmMode(isAlarmMode);
            stations.setSelectCallback(stationCallback);
            adapter = stations;
        }
        ptrListView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // positions are one ahead of the items, as on the other list pages
                int index = pos - 1;
                // Also drops taps on rows outside the items, such as position 0 or a row past the
                // end.
                if (index >= 0 && index < items.size()) {
                    open(index);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
        // Either outcome hides the loading notice before the list is set.
        DataLoadCallback callback = new DataLoadCallback() {
            @Override
            public void onSuccess(List list) {
                showToast(null, false, 0);
                setItems(list);
            }

            @Override
            public void onFailure(Throwable error) {
                showToast(null, false, 0);
                setItems(null);
            }
        };
        // Types 0, 1 and 6 have their own loads; every other type, including 3 and 4, loads the
        // library tracks and lets setItems derive albums or artists from them.
        if (contentType == 0) {
            RhapsodyApi.loadFavoriteTracks(sourceId, 999, 0, callback, false);
        } else if (contentType == 1) {
            RhapsodyApi.loadFavoriteAlbums(sourceId, callback, false);
        } else if (contentType == 6) {
            RhapsodyApi.loadStations(sourceId, callback);
        } else {
            RhapsodyApi.loadLibraryTracks(sourceId, 999, 0, callback, false);
        }
    }

    /** The loaded list as the type shows it: library albums and artists come from the library tracks. */
    private void setItems(List list) {
        items.clear();
        // A failed load passes null, which leaves the list empty and shows the no-result view.
        if (list != null) {
            List<String> ids = new ArrayList<String>();
            for (Object item : list) {
                Object shown = item;
                // Types 3 and 4 show the track's album or artist instead of the track itself.
                if (contentType == 3) {
                    shown = ((CatalogItem) item).album;
                } else if (contentType == 4) {
                    shown = ((CatalogItem) item).artist;
                }
                String id = shown instanceof AlbumItem ? ((AlbumItem) shown).id
                        : shown instanceof ArtistItem ? ((ArtistItem) shown).id : null;
                // Null entries are skipped, and from type 3 up an id already seen is skipped, so
                // three library tracks on albums a1, a1 and a2 show two albums. Items without an
                // id, and all items of types 0 to 2, are kept even when repeated.
                if (shown != null && (id == null || contentType < 3 || !ids.contains(id))) {
                    ids.add(id);
                    items.add(shown);
                }
            }
        }
        refresh();
    }

    private void refresh() {
        // Each adapter gets a fresh copy, so later removals from items reach the screen only
        // through another refresh.
        if (adapter instanceof RhapsodyTrackListAdapter) {
            ((RhapsodyTrackListAdapter) adapter).setTracks((List) new ArrayList<Object>(items));
        } else if (adapter instanceof AlbumListAdapter) {
            ((AlbumListAdapter) adapter).setItems((List) new ArrayList<Object>(items));
        } else if (adapter instanceof ArtistListAdapter) {
            ((ArtistListAdapter) adapter).setItems((List) new ArrayList<Object>(items));
        } else {
            ((StationListAdapter) adapter).setItems((List) new ArrayList<Object>(items));
        }
        // The empty view follows the model, not the adapter.
        showEmptyView(contentView, items.isEmpty(),
                StringResources.getString(WAApplication.instance, 0, "napster_NO_Result"));
    }

    private void open(int index) {
        Object item = items.get(index);
        if (item instanceof AlbumItem) {
            RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
            fragment.setAlbum((AlbumItem) item);
            // Only favourite albums pass this page as the listener, so only there does an album
            // change on the album page come back to onAlbumChanged and remove the album.
            fragment.setLibraryMode(true, contentType == 1 ? this : null);
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        } else if (item instanceof ArtistItem2) {
            // When checkSubscription returns true the station does not play.
            if (checkSubscription()) {
                return;
            }
            ArtistItem2 station = (ArtistItem2) item;
            PlaylistHeader queue = new PlaylistHeader();
            // A station plays as its own queue of one entry started at 0, fetched from the
            // station's tracks URL.
            queue.listName = station.name + " Station";
            queue.sourceName = "Rhapsody";
            queue.searchUrl = String.format(RhapsodyApi.secureBaseUrl() + "/stations/%s/tracks", station.id);
            queue.isRadio = false;
            play(queue, 1, 0);
        } else if (item instanceof ArtistItem) {
            RhapsodyArtistFragment fragment = new RhapsodyArtistFragment();
            fragment.setArtist((ArtistItem) item);
            replaceFragment(getActivity(), R.id.vfrag, fragment, true);
        } else if (!checkSubscription()) {
            PlaylistHeader queue = new PlaylistHeader();
            queue.listName = StringResources.getString(WAApplication.instance, 0, TITLES[contentType]);
            queue.sourceName = "Rhapsody";
            queue.searchUrl = RhapsodyApi.secureBaseUrl() + (contentType == 0 ? "/me/favorites?type=track" : "/me/library/tracks");
            queue.isRadio = false;
            play(queue, items.size(), index);
        }
    }

    /** Plays the queue on the speaker (count blank entries, from index), or hands it to the alarm. */
    private void play(PlaylistHeader queue, int count, int index) {
        // In alarm mode nothing plays: the queue's URL and a start index counted from 1 (index 2
        // becomes 3) go to the alarm picker as a Rhapsody item.
        if (isAlarmMode) {
            PresetResource res = new PresetResource();
            res.searchUrl = queue.searchUrl;
            res.startIndex = index + 1;
            KeyValueItem item = new KeyValueItem("Rhapsody", res);
            item.setLabel(queue.listName);
            ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(item);
            return;
        }
        // Playback takes one blank AlbumInfo per queue entry, so count sets the queue's length and
        // index where it starts.
        List<AlbumInfo> blanks = new ArrayList<AlbumInfo>();
        for (int i = 0; i < count; i++) {
            blanks.add(new AlbumInfo());
        }
        PlaybackService.playItems(queue, blanks, index);
        setLoading(true);
    }

    /**
     * Opens the option menu for the track at position, with the whole list turned into AlbumInfo
     * for the menu and the track's favourite, follow, status and play-next state set.
     */
    private final RhapsodyTrackLoader.TrackLoadCallback trackCallback = new RhapsodyTrackLoader.TrackLoadCallback() {
        @Override
        public void onItemOptions(int position, List<CatalogItem> tracks) {
            List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
            for (CatalogItem track : tracks) {
                songs.add(RhapsodyItem.fromCatalogItem(track));
            }
            showSongList(songs, position);
            setOptionChecked(2, true);
            updateTrackFavoriteButtons(tracks.get(position));
            addTrackToFavorites(tracks.get(position));
            updateFollowButtons(tracks.get(position));
            queryTrackStatus(tracks.get(position));
            updatePlayNextOption();
            setOptionChecked(9, true);
            setOptionChecked(10, true);
            showOptions(contentView);
        }
    };

    /**
     * Same for a station: its list goes to the menu and the artist buttons are set for the chosen
     * one.
     */
    private final StationListAdapter.StationSelectCallback stationCallback = new StationListAdapter.StationSelectCallback() {
        @Override
        public void onStationSelected(int index, List<ArtistItem2> stations) {
            List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
            for (ArtistItem2 station : stations) {
                songs.add(RhapsodyItem.fromArtistItem(station));
            }
            showSongList(songs, index);
            updateArtistButtons(stations.get(index));
            addArtist(stations.get(index));
            showOptions(contentView);
        }
    };

    /** A track taken out of the favourites (0) or the library (2) leaves that list. */
    @Override
    protected void onTrackActionDone(CatalogItem track, int type) {
        if (type == contentType) {
            remove(track.id);
        }
    }

    @Override
    protected void onArtistActionDone(ArtistItem2 station) {
        // Only the stations list drops the artist the menu acted on.
        if (contentType == 6) {
            remove(station.id);
        }
    }

    @Override
    public void onAlbumChanged(AlbumItem album) {
        // Removes the album by id; see open for when this listener is registered.
        remove(album.id);
    }

    private void remove(String id) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // The id comes from a track, an album, or otherwise an artist or station item.
            String itemId = item instanceof CatalogItem ? ((CatalogItem) item).id
                    : item instanceof AlbumItem ? ((AlbumItem) item).id : ((ArtistItem) item).id;
            if (id.equals(itemId)) {
                // Only the first item with that id goes, then the loop stops; refresh runs even
                // when none matched.
                items.remove(i);
                break;
            }
        }
        refresh();
    }
}
