/*
 * Shows one catalog post: title, header image, date, a body whose bracket-and-parenthesis markup
 * becomes tappable links, and, once fetched, the post's playlist, related albums and related
 * posts. The caller sets the post with setPost before the view is built. onCreateView builds the
 * views once, and after the entry animation onFragAnimationEnd requests the full post.
 * PostDetailCallback then loads the first playlist's tracks, each related album and each related
 * post in parallel, and builds the body links. Album and related-post results fill maps keyed by
 * id, and three flags hold every section hidden until all loads settle. The play button toggles
 * playback on the current device, or in alarm mode hands the playlist to the alarm picker.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRScrollView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.adapter.rhapsody.PostAdapter;
import com.wiimu.util.Logger;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.ItemCallback;
import com.galsaza.api.rhapsody.callback.KeyedItemCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.model.rhapsody.PostTag;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.e.PresetResource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the post being shown, the views of each section and the state of the parallel loads. The
 * loads report back through the inner callback classes, which share that state through the fields
 * near the end of the class.
 */
public class RhapsodyPostDetailFragment extends RhapsodyBaseFragment
{
    /**
     * Set by setPost before the view exists. PostDetailCallback later replaces it with the fully
     * loaded post, and every later load and callback reads this field rather than its own
     * argument.
     */
    private PostItem post = null;

    View headerView;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    private View imageHeader = null;
    private Button optionButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private ImageView headerImage = null;

    private View playlistsLayout = null;
    private TextView playlistsTitleView = null;
    private TextView postDateView = null;
    private TextView postContentView = null;
    private Button playlistsButton = null;

    private View albumsLayout = null;
    private TextView albumsTitleView = null;
    private Button allAlbumsButton = null;
    private ExpendGridView albumsGrid = null;

    private View relatedPostsLayout = null;
    private Button relatedPostsButton = null;
    private TextView relatedPostsTitleView = null;
    private ExpendListView relatedPostsList = null;

    private AlbumGridAdapter albumAdapter;
    private PostAdapter relatedPostAdapter = null;

    /**
     * One listener serves the back, more, play, playlists and related-posts buttons and picks the
     * action by comparing the view's identity with each field.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == backButton)
            {
                FragmentUtils.popBackStack(getActivity());
            }
            else if (v == moreButton)
            {
                RhapsodySearchFragment fragment = new RhapsodySearchFragment();
                RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
            else if (v == playButton)
            {
                togglePlayback();
            }
            else if (v == playlistsButton)
            {
                // A playlist takes priority over an album. The first playlist is renamed to the
                // post title and passed with whatever tracks PlaylistCallback has stored so far,
                // which is still null if that load has not succeeded.
                if (post.playlists != null && post.playlists.size() > 0)
                {
                    RhapsodyPlaylistFragment fragment = new RhapsodyPlaylistFragment();
                    post.playlists.get(0).name = post.title;
                    fragment.setPlaylist(post.playlists.get(0));
                    fragment.setTracks(tracks);
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
                else if (post.albums != null && post.albums.size() > 0)
                {
                    RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
                    fragment.setAlbum(post.albums.get(0));
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
            }
            else if (v == relatedPostsButton)
            {
                // relatedPostsButton gets this listener only inside initRelatedPostsSection, which
                // runs only once at least one related post has resolved.
                if (relatedPosts != null && relatedPosts.size() != 0)
                {
                    RhapsodyRelatedPostsFragment fragment = new RhapsodyRelatedPostsFragment();
                    fragment.setPosts(relatedPosts);
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
            }
        }
    };

    /**
     * Must be called before onCreateView and before the entry animation ends, because
     * initPageViews and onFragAnimationEnd both read post.
     */
    public void setPost(PostItem post)
    {
        this.post = post;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The tree is inflated only while rootView is null, so views and listeners are set up once
        // and any later call returns the same tree.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_rhapsody_post_detail, null);

            initPageViews();

            bindPageListeners();

            finishPageSetup();
        }

