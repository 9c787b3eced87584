/*
 * Drives a search-as-you-type screen. Every text change hides the results, resets four
 * per-category flags and fires four searches (artist, track, album, playlist), each with the
 * argument 3, through one shared SearchResultCallback. Each reply fills that category's adapter,
 * shows or hides its section and More button, then recomputes the empty view from all four flags
 * together. Row taps open an artist, album or playlist page, and More buttons open a fuller list
 * for the current keyword. createView builds the views once, before listeners and colours are
 * applied, and later calls reuse the kept rootView.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.wiimu.util.Logger;
import com.galsaza.api.rhapsody.callback.SearchCallback;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.adapter.rhapsody.AlbumListAdapter;
import com.galsaza.adapter.rhapsody.ArtistListAdapter;
import com.galsaza.adapter.rhapsody.PlaylistListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.custom_view.ObserveScrollView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;

public class RhapsodySearchFragment
    extends RhapsodyBaseFragment
{
    /**
     * Shared by all four searches. The type argument tells which category a call belongs to, so
     * one instance routes each reply to the matching section and flag.
     */
    class SearchResultCallback
        implements SearchCallback
    {

        @Override
        public void onSearchError(Throwable throwable, String type)
        {
            // An error still ends the searching state and reveals the result area, so categories
            // that did return stay visible.
            searchingLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            // A type string matching none of the four touches no section, but still falls through
            // to the empty-view check below.
            if (type.equals("artist"))
            {
                hasArtists = false;
                artistsResultLayout.setVisibility(View.GONE);
                artistsAdapter.setList(null);
            } else
            if (type.equals("track"))
            {
                hasTracks = false;
                tracksResultLayout.setVisibility(View.GONE);
                tracksAdapter.setList(null);
            } else
            if (type.equals("album"))
            {
                hasAlbums = false;
                albumsResultLayout.setVisibility(View.GONE);
                albumsAdapter.setList(null);
            } else
            if (type.equals("playlist"))
            {
                hasPlaylists = false;
                playlistsResultLayout.setVisibility(View.GONE);
                playlistsAdapter.setList(null);
            }
            // The empty view depends on all four flags, which performSearch reset to false. A
            // category whose reply has not arrived yet still reads false here. So if an artist
            // error arrives first with nothing else in, the no-result text shows until another
            // category returns items.
            if (!hasArtists && !hasTracks && !hasAlbums && !hasPlaylists)
            {
                showEmptyView(rootView, true, StringResources.getString(WAApplication.instance, 0, "napster_NO_Result"));
                return;
            } else
            {
                // Any category with results keeps the empty view hidden.
                showEmptyView(rootView, false, null);
                return;
            }
        }

        @Override
        public void onSearchResult(List list, String type, String query)
        {
            // flag marks an empty reply (null or no items). flag1 is a constant true, used below
            // so that flag1 ^ flag equals !flag.
            boolean flag = false;
            boolean flag1 = true;
            // Results for a query that no longer matches the input are dropped
            if (!URLDecoder.decode(query).equals(searchInput.getText().toString()))
            {
                // Example: typing "ab" then "abc" fires two rounds. When the "ab" replies arrive
                // the field reads "abc", so they are ignored and the searching view stays up.
                return;
            }
            // Reaching here means the reply is current, so the searching view gives way to the
            // results area that performSearch had hidden.
            searchingLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            // Example: a null list or one of size 0 sets flag, so the category is marked absent
            // and its section is hidden below.
            if (list == null || list.size() <= 0)
            {
                flag = true;
            }
            if (type.equals("artist"))
            {
                View view;
                boolean flag2;
                int i;
                Button button;
                int j;
                // flag2 works out to !flag: true only when at least one artist came back.
                if (!flag)
                {
                    flag2 = true;
                } else
                {
                    flag2 = false;
                }
                hasArtists = flag2;
                view = artistsResultLayout;
                if (hasArtists)
                {
                    i = View.VISIBLE;
                } else
                {
                    i = View.GONE;
                }
                view.setVisibility(i);
                button = moreArtistsButton;
                // The "More" button is INVISIBLE (4) when fewer than 3 items came back, which
                // keeps its space in the layout, and VISIBLE (0) otherwise. 2 results hide it; 3
                // results show it. The threshold matches the 3 passed to each
                // RhapsodyApi.search call.
                if (list != null && list.size() < 3)
                {
                    j = View.INVISIBLE;
                } else
                {
                    j = View.VISIBLE;
                }
                button.setVisibility(j);
                // The adapter gets the list exactly as received, including null or empty.
                artistsAdapter.setList(list);
            } else
            if (type.equals("track"))
            {
                View view2;
                boolean flag3;
                int l1;
                Button button2;
                int i2;
                // Same pattern as artists: flag3 is true only when the track list has items.
                if (!flag)
                {
                    flag3 = flag1;
                } else
                {
                    flag3 = false;
                }
                hasTracks = flag3;
                view2 = tracksResultLayout;
                if (hasTracks)
                {
                    l1 = View.VISIBLE;
                } else
                {
                    l1 = View.GONE;
                }
                view2.setVisibility(l1);
                button2 = moreTracksButton;
                // Same three-item threshold as the artists branch.
                if (list != null && list.size() < 3)
                {
                    i2 = View.INVISIBLE;
                } else
                {
                    i2 = View.VISIBLE;
                }
                button2.setVisibility(i2);
                tracksAdapter.setList(list);
            } else
            if (type.equals("album"))
            {
                // With flag1 always true, true ^ flag gives !flag. An empty album list (flag true)
                // gives false, and a non-empty one gives true.
                hasAlbums = flag1 ^ flag;
                View view3 = albumsResultLayout;
                int i3;
                Button button3;
                int j2;
                if (flag1 ^ flag)
                {
                    i3 = View.VISIBLE;
                } else
                {
                    i3 = View.GONE;
                }
                view3.setVisibility(i3);
                button3 = moreAlbumsButton;
                if (list != null && list.size() < 3)
                {
                    j2 = View.INVISIBLE;
                } else
                {
                    j2 = View.VISIBLE;
                }
                button3.setVisibility(j2);
                albumsAdapter.setList(list);
            } else
            if (type.equals("playlist"))
            {
                // Same XOR as albums: hasPlaylists is true only for a non-empty list.
                hasPlaylists = flag1 ^ flag;
                View view4 = playlistsResultLayout;
                int j1;
                Button button4;
                int k2;
                if (flag1 ^ flag)
                {
                    j1 = View.VISIBLE;
                } else
                {
                    j1 = View.GONE;
                }
                view4.setVisibility(j1);
                button4 = morePlaylistsButton;
                if (list != null && list.size() < 3)
                {
                    k2 = View.INVISIBLE;
                } else
                {
                    k2 = View.VISIBLE;
                }
                button4.setVisibility(k2);
                playlistsAdapter.setList(list);
            }
            // As in onSearchError, the no-result text shows only while all four flags are false.
            // flag1 here is simply true.
            if (!hasArtists && !hasTracks && !hasAlbums && !hasPlaylists)
            {
                showEmptyView(rootView, flag1, StringResources.getString(WAApplication.instance, 0, "napster_NO_Result"));
                return;
            } else
            {
                showEmptyView(rootView, false, null);
                return;
            }
        }

        SearchResultCallback()
        {
            super();
        }
    }

    /**
     * The type is fixed at construction and must be one of the four category strings used in
     * bindPageListeners; any other value makes taps do nothing.
     */
    private class SearchItemClickListener
        implements android.widget.AdapterView.OnItemClickListener
    {

        /**
         * Category string fixed per list. It picks which adapter is read and which destination
         * page a tap opens.
         */
        private String type;

        @Override
        public void onItemClick(AdapterView adapterview, View view, int position, long id)
        {
            if (type.equals("artist"))
            {
                // The position is checked against the adapter's current list, because
                // performSearch can replace or clear that list between drawing a row and the tap.
                if (artistsAdapter.getList() != null && artistsAdapter.getList().size() != 0 && position >= 0 && position < artistsAdapter.getList().size())
                {
                    ArtistItem artistitem = (ArtistItem)artistsAdapter.getList().get(position);
                    RhapsodyArtistFragment rhapsodyartistfragment = new RhapsodyArtistFragment();
                    rhapsodyartistfragment.setArtist(artistitem);
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, rhapsodyartistfragment, true);
                }
            } else
            if (type.equals("track"))
            {
                if (tracksAdapter.getList() != null && tracksAdapter.getList().size() != 0 && position >= 0 && position < tracksAdapter.getList().size())
                {
                    CatalogItem catalogitem = tracksAdapter.getList().get(position);
                    // A track opens its album page with that track preselected. A track with no
                    // album makes the tap do nothing.
                    if (catalogitem.album != null)
                    {
                        RhapsodyAlbumFragment rhapsodyalbumfragment1 = new RhapsodyAlbumFragment();
                        rhapsodyalbumfragment1.setSelectedTrackId(catalogitem.id);
                        rhapsodyalbumfragment1.setAlbum(catalogitem.album);
                        RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, rhapsodyalbumfragment1, true);
                    }
                }
            } else
            if (type.equals("album"))
            {
                if (albumsAdapter.getList() != null && albumsAdapter.getList().size() != 0 && position >= 0 && position < albumsAdapter.getList().size())
                {
                    AlbumItem albumitem = (AlbumItem)albumsAdapter.getList().get(position);
                    RhapsodyAlbumFragment rhapsodyalbumfragment = new RhapsodyAlbumFragment();
                    rhapsodyalbumfragment.setAlbum(albumitem);
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, rhapsodyalbumfragment, true);
                }
            } else
            if (type.equals("playlist") && playlistsAdapter.getList() != null && playlistsAdapter.getList().size() != 0 && position >= 0 && position < playlistsAdapter.getList().size())
            {
                Playlist playlist = (Playlist)playlistsAdapter.getList().get(position);
                RhapsodyPlaylistFragment rhapsodyplaylistfragment = new RhapsodyPlaylistFragment();
                rhapsodyplaylistfragment.setPlaylist(playlist);
                RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, rhapsodyplaylistfragment, true);
                return;
            }
        }

        public SearchItemClickListener(String s)
        {
            super();
            type = s;
        }
    }


    private TextView albumsTitle;
    private TextView artistsTitle;
    TextView searchIconText;
    private TextView playlistsTitle;
    private TextView tracksTitle;
    TextView hintTitle;
    /**
     * Its text is both the query source and the reference the callback uses to drop stale replies.
     */
    private EditText searchInput = null;
    private Button clearButton = null;
    private TextView cancelButton = null;
    private RelativeLayout searchHintLayout = null;
    private RelativeLayout searchingLayout = null;
    private ImageView loadingIcon = null;
    private TextView loadingText = null;
    private RelativeLayout resultLayout = null;
    /**
     * Each category has a section view, a More button, a list and an adapter. Callbacks toggle the
     * section and the button, and the adapter holds the rows that item clicks read.
     */
    private View artistsResultLayout = null;
    private Button moreArtistsButton = null;
    private ExpendListView artistsList = null;
    private ArtistListAdapter artistsAdapter = null;
    private View tracksResultLayout = null;
    private Button moreTracksButton = null;
    private ExpendListView tracksList = null;
    private RhapsodyTrackListAdapter tracksAdapter = null;
    private View albumsResultLayout = null;
    private Button moreAlbumsButton = null;
    private ExpendListView albumsList = null;
    private AlbumListAdapter albumsAdapter = null;
    private View playlistsResultLayout = null;
    private Button morePlaylistsButton = null;
    private ExpendListView playlistsList = null;
    private PlaylistListAdapter playlistsAdapter = null;
    private ObserveScrollView scrollView = null;
    /**
     * Created on the first non-empty search and reused for every later one.
     */
    SearchResultCallback searchCallback;
    /**
     * Per-category result flags, reset to false at each search and set by the callbacks. The empty
     * view is shown only when all four are false.
     */
    boolean hasArtists;
    boolean hasTracks;
    boolean hasAlbums;
    boolean hasPlaylists;
    /**
     * One listener serves cancel, clear and the four More buttons, telling them apart by view
     * identity.
     */
    private android.view.View.OnClickListener itemClickListener;

    public RhapsodySearchFragment()
    {
        hasArtists = false;
        hasTracks = false;
        hasAlbums = false;
        hasPlaylists = false;
        itemClickListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                if (view == cancelButton)
                {
                    // Cancel leaves the page by popping the fragment back stack.
                    FragmentUtils.popBackStack(getActivity());
                } else
                {
                    if (view == clearButton)
                    {
                        // Clearing the text triggers onTextChanged, which hides the clear button
                        // and, through performSearch, empties all four adapters.
                        searchInput.setText("");
                        return;
                    }
                    if (view == moreArtistsButton)
                    {
                        // Codes 0 to 3 map to artists, tracks, albums and playlists, the same
                        // order as the search calls.
                        openMoreResults(0);
                        return;
                    }
                    if (view == moreTracksButton)
                    {
                        openMoreResults(1);
                        return;
                    }
                    if (view == moreAlbumsButton)
                    {
                        openMoreResults(2);
                        return;
                    }
                    if (view == morePlaylistsButton)
                    {
                        openMoreResults(3);
                        return;
                    }
                }
            }

        };
    }

    /**
     * The text argument is unused. Any change, even back to empty, hides the hint, and nothing
     * here shows it again.
     */
    private void hideSearchHint(String text)
    {
        searchHintLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the full list for one category using the current input. With empty input, nothing
     * happens.
     */
    private void openMoreResults(int category)
    {
        String keyword = searchInput.getText().toString();
        if (!StringUtils.isEmpty(keyword))
        {
            RhapsodyMoreFragment rhapsodymorefragment = new RhapsodyMoreFragment();
            rhapsodymorefragment.setKeyword(keyword);
            rhapsodymorefragment.setCategory(category);
            replaceFragment(getActivity(), R.id.vfrag, rhapsodymorefragment, true);
        }
    }

    private void performSearch(String query)
    {
        // Results are hidden at the start of each search and re-shown by the first callback whose
        // query still matches the field.
        resultLayout.setVisibility(View.GONE);
        // For an empty query all four lists are cleared and no request is sent, so the results
        // area stays hidden.
        if (StringUtils.isEmpty(query))
        {
            artistsAdapter.setList(null);
            albumsAdapter.setList(null);
            tracksAdapter.setList(null);
            playlistsAdapter.setList(null);
            return;
        }
        if (searchCallback == null)
        {
            searchCallback = new SearchResultCallback();
        }
        // The query is URL-encoded with the platform default charset, and onSearchResult decodes
        // it to compare with the field. For example, "a b" is sent as "a+b".
        String encodedQuery = URLEncoder.encode(query);
        // Flags are reset before the requests so each round starts clean. A flag left true from an
        // older query would keep the no-result view hidden.
        hasArtists = false;
        hasTracks = false;
        hasAlbums = false;
        hasPlaylists = false;
        RhapsodyApi.search(3, encodedQuery, "artist", searchCallback);
        RhapsodyApi.search(3, encodedQuery, "track", searchCallback);
        RhapsodyApi.search(3, encodedQuery, "album", searchCallback);
        RhapsodyApi.search(3, encodedQuery, "playlist", searchCallback);
    }

    /**
     * The clear button is shown only when there is text to clear.
     */
    private void updateClearButton(String text)
    {
        if (StringUtils.isEmpty(text))
        {
            clearButton.setVisibility(View.GONE);
            return;
        } else
        {
            clearButton.setVisibility(View.VISIBLE);
            return;
        }
    }

    /**
     * For non-empty text, shows the searching prefix followed by the text in single quotes, e.g.
     * prefix then 'abc'. Empty text hides the searching view.
     */
    private void updateSearchingState(String text)
    {
        if (StringUtils.isEmpty(text))
        {
            searchingLayout.setVisibility(View.GONE);
            return;
        } else
        {
            loadingText.setText((new StringBuilder()).append(StringResources.getString(WAApplication.instance, 0, "napster_Searching")).append("'").append(text).append("'").toString());
            searchingLayout.setVisibility(View.VISIBLE);
            return;
        }
    }

    @Override
    public View createView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The view is inflated only once and then reused. The order matters: initPageViews must
        // look up the views before bindPageListeners attaches listeners to them and finishPageSetup
        // colours them, or those fields are still null.
        if (rootView == null)
        {
            // Inflated with no parent. The result is kept in rootView, which every later lookup
            // and listener uses.
            rootView = layoutinflater.inflate(R.layout.frag_rhapsody_search, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void bindPageListeners()
    {
        // The base class binds its own listeners first.
        super.bindPageListeners();
        cancelButton.setOnClickListener(itemClickListener);
        clearButton.setOnClickListener(itemClickListener);
        searchInput.setOnKeyListener(new android.view.View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent)
            {
                // Enter only hides the keyboard, since searching already happens on each text
                // change. Returning false lets the field handle the key as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    hideKeyboard();
                }
                return false;
            }

        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable)
            {
                Logger.log("afterTextChanged", editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                // Each change runs these steps in order: clear button, hint, searching text, hide
                // the empty view, then the four searches. So every keystroke starts a fresh round
                // of requests.
                String text = charsequence.toString();
                updateClearButton(text);
                hideSearchHint(text);
                updateSearchingState(text);
                showEmptyView(rootView, false, null);
                performSearch(text);
            }

        });
        rootView.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent)
            {
                // A touch on the root view drops focus and hides the keyboard. Returning false
                // leaves the touch unconsumed.
                if (rootView.hasFocus())
                {
                    rootView.clearFocus();
                    hideKeyboard();
                }
                return false;
            }

        });
        // Each list gets its own listener carrying the category string used to pick the adapter
        // and destination.
        artistsList.setOnItemClickListener(new SearchItemClickListener("artist"));
        tracksList.setOnItemClickListener(new SearchItemClickListener("track"));
        albumsList.setOnItemClickListener(new SearchItemClickListener("album"));
        playlistsList.setOnItemClickListener(new SearchItemClickListener("playlist"));
        moreArtistsButton.setOnClickListener(itemClickListener);
        moreTracksButton.setOnClickListener(itemClickListener);
        moreAlbumsButton.setOnClickListener(itemClickListener);
        morePlaylistsButton.setOnClickListener(itemClickListener);
        scrollView.setScrollListener(new ObserveScrollView.ScrollListener() {

            @Override
            public void onScrollChanged(int i, int j, int k, int l)
            {
                // Any scroll of the result area closes the keyboard. The four positions are only
                // logged.
                Logger.log("RHAPSODY", (new StringBuilder()).append("l:").append(i).append("   t:").append(j).append("   oldl:").append(k).append("  oldt:").append(l).toString());
                hideKeyboard();
            }

        });
    }

    @Override
    public void initPageViews()
    {
        super.initPageViews();
        searchInput = (EditText)rootView.findViewById(R.id.et_search);
        clearButton = (Button)rootView.findViewById(R.id.search_delete);
        cancelButton = (TextView)rootView.findViewById(R.id.search_cancel);
        initPageView(rootView);
        searchHintLayout = (RelativeLayout)rootView.findViewById(R.id.layout_search_hint);
        hintTitle = (TextView)rootView.findViewById(R.id.vtxt1);
        hintTitle.setText(StringResources.getString(WAApplication.instance, 0, "napster_Search_for_artists__albums__tracks__and_even_playlists"));
        searchIconText = (TextView)rootView.findViewById(R.id.tv_search_icon);
        // The icon label is two strings joined with no separator between them.
        searchIconText.setText((new StringBuilder()).append(StringResources.getString("napster_Find_")).append(StringResources.getString("napster_your_favorite_music_n")).toString());
        searchingLayout = (RelativeLayout)rootView.findViewById(R.id.layout_searching);
        loadingIcon = (ImageView)rootView.findViewById(R.id.iv_loading);
        loadingText = (TextView)rootView.findViewById(R.id.tv_loading);
        resultLayout = (RelativeLayout)rootView.findViewById(R.id.layout_search_result);
        artistsResultLayout = rootView.findViewById(R.id.layout_artists_search_result);
        artistsTitle = (TextView)rootView.findViewById(R.id.tv_artist_title);
        artistsTitle.setText(StringResources.getString(WAApplication.instance, 0, "napster_Artists"));
        moreArtistsButton = (Button)rootView.findViewById(R.id.btn_search_more_artists);
        moreArtistsButton.setText((new StringBuilder()).append(StringResources.getString(WAApplication.instance, 0, "napster_More")).append(">").toString());
        artistsList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_artists);
        // All four lists get the same divider: the percent_40_white colour, width_1 tall.
        artistsList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        artistsList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
        // Adapters start empty here and receive data only from the search callbacks.
        artistsAdapter = new ArtistListAdapter(this);
        artistsList.setAdapter(artistsAdapter);
        tracksResultLayout = rootView.findViewById(R.id.layout_tracks_search_result);
        tracksTitle = (TextView)rootView.findViewById(R.id.tv_tracks_title);
        tracksTitle.setText(StringResources.getString(WAApplication.instance, 0, "napster_Tracks"));
        moreTracksButton = (Button)rootView.findViewById(R.id.btn_search_more_tracks);
        moreTracksButton.setText((new StringBuilder()).append(StringResources.getString(WAApplication.instance, 0, "napster_More")).append(">").toString());
        tracksList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_tracks);
        tracksList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        tracksList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
        tracksAdapter = new RhapsodyTrackListAdapter(this);
        tracksList.setAdapter(tracksAdapter);
        albumsResultLayout = rootView.findViewById(R.id.layout_albums_search_result);
        albumsTitle = (TextView)rootView.findViewById(R.id.tv_albums_title);
        albumsTitle.setText(StringResources.getString(WAApplication.instance, 0, "napster_Albums"));
        moreAlbumsButton = (Button)rootView.findViewById(R.id.btn_search_more_albums);
        moreAlbumsButton.setText((new StringBuilder()).append(StringResources.getString(WAApplication.instance, 0, "napster_More")).append(">").toString());
        albumsList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_albums);
        albumsList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        albumsList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
        albumsAdapter = new AlbumListAdapter(this);
        albumsList.setAdapter(albumsAdapter);
        playlistsResultLayout = rootView.findViewById(R.id.layout_playlists_search_result);
        playlistsTitle = (TextView)rootView.findViewById(R.id.tv_playlists_title);
        playlistsTitle.setText(StringResources.getString(WAApplication.instance, 0, "napster_Playlists"));
        morePlaylistsButton = (Button)rootView.findViewById(R.id.btn_search_more_playlists);
        morePlaylistsButton.setText((new StringBuilder()).append(StringResources.getString(WAApplication.instance, 0, "napster_More")).append(">").toString());
        playlistsList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_playlists);
        playlistsList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
        playlistsList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
        playlistsAdapter = new PlaylistListAdapter(this);
        playlistsList.setAdapter(playlistsAdapter);
        scrollView = (ObserveScrollView)rootView.findViewById(R.id.main_view);
        searchInput.setHint(StringResources.getString("napster_Search"));
        // Focus goes to the search field and the soft keyboard is toggled, so typing can start at
        // once.
        searchInput.requestFocus();
        cancelButton.setText(StringResources.getString("napster_Cancel"));
        ((InputMethodManager)searchInput.getContext().getSystemService("input_method")).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The loading icon's background is cast to AnimationDrawable, set to loop and started
        // once. It keeps running whether the searching layout is shown or hidden.
        AnimationDrawable animationdrawable = (AnimationDrawable)loadingIcon.getBackground();
        animationdrawable.setOneShot(false);
        animationdrawable.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Leaving the page also closes the keyboard that initPageViews opened.
        hideKeyboard();
    }

    @Override
    public void finishPageSetup()
    {
        super.finishPageSetup();
        // i colours the More buttons and j the section titles. Both start as lightText and switch
        // together to activeAccent when AppFlags.accentTitles is set.
        int i = ThemeColors.lightText;
        int j = ThemeColors.lightText;
        if (AppFlags.accentTitles)
        {
            i = ThemeColors.activeAccent;
            j = ThemeColors.activeAccent;
        }
        // The search icon is tinted inactiveGray, or accentPrimary when accentSearchIcon is set. A
        // null from the lookup or the tint leaves the label without an icon.
        Drawable drawable = StringResources.getDrawable(WAApplication.instance, 0, "icon_available_search_an");
        if (drawable != null)
        {
            int k = ThemeColors.inactiveGray;
            if (AppFlags.accentSearchIcon)
            {
                k = ThemeColors.accentPrimary;
            }
            Drawable drawable1 = StringResources.tintDrawable(WAApplication.instance, drawable, k);
            if (drawable1 != null)
            {
                // setCompoundDrawables uses bounds already set on the drawable, so they are taken
                // from its minimum size first.
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
                searchIconText.setCompoundDrawables(null, drawable1, null, null);
                searchIconText.setTextColor(ThemeColors.pressedText);
            }
        }
        hintTitle.setTextColor(ThemeColors.inactiveGray);
        // Each button and title pair is null-checked and coloured independently of the others.
        if (moreArtistsButton != null && artistsTitle != null)
        {
            moreArtistsButton.setTextColor(i);
            artistsTitle.setTextColor(j);
        }
        if (moreTracksButton != null && tracksTitle != null)
        {
            moreTracksButton.setTextColor(i);
            tracksTitle.setTextColor(j);
        }
        if (moreAlbumsButton != null && albumsTitle != null)
        {
            moreAlbumsButton.setTextColor(i);
            albumsTitle.setTextColor(j);
        }
        if (morePlaylistsButton != null && playlistsTitle != null)
        {
            morePlaylistsButton.setTextColor(i);
            playlistsTitle.setTextColor(j);
        }
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        super.update(observable, obj);
        if (obj instanceof FragmentEvent)
        {
            FragmentEvent fragmentevent = (FragmentEvent)obj;
            // Only hide events refresh the track list. The refresh is posted to uiHandler instead
            // of running inside update, and is skipped if the adapter was never created.
            if (fragmentevent.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
            {
                uiHandler.post(new Runnable() {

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

    // Hides the soft keyboard
    public void hideKeyboard()
    {
        ((InputMethodManager)getActivity().getSystemService("input_method")).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }
}
