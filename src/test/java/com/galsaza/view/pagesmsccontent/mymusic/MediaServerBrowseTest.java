/*
 * Tests reaching a home media server over UPnP: discovery through a search-hosts system property,
 * ContentDirectory browsing, and turning items into AlbumInfo. One test hands a browsed album to
 * PlaybackService. It then polls a local speaker's HTTP status until that speaker reports the
 * server's track URI. Another test checks how a browse fails for an unknown folder id and after
 * the server has stopped. Each test gets a fresh server from startServer, and stopServer clears
 * the property again.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MediaEntry;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.service.PlaybackService;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import org.c.a.b.DlnaObjects;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.a.ActionInvocation;
import org.teleal.cling.model.c.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.container.Container;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.mediaserver.StandInMediaServer;
import standin.speaker.StandInSpeaker;

/**
 * Home media servers as the Home Music Share pages reach them: found from the setting, browsed
 * folder by folder through ContentDirectory, picture and video folders told apart, a track played
 * on a speaker, which fetches it from the server; a server that is gone or an unknown folder
 * fails the browse.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerBrowseTest {

    /**
     * A fresh server is created for each test by startServer, so state never carries over between
     * tests.
     */
    private StandInMediaServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInMediaServer("Den NAS").start();
        // Search uses this property to reach the server's description URL, so it finds this one
        // server and no others.
        System.setProperty("mediaserver.search.hosts", server.descriptionUrl());
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so a later test cannot find an address
        // that is no longer served.
        System.clearProperty("mediaserver.search.hosts");
        server.stop();
    }

    /**
     * The control point answers asynchronously. Exactly one callback adds either the entry list or
     * the UpnpResponse to a one-slot queue, and this method waits up to 10 seconds for it. The
     * caller casts the result by what it expects; a timeout gives null.
     */
    private Object browse(Service service, String id) throws Exception {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
        WAApplication.instance.upnpService.getControlPoint().execute(new org.teleal.cling.support.a.b.Browse(service, new Container().setId(id)) {
            @Override
            public void received(ArrayList<MediaEntry> list) {
                result.add(list);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                result.add(response);
            }
        });
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void findAndBrowseAServer() throws Exception {
        AndroidUpnpService upnp = WAApplication.instance.upnpService;
        upnp.search();
        List<Device> devices = new ArrayList<Device>(upnp.getDevices());
        // Only the server started in startServer is reachable, so the search must yield exactly
        // one device.
        assertEquals(1, devices.size());
        Device nas = devices.get(0);
        assertEquals("Den NAS", nas.getDisplayString());
        assertEquals(server.udn(), nas.getIdentity().getUdn());
        Service cds = nas.findService(new UDAServiceType("ContentDirectory"));

        List<MediaEntry> root = (List<MediaEntry>) browse(cds, "0");
        // The root container "0" must hold three folders in this order: music, pictures, videos.
        assertEquals(3, root.size());
        Container music = root.get(0).getContainer(), pictures = root.get(1).getContainer(), videos = root.get(2).getContainer();
        assertEquals("Music", music.getTitle());
        assertTrue(DlnaObjects.isMusicFolder(music));
        // The second folder must count as a picture folder and must not also count as a music
        // folder.
        assertTrue(DlnaObjects.isPictureFolder(pictures) && !DlnaObjects.isMusicFolder(pictures));
        assertTrue(DlnaObjects.isVideoFolder(videos));

        List<MediaEntry> inMusic = (List<MediaEntry>) browse(cds, music.getId());
        // Inside the music folder, the first entry is a subfolder and the second is a playable
        // item.
        assertTrue(inMusic.get(0).isContainer());
        assertFalse(inMusic.get(1).isContainer());
        AlbumInfo track = AlbumInfo.fromUpnpItem(inMusic.get(1).getItem());
        assertEquals("Loose Track", track.title);
        assertEquals("Solo", track.artist);
        // The play URI is built from the server's base address, so it points back at the server
        // and not at the phone.
        assertEquals(server.base() + "/media/11.mp3", track.playUri);
    }

    @Test
    public void aServersTrackPlaysOnTheSpeaker() throws Exception {
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen");
        String host = kitchen.start();
        // Speaker search uses this property to reach the local speaker at its host address.
        System.setProperty("speaker.search.hosts", host);
        try {
            DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
            // Devices are found on background work that posts to the main looper. The loop idles
            // that looper and sleeps 10 ms at a time, at most 500 times (about five seconds),
            // until a device appears.
            for (int i = 0; i < 500 && DeviceManager2.getInstance().getDevices().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Playback goes to the current device, so the speaker just found must be made current
            // before playList is called.
            CurrentDeviceStore.getInstance().setCurrent(DeviceManager2.getInstance().getDevices().get(0).uuid);
            WAApplication.instance.upnpService.search();
            Device nas = WAApplication.instance.upnpService.getDevices().iterator().next();
            Service cds = nas.findService(new UDAServiceType("ContentDirectory"));
            List<MediaEntry> album = (List<MediaEntry>) browse(cds, "10");
            List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
            for (MediaEntry entry : album) {
                tracks.add(AlbumInfo.fromUpnpItem(entry.getItem()));
            }
            // The header names the server's UDN as the list, "UPnPServer" as the source, and an
            // empty search URL.
            org.teleal.cling.support.c.a.b.e.PlaylistHeader header = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            header.listName = nas.getIdentity().getUdn();
            header.sourceName = "UPnPServer";
            header.searchUrl = "";
            // Start index 1 is passed with the browsed tracks; the assertion below expects the
            // speaker to play /media/101.mp3.
            PlaybackService.playList(header, tracks, 1);

            String uri = "";
            // The loop polls the speaker's getPlayerStatus endpoint until its "uri" field is
            // non-empty. That field holds hex-encoded UTF-8, which unhex turns back into a URL.
            for (int i = 0; i < 500 && uri.length() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                uri = unhex(new JSONObject(read(new URL("http://" + host + "/httpapi.asp?command=getPlayerStatus"))).optString("uri"));
            }
            assertEquals(server.base() + "/media/101.mp3", uri);
            // Fetching the reported URI must return the server's file content, which shows the
            // speaker was given a working server address.
            assertEquals("ID3 Night Drive", read(new URL(uri)));
        } finally {
            // This cleanup runs even when an assertion fails, so search, the property and the
            // speaker never outlive the test.
            DeviceManager2.getInstance().stopSearch();
            System.clearProperty("speaker.search.hosts");
            kitchen.stop();
        }
    }

    /**
     * Copies the stream in 512-byte chunks until read returns -1 at end of stream, then decodes
     * the bytes as UTF-8.
     */
    private static String read(URL url) throws Exception {
        java.io.InputStream in = url.openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Reads two hex digits per byte, so "4142" becomes bytes 0x41 and 0x42, which decode to "AB".
     * An odd trailing digit is ignored, and an empty string gives "".
     */
    private static String unhex(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, "UTF-8");
    }

    @Test
    public void failedBrowses() throws Exception {
        WAApplication.instance.upnpService.search();
        Service cds = WAApplication.instance.upnpService.getDevices().iterator().next().findService(new UDAServiceType("ContentDirectory"));
        // An unknown object id makes the server answer the browse with status 500, which reaches
        // failure() as the response.
        assertEquals(500, ((UpnpResponse) browse(cds, "nope")).getStatusCode());
        server.stop();
        // The service found earlier still points at the stopped server, so the browse fails with
        // status code 0 rather than an HTTP status.
        assertEquals(0, ((UpnpResponse) browse(cds, "0")).getStatusCode());
        WAApplication.instance.upnpService.search();
        // With the server gone, a new search finds no devices.
        assertTrue(WAApplication.instance.upnpService.getDevices().isEmpty());
    }
}
