/*
 * Robolectric test, with native graphics so drawables really render. It binds one
 * MediaDetailAdapter row for a track whose albumArtURI points at a local HttpServer, then samples
 * the centre pixel of the row's image. The server returns a solid-colour PNG only at /cover.png
 * and 404 elsewhere. The two tests therefore cover a cover that loads and one that fails.
 */
package com.galsaza.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galsaza.Creative.R;
import com.galsaza.model.MediaEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.teleal.cling.support.model.item.Item;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Track rows of a home media server's folder show the track's cover, fetched by its URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaServerCoversTest {

    /**
     * Opaque ARGB colour filling the served cover. A match at the sampled pixel shows the cover
     * was drawn.
     */
    private static final int COVER = 0xFFD02020;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        cover.eraseColor(COVER);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // cover URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/cover.png");
            // A length of -1 sends the 404 headers with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, so each test gets a fresh one from startServer.
        server.stop(0);
    }

    /**
     * Draws the icon's drawable into a 16×16 bitmap and returns its pixel at (8, 8). With no
     * drawable it returns 0, which equals neither expected colour.
     */
    private static int centreColour(ImageView icon) {
        Drawable drawable = icon.getDrawable();
        if (drawable == null) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 16, 16);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    /** Binds a track row with that cover and lets the load run (until the cover shows, or 2 s). */
    private int rowCoverColour(String coverPath) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Item track = new Item("1", "0", "Song", "Singer", "object.item.audioItem.musicTrack");
        track.setAlbumArtUri("http://127.0.0.1:" + server.getAddress().getPort() + coverPath);
        MediaDetailAdapter adapter = new MediaDetailAdapter(activity, 0);
        adapter.add(new MediaEntry(track, null));
        // A null convertView makes the adapter inflate a new row, with a fresh LinearLayout as
        // parent.
        View row = adapter.getView(0, null, new LinearLayout(activity));
        ImageView icon = row.findViewById(R.id.vsong_img);
        // Polls at most 100 times with 20 ms sleeps, about 2 s, and idles the main looper each
        // time so posted image callbacks run. It stops early once the cover colour appears.
        for (int i = 0; i < 100 && centreColour(icon) != COVER; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return centreColour(icon);
    }

    @Test
    public void trackRowShowsItsCover() throws Exception {
        assertEquals(COVER, rowCoverColour("/cover.png"));
    }

    @Test
    public void missingCoverLeavesThePlaceholder() throws Exception {
        // With the 404 the row keeps its placeholder image, whose centre is expected to be this
        // colour.
        assertEquals(0xFF4D4D4F, rowCoverColour("/none.png"));
    }
}
