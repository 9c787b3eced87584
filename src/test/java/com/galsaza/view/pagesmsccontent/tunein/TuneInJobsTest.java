/*
 * Runs MusicContentPagersActivity under Robolectric with two pieces of state. A StandInSpeaker
 * named "Den" is set as WAApplication's current device, and a StandInCloud serves a TuneInHandler
 * under "/tunein", whose address goes into tunein.api.base. Helpers open a fragment in R.id.vfrag
 * and idle the main looper, fetch whichever fragment is shown, unwrap a list's TuneBrowseAdapter
 * and tap a row past any headers. Each test waits with idleUntil for rows or a new fragment, then
 * checks what SpeakerSetup.playing reports for the speaker. currentDevice and alarmDevice are
 * static application state that the tests overwrite.
 */
package com.galsaza.view.pagesmsccontent.tunein;

import static com.galsaza.testing.SpeakerSetup.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.PlaylistDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.tunein.browse.TuneBrowseAdapter;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment;
import com.pulltorefresh.library.view.PTRListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.StandInCloud;
import standin.cloud.TuneInHandler;
import standin.speaker.StandInSpeaker;

/**
 * The music home and the TuneIn jobs from the main screen, against a stand-in speaker and the
 * cloud stand-in's TuneIn directory: the home's services and their gate, browsing to a station,
 * searching one, and My Station; a station tapped plays on the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class TuneInJobsTest {

    /**
     * speaker, cloud and activity are rebuilt for each test; tearDown stops the cloud and the
     * speaker.
     */
    private StandInSpeaker speaker;
    private StandInCloud cloud;
    private MusicContentPagersActivity activity;

    @Before
    public void setUp() throws Exception {
        // The speaker is started before the activity is built, so it is already running when the
        // activity comes up.
        speaker = SpeakerSetup.start("Den");
        cloud = new StandInCloud().with("/tunein", new TuneInHandler()).start();
        System.setProperty("tunein.api.base", cloud.url("/tunein"));
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Set after setup(), replacing whatever device the activity may have picked, so the pages
        // act on the "Den" speaker.
        WAApplication.instance.currentDevice = SpeakerSetup.find("Den", speaker);
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("tunein.api.base");
        SpeakerSetup.stop(speaker);
    }

    private Fragment open(Fragment page) {
        // Idling the main looper runs the transaction and whatever the page posts while it loads.
        FragmentUtils.replaceFragment(activity, R.id.vfrag, page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private Fragment shown() {
        // Returns the fragment now in the container, including one pushed by a tap after open().
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    private static ListView list(Fragment page) {
        return ((PTRListView) page.getView().findViewById(R.id.vlist)).getRefreshableView();
    }

    /**
     * A ListView with header views wraps its adapter in a HeaderViewListAdapter; unwrapping it
     * makes getCount and getItems count only the data rows.
     */
    private static TuneBrowseAdapter rows(ListView list) {
        return list.getAdapter() instanceof HeaderViewListAdapter
                ? (TuneBrowseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()
                : (TuneBrowseAdapter) list.getAdapter();
    }

    private static void tap(ListView list, int row) {
        // performItemClick's position counts the headers, but row does not; for example, with one
        // header, row 2 is clicked at position 3 with id 2.
        list.performItemClick(null, list.getHeaderViewsCount() + row, row);
    }

    /** The home lists the services; edit mode hides one for good; a tile is gated by the firmware. */
    @Test
    public void musicHomeHidesAServiceAndGatesTuneInOnTheFirmware() throws Exception {
        Fragment home = open(new CreativeMusicOverviewFragment());
        ListView services = home.getView().findViewById(R.id.vlist);
        // TIDAL, iHeartRadio, TuneIn, Napster, Spotify, then what the speaker and the build add (Alexa ...)
        int all = services.getCount();
        assertTrue(all >= 5);
        // Builds the tile at position 2 and reads its title, confirming TuneIn is the third
        // service.
        assertEquals("TuneIn", ((TextView) services.getAdapter().getView(2, null, services).findViewById(R.id.vtitle)).getText().toString());

        home.getView().findViewById(R.id.btn_edit).performClick();
        // In edit mode, clicking the tile toggles its hidden state; pressing edit again leaves
        // edit mode and applies the change.
        services.performItemClick(null, 2, 0);
        home.getView().findViewById(R.id.btn_edit).performClick();
        assertEquals(all - 1, services.getCount());
        // The hidden choice is kept in the "FragCreativeMusicOverview" preferences under
        // TUNEIN_STATUS, which is why the hide lasts.
        assertFalse(activity.getSharedPreferences("FragCreativeMusicOverview", Context.MODE_PRIVATE).getBoolean("TUNEIN_STATUS", true));

        home.getView().findViewById(R.id.btn_edit).performClick();
        // Edit mode lists the hidden tile again at the same position, so the same click restores
        // it and the count returns to all.
        services.performItemClick(null, 2, 0);
        home.getView().findViewById(R.id.btn_edit).performClick();
        assertEquals(all, services.getCount());

        // the stand-in speaker's firmware lacks feature 16 (TuneIn): the upgrade hint
        services.performItemClick(null, 2, 0);
        assertEquals(activity.getString(R.string.content_Current_version_is_out_of_date__Please_upgrade_your_firmware_),
                ShadowToast.getTextOfLatestToast());

        // a speaker whose firmware has TuneIn (feature 16 = bit 15), read as the app reads it
        speaker.setCapability("0x2008c000");
        // The status is asked again with getStatusEx and parsed, so the current device picks up
        // the new capability value before the tile is clicked again.
        WAApplication.instance.currentDevice.setStatus(DeviceStatus.parse(SpeakerSetup.ask(speaker, "getStatusEx")));
        services.performItemClick(null, 2, 0);
        assertTrue(idleUntil(() -> shown() instanceof TuneInFragment));
    }

    /** Browse a section to its stations; a station plays on the speaker. */
    @Test
    public void browseOpensASectionAndPlaysAStation() throws Exception {
        Fragment root = open(new TuneInFragment());
        final ListView sections = list(root);
        // The TuneIn root shows seven sections, with Music at index 1.
        assertTrue(idleUntil(() -> rows(sections).getCount() == 7));
        assertEquals("Music", rows(sections).getItems().get(1).title);

        // Tapping a section pushes a NetRadioFragment listing that section's stations.
        tap(sections, 1);
        assertTrue(idleUntil(() -> shown() instanceof NetRadioFragment));
        final ListView music = list(shown());
        assertTrue(idleUntil(() -> rows(music).getCount() == 3));
        assertEquals("Smooth Jazz 24", rows(music).getItems().get(2).title);

        tap(music, 2);
        assertTrue(idleUntil(() -> "Smooth Jazz 24".equals(SpeakerSetup.playing(speaker))));
    }

    /** A search lists the stations found; one tapped plays. */
    @Test
    public void searchFindsStationsAndPlaysOne() throws Exception {
        TuneInSearchFragment search = (TuneInSearchFragment) open(new TuneInSearchFragment());
        // searchStations is called directly, so no typing is needed in the search field.
        search.searchStations("rock");
        final ListView found = list(search);
        assertTrue(idleUntil(() -> rows(found).getCount() == 2));
        assertEquals("Rock Antenne", rows(found).getItems().get(0).title);

        // Row 0 is "Rock Antenne" and row 1 is "Indie Garage"; the second is tapped.
        tap(found, 1);
        assertTrue(idleUntil(() -> "Indie Garage".equals(SpeakerSetup.playing(speaker))));
    }

    /** My Station lists the stations kept in the app; one tapped plays. */
    @Test
    public void myStationPlaysAKeptStation() throws Exception {
        PlaylistDao store = new PlaylistDao();
        // Each pair is a title and a station id; playUri points at the cloud's stream address for
        // that id.
        for (String[] s : new String[][]{{"Harbour Radio", "s102"}, {"Talk of the Town", "s401"}}) {
            AlbumInfo station = new AlbumInfo();
            station.title = s[0];
            station.creator = "TuneIn";
            station.artist = "TuneIn";
            station.sourceType = "TuneIn";
            station.playUri = cloud.url("/tunein") + "/stream/" + s[1] + ".mp3";
            // The stations are stored before the page opens, so it lists them when it loads.
            store.addTuneInStation(station);
        }
        Fragment page = open(new MyStationFragment());
        final ListView stations = page.getView().findViewById(R.id.vlist);
        assertTrue(idleUntil(() -> stations.getCount() == 2));

        // This list is read without the header-aware helper; position 1 and id 1 pick the second
        // station, "Talk of the Town".
        stations.performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> "Talk of the Town".equals(SpeakerSetup.playing(speaker))));
    }

    /** From the alarm's music choice: a station found is handed to the alarm, not played. */
    @Test
    public void alarmTakesAStationInsteadOfPlayingIt() throws Exception {
        // The alarm chooser acts on alarmDevice, so it is pointed at the same speaker.
        WAApplication.instance.alarmDevice = WAApplication.instance.currentDevice;
        AlarmMusicSelectActivity alarm = Robolectric.buildActivity(AlarmMusicSelectActivity.class,
                new Intent(WAApplication.instance, AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "TuneIn")).setup().get();
        TuneInSearchFragment search = new TuneInSearchFragment();
        FragmentUtils.replaceFragment(alarm, R.id.vfrag, search, false);
        shadowOf(Looper.getMainLooper()).idle();
        search.searchStations("rock");
        final ListView found = list(search);
        assertTrue(idleUntil(() -> rows(found).getCount() == 2));

        assertFalse(alarm.isFinishing());
        tap(found, 0);
        // The alarm activity finishing means the station was handed back; the player status of
        // "stop" shows nothing was played.
        assertTrue(idleUntil(() -> alarm.isFinishing()));
        assertEquals("stop", new JSONObject(SpeakerSetup.ask(speaker, "getPlayerStatus")).getString("status"));
    }
}