        return rootView;
    }

    @Override
    public void initPageViews()
    {
        headerView = rootView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        // A null post leaves the title empty. A non-null post must carry a non-null title, because
        // toUpperCase is called on it.
        titleView.setText(post == null ? "" : post.title.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        scrollView = (PTRScrollView)rootView.findViewById(R.id.vscroller);

        initHeader();
    }

    private void initHeader()
    {
        imageHeader = rootView.findViewById(R.id.image_header);
        // The header spans the full screen width, and its height comes from the width_150
        // dimension.
        imageHeader.setLayoutParams(new LinearLayout.LayoutParams (WAApplication.instance.screenWidth,resources.getDimensionPixelOffset(R.dimen.width_150)));
        headerImage = (ImageView)rootView.findViewById(R.id.vcontent_header_img);
        optionButton = (Button)rootView.findViewById(R.id.voption);
        presetButton = (Button)rootView.findViewById(R.id.vpreset);
        playButton = (Button)rootView.findViewById(R.id.vplay);

        // Option and preset buttons are hidden, and the play button is pinned to the parent's
        // right edge to take the freed space.
        optionButton.setVisibility(View.GONE);
        presetButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        playButton.setLayoutParams(params);

        // Runs here with the post given to setPost, and again in PostDetailCallback with the fully
        // loaded post.
        loadHeaderImage();

        playlistsLayout = rootView.findViewById(R.id.layout_view_playlists);
        // INVISIBLE rather than GONE keeps the section's space reserved until updateVisibility
        // reveals it.
        playlistsLayout.setVisibility(View.INVISIBLE);
        playlistsTitleView = (TextView)rootView.findViewById(R.id.txt_playlist_or_albums);
        // Placeholder text. showPlaylists and then showAlbums overwrite it after the detail loads,
        // so a post with albums ends with the albums title even if it also has playlists.
        playlistsTitleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_View"));
        playlistsButton = (Button)rootView.findViewById(R.id.btn_playlists_or_albums);
        playlistsButton.setText(StringResources.getString(WAApplication.instance, 0, "napster_View") + ">");

        postDateView = (TextView)rootView.findViewById(R.id.post_date);
        postDateView.setFocusable(true);
        postDateView.setFocusableInTouchMode(true);

        postContentView = (TextView)rootView.findViewById(R.id.post_content);

        if (post != null)
        {
            // The date comes from the post passed to setPost and is not set again after the detail
            // load.
            postDateView.setText(formatDate(post.date));
        }
    }

    private void loadHeaderImage()
    {
        if (post != null && !StringUtils.isEmpty(post.imageUrl))
            loadBitmapInto(headerImage,post.imageUrl);
    }

    /**
     * Treats date as epoch milliseconds and formats it in the default time zone with English month
     * names. For example, 0 in a UTC zone gives "January 1,1970", with no space after the comma.
     */
    private String formatDate(long date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d,yyyy", Locale.ENGLISH);
        return sdf.format(new Date(date));
    }

    @Override
    public void bindPageListeners()
    {
        // relatedPostsButton is not bound here because its view only exists after the
        // related-posts stub is inflated.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        playlistsButton.setOnClickListener(clickListener);
    }

    @Override
    public void finishPageSetup()
    {
        postDateView.setTextColor(ThemeColors.pressedText);
        postContentView.setTextColor(ThemeColors.inactiveGray);
    }

    /**
     * Works only when hosted by AlarmMusicSelectActivity, because of the cast. It does nothing
     * when the post has no playlists. The preset's search URL points at the first playlist's
     * tracks endpoint, and the label is the post title.
     */
    private void selectForAlarm()
    {
        if (post != null && post.playlists != null && post.playlists.size() != 0)
        {
            PresetResource res = new PresetResource();
            res.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", post.playlists.get(0).id, "YOUR_RHAPSODY_API_KEY");
            KeyValueItem item = new KeyValueItem("Rhapsody", res);
            item.setLabel(post.title);
            ((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(item);
        }
    }

    private void togglePlayback()
    {
        // In alarm mode a tap picks the playlist for the alarm instead of playing it.
        if (isAlarmMode)
        {
            selectForAlarm();
            return;
        }

        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device == null)
            return;

        PlayStatus status = device.playStatus;

        // True only when the device is on this source and is playing one of the loaded tracks. As
        // a side effect it also refreshes the button. With tracks still null it returns false, so
        // the tap starts a new queue instead.
        boolean samePlaylist = updatePlaybackState(tracks);
        if (samePlaylist)
        {
            String playState = status.getState();
            // States cycle STOPPED to PLAYING, PLAYING to PAUSED_PLAYBACK, and PAUSED_PLAYBACK to
            // PLAYING. Any other state is written back unchanged.
            if (playState.equals("STOPPED"))
            {
                WAApplication.instance.getPlayController().play();
                playState = "PLAYING";
            }
            else if (playState.equals("PLAYING"))
            {
                WAApplication.instance.getPlayController().pause();
                playState = "PAUSED_PLAYBACK";
            }
            else if (playState.equals("PAUSED_PLAYBACK"))
            {
                WAApplication.instance.getPlayController().play();
                playState = "PLAYING";
            }

            // Writing the new state into the shared PlayStatus lets the next tap read it before
            // the device reports back.
            status.setState(playState);
            updatePlayButton(playState);
        }
        else if (!samePlaylist && post != null && post.playlists != null && post.playlists.size() != 0)
        {
            // The queue header carries the post title as list name and the first playlist's tracks
            // URL as search URL. The track list passed with it holds a single empty AlbumInfo at
            // index 0.
            PlaylistHeader mi = new PlaylistHeader();
            mi.listName = post.title;
            mi.sourceName = "Rhapsody";
            mi.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", post.playlists.get(0).id, "YOUR_RHAPSODY_API_KEY");

            PlaybackService.playQueue(mi
                    , Arrays.asList(new AlbumInfo())
                    , 0
                    , new Object[0]
            );

            showLoadingDialog();
        }
    }

    /**
     * Needs a current device whose source contains the "Rhapsody" label; otherwise it returns
     * false. An empty or null track list sets the button to STOPPED. Otherwise the inherited
     * isSameStation check is tried on each track id, and the first match sets the button from the
     * device state and returns true. For example, tracks [a, b] with the device on b returns true
     * after the button shows the device's state.
     */
    private boolean updatePlaybackState(List<CatalogItem> stations)
    {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device == null)
            return false;

        PlayStatus status = device.playStatus;

        if (!status.getSource().contains("Rhapsody"))
        {
            return false;
        }

        if (stations == null || stations.size() == 0)
        {
            updatePlayButton("STOPPED");
            return false;
        }

        for (int i = 0; i < stations.size(); ++i)
        {
            CatalogItem station = stations.get(i);
            if (isSameStation(station.id))
            {
                updatePlayButton(status.getState());
                return true;
            }
        }

        return false;
    }

    /**
     * In alarm mode the button keeps its look. Unknown states leave the background as it was.
     * STOPPED and PAUSED_PLAYBACK share one drawable.
     */
    private void updatePlayButton(String playState)
    {
        if (isAlarmMode)
            return;

        if (playState.equals("STOPPED"))
        {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
        else if (playState.equals("PLAYING"))
        {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        }
        else if (playState.equals("PAUSED_PLAYBACK"))
        {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The detail request starts 150 ms after the entry animation ends, behind a 5000 ms loading
     * toast. It runs on every animation end while a post is set. A single PostDetailCallback is
     * created once and reused for every request.
     */
    @Override
    protected void onFragAnimationEnd()
    {
        super.onFragAnimationEnd();

        if (post != null)
        {
            showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
            rhapsodyHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Logger.log("RHAPSODY", "2222222");
                        if (detailCallback == null)
                            detailCallback = new PostDetailCallback();

                        RhapsodyApi.loadItem(post.id,detailCallback, true);
                    }
                }
                , 150
            );

        }
    }

    /**
     * Only the first playlist's tracks are fetched. The result goes to tracks through
     * PlaylistCallback and does not touch the loaded flags, so revealing the sections never waits
     * for the tracks.
     */
    private void showPlaylists(PostItem post)
    {
        if (post == null || post.playlists == null || post.playlists.size() == 0)
            return;

        playlistsTitleView.setText(StringResources.get("napster_View") + " " + StringResources.get("napster_Playlists"));

        if (playlistCallback == null)
            playlistCallback = new PlaylistCallback();

        RhapsodyApi.loadPlaylistTracks(post.playlists.get(0).id, playlistCallback, true);
    }

    /**
     * An empty or null result keeps the previous tracks. A failure is ignored, so tracks keeps its
     * old value and a play tap then starts a new queue.
     */
    class PlaylistCallback implements DataLoadCallback<CatalogItem>
    {

        @Override
        public void onSuccess(List<CatalogItem> items)
        {
            if (items == null || items.size() == 0)
                return;

            // Re-checks the button now that there are track ids to match against the device.
            tracks = items;
            updatePlaybackState(tracks);
        }

        @Override
        public void onFailure(Throwable error)
        {

        }
    }
    /**
     * With no albums the section counts as done at once. Otherwise the id map is cleared so ids
     * from an earlier post cannot count as loaded, and one request is sent per album. Each album
     * entry must be non-null here. The results come back through RelatedAlbumCallback.
     */
    private void showAlbums(PostItem post)
    {
        if (post == null || post.albums == null || post.albums.size() == 0)
        {
            albumsLoaded = true;
            updateVisibility();
            return;
        }

        playlistsTitleView.setText(StringResources.get("napster_View") + " " + StringResources.get("napster_Albums"));

        if (albumCallback == null)
            albumCallback = new RelatedAlbumCallback();

        if (albumMap == null)
            albumMap = new HashMap<>();
        else
            albumMap.clear();

        for (int i = 0; i < post.albums.size(); ++i)
        {
            AlbumItem album = post.albums.get(i);
            Logger.log("RHAPSODY", "related album id: " + post.albums.get(i).id);
            RhapsodyApi.loadAlbum(album.id, albumCallback);
        }
    }

    /**
     * An id counts as loaded once it is a key in the map, even when its value is the null stored
     * on failure. For example, albums [A, B]: A succeeds, B is still missing, so it returns; B
     * then fails, both keys exist, and the filter yields only A's details. If every album fails,
     * the filter is empty and the section is marked done without being inflated.
     */
    private void checkAlbumsLoaded(HashMap<String, AlbumItem> albumMap, PostItem post)
    {
        if (post.albums == null || post.albums.size() == 0 || albumMap == null || albumMap.size() == 0)
            return;

        boolean allLoaded = true;
        for (int i = 0; i < post.albums.size(); ++i)
        {
            AlbumItem album = post.albums.get(i);
            if (album == null)
                continue;

            if (!albumMap.containsKey(album.id))
            {
                allLoaded = false;
                break;
            }
        }

        if (!allLoaded)
            return;

        // The list keeps the order of post.albums, not the order the responses arrived in.
        relatedAlbums = filterRelatedAlbums(albumMap, post);
        if (relatedAlbums == null || relatedAlbums.size() == 0)
        {
            albumsLoaded = true;
            updateVisibility();
            return;
        }

        // A ViewStub can be inflated only once, and albumsLayout is non-null after the first
        // inflation, so this guard keeps later completions from inflating it again.
        if (albumsLayout == null)
            initAlbumsSection();

        albumAdapter.setItems(relatedAlbums);
        albumsLoaded = true;
        updateVisibility();
    }

    /**
     * Skips null entries and ids whose load failed. A duplicate id in post.albums adds the same
     * details twice, because each entry does its own lookup.
     */
    private List<AlbumItem> filterRelatedAlbums(HashMap<String, AlbumItem> albumMap, PostItem post)
    {
        if (post.albums == null || post.albums.size() == 0 || albumMap == null || albumMap.size() == 0)
            return null;

        List<AlbumItem> albums = new ArrayList<>();
        for (int i = 0; i < post.albums.size(); ++i)
        {
            AlbumItem related = post.albums.get(i);
            if (related == null)
                continue;

            AlbumItem album = albumMap.get(related.id);
            if (album != null)
                albums.add(album);
        }

        return albums;
    }

    /**
     * Builds the stub section as a two-column grid with wrap-content width and hides its "more"
     * button. The adapter and the click handler both use relatedAlbums, so grid positions map
     * directly to list indexes.
     */
    private void initAlbumsSection()
    {
        ViewStub albumsView = (ViewStub)rootView.findViewById(R.id.viewstub_albums);
        albumsView.inflate();

        albumsLayout = rootView.findViewById(R.id.layout_view_all_albums);
        albumsTitleView = (TextView)rootView.findViewById(R.id.txt_view_albums);
        albumsTitleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Related_Albums"));
        allAlbumsButton = (Button)rootView.findViewById(R.id.btn_all_albums);
        allAlbumsButton.setText(StringResources.get("napster_More"));
        allAlbumsButton.setVisibility(View.GONE);
        albumsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_all_albums);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)albumsGrid.getLayoutParams();
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        albumsGrid.setLayoutParams(params);


        albumsGrid.setNumColumns(2);
        albumsGrid.setPadding((int)resources.getDimension(R.dimen.width_5), 0, (int)resources.getDimension(R.dimen.width_5), 0);

        albumAdapter = new AlbumGridAdapter(this);
        albumAdapter.setDisplayMode(2);

        albumsGrid.setAdapter(albumAdapter);

        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {

                    // Guards against taps that arrive while relatedAlbums is empty or shorter than
                    // the grid.
                    if (relatedAlbums == null || relatedAlbums.size() == 0 || position < 0 || position >= relatedAlbums.size())
                        return;

                    RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
                    fragment.setAlbum(relatedAlbums.get(position));
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
            }
        );
    }

    /**
     * Takes the text of the first tag whose type contains "WEB", in any case; every tag type must
     * be non-null. If no such tag exists or its text is empty, the view keeps its layout text.
     * Text without link markup is shown plain. Otherwise it is turned into spans, and
     * LinkMovementMethod is needed for ClickableSpan taps to be delivered.
     */
    private void showBodyLinks(PostItem post)
    {
        if (post.tags == null || post.tags.size() == 0)
            return;

        String body = null;
        for (int i = 0; i < post.tags.size(); ++i)
        {
            PostTag tag = post.tags.get(i);
            if (tag.type.toUpperCase().contains("WEB"))
            {
                body = tag.text;
                break;
            }
        }

        if (!StringUtils.isEmpty(body))
        {
            if (!hasLinks(body))
            {
                body = body.replaceAll("_", " ");
                postContentView.setText(body);
                return;
            }

            // The replacement covers the whole body, link markup included. The bracketed names and
            // parenthesized targets that LinkSpan sees therefore already have spaces where
            // underscores were.
            body = body.replaceAll("_", " ");
            postContentView.setText(buildLinkSpans(body));
            postContentView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The album id arrives as param. A result, or null on failure, is recorded only when the id
     * belongs to the current post's album list, and either way the completion check runs again.
     */
    class RelatedAlbumCallback implements KeyedItemCallback<AlbumItem, String>
    {

        @Override
        public void onSuccess(AlbumItem item, String param)
        {
            if (post.albums == null || post.albums.size() == 0)
                return;

            for (int i = post.albums.size() - 1; i >= 0; --i)
            {
                AlbumItem album = post.albums.get(i);
                if (album == null)
                    continue;

                if (param.equals(album.id))
                    albumMap.put(param, item);
            }

            checkAlbumsLoaded(albumMap, post);
        }

        @Override
        public void onFailure(Throwable error, String param)
        {
            if (post.albums == null || post.albums.size() == 0)
                return;

            for (int i = post.albums.size() - 1; i >= 0; --i)
            {
                AlbumItem album = post.albums.get(i);
                if (album == null)
                    continue;

                if (param.equals(album.id))
                    albumMap.put(param, null);
            }

            checkAlbumsLoaded(albumMap, post);
        }
    }

    /**
     * Holds the whole stamped markup, such as "[Name](Target)#~n~#". On a tap it checks the
     * upper-cased text in order for ART., ALB., TRA. or PP. followed by at least one digit, and
     * treats anything else as an address. For example, "[Some Artist](Art.12345)#~77~#" matches
     * ART. and opens the artist screen with id "Art.12345", its case kept, and name "Some Artist".
     */
    class LinkSpan extends ClickableSpan
    {
        private String link;
        public LinkSpan(String content)
        {
            link = content;
        }
        @Override
        public void onClick(View widget)
        {
            if (link.toUpperCase().matches(".*[A][R][T][.][0-9]*[0-9].*"))
            {
                String id = extractParenthesized(link);
                String name = extractBracketed(link);
                Logger.log("RHAPSODY", "art: " + name + "  " + id);

                ArtistItem artist = new ArtistItem();
                artist.id = id;
                artist.name = name;

                RhapsodyArtistFragment fragment = new RhapsodyArtistFragment();
                fragment.setArtist(artist);
                RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
            else if (link.toUpperCase().matches(".*[A][L][B][.][0-9]*[0-9].*"))
            {
                String id = extractParenthesized(link);
                String name = extractBracketed(link);
                Logger.log("RHAPSODY", "alb: " + name + "  " + id);

                AlbumItem album = new AlbumItem();
                album.id = id;
                album.name = name;

                RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
                fragment.setAlbum(album);

                RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
            else if (link.toUpperCase().matches(".*[T][R][A][.][0-9]*[0-9].*"))
            {
                // Only the TRA.-digits token inside the parentheses is used. For example,
                // "(x/Tra.42)" gives "Tra.42".
                String id = extractTrackId(link);
                Logger.log("RHAPSODY", "TRA: " + extractBracketed(link) + "    " + id);

                openTrack(id);
            }
            else if (link.toUpperCase().matches(".*[P][P][.][0-9]*[0-9].*"))
            {
                String name = extractBracketed(link);
                String id = extractParenthesized(link);
                Logger.log("RHAPSODY", "PP: " + name + "    " + id);

                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                RhapsodyPlaylistFragment fragment = new RhapsodyPlaylistFragment();
                fragment.setPlaylist(playlist);
                RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            }
            else
            {
                // Anything that matches no catalog pattern is opened as a VIEW intent on the
                // parenthesized text parsed as a URI.
                String content = extractParenthesized(link);
                Logger.log("RHAPSODY", "Address: " + extractBracketed(link) + "     " + content);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(content);
                intent.setData(uri);

                startActivity(intent);
            }
        }

        /**
         * Every link kind currently gets the same accent color, always underlined.
         */
        @Override
        public void updateDrawState(TextPaint ds)
        {
            if (link.toUpperCase().contains("ART."))
                ds.setColor(ThemeColors.activeAccent);
            else if (link.toUpperCase().contains("ALB."))
                ds.setColor(ThemeColors.activeAccent);
            else if (link.toUpperCase().contains("TRA."))
                ds.setColor(ThemeColors.activeAccent);
            else if (link.toUpperCase().contains("PP."))
                ds.setColor(ThemeColors.activeAccent);
            else
                ds.setColor(ThemeColors.activeAccent);

            ds.setUnderlineText(true);
        }
    }

    /**
     * Maps each stamped link to the start of its name in the rewritten text, as used by
     * buildLinkSpans.
     */
    Map<String, Integer> linkIndexes;
    /**
     * Example: "See [Foo](Art.1) now" is stamped to "See [Foo](Art.1)#~5~# now", giving one link
     * at index 4. The link is replaced by "Foo", so the text becomes "See Foo now" and the span
     * covers 4 to 7. Links are handled in text order, and each replacement only shifts text after
     * its own index, so the indexes already stored stay valid. The random stamp makes repeated
     * identical links distinct strings, so replace and indexOf touch only one occurrence.
     */
    private SpannableString buildLinkSpans(String content)
    {
        if (linkIndexes == null)
            linkIndexes = new HashMap<>();
        else
            linkIndexes.clear();

        content = stampLinks(content);
        List<String> linkList = findStampedLinks(content);

        for (int i = 0; i < linkList.size(); ++i)
        {
            String link = linkList.get(i);
            int index = content.indexOf(link);
            String name = extractBracketed(link);
            Logger.log("RHAPSODY", "name: " + name + "       linkContent: " + link + "    length:" + name.length());
            content = content.replace(link, name);
            linkIndexes.put(link, index);
        }

        SpannableString spanString = new SpannableString(content);

        for (int i = 0; i < linkList.size(); ++i)
        {
            String link = linkList.get(i);
            String name = extractBracketed(link);
            int index = linkIndexes.get(link);
            int endIndex = index + name.length();
            spanString.setSpan(new LinkSpan(link), index, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanString;
    }

    /**
     * Works like showAlbums for related posts. With none, the section counts as done at once;
     * otherwise the id map is cleared and one detail request is sent per related post.
     */
    private void loadRelatedPosts(PostItem post)
    {
        if (post.relatedPosts == null || post.relatedPosts.size() == 0)
        {
            relatedPostsLoaded = true;
            updateVisibility();
            return;
        }

        if (relatedPostCallback == null)
            relatedPostCallback = new RelatedPostCallback();

        if (relatedPostMap == null)
            relatedPostMap = new HashMap<>();
        else
            relatedPostMap.clear();

        for (int i = 0; i < post.relatedPosts.size(); ++i)
        {
            PostItem item = post.relatedPosts.get(i);
            Logger.log("RHAPSODY", "related post id: " + post.relatedPosts.get(i).id);
            RhapsodyApi.loadItem(item.id, relatedPostCallback, true);
        }
    }

    /**
     * Works like checkAlbumsLoaded. It waits until every non-null related post's id is a key,
     * failures stored as null included. It then binds the resolved posts in post order, or only
     * marks the section done when none resolved.
     */
    private void checkRelatedPostsLoaded(HashMap<String, PostItem> postMap, PostItem post)
    {
        if (post.relatedPosts == null || post.relatedPosts.size() == 0 || postMap == null || postMap.size() == 0)
            return;

        boolean allLoaded = true;
        for (int i = 0; i < post.relatedPosts.size(); ++i)
        {
            PostItem p = post.relatedPosts.get(i);
            if (p == null)
                continue;

            if (!postMap.containsKey(p.id))
            {
                allLoaded = false;
                break;
            }
        }

        if (!allLoaded)
            return;

        relatedPosts = filterRelatedPosts(postMap, post);
        if (relatedPosts == null || relatedPosts.size() == 0)
        {
            relatedPostsLoaded = true;
            updateVisibility();
            return;
        }

        if(relatedPostsLayout == null)
            initRelatedPostsSection();

        relatedPostAdapter.setItems(relatedPosts);
        relatedPostsLoaded = true;
        updateVisibility();
    }

    /**
     * Keeps the order of post.relatedPosts and skips null entries and failed ids. A duplicate id
     * yields duplicate entries.
     */
    private List<PostItem> filterRelatedPosts(HashMap<String, PostItem> postMap, PostItem post)
    {
        if (post.relatedPosts == null || post.relatedPosts.size() == 0 || postMap == null || postMap.size() == 0)
            return null;

        List<PostItem> posts = new ArrayList<>();
        for (int i = 0; i < post.relatedPosts.size(); ++i)
        {
            PostItem p = post.relatedPosts.get(i);
            if (p == null)
                continue;

            PostItem item = postMap.get(p.id);
            if (item != null)
                posts.add(item);
        }

        return posts;
    }

    /**
     * Inflated at most once, guarded by relatedPostsLayout, and kept INVISIBLE until
     * updateVisibility. A tapped row opens another detail screen for that post, positioned by
     * index into relatedPosts.
     */
    private void initRelatedPostsSection()
    {
        ViewStub relatedPostsView = (ViewStub)rootView.findViewById(R.id.viewstub_view_related_posts);
        relatedPostsView.inflate();

        relatedPostsLayout = rootView.findViewById(R.id.layout_view_related_posts);
        relatedPostsLayout.setVisibility(View.INVISIBLE);
        relatedPostsButton = (Button)rootView.findViewById(R.id.btn_related_posts);
        relatedPostsButton.setText(StringResources.getString(WAApplication.instance, 0, "napster_More") + ">");
        relatedPostsTitleView = (TextView)rootView.findViewById(R.id.tv_relatedposts);
        relatedPostsTitleView.setText(StringResources.getString(WAApplication.instance, 0, "napster_Related_Posts"));
        relatedPostsList = (ExpendListView)rootView.findViewById(R.id.vlist_related_post);

        relatedPostsList.setFocusable(false);
        relatedPostsList.setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
        relatedPostsList.setDividerHeight(0);

        relatedPostAdapter = new PostAdapter(this);
        relatedPostAdapter.setDisplayMode(2);
        relatedPostsList.setAdapter(relatedPostAdapter);

        relatedPostsButton.setOnClickListener(clickListener);

        relatedPostsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {

                    if (relatedPosts == null || relatedPosts.size() == 0 || position < 0 || position >= relatedPosts.size())
                        return;

                    RhapsodyPostDetailFragment fragment = new RhapsodyPostDetailFragment();
                    fragment.setPost(relatedPosts.get(position));
                    RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                }
            }
        );
    }

    /**
     * Mirrors RelatedAlbumCallback. It records the loaded post, or null on failure, under every
     * matching id and then re-checks completion.
     */
    private class RelatedPostCallback implements KeyedItemCallback<PostItem, String>
    {

        @Override
        public void onSuccess(PostItem item, String param)
        {
            if (post.relatedPosts == null || post.relatedPosts.size() == 0)
                return;

            for (int i = post.relatedPosts.size() - 1; i >= 0; --i)
            {
                PostItem p = post.relatedPosts.get(i);
                if (p == null)
                    continue;

                if (param.equals(p.id))
                    relatedPostMap.put(param, item);
            }

            checkRelatedPostsLoaded(relatedPostMap, post);
        }

        @Override
        public void onFailure(Throwable error, String param)
        {
            if (post.relatedPosts == null || post.relatedPosts.size() == 0)
                return;

            for (int i = post.relatedPosts.size() - 1; i >= 0; --i)
            {
                PostItem p = post.relatedPosts.get(i);
                if (p == null)
                    continue;

                if (param.equals(p.id))
                    relatedPostMap.put(param, null);
            }

            checkRelatedPostsLoaded(relatedPostMap, post);
        }
    }

    /**
     * A null or empty id returns with no toast. On success the track's album opens with that track
     * preselected. Both outcomes call showProgressDialog with false.
     */
    private void openTrack(String tid)
    {
        if (StringUtils.isEmpty(tid))
            return;

        showToast(StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"), true, 3000);
        RhapsodyApi.loadTrack(tid, new ItemCallback<CatalogItem>()
                {
                    @Override
                    public void onSuccess(CatalogItem item)
                    {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        RhapsodyAlbumFragment fragment = new RhapsodyAlbumFragment();
                        fragment.setAlbum(item.album);
                        fragment.setSelectedTrackId(item.id);
                        RhapsodyBaseFragment.replaceFragment(getActivity(), R.id.vfrag, fragment, true);
                    }

                    @Override
                    public void onFailure(Throwable error)
                    {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }
                }
        );
    }

    /**
     * Returns null for null or empty input, when there are no parentheses, or when the
     * parenthesized text has no TRA.-digits token, matched in any case.
     */
    private String extractTrackId(String trackString)
    {
        if (trackString == null || trackString.length() == 0)
            return null;

        String content = extractParenthesized(trackString);
        if (content == null || content.length() == 0)
            return null;

        Pattern pattern = Pattern.compile("[tT][rR][aA][.][0-9]*[0-9]");
        Matcher matcher = pattern.matcher(content);

        String tid = null;
        if (matcher.find())
        {

            tid = matcher.group();
        }

        return tid;
    }

    /**
     * Returns the text of the first non-greedy "(...)" group with its parentheses removed, or null
     * when there is none. For example, "[A](B)" gives "B".
     */
    private String extractParenthesized(String content)
    {
        String s = null;
        if (content != null)
        {
            Pattern pattern = Pattern.compile("\\(.*?\\)");
            Matcher matcher = pattern.matcher(content);

            if (matcher.find())
                s = matcher.group().replaceAll("\\(", "").replaceAll("\\)", "");
        }

        return s;
    }

    /**
     * Takes the first "[...]" group, drops brackets and underscores, then trims. For example, "[
     * My_Song ](x)" gives "MySong". Returns null when there are no brackets.
     */
    private String extractBracketed(String content)
    {
        String s = null;
        if (content != null)
        {
            Pattern pattern = Pattern.compile("\\[.*?\\]");
            Matcher matcher = pattern.matcher(content);

            if (matcher.find())
            {
                s = matcher.group().replaceAll("\\[", "").replaceAll("]", "").replaceAll("_", "").trim();
            }
        }

        return s;
    }

    //  \[.*?\)
    private String stampLinks(String content)
    {
        // Adds "#~n~#", with n a random non-negative int, after every "[...)" span. Identical
        // links thus become distinct strings, and findStampedLinks can pick out exactly the
        // stamped spans.
        Logger.log("RHAPSODY", "original content: " + content);
        StringBuffer sb = new StringBuffer();
        Pattern pattern = Pattern.compile("\\[.*?\\)");
        Matcher matcher = pattern.matcher(content);

        Random random = new Random();

        while (matcher.find())
        {
            // quoteReplacement keeps any "$" or "\" inside the link from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group() + "#~" + random.nextInt(Integer.MAX_VALUE) + "~#"));
        }

        matcher.appendTail(sb);

        Logger.log("RHAPSODY", "add stamp content:" + sb.toString());

        return sb.toString();
    }

    // \[.*?\)#~[0-9]+?~#
    private List<String> findStampedLinks(String content)
    {
        // The link pattern is non-greedy, so it stops at the first ")", and the stamp must follow
        // it directly. The lazy digit group still has to run on to the closing "~#".
        List<String> links = new ArrayList<>();

        Pattern pattern = Pattern.compile("\\[.*?\\)#~[0-9]+?~#");
        Matcher matcher = pattern.matcher(content);

        while (matcher.find())
        {
            String link = matcher.group();
            Logger.log("RHAPSODY", "link: " + link);
            links.add(link);
        }

        return links;
    }

    /**
     * Uses the same pattern as stampLinks, so a body is shown plain only when nothing in it would
     * be stamped.
     */
    private boolean hasLinks(String content)
    {
        Pattern pattern = Pattern.compile("\\[.*?\\)");
        Matcher matcher = pattern.matcher(content);

        return matcher.find();
    }

    /**
     * Null until PlaylistCallback succeeds. It is read by togglePlayback, the playlists button and
     * update.
     */
    private List<CatalogItem> tracks = null;

    PostDetailCallback detailCallback = null;
    PlaylistCallback playlistCallback;
    /**
     * Shared by the album grid adapter and its click handler, so both use the same order.
     */
    List<AlbumItem> relatedAlbums = null;
    private HashMap<String, AlbumItem> albumMap = null;
    RelatedAlbumCallback albumCallback = null;

    private List<PostItem> relatedPosts = null;
    private HashMap<String, PostItem> relatedPostMap = null;
    private RelatedPostCallback relatedPostCallback = null;

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        if (data instanceof FragmentEvent)
        {
            FragmentEvent event = (FragmentEvent)data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
            {
                // Posted to rhapsodyHandler instead of called directly, so the button refresh runs
                // on that handler's thread.
                rhapsodyHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updatePlaybackState(tracks);
                        }
                    }
                );
            }
        }
    }

    /**
     * updateVisibility acts only once detailLoaded, albumsLoaded and relatedPostsLoaded are all
     * true. playlistsHidden decides whether the playlists row is shown then.
     */
    private boolean detailLoaded = false;
    private boolean playlistsHidden = false;
    private boolean albumsLoaded = false;
    private boolean relatedPostsLoaded = false;

    /**
     * Sections that were never inflated stay null and are skipped. The progress dialog is
     * dismissed only on this all-loaded path.
     */
    private void updateVisibility()
    {
        if (!detailLoaded || !albumsLoaded || !relatedPostsLoaded)
            return;

        if (playlistsLayout != null)
        {
            if (playlistsHidden)
                playlistsLayout.setVisibility(View.INVISIBLE);
            else
                playlistsLayout.setVisibility(View.VISIBLE);
        }

        if (albumsLayout != null)
            albumsLayout.setVisibility(View.VISIBLE);

        if (relatedPostsLayout != null)
            relatedPostsLayout.setVisibility(View.VISIBLE);

        WAApplication.instance.showProgressDialog(getActivity(), false, null);
    }

    class PostDetailCallback implements KeyedItemCallback<PostItem, String>
    {
        /**
         * Counts failures since the last success; onSuccess resets it to 0.
         */
        private int count;

        @Override
        public void onSuccess(PostItem p, String param)
        {
            count = 0;
            // A null post is treated like a failure: every flag is set, the playlists row stays
            // hidden, and the dialog is dismissed.
            if (p == null)
            {
                detailLoaded = true;
                playlistsHidden = true;
                albumsLoaded = true;
                relatedPostsLoaded = true;

                updateVisibility();
            }
            else
            {
                playlistsHidden = false;
                post = p;
                loadHeaderImage();

                showPlaylists(p);
                showAlbums(p);

                showBodyLinks(p);

                loadRelatedPosts(p);

                // detailLoaded is set only after the loads start. Any updateVisibility call inside
                // showAlbums or loadRelatedPosts returns early, so this call is the one that
                // reveals the sections when neither list has entries.
                detailLoaded = true;
                updateVisibility();
            }
        }

        @Override
        public void onFailure(Throwable error, String param)
        {
            detailLoaded = true;
            playlistsHidden = true;
            albumsLoaded = true;
            relatedPostsLoaded = true;

            updateVisibility();

            count += 1;
            if (count >= 3)
            {
            }
        }
    }
}
