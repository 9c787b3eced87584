/*
 * Robolectric test of PlayingQueueAdapter rows for two songs while the current device's play
 * status holds the second one. It checks the title, the artist-album line, the duration text, and
 * which row shows the playing marker and the highlight colour. The playing track is set on
 * WAApplication.instance.currentDevice, which is global app state.
 */
package com.galsaza.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rows of the now-playing queue: track, artist and album, length, and the one playing. */
@RunWith(RobolectricTestRunner.class)
public class PlayingQueueAdapterTest {

    /**
     * Builds an AlbumInfo with only the fields the rows show; durationMs is in milliseconds.
     */
    static AlbumInfo song(String title, String artist, String album, long durationMs) {
        AlbumInfo s = new AlbumInfo();
        s.title = title;
        s.artist = artist;
        s.album = album;
        s.duration = durationMs;
        return s;
    }

    @Test
    public void rowsShowTrackLengthAndWhichOnePlays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
        // 185000 ms is 185 s, which is expected to show as 00:03:05.
        songs.add(song("Blue", "Ann", "Sky", 185000));
        // A 1 ms duration is expected to show an empty duration text.
        songs.add(song("Red", "Bob", "Fire", 1));
        DeviceInfo speaker = new DeviceInfo();
        // A separate AlbumInfo with the same fields as the second song, so the test shows the
        // playing row is matched without being the same object.
        speaker.playStatus.setAlbumInfo(song("Red", "Bob", "Fire", 1));
        WAApplication.instance.currentDevice = speaker;

        PlayingQueueAdapter adapter = new PlayingQueueAdapter(activity);
        adapter.setSongs(songs);
        FrameLayout parent = new FrameLayout(activity);
        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);

        assertEquals("Blue", ((TextView) first.findViewById(R.id.vsong_name)).getText().toString());
        // The artist and album are expected joined by a hyphen.
        assertEquals("Ann-Sky", ((TextView) first.findViewById(R.id.vsinger_name)).getText().toString());
        assertEquals("00:03:05", ((TextView) first.findViewById(R.id.vduration)).getText().toString());
        assertEquals("", ((TextView) second.findViewById(R.id.vduration)).getText().toString());
        // vbeat is hidden on the first row and shown on the second, the playing one.
        assertEquals(View.GONE, first.findViewById(R.id.vbeat).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.vbeat).getVisibility());
        // the playing title is highlighted, the others keep the idle colour
        assertEquals(app.core.ThemeColors.selectedText, ((TextView) first.findViewById(R.id.vsong_name)).getCurrentTextColor());
        // Here selectedText is the idle colour and activeAccent the highlight.
        assertEquals(app.core.ThemeColors.activeAccent, ((TextView) second.findViewById(R.id.vsong_name)).getCurrentTextColor());
    }
}
