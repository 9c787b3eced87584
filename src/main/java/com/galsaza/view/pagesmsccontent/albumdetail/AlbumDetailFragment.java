/*
 * Shows one Qingting album's programs as a paged list under a banner header, with play and preset
 * buttons. onCreateView reuses or inflates the root view and then sets up views, listeners and
 * button visibility. onActivityCreated attaches the adapter, loads the blurred banner, and either
 * re-shows items kept from an earlier view or asks AlbumApi for a page. Each page comes back
 * through loadCallback, is appended to the shared items list, and reaches the adapter through
 * setDataList on the handler. Playback turns the adapter's items into AlbumInfo entries with a
 * PlaylistHeader and sends them to PlaybackService, or to the alarm picker in alarm mode.
 */
package com.galsaza.view.pagesmsccontent.albumdetail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.PullToRefreshLayout.OnRefreshListener;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qingting.AlbumAdapter;
import com.galsaza.api.qingting.AlbumApi;
import com.galsaza.api.qingting.AlbumApi.AlbumLoadListener;
import com.galsaza.api.qingting.UrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.MusicGroup;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.AlbumItem;
import com.galsaza.model.qingting.QingtingItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.albumdetail2.QingtingSearchFragment;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;

import app.core.AppConfig;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Besides being a fragment, it observes FragmentEvent notifications; the items, paging counters
 * and flags below live on the fragment instance, so they outlast a recreated view.
 */
public class AlbumDetailFragment extends QingtingBaseFragment implements Observer {
    public View headerView = null;
    public TextView titleView = null;
    public Button backButton = null;
    public Button moreButton = null;

    public ImageView headerImage = null;
    public ImageView playButton = null, presetButton = null;
    /**
     * Bound to the looper of the thread that builds the fragment; adapter updates, play icon
     * refreshes and progress dismissal are all posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Fallback that hides the progress dialog when no load callback has done so within 15 seconds
     * of a request starting.
     */
    private final Runnable dismissProgressTask = new Runnable() {
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };
    /**
     * Must be set through setAlbum before the view is created, since initPageViews, createAdapter
     * and onActivityCreated read its title, thumbs and id.
     */
    private AlbumItem album = null;
    /**
     * One-based page sent to AlbumApi; only onLoadMore advances it.
     */
    private int pageNumber = 1;
    /**
     * Set while a request is in flight so loadNextPage cannot start a second one; both callbacks
     * clear it.
     */
    private boolean loading = false;
    /**
     * True after a non-empty page, false after an empty page or an error; onLoadMore moves to the
     * next page only while it is true.
     */
    private boolean hasMore = false;
    private final int pageSize = 50;
    /**
     * serverOffset is the offset last reported by AlbumApi and loadedCount is the running total of
     * items received; loadNextPage treats the album as exhausted when the two are equal and
     * non-zero.
     */
    private int serverOffset = 0;
    private int loadedCount = 0;
    @SuppressWarnings("unused")
    private Resources resources = null;
    /**
     * Accumulated pages: the first non-empty page's list object becomes this field, and later
     * pages are appended to it.
     */
    private List<AlbumItem> items = null;

