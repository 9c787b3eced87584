/*
 * Shows the current device's play queue in a list. Each setUserVisibleHint call, also forced from
 * onResume, picks one path. For a SPOTIFY source, a posted runnable builds a header with the
 * playlist title and an empty adapter. For a source canShowQueue rejects, the list is emptied and
 * the hint shown. Otherwise loadPlayQueue fetches the queue through PlaybackService and fills a
 * fresh PlayingQueueAdapter on pageHandler. Observer updates run on a new background thread that
 * waits while the volume bar is shown, then reloads or refreshes. Tapping a row plays that track
 * and shows the menu.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.PlayingQueueAdapter;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayQueue;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.PlaybackService;

import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.List;
import java.util.Observable;

public class PlayQueueFragment extends PresetPageFragment {

    View headerView;
    Button backButton;
    Button moreButton;
    ListView queueListView;
    TextView hintText;
    TextView titleText;
    TextView headerTextView = null;

    /**
     * Replaced whenever createQueueAdapter runs. The Spotify path nulls it first, so it can
     * briefly be null.
     */
    PlayingQueueAdapter queueAdapter = null;

    /**
     * Empty until onCreate() fills it. initPageViews appends a newline after each line.
     */
    String[] hintLines = new String[0];

    private Resources resources = null;
    /**
     * True for 2 seconds after a load starts. Visibility calls in that window skip loading: a call
     * at 0 s loads, one at 1 s is skipped, and one after 2 s loads again.
     */
    private boolean refreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString needs the fragment attached to a context, so the hint is filled here and not
        // in the field initializer.
        hintLines = new String[]{getString(R.string.my_music_current_none)};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_menu_content_placeholder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initial state: hint shown, list hidden. This uses views that initPageViews assigns.
        hintText.setVisibility(View.VISIBLE);
        queueListView.setVisibility(View.INVISIBLE);
        setProgressVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forcing the hint to true makes every resume go through the queue selection in
        // setUserVisibleHint.
        setUserVisibleHint(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // For a SPOTIFY source, the list is built by the runnable posted in showSpotifyQueue, and
        // the normal queue load is skipped.
        if (showSpotifyQueue()) return;

        // With no current device, or a source that canShowQueue rejects, the list is
        // cleared and the hint is shown after a 10 ms delay.
        if (!canShowQueue()) {
            pageHandler.postDelayed(new Runnable() {
                public void run() {
                    hintText.setVisibility(View.VISIBLE);
                    setEmptyLayoutShown(true);
                    setProgressVisible(true);
                    if (queueAdapter != null) {
                        // Passing null empties the adapter's song list before the redraw.
                        queueAdapter.setSongs(null);
                        queueAdapter.notifyDataSetChanged();
                    }
                }
            }, 10L);
            return;
        }

        if (refreshing) return;
        refreshing = true;
        loadPlayQueue();
        pageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
            }
        }, 2000L);
    }

    /**
     * The return value is computed synchronously: true only if a current device exists and its
     * upper-cased source is SPOTIFY. The posted runnable is queued whenever a device exists, and
     * it re-reads currentDevice when it runs. For any other source it only shows progress and
     * returns.
     */
    private boolean showSpotifyQueue() {
        boolean isSpotify = false;
        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info != null) {
            pageHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(true);
                    DeviceInfo info = WAApplication.instance.currentDevice;
                    if (info == null) return;
                    if (info.playStatus == null) return;
                    String source = info.playStatus.getSource().toUpperCase();
                    if (!source.equals("SPOTIFY")) return;

                    hintText.setVisibility(View.GONE);
                    queueListView.setVisibility(View.VISIBLE);

                    // Drops the previous header and adapter, so repeated visits do not stack
                    // headers.
                    if (queueListView.getHeaderViewsCount() > 0) {
                        queueListView.removeHeaderView(headerTextView);
                        queueListView.setAdapter(null);
                    }
                    if (getActivity() == null) return;
                    headerTextView = new TextView(getActivity());
                    headerTextView.setText(info.playStatus.playlist.title);
                    headerTextView.setPadding(15, 15, 15, 15);
                    headerTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    if (AppFlags.accentHeader) {
                        headerTextView.setTextColor(ThemeColors.activeAccent);
                    } else {
                        headerTextView.setTextColor(ThemeColors.accentPrimary);
                    }
                    headerTextView.setBackgroundResource(R.drawable.select_libg);
                    headerTextView.setSingleLine();
                    headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.ts_bigger));
                    Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.icon_current_playqueue_spotify);
                    // setCompoundDrawables uses the drawable's bounds as given, so they are set to
                    // its minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    headerTextView.setCompoundDrawables(drawable, null, null, null);

                    queueAdapter = null;

                    queueListView.addHeaderView(headerTextView);

                    // The new adapter gets no songs on this path; only the header carries the
                    // playlist title.
                    queueListView.setAdapter(createQueueAdapter());
                }
            });
            if (info.playStatus.getSource().toUpperCase().equals("SPOTIFY"))
                isSpotify = true;
        }
        return isSpotify;
    }

    /**
     * Returns true for SONGLIST-LOCAL and SONGLIST-NETWORK, matched case-sensitively, for SPOTIFY
     * in any case, and for any source isQPlayOrQingting accepts. With no device it returns false.
     * For example, "songlist-local" fails the exact match and is not SPOTIFY, so only
     * isQPlayOrQingting can make it true.
     */
    private boolean canShowQueue() {
        boolean isQueueSource = false;
        boolean canAddToPlaylist = true;

        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info != null) {
            String source = info.playStatus.getSource();

            if (source.equals("SONGLIST-LOCAL") || source.equals("SONGLIST-NETWORK"))
                isQueueSource = true;

            String s = info.playStatus.getSource().toUpperCase();
            if (s.equals("SPOTIFY"))
                isQueueSource = true;

            if (!org.teleal.cling.support.c.a.f.SourceTypes.isQPlayOrQingting(source)) {
                canAddToPlaylist = isQueueSource;
            }
        } else {
            canAddToPlaylist = false;
        }

        return canAddToPlaylist;
    }

    private void loadPlayQueue() {
        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info == null) return;

        // A SPOTIFY queue is built by showSpotifyQueue, so no fetch is made here.
        if (info.playStatus.getSource().toUpperCase().equals("SPOTIFY")) return;

        // The response callback below polls every 100 ms while the volume bar is shown, blocking
        // whichever thread delivers the response.
        PlaybackService.fetchPlayQueue(false, new DeviceChannel.PlaybackListener() {
            @Override
            public void onResponse(final org.teleal.cling.support.c.a.b.b.SpeakerQueue response) {
                // wait until the volume bar is hidden
                while (BottomPlayFragment.isVolumeBarShown) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                final List<AlbumInfo> items = response.tracks;
                // A null or empty track list goes through onError, so the hint is shown instead of
                // an empty list.
                if (items == null || items.size() <= 0) {
                    onError(null);
                    return;
                }

                if (pageHandler == null) return;
                pageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removes a Spotify header left from an earlier visit.
                        if (queueListView.getHeaderViewsCount() > 0) {
                            queueListView.removeHeaderView(headerTextView);
                        }
                        queueListView.setAdapter(createQueueAdapter());
                        queueAdapter.setSongs(items);
                        // playingIndex is a string. A non-numeric value falls back to row 0, and
                        // null leaves the adapter's current index unchanged.
                        if (response.playingIndex != null) {
                            try {
                                queueAdapter.setCurrentIndex(Integer.parseInt(response.playingIndex));
                            } catch (Exception e) {
                                queueAdapter.setCurrentIndex(0);
                            }
                        }

                        queueAdapter.notifyDataSetChanged();
                        setProgressVisible(true);
                        hintText.setVisibility(View.INVISIBLE);
                        queueListView.setVisibility(View.VISIBLE);

                        if (WAApplication.instance.currentDevice != null) {
                            // Scrolls so the playing track sits two rows below the top. Index 5
                            // selects row 3; any index below 2, including a negative one, selects
                            // row 0.
                            int index = queueAdapter.indexOfSong(WAApplication.instance.currentDevice.playStatus.getCurrentTrack().playGuid);
                            if (index >= 2)
                                queueListView.setSelection(index - 2);
                            else
                                queueListView.setSelection(0);
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable tr) {
                if (pageHandler == null) return;
                pageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error path restores the hidden-list, visible-hint state.
                        setEmptyLayoutShown(true);
                        setProgressVisible(true);
                        hintText.setVisibility(View.VISIBLE);
                        queueListView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        headerView = pageContentView.findViewById(R.id.vheader);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        hintText = (TextView) pageContentView.findViewById(R.id.vhint);
        titleText = (TextView) pageContentView.findViewById(R.id.vtitle);
        queueListView = (ListView) pageContentView.findViewById(R.id.vlist);

        moreButton.setVisibility(View.INVISIBLE);
        initPageView(pageContentView);

        // Each hint line gets its own trailing newline. With the single line set in onCreate, the
        // text is that line plus "\n".
        String str = "";
        for (int i = 0; i < hintLines.length; i++) {
            str += (hintLines[i] + "\n");
        }
        hintText.setText(str);
        // Hidden here; onActivityCreated and the empty or error paths make it visible.
        hintText.setVisibility(View.GONE);
        titleText.setText(resources.getString(R.string.title_playing).toUpperCase());
    }

    @Override
    public void bindPageListeners() {
        bindClickListener(backButton);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        // Under the custom theme, the header and page take theme colours and the hint is gray.
        // Otherwise only the hint colour changes.
        if (AppFlags.customTheme) {
            pageContentView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackground);
            hintText.setTextColor(resources.getColor(R.color.gray));
            pageContentView.setBackgroundColor(ThemeColors.contentBackground);
        } else {
            hintText.setTextColor(ThemeColors.pressedText);
        }
    }

    /**
     * Also stores the adapter in queueAdapter, so onTrackSelected and refreshQueueAdapter always
     * act on the latest one.
     */
    private PlayingQueueAdapter createQueueAdapter() {
        queueAdapter = new PlayingQueueAdapter(getActivity());
        queueAdapter.setOnItemClickListener(new PlayingQueueAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> items) {
                onTrackSelected(position);
            }
        });
        return queueAdapter;
    }

    private void onTrackSelected(int position) {
        // The tapped position indexes the adapter's song list, and that song's sourceType is
        // passed along with the position.
        PlaybackService.playTrack(queueAdapter.getSongs().get(position).sourceType, position);
        ((MusicContentPagersActivity) getActivity()).setMenuShown(true);
    }

    @Override
    public void update(final Observable observable, final Object data) {
        super.update(observable, data);
        // One new thread per notification. It waits out the volume bar, then dispatches on the
        // payload type. Any UI work it triggers is posted to pageHandler.
        new Thread() {
            @Override
            public void run() {
                // wait until the volume bar is hidden
                while (BottomPlayFragment.isVolumeBarShown) {
                    try {
                        sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (data instanceof FragmentEvent) {
                    FragmentEvent event = (FragmentEvent) data;
                    FragmentEventType eventType = event.getType();
                    if (eventType == FragmentEventType.TYPE_PLAYQUEUE_CHANGED) {
                        // The payload of a TYPE_PLAYQUEUE_CHANGED event is expected to be a
                        // PlayQueue.
                        onPlayStateChanged((PlayQueue) event.getPayload());
                    } else if (eventType == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                        refreshQueueAdapter();
                    }
                } else if (data instanceof PlayQueue) {
                    onPlayStateChanged((PlayQueue) data);
                } else if (data instanceof SettingEvents.PlayerEvent) {
                    onDataRefresh();
                }
            }
        }.start();
    }

    private void onPlayStateChanged(PlayQueue playQueue) {
        DeviceInfo info = WAApplication.instance.currentDevice;
        if (info == null) return;

        String udn = info.uuid;

        String udnOfPlayQueue = playQueue.getUdn();
        // Changes reported for a device other than the current one are ignored.
        if (!udnOfPlayQueue.equals(udn)) return;

        PlayQueue.PlayQueueChange change = playQueue.getChange();
        // Only a current-index or playlist-name change reloads the queue. This reload bypasses the
        // refreshing throttle.
        if (change == PlayQueue.PlayQueueChange.CurrentIndex || change == PlayQueue.PlayQueueChange.CurretPlayListName) {
            loadPlayQueue();
        }
    }

    private void refreshQueueAdapter() {
        if (pageHandler == null) return;
        pageHandler.post(new Runnable() {
            @Override
            public void run() {
                // Redraws the existing rows on pageHandler; no new data is fetched.
                if (queueAdapter != null) queueAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDataRefresh() {

    }

}
