/*
 * Runs the app's iHeartRadio pages inside MusicContentPagersActivity under Robolectric. A
 * StandInCloud serves an IHeartHandler catalogue at /iheart, and a StandInSpeaker holds the
 * sign-in, the play queue and the presets. setUp points the iheart.api.base property at the cloud,
 * has every account created on the cloud added to the speaker, makes the speaker's device current
 * and builds the activity. tearDown undoes all of this. Each test swaps a page into R.id.vfrag
 * with open, drives it by tapping rows found by their text, and checks the outcome by asking the
 * speaker or the handler.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import static com.galsaza.testing.SpeakerSetup.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartIndexFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartLoginFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioSettingsFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.IHeartSignUpFragment;
import com.galsaza.api.iheart.AccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.IHeartHandler;
import standin.cloud.StandInCloud;
import standin.speaker.StandInSpeaker;

/**
 * The iHeartRadio jobs as the pages run them inside the main screen, against a stand-in speaker
 * (which holds the sign-in and plays) and the cloud stand-in's iHeartRadio catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class IHeartJobsTest {

    /**
     * These are the credentials used by signIn and the login test. IHeartHandler.profileId derives
     * from EMAIL the profile id the tests expect to find saved.
     */
    private static final String EMAIL = "listener@example.com";
    private static final String PASSWORD = "iheart123";

    private StandInCloud cloud;
    private IHeartHandler iheart;
    private StandInSpeaker speaker;
    private DeviceInfo device;
    private MusicContentPagersActivity activity;

    @Before
    public void setUp() throws Exception {
        iheart = new IHeartHandler();
        cloud = new StandInCloud().with("/iheart", iheart).start();
        // The property is set before the activity is built, so the app's iHeartRadio requests
        // reach this cloud from the first page on.
        System.setProperty("iheart.api.base", cloud.url("/iheart"));
        speaker = SpeakerSetup.start("Kitchen");
        device = SpeakerSetup.find("Kitchen", speaker);
        // The speaker knows only the accounts it is told about. Without this hook the sign-up test
        // could create an account on the cloud that the speaker then refuses.
        iheart.onAccountCreated = (email, password) -> speaker.addIHeartAccount(email, password);
        WAApplication.instance.currentDevice = device;
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class).setup().get();
        // open replaces the content of R.id.vfrag, so setUp waits until that container exists
        // before any test runs.
        idleUntil(() -> activity.findViewById(R.id.vfrag) != null);
    }

    @After
    public void tearDown() throws Exception {
        SpeakerSetup.stop(speaker);
        cloud.stop();
        // Clearing the property stops one test's base address, including the one the cut-off test
        // sets, from leaking into the next test.
        System.clearProperty("iheart.api.base");
    }

    // region helpers

    private Fragment open(Fragment page) throws Exception {
        // Swaps the page into the activity's container and idles until the page has created its
        // view, so callers can look up views in it straight away.
        FragmentUtils.replaceFragment(activity, R.id.vfrag, page, false);
        idleUntil(() -> page.getView() != null);
        return page;
    }

    /** The list or grid inside a pull-to-refresh view. */
    static AbsListView list(View v) {
        // Pull-to-refresh wrappers hold the real grid or list inside them. Unwrapping gives the
        // AbsListView whose adapter and clicks the helpers use. Any other view is cast as it is,
        // so it must already be an AbsListView.
        if (v instanceof com.pulltorefresh.library.view.PTRGridView) {
            return ((com.pulltorefresh.library.view.PTRGridView) v).getRefreshableView();
        }
        if (v instanceof com.pulltorefresh.library.view.PTRListView) {
            return ((com.pulltorefresh.library.view.PTRListView) v).getRefreshableView();
        }
        return (AbsListView) v;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    /** The titles a list or grid shows (its adapter's rows, as text). */
    static List<String> rows(AbsListView list) {
        List<String> out = new ArrayList<String>();
        // Rows are built from the adapter, not taken from laid-out children, so rows scrolled out
        // of view count too. A list without an adapter yet gives an empty result, which lets
        // idleUntil polls keep waiting instead of throwing.
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Each row becomes the string form of its texts list. For example, a row holding the
            // texts A and B gives "[A, B]", and callers match on substrings of that string.
            out.add(texts(row).toString());
        }
        return out;
    }

    /**
     * Collects the text of every TextView under v, depth first and in child order. Buttons and
     * edit boxes count because they are TextViews. Views that are neither a TextView nor a
     * ViewGroup add nothing.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static boolean anyRowHas(AbsListView list, String text) {
        for (String row : rows(list)) {
            // This is a substring test, so a title also matches any row that merely contains it.
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row of an iHeart list whose text holds the words (the row when it handles taps itself, else the list item). */
    private static void tapRow(AbsListView list, String text, boolean longPress) {
        // Picks the first row whose text contains the words. A long press goes to the row itself.
        // A short tap goes to the row's own listener when it has one; otherwise it goes to the
        // list as an item click, with the adapter index used as both position and id.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).toString().contains(text)) {
                if (longPress) {
                    row.performLongClick();
                } else if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, i, i);
                }
                return;
            }
        }
        // The failure message lists every row seen, showing what the page held when nothing
        // matched.
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    private String speakerUser() throws Exception {
        JSONObject info = new JSONObject(SpeakerSetup.ask(speaker, "iHeartRadio:getUserInfo"));
        // The speaker reports a signed-in user with msg "Auto_Define" and the account name. Any
        // other answer counts as signed out and gives "", which the tests compare against.
        return "Auto_Define".equals(info.optString("msg")) ? info.optString("name") : "";
    }

    /** Signs the speaker in the way the login page does, and keeps the session as the app does. */
    private void signIn() throws Exception {
        // The login command joins the email and the encoded password with colons and ends with a
        // trailing colon. The password goes through PasswordEncoder.encode with the same key
        // character every time.
        SpeakerSetup.ask(speaker, "iHeartRadio:login:" + EMAIL + ":" + PasswordEncoder.encode(PASSWORD, '\u1e00') + ":");
        JSONObject info = new JSONObject(SpeakerSetup.ask(speaker, "iHeartRadio:getUserInfo"));
        // Copies the speaker's getUserInfo answer into an IHeartUserInfo, putting name and msg
        // into every field that carries them. It saves the result under the device uuid, so
        // AccountManager finds a session for this speaker. explicitContent "1" is what the
        // explicit-content switch later shows as checked.
        IHeartUserInfo user = new IHeartUserInfo();
        user.name = info.getString("name");
        user.userName = user.name;
        user.msg = info.getString("msg");
        user.message = user.msg;
        user.status = user.msg;
        user.profileId = info.getString("profileId");
        user.sessionId = info.getString("sessionId");
        user.explicitContent = "1";
        AccountManager.getInstance().saveUserInfo(user, device.uuid);
    }

    private String playingQueue() throws Exception {
        // Returns the speaker's current queue as JSON text. Tests check substrings of it and the
        // first track's playUri.
        return SpeakerSetup.ask(speaker, "BrowseQueue:CurrentQueue");
    }

    // endregion

    @Test
    public void theMusicHomesTileOpensTheLogInChoiceOrTheSignedInHome() throws Exception {
        // a speaker whose firmware has iHeartRadio (feature 17 = bit 16), read as the app reads it
        speaker.setCapability("0x2009c000");
        // The device's status is parsed again from getStatusEx after the capability changes, so
        // the app's DeviceInfo carries the new value before the home page is built.
        device.setStatus(com.galsaza.model.DeviceStatus.parse(SpeakerSetup.ask(speaker, "getStatusEx")));
        // An item click at position 1 of the home list is the iHeartRadio tile. While signed out,
        // it leads to IHeartIndexFragment.
        Fragment home = open(new com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment());
        ((ListView) home.getView().findViewById(R.id.vlist)).performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> shown() instanceof IHeartIndexFragment));

        // After signIn, the same tile on a freshly built home page leads to IHeartRadioFragment.
        // The saved profile id must equal the one the handler derives from EMAIL.
        signIn();
        home = open(new com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment());
        ((ListView) home.getView().findViewById(R.id.vlist)).performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> shown() instanceof com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment));
        assertEquals(IHeartHandler.profileId(EMAIL), AccountManager.getInstance().getUserInfo(device.uuid).profileId);
    }

    @Test
    public void logInThroughTheSpeakerOpensTheHomeAndAWrongPasswordIsRefused() throws Exception {
        Fragment index = open(new IHeartIndexFragment());
        // The index page's log-in button swaps in IHeartLoginFragment. Its view is read only once
        // the fragment has created it.
        index.getView().findViewById(R.id.btn_log_in).performClick();
        assertTrue(idleUntil(() -> shown() instanceof IHeartLoginFragment && shown().getView() != null));
        View login = shown().getView();

        ((EditText) login.findViewById(R.id.iheart_accont_edit)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.iheart_password_edit)).setText("wrong-one");
        // A wrong password must leave the login page in place, raise a MessageDialog titled
        // "Authentication failed", and keep the speaker signed out.
        login.findViewById(R.id.btn_iheart_login).performClick();
        // the page's own answer to a refusal, not a toast of the speaker's word
        assertTrue(idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.MessageDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() && "Authentication failed".equals(
                ((com.galsaza.view.dialog.MessageDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).titleView.getText().toString())));
        assertTrue(shown() instanceof IHeartLoginFragment);
        assertEquals("", speakerUser());

        ((EditText) login.findViewById(R.id.iheart_password_edit)).setText(PASSWORD);
        // The same page, now given the right password, moves on to IHeartRadioFragment. The
        // speaker then reports the email as its user, and AccountManager holds the handler's
        // profile for it.
        login.findViewById(R.id.btn_iheart_login).performClick();
        assertTrue(idleUntil(() -> shown() instanceof com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment));
        assertEquals(EMAIL, speakerUser());
        assertEquals(IHeartHandler.profileId(EMAIL), AccountManager.getInstance().getUserInfo(device.uuid).profileId);
    }

    @Test
    public void signUpMakesTheAccountAndSignsTheSpeakerIn() throws Exception {
        // The form's email, password, zip code and birth year are all filled and the agreement box
        // is ticked before the sign-in button is pressed.
        Fragment page = open(new IHeartSignUpFragment());
        View v = page.getView();
        ((EditText) v.findViewById(R.id.iheart_accont_edit)).setText("new.listener@example.com");
        ((EditText) v.findViewById(R.id.iheart_password_edit)).setText("secret42");
        ((EditText) v.findViewById(R.id.et_zip_code)).setText("10001");
        ((EditText) v.findViewById(R.id.et_birth_year)).setText("1990");
        ((CheckBox) v.findViewById(R.id.cb_agree)).setChecked(true);
        v.findViewById(R.id.btn_sign_in).performClick();

        // The three waits run in order: the account exists on the cloud, the speaker reports it as
        // its user through the setUp hook and its own sign-in, and the page has moved on to
        // IHeartRadioFragment.
        assertTrue(idleUntil(() -> iheart.hasAccount("new.listener@example.com")));
        assertTrue(idleUntil(() -> "new.listener@example.com".equals(speakerUser())));
        assertTrue(idleUntil(() -> shown() instanceof com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment));
    }

    @Test
    public void homeShowsForYouAndPerfectForOpensAnActivity() throws Exception {
        signIn();
        open(new com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment());
        // The For You grid sits under R.id.container, and list unwraps the pull-to-refresh view
        // around it. The grid must show both a live station and an artist.
        final AbsListView forYou = list(activity.findViewById(R.id.container).findViewById(R.id.vgrid));
        assertTrue(idleUntil(() -> anyRowHas(forYou, "Harbour Pop FM") && anyRowHas(forYou, "Ada Vale")));
        tapRow(forYou, "Ada Vale", false);
        // Tapping the artist plays a queue on the speaker whose first track's address creates a
        // station from artist id 401.
        assertTrue(idleUntil(() -> playingQueue().contains("Ada Vale")));
        assertTrue(new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri")
                .endsWith("/createStation/artistId/401"));

        ((RadioButton) activity.findViewById(R.id.radio_three)).setChecked(true);
        // Checking the third tab replaces the grid view, so every poll looks the grid up afresh
        // instead of keeping the one from before.
        assertTrue(idleUntil(() -> {
            View grid = activity.findViewById(R.id.container).findViewById(R.id.vgrid);
            return grid != null && anyRowHas(list(grid), "Workout");
        }));
        AbsListView perfectFor = list(activity.findViewById(R.id.container).findViewById(R.id.vgrid));
        // An item click at position 0 opens the first Perfect For entry in IHeartDetailFragment.
        // Its groups list is read as soon as that view exists.
        perfectFor.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> shown() instanceof IHeartDetailFragment && shown().getView() != null));
        AbsListView groups = list(shown().getView().findViewById(R.id.vlist));
        assertTrue(anyRowHas(groups, "Energy"));
        assertFalse(anyRowHas(groups, "Empty"));
    }

    @Test
    public void liveRadioListsAGenresStationsAndATapPlaysItOnTheSpeaker() throws Exception {
        signIn();
        Fragment live = open(new IHeartRadioLiveFragment());
        final AbsListView grid = list(live.getView().findViewById(R.id.vgrid));
        // The live page lists the stations of one genre, so a station the test expects only
        // outside that genre must be absent.
        assertTrue(idleUntil(() -> anyRowHas(grid, "Harbour Pop FM")));
        assertFalse(anyRowHas(grid, "Rock Ridge"));

        tapRow(grid, "Harbour Pop FM", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Harbour Pop FM")));
        // The first track of the played queue points at live station id 301.
        assertTrue(new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri").endsWith("/liveStations/301"));
    }

    @Test
    public void aStationHeartedOnThePlayerIsAddedThoughThePlayerIsLeftBeforeTheAnswer() throws Exception {
        signIn();
        // the speaker plays a live station (from its preset key, say)
        JSONObject station = new JSONObject().put("title", "Harbour Pop FM").put("artist", "").put("album", "")
                .put("playUri", cloud.url("/iheart") + "/api/v2/content/liveStations/301").put("duration", 0);
        String queue = new JSONObject().put("name", "TestList").put("source", "iHeartRadio").put("medium", "STATION-NETWORK")
                .put("tracks", new org.json.JSONArray().put(station)).toString();
        // CreateQueue takes the queue JSON as hex of its UTF-8 bytes. BigInteger with signum 1
        // reads the bytes as a positive number, and %x prints them. Leading zero digits would be
        // lost, but the first byte, '{', is above 0x0F, so none are.
        SpeakerSetup.ask(speaker, "CreateQueue:" + String.format("%x", new java.math.BigInteger(1, queue.getBytes("UTF-8"))));
        SpeakerSetup.ask(speaker, "PlayQueueWithIndex:TestList:0");
        // The heart can be clicked only once the sliding player is an IHeartRadioPlayView and the
        // device has picked up the iHeartRadio user info.
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sliding up") instanceof com.galsaza.view.pagesmsccenter.IHeartRadioPlayView
                && device.iheartUserInfo != null));
        // The heart is clicked, and the player is replaced at once with commitNow, before the
        // service answers. The wait then needs both the favourite stored on the cloud and the
        // success toast, so the answer must still be handled after its view has gone.
        activity.getSupportFragmentManager().findFragmentByTag("sliding up").getView().findViewById(R.id.vfavorite).performClick();
        // another player view takes its place, as the app puts it, before the service answers
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.vplayctrl,
                new com.galsaza.view.pagesmsccenter.PlayControlFragment2(), "sliding up").commitNow();
        String profile = IHeartHandler.profileId(EMAIL);
        assertTrue(idleUntil(() -> iheart.favoriteIds(profile).contains("301") && com.skin.StringResources.getString("playview_Station_added_to_your_Favorite_Stations")
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void podcastsListACategorysShowsAndTheEpisodesPageBy50() throws Exception {
        signIn();
        Fragment podcasts = open(new LiveRadioFragment());
        final AbsListView grid = list(podcasts.getView().findViewById(R.id.vgrid));
        // the page opens on the fourth podcast category (Sports)
        assertTrue(idleUntil(() -> anyRowHas(grid, "Match Day")));
        tapRow(grid, "Match Day", false);
        assertTrue(idleUntil(() -> shown() instanceof PodcastDetailFragment && shown().getView() != null));
        final ListView episodes = (ListView) ((com.pulltorefresh.library.view.PTRListView) shown().getView()
                .findViewById(R.id.vlist)).getRefreshableView();
        // The episodes list shows one page of 50: episode #50 must be there and #51 must not be.
        assertTrue(idleUntil(() -> anyRowHas(episodes, "#50")));
        assertFalse(anyRowHas(episodes, "#51"));

        // Episode 2 of show 604 plays through a talk-station address that names both the show and
        // the starting episode.
        tapRow(episodes, "Match Day #2", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Match Day #2")));
        assertTrue(new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri")
                .endsWith("/talk/createStation/showId/604/startEpisodeId/604-2"));
    }

    /** Types the words into the search page's box (opened from its header row) and searches. */
    private static void searchFor(ListView results, String words) {
        // Header rows are built from the adapter and clicked when they carry a listener. That
        // opens the search box as a PopupWindow, which exists only after the main looper has run.
        for (int i = 0; i < results.getHeaderViewsCount(); i++) {
            View header = results.getAdapter().getView(i, null, results);
            if (header.hasOnClickListeners()) {
                header.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow box = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's first child is the search bar. Its child 0 is the text box and child 1 the
        // search button, so this lookup depends on that layout.
        ViewGroup bar = (ViewGroup) ((ViewGroup) box.getContentView()).getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText(words);
        ((Button) bar.getChildAt(1)).performClick();
    }

    /** Whether the app's HTTP client is on a call: OkHttp names the thread after the call's address meanwhile. */
    private static boolean requestUnderWay() {
        // Scans every live thread for the name prefix. The search test uses this to wait out
        // earlier searches before typing new words.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchFindsStationsArtistsSongsAndPodcastsAndPlaysThem() throws Exception {
        signIn();
        Fragment search = open(new IHeartRadioSearchFragment());
        final ListView results = (ListView) list(search.getView().findViewById(R.id.vlist));
        // words that find nothing say so
        searchFor(results, "zzz");
        final TextView none = search.getView().findViewById(R.id.emtpy_textview);
        // The empty-state text quotes the searched words, so "zzz" shows up in it.
        assertTrue(idleUntil(() -> none.isShown() && none.getText().toString().startsWith("No results for \"zzz\"")));
        searchFor(results, "pop");
        assertTrue(idleUntil(() -> anyRowHas(results, "Harbour Pop FM") && anyRowHas(results, "City Pop 98")));
        assertFalse(anyRowHas(results, "Blue Note Jazz"));
        TextView words = (TextView) results.findViewById(R.id.search_key); // the searched words, drawn black, stand on a light row
        // Color.luminance ranges from 0 to 1. The row's background must be more than 0.5 brighter
        // than the text; for example, white at 1.0 behind black at 0.0 gives 1.0.
        assertTrue(words.getText().toString().equals("pop") && android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) words.getBackground()).getColor()) - android.graphics.Color.luminance(words.getCurrentTextColor()) > 0.5);

        // the other tabs list what the service finds for the same words, and play the chosen entry
        RadioGroup tabs = SpeakerSetup.views(search.getView().findViewById(R.id.include_5_radiobutton), RadioGroup.class).get(0);
        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        assertTrue(idleUntil(() -> anyRowHas(results, "Ada Vale") && anyRowHas(results, "Cora Lind")));
        assertFalse(anyRowHas(results, "Harbour Pop FM"));
        // The found artist plays as a station created from artist id 403.
        tapRow(results, "Cora Lind", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Cora Lind")));
        assertTrue(new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri")
                .endsWith("/radio/createStation/artistId/403"));

        // a tab searches the words already searched (once for each of its two tab rows): their answers
        // (no songs for "pop") come before new words
        ((RadioButton) tabs.getChildAt(2)).setChecked(true);
        // Besides the empty-state text for "pop", the wait needs no HTTP call under way, so a late
        // answer for the old words cannot replace the new results. The looper is then drained
        // before typing.
        assertTrue(idleUntil(() -> none.isShown() && none.getText().toString().startsWith("No results for \"pop\"") && !requestUnderWay()));
        shadowOf(Looper.getMainLooper()).idle();
        searchFor(results, "lights");
        assertTrue(idleUntil(() -> anyRowHas(results, "Northern Lights")));
        // The found song plays as a station created from track id 501.
        tapRow(results, "Northern Lights", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Northern Lights")));
        assertTrue(new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri")
                .endsWith("/radio/createStation/trackId/501"));

        // a podcast found opens its episodes, which play
        ((RadioButton) tabs.getChildAt(3)).setChecked(true);
        // The podcasts tab follows the same order as the songs tab: wait for the old words' answer
        // and for no call under way, then drain the looper, then search.
        assertTrue(idleUntil(() -> none.isShown() && none.getText().toString().startsWith("No results for \"lights\"") && !requestUnderWay()));
        shadowOf(Looper.getMainLooper()).idle();
        searchFor(results, "science");
        assertTrue(idleUntil(() -> anyRowHas(results, "Small Science")));
        // A podcast result opens PodcastDetailFragment, and an episode tapped there plays on the
        // speaker.
        tapRow(results, "Small Science", false);
        assertTrue(idleUntil(() -> shown() instanceof PodcastDetailFragment && shown().getView() != null));
        final ListView episodes = (ListView) list(shown().getView().findViewById(R.id.vlist));
        assertTrue(idleUntil(() -> anyRowHas(episodes, "Small Science #3")));
        tapRow(episodes, "Small Science #3", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Small Science #3")));
    }

    @Test
    public void longPressAddsALiveStationToTheFavouritesDeletesItAgainAndSavesItAsAPreset() throws Exception {
        signIn();
        final IHeartRadioLiveFragment live = (IHeartRadioLiveFragment) open(new IHeartRadioLiveFragment());
        final AbsListView grid = list(live.getView().findViewById(R.id.vgrid));
        assertTrue(idleUntil(() -> anyRowHas(grid, "City Pop 98")));
        String profile = IHeartHandler.profileId(EMAIL);

        // The long press opens the station's options. addToFavoritesIfAbsent is then called on the
        // page directly, and the cloud must list station 302 under the profile.
        tapRow(grid, "City Pop 98", true);
        shadowOf(Looper.getMainLooper()).idle();
        live.addToFavoritesIfAbsent();
        assertTrue(idleUntil(() -> iheart.favoriteIds(profile).contains("302")));

        // The second long press reloads the cached favourites. Waiting until the cache holds
        // exactly station 302 comes before onOption8, which must then remove it from the cloud.
        tapRow(grid, "City Pop 98", true);
        assertTrue(idleUntil(() -> {
            List<FavoriteItem> cached = com.galsaza.iheart.service.IHeartRequests.getCachedFavorites(device.uuid);
            return cached.size() == 1 && "302".equals(cached.get(0).id);
        }));
        live.onOption8();
        assertTrue(idleUntil(() -> !iheart.favoriteIds(profile).contains("302")));

        // the same options save the station into the second preset slot of the speaker
        tapRow(grid, "City Pop 98", true);
        shadowOf(Looper.getMainLooper()).idle();
        // The first ListView in the options popup is the menu. Its row is matched by the app's own
        // string for saving as a preset.
        ListView options = SpeakerSetup.views(shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class).get(0);
        tapRow(options, WAApplication.instance.getString(R.string.songoption_Save_as_preset), false);
        // The slot picker is a DisplayTextUtils popup. Its list is read once it has more than one
        // row, and row 1 is the second slot, which the speaker stores as preset number 2.
        assertTrue(idleUntil(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                instanceof com.galsaza.view.dialog.DisplayTextUtils));
        final ListView slots = SpeakerSetup.views(shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), ListView.class).get(0);
        assertTrue(idleUntil(() -> slots.getAdapter().getCount() > 1));
        slots.performItemClick(slots.getAdapter().getView(1, null, slots), 1, 1);
        assertTrue(idleUntil(() -> SpeakerSetup.ask(speaker, "GetKeyMapping").contains("City Pop 98")));
        // The first entry of preset_list must be slot 2, holding the live station's own address.
        JSONObject preset = new JSONObject(SpeakerSetup.ask(speaker, "GetKeyMapping")).getJSONArray("preset_list").getJSONObject(0);
        assertEquals(2, preset.getInt("number"));
        assertTrue(preset.getString("url").endsWith("/liveStations/302"));
        // the speaker's preset key 2 plays the station's own address
        SpeakerSetup.ask(speaker, "MCUKeyShortClick:2");
        // The queue text serves as the failure message, to show what played if the address
        // differs.
        assertTrue(playingQueue(), new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri").endsWith("/liveStations/302"));
    }

    @Test
    public void aFavouritesAnswerCutOffMidwayReachesTheFailureCallback() throws Exception {
        // A loopback server with a backlog of 1, on a free port, takes one connection. It sends
        // headers that promise 100 bytes but only a 14-byte start of JSON, then closes. The
        // request must end in exactly one onFailure.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread cloudGone = new Thread(() -> {
                try (java.net.Socket s = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the blank line before replying, so the
                    // broken answer arrives after the request has been sent.
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"favorites\":[".getBytes());
                    s.getOutputStream().flush();
                } catch (java.io.IOException ignored) {
                }
            });
            cloudGone.start();
            // Overrides the base set in setUp for this test only; tearDown clears it afterwards.
            System.setProperty("iheart.api.base", "http://127.0.0.1:" + server.getLocalPort());
            final List<Throwable> failures = new ArrayList<Throwable>();
            com.galsaza.iheart.service.IHeartRequests.getFavoriteStations(device.uuid, 999, 0, false,
                    new com.galsaza.iheart.service.IHeartRequests.ListCallback<FavoriteItem>() {
                        public void onSuccess(List<FavoriteItem> list, boolean hasNextPage) { }

                        public void onFailure(Throwable error) {
                            failures.add(error);
                        }
                    });
            assertTrue(idleUntil(() -> failures.size() == 1));
        }
    }

    @Test
    public void customRadioSavesAnArtistStationAndDeletesItByTheArtistsName() throws Exception {
        signIn();
        final IHeartRadioFragment custom = (IHeartRadioFragment) open(new IHeartRadioFragment());
        final AbsListView grid = list(custom.getView().findViewById(R.id.vgrid));
        assertTrue(idleUntil(() -> anyRowHas(grid, "Ada Vale") && anyRowHas(grid, "Cora Lind")));
        assertFalse(anyRowHas(grid, "Bram Hollow"));
        String profile = IHeartHandler.profileId(EMAIL);

        // Follows the same long-press, add, reload and onOption8 order as the live test. The
        // artist station's favourite id is the artist id with a "c-" prefix, and deleting it
        // leaves the profile with no favourites.
        tapRow(grid, "Ada Vale", true);
        shadowOf(Looper.getMainLooper()).idle();
        custom.addToFavoritesIfAbsent();
        assertTrue(idleUntil(() -> iheart.favoriteIds(profile).contains("c-401")));

        tapRow(grid, "Ada Vale", true);
        assertTrue(idleUntil(() -> com.galsaza.iheart.service.IHeartRequests.getCachedFavorites(device.uuid).size() == 1));
        custom.onOption8();
        assertTrue(idleUntil(() -> iheart.favoriteIds(profile).isEmpty()));
    }

    @Test
    public void aFeaturedEntryOfAnActivityPlaysItsPlaylistForTheSignedInProfile() throws Exception {
        signIn();
        // The first activity entry opens its detail page. Tapping Gym Mix plays a playlist whose
        // address carries the profile id from the saved session.
        Fragment list = open(new IHeartRadioListFragment());
        final AbsListView grid = list(list.getView().findViewById(R.id.vgrid));
        assertTrue(idleUntil(() -> anyRowHas(grid, "Workout")));
        grid.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> shown() instanceof IHeartDetailFragment && shown().getView() != null));
        final AbsListView groups = list(shown().getView().findViewById(R.id.vlist));
        tapRow(groups, "Gym Mix", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Gym Mix")));
        assertTrue(new JSONObject(playingQueue()).getJSONArray("tracks").getJSONObject(0).getString("playUri")
                .endsWith("/playlists/" + IHeartHandler.profileId(EMAIL) + "/FEATUREDSTATION/801"));
    }

    @Test
    public void aFeaturedEntryTappedWhileSignedOutPlaysNothing() throws Exception {
        Fragment list = open(new IHeartRadioListFragment());
        final AbsListView grid = list(list.getView().findViewById(R.id.vgrid));
        assertTrue(idleUntil(() -> anyRowHas(grid, "Workout")));
        grid.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> shown() instanceof IHeartDetailFragment && shown().getView() != null));
        final AbsListView groups = list(shown().getView().findViewById(R.id.vlist));
        assertTrue(idleUntil(() -> anyRowHas(groups, "Gym Mix")));
        // Without signIn, the same tap must play nothing. The looper is drained first, so any work
        // the tap started has run before the queue is checked.
        tapRow(groups, "Gym Mix", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playingQueue().contains("Gym Mix"));
    }

    @Test
    public void myStationsListsTheFavouritesAndATapPlaysOne() throws Exception {
        signIn();
        // The one-element array lets the callback set a flag that the idleUntil lambda reads,
        // because captured locals must be effectively final.
        final boolean[] added = new boolean[1];
        // Adds live station 304 through the app's own request, so My Stations has an entry before
        // the home page opens. Radio_two then switches the home page to that tab.
        com.galsaza.iheart.service.IHeartRequests.addFavoriteLive("304", new com.galsaza.utils.http.HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) {
                added[0] = true;
            }
        });
        assertTrue(idleUntil(() -> added[0]));
        open(new com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment());
        ((RadioButton) activity.findViewById(R.id.radio_two)).setChecked(true);
        // The tab change replaces the grid, so it is looked up again on every poll.
        assertTrue(idleUntil(() -> {
            View grid = activity.findViewById(R.id.container).findViewById(R.id.vgrid);
            return grid != null && anyRowHas(list(grid), "Blue Note Jazz");
        }));
        tapRow(list(activity.findViewById(R.id.container).findViewById(R.id.vgrid)), "Blue Note Jazz", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Blue Note Jazz")));
    }

    @Test
    public void inTheAlarmsMusicChoiceATappedStationGoesBackToTheAlarmUnplayed() throws Exception {
        signIn();
        // The alarm picker works on alarmDevice, which is set here to the same speaker.
        WAApplication.instance.alarmDevice = device;
        final Object[] picked = new Object[1];
        // The observer keeps the data of the TYPE_ALARM_CONTEXT_CHANGED event the picker posts. It
        // is removed in finally so it cannot see events from later tests.
        java.util.Observer watcher = (o, data) -> {
            if (data instanceof com.galsaza.model.event.UpdateEvent && ((com.galsaza.model.event.UpdateEvent) data).getType()
                    == com.galsaza.model.event.UpdateType.TYPE_ALARM_CONTEXT_CHANGED) {
                picked[0] = ((com.galsaza.model.event.UpdateEvent) data).getData();
            }
        };
        com.galsaza.model.event.UpdateNotifier.getInstance().addObserver(watcher);
        try {
            // The picker opens with iHeartRadio as its source and hasLogin true, and its grid is
            // found by type in the window.
            android.content.Intent intent = new android.content.Intent(WAApplication.instance,
                    com.galsaza.view.alarm.AlarmMusicSelectActivity.class)
                    .putExtra("MusicSourceType", "iHeartRadio").putExtra("hasLogin", true);
            final com.galsaza.view.alarm.AlarmMusicSelectActivity alarm =
                    Robolectric.buildActivity(com.galsaza.view.alarm.AlarmMusicSelectActivity.class, intent).setup().get();
            assertTrue(idleUntil(() -> {
                List<com.pulltorefresh.library.view.PTRGridView> grids =
                        SpeakerSetup.views(alarm.getWindow().getDecorView(), com.pulltorefresh.library.view.PTRGridView.class);
                return !grids.isEmpty() && anyRowHas(list(grids.get(0)), "Harbour Pop FM");
            }));
            tapRow(list(SpeakerSetup.views(alarm.getWindow().getDecorView(), com.pulltorefresh.library.view.PTRGridView.class).get(0)),
                    "Harbour Pop FM", false);
            // The pick goes back to the alarm as a KeyValueItem through the event instead of being
            // played: the activity finishes and the queue stays without the station.
            assertTrue(idleUntil(() -> picked[0] != null));
            assertEquals("Pop hits all day", ((com.galsaza.model.entry.KeyValueItem) picked[0]).getLabel());
            assertTrue(alarm.isFinishing());
            assertFalse(playingQueue().contains("Harbour Pop FM"));
        } finally {
            com.galsaza.model.event.UpdateNotifier.getInstance().deleteObserver(watcher);
        }
    }

    @Test
    public void withExplicitContentOffAnArtistStationIsHeldBackAndALiveOnePlays() throws Exception {
        signIn();
        // Explicit content is switched off through the saved session, which the page reads when it
        // opens.
        IHeartUserInfo user = AccountManager.getInstance().getUserInfo(device.uuid);
        user.explicitContent = "0";
        AccountManager.getInstance().saveUserInfo(user, device.uuid);
        open(new com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment());
        final AbsListView forYou = list(activity.findViewById(R.id.container).findViewById(R.id.vgrid));
        assertTrue(idleUntil(() -> anyRowHas(forYou, "Ada Vale")));

        // With explicit content off, tapping an artist station shows a dialog mentioning explicit
        // content and queues nothing, while a live station still plays.
        tapRow(forYou, "Ada Vale", false);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(notice != null && notice.isShowing());
        assertTrue(texts(notice.getWindow().getDecorView()).toString().contains("explicit"));
        notice.dismiss();

        tapRow(forYou, "Harbour Pop FM", false);
        assertTrue(idleUntil(() -> playingQueue().contains("Harbour Pop FM")));
        assertFalse(playingQueue().contains("Ada Vale"));
    }

    /** Clicks the row of a pull-to-refresh list that holds the words, at the position the pages count with. */
    private static void clickItem(ListView list, String text) {
        // For example, a row at adapter index 3 of a list without header views is clicked at
        // position 4, and its id stays 3.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).toString().contains(text)) {
                // the pages count positions from 1: the refresh header (when the list has it) is row 0
                list.performItemClick(null, list.getHeaderViewsCount() > 0 ? i : i + 1, i);
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    @Test
    public void settingsFromTheMenuLogTheSpeakerOut() throws Exception {
        signIn();
        open(new com.galsaza.view.pagesmsccontent.iheartsignup.IHeartRadioFragment());
        // The side menu is a pull-to-refresh list. Its Settings row opens
        // IHeartRadioSettingsFragment, which lists the signed-in email.
        ListView menu = ((com.pulltorefresh.library.view.PTRListView) activity.findViewById(R.id.vcombox_list)).getRefreshableView();
        clickItem(menu, "Settings");
        assertTrue(idleUntil(() -> shown() instanceof IHeartRadioSettingsFragment && shown().getView() != null));
        ListView settings = ((com.pulltorefresh.library.view.PTRListView) shown().getView().findViewById(R.id.vlist)).getRefreshableView();
        assertTrue(anyRowHas(settings, EMAIL));

        clickItem(settings, "Explicit");
        assertTrue(idleUntil(() -> shown() instanceof com.galsaza.view.pagesmsccontent.iheartsignup.ExplicitContentFragment
                && shown().getView() != null));
        // The switch starts checked because signIn saved explicitContent "1". A single click
        // stores "0" in AccountManager straight away.
        CheckBox explicit = (CheckBox) shown().getView().findViewById(R.id.explicit_content_switch);
        assertTrue(explicit.isChecked());
        explicit.performClick();
        assertEquals("0", AccountManager.getInstance().getUserInfo(device.uuid).explicitContent);
        // popBackStackImmediate returns to the settings page without waiting for the looper.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(idleUntil(() -> shown() instanceof IHeartRadioSettingsFragment));

        clickItem(settings, "Logged");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The confirmation may be either a MessageDialog or a ButtonDialog, and each has its own
        // confirming control. Clicking it must sign the speaker out and return to
        // IHeartIndexFragment.
        if (confirm instanceof com.galsaza.view.dialog.MessageDialog) {
            ((com.galsaza.view.dialog.MessageDialog) confirm).optionButton.performClick();
        } else {
            ((com.galsaza.view.dialog.ButtonDialog) confirm).actionText.performClick();
        }
        assertTrue(idleUntil(() -> speakerUser().isEmpty()));
        assertTrue(idleUntil(() -> shown() instanceof IHeartIndexFragment));
    }
}
