/*
 * Drives the Napster pages of MusicContentPagersActivity under Robolectric against a
 * StandInSpeaker and a StandInCloud that serves the napster handler's catalogue under /napster.
 * setUp starts both, points the napster.api.base and napster.image.base system properties at the
 * cloud, builds the activity and makes the speaker WAApplication's current device; tearDown undoes
 * these steps in reverse. Each test reaches a page through helpers that put a fragment into
 * R.id.vfrag and poll with SpeakerSetup.waitUntil until that fragment has a view, then taps lists
 * and option sheets as a user would. Results are read back from the napster handler's maps and
 * from the speaker's current queue.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.SongOptionAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.SongOption;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment;
import com.pulltorefresh.library.view.PTRListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.NapsterHandler;
import standin.cloud.StandInCloud;
import standin.speaker.StandInSpeaker;

/**
 * Napster from the music home's tile (the login page opens, the speaker having nobody signed in),
 * against a stand-in speaker that keeps the sign-in and the cloud stand-in's Napster API with its small
 * catalogue: one test per job of the Napster pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyJobsTest {

    /**
     * Started fresh for each test; tests query its queue with SpeakerSetup.ask and change its
     * accounts.
     */
    private StandInSpeaker speaker;
    /**
     * Serves napster under /napster; its url() supplies the bases written into the system
     * properties.
     */
    private StandInCloud cloud;
    /**
     * Holds the catalogue plus the token, library, favorites, playlists and playlistTracks maps;
     * tests seed these before signing in and read them afterwards to check what the pages sent.
     */
    private NapsterHandler napster;
    /**
     * Kept so tearDown can pause, stop and destroy the activity in lifecycle order.
     */
    private ActivityController<MusicContentPagersActivity> screen;
    private MusicContentPagersActivity activity;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Den");
        // firmware with Napster (feature 23 = bit 22) beside the stand-in's own services
        speaker.setCapability("0x20484003");
        // The handler is created before the cloud so that the cloud can serve it under /napster.
        napster = NapsterHandler.withCatalogue();
        cloud = new StandInCloud().with("/napster", napster).start();
        // The properties are set before the activity is built, so the pages use the local cloud
        // from their first request.
        System.setProperty("napster.api.base", cloud.url("/napster") + "/v1");
        System.setProperty("napster.image.base", cloud.url("/images"));
        screen = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = screen.get();
        // Set after setup(), which replaces whatever device the launch chose with the speaker
        // found by the name "Den".
        WAApplication.instance.currentDevice = SpeakerSetup.find("Den", speaker);
    }

    @After
    public void tearDown() {
        // the pages stop hearing the stores (a later test's sign-out event is not theirs)
        screen.pause().stop().destroy();
        // The cloud is stopped and the properties cleared only after the activity is destroyed, so
        // no page is still sending requests to a server that is gone.
        cloud.stop();
        System.clearProperty("napster.api.base");
        System.clearProperty("napster.image.base");
        SpeakerSetup.stop(speaker);
    }

    /**
     * Whatever fragment R.id.vfrag holds right now; this changes after each navigation, so callers
     * call it again rather than keep the result.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    /**
     * Looks only inside the shown fragment's view; callers first wait until that view is non-null,
     * since getView() is null until the fragment is created.
     */
    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** The music home's Napster tile: the speaker has nobody signed in, so the login page opens. */
    private void openNapster() throws Exception {
        // The music home is put in place directly instead of reached by navigation, so the test
        // starts from a known page.
        FragmentUtils.replaceFragment(activity, R.id.vfrag, new CreativeMusicOverviewFragment(), false);
        SpeakerSetup.waitUntil(() -> shown() instanceof CreativeMusicOverviewFragment && shown().getView() != null);
        ListView services = (ListView) view(R.id.vlist);
        // Each row is built afresh through the adapter and its TextViews are searched for the
        // exact text "Napster"; the first match is clicked and the method returns once the login
        // page has a view.
        for (int i = 0; i < services.getCount(); i++) {
            for (TextView text : SpeakerSetup.views(services.getAdapter().getView(i, null, services), TextView.class)) {
                if ("Napster".equals(text.getText().toString())) {
                    click(services, i);
                    SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyLoginFragment && shown().getView() != null);
                    return;
                }
            }
        }
        // Reached only when no row carries the text, so a missing tile fails the test here and not
        // later with a null view.
        throw new AssertionError("no Napster tile");
    }

    /**
     * Signs in as the catalogue's default user; only the password differs between callers.
     */
    private void logIn(String password) {
        logIn("listener@example.com", password);
    }

    private void logIn(String user, String password) {
        ((EditText) view(R.id.et_username)).setText(user);
        ((EditText) view(R.id.et_passwd)).setText(password);
        // Clicking confirm starts the sign-in; the result shows up later, so callers wait for a
        // dialog, a toast or the next fragment.
        view(R.id.vconfirm).performClick();
    }

    /**
     * Leaves the test on RhapsodyLoginFragment2, the signed-in home, with its view created; most
     * tests start from here.
     */
    private void signIn() throws Exception {
        openNapster();
        logIn("napster123");
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyLoginFragment2 && shown().getView() != null);
    }

    /** Taps the item at a list position. */
    private static void click(AbsListView list, int position) {
        // The row view is built on the fly, and both the position and the id passed to the click
        // are the position, so listeners that read either value see the same number.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps row index of a pull-to-refresh list (its positions are one ahead of the rows). */
    private static void tap(PTRListView list, int index) {
        // Example: tap(list, 0) clicks position 1 of the inner ListView, which is the first data
        // row under the header.
        click(list.getRefreshableView(), index + 1);
    }

    private static int count(AbsListView list) {
        // Returns 0 while no adapter is set, so waitUntil conditions can poll a list before its
        // data arrives without a NullPointerException.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The queue the speaker plays: its name and the track it plays (title, playUri). */
    private JSONObject playing() throws Exception {
        // Asks the speaker for its current queue and parses the reply as JSON; tests read its
        // name, source, index and tracks[].playUri.
        return new JSONObject(SpeakerSetup.ask(speaker, "BrowseQueue:CurrentQueue"));
    }

    /** Picks the option of that title in the option sheet the page opened, as a user reads it. */
    private static void choose(String title) {
        // Takes the popup most recently shown in the application; callers open the sheet just
        // before, so this is the sheet that click opened.
        PopupWindow sheet = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first ListView in the sheet's content holds the options; its adapter's option list
        // is matched by exact title.
        ListView rows = SpeakerSetup.views(sheet.getContentView(), ListView.class).get(0);
        List<SongOption> options = ((SongOptionAdapter) rows.getAdapter()).getOptions();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).title.equals(title)) {
                click(rows, i);
                return;
            }
        }
        // Fails the test by name when no option carries that title, instead of clicking a wrong
        // row.
        throw new AssertionError("option " + title + " not shown");
    }

    /** A wrong password is refused, the right one opens the signed-in home; a forced log-out returns to login. */
    @Test
    public void signInRefusesAWrongPasswordAndAForcedLogOutReturnsToLogin() throws Exception {
        openNapster();
        // an empty password is stopped on the phone, before the speaker is asked
        logIn("");
        // A MessageDialog that is showing, not merely created, shows the empty-password check ran;
        // its confirm button is clicked next so the following login attempt is not covered by it.
        SpeakerSetup.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The password can't be empty",
                ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();

        logIn("wrong");
        // A refused password shows only a toast; the page must still be the login fragment.
        SpeakerSetup.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(shown() instanceof RhapsodyLoginFragment);

        logIn("napster123");
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyLoginFragment2 && shown().getView() != null);
        // The signed-in home shows the account's user name, taken from what logIn typed.
        assertEquals("listener@example.com", ((TextView) view(R.id.login_username)).getText().toString());

        // signed out elsewhere: the service no longer takes the token, which My Music's favourites find out
        napster.token = "token-2";
        // Row 1 of the slide menu opens My Music (RhapsodyMenuFragment); its row 0 is the
        // favourites request that meets the refused token.
        click((ListView) view(R.id.slide_menu_list), 1);
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyMenuFragment && shown().getView() != null);
        tap((PTRListView) view(R.id.vlist), 0);
        SpeakerSetup.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((MessageDialog) ShadowDialog.getLatestDialog()).confirmButton.performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyLoginFragment);
    }

    /** The Napster tile tapped while no speaker is selected leaves the music home as it is. */
    @Test
    public void napsterTileWithoutASpeakerStaysOnTheMusicHome() throws Exception {
        FragmentUtils.replaceFragment(activity, R.id.vfrag, new CreativeMusicOverviewFragment(), false);
        SpeakerSetup.waitUntil(() -> shown() instanceof CreativeMusicOverviewFragment && shown().getView() != null);
        ListView services = (ListView) view(R.id.vlist);
        // The speaker is unset only after the home's view exists, so the home itself was built
        // with a device and only the tap runs without one.
        WAApplication.instance.currentDevice = null;
        int tapped = 0;
        for (int i = 0; i < services.getCount(); i++) {
            for (TextView text : SpeakerSetup.views(services.getAdapter().getView(i, null, services), TextView.class)) {
                if ("Napster".equals(text.getText().toString())) {
                    click(services, i);
                    // Each tap is counted, so the check below also proves there is exactly one
                    // Napster tile.
                    tapped++;
                }
            }
        }
        // Runs the work queued on the main looper, so any navigation the tap posted would already
        // have happened before the fragment check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tapped);
        assertTrue(shown() instanceof CreativeMusicOverviewFragment);
    }

    /** The alarm's music choice opens Napster's home; its top tracks are handed to the alarm, nothing plays. */
    @Test
    public void theAlarmsMusicChoicePicksNapsterTopTracks() throws Exception {
        // One-element array so the lambda can store the event's data; Java lambdas can only
        // capture effectively final locals.
        final Object[] picked = new Object[1];
        Observer alarm = (o, event) -> {
            // Only alarm-context events are kept; other UpdateNotifier events leave picked[0]
            // null.
            if (((UpdateEvent) event).getType() == UpdateType.TYPE_ALARM_CONTEXT_CHANGED) {
                picked[0] = ((UpdateEvent) event).getData();
            }
        };
        UpdateNotifier.getInstance().addObserver(alarm);
        // The alarm page works on alarmDevice, so it is pointed at the same speaker.
        WAApplication.instance.alarmDevice = WAApplication.instance.currentDevice;
        ActivityController<AlarmMusicSelectActivity> chooser = Robolectric.buildActivity(AlarmMusicSelectActivity.class,
                new Intent().putExtra("MusicSourceType", "Rhapsody").putExtra("hasLogin", true)).setup();
        final AlarmMusicSelectActivity choice = chooser.get();
        final Fragment home = choice.getSupportFragmentManager().findFragmentById(R.id.vfrag);
        SpeakerSetup.waitUntil(() -> {
            // The click is repeated on every poll until the observer has recorded an event, so a
            // tap made before the page is ready does not end the wait.
            home.getView().findViewById(R.id.listener_network).performClick();
            return picked[0] != null;
        });
        // UpdateNotifier is a shared singleton, so the observer is removed before the assertions
        // run.
        UpdateNotifier.getInstance().deleteObserver(alarm);
        assertEquals("rhapsody top tracks", ((KeyValueItem) picked[0]).getLabel());
        assertTrue(choice.isFinishing());
        // The speaker's queue keeps the name "CurrentQueue": picking for the alarm must not start
        // playback.
        assertEquals("CurrentQueue", playing().getString("name"));
        // This extra activity is destroyed here, because tearDown handles only screen.
        chooser.pause().stop().destroy();
    }

    /** The home lists the genres; a genre's page shows its name and its sub-genres; its playlist its tracks. */
    @Test
    public void homeOpensAGenreWithItsSubGenres() throws Exception {
        signIn();
        // Three genres in the home's grid show the catalogue has loaded; the first is clicked.
        SpeakerSetup.waitUntil(() -> view(R.id.browse_genres_more_grid) != null
                && count((AbsListView) view(R.id.browse_genres_more_grid)) == 3);
        click((AbsListView) view(R.id.browse_genres_more_grid), 0);
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyDetailFragment && shown().getView() != null);
        assertEquals("ROCK", ((TextView) view(R.id.vtitle)).getText().toString());
        // three sub-genres: two in the grid, the odd one on a row of its own
        SpeakerSetup.waitUntil(() -> view(R.id.child_tags_grid) != null && count((AbsListView) view(R.id.child_tags_grid)) == 2);
        // The genre's playlist list is a pull-to-refresh list, so its counts include header views:
        // one playlist means 1 + headers rows.
        final ListView playlists = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        SpeakerSetup.waitUntil(() -> count(playlists) == 1 + playlists.getHeaderViewsCount());
        // Position getHeaderViewsCount() is the first row below the headers, that is the genre's
        // only playlist.
        click(playlists, playlists.getHeaderViewsCount());
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyPlaylistFragment && shown().getView() != null);
        final ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // The playlist's page must list all three of its tracks below the headers.
        SpeakerSetup.waitUntil(() -> count(tracks) == 3 + tracks.getHeaderViewsCount());
    }

    /** A search finds the artist; the artist page shows top tracks and albums; the album page its tracks. */
    @Test
    public void searchOpensTheArtistAndTheAlbum() throws Exception {
        signIn();
        view(R.id.vmore).performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodySearchFragment && shown().getView() != null);
        ((EditText) view(R.id.et_search)).setText("lantern");
        final ListView artists = (ListView) view(R.id.vlist_search_result_artists);
        // For "lantern" the catalogue gives exactly one artist and one track.
        SpeakerSetup.waitUntil(() -> count(artists) == 1 && count((ListView) view(R.id.vlist_search_result_tracks)) == 1);
        click(artists, 0);

        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyArtistFragment && shown().getView() != null);
        // Both of the artist's lists are waited on together, since they fill independently: three
        // top tracks and one album.
        SpeakerSetup.waitUntil(() -> view(R.id.vlist_top_tracks) != null && count((AbsListView) view(R.id.vlist_top_tracks)) == 3
                && view(R.id.vgrid_all_albums) != null && count((AbsListView) view(R.id.vgrid_all_albums)) == 1);
        click((AbsListView) view(R.id.vgrid_all_albums), 0);

        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyAlbumFragment && shown().getView() != null);
        final ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // The album page's list is ready when its three tracks appear below the headers; its title
        // must then read "Harbour Lights".
        SpeakerSetup.waitUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 3 + tracks.getHeaderViewsCount());
        assertEquals("Harbour Lights", ((TextView) view(R.id.name)).getText().toString());
    }

    /** The search shows the first three tracks found; "More" lists them all. */
    @Test
    public void searchMoreListsAllTracksFound() throws Exception {
        signIn();
        view(R.id.vmore).performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodySearchFragment && shown().getView() != null);
        ((EditText) view(R.id.et_search)).setText("o");
        // The query "o" matches more tracks than the search page shows, which caps its list at
        // three.
        SpeakerSetup.waitUntil(() -> count((ListView) view(R.id.vlist_search_result_tracks)) == 3);
        view(R.id.btn_search_more_tracks).performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyMoreFragment && shown().getView() != null);
        final ListView all = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // The More page lists all seven matching tracks below its headers.
        SpeakerSetup.waitUntil(() -> all.getAdapter() != null && all.getAdapter().getCount() == 7 + all.getHeaderViewsCount());
    }

    private RhapsodyAlbumFragment openAlbum() throws Exception {
        signIn();
        return showAlbum();
    }

    private RhapsodyAlbumFragment showAlbum() throws Exception {
        // An AlbumItem with id Alb.1 is enough for the page to request the album and its tracks;
        // name and title are set to the same value.
        RhapsodyAlbumFragment album = new RhapsodyAlbumFragment();
        AlbumItem item = new AlbumItem();
        item.id = "Alb.1";
        item.name = "Harbour Lights";
        item.title = item.name;
        album.setAlbum(item);
        // Added with back stack true, so popping returns to the page the album replaced.
        RhapsodyBaseFragment.replaceFragment(activity, R.id.vfrag, album, true);
        SpeakerSetup.waitUntil(() -> shown() == album && album.getView() != null);
        final ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // Returns only once the three album tracks are listed, so callers can tap rows at once.
        SpeakerSetup.waitUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 3 + tracks.getHeaderViewsCount());
        return album;
    }

    /** A tapped track plays its album on the speaker; a restricted account is refused play. */
    @Test
    public void aTappedTrackPlaysItsAlbumAndARestrictedAccountIsRefused() throws Exception {
        openAlbum();
        ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // Position headers + 1 is the second track; the speaker should then play the whole album
        // starting from it.
        click(tracks, tracks.getHeaderViewsCount() + 1);
        SpeakerSetup.waitUntil(() -> playing().getString("name").equals("Harbour Lights"));
        JSONObject queue = playing();
        assertEquals("Rhapsody", queue.getString("source"));
        // With the second track tapped the queue's index is "2", while that track's entry is
        // tracks[1]; its playUri points into the album's track list on the local cloud.
        assertEquals("2", queue.getString("index"));
        assertTrue(queue.getJSONArray("tracks").getJSONObject(1).getString("playUri")
                .startsWith(cloud.url("/napster") + "/v1/albums/Alb.1/tracks"));

        // A queue named "Other" is created and played, so the later check can tell whether
        // anything replaced it; CreateQueue takes its JSON argument hex-encoded.
        SpeakerSetup.ask(speaker, "CreateQueue:" + hex(new JSONObject().put("name", "Other").put("tracks", new JSONArray()).toString()));
        SpeakerSetup.ask(speaker, "PlayQueueWithIndex:Other:0");
        // signed out on the speaker; an account whose subscription is restricted signs in
        speaker.addNapsterAccount("trial@example.com", "trial123", true);
        // Signing out on the speaker makes the Napster tile open the login page again.
        SpeakerSetup.ask(speaker, "Rhapsody:logout");
        openNapster();
        logIn("trial@example.com", "trial123");
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyLoginFragment2 && shown().getView() != null);
        showAlbum();
        tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // Tapping the first track with the restricted account must bring up a MessageDialog and
        // leave the queue "Other" playing.
        click(tracks, tracks.getHeaderViewsCount());
        SpeakerSetup.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Other", playing().getString("name"));
    }

    /**
     * Hex-encodes the UTF-8 bytes of text as two uppercase digits per byte, for example "A" gives
     * "41"; a character taking two bytes gives four digits.
     */
    private static String hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes("UTF-8")) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** A track's menu adds it to the library and to the favourites. */
    @Test
    public void theTrackMenuAddsToTheLibraryAndTheFavourites() throws Exception {
        openAlbum();
        ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        View row = tracks.getAdapter().getView(tracks.getHeaderViewsCount(), null, tracks);
        // The last TextView in the row opens the row's option sheet; the same row view is kept for
        // the second click, so both clicks go to the first track.
        List<TextView> texts = SpeakerSetup.views(row, TextView.class);
        texts.get(texts.size() - 1).performClick();
        choose("Add to library");
        // The first track is Tra.1, so the handler's library and then its favorites must gain that
        // id.
        SpeakerSetup.waitUntil(() -> napster.library.containsKey("Tra.1"));

        texts.get(texts.size() - 1).performClick();
        choose("Add to favorites");
        SpeakerSetup.waitUntil(() -> napster.favorites.containsKey("Tra.1"));
    }

    /** A track's menu puts it into one of My Playlists. */
    @Test
    public void theTrackMenuPutsATrackIntoAPlaylist() throws Exception {
        // Seeded before sign-in so My Playlists shows exactly one playlist to pick.
        napster.playlists.put("mp.1", new JSONObject().put("id", "mp.1").put("name", "Road Trip"));
        openAlbum();
        ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // Position headers + 2 is the album's third track, which is Tra.3.
        List<TextView> texts = SpeakerSetup.views(tracks.getAdapter().getView(tracks.getHeaderViewsCount() + 2, null, tracks), TextView.class);
        texts.get(texts.size() - 1).performClick();
        choose("Add to playlist");
        SpeakerSetup.waitUntil(() -> shown() instanceof MyPlaylistsFragment && shown().getView() != null);
        final ListView playlists = (ListView) view(R.id.vlist);
        SpeakerSetup.waitUntil(() -> count(playlists) == 1);
        click(playlists, 0);
        // Picking the playlist returns to the album page; by then the handler must hold exactly
        // that one track for mp.1.
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyAlbumFragment);
        assertEquals("[\"Tra.3\"]", napster.playlistTracks.get("mp.1").toString());
    }

    /** My Music lists the library's tracks, and a new playlist is created in My Playlists beside the other. */
    @Test
    public void myMusicListsTheLibraryAndCreatesAPlaylist() throws Exception {
        // The library is seeded with a single track, so its name must come first in My Music's
        // track list.
        napster.library.put("Tra.6", napster.tracks.get("Tra.6"));
        // the user's first playlist was deleted, the second is left
        napster.playlists.put("mp.2", new JSONObject().put("id", "mp.2").put("name", "Night Drive"));
        signIn();
        click((ListView) view(R.id.slide_menu_list), 1);
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyMenuFragment && shown().getView() != null);
        tap((PTRListView) view(R.id.vlist), 1);
        SpeakerSetup.waitUntil(() -> shown() instanceof ContextFragment && shown().getView() != null);
        final ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        SpeakerSetup.waitUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > tracks.getHeaderViewsCount());
        assertEquals("Neon Letters",
                ((RhapsodyTrackListAdapter) ((android.widget.HeaderViewListAdapter) tracks.getAdapter()).getWrappedAdapter())
                        .getList().get(0).name);

        // Going back to My Music reuses its list; row 2 opens My Playlists.
        activity.getSupportFragmentManager().popBackStackImmediate();
        tap((PTRListView) view(R.id.vlist), 2);
        SpeakerSetup.waitUntil(() -> shown() instanceof MyPlaylistsFragment && shown().getView() != null);
        view(R.id.create_new_playlist).performClick();
        MyPlaylistsFragment playlists = (MyPlaylistsFragment) shown();
        // The create dialog is reached through the fragment's field and its text is set directly
        // before confirming.
        playlists.createDialog.editText.setText("Road Trip");
        playlists.createDialog.confirmButton.performClick();
        // Two playlists mean a new one was added beside mp.2, not written over it.
        SpeakerSetup.waitUntil(() -> napster.playlists.size() == 2);
        assertEquals("Night Drive", napster.playlists.get("mp.2").getString("name"));
    }

    /** My Music's more button opens the search, as on the other Napster pages. */
    @Test
    public void myMusicMoreButtonOpensTheSearch() throws Exception {
        signIn();
        click((ListView) view(R.id.slide_menu_list), 1);
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyMenuFragment && shown().getView() != null);
        view(R.id.vmore).performClick();
        // The wait ends on any other fragment with a view, so the assertion below reports a wrong
        // page instead of timing out.
        SpeakerSetup.waitUntil(() -> !(shown() instanceof RhapsodyMenuFragment) && shown().getView() != null);
        assertTrue(shown() instanceof RhapsodySearchFragment);
    }

    /** The home's featured post opens with its text. */
    @Test
    public void theFeaturedPostOpensWithItsText() throws Exception {
        signIn();
        // The featured title arrives asynchronously; waiting for its text also shows the post has
        // loaded before it is clicked.
        SpeakerSetup.waitUntil(() -> "Harbour Rock".equals(((TextView) view(R.id.featured_title)).getText().toString()));
        view(R.id.featured_title).performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyPostDetailFragment && shown().getView() != null);
        SpeakerSetup.waitUntil(() -> "The new sound of the coast.".equals(((TextView) view(R.id.post_content)).getText().toString()));
    }

    /** The slide menu's Featured page lists the first genre's posts; a tapped post opens with its text. */
    @Test
    public void theFeaturedPageListsThePostsAndOpensOne() throws Exception {
        signIn();
        // Row 2 of the slide menu opens the Featured page.
        click((ListView) view(R.id.slide_menu_list), 2);
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyFeaturedFragment && shown().getView() != null);
        // The posts are a child page found in R.id.container, not in R.id.vfrag, so shown() and
        // view() cannot reach them.
        final Fragment posts = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        final PTRListView list = posts.getView().findViewById(R.id.vlist);
        SpeakerSetup.waitUntil(() -> count(list.getRefreshableView()) == 1 + list.getRefreshableView().getHeaderViewsCount());
        // The page shows the first genre's label "Rock" and its one post; tapping it must open the
        // post detail with the post's text.
        assertEquals("Rock", ((TextView) posts.getView().findViewById(R.id.type)).getText().toString());
        tap(list, 0);
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyPostDetailFragment && shown().getView() != null);
        SpeakerSetup.waitUntil(() -> "The new sound of the coast.".equals(((TextView) view(R.id.post_content)).getText().toString()));
    }

    /** A genre's Stations tile lists its artists' stations; a tapped station plays on the speaker. */
    @Test
    public void aGenreStationPlaysOnTheSpeaker() throws Exception {
        signIn();
        SpeakerSetup.waitUntil(() -> view(R.id.browse_genres_more_grid) != null
                && count((AbsListView) view(R.id.browse_genres_more_grid)) == 3);
        click((AbsListView) view(R.id.browse_genres_more_grid), 0);
        // The wait checks for the genre page's four-tile view rather than only its view, since the
        // tiles appear with the genre's data.
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyDetailFragment && view(R.id.genre_4_option) != null);
        AbsListView tiles = (AbsListView) view(R.id.genre_4_option);
        // Tile index 3, the fourth tile, opens the Stations page.
        tiles.getAdapter().getView(3, null, tiles).performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyStationFragment && shown().getView() != null);
        final PTRListView list = (PTRListView) view(R.id.vlist);
        SpeakerSetup.waitUntil(() -> list.getRefreshableView().getAdapter() != null
                && list.getRefreshableView().getAdapter().getCount() == 2 + list.getRefreshableView().getHeaderViewsCount());
        tap(list, 1);
        SpeakerSetup.waitUntil(() -> playing().getString("name").equals("Copper Sky Station"));
        assertTrue(playing().getJSONArray("tracks").getJSONObject(0).getString("playUri")
                .startsWith(cloud.url("/napster") + "/v1/stations/Art.2/tracks"));
    }

    /** A post whose text links a name holding a dollar sign opens with its text. */
    @Test
    public void aPostLinkingANameWithADollarSignOpensWithItsText() throws Exception {
        // The post's text gets a link in square-bracket, parenthesised-id form whose name holds a
        // dollar sign.
        napster.posts.get("post.1").put("tags", new JSONArray().put(new JSONObject().put("type", "WEB")
                .put("text", "New from [A$AP Rocky](Art.1) this week.")));
        signIn();
        SpeakerSetup.waitUntil(() -> "Harbour Rock".equals(((TextView) view(R.id.featured_title)).getText().toString()));
        view(R.id.featured_title).performClick();
        SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyPostDetailFragment && shown().getView() != null);
        // The shown text keeps the link's name, dollar sign included, and drops the brackets and
        // the parenthesised id.
        SpeakerSetup.waitUntil(() -> "New from A$AP Rocky this week.".equals(((TextView) view(R.id.post_content)).getText().toString()));
    }

    /** A library album's page lists its library tracks once, when the album's own answer comes after them. */
    @Test
    public void aLibraryAlbumListsEachTrackOnce() throws Exception {
        // Two of the album's three tracks are in the library; the page must list those two, each
        // once.
        napster.library.put("Tra.1", napster.tracks.get("Tra.1"));
        napster.library.put("Tra.2", napster.tracks.get("Tra.2"));
        signIn();
        // the album's answer goes out once the library's track list has been answered
        final CountDownLatch tracksSent = new CountDownLatch(1);
        // A second cloud wraps napster so that the reply to the album request waits until the
        // library's track list for the album has been answered.
        StandInCloud held = new StandInCloud().with("/napster", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/v1/albums/Alb.1")) {
                // The album request is answered on its own thread so the server can meanwhile
                // handle the library tracks request that releases the latch.
                new Thread(() -> {
                    try {
                        // The wait gives up after thirty seconds and then answers anyway; if
                        // waiting or answering throws, the exchange is closed instead.
                        tracksSent.await(30, TimeUnit.SECONDS);
                        napster.handle(ex);
                    } catch (Exception e) {
                        ex.close();
                    }
                }).start();
                return;
            }
            napster.handle(ex);
            // The latch is released only after napster.handle has finished writing the library
            // tracks answer, so the album answer always goes out after it.
            if (ex.getRequestURI().getPath().endsWith("/library/albums/Alb.1/tracks")) {
                tracksSent.countDown();
            }
        }).start();
        // Only the API base moves to the second cloud; images still come from the first, and
        // tearDown clears the property.
        System.setProperty("napster.api.base", held.url("/napster") + "/v1");
        try {
            RhapsodyAlbumFragment album = new RhapsodyAlbumFragment();
            AlbumItem item = new AlbumItem();
            item.id = "Alb.1";
            item.name = "Harbour Lights";
            item.title = item.name;
            album.setAlbum(item);
            // Library mode makes the page load the album's tracks from the library rather than
            // from the catalogue.
            album.setLibraryMode(true, null);
            RhapsodyBaseFragment.replaceFragment(activity, R.id.vfrag, album, true);
            SpeakerSetup.waitUntil(() -> shown() == album && album.getView() != null);
            // The label ending in "Pier Records" shows the delayed album answer has arrived, so
            // the count below is taken after both answers.
            SpeakerSetup.waitUntil(() -> ((TextView) view(R.id.label)).getText().toString().endsWith("Pier Records"));
            ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
            assertEquals(2 + tracks.getHeaderViewsCount(), tracks.getAdapter().getCount());
        } finally {
            // Stopped in finally so the second cloud is shut down even when an assertion fails.
            held.stop();
        }
    }

    /** An album put into one playlist, then into another, sends each only the album's tracks. */
    @Test
    public void anAlbumPutIntoTwoPlaylistsSendsTheSecondOnlyItsOwnTracks() throws Exception {
        napster.playlists.put("mp.1", new JSONObject().put("id", "mp.1").put("name", "Road Trip"));
        // mp.1 already holds Tra.5, so a second playlist that received it would show tracks
        // carried over from the first.
        napster.playlistTracks.put("mp.1", new JSONArray().put("Tra.5"));
        napster.playlists.put("mp.2", new JSONObject().put("id", "mp.2").put("name", "Night Drive"));
        openAlbum();
        for (final String playlist : new String[] {"mp.1", "mp.2"}) {
            // The album page's option button opens the sheet for the whole album rather than for
            // one track.
            view(R.id.voption).performClick();
            choose("Add to playlist");
            SpeakerSetup.waitUntil(() -> shown() instanceof MyPlaylistsFragment && shown().getView() != null);
            final ListView playlists = (ListView) view(R.id.vlist);
            SpeakerSetup.waitUntil(() -> count(playlists) == 2);
            for (int i = 0; i < count(playlists); i++) {
                // Rows are matched by Playlist id, not by position, since the order in My
                // Playlists is not fixed by this test.
                if (playlist.equals(((com.galsaza.model.rhapsody.Playlist) playlists.getAdapter().getItem(i)).id)) {
                    click(playlists, i);
                }
            }
            SpeakerSetup.waitUntil(() -> shown() instanceof RhapsodyAlbumFragment && shown().getView() != null);
        }
        // mp.2 must hold exactly the album's three tracks, in album order, with nothing from mp.1.
        assertEquals("[\"Tra.1\",\"Tra.2\",\"Tra.3\"]", napster.playlistTracks.get("mp.2").toString());
        ListView tracks = ((PTRListView) view(R.id.vlist)).getRefreshableView();
        // After both round trips the album page still lists its three tracks once each.
        assertEquals(3 + tracks.getHeaderViewsCount(), tracks.getAdapter().getCount());
    }
}
