/*
 * Runs the main screen against a StandInSpeaker named Kitchen whose MCU link goes through
 * McuPassThrough, then walks its pages as a user would: the left menu, My Music with its playlist,
 * phone and USB rows, the phone search, favourites and the Alexa pages. startWithKitchen starts
 * both, points speaker.search.hosts at the speaker and waits until the app has made that speaker
 * current; stop() undoes these after every test. Static helpers find the fragment in R.id.vfrag
 * (page, list), rows by their texts (rowOf, positionOf) and open page chains (openMyMusic,
 * openUsbDisk, openPhoneArtists, openAlexa), waiting between steps with PlayerJobsTest.idleUntil.
 * Playback is checked by asking the speaker for its current title with PlayerJobsTest.title(host).
 */
package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.List;

import com.galsaza.Creative.R;
import com.galsaza.api.MusicFolderDao;
import com.galsaza.api.PlaylistDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.amazon.AlexaVoiceFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonAlexaFragment;
import com.galsaza.view.pagesmsccontent.amazon.AmazonLoginFragment;
import com.galsaza.view.pagesmsccontent.creative.CreativeController;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesmsccontent.creative.LocalPhoneFragment;
import com.galsaza.view.pagesmsccontent.creative.MyMusicFragment;
import com.galsaza.view.pagesmsccontent.creative.MyPlaylistsFragment;
import com.galsaza.view.pagesmsccontent.creative.SongListFragment2;
import com.galsaza.view.pagesmsccontent.creative.about.AboutActivity;
import com.galsaza.view.pagesmsccontent.mymusic.PhoneMusic;
import com.galsaza.view.pagesmsccontent.mymusic.search.LocalMusicSearchFragment;
import com.galsaza.view.pagesmsccontent.mymusic.UsbDiskFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.galsaza.model.DlnaDeviceManager;

import standin.cloud.OAuthHandler;
import standin.cloud.StandInCloud;
import standin.mediaserver.StandInMediaServer;
import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;
import standin.speaker.VoiceSocket;

