/*
 * Drives TIDAL pages end to end inside MusicContentPagersActivity. setUp starts a StandInSpeaker
 * named "Den" and a StandInCloud that serves a shared TidalHandler, points the tidal.api.base and
 * tidal.image.base properties at that server, launches the activity and makes the found speaker
 * the current device. Each test either signs in through TidalLoginManager or through the login
 * page, then opens the TIDAL tile with openTidal. It moves between pages by tapping views and
 * waits with idleUntil, shown and next for the fragment in R.id.vfrag to change. Results are
 * checked three ways: from list rows gathered by rows, from speaker replies through
 * SpeakerSetup.ask, and from the handler's stored favourites and playlists.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import static com.galsaza.testing.SpeakerSetup.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.view.View;
import android.widget.AbsListView;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.ArtistDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.MyMusicFragment;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.TidalDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.GenreTracksFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.GenresFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalGenreFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import com.galsaza.view.pagesmsccontent.tidal.playlists.PlaylistsFragment;
import com.galsaza.view.pagesmsccontent.tidal.playlists.TracksFragment;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalLoginManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.LoginResult;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.browse3.TidalWhatsNewFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse3.TidalWhatsNewTracksFragment;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.cloud.StandInCloud;
import standin.cloud.TidalHandler;
import standin.speaker.StandInSpeaker;

/**
 * TIDAL from the music home's tile (TidalInitFragment, as openTidal starts it), against a
 * stand-in speaker that holds the sign-in and the cloud stand-in's TIDAL API: signing in with a
 * wrong and a right password, and What's New's tracks playing on the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalJobsTest {

    /**
     * The speaker that holds the TIDAL sign-in and the playback state. Tests query it through
     * SpeakerSetup.ask and SpeakerSetup.playing.
     */
    private StandInSpeaker speaker;
    private StandInCloud cloud;
    /**
     * The same handler instance is mounted on the server, so tests can seed it and inspect it
     * directly.
     */
    private TidalHandler tidal;
    private MusicContentPagersActivity activity;
    /**
     * The current device's uuid, which signIn passes to the login call.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Den");
        tidal = new TidalHandler();
        cloud = new StandInCloud().with("/tidal", tidal).start();
        System.setProperty("tidal.api.base", cloud.url("/tidal"));
        // Picture URLs are built on this base. The preset test compares a saved picurl against it.
        System.setProperty("tidal.image.base", cloud.url("/images"));
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The device the app talks to is the one SpeakerSetup finds for "Den", so sign-in and
        // playback reach this test's speaker.
        WAApplication.instance.currentDevice = SpeakerSetup.find("Den", speaker);
        uuid = WAApplication.instance.currentDevice.uuid;
    }

    /**
     * Resources are released in reverse order of setUp, so the next test's setUp sets fresh
     * properties for its own server.
     */
    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("tidal.api.base");
        System.clearProperty("tidal.image.base");
        SpeakerSetup.stop(speaker);
    }

    /**
     * The fragment currently in the content container. Tests compare it by identity to tell when a
     * page has been replaced.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    /**
     * Sets the static needsReload flag before every open, so each open starts from the same flag
     * value whatever earlier tests left. It then idles once to run the replacement transaction.
     */
    private void openTidal() {
        TidalInitFragment.needsReload = true;
        FragmentUtils.replaceFragment(activity, R.id.vfrag, new TidalInitFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in without the UI. Because the anonymous listener can only capture effectively final
     * locals, it hands its result out through a one-element array. onFailure does nothing, so a
     * failed sign-in shows up as the wait below timing out.
     */
    private void signIn() throws Exception {
        final LoginResult[] signedIn = new LoginResult[1];
        new TidalLoginManager().login(uuid, "Tidal", "listener@example.com", PasswordEncoder.encode("tidal123", '\u1e00'), "",
                new TidalLoginManager.TidalLoginListener() {
                    public void onSuccess(LoginResult result) {
                        signedIn[0] = result;
                    }

                    public void onFailure(Throwable error) {
                    }
                });
        assertTrue(idleUntil(() -> signedIn[0] != null));
    }

    /** Signed in, the tile opens home; a row of its menu (0 What's New … 3 Playlists, 4 Genres, 5 My Music) is tapped. */
    private Fragment homeRow(int row) throws Exception {
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        ListView menu = (ListView) shown().getView().findViewById(R.id.content_view);
        // The list's positions count header views, so the header count is added to reach menu row
        // `row`. The id argument is simply the row number.
        menu.performItemClick(null, menu.getHeaderViewsCount() + row, row);
        // The home fragment is kept so the wait below can detect when the tapped row has replaced
        // it.
        final Fragment home = shown();
        assertTrue(idleUntil(() -> shown() != home));
        return shown();
    }

    /**
     * True once the list has an adapter holding at least one row, within idleUntil's wait.
     */
    private static boolean filled(final AbsListView list) throws Exception {
        return idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /** Taps row i the way a finger does: the row's own click handler. */
    private static void tapRow(AbsListView list, int i) {
        // Only a ListView can have headers. Other AbsListViews, such as grids, are indexed from 0.
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        // The row view is built fresh with no view to recycle, and its own click listener is
        // fired. A list's item-click listener would not see this tap.
        list.getAdapter().getView(headers + i, null, list).performClick();
    }

    /**
     * Waits for the container to hold any fragment other than `from`, and returns it.
     */
    private Fragment next(final Fragment from) throws Exception {
        assertTrue(idleUntil(() -> shown() != from));
        return shown();
    }

    /** The words of every row a list's adapter holds. */
    private static java.util.List<String> rows(View list) {
        // A null view, or a list with no adapter yet, gives an empty list rather than failing, so
        // callers can poll it inside idleUntil.
        java.util.List<String> out = new java.util.ArrayList<String>();
        AbsListView l = (AbsListView) list;
        // Each adapter position is built as a fresh view and searched for text, header positions
        // included when the adapter reports them.
        for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            collect(l.getAdapter().getView(i, null, l), out);
        }
        return out;
    }

    /**
     * A depth-first walk that appends each TextView's text in child order. Any view that is
     * neither a TextView nor a ViewGroup contributes nothing.
     */
    private static void collect(View v, java.util.List<String> out) {
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Not signed in opens the login page; a wrong password is refused, the right one opens home; log-out. */
    @Test
    public void signInRefusesAWrongPasswordAndOpensHome() throws Exception {
        // With no sign-in on the speaker, the tile must open the login page.
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalLoginFragment));
        Fragment login = shown();
        ((EditText) login.getView().findViewById(R.id.veditname)).setText("listener@example.com");
        ((EditText) login.getView().findViewById(R.id.veditpwd)).setText("nope");
        // A wrong password must produce a toast while the login page stays in place.
        login.getView().findViewById(R.id.vconfirm).performClick();
        assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertTrue(shown() instanceof TidalLoginFragment);

        ((EditText) login.getView().findViewById(R.id.veditpwd)).setText("tidal123");
        login.getView().findViewById(R.id.vconfirm).performClick();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));

        // the account row's log-out signs the speaker out and returns to the login page
        ListView menu = (ListView) shown().getView().findViewById(R.id.content_view);
        // The account row is the last adapter item, and its child at index 2 is the control that
        // this test taps to log out.
        android.view.ViewGroup account = (android.view.ViewGroup) menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu);
        account.getChildAt(2).performClick();
        assertTrue(idleUntil(() -> shown() instanceof TidalLoginFragment));
        // The speaker's getUserInfo reply changing its msg to "not login" shows that log-out
        // reached the speaker, not only the page.
        assertTrue(idleUntil(() -> new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("msg").equals("not login")));
    }

    /** Signed in, home opens What's New; a track tapped plays its list on the speaker. */
    @Test
    public void whatsNewTrackPlaysOnTheSpeaker() throws Exception {
        // Signing in first makes the tile open home instead of the login page.
        signIn();
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        ListView menu = (ListView) shown().getView().findViewById(R.id.content_view);
        // The first row after the headers is What's New.
        menu.performItemClick(null, menu.getHeaderViewsCount(), 0);
        assertTrue(idleUntil(() -> shown() instanceof TidalWhatsNewFragment));

        final ListView tracks = (ListView) shown().getView().findViewById(R.id.vgrid_tracks);
        assertTrue(idleUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > 0));
        // The first track's title is read from the adapter's data, to compare with what the
        // speaker reports as playing.
        final String first = ((TrackListAdapter3) tracks.getAdapter()).getTracks().get(0).title;
        tracks.getAdapter().getView(0, null, tracks).performClick();
        // SpeakerSetup.playing must report the tapped list's first track.
        assertTrue(idleUntil(() -> first.equals(SpeakerSetup.playing(speaker))));

        // "More" opens the tracks on a page of their own
        Fragment whatsNew = shown();
        whatsNew.getView().findViewById(R.id.vmore_tracks).performClick();
        Fragment more = next(whatsNew);
        assertTrue(more instanceof TidalWhatsNewTracksFragment);
        // The "More" page must list the same first track as What's New.
        assertTrue(idleUntil(() -> rows(more.getView().findViewById(R.id.content_view)).contains(first)));
    }

    /** A genre opens its lists; a mood opens its tracks. */
    @Test
    public void genreOpensItsListsAndAMoodItsTracks() throws Exception {
        signIn();
        // Menu row 4 opens the genres list.
        Fragment genres = homeRow(4);
        assertTrue(genres instanceof GenresFragment);
        ListView genreList = genres.getView().findViewById(R.id.vlist);
        assertTrue(filled(genreList));
        tapRow(genreList, 0);
        Fragment genre = next(genres);
        assertTrue(genre instanceof TidalGenreFragment);
        // The genre page must load its album grid before its "more tracks" link is tapped.
        assertTrue(filled((AbsListView) genre.getView().findViewById(R.id.vgrid_albums)));
        genre.getView().findViewById(R.id.vmore_tracks).performClick();
        Fragment genreTracks = next(genre);
        assertTrue(genreTracks instanceof GenreTracksFragment);
        assertTrue(filled((AbsListView) genreTracks.getView().findViewById(R.id.content_view)));

        // homeRow calls openTidal again, so this navigation starts from a freshly opened home
        // page.
        Fragment moods = homeRow(3);
        assertTrue(moods instanceof PlaylistsFragment);
        ListView moodList = moods.getView().findViewById(R.id.vlist);
        assertTrue(filled(moodList));
        tapRow(moodList, 0);
        Fragment tracks = next(moods);
        assertTrue(tracks instanceof TracksFragment);
        assertTrue(filled((AbsListView) tracks.getView().findViewById(R.id.content_view)));
    }

    /** An album's page lists its tracks and plays them; its heart puts it in My Music. */
    @Test
    public void albumPagePlaysAndItsHeartFillsMyMusic() throws Exception {
        signIn();
        // Menu row 0 opens What's New, whose album grid leads to an album's page.
        Fragment whatsNew = homeRow(0);
        AbsListView albums = whatsNew.getView().findViewById(R.id.vgrid_albums);
        assertTrue(filled(albums));
        tapRow(albums, 0);
        Fragment album = next(whatsNew);
        assertTrue(album instanceof TidalTracksDetailFragment);
        final AbsListView tracks = album.getView().findViewById(R.id.vtracks);
        assertTrue(filled(tracks));
        final String first = ((TrackListAdapter3) tracks.getAdapter()).getTracks().get(0).title;
        // The play button must start the album on the speaker with its first track.
        album.getView().findViewById(R.id.vplay).performClick();
        assertTrue(idleUntil(() -> first.equals(SpeakerSetup.playing(speaker))));

        album.getView().findViewById(R.id.vheart).performClick();
        // Runs the heart's queued work before homeRow reopens the TIDAL home.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment myMusic = homeRow(5);
        assertTrue(myMusic instanceof MyMusicFragment);
        final View page = myMusic.getView();
        // The third tab of My Music is expected to list albums, including the album hearted above,
        // which is titled "Glass Garden".
        page.findViewById(R.id.radio_three).performClick();
        assertTrue(idleUntil(() -> rows(page.findViewById(R.id.content_view)).contains("Glass Garden")));
    }

    /** An artist's page: its heart puts the artist in the favourites; the artist's page opened again shows it so, and its heart takes it out. */
    @Test
    public void artistPagesHeartFavouritesTheArtistAndTakesItOutAgain() throws Exception {
        signIn();
        // The user id in the speaker's reply is the key under which the handler stores this user's
        // favourites.
        final String user = new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("userId");
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        // The artist's page is opened twice. On pass 0 the heart shows the default drawable and a
        // tap adds "103" to the favourites. On pass 1 a new page shows the selected drawable and a
        // tap removes "103".
        for (int i = 0; i < 2; i++) {
            TidalDetailFragment page = new TidalDetailFragment();
            // The item is built from JSON with id 103 under the type "artists", and the same type
            // is passed to setData.
            page.setData(com.galsaza.model.tidal.MusicItem.fromJson(new JSONObject().put("id", 103).put("name", "Cora Lind"), "artists", "160x160"), "artists", false, true);
            FragmentUtils.addFragment(activity, R.id.vfrag, page, true);
            // shown() is read here, so next waits until the container holds something else, which
            // is the added page.
            final View heart = next(shown()).getView().findViewById(R.id.vheart);
            // The heart's background is identified by the resource id it was created from.
            final int shows = i == 0 ? R.drawable.sourcemanage_tidal_favorite_016_default : R.drawable.sourcemanage_tidal_favorite_016_selected;
            assertTrue(idleUntil(() -> heart.getBackground() != null && shadowOf(heart.getBackground()).getCreatedFromResId() == shows));
            heart.performClick();
            final boolean favourite = i == 0;
            assertTrue(idleUntil(() -> tidal.favorites(user, "artists").contains("103") == favourite));
        }
    }

    /** An EP's page whose item carries no albumId: its heart adds the EP by its id, and a second tap takes that same EP out. */
    @Test
    public void epPagesHeartTakesOutTheEpItAdded() throws Exception {
        signIn();
        final String user = new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("userId");
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        TidalDetailFragment page = new TidalDetailFragment();
        // The JSON carries only "id" and "title" with the type "EPSANDSINGLES", so the heart must
        // fall back to the id 202.
        page.setData(com.galsaza.model.tidal.MusicItem.fromJson(new JSONObject().put("id", 202).put("title", "Small Hours EP"), "EPSANDSINGLES", "160x160"), "EPSANDSINGLES", false, true);
        FragmentUtils.addFragment(activity, R.id.vfrag, page, true);
        final View heart = next(shown()).getView().findViewById(R.id.vheart);
        assertTrue(idleUntil(() -> heart.getBackground() != null && shadowOf(heart.getBackground()).getCreatedFromResId() == R.drawable.sourcemanage_tidal_favorite_016_default));
        heart.performClick();
        // The drawable switching to selected is awaited before the handler is checked for the
        // stored favourite.
        assertTrue(idleUntil(() -> shadowOf(heart.getBackground()).getCreatedFromResId() == R.drawable.sourcemanage_tidal_favorite_016_selected));
        // The EP is stored under the "albums" favourites.
        assertTrue(tidal.favorites(user, "albums").contains("202"));
        heart.performClick();
        assertTrue(idleUntil(() -> !tidal.favorites(user, "albums").contains("202")));
    }

    /** A page of another type (a featured album): its heart adds the album by its id, and a second tap takes it out. */
    @Test
    public void otherTypePagesHeartTakesOutWhatItAdded() throws Exception {
        signIn();
        final String user = new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("userId");
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        TidalDetailFragment page = new TidalDetailFragment();
        // The type is "featured" and the last setData flag is false. The heart's starting state is
        // not checked; only the first tap adding "205" is.
        page.setData(com.galsaza.model.tidal.MusicItem.fromJson(new JSONObject().put("id", 205).put("title", "Glass Garden"), "featured", "160x160"), "featured", false, false);
        FragmentUtils.addFragment(activity, R.id.vfrag, page, true);
        final View heart = next(shown()).getView().findViewById(R.id.vheart);
        heart.performClick();
        assertTrue(idleUntil(() -> heart.getBackground() != null && shadowOf(heart.getBackground()).getCreatedFromResId() == R.drawable.sourcemanage_tidal_favorite_016_selected));
        assertTrue(tidal.favorites(user, "albums").contains("205"));
        heart.performClick();
        assertTrue(idleUntil(() -> !tidal.favorites(user, "albums").contains("205")));
    }

    /** A search lists the artists found; an artist's page lists its top tracks. */
    @Test
    public void searchFindsAnArtistWhosePageListsItsTracks() throws Exception {
        signIn();
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        Fragment home = shown();
        home.getView().findViewById(R.id.vmore).performClick();
        Fragment search = next(home);
        assertTrue(search instanceof TidalSearchFragment);
        // searchDialog is private, so reflection is the only way to reach the search popup.
        // Renaming that field breaks this test.
        java.lang.reflect.Field f = TidalSearchFragment.class.getDeclaredField("searchDialog");
        f.setAccessible(true);
        android.widget.PopupWindow dialog = (android.widget.PopupWindow) f.get(search);
        // The popup's first child is the search bar. Its child 0 is the query field and its child
        // 1 starts the search.
        android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.getContentView()).getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText("Cora");
        bar.getChildAt(1).performClick();
        final ListView results = search.getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(results).contains("Cora Lind")));
        // The first result row is tapped, and it is expected to be the artist found above.
        tapRow(results, 0);
        Fragment artist = next(search);
        assertTrue(artist instanceof ArtistDetailFragment);
        assertTrue(filled((AbsListView) artist.getView().findViewById(R.id.vgrid_tracks)));
        // the artist saved into the second preset slot keeps the page's picture (its first track's cover)
        artist.getView().findViewById(R.id.vpreset).performClick();
        // The slot picker counts as open only once the latest popup window is a DisplayTextUtils.
        assertTrue(idleUntil(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                instanceof com.galsaza.view.dialog.DisplayTextUtils));
        final ListView slots = SpeakerSetup.views(shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class).get(0);
        assertTrue(idleUntil(() -> slots.getAdapter().getCount() > 1));
        // Index 1 is the second slot. The row's own view is passed along with its position and id.
        slots.performItemClick(slots.getAdapter().getView(1, null, slots), 1, 1);
        assertTrue(idleUntil(() -> SpeakerSetup.ask(speaker, "GetKeyMapping").contains("Cora Lind")));
        // The saved picture URL is expected at the image base plus "/c205/320x320.jpg", in the
        // first entry of preset_list.
        assertEquals(cloud.url("/images") + "/c205/320x320.jpg",
                new JSONObject(SpeakerSetup.ask(speaker, "GetKeyMapping")).getJSONArray("preset_list").getJSONObject(0).getString("picurl"));
    }

    /** From the alarm's music choice: a track tapped goes back to the alarm instead of playing. */
    @Test
    public void alarmTakesATrackInsteadOfPlayingIt() throws Exception {
        signIn();
        // The alarm page targets alarmDevice, so it is pointed at the same speaker.
        WAApplication.instance.alarmDevice = WAApplication.instance.currentDevice;
        final AlarmMusicSelectActivity alarm = Robolectric.buildActivity(AlarmMusicSelectActivity.class,
                new Intent(WAApplication.instance, AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Tidal")).setup().get();
        assertTrue(idleUntil(() -> alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof TidalHomeFragment));
        ListView menu = (ListView) alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView().findViewById(R.id.content_view);
        menu.performItemClick(null, menu.getHeaderViewsCount(), 0);
        assertTrue(idleUntil(() -> alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag) instanceof TidalWhatsNewFragment));
        final AbsListView tracks = (AbsListView) alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView().findViewById(R.id.vgrid_tracks);
        assertTrue(filled(tracks));

        // Checking that the page is still open before the tap ties its closing to the tap itself.
        assertFalse(alarm.isFinishing());
        tapRow(tracks, 0);
        assertTrue(idleUntil(() -> alarm.isFinishing()));
        // A player status of "stop" shows that the tapped track was taken for the alarm and not
        // played.
        assertEquals("stop", new JSONObject(SpeakerSetup.ask(speaker, "getPlayerStatus")).getString("status"));
    }

    /** A track deleted from the user's own playlist leaves it. */
    @Test
    public void trackDeletedFromOwnPlaylistLeavesIt() throws Exception {
        signIn();
        String user = new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("userId");
        // The playlist is seeded under the signed-in user's id with the tracks 301 and 305, in
        // that order.
        tidal.addUserPlaylist(user, "pl-mine", "Mine", 301, 305);
        Fragment myMusic = homeRow(5);
        final ListView playlists = myMusic.getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(playlists).contains("Mine")));
        // The first row after the headers is the seeded playlist "Mine".
        playlists.performItemClick(null, playlists.getHeaderViewsCount(), 0);
        Fragment playlist = next(myMusic);
        assertTrue(playlist instanceof TidalDetailFragment);
        AbsListView tracks = playlist.getView().findViewById(R.id.vtracks);
        assertTrue(filled(tracks));

        // the track's "more" opens its options; deleting is the sheet's favourite option on one's own playlist
        ((android.view.ViewGroup) tracks.getAdapter().getView(0, null, tracks)).getChildAt(2).performClick();
        ((TidalDetailFragment) playlist).addToFavorites();
        // Deleting 301 must leave exactly [305].
        assertTrue(idleUntil(() -> tidal.playlistTracks("pl-mine").size() == 1));
        assertEquals(Arrays.asList(305L), tidal.playlistTracks("pl-mine"));
    }

    /** The last track deleted from the user's own playlist: the list holds no row and the page says it is empty. */
    @Test
    public void lastTrackDeletedFromOwnPlaylistLeavesItEmpty() throws Exception {
        signIn();
        String user = new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("userId");
        tidal.addUserPlaylist(user, "pl-one", "One", 301);
        Fragment myMusic = homeRow(5);
        final ListView playlists = myMusic.getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(playlists).contains("One")));
        playlists.performItemClick(null, playlists.getHeaderViewsCount(), 0);
        final Fragment playlist = next(myMusic);
        final AbsListView tracks = playlist.getView().findViewById(R.id.vtracks);
        assertTrue(filled(tracks));
        ((android.view.ViewGroup) tracks.getAdapter().getView(0, null, tracks)).getChildAt(2).performClick();
        ((TidalDetailFragment) playlist).addToFavorites();
        // The adapter must reach zero rows and the empty layout must be visible. Its id,
        // emtpy_layout, is spelled here as the layout declares it.
        assertTrue(idleUntil(() -> tracks.getCount() == 0 && playlist.getView().findViewById(R.id.emtpy_layout).getVisibility() == View.VISIBLE));
        assertTrue(tidal.playlistTracks("pl-one").isEmpty());
    }

    /** What's New's tracks "More" over the catalogue's two featured categories shows two tabs, no third to tap. */
    @Test
    public void whatsNewMoreTracksShowsNoThirdTab() throws Exception {
        signIn();
        Fragment whatsNew = homeRow(0);
        // What's New's tracks must load first, or its "more" link would lead to an empty page.
        assertTrue(filled((AbsListView) whatsNew.getView().findViewById(R.id.vgrid_tracks)));
        whatsNew.getView().findViewById(R.id.vmore_tracks).performClick();
        Fragment more = next(whatsNew);
        assertTrue(more instanceof TidalWhatsNewTracksFragment);
        // With two featured categories, the second tab is shown and the third is gone.
        assertEquals(View.VISIBLE, more.getView().findViewById(R.id.radio_two).getVisibility());
        assertEquals(View.GONE, more.getView().findViewById(R.id.radio_three).getVisibility());
    }

    /** On What's New's tracks "More", a tab chosen while the first tab still loads lists its own category's tracks. */
    @Test
    public void whatsNewMoreTabChosenWhileLoadingListsItsOwnTracks() throws Exception {
        signIn();
        // hold is an array so the server lambda can see it flip later. held signals that a request
        // has stalled, and release lets the stalled request go on.
        final boolean[] hold = new boolean[1];
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // A second server wraps the same handler. While hold is set, requests for
        // "/featured/new/tracks" wait up to 20 seconds for release before the handler answers
        // them.
        StandInCloud slow = new StandInCloud().with("/tidal", ex -> {
            if (hold[0] && ex.getRequestURI().getPath().endsWith("/featured/new/tracks")) {
                held.countDown();
                try {
                    release.await(20, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            tidal.handle(ex);
        }).start();
        // From here on the app talks to the slow server. The first server keeps running until
        // tearDown.
        System.setProperty("tidal.api.base", slow.url("/tidal"));
        try {
            Fragment whatsNew = homeRow(0);
            assertTrue(filled((AbsListView) whatsNew.getView().findViewById(R.id.vgrid_tracks)));
            // hold is set only after What's New has loaded, so its own requests are not stalled.
            hold[0] = true;
            whatsNew.getView().findViewById(R.id.vmore_tracks).performClick();
            final Fragment more = next(whatsNew);
            // The first tab's request is now stuck, so the tab switch below happens while that tab
            // is still loading.
            assertTrue(held.await(20, java.util.concurrent.TimeUnit.SECONDS));
            more.getView().findViewById(R.id.radio_two).performClick();
            // The stalled first-tab reply now arrives after the second tab was chosen.
            release.countDown();
            final View list = more.getView().findViewById(R.id.content_view);
            // The list must show the second tab's "Aurora" and must not contain the late first
            // tab's "Glasshouse".
            assertTrue(idleUntil(() -> rows(list).contains("Aurora")));
            assertFalse(rows(list).contains("Glasshouse"));
        } finally {
            // Releasing again in finally frees a server thread that is still waiting when an
            // assertion fails early.
            release.countDown();
            slow.stop();
        }
    }

    /** My Music's play button tapped on the tracks tab before its tracks arrive: the page stays and lists them. */
    @Test
    public void myMusicPlayTappedBeforeTracksArriveKeepsThePage() throws Exception {
        signIn();
        Fragment myMusic = homeRow(5);
        String user = new JSONObject(SpeakerSetup.ask(speaker, "Tidal:getUserInfo")).getString("userId");
        final boolean[] added = new boolean[1];
        // Track "308" is added to the user's favourite tracks through TidalApi, and the callback
        // flag reports when the handler has stored it.
        com.galsaza.api.tidal.TidalApi.addFavorite(user, "tracks", "trackId", "308", "", new com.galsaza.api.tidal.TidalApi.FavoriteCallback() {
            public void onSuccess(String result) {
                added[0] = true;
            }
        });
        assertTrue(idleUntil(() -> added[0]));
        final View page = myMusic.getView();
        // The fourth tab is the tracks tab. Its play button is tapped straight away, before any
        // tracks have loaded.
        page.findViewById(R.id.radio_four).performClick();
        ListView list = page.findViewById(R.id.content_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.vplay).performClick();
        assertTrue(idleUntil(() -> rows(page.findViewById(R.id.content_view)).contains("Glasshouse")));
        // The same My Music fragment must still be shown, so the early tap did not navigate away.
        assertTrue(shown() == myMusic);
    }
}