    public void setAlbum(AlbumItem item) {
        album = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a kept rootView is detached from its old container
        // before being returned; otherwise adding it again would throw.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_qingting_basechoice_albuminfo_detail, null);
        else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // initPageViews must run first, because the other two setup steps use the buttons it looks
        // up.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears a flag that may still be set from an earlier view, so the first loadNextPage
        // below is not skipped.
        loading = false;
        // The header was already added in initPageViews, before this adapter is set. Because of
        // that, the ListView wraps the adapter in a HeaderViewListAdapter, which getAlbumAdapter
        // unwraps.
        listView.setAdapter(createAdapter());
        // The banner is requested at full screen width and at the header height dimension.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size)
                .build();
        // The large thumbnail is shown blurred on success; on failure the header gets the default
        // banner.
        GlideMgtUtil.loadBitmap(getActivity(), album.thumbs.get("large_thumb"), config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BlurBannerHelper.setBlurredImage(headerImage, bitmap);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.global_banner);
            }
        });
        // When items survive from an earlier view, they are shown again without a new request.
        if (items != null)
            setDataList(items);
        else
            loadNextPage();
    }

    private void loadNextPage() {
        // Repeated pull-ups while a request is pending end here, so only one request runs at a
        // time.
        if (loading)
            return;

        clearLoadState();
        loading = true;
        WAApplication.instance.showProgressDialog(getActivity(), true,
                WAApplication
                        .instance
                        .getResources()
                        .getString(R.string.pleasewait));

        // Removing first keeps at most one pending fallback dismissal.
        handler.removeCallbacks(dismissProgressTask);
        handler.postDelayed(dismissProgressTask, 15000);

        setEmptyLayoutShown(false);

        // Exhausted album: every pending task on the handler is cancelled, including the 15-second
        // fallback and any queued list updates, then a no-more-results toast is posted and the
        // loading flag is released.
        if (serverOffset == loadedCount && serverOffset != 0) {
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                finishLoadMore();
                return;
            }

            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    WAApplication.instance
                            .showToast(getActivity(), true, getActivity().getString(R.string.msg_ttpod_search_no_more_results));
                    loading = false;
                    finishLoadMore();
                }
            });
            return;
        }

        // Requests the current page with the session token; the result arrives in loadCallback.
        AlbumApi.loadAlbumPrograms(com.galsaza.api.qingting.AppConfig.getInstance().getSession().token, album.id, pageNumber, pageSize, loadCallback);
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        // 获取按钮信息
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView.setText(album.title.toUpperCase());
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        // The header is inflated once and sized to two fifths of the screen width, for example 432
        // px high on a 1080 px wide screen.
        if (headerView == null) {
            headerView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_favorite_head_layout, null);
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
        }
        headerImage = (ImageView) headerView.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView) headerView.findViewById(R.id.vplay);
        presetButton = (ImageView) headerView.findViewById(R.id.vpreset);

        initContentView(rootView);
        // Adding the header only when the list has none prevents a second copy when a kept
        // rootView is set up again.
        if (listView.getHeaderViewsCount() == 0)
            listView.addHeaderView(headerView);
        setEmptyTextRes(rootView, R.string.my_music_no_songs_label);
    }

    /**
     * Builds a preset from every adapter item that is non-null and converts to AlbumInfo, and
     * passes it to addPreset with an album URL built from the current page number and page size.
     */
    private void shareAlbum() {
        AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
        if (albumAdapter == null)
            return;

        int icount = albumAdapter.getItems() == null ? 0 : albumAdapter.getItems().size();
        List<AlbumInfo> infoList = new ArrayList<AlbumInfo>();
        for (int i = 0; i < icount; i++) {
            AlbumItem item = albumAdapter.getItems().get(i);
            if (item == null)
                continue;

            AlbumInfo ifo = QingtingItem.toAlbumInfo((QingtingItem) item);
            if (ifo == null)
                continue;

            infoList.add(ifo);
        }

        ShareInfo shareInfo = new ShareInfo();
        String url = UrlBuilder.buildAlbumUrl(com.galsaza.api.qingting.AppConfig.getInstance().getSession().token, album.id,
                pageNumber, pageSize);
        shareInfo.activity = getActivity();
        shareInfo.anchorView = rootView;
        shareInfo.albumId = 0;
        shareInfo.url = url;
        shareInfo.title = album.title;
        shareInfo.playIndex = 0;
        shareInfo.sourceId = 0;
        shareInfo.presetDetail = album.thumbs.get("large_thumb");
        shareInfo.albumList = infoList;
        // The preset name is the album title followed by a constant suffix.
        shareInfo.name = album.title + "_#~qingting";
        shareInfo.source = "Qingtingfm";
        shareInfo.editable = false;
        addPreset(shareInfo);

    }

    @Override
    public void bindPageListeners() {
        // Opens the search fragment in the R.id.vfrag container and hides this one.
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                QingtingSearchFragment frag = new QingtingSearchFragment();

                FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);

                FragmentUtils.hideFragment(getActivity(), AlbumDetailFragment.this);
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FragmentUtils.goBack(getActivity());
            }
        });

        // In alarm mode the button picks the album from its first track; otherwise it pauses or
        // resumes the album, or starts it from the first track.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAlarmMode) {
                    playFromIndex(0);
                } else {
                    togglePlayback();
                }
            }
        });

        presetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAlbum();
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });

        // This second listener replaces the one set just above. Refresh only ends the gesture.
        // Load more moves to the next page only when the last page was non-empty and no request is
        // pending, so after an error, where hasMore is false, the same page is requested again.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                clearLoadState();
                pullToRefreshLayout.refreshCompleted();
                AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
                if (albumAdapter == null)
                    return;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (hasMore && !loading)
                    pageNumber++;
                loadNextPage();
            }
        });
    }

    private void clearLoadState() {
    }

    /**
     * The album counts as playing when any loaded track matches the device's current track on
     * title, album and artist. onLoaded and playFromIndex both set album and artist to the album
     * title, so tracks queued from here can match. With no current device or adapter, the result
     * is false.
     */
    private boolean isAlbumPlaying() {
        boolean ret = false;
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
            if (albumAdapter == null)
                return ret;

            List<AlbumItem> tracks = albumAdapter.getItems();
            if (tracks != null && tracks.size() > 0) {
                // 判断只要有一个是当前播放的都算是该页歌曲正在播放
                for (int i = 0; i < tracks.size(); i++) {
                    AlbumItem item = tracks.get(i);
                    if (playStatus.albumInfo.title.equals(item.title) &&
                            playStatus.albumInfo.album.equals(item.album) &&
                            playStatus.albumInfo.artist.equals(item.artist)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * When this album is playing, the status cycles STOPPED to play, PLAYING to pause and
     * PAUSED_PLAYBACK to play, and the cached status and button change at once without waiting for
     * the device. Any other status is left as it is. When the album is not playing, it is queued
     * from its first track.
     */
    private void togglePlayback() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null)
            return;

        PlayStatus playStatus = deviceInfo.playStatus;
        boolean pls = isAlbumPlaying();
        if (pls) {
            String status = playStatus.getStatus();
            if (status.equals("STOPPED")) {
                WAApplication.instance.getPlayer().play();
                status = "PLAYING";
            } else if (status.equals("PLAYING")) {
                WAApplication.instance.getPlayer().pause();
                status = "PAUSED_PLAYBACK";
            } else if (status.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getPlayer().play();
                status = "PLAYING";
            }

            playStatus.setStatus(status);
            updatePlayButton(status);
        } else {
            playFromIndex(0);
        }
    }

    /**
     * PLAYING shows the select_icon_mymusic_play drawable, while STOPPED and PAUSED_PLAYBACK show
     * select_icon_mymusic_pause; other statuses and alarm mode leave the button unchanged.
     */
    private void updatePlayButton(String status) {
        if (!isAlarmMode) {
            if (status.equals("STOPPED")) {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            } else if (status.equals("PLAYING")) {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
            } else if (status.equals("PAUSED_PLAYBACK")) {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            }
        }
    }

    @Override
    public void finishPageSetup() {
        // The preset button is shown only when presets are not hidden app-wide and the fragment is
        // not in alarm mode.
        if (!AppConfig.hidePreset && !isAlarmMode) {
            presetButton.setVisibility(View.VISIBLE);
        } else {
            presetButton.setVisibility(View.GONE);
        }
        resetPlayState();
    }

    private void resetPlayState() {
    }

    /**
     * The adapter shows the small thumbnail and album title; a row click goes to onItemClick, and
     * a row's more action plays the album from that row.
     */
    private AlbumAdapter<AlbumItem> createAdapter() {
        AlbumAdapter<AlbumItem> adapter = new AlbumAdapter<AlbumItem>(getActivity());
        adapter.setCoverUrl(album.thumbs.get("small_thumb"));
        adapter.setAlbumTitle(album.title);
        adapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener<AlbumItem>() {
            @Override
            public void onItemClick(int position, List<AlbumItem> items) {
                AlbumDetailFragment.this.onItemClick(position, items);
            }
        });
        adapter.setOnItemMoreListener(new AlbumAdapter.OnItemMoreListener<AlbumItem>() {
            @Override
            public void onItemMore(int position, List<AlbumItem> data) {
                playFromIndex(position);
            }
        });
        return adapter;
    }

    /**
     * Builds the play queue from the adapter items and maps the clicked adapter position to its
     * place among the items kept. For example, with items [A, null, C] and index 2, infoList holds
     * only A when i reaches 2, so playIndex is 1 and points at C. An index past the end leaves
     * playIndex at 0.
     */
    private void playFromIndex(int index) {
        AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
        if (albumAdapter == null)
            return;

        int icount = albumAdapter.getItems() == null ? 0 : albumAdapter.getItems().size();
        if (icount == 0)
            return;

        List<AlbumInfo> infoList = new ArrayList<AlbumInfo>();
        int playIndex = 0;
        for (int i = 0; i < icount; i++) {
            if (i == index)
                playIndex = infoList.size();
            AlbumItem item = albumAdapter.getItems().get(i);
            if (item == null)
                continue;

            // The large thumbnail is written into the item itself before it is converted.
            item.albumArtUrl = album.thumbs.get("large_thumb");
            AlbumInfo ifo = QingtingItem.toAlbumInfo((QingtingItem) item);
            if (ifo == null)
                continue;

            // Album, artist and creator are all set to the album title, which is what
            // isAlbumPlaying compares against later.
            ifo.album = album.title;
            ifo.artist = album.title;
            ifo.creator = album.title;
            infoList.add(ifo);
        }
        // The header's search URL carries the page number current at the moment of the click.
        String url = UrlBuilder.buildAlbumUrl(com.galsaza.api.qingting.AppConfig.getInstance().getSession().token, album.id,
                pageNumber, pageSize);
        PlaylistHeader item = new PlaylistHeader();
        item.listName = album.title;
        item.sourceName = "Qingtingfm";
        item.searchUrl = url;
        item.isRadio = false;
        item.srcParent = album.title;
        item.picUrl = album.thumbs.get("large_thumb");
        // In alarm mode the selection goes to the alarm picker; otherwise it replaces the playback
        // queue and shows the album.
        if (isAlarmMode) {
            startAlarmMusic(item, infoList, playIndex);
        } else {
            PlaybackService.playQueue(item, infoList, playIndex);
            showAlbum();
        }
    }

    /**
     * Puts the chosen track first through rotateList and hands the group to the host activity. The
     * host must be an AlarmMusicSelectActivity, or the cast throws. The label comes from the
     * unrotated list at the same index.
     */
    private void startAlarmMusic(PlaylistHeader item, List<AlbumInfo> list, int index) {
        List<AlbumInfo> items = rotateList(index, list);
        MusicGroup group = new MusicGroup(item, items);
        KeyValueItem keyValue = new KeyValueItem("Qingtingfm", group);
        keyValue.setLabel(list.get(index).title);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(keyValue);
    }

    /**
     * Returns a new list that starts at index and wraps around; for example, [a, b, c, d] with
     * index 2 gives [c, d, a, b], and index 0 gives a copy in the same order. A null origin or an
     * index at or past the size gives null, while a negative index makes subList throw.
     */
    public static List<AlbumInfo> rotateList(int index, List<AlbumInfo> origin) {
        List<AlbumInfo> items = null;
        do {
            if (origin == null || index >= origin.size())
                break;

            items = new ArrayList<AlbumInfo>();
            items.addAll(origin.subList(index, origin.size()));
            items.addAll(origin.subList(0, index));
        } while (false);

        return items;
    }

    /**
     * Once a header is added, the ListView reports a HeaderViewListAdapter, so the album adapter
     * is unwrapped from it; the result is null before listView exists.
     */
    public AlbumAdapter<AlbumItem> getAlbumAdapter() {
        AlbumAdapter<AlbumItem> albumAdapter = null;
        if (listView != null) {
            if (!(listView.getAdapter() instanceof HeaderViewListAdapter)) {
                albumAdapter = (AlbumAdapter<AlbumItem>) listView.getAdapter();
            } else {
                HeaderViewListAdapter ha = (HeaderViewListAdapter) listView.getAdapter();
                albumAdapter = (AlbumAdapter<AlbumItem>) ha.getWrappedAdapter();
            }
        }

        return albumAdapter;
    }

    /**
     * Posts the adapter update to the handler's thread; the play icon refresh that follows posts a
     * further task of its own.
     */
    public void setDataList(final List<AlbumItem> list) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
                    if (albumAdapter == null)
                        return;

                    albumAdapter.setItems(list);
                    albumAdapter.notifyDataSetChanged();
                    refreshPlayIcon();
                }
            });
        }
    }

    /**
     * The do/while(false) lets each break skip to the end. With tracks and a current device, the
     * button shows the device status when this album is playing and the stopped look otherwise. A
     * missing device also skips the list redraw.
     */
    public void refreshPlayIcon() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    do{
                        AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
                        if (albumAdapter == null)
                            break;

                        List<AlbumItem> tracks = albumAdapter.getItems();
                        if (tracks != null && tracks.size() > 0) {
                            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                            if (deviceInfo == null)
                                break;

                            PlayStatus playStatus = deviceInfo.playStatus;
                            boolean pls = isAlbumPlaying();
                            if (pls) {
                                updatePlayButton(playStatus.getStatus());
                            } else {
                                updatePlayButton("STOPPED");
                            }
                        }

                        albumAdapter.notifyDataSetChanged();
                    }while (false);
                }
            });
        }
    }

    public void onItemClick(int position, List<AlbumItem> data) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * State is updated directly in the callback, while merging the page into items and updating
     * the adapter is posted to the handler.
     */
    AlbumApi.AlbumLoadListener<AlbumItem> loadCallback = new AlbumLoadListener<AlbumItem>() {
        @Override
        public void onLoaded(final int offset, final List<AlbumItem> list) {
            loading = false;
            finishLoadMore();

            serverOffset = offset;
            // A null page adds nothing to the running total.
            loadedCount += list == null ? 0 : list.size();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            AlbumAdapter<AlbumItem> albumAdapter = getAlbumAdapter();
            // Without an adapter, the page is dropped before it is merged into items.
            if (albumAdapter == null)
                return;

            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        // A null or empty page ends paging. If nothing has loaded yet, it also
                        // shows the empty view and disables the play and preset buttons.
                        if (list == null || list.size() <= 0) {
                            hasMore = false;
                            if (items != null && items.size() > 0)
                                return;
                            setEmptyLayoutShown(true);
                            playButton.setEnabled(false);
                            presetButton.setEnabled(false);
                            return;
                        }

                        // Each item is given the album's large art and has its album, creator and
                        // artist set to the album title, so the playing-track check can match
                        // them.
                        hasMore = true;
                        int icount = list.size();
                        for (int i = 0; i < icount; i++) {
                            AlbumItem item = list.get(i);
                            if (item == null)
                                continue;

                            item.albumArtUrl = album.thumbs.get("large_thumb");
                            item.album = album.title;
                            item.creator = album.title;
                            item.artist = album.title;
                        }

                        // The first page's list becomes items itself; later pages are appended,
                        // and the whole list is pushed to the adapter again.
                        if (items == null)
                            items = list;
                        else
                            items.addAll(list);
                        setDataList(items);
                    }
                });
            }
        }

        @Override
        public void onError(Throwable error) {
            loading = false;
            hasMore = false;
            finishLoadMore();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            String errMessage = WAApplication.instance.getString(R.string.iheart_radio_loadfail);
            WAApplication.instance.showToast(getActivity(), true, errMessage);

            if (items == null || items.size() <= 0) {
                playButton.setEnabled(false);
                presetButton.setEnabled(false);
                setEmptyLayoutShown(true);
            }

            setDataList(items);
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FragmentEvent) {
            FragmentEvent e = (FragmentEvent) data;
            if (e.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayIcon();
                    }
                });
            }
        }
    }
}