/**
 * The pages the main screen's left menu leads to: About, Music → My Music and the speaker's USB
 * disk (with the song-options sheet), Favorites, and Alexa sign-in from the music home. Against a stand-in speaker (with its MCU pass-through) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPagesTest {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards; the phone's song files
     * are written there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by startWithKitchen, so tests that never call it leave speaker and mcu null, which
     * stop() allows for.
     */
    StandInSpeaker speaker;
    McuPassThrough mcu;
    String host;

    /**
     * The property is cleared and SpeakerSetup.forget called even when no speaker was started.
     */
    @After
    public void stop() throws Exception {
        if (speaker != null) {
            speaker.stop();
        }
        if (mcu != null) {
            mcu.stop();
        }
        System.clearProperty("speaker.search.hosts");
        com.galsaza.testing.SpeakerSetup.forget();
    }

    /** The main screen started against one speaker ("Kitchen"), which is chosen in the list. */
    MusicContentPagersActivity startWithKitchen() throws Exception {
        // The MCU pass-through starts first because its port goes to the speaker before
        // speaker.start(); the returned host is then published before the main screen is built.
        mcu = new McuPassThrough();
        speaker = new StandInSpeaker("Kitchen");
        speaker.setMcuPort(mcu.start());
        host = speaker.start();
        System.setProperty("speaker.search.hosts", host);
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final ListView list = activity.findViewById(R.id.vdslv);
        assertTrue(PlayerJobsTest.idleUntil(() -> MainScreenTest.texts(list).contains("Kitchen")));
        // Every row showing Kitchen that has a vsong_album view gets that view clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (MainScreenTest.texts(row).contains("Kitchen") && row.findViewById(R.id.vsong_album) != null) {
                row.findViewById(R.id.vsong_album).performClick();
            }
        }
        // this test's Kitchen: a search round of a test before, landing after that test stopped, may list its Kitchen too
        assertTrue(PlayerJobsTest.idleUntil(() -> WAApplication.instance.currentDevice != null
                && speaker.uuid.equals(WAApplication.instance.currentDevice.uuid)
                && speaker.uuid.equals(WAApplication.instance.getDeviceChannel().uuid)));
        return activity;
    }

    /**
     * First LeftMenuFragment or null; openMenu calls getView on it unchecked, so the menu must
     * already be attached.
     */
    static LeftMenuFragment menu(MusicContentPagersActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LeftMenuFragment) {
                return (LeftMenuFragment) f;
            }
        }
        return null;
    }

    /** Taps the left menu's entry with that title. */
    static void openMenu(MusicContentPagersActivity activity, String title) {
        ListView entries = (ListView) menu(activity).getView().findViewById(R.id.vlist);
        // Every entry whose texts include the title is clicked with its index as both position and
        // id; the idle then runs the work the click posted.
        for (int i = 0; i < entries.getCount(); i++) {
            if (MainScreenTest.texts(entries.getChildAt(i)).contains(title)) {
                entries.performItemClick(entries.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests poll this fragment's type to know which page is showing.
     */
    static Fragment page(MusicContentPagersActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    @Test
    public void aboutFromTheLeftMenuShowsTheAppVersion() throws Exception {
        MusicContentPagersActivity activity = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        menu(activity).getView().findViewById(R.id.tv_about).performClick();
        // Robolectric records the About screen's start instead of launching it, so AboutActivity
        // is built by hand from that Intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
    }

    /** Music → My Music; the tile asks the speaker for its USB disk, a second visit shows its row. */
    static ListView openMyMusic(MusicContentPagersActivity activity) throws Exception {
        openMenu(activity, "Music");
        page(activity).getView().findViewById(R.id.rl_mymusic).performClick();
        // After My Music first shows, the wait holds until the app's currentDevice reports
        // usbEnabled, and only then is My Music opened a second time.
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof MyMusicFragment));
        assertTrue(PlayerJobsTest.idleUntil(() -> WAApplication.instance.currentDevice.usbEnabled));
        openMenu(activity, "Music");
        page(activity).getView().findViewById(R.id.rl_mymusic).performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof MyMusicFragment));
        // The list returned is the second My Music page's, not the first.
        return (ListView) page(activity).getView().findViewById(R.id.vlist);
    }

    @Test
    public void myMusicListsPlaylistsPhoneAndTheSpeakersUsbDisk() throws Exception {
        MusicContentPagersActivity activity = startWithKitchen();
        // usbInserted is set after startWithKitchen and before openMyMusic, so the disk is present
        // when the tile asks the speaker about it.
        mcu.usbInserted = true;
        ListView rows = openMyMusic(activity);
        // Rows are polled until the count reads "3 Playlists", and only then are the other rows
        // checked once.
        assertTrue(PlayerJobsTest.idleUntil(() -> MainScreenTest.texts(rows).toString().contains("3 Playlists")));
        List<String> shown = MainScreenTest.texts(rows);
        assertTrue(shown.toString(), shown.contains("Playlists") && shown.contains("Phone") && shown.contains("Speaker's SD card"));
        // No media server is searched for here and Home Music Share must be absent; it appears in
        // the test that finds one.
        assertTrue(shown.toString(), shown.contains("0 Songs") && !shown.contains("Home Music Share"));
    }

    @Test
    public void homeMusicShareListsTheServerFoundAndPlaysOneOfItsTracks() throws Exception {
        StandInMediaServer nas = new StandInMediaServer("Den NAS").start();
        // The server's description URL goes into mediaserver.search.hosts before the screen
        // starts; finally stops the server and clears the property.
        System.setProperty("mediaserver.search.hosts", nas.descriptionUrl());
        try {
            MusicContentPagersActivity activity = startWithKitchen();
            mcu.usbInserted = true;
            // the app's search for media servers, as it runs when the app starts
            WAApplication.instance.upnpService.getControlPoint().search(new org.teleal.cling.model.c.d.STAllHeader());
            // My Music is opened only after DlnaDeviceManager holds exactly one device.
            assertTrue(PlayerJobsTest.idleUntil(() -> DlnaDeviceManager.getInstance().getDeviceCount() == 1));
            ListView rows = openMyMusic(activity);
            View share = rowOf(rows, "Home Music Share");
            assertTrue(MainScreenTest.texts(rows).toString(), share != null);
            // Each of Den NAS, Music and Loose Track is waited for before tap, which only finds
            // rows already on screen.
            rows.performItemClick(share, rows.indexOfChild(share), 0);
            assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(list(activity), "Den NAS") != null));
            tap(list(activity), "Den NAS");
            assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(list(activity), "Music") != null));
            tap(list(activity), "Music");
            assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(list(activity), "Loose Track") != null));
            tap(list(activity), "Loose Track");
            assertTrue(PlayerJobsTest.idleUntil(() -> "Loose Track".equals(PlayerJobsTest.title(host))));
        } finally {
            nas.stop();
            System.clearProperty("mediaserver.search.hosts");
            // A new search runs once the server is stopped and the property cleared.
            WAApplication.instance.upnpService.search();
        }
    }

    static ListView list(MusicContentPagersActivity activity) {
        return (ListView) page(activity).getView().findViewById(R.id.vlist);
    }

    static void tap(ListView list, String text) {
        View row = rowOf(list, text);
        // The position is the first visible position plus the row's child index; the id passed is
        // always 0.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
    }

    @Test
    public void aTrackOfTheUsbDiskIsPlayedFromTheSpeakersOwnQueue() throws Exception {
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        // The wait passes once the speaker's own status names USB Song 2 after the long press.
        rowOf(openUsbDisk(activity), "USB Song 2").performLongClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> "USB Song 2".equals(PlayerJobsTest.title(host))));
    }

    @Test
    public void anEmptyUsbDiskIsNotLeftUnderTheSpinner() throws Exception {
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        // USBDiskQueue's tracks are removed on the speaker before My Music is opened, so the disk
        // page opens on an emptied queue.
        PlayerJobsTest.command(host, "RemoveTracksInQueue:USBDiskQueue:1:3");
        ListView rows = openMyMusic(activity);
        View disk = rowOf(rows, "Speaker's SD card");
        rows.performItemClick(disk, rows.indexOfChild(disk), 0);
        // The spinner must first be seen as a WaitingDialog on the disk page; the second wait then
        // proves it closes instead of staying up.
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof UsbDiskFragment
                && ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.WaitingDialog));
        assertTrue(PlayerJobsTest.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** My Music → the disk row → the speaker's tracks. */
    /** Opens the phone's artists tab from My Music and returns its list once Ann's row shows. */
    static ListView openPhoneArtists(MusicContentPagersActivity activity) throws Exception {
        ListView rows = openMyMusic(activity);
        View phone = rowOf(rows, "Phone");
        rows.performItemClick(phone, rows.indexOfChild(phone), 0);
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof LocalPhoneFragment));
        ((RadioButton) page(activity).getView().findViewById(R.id.tab_artist)).setChecked(true);
        // A one-element list carries the ListView out of the lambda; the artist list is sought
        // among all the activity's fragments and taken only once Ann's row shows, so get(0) runs
        // only after the wait passed.
        List<ListView> artists = new ArrayList<ListView>();
        assertTrue(PlayerJobsTest.idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.galsaza.view.pagesmsccontent.creative.LocalArtistFragment && f.getView() != null
                        && rowOf((ListView) f.getView().findViewById(R.id.vlist), "Ann") != null) {
                    artists.add((ListView) f.getView().findViewById(R.id.vlist));
                    return true;
                }
            }
            return false;
        }));
        return artists.get(0);
    }

    static ListView openUsbDisk(MusicContentPagersActivity activity) throws Exception {
        ListView rows = openMyMusic(activity);
        // Every row showing Speaker's SD card is clicked; the wait then needs the disk page
        // showing USB Song 2.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (MainScreenTest.texts(rows.getChildAt(i)).contains("Speaker's SD card")) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof UsbDiskFragment
                && MainScreenTest.texts(page(activity).getView()).contains("USB Song 2")));
        return (ListView) page(activity).getView().findViewById(R.id.vlist);
    }

    /** The position of the list's item whose row shows that text, whether it is on screen or not. */
    static int positionOf(ListView list, String text) {
        // Each row is built fresh through getView(i, null, list), so off-screen items are found
        // too, and a TextView's whole text must equal the given one; -1 when none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (TextView t : SpeakerSetup.views(list.getAdapter().getView(i, null, list), TextView.class)) {
                if (text.equals(t.getText().toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    static View rowOf(ListView list, String text) {
        // Only current child views are searched, so an off-screen row, or a list not yet laid out,
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MainScreenTest.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theSongOptionsSheetAddsATrackToTheFavourites() throws Exception {
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        // A plain click opens the options sheet as a PopupWindow; the idle lets it show before the
        // latest popup is read.
        rowOf(openUsbDisk(activity), "USB Song 1").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        ListView options = sheet.getContentView().findViewById(R.id.vlist);
        View add = rowOf(options, "Add to favorites");
        options.performItemClick(add, options.indexOfChild(add), 0);
        List<String> favourites = new ArrayList<String>();
        // Favourites are read straight from PlaylistDao's stored folder, not from the screen.
        for (AlbumInfo song : new PlaylistDao().getTracksInFolder("@Favorite5_@_2_@_0Default")) {
            favourites.add(song.title);
        }
        assertTrue(favourites.toString(), favourites.contains("USB Song 1"));
    }

    /** Two songs on the phone: "Amber" in Music, "Blue Train" at the top. */
    void addPhoneSongs() throws Exception {
        // install comes first; Amber goes in a new Music folder under tmp and Blue Train in tmp's
        // root, both by Ann on Trains, with two- and three-byte contents.
        PhoneMusic.install();
        PhoneMusic.add(tmp.newFolder("Music"), 1, "Amber", "Ann", "Trains", "Rock", new byte[]{1, 2});
        PhoneMusic.add(tmp.getRoot(), 2, "Blue Train", "Ann", "Trains", "Rock", new byte[]{3, 4, 5});
    }

    @Test
    public void aPhoneSongChosenOnTheSongTabPlaysOnTheSpeaker() throws Exception {
        // The songs are added before the main screen is built.
        addPhoneSongs();
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        ListView rows = openMyMusic(activity);
        View phone = rowOf(rows, "Phone");
        rows.performItemClick(phone, rows.indexOfChild(phone), 0);
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof LocalPhoneFragment));
        ((RadioButton) page(activity).getView().findViewById(R.id.tab_song)).setChecked(true);
        // The song tab is sought among all fragments and taken once Blue Train's row shows.
        assertTrue(PlayerJobsTest.idleUntil(() -> songTab(activity) != null
                && rowOf((ListView) songTab(activity).getView().findViewById(R.id.vlist), "Blue Train") != null));
        rowOf((ListView) songTab(activity).getView().findViewById(R.id.vlist), "Blue Train").performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> "Blue Train".equals(PlayerJobsTest.title(host))));
    }

    @Test
    public void aPhoneSongFoundByTheSearchPlaysOnTheSpeaker() throws Exception {
        addPhoneSongs();
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        openMyMusic(activity);
        page(activity).getView().findViewById(R.id.vmore).performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof LocalMusicSearchFragment));
        // The search box opens a PopupWindow whose first EditText takes the word, and the IME
        // search action runs the search as the keyboard key would.
        page(activity).getView().findViewById(R.id.vsearch_box).performClick();
        PopupWindow box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText word = SpeakerSetup.views(box.getContentView(), EditText.class).get(0);
        word.setText("train");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView found = (ListView) page(activity).getView().findViewById(R.id.content_view);
        // "train" finds "Blue Train" but not "Amber", so the match ignores case.
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(found, "Blue Train") != null));
        assertEquals(null, rowOf(found, "Amber"));
        rowOf(found, "Blue Train").performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> "Blue Train".equals(PlayerJobsTest.title(host))));

        // the albums tab, then two new searches there: each starts from the first page of albums
        ((RadioButton) page(activity).getView().findViewById(R.id.radio_three)).setChecked(true);
        // On the albums tab Trains shows for "train", is gone for "zzz" and shows again for
        // "rain", a part of "Trains".
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(found, "Trains") != null));
        word.setText("zzz");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(found, "Trains") == null));
        word.setText("rain");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(found, "Trains") != null));

        // a found album opens its page, which lists the album's songs
        PhoneMusic.db.beginTransaction(); // the phone's media index answers once the page is on screen
        rowOf(found, "Trains").performClick();
        // The page must be laid out, not only created, before the transaction ends.
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof com.galsaza.view.pagesmsccontent.mymusic.search.ArtistDetailsFragment && page(activity).getView() != null && page(activity).getView().isLaidOut()));
        PhoneMusic.db.endTransaction();
        final ListView songs = (ListView) page(activity).getView().findViewById(R.id.content_view);
        // Both of Ann's songs on Trains must show, Amber from the Music folder and Blue Train from
        // the root.
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(songs, "Amber") != null && rowOf(songs, "Blue Train") != null));
    }

    @Test
    public void theArtistPageOfAnArtistWhoseSongsAreGoneIsNotLeftUnderTheSpinner() throws Exception {
        addPhoneSongs();
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        ListView artists = openPhoneArtists(activity);
        PhoneMusic.db.delete("audio", null, null); // Ann's songs leave the phone while her row is shown
        rowOf(artists, "Ann").performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof com.galsaza.view.pagesmsccontent.creative.ArtistDetailFragment));
        // Passes when the latest dialog is not a WaitingDialog or is no longer showing.
        assertTrue(PlayerJobsTest.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof com.galsaza.view.dialog.WaitingDialog)
                || !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void anArtistPageLeftBeforeItsSongsAreReadDoesNotCrashTheApp() throws Exception {
        addPhoneSongs();
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        ListView artists = openPhoneArtists(activity);
        PhoneMusic.db.beginTransaction(); // the phone's media index answers once the user has left Ann's page
        rowOf(artists, "Ann").performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof com.galsaza.view.pagesmsccontent.creative.ArtistDetailFragment));
        final Fragment artist = page(activity);
        // Back is tapped while the open transaction still holds the media query; the page is gone
        // once getActivity returns null.
        artist.getView().findViewById(R.id.vback).performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> artist.getActivity() == null));
        // The spinner is still up here; after the transaction ends, the last wait needs it closed
        // with the page already detached.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        PhoneMusic.db.endTransaction();
        assertTrue(PlayerJobsTest.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * The first SongListFragment2 with a created view, or null.
     */
    static Fragment songTab(MusicContentPagersActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SongListFragment2 && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void aPlaylistIsCreatedFromMyMusicAndKept() throws Exception {
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        ListView rows = openMyMusic(activity);
        View playlists = rowOf(rows, "Playlists");
        rows.performItemClick(playlists, rows.indexOfChild(playlists), 0);
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof MyPlaylistsFragment));
        View playlistPage = page(activity).getView();
        playlistPage.findViewById(R.id.vmore).performClick();
        playlistPage.findViewById(R.id.vback).performClick();
        // After vmore and vback, the latest dialog is taken as the name dialog: its first EditText
        // gets Road Trip and its second Button is pressed.
        Dialog name = ShadowDialog.getLatestDialog();
        SpeakerSetup.views(name.getWindow().getDecorView(), EditText.class).get(0).setText("Road Trip");
        SpeakerSetup.views(name.getWindow().getDecorView(), Button.class).get(1).performClick();
        // vmore is tapped again before the folder must exist in MusicFolderDao and show in the
        // page's list.
        playlistPage.findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new MusicFolderDao().folderExists("Road Trip"));
        assertTrue(MainScreenTest.texts(playlistPage.findViewById(R.id.vlist)).contains("Road Trip"));
    }

    @Test
    public void aPlaylistShowsItsSongsAndIsDeletedOnceConfirmed() throws Exception {
        // Both songs go into Road Trip through PlaylistDao before MusicFolderDao adds the folder
        // itself.
        for (String title : new String[]{"Morning", "Evening"}) {
            AlbumInfo song = new AlbumInfo();
            song.title = title;
            song.playUri = "http://127.0.0.1/" + title + ".mp3";
            new PlaylistDao().addToFolder(song, "Road Trip");
        }
        new MusicFolderDao().addFolder("Road Trip");
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        tap(openMyMusic(activity), "Playlists");
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(list(activity), "Road Trip") != null));
        tap(list(activity), "Road Trip");
        // The count goes from "2 songs" to "1 song" after Morning's Remove, so the singular form
        // is checked too.
        assertTrue(PlayerJobsTest.idleUntil(() -> MainScreenTest.texts(page(activity).getView()).contains("2 songs")));
        rowOf(list(activity), "Morning").findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.vlist), "Remove").performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> MainScreenTest.texts(page(activity).getView()).contains("1 song")));
        // img_more opens the list's own options, which must offer Rename, Play on and Delete.
        page(activity).getView().findViewById(R.id.img_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.vlist);
        assertTrue(MainScreenTest.texts(options).containsAll(java.util.Arrays.asList("Rename", "Play on", "Delete")));
        rowOf(options, "Delete").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.galsaza.view.dialog.MessageDialog confirm = (com.galsaza.view.dialog.MessageDialog) ShadowDialog.getLatestDialog();
        List<String> asked = MainScreenTest.texts(confirm.getWindow().getDecorView());
        assertTrue(asked.toString(), asked.containsAll(java.util.Arrays.asList("Delete this list?", "Cancel")));
        assertEquals("Confirm", confirm.confirmButton.getText().toString());
        // The deletion goes through optionButton, and MusicFolderDao must then no longer have the
        // folder.
        confirm.optionButton.performClick();
        assertTrue(!new MusicFolderDao().folderExists("Road Trip"));
    }

    @Test
    public void theSongOptionsSheetAddsATrackToAPlaylist() throws Exception {
        // Road Trip exists before the screen starts, so the Add to playlist page can list it.
        new MusicFolderDao().addFolder("Road Trip");
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        rowOf(openUsbDisk(activity), "USB Song 3").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.vlist);
        View add = rowOf(options, "Add to playlist");
        options.performItemClick(add, options.indexOfChild(add), 0);
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof com.galsaza.view.pagesmsccontent.mymusic.PlaylistFragment
                && MainScreenTest.texts(page(activity).getView()).contains("Road Trip")));
        ListView folders = (ListView) page(activity).getView().findViewById(R.id.vlist);
        View roadTrip = rowOf(folders, "Road Trip");
        folders.performItemClick(roadTrip, folders.indexOfChild(roadTrip), 0);
        List<String> inList = new ArrayList<String>();
        for (AlbumInfo song : new PlaylistDao().getTracksInFolder("Road Trip")) {
            inList.add(song.title);
        }
        // The exact string proves USB Song 3 is the folder's only track.
        assertEquals("[USB Song 3]", inList.toString());
    }

    /** Saves the tracks (by Band, on Days) as favourites. */
    static void addFavourites(String... titles) {
        for (String title : titles) {
            AlbumInfo song = new AlbumInfo();
            song.title = title;
            song.artist = "Band";
            song.album = "Days";
            song.playUri = "http://127.0.0.1/" + title + ".mp3";
            new PlaylistDao().addFavorite(song);
        }
    }

    @Test
    public void favoritesFromTheLeftMenuListsTheSavedTracksAndPlaysOne() throws Exception {
        addFavourites("Morning", "Evening");
        MusicContentPagersActivity activity = startWithKitchen();
        openMenu(activity, "Favorites");
        // Favorites must lead to a CreativeController page showing Evening before any row is
        // tapped.
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof CreativeController
                && MainScreenTest.texts(page(activity).getView()).contains("Evening")));
        ListView list = (ListView) page(activity).getView().findViewById(R.id.vlist);
        // Every row showing Evening is clicked with its child index as both position and id.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (MainScreenTest.texts(list.getChildAt(i)).contains("Evening")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertTrue(PlayerJobsTest.idleUntil(() -> "Evening".equals(PlayerJobsTest.title(host))));
    }

    @Test
    public void theFavouritesPageListsTheSavedTracksAndALongPressPlaysThem() throws Exception {
        addFavourites("Morning", "Evening");
        MusicContentPagersActivity activity = startWithKitchen();
        // the page the player refreshes in the content frame (BasePlayFragment)
        FragmentUtils.addFragment(activity, R.id.vfrag, new com.galsaza.view.pagesmsccontent.favorite.FavoriteFragment(), true);
        // Once Evening's row shows, a long press on it must make it the speaker's title.
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(list(activity), "Evening") != null));
        rowOf(list(activity), "Evening").performLongClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> "Evening".equals(PlayerJobsTest.title(host))));
    }

    @Test
    public void aPlayStatusUpdateLeavesTheFavouritesListWhereItWasScrolled() throws Exception {
        // Thirty titles, Track 0 to Track 29, are enough for setSelection(20) to move the first
        // visible position past 0, which the wait checks.
        String[] titles = new String[30];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Track " + i;
        }
        addFavourites(titles);
        MusicContentPagersActivity activity = startWithKitchen();
        FragmentUtils.addFragment(activity, R.id.vfrag, new com.galsaza.view.pagesmsccontent.favorite.FavoriteFragment(), true);
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(list(activity), "Track 0") != null));
        list(activity).setSelection(20);
        assertTrue(PlayerJobsTest.idleUntil(() -> list(activity).getFirstVisiblePosition() > 0));
        // If the scroll left position 20 at the top, 20 must still be first after the broadcast
        // and the work it posts have run.
        int first = list(activity).getFirstVisiblePosition();
        activity.sendBroadcast(new Intent("play status update"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, list(activity).getFirstVisiblePosition());
    }

    /** Music → the music home's Amazon Alexa entry. */
    static void openAlexa(MusicContentPagersActivity activity) {
        openMenu(activity, "Music");
        ListView services = (ListView) page(activity).getView().findViewById(R.id.vlist);
        // Amazon Alexa may be off screen, so positionOf gives its position and the clicked view is
        // built fresh by the adapter.
        int alexa = positionOf(services, "Amazon Alexa");
        services.performItemClick(services.getAdapter().getView(alexa, null, services), alexa, 0);
    }

    @Test
    public void alexaSignInFromTheMusicHomeGivesTheSpeakerItsToken() throws Exception {
        // The OAuthHandler with its client id and secret is served under /amazon;
        // alexa.auth.server points at it and is cleared in finally.
        OAuthHandler amazon = new OAuthHandler().client("standin-client", "standin-secret");
        StandInCloud cloud = new StandInCloud().with("/amazon", amazon).start();
        System.setProperty("alexa.auth.server", cloud.url("/amazon"));
        try {
            MusicContentPagersActivity activity = startWithKitchen();
            openAlexa(activity);
            assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof AlexaReadyInfoFragment));
            // On the ready-info page vbtn_prev leads to the sign-in page, whose WebView must have
            // loaded a URL.
            page(activity).getView().findViewById(R.id.vbtn_prev).performClick();
            assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof AmazonLoginFragment
                    && shadowOf((WebView) page(activity).getView().findViewById(R.id.id_webView)).getLastLoadedUrl() != null));
            // the service's sign-in page answers with a redirect carrying the code
            WebView web = (WebView) page(activity).getView().findViewById(R.id.id_webView);
            // Redirects are not followed so the Location header can be read; the redirect then
            // goes to the page's WebViewClient as the WebView would pass it.
            HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            signIn.setInstanceFollowRedirects(false);
            String redirect = signIn.getHeaderField("Location");
            signIn.disconnect();
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            String code = Uri.parse(redirect).getQueryParameter("code");
            // The token must be "access-" plus the redirect's code, so code abc gives access-abc.
            assertTrue(PlayerJobsTest.idleUntil(() -> ("access-" + code).equals(speaker.getAlexaAccessToken())));
        } finally {
            cloud.stop();
            System.clearProperty("alexa.auth.server");
        }
    }

    @Test
    public void playNextFromAFavouritesRowMovesItBehindThePlayingTrack() throws Exception {
        addFavourites("Morning", "Evening", "Noon");
        MusicContentPagersActivity activity = startWithKitchen();
        openMenu(activity, "Favorites");
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof CreativeController
                && MainScreenTest.texts(page(activity).getView()).contains("Noon")));
        ListView list = (ListView) page(activity).getView().findViewById(R.id.vlist);
        View morning = rowOf(list, "Morning");
        list.performItemClick(morning, list.indexOfChild(morning), 0);
        // Play next is chosen only after Morning plays from a source containing SONGLIST.
        assertTrue(PlayerJobsTest.idleUntil(() -> "Morning".equals(PlayerJobsTest.title(host))
                && WAApplication.instance.currentDevice.playStatus.getSource().contains("SONGLIST")));
        rowOf(list, "Noon").findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog options = ShadowDialog.getLatestDialog();
        rowOf((ListView) options.findViewById(R.id.vlist), "Play next").performClick();
        // Polls BrowseQueue:CurrentQueue until it holds three tracks with Noon at index 1, right
        // behind the track at index 0.
        assertTrue(PlayerJobsTest.idleUntil(() -> {
            org.json.JSONArray queue = new org.json.JSONObject(PlayerJobsTest.command(host, "BrowseQueue:CurrentQueue")).getJSONArray("tracks");
            return queue.length() == 3 && "Noon".equals(queue.getJSONObject(1).getString("title"));
        }));
    }

    @Test
    public void pushToTalkOnTheAlexaPageStreamsToTheSpeaker() throws Exception {
        VoiceSocket voice = new VoiceSocket().start();
        // The socket's port goes into voice.socket.port; finally stops the socket and clears the
        // property.
        System.setProperty("voice.socket.port", String.valueOf(voice.port()));
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            MusicContentPagersActivity activity = startWithKitchen();
            // With a token on the speaker the Alexa entry opens AmazonAlexaFragment instead of the
            // ready-info page, and vbtn_prev leads on to the voice page.
            PlayerJobsTest.command(host, "setAmazonAccessToken:token:refresh");
            openAlexa(activity);
            assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof AmazonAlexaFragment));
            page(activity).getView().findViewById(R.id.vbtn_prev).performClick();
            assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof AlexaVoiceFragment));
            View talk = page(activity).getView().findViewById(R.id.btnlayout1);
            // obtain takes down time, event time, action, x, y and meta state; the release at 2000
            // ms follows the 2 s moved on the looper clock.
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertTrue(PlayerJobsTest.idleUntil(() -> voice.received().startsWith("seq=START&")));
            // held for two seconds of the app's clock
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            talk.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
            assertTrue(PlayerJobsTest.idleUntil(() -> voice.received().endsWith("seq=END&")));
        } finally {
            voice.stop();
            System.clearProperty("voice.socket.port");
        }
    }

    @Test
    public void theAlexaPageBuiltAgainFromTheSavedStateOfTheScreenOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MusicContentPagersActivity activity = startWithKitchen();
        PlayerJobsTest.command(host, "setAmazonAccessToken:token:refresh");
        openAlexa(activity);
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof AmazonAlexaFragment));
        page(activity).getView().findViewById(R.id.vbtn_prev).performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof AlexaVoiceFragment));
        // the system keeps the screen's state and, the process gone, builds the screen again from it
        android.os.Bundle saved = new android.os.Bundle();
        // The first activity's state, saved through the instrumentation, goes to setup(saved) of a
        // new activity, which must rebuild the voice page.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        MusicContentPagersActivity again = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(saved).get();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(again) instanceof AlexaVoiceFragment && page(again).getView() != null));
        // its sign-out, confirmed, has no speaker to sign out and leaves the page as it is
        page(again).getView().findViewById(R.id.vbtn_prev).performClick();
        ((com.galsaza.view.dialog.MessageDialog) ShadowDialog.getLatestDialog()).optionButton.performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(again) instanceof AlexaVoiceFragment));
    }

    @Test
    public void theSearchFindsAnArtistPastTheFirstFifty() throws Exception {
        PhoneMusic.install();
        File music = tmp.newFolder("Music");
        for (int i = 0; i < 50; i++) {
            // %02d pads the index to two digits, so i = 7 gives Song 07 by Artist 07; Zed is the
            // 51st song, after fifty others.
            PhoneMusic.add(music, i + 1, String.format("Song %02d", i), String.format("Artist %02d", i), "Album " + i, "Rock", new byte[]{1});
        }
        PhoneMusic.add(music, 51, "Song 50", "Zed", "Last", "Rock", new byte[]{1});
        MusicContentPagersActivity activity = startWithKitchen();
        mcu.usbInserted = true;
        openMyMusic(activity);
        page(activity).getView().findViewById(R.id.vmore).performClick();
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity) instanceof LocalMusicSearchFragment));
        page(activity).getView().findViewById(R.id.vsearch_box).performClick();
        PopupWindow box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText word = SpeakerSetup.views(box.getContentView(), EditText.class).get(0);
        // the artists tab first, so that the search runs there alone
        ((RadioButton) page(activity).getView().findViewById(R.id.radio_two)).setChecked(true);
        final ListView found = (ListView) page(activity).getView().findViewById(R.id.content_view);
        // The search runs only after the tab layout is visible, and must then list Zed on the
        // artists tab.
        assertTrue(PlayerJobsTest.idleUntil(() -> page(activity).getView().findViewById(R.id.tabhost_layout).getVisibility() == View.VISIBLE));
        word.setText("zed");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(PlayerJobsTest.idleUntil(() -> rowOf(found, "Zed") != null));
    }
}
