/*
 * Shows search results for one keyword in one category (artist, track, album or playlist) and
 * opens a detail page when a row is tapped. Callers call setKeyword and setCategory before the
 * page is shown. createView builds the view once, and finishPageSetup sets the header title from
 * category. When the enter animation ends, a task posted with a 150 ms delay calls fetchData,
 * which maps category to a type string and calls RhapsodyApi.search. MoreResultCallback stores the
 * returned list in the field for that type and puts a new adapter for it on the list. The click
 * listener reads the list that matches category, so category and the stored list must agree.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.AlbumListAdapter;
import com.galsaza.adapter.rhapsody.ArtistListAdapter;
import com.galsaza.adapter.rhapsody.PlaylistListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.SearchCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;

public class RhapsodyMoreFragment extends RhapsodyBaseFragment
{
    /**
     * Made visible in initPageViews; the shared list layout keeps this header otherwise unused.
     */
    View headerView;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    
    /**
     * If this is empty by StringUtils.isEmpty when the enter animation ends, no toast is shown and
     * no search is sent.
     */
    private String keyword = null;
    
    /**
     * Each of the four lists is written only by MoreResultCallback for its own type. The click
     * listener reads a list only when category selects it.
     */
    private List<ArtistItem> artistList = null;
    private ArtistListAdapter artistAdapter = null;
    
    private List<CatalogItem> trackList = null;
    private RhapsodyTrackListAdapter trackAdapter = null;
    
    private List<AlbumItem> albumList = null;
    private AlbumListAdapter albumAdapter = null;
    
    private List<Playlist> playlistList = null;
    private PlaylistListAdapter playlistAdapter = null;
    
    // 0 = artist, 1 = track, 2 = album, 3 = playlist
    private int category = -1;
    
    /**
     * Takes the raw text; fetchData URL-encodes it before the request.
     */
    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }
    
    /**
     * Must be called before createView, because finishPageSetup reads category only once, while
     * the view is built. A value outside 0 to 3 leaves the title unset and sends no search.
     */
    public void setCategory(int category)
    {
        this.category = category;
    }
    
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            // Order matters: initPageViews finds the buttons and the list that bindPageListeners
            // attaches listeners to. Reversed, those fields would still be null.
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return contentView;
    }
    
    @Override
    public void initPageViews()
    {
        headerView = contentView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        
        initPageView(contentView);
        ptrListView = (PTRListView) contentView.findViewById(R.id.vlist);
        ptrListView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        ptrListView.getRefreshableView().setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));

    }
    
    @Override
    public void bindPageListeners()
    {
        ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is not treated as an item, and the rest shift down by one. For
                // example, pos 3 opens element 2 and pos 0 gives -1 and is ignored.
                int position = pos - 1;
                if (position < 0)
                {
                    return;
                }
                if (category == 0)
                {
                    if (artistList == null || artistList.size() == 0)
                    {
                        return;
                    }
                    // Positions past the end of the stored list are ignored, including taps that
                    // arrive while the list is still empty.
                    if (position >= artistList.size())
                    {
                        return;
                    }
                    
                    ArtistItem artist = artistList.get(position);
                    RhapsodyArtistFragment frag = new RhapsodyArtistFragment();
                    frag.setArtist(artist);
                    
                    replaceFragment(getHostActivity(), R.id.vfrag, frag, true);
                }
                else if (category == 1)
                {
                    if (trackList == null || trackList.size() == 0)
                    {
                        return;
                    }
                    if (position >= trackList.size())
                    {
                        return;
                    }
                    
                    
                    CatalogItem track = trackList.get(position);
                    // A track without album data does nothing. Otherwise the album page opens with
                    // this track's id marked as the selected one.
                    if (track.album != null)
                    {
                        RhapsodyAlbumFragment frag = new RhapsodyAlbumFragment();
                        frag.setSelectedTrackId(track.id);
                        frag.setAlbum(track.album);
                        replaceFragment(getHostActivity(), R.id.vfrag, frag, true);
                    }
                }
                else if (category == 2)
                {
                    if (albumList == null || albumList.size() == 0)
                    {
                        return;
                    }
                    if (position >= albumList.size())
                    {
                        return;
                    }
                    
                    AlbumItem album = albumList.get(position);
                    RhapsodyAlbumFragment frag = new RhapsodyAlbumFragment();
                    frag.setAlbum(album);
                    replaceFragment(getHostActivity(), R.id.vfrag, frag, true);
                }
                else if (category == 3)
                {
                    if (playlistList == null || playlistList.size() == 0)
                    {
                        return;
                    }
                    if (position >= playlistList.size())
                    {
                        return;
                    }
                    
                    Playlist playlist = playlistList.get(position);
                    RhapsodyPlaylistFragment frag = new RhapsodyPlaylistFragment();
                    frag.setPlaylist(playlist);
                    replaceFragment(getHostActivity(), R.id.vfrag, frag, true);
                }
            }
        });
        // Both buttons share one listener, which tells them apart by object identity.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Both branches pop the back stack, so on this page "more" behaves the same as back.
            if (v == backButton)
            {
                FragmentUtils.popBackStack(getHostActivity());
            }
            else if (v == moreButton)
            {
                FragmentUtils.popBackStack(getHostActivity());
            }
        }
    };

    @Override
    public void finishPageSetup()
    {
        // The base setup runs first. The title then depends on category having been set already.
        super.finishPageSetup();
        
        updateTitle();
    }
    
    private void updateTitle()
    {
        if (category == 0)
        {
            // The resource text is upper-cased before it goes into the header.
            titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_More_artists").toUpperCase());
        }
        else if (category == 1)
        {
            titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_More_tracks").toUpperCase());
        }
        else if (category == 2)
        {
            titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_More_albums").toUpperCase());
        }
        else if (category == 3)
        {
            titleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_More_playlists").toUpperCase());
        }
    }




    @Override
    public void onActivityCreated(Bundle saveState)
    {
        super.onActivityCreated(saveState);
    }

    @Override
    protected void onFragAnimationEnd()
    {
        super.onFragAnimationEnd();

        if (StringUtils.isEmpty(keyword)) return;

        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
        // The toast appears at once, while the search runs 150 ms later on rhapsodyHandler and
        // reads category at that moment.
        rhapsodyHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                // Each branch passes the category value unchanged, so any value outside 0 to 3
                // sends nothing.
                if (category == 0)
                {
                    fetchData(0, keyword);
                }
                else if (category == 1)
                {
                    fetchData(1, keyword);
                }
                else if (category == 2)
                {
                    fetchData(2, keyword);
                }
                else if (category == 3)
                {
                    fetchData(3, keyword);
                }
            }
        }, 150);
    }

    /*
     * fetch content
     */
    private void fetchData(int tp, String text)
    {
        String type = null;
        // Example: tp 2 gives "album". Any value outside 0 to 3 leaves type null, and the method
        // returns before the toast or the request.
        if (tp == 0)
        {
            type = "artist";
        }
        else if (tp == 1)
        {
            type = "track";
        }
        else if (tp == 2)
        {
            type = "album";
        }
        else if (tp == 3)
        {
            type = "playlist";
        }

        if (StringUtils.isEmpty(type)) return;

        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        // fetch data
        if (callback == null)
        {
            callback = new MoreResultCallback();
        }

        // URLEncoder.encode(String) uses the platform default charset and turns spaces into "+",
        // so "a b" is sent as "a+b".
        RhapsodyApi.search(100, URLEncoder.encode(text), type, callback);
    }
    MoreResultCallback callback = null;

    class MoreResultCallback implements SearchCallback
    {
        @Override
        public void onResults(List items, String type, String query)
        {
            WAApplication.instance.showProgressDialog(getHostActivity(), false, null);

            // The received type string is compared with the same four literals that fetchData
            // sends. A type that matches none of them is ignored.
            if (type.equals("artist"))
            {
                // The list is stored even when it is null or empty, but the adapter is only
                // replaced for a non-empty list. An empty result therefore leaves the previous
                // adapter in place, while taps see the empty list and return.
                artistList = items;
                if (artistList != null && artistList.size() > 0)
                {
                    artistAdapter = new ArtistListAdapter(RhapsodyMoreFragment.this);
                    artistAdapter.setItems(artistList);
                    ptrListView.setAdapter(artistAdapter);
                }
            }
            else if (type.equals("track"))
            {
                trackList = items;
                if (trackList != null && trackList.size() > 0)
                {
                    trackAdapter = new RhapsodyTrackListAdapter(RhapsodyMoreFragment.this);
                    trackAdapter.setItems(trackList);
                    ptrListView.setAdapter(trackAdapter);
                }
            }
            else if (type.equals("album"))
            {
                albumList = items;
                if (albumList != null && albumList.size() > 0)
                {
                    albumAdapter = new AlbumListAdapter(RhapsodyMoreFragment.this);
                    albumAdapter.setItems(albumList);
                    ptrListView.setAdapter(albumAdapter);
                }
            }
            else if (type.equals("playlist"))
            {
                playlistList = items;
                if (playlistList != null && playlistList.size() > 0)
                {
                    playlistAdapter = new PlaylistListAdapter(RhapsodyMoreFragment.this);
                    playlistAdapter.setItems(playlistList);
                    ptrListView.setAdapter(playlistAdapter);
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String query)
        {
            // Only dismisses the progress dialog. There is no retry and no empty message.
            WAApplication.instance.showProgressDialog(getHostActivity(), false, null);
        }

    }

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        if (data instanceof FragmentEvent)
        {
            FragmentEvent event = (FragmentEvent) data;
            FragmentEventType eventType = event.getType();
            // On a hide event the track rows are redrawn on rhapsodyHandler. This happens only
            // while showing tracks and once a track adapter exists.
            if (eventType == FragmentEventType.TYPE_FRAGMENT_HIDE)
            {
                rhapsodyHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (category == 1 && trackAdapter != null)
                        {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

    }
}
