/*
 * Checks the playlist XML strings that PlaylistXml builds from a header object and a list of
 * AlbumInfo tracks. It covers the root tags, the track count, XML escaping of header fields, the
 * search Key built from each track's title and artist, and DIDL metadata nested inside the XML.
 * Every track from track() shares the source "Tidal", trackId "77" and a duration of 185 seconds.
 * count tallies occurrences of a substring in the output. Two tests set global state that they do
 * not restore: QualityLevel.current and the AccountManager user name.
 */
package org.teleal.cling.support.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.api.account.AccountManager;
import com.galsaza.model.AlbumInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.support.app.playlist.model.item.DidlItem;
import org.teleal.cling.support.c.a.e.CompressType;
import org.teleal.cling.support.c.a.f.QualityLevel;

@RunWith(RobolectricTestRunner.class)
public class PlaylistXmlTest {

    /**
     * Only the title, artist and address vary between tracks; the 185 seconds appear in the output
     * as 0:03:05.
     */
    private static AlbumInfo track(String title, String artist, String uri) {
        AlbumInfo a = new AlbumInfo();
        a.title = title;
        a.artist = artist;
        a.playUri = uri;
        a.source = "Tidal";
        a.trackId = "77";
        a.duration = 185;
        return a;
    }

    /**
     * Searching resumes one character after each match, so overlapping matches are counted too;
     * for example, count("aaa", "aa") is 2.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void searchKeyPlaylistListsEachTrackOnceWithEscapedMetadata() {
        // A static setting that stays set after this test; SUPER_DEFINITION is expected to appear
        // as <Quality>3</Quality>.
        QualityLevel.current = CompressType.SUPER_DEFINITION;
        DidlItem header = new DidlItem();
        header.listName = "Rock & Roll";
        header.sourceName = "Tidal";
        header.searchUrl = "http://api.example/list?a=1&b=2";
        String xml = PlaylistXml.buildSearchKeyPlaylist(header, Arrays.asList(
                track("Song <1>", "A B", "http://h/1.mp3"), track("Two", "C", "http://h/2.mp3")));

        // The & in the list name is escaped once, as &amp;, in element text.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" ?><PlayList><ListName>Rock &amp; Roll</ListName>"));
        assertTrue(xml.contains("<TrackNumber>2</TrackNumber>"));
        assertTrue(xml.contains("<SearchUrl>http://api.example/list?a=1&amp;b=2</SearchUrl>"));
        assertTrue(xml.contains("<Quality>3</Quality>"));
        // Each of the two tracks carries one Source element.
        assertEquals(2, count(xml, "<Source>Tidal</Source>"));
        assertTrue(xml.contains("<Track1><URL>http://h/1.mp3</URL><Source>Tidal</Source><Id>77</Id>"));
        // q joins the form-encoded title and artist with %20: "Song <1>" becomes Song+%3C1%3E and
        // "A B" becomes A+B, and the & signs between query parameters are escaped as &amp; in the
        // XML.
        assertTrue(xml.contains("<Key>http://so.ard.iyyin.com/s/song_with_out?q=Song+%3C1%3E%20A+B&amp;size=50&amp;page=1</Key>"));
        // The title is escaped twice: once inside the DIDL text, then again when that text is
        // embedded, so < becomes &amp;lt; and the DIDL tags become &lt; and &gt;.
        assertTrue(xml.contains("&lt;dc:title&gt;Song &amp;lt;1&amp;gt;&lt;/dc:title&gt;"));
        // The duration of 185 s is written as h:mm:ss, giving 0:03:05.
        assertTrue(xml.contains("&lt;res duration=&quot;0:03:05&quot;&gt;http://h/2.mp3&lt;/res&gt;"));
        assertTrue(xml.endsWith("</Track2></Tracks></PlayList>"));
    }

    @Test
    public void accountPlaylistNamesTheUserAndLeavesTracksOutWhenAsked() {
        // The user name is set on the AccountManager singleton, and the builder reads it from
        // there.
        AccountManager.getInstance().setUserName("lee");
        DidlItem header = new DidlItem();
        header.listName = "Mine";
        // With includeTracks false, the TrackNumber is 0 and no Track elements are written, even
        // though one track is passed in.
        header.includeTracks = false;
        String xml = PlaylistXml.buildAccountPlaylist(header, Arrays.asList(track("One", "A", "http://h/1")));
        assertTrue(xml.contains("<Login_username>lee</Login_username>"));
        assertTrue(xml.contains("<TrackNumber>0</TrackNumber>"));
        assertEquals(0, count(xml, "<Track1>"));
    }

    @Test
    public void loginResourcePlaylistKeepsATrackWithNoArtist() {
        org.teleal.cling.support.app.playlist.info.DidlResource header = new org.teleal.cling.support.app.playlist.info.DidlResource();
        header.listName = "Radio";
        String xml = PlaylistXml.buildLoginResourcePlaylist(header, Arrays.asList(track("One", null, "http://h/1")));
        // A null artist still yields a track; this builder writes Source before URL, and the
        // Source is empty.
        assertTrue(xml.contains("<Track1><Source></Source><URL>http://h/1</URL>"));
        assertTrue(xml.endsWith("</Track1></Tracks></PlayList>"));
    }

    @Test
    public void customGroupKeyKeepsPercentAndPlusSignsOfATitle() {
        org.teleal.cling.support.app.playlist.info.DidlResource header = new org.teleal.cling.support.app.playlist.info.DidlResource();
        header.listName = "Mine";
        String xml = PlaylistXml.buildCustomGroupPlaylist(header, Arrays.asList(track("100% C+", "A B", "http://h/1")));
        // "100%" and "+" are encoded as %25 and %2B, so they come back unchanged when decoded;
        // this Key puts page before size, with size 10.
        assertTrue(xml.contains("<Key>http://so.ard.iyyin.com/s/song_with_out?q=100%25+C%2B%20A+B&amp;page=1&amp;size=10</Key>"));
    }

    @Test
    public void customGroupSearchKeyKeepsPercentAndPlusSignsOfATitle() {
        org.teleal.cling.support.app.playlist.info.DidlResource header = new org.teleal.cling.support.app.playlist.info.DidlResource();
        header.listName = "Mine";
        String xml = PlaylistXml.buildCustomGroupSearchPlaylist(header, Arrays.asList(track("100% C+", "A B", "http://h/1")));
        assertTrue(xml.contains("<Key>http://so.ard.iyyin.com/s/song_with_out?q=100%25+C%2B%20A+B&amp;page=1&amp;size=10</Key>"));
    }

    @Test
    public void customGroupSearchListEscapesItsSearchUrl() {
        org.teleal.cling.support.app.playlist.info.DidlResource header = new org.teleal.cling.support.app.playlist.info.DidlResource();
        header.listName = "Mine";
        header.searchUrl = "http://h/list?a=1&b=2";
        String xml = PlaylistXml.buildCustomGroupSearchPlaylist(header, Arrays.asList(track("One", "A", "http://h/1")));
        assertTrue(xml.contains("<SearchUrl>http://h/list?a=1&amp;b=2</SearchUrl>"));
    }

    @Test
    public void indexedSearchKeyListEscapesItsPictureUrl() {
        DidlItem header = new DidlItem();
        header.listName = "Album";
        header.picUrl = "http://h/cover.jpg?w=300&h=300";
        // The last argument is 0; the check here concerns only how PicUrl is escaped.
        String xml = PlaylistXml.buildIndexedSearchKeyPlaylist(header, Arrays.asList(track("One", "A", "http://h/1")), 0);
        assertTrue(xml.contains("<PicUrl>http://h/cover.jpg?w=300&amp;h=300</PicUrl>"));
    }

    @Test
    public void customGroupKeyOfATrackWithNoArtistSearchesOnlyItsTitle() {
        org.teleal.cling.support.app.playlist.info.DidlResource header = new org.teleal.cling.support.app.playlist.info.DidlResource();
        header.listName = "Mine";
        String xml = PlaylistXml.buildCustomGroupPlaylist(header, Arrays.asList(track("One", null, "http://h/1")));
        // With no artist, q is just the encoded title followed by the %20 separator.
        assertTrue(xml.contains("<Key>http://so.ard.iyyin.com/s/song_with_out?q=One%20&amp;page=1&amp;size=10</Key>"));
    }
}
