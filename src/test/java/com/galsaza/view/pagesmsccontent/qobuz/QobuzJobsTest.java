/*
 * Drives the app's Qobuz screens in Robolectric through MusicContentPagersActivity, using a
 * StandInSpeaker for sign-in and queues and a StandInCloud whose /qobuz path the qobuz.api.base
 * property points at. setUp starts the speaker first, because the cloud's QobuzHandler is built
 * with the speaker's host. It builds the activity last, after the property, the capability and the
 * current device are set. Tests reach pages through open, openQobuz, signIn and menu, wait for
 * loaded content with listOf and rows, and check results through the speaker's queue, the
 * service's favourites or PlayerManager. Every helper calls page() after a tap, so the idled main
 * looper has applied the fragment changes.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galsaza.Creative.R;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.QobuzHandler;
import standin.cloud.StandInCloud;
import standin.speaker.StandInSpeaker;

/**
 * The Qobuz pages as a user reaches them from the source menu (the main screen's content frame),
 * against the stand-in speaker (sign-in) and the Qobuz cloud stand-in (catalogue and account).
 */
@RunWith(RobolectricTestRunner.class)
public class QobuzJobsTest {
    /**
     * aSpeakerWithoutQobuzAsksForAFirmwareUpgradeInstead replaces this with a second speaker, so
     * tearDown stops whichever one the field holds last.
     */
    private StandInSpeaker speaker;
    private StandInCloud cloud;
    /**
     * Built once per test; every fragment lookup goes through its support fragment manager.
     */
    private MusicContentPagersActivity activity;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Study");
        // The cloud can only be built after the speaker starts, because signInsOf is given the
        // speaker's host.
        cloud = new StandInCloud().with("/qobuz", new QobuzHandler().signInsOf(speaker.getHost())).start();
        // Cleared in tearDown, after the cloud has stopped.
        System.setProperty("qobuz.api.base", cloud.url("/qobuz"));
        // the speaker reports Qobuz (feature 27) among its services
        speaker.setCapability("0x24084003");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Study", speaker);
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test taps them.
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // PlayerManager is a getInstance singleton that outlives each test, so the user is cleared
        // here and one test's sign-in does not carry into the next.
        PlayerManager.getInstance().clearUser();
        SpeakerSetup.stop(speaker);
        cloud.stop();
        System.clearProperty("qobuz.api.base");
    }

    /**
     * Idles the main looper first, so pending fragment transactions and posted callbacks have run,
     * then returns what R.id.vfrag holds, or null if nothing is there.
     */
    private Fragment page() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    /** The fragment a page shows in one of its frames. */
    private Fragment frame(int id) {
        // Called only for its idle. The id is then looked up in the activity's own fragment
        // manager, not the page's child manager; rows() tries the child manager first.
        page();
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** What the source's tap does: the main screen's content page shows the fragment. */
    private void open(Fragment fragment) {
        // The pager content is shown before vfrag's fragment is replaced, and page() then lets the
        // new fragment attach before the caller inspects it.
        activity.showPagerContent();
        FragmentUtils.replaceFragment(activity, R.id.vfrag, fragment, false);
        page();
    }

    /** The music home's Qobuz row, as the user taps it. */
    private void openQobuz() throws Exception {
        // Starts from the music home, as the source menu would, then looks for the service's row
        // by its serviceId field.
        open(new com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment());
        android.widget.ListView services = (android.widget.ListView) page().getView().findViewById(R.id.vlist);
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            // serviceId is read by reflection through field(); the matching row is clicked with
            // both position and id set to its index.
            if ("Qobuz".equals(field(services.getAdapter().getItem(i), "serviceId"))) {
                services.performItemClick(services.getAdapter().getView(i, null, services), i, i);
                page();
                return;
            }
        }
        // Fails the test when the music home lists no Qobuz row.
        throw new AssertionError("no Qobuz on the music home");
    }

    private void signIn(String user, String password) throws Exception {
        // Qobuz is opened only when the sign-in page is not already shown, so a retry after a
        // refused password reuses the same page.
        if (!(page() instanceof QobuzLoginFragment)) {
            openQobuz();
        }
        android.view.View root = page().getView();
        ((EditText) root.findViewById(R.id.veditname)).setText(user);
        ((EditText) root.findViewById(R.id.veditpwd)).setText(password);
        // Returns right after the tap; callers wait for the outcome, such as a toast or the home
        // page, themselves.
        root.findViewById(R.id.vconfirm).performClick();
    }


    // ---- helpers: what the pages show, and taps on them

    static Object field(Object target, String name) throws Exception {
        // Walks from the runtime class up through each superclass, so a private field declared by
        // a parent is found. The first class that declares the name wins. NoSuchFieldException is
        // thrown only after Object has been checked.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The lists of a fragment showing items of the kind, once one shows count of them. */
    private AbsListView listOf(final Fragment f, final Class<?> kind, final int count) throws Exception {
        // A one-element array lets the lambda hand the matching list back, since a lambda cannot
        // assign a local variable.
        final AbsListView[] found = new AbsListView[1];
        SpeakerSetup.waitUntil(() -> {
            if (f.getView() == null) {
                return false;
            }
            // Every AbsListView under the fragment's view is checked, ListView or GridView alike,
            // and the first one holding exactly count items of the kind wins. Items of other
            // kinds, such as headings, are not counted.
            for (AbsListView list : SpeakerSetup.views(f.getView(), AbsListView.class)) {
                android.widget.ListAdapter adapter = list.getAdapter();
                int n = 0;
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (kind.isInstance(adapter.getItem(i))) {
                        n++;
                    }
                }
                // A positive count also needs a non-empty adapter. With count 0 an empty list
                // matches, which is how a test waits for a list to empty, as after the playlist
                // delete.
                if (n == count && (adapter.getCount() > 0 || count == 0)) {
                    found[0] = list;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Keeps adapter order and skips items of other kinds; kind must be a QobuzItem subtype or the
     * cast throws. Each row gives its title, or its name when the title is empty, the same rule
     * rows() applies.
     */
    private static java.util.List<String> titles(AbsListView list, Class<?> kind) {
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (kind.isInstance(item)) {
                com.galsaza.model.qobuz.QobuzItem q = (com.galsaza.model.qobuz.QobuzItem) item;
                titles.add(q.title.isEmpty() ? q.name : q.title);
            }
        }
        return titles;
    }

    /** A tap on a row: the row's own click when the adapter takes it, else the list's item click. */
    /** A tap on the row of the position-th item (list header rows not counted). */
    private void tapRow(AbsListView list, int position) {
        // A ListView with header views counts the headers first in its adapter positions, so the
        // caller's header-free position is shifted: with one header, position 0 becomes adapter
        // row 1.
        int at = position + headers(list);
        android.view.View row = list.getAdapter().getView(at, null, list);
        // Rows that carry their own click listener are clicked directly; other rows go through the
        // list's item click, with position and id both set to the adapter row.
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, at, at);
        }
        page();
    }

    /**
     * Opens a row's options by tapping its vmore view, applying the same header shift as tapRow.
     */
    private void tapMore(AbsListView list, int position) {
        list.getAdapter().getView(position + headers(list), null, list).findViewById(R.id.vmore).performClick();
        page();
    }

    /**
     * A GridView has no header views, so only a ListView adds any.
     */
    private static int headers(AbsListView list) {
        return list instanceof android.widget.ListView ? ((android.widget.ListView) list).getHeaderViewsCount() : 0;
    }

    /** Picks the entry of the song-options sheet the page shows, once it shows. */
    private void choose(final Fragment f, final String title) throws Exception {
        // Waits until the page's optionsPopup field holds a popup that is showing.
        SpeakerSetup.waitUntil(() -> {
            android.widget.PopupWindow sheet = (android.widget.PopupWindow) field(f, "optionsPopup");
            return sheet != null && sheet.isShowing();
        });
        android.widget.PopupWindow sheet = (android.widget.PopupWindow) field(f, "optionsPopup");
        android.widget.ListView options = sheet.getContentView().findViewById(R.id.vlist);
        // The sheet lists only checked options, so shown counts the checked ones passed over. With
        // A checked, B unchecked and C checked, choosing C clicks sheet row 1.
        int shown = 0;
        for (Object o : (java.util.List<?>) field(f, "songOptions")) {
            com.galsaza.model.SongOption option = (com.galsaza.model.SongOption) o;
            if (!option.checked) {
                continue;
            }
            if (option.title.equals(title)) {
                options.performItemClick(options.getAdapter().getView(shown, null, options), shown, shown);
                page();
                return;
            }
            shown++;
        }
        // Thrown when no checked option has that title.
        throw new AssertionError("no option " + title);
    }

    /** The ids of the user's favourites of a type, as the service keeps them. */
    private static java.util.List<String> favorites(String type) throws Exception {
        // The callback fills ids and only then sets done, and waiting on done keeps the caller
        // from reading the list before the answer is in.
        final java.util.List<String> ids = new java.util.ArrayList<String>();
        final boolean[] done = new boolean[1];
        com.galsaza.api.qobuz.QobuzApi.getFavorites(type, new com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(java.util.List<com.galsaza.model.qobuz.QobuzItem> items) {
                for (com.galsaza.model.qobuz.QobuzItem item : items) {
                    ids.add(item.id);
                }
                done[0] = true;
            }
        });
        SpeakerSetup.waitUntil(() -> done[0]);
        return ids;
    }

    /** Opens a page of the slide menu (Search, Playlists, Favorites, Purchases, Streaming) of the home page. */
    private void menu(String title) {
        // When another page shows, including a menu page such as Playlists, the home page is
        // opened again first, so a poll can call menu repeatedly.
        if (!(page() instanceof QobuzMainFragment)) {
            open(new QobuzMainFragment());
        }
        // The first pull-to-refresh list on the home page holds the slide menu; its refreshable
        // view is the ListView the rows sit in.
        android.widget.ListView list = (android.widget.ListView) ((AbsListView) SpeakerSetup.views(page().getView(),
                com.pulltorefresh.library.view.PTRListView.class).get(0).getRefreshableView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.galsaza.model.qobuz.MenuItem && ((com.galsaza.model.qobuz.MenuItem) item).title.equals(title)) {
                // i counts header rows and tapRow adds them back, so the header count is taken off
                // here: with one header, i = 3 becomes position 2, which tapRow turns back into
                // adapter row 3.
                tapRow(list, i - headers(list));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private org.json.JSONObject queue(String name) throws Exception {
        // An answer that is not a JSON object is treated as an empty queue with an empty tracks
        // array, so polls on its name or track count read "" or 0 instead of throwing.
        String answer = SpeakerSetup.ask(speaker, "BrowseQueue:" + name);
        return answer.startsWith("{") ? new org.json.JSONObject(answer) : new org.json.JSONObject().put("tracks", new org.json.JSONArray());
    }

    private void signedIn() throws Exception {
        signIn("listener@example.com", "qobuz123");
        // Waits until the home page replaces the sign-in page, which happens only once the sign-in
        // is accepted.
        SpeakerSetup.waitUntil(() -> page() instanceof QobuzMainFragment);
    }

    /** The titles the list or grid of the fragment in the frame shows, once it shows count rows. */
    private java.util.List<String> rows(int frame, int count) throws Exception {
        final java.util.List<String> titles = new java.util.ArrayList<String>();
        SpeakerSetup.waitUntil(() -> {
            // Cleared on every poll, so titles from an earlier, partly loaded pass are not counted
            // twice.
            titles.clear();
            // Looks in the page's child fragments first and falls back to the activity's manager,
            // since a frame id may belong to either.
            Fragment f = page().getChildFragmentManager().findFragmentById(frame);
            if (f == null) {
                f = activity.getSupportFragmentManager().findFragmentById(frame);
            }
            if (f == null || f.getView() == null) {
                return false;
            }
            // Unlike listOf, this counts every QobuzItem across all lists in the frame, whatever
            // its kind, and succeeds when the total equals count.
            for (AbsListView list : SpeakerSetup.views(f.getView(), AbsListView.class)) {
                android.widget.ListAdapter adapter = list.getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    Object item = adapter.getItem(i);
                    if (item instanceof com.galsaza.model.qobuz.QobuzItem) {
                        com.galsaza.model.qobuz.QobuzItem q = (com.galsaza.model.qobuz.QobuzItem) item;
                        titles.add(q.title.isEmpty() ? q.name : q.title);
                    }
                }
            }
            return titles.size() == count;
        });
        return titles;
    }

    /**
     * Checking the tab's RadioButton changes its checked state as a tap would; page() then lets
     * the switch settle.
     */
    private void tab(int id) {
        ((RadioButton) page().getView().findViewById(id)).setChecked(true);
        page();
    }

    /** The colour in the middle of what an image view shows (0 when it shows nothing). */
    private static int centreColour(android.widget.ImageView view) {
        // Draws the drawable into a 16 by 16 ARGB bitmap and reads pixel (8, 8); a missing
        // drawable and a transparent centre both give 0.
        android.graphics.drawable.Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return 0;
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 16, 16);
        drawable.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    /**
     * NATIVE graphics mode makes Robolectric render drawables into real pixels, which centreColour
     * needs.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void homeTabsListTheCatalogueAndTheGenreFilterNarrowsThem() throws Exception {
        signedIn();
        // The home tab lists three albums, in the order the service returns them.
        assertEquals(java.util.Arrays.asList("Tide Tables", "Blue Hours", "Northern Suites"), rows(R.id.container, 3));
        // the albums show the covers the service serves
        AbsListView albums = listOf(frame(R.id.container), com.galsaza.model.qobuz.album.AlbumInfo.class, 3);
        // Adapter row headers(albums) is the first album row.
        final android.widget.ImageView cover = (android.widget.ImageView) albums.getAdapter()
                .getView(headers(albums), null, albums).findViewById(R.id.vicon);
        // Waits until the loaded cover is drawn with the expected colour at its centre.
        SpeakerSetup.waitUntil(() -> centreColour(cover) == 0xFF296D9C);
        assertTrue(albums.getHeight() > 0); // the tabs leave the list room
        // Each of the six tabs lists its own titles; the sixth is checked by count only.
        tab(R.id.radio_two);
        assertEquals(java.util.Arrays.asList("Coastal Pop", "Late Jazz"), rows(R.id.container, 2));
        tab(R.id.radio_three);
        assertEquals(java.util.Arrays.asList("Night Ferry", "Blue Hours"), rows(R.id.container, 2));
        tab(R.id.radio_four);
        assertEquals(java.util.Arrays.asList("Tide Tables", "Northern Suites"), rows(R.id.container, 2));
        tab(R.id.radio_five);
        assertEquals(java.util.Arrays.asList("Night Ferry", "Blue Hours"), rows(R.id.container, 2));
        tab(R.id.radio_six);
        assertEquals(3, rows(R.id.container, 3).size());

        // the genre filter, from the home page's button: only Jazz
        tab(R.id.radio_one);
        // shown again, the home tab asks for its list anew: that answer is in (the loading dialog
        // gone) before the filter asks for a narrower one
        SpeakerSetup.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The home page's vmore starts the genre filter as an activity. Robolectric records the
        // intent instead of launching it, so the filter is built from that intent below.
        page().getView().findViewById(R.id.vmore).performClick();
        android.content.Intent filter = shadowOf(activity).getNextStartedActivity();
        // The home page asks for genre type 3; the purchases filter in another test asks for 2.
        assertEquals(3, filter.getIntExtra("QobuzGenresActivity genre type", 0));
        QobuzGenresActivity genres = Robolectric.buildActivity(QobuzGenresActivity.class, filter).setup().get();
        final android.widget.ListView list = SpeakerSetup.views(genres.getWindow().getDecorView(), android.widget.ListView.class).get(0);
        // Waits for the three genres to load before one is picked.
        SpeakerSetup.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Row 1 is picked, then confirm closes the filter and PlayerManager holds the picked id.
        list.performItemClick(list, 1, 1);
        genres.findViewById(R.id.vconfirm).performClick();
        assertTrue(genres.isFinishing());
        assertEquals("80", PlayerManager.getInstance().getSelectedGenreIds());
        // The home list narrows to the single album of that genre.
        assertEquals(java.util.Arrays.asList("Blue Hours"), rows(R.id.container, 1));
    }

    /**
     * Opens the first album, checks its three tracks and its one similar album, then plays from
     * the second track. It then uses the options sheet to favourite one track and to queue another
     * next.
     */
    @Test
    public void albumPageListsTracksPlaysFromTheTappedOneAndFavouritesATrack() throws Exception {
        signedIn();
        Fragment home = frame(R.id.container);
        AbsListView albums = listOf(home, com.galsaza.model.qobuz.album.AlbumInfo.class, 3);
        tapRow(albums, 0);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment);
        Fragment album = page();
        AbsListView tracks = listOf(album, com.galsaza.model.qobuz.params.TrackParams.class, 3);
        assertEquals(java.util.Arrays.asList("Low Water", "Spring Tide", "Harbour Wall"), titles(tracks, com.galsaza.model.qobuz.params.TrackParams.class));
        // similar albums: the same genre, without this one
        assertEquals(java.util.Arrays.asList("Night Ferry"), titles(listOf(album, com.galsaza.model.qobuz.album.AlbumInfo.class, 1), com.galsaza.model.qobuz.album.AlbumInfo.class));

        tapRow(tracks, 1);
        // The queue on the speaker takes the album's name once the play request has reached it.
        SpeakerSetup.waitUntil(() -> "Tide Tables".equals(queue("CurrentQueue").optString("name")));
        org.json.JSONObject playing = queue("CurrentQueue");
        assertEquals("Qobuz", playing.getString("source"));
        assertEquals(3, playing.getJSONArray("tracks").length());
        // from the tapped track (1-based on the speaker), the speaker fetching the album's list itself
        assertEquals("2", playing.getString("index"));
        // The first queued track's playUri carries the album's id.
        assertTrue(playing.getJSONArray("tracks").getJSONObject(0).getString("playUri").contains("album_id=5100001"));

        // The options of track 1, the second track, whose id the favourites then contain.
        tapMore(tracks, 1);
        choose(album, "Add to Favorites");
        SpeakerSetup.waitUntil(() -> favorites("tracks").contains("1002"));

        // play next: the track goes into the playing queue
        tapMore(tracks, 2);
        // Play next on the third track grows the playing queue from three tracks to four.
        choose(album, "Play next");
        SpeakerSetup.waitUntil(() -> queue("CurrentQueue").getJSONArray("tracks").length() == 4);
    }

    @Test
    public void anAlbumPlayedHandsTheSpeakerItsListOverHttps() throws Exception {
        signedIn();
        tapRow(listOf(frame(R.id.container), com.galsaza.model.qobuz.album.AlbumInfo.class, 3), 0);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment);
        // Waits for the three tracks before the play button is tapped.
        listOf(page(), com.galsaza.model.qobuz.params.TrackParams.class, 3);
        page().getView().findViewById(R.id.vplay).performClick();
        SpeakerSetup.waitUntil(() -> "Tide Tables".equals(queue("CurrentQueue").optString("name")));
        // the address carries the user's sign-in token
        assertTrue(queue("CurrentQueue").getString("searchUrl").startsWith("https://"));
    }

    @Test
    public void artistPageShowsAlbumsAndSimilarArtistsAndTheArtistBecomesAFavourite() throws Exception {
        signedIn();
        Fragment home = frame(R.id.container);
        // Opens the second album, which has two tracks.
        tapRow(listOf(home, com.galsaza.model.qobuz.album.AlbumInfo.class, 3), 1);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment);
        Fragment album = page();
        tapMore(listOf(album, com.galsaza.model.qobuz.params.TrackParams.class, 2), 0);
        // See Artist, chosen from the first track's sheet, opens that track's artist.
        choose(album, "See Artist");
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment);
        Fragment artist = page();
        assertEquals(java.util.Arrays.asList("Blue Hours"), titles(listOf(artist, com.galsaza.model.qobuz.album.AlbumInfo.class, 1), com.galsaza.model.qobuz.album.AlbumInfo.class));
        // Two similar artists are listed; only the count is checked.
        assertEquals(2, titles(listOf(artist, com.galsaza.model.qobuz.search.SimilarArtistItem.class, 2), com.galsaza.model.qobuz.search.SimilarArtistItem.class).size());
        // the albums show below the title, within the page
        android.view.View grid = artist.getView().findViewById(R.id.vgrid);
        assertTrue(grid.getHeight() > 0 && grid.getTop() < ((android.view.View) grid.getParent()).getHeight());
        // each heading above its grid: Discography above the albums, Similar artists below them and above the artists
        assertTrue(artist.getView().findViewById(R.id.vgroup1).getBottom() <= grid.getTop() && grid.getBottom() <= artist.getView().findViewById(R.id.vgroup01).getTop()
                && artist.getView().findViewById(R.id.vgroup01).getBottom() <= artist.getView().findViewById(R.id.vgrid01).getTop());

        // The artist page's own vmore opens its options sheet, the sheet that choose waits for.
        artist.getView().findViewById(R.id.vmore).performClick();
        page();
        choose(artist, "Add to Favorites");
        // Waits until the service lists the artist among the account's favourites.
        SpeakerSetup.waitUntil(() -> favorites("artists").contains("502"));

        // vgroupmore opens the full discography. Popping the back stack afterwards returns to the
        // artist page for the Biography step.
        artist.getView().findViewById(R.id.vgroupmore).performClick();
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.discography.DiscographyDetailFragment);
        assertEquals(java.util.Arrays.asList("Blue Hours"), titles(listOf(page(), com.galsaza.model.qobuz.album.AlbumInfo.class, 1), com.galsaza.model.qobuz.album.AlbumInfo.class));
        activity.getSupportFragmentManager().popBackStackImmediate();
        page();

        artist.getView().findViewById(R.id.vmore).performClick();
        page();
        choose(artist, "Biography");
        // Biography starts an activity, which is built from the recorded intent so the text it
        // shows can be read.
        android.content.Intent bio = shadowOf(activity).getNextStartedActivity();
        BiographyActivity biography = Robolectric.buildActivity(BiographyActivity.class, bio).setup().get();
        assertEquals("Jazz pianist and composer.", ((android.widget.TextView) biography.findViewById(R.id.vtxt1)).getText().toString());
    }

    @Test
    public void playlistIsCreatedFromATrackListedOpenedAndDeleted() throws Exception {
        // an account of the speaker's other than the one it starts with: its playlists are its own
        speaker.addQobuzAccount("reader@example.com", "pages456");
        // signIn opens Qobuz first, because no sign-in page is showing yet.
        signIn("reader@example.com", "pages456");
        SpeakerSetup.waitUntil(() -> page() instanceof QobuzMainFragment);
        Fragment home = frame(R.id.container);
        tapRow(listOf(home, com.galsaza.model.qobuz.album.AlbumInfo.class, 3), 0);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment);
        Fragment album = page();
        // The third track is the one added, which is why the new playlist later lists Harbour
        // Wall.
        tapMore(listOf(album, com.galsaza.model.qobuz.params.TrackParams.class, 3), 2);
        choose(album, "Add to Playlists");
        // Add to Playlists starts TabQobuzMgtActivity. It is built from the recorded intent, and
        // the looper is idled so it has loaded.
        TabQobuzMgtActivity add = Robolectric.buildActivity(TabQobuzMgtActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // vmore asks for a new playlist name in a dialog; the last Button found in that dialog is
        // tapped as its confirm.
        add.findViewById(R.id.vmore).performClick();
        android.app.Dialog nameDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText name = SpeakerSetup.views(nameDialog.getWindow().getDecorView(), EditText.class).get(0);
        name.setText("Walls");
        java.util.List<android.widget.Button> buttons = SpeakerSetup.views(nameDialog.getWindow().getDecorView(), android.widget.Button.class);
        buttons.get(buttons.size() - 1).performClick();
        // A privacy dialog follows, and every TextView in it reading Public is tapped.
        android.app.Dialog privacy = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (android.widget.TextView choice : SpeakerSetup.views(privacy.getWindow().getDecorView(), android.widget.TextView.class)) {
            if (choice.getText().toString().equals("Public")) {
                choice.performClick();
            }
        }
        // The activity finishes once the playlist has been made.
        SpeakerSetup.waitUntil(() -> add.isFinishing());

        menu("Playlists");
        Fragment playlists = page();
        // The playlists page lists its entries as QobuzTrack items.
        AbsListView list = listOf(playlists, com.galsaza.model.qobuz.QobuzTrack.class, 1);
        assertEquals(java.util.Arrays.asList("Walls"), titles(list, com.galsaza.model.qobuz.QobuzTrack.class));
        tapRow(list, 0);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment);
        Fragment detail = page();
        assertEquals(java.util.Arrays.asList("Harbour Wall"), titles(listOf(detail, com.galsaza.model.qobuz.params.TrackParams.class, 1), com.galsaza.model.qobuz.params.TrackParams.class));

        // the owner renames it ...
        detail.getView().findViewById(R.id.vmore).performClick();
        // The rename dialog is confirmed the same way, by its last Button; popping back then shows
        // the playlists page, which updates to the new name.
        choose(detail, "Edit name of playlist");
        android.app.Dialog rename = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SpeakerSetup.views(rename.getWindow().getDecorView(), EditText.class).get(0).setText("Harbour Walls");
        java.util.List<android.widget.Button> renameButtons = SpeakerSetup.views(rename.getWindow().getDecorView(), android.widget.Button.class);
        renameButtons.get(renameButtons.size() - 1).performClick();
        activity.getSupportFragmentManager().popBackStackImmediate();
        SpeakerSetup.waitUntil(() -> titles(listOf(page(), com.galsaza.model.qobuz.QobuzTrack.class, 1), com.galsaza.model.qobuz.QobuzTrack.class)
                .equals(java.util.Arrays.asList("Harbour Walls")));

        // ... and deletes it
        tapRow(listOf(page(), com.galsaza.model.qobuz.QobuzTrack.class, 1), 0);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment);
        Fragment again = page();
        // Waits for the reopened playlist's track, so its options sheet has something to act on.
        listOf(again, com.galsaza.model.qobuz.params.TrackParams.class, 1);
        again.getView().findViewById(R.id.vmore).performClick();
        choose(again, "Delete");
        ((com.galsaza.view.dialog.MessageDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).optionButton.performClick();
        // The delete is confirmed through the MessageDialog's optionButton, and the page returns
        // to the playlists list.
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.playlists.QobuzPlaylistsFragment);
        // count 0: waits for a list that holds no playlist at all.
        listOf(page(), com.galsaza.model.qobuz.QobuzTrack.class, 0);

        // someone else's playlist is subscribed to
        open(new QobuzMainFragment());
        // The second home tab lists two playlists; the second one is opened.
        tab(R.id.radio_two);
        tapRow(listOf(frame(R.id.container), com.galsaza.model.qobuz.QobuzTrack.class, 2), 1);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.playlistdetail.QobuzPlaylistDetailFragment);
        Fragment featured = page();
        listOf(featured, com.galsaza.model.qobuz.params.TrackParams.class, 2);
        featured.getView().findViewById(R.id.vmore).performClick();
        choose(featured, "Subscribe");
        // menu runs on every poll, reopening the Playlists page until the subscription shows
        // there.
        SpeakerSetup.waitUntil(() -> {
            menu("Playlists");
            return titles(listOf(page(), com.galsaza.model.qobuz.QobuzTrack.class, 1), com.galsaza.model.qobuz.QobuzTrack.class).equals(java.util.Arrays.asList("Late Jazz"));
        });
    }

    @Test
    public void favouritesAndPurchasesListTheAccountsAndTheGenreFilterNarrowsPurchases() throws Exception {
        signedIn();
        // The favourite is added straight through QobuzApi, not the screens, so the Favorites page
        // has a known track to list.
        final boolean[] added = new boolean[1];
        com.galsaza.api.qobuz.QobuzApi.addFavorite("track_ids", "1006", new com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(java.util.List<com.galsaza.model.qobuz.QobuzItem> items) {
                added[0] = true;
            }
        });
        SpeakerSetup.waitUntil(() -> added[0]);
        menu("Favorites");
        Fragment favourites = page();
        ((RadioButton) favourites.getView().findViewById(R.id.radio_two)).setChecked(true);
        // The second Favorites tab shows tracks, in the favorites_container frame.
        page();
        Fragment tracks = frame(R.id.favorites_container);
        assertEquals(java.util.Arrays.asList("Before Dawn"), titles(listOf(tracks, com.galsaza.model.qobuz.params.TrackParams.class, 1), com.galsaza.model.qobuz.params.TrackParams.class));

        // The Favorites page is popped before Purchases is opened from the menu.
        activity.getSupportFragmentManager().popBackStackImmediate();
        menu("Purchases");
        Fragment purchases = page();
        Fragment bought = frame(R.id.purchases_container);
        // Purchases opens on albums; its second tab lists bought tracks.
        assertEquals(java.util.Arrays.asList("Blue Hours"), titles(listOf(bought, com.galsaza.model.qobuz.album.AlbumInfo.class, 1), com.galsaza.model.qobuz.album.AlbumInfo.class));
        ((RadioButton) purchases.getView().findViewById(R.id.radio_two)).setChecked(true);
        page();
        assertEquals(java.util.Arrays.asList("Low Water", "Suite No. 1"),
                titles(listOf(frame(R.id.purchases_container), com.galsaza.model.qobuz.params.TrackParams.class, 2), com.galsaza.model.qobuz.params.TrackParams.class));

        // the purchases' genre filter: Classical only
        purchases.getView().findViewById(R.id.vmore).performClick();
        // The purchases filter asks for genre type 2; picking row 2, the third genre, leaves one
        // track.
        android.content.Intent filter = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, filter.getIntExtra("QobuzGenresActivity genre type", 0));
        QobuzGenresActivity genres = Robolectric.buildActivity(QobuzGenresActivity.class, filter).setup().get();
        final android.widget.ListView list = SpeakerSetup.views(genres.getWindow().getDecorView(), android.widget.ListView.class).get(0);
        SpeakerSetup.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(list, 2, 2);
        genres.findViewById(R.id.vconfirm).performClick();
        SpeakerSetup.waitUntil(() -> titles(listOf(frame(R.id.purchases_container), com.galsaza.model.qobuz.params.TrackParams.class, 1),
                com.galsaza.model.qobuz.params.TrackParams.class).equals(java.util.Arrays.asList("Suite No. 1")));
    }

    /**
     * Searches for "s" and checks each kind of result, opens the see-all tracks page and plays
     * from one of its tracks. It then runs a search that finds nothing and one that finds only an
     * artist.
     */
    @Test
    public void searchShowsEachKindAndSeeAllPagesTheTracks() throws Exception {
        signedIn();
        menu("Search");
        Fragment search = page();
        // The search box is a SearchDialog held in the page's searchPopup field, read by
        // reflection.
        com.galsaza.view.dialog.SearchDialog box = (com.galsaza.view.dialog.SearchDialog) field(search, "searchPopup");
        EditText words = SpeakerSetup.views(box.getContentView(), EditText.class).get(0);
        words.setText("s");
        // onEditorAction with IME_ACTION_SEARCH is what the keyboard's search key triggers.
        words.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        page();
        AbsListView results = listOf(search, com.galsaza.model.qobuz.params.TrackParams.class, 5);
        // the section header, the first three tracks and the "see all" row
        assertEquals(java.util.Arrays.asList("Tracks", "Spring Tide", "Crossing", "Deck Lights", "See all tracks"),
                titles(results, com.galsaza.model.qobuz.params.TrackParams.class));
        assertTrue(titles(results, com.galsaza.model.qobuz.album.AlbumInfo.class).contains("Tide Tables"));
        assertTrue(titles(results, com.galsaza.model.qobuz.search.SimilarArtistItem.class).contains("Harbour Lights"));

        // The see-all row is the TrackParams whose kind is 2. Its adapter index becomes a
        // header-free position for tapRow, and seeAll stays -1 if no such row exists.
        int seeAll = -1;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object item = results.getAdapter().getItem(i);
            if (item instanceof com.galsaza.model.qobuz.params.TrackParams && ((com.galsaza.model.qobuz.QobuzItem) item).kind == 2) {
                seeAll = i - headers(results);
            }
        }
        tapRow(results, seeAll);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.search.seeall.SeeAllTracksFragment);
        AbsListView all = listOf(page(), com.galsaza.model.qobuz.params.TrackParams.class, 5);
        assertEquals(java.util.Arrays.asList("Spring Tide", "Crossing", "Deck Lights", "Suite No. 1", "Suite No. 2"),
                titles(all, com.galsaza.model.qobuz.params.TrackParams.class));

        // a tapped track plays the list from that track
        tapRow(all, 3);
        // The queue is named after the search words.
        SpeakerSetup.waitUntil(() -> "s".equals(queue("CurrentQueue").optString("name")));
        // The fourth row, Suite No. 1, tapped at position 3, is index "4" on the speaker, which
        // counts from 1.
        assertEquals("4", queue("CurrentQueue").getString("index"));
        assertTrue(queue("CurrentQueue").getString("searchUrl").contains("query=s"));

        // a search that finds nothing says so, with the words
        activity.getSupportFragmentManager().popBackStackImmediate();
        // words is the same EditText, still held by the search page after the see-all page is
        // popped.
        words.setText("zzz");
        words.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        final android.widget.TextView hint = search.getView().findViewById(R.id.vemptyHint);
        // The hint quotes the words that found nothing.
        SpeakerSetup.waitUntil(() -> page() != null && hint.isShown() && "No matching results for \"zzz\"".equals(hint.getText().toString()));

        // a later search that finds an artist only: its row opens that artist
        words.setText("voss");
        words.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        page();
        // Two SimilarArtistItem rows: the Artists heading and the one artist.
        AbsListView found = listOf(search, com.galsaza.model.qobuz.search.SimilarArtistItem.class, 2);
        assertEquals(java.util.Arrays.asList("Artists", "Mila Voss"), titles(found, com.galsaza.model.qobuz.search.SimilarArtistItem.class));
        // The last adapter row is the artist; the headers are taken off because tapRow adds them
        // back.
        tapRow(found, found.getAdapter().getCount() - 1 - headers(found));
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment);
        assertEquals(java.util.Arrays.asList("Blue Hours"), titles(listOf(page(), com.galsaza.model.qobuz.album.AlbumInfo.class, 1), com.galsaza.model.qobuz.album.AlbumInfo.class));
    }

    /**
     * Four quality rows are shown. Tapping the fourth sets quality 1, tapping the first leaves it
     * at 1, and a track played afterwards is queued with quality "1".
     */
    @Test
    public void streamingQualityIsKeptForWhatIsPlayed() throws Exception {
        signedIn();
        menu("Streaming");
        Fragment quality = page();
        AbsListView rows = SpeakerSetup.views(quality.getView(), AbsListView.class).get(0);
        assertEquals(4, rows.getAdapter().getCount() - headers(rows));
        tapRow(rows, 3);
        assertEquals(1, PlayerManager.getInstance().getQuality());
        tapRow(rows, 0);
        assertEquals("hi-res rows are shown but cannot be chosen", 1, PlayerManager.getInstance().getQuality());

        // what is played then carries the choice
        open(new QobuzMainFragment());
        // Opens the third album and plays its first track.
        tapRow(listOf(frame(R.id.container), com.galsaza.model.qobuz.album.AlbumInfo.class, 3), 2);
        SpeakerSetup.waitUntil(() -> page() instanceof com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment);
        tapRow(listOf(page(), com.galsaza.model.qobuz.params.TrackParams.class, 2), 0);
        SpeakerSetup.waitUntil(() -> "Northern Suites".equals(queue("CurrentQueue").optString("name")));
        assertEquals("1", queue("CurrentQueue").getString("quality"));
    }

    @Test
    public void signInWithTheSpeakerOpensTheHomePageAndAWrongPasswordIsRefused() throws Exception {
        // Nobody is signed in at this point, because tearDown clears the user after each test.
        openQobuz();
        assertTrue("nobody signed in yet: the sign-in page", page() instanceof QobuzLoginFragment);
        signIn("listener@example.com", "wrong");
        // A refused password shows the "Log in failed" toast and leaves the sign-in page in place.
        SpeakerSetup.waitUntil(() -> "Log in failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(page() instanceof QobuzLoginFragment);

        signIn("listener@example.com", "qobuz123");
        SpeakerSetup.waitUntil(() -> page() instanceof QobuzMainFragment);
        // An accepted sign-in leaves a token on PlayerManager's user.
        assertTrue(PlayerManager.getInstance().getUserInfo().authToken.startsWith("qb-"));
        // signed in, the music home's Qobuz row opens the home page itself
        openQobuz();
        assertTrue(page() instanceof QobuzMainFragment);
        // The saved user keeps the accepted password, and the speaker is also asked directly for
        // its Qobuz user info.
        assertEquals("qobuz123", PlayerManager.getInstance().getSavedUser().password);
        assertTrue(SpeakerSetup.ask(speaker, "Qobuz:getUserInfo").contains("Auto_Define"));

        // sign out from the slide menu's header
        ((android.view.View) field(page(), "logoutView")).performClick();
        ((com.galsaza.view.dialog.MessageDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).optionButton.performClick();
        // Sign-out goes through the logoutView field and the MessageDialog's confirm; afterwards
        // the sign-in page shows and the speaker reports no signed-in user.
        SpeakerSetup.waitUntil(() -> page() instanceof QobuzLoginFragment);
        assertTrue(SpeakerSetup.ask(speaker, "Qobuz:getUserInfo").contains("not login"));
    }

    // ---- rules the jobs rest on

    @Test
    public void aSpeakerWithoutQobuzAsksForAFirmwareUpgradeInstead() throws Exception {
        // a speaker of the same name that reports no Qobuz among its services
        SpeakerSetup.stop(speaker);
        // The new speaker gets no setCapability call, unlike the one in setUp, and is made the
        // current device again.
        speaker = SpeakerSetup.start("Study");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Study", speaker);
        openQobuz();
        // The tap leaves the music home in place and shows a toast mentioning an upgrade.
        assertTrue(page() instanceof com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).toLowerCase().contains("upgrade"));
    }

    @Test
    public void theAccountsListsAreRefusedWithoutASignIn() throws Exception {
        // -1 means no answer yet; success records 200, so an unexpected success also fails the 401
        // check.
        final int[] code = {-1};
        com.galsaza.api.qobuz.QobuzApi.getFavorites("tracks", new com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(java.util.List<com.galsaza.model.qobuz.QobuzItem> items) {
                code[0] = 200;
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
                code[0] = errorCode;
            }
        });
        SpeakerSetup.waitUntil(() -> code[0] != -1);
        assertEquals(401, code[0]);
    }

    @Test
    public void newReleasesShowFromTheFirstAgainAfterLoadingMoreAndComingBack() throws Exception {
        signedIn();
        Fragment releases = frame(R.id.container);
        AbsListView albums = listOf(releases, com.galsaza.model.qobuz.album.AlbumInfo.class, 3);
        // the user pulls up past the last album to load more: the service has no more
        android.view.View pull = (android.view.View) albums.getParent();
        // Scrolls by one list height to reach the end of the grid before pulling.
        albums.scrollListBy(albums.getHeight()); // to the end of the grid
        page();
        long t = android.os.SystemClock.uptimeMillis();
        // The pull starts centred, 10 px above the bottom. Ten moves then go 40 px higher every 20
        // ms, ending 400 px up, and the up event comes at 250 ms.
        float x = pull.getWidth() / 2f, y = pull.getHeight() - 10f;
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 250, android.view.MotionEvent.ACTION_UP, x, y - 400, 0));
        // Waits until the refresh started by the pull has finished.
        SpeakerSetup.waitUntil(() -> !((com.pulltorefresh.library.view.PullToRefreshBase<?>) pull).isRefreshing());
        // another tab, then back: the new releases are asked for anew, from the first
        tab(R.id.radio_two);
        // Waits for the second tab's two rows, so the switch back starts from a loaded tab.
        rows(R.id.container, 2);
        tab(R.id.radio_one);
        SpeakerSetup.waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Back on the first tab, the same first three albums show again.
        assertEquals(java.util.Arrays.asList("Tide Tables", "Blue Hours", "Northern Suites"), rows(R.id.container, 3));
    }
}
