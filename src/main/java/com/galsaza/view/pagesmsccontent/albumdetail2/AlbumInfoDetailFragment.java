/*
 * Shows a Qingting album's tracks in a list under a blurred cover header, loads them page by page,
 * and controls playback of the album on the current device. The album must be set through setAlbum
 * before the view is built. setHeaderItem can also ask for one track to be put first and played
 * once the first page arrives. onCreateView builds or reuses the layout, and onActivityCreated
 * attaches a fresh adapter, then either starts loading or refills it from dataList. loadCallback
 * merges each page into dataList and pushes it to the adapter through the handler, and play state
 * is matched against items by title, creator and artist.
 */
package com.galsaza.view.pagesmsccontent.albumdetail2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qingting.AlbumAdapter;
import com.galsaza.api.qingting.AlbumApi;
import com.galsaza.api.qingting.AppConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.AlbumItem;
import com.galsaza.model.qingting.QingtingItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.albumdetail.QingtingBaseFragment;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AlbumInfoDetailFragment extends QingtingBaseFragment implements Observer {

    public View headerView = null;

    public TextView titleView = null;
    public Button backButton = null;
    public Button moreButton = null;
    public ImageView headerBgImage = null;
    public ImageView playButton = null, presetButton = null;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment. All list and view updates in this class go through it.
     */
    public Handler handler = new Handler();
    /**
     * Must be a QingtingProgramResult at runtime, because most uses cast it to that type to read
     * albumName or albumId. It must be set before onCreateView, since initPageViews reads the
     * album name.
     */
    private com.galsaza.model.qingting.search.AlbumItem album = null;
    /**
     * Track that setHeaderItem asks to be put at the top of the list and played. It is used only
     * while pendingHeader is true.
     */
    private AlbumItem headerItem = null;
    /**
     * Cleared by the first non-empty page, so the header insert and the automatic playFrom(0)
     * happen at most once.
     */
    private boolean pendingHeader = false;
    /**
     * One-based page number sent to AlbumApi.loadTracks. It only moves forward in onLoadMore.
     */
    private int pageIndex = 1;
    /**
     * Set while a request is in flight. loadMore returns at once while it is true, so a pull and a
     * programmatic call cannot send two requests.
     */
    private boolean loading = false;
    private boolean hasMore = false;
    private final int pageSize = 50;
    /**
     * Offset reported by the last callback. Together with totalLoaded it tells loadMore when to
     * stop asking for pages.
     */
    private int loadedOffset = 0;
    /**
     * Running count of items received across all callbacks. Example: pages of 50 and then 0 items
     * at offsets 0 and 50 leave loadedOffset 50 and totalLoaded 50, which loadMore treats as the
     * end.
     */
    private int totalLoaded = 0;

    private Resources resources = null;
    /**
     * The same list object as the first non-empty page, grown in place by later pages. It is kept
     * across view recreation, so returning to the fragment does not reload.
     */
    private List<AlbumItem> dataList = null;

    public void setAlbum(com.galsaza.model.qingting.search.AlbumItem aItem) {
        album = aItem;
    }

    /**
     * Call after setAlbum: when an album is present, the item's album, creator and artist are all
     * overwritten with the album name. This matches how loaded tracks are tagged, so
     * isHeaderAbsent compares like with like.
     */
    public void setHeaderItem(boolean pending, AlbumItem aItem) {
        pendingHeader = pending;
        headerItem = aItem;
        if (album != null) {
            headerItem.album = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
            headerItem.creator = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
            headerItem.artist = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
        }
    }

    public AlbumInfoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept on the fragment and reused when the view is rebuilt. A View
        // can have only one parent, so it is detached from its old container before being returned
        // again.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_qingting_basechoice_albuminfo_detail, null);
        } else {
            if (pageContentView.getParent() != null) {
                ViewGroup v = (ViewGroup) pageContentView.getParent();
                v.removeView(pageContentView);
            }
        }
        // Order matters: initPageViews looks up the views and sets up the list, finishPageSetup
        // attaches listeners to those views, and bindPageListeners uses presetButton.
        initPageViews();
        finishPageSetup();
        bindPageListeners();

        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loading = false;
        // The header view was added in initPageViews, so getAdapter() returns a
        // HeaderViewListAdapter wrapping this adapter. getAlbumAdapter unwraps it.
        listView.setAdapter(createAdapter());
        // Requests the cover at screen width by header height. The resulting bitmap is blurred
        // into the header background, or the default banner is shown on error.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize
                (WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size)
                .build();
        GlideMgtUtil.loadBitmap(getContext(), album.albumArtUri, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BlurBannerHelper.setBlurredImage(headerBgImage, bitmap);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerBgImage, getActivity(), R.drawable.global_banner);
            }
        });

        // A null dataList means nothing has loaded yet, so the first page is requested. Otherwise
        // the already loaded tracks go into the new adapter without a network call.
        if (dataList == null) {
            loadMore();
        } else {
            updateAdapter(dataList);
        }
    }

    private void loadMore() {
        if (loading) return;
        onRefreshStart();
        loading = true;
        WAApplication.instance.showProgressDialog(getActivity(), true, WAApplication.instance.getResources().getString(R.string.pleasewait));
        // Hide the progress dialog after 15 seconds at the latest
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);
        setEmptyLayoutShown(false);
        // The end of the album is reached when the last callback's offset equals the number of
        // items counted so far and is not zero. The request is skipped, the user is told there are
        // no more results, and loading is released.
        if (loadedOffset == totalLoaded && loadedOffset != 0) {
            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            } else {
                // Clearing every pending message also drops the 15-second dialog timeout posted
                // just above, since the dialog is closed right away here.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, getActivity().getString(R.string.msg_ttpod_search_no_more_results));
                        loading = false;
                        finishLoadMore();
                    }
                });
            }
        } else {
            // Requests page pageIndex of this album, 50 tracks per page, from the device's
            // address. The result arrives in loadCallback.
            AlbumApi.loadTracks(AppConfig.getInstance().getDevice().ip,
                    ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumId,
                    pageIndex,
                    50,
                    loadCallback);
        }
    }

    /**
     * Returns false if any non-null item has the same title, creator and artist as headerItem.
     * Because loaded tracks and the header both carry the album name as creator and artist, this
     * effectively compares titles. The whole list is scanned, with no early exit.
     */
    private boolean isHeaderAbsent(List<AlbumItem> items) {
        boolean absent = true;
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            AlbumItem item = items.get(i);
            if (item == null) continue;
            if (item.title.equals(headerItem.title)
                    && item.creator.equals(headerItem.creator)
                    && item.artist.equals(headerItem.artist)) {
                absent = false;
            }
        }
        return absent;
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);

        // The header is inflated once per fragment instance and survives view recreation. It is
        // added to the list only when newly made, so a reused list never gets it twice.
        boolean headerCreated = headerView == null;
        if (headerCreated) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);
            // Header height is two fifths of the screen width, for example 432 px on a 1080 px
            // wide screen.
            headerView.setLayoutParams(
                    new AbsListView.LayoutParams(
                            WAApplication.instance.screenWidth,
                            WAApplication.instance.screenWidth * 2 / 5));
        }

        headerBgImage = (ImageView) headerView.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView) headerView.findViewById(R.id.vplay);
        presetButton = (ImageView) headerView.findViewById(R.id.vpreset);
        initContentView(pageContentView);

        if (headerCreated) {
            listView.addHeaderView(headerView);
        }


        titleView.setText(((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName.toUpperCase());

        setEmptyTextRes(pageContentView, R.string.my_music_no_songs_label);
    }

    /**
     * Builds a preset from every track currently in the adapter, converted with
     * QingtingItem.toAlbumInfo. Null items and failed conversions are skipped. The preset is named
     * after the album title with a Qingting suffix, and nothing happens when there is no adapter.
     */
    private void collectAlbum() {
        int total = 0;
        AlbumAdapter<AlbumItem> adp = getAlbumAdapter();
        if (adp != null) {
            total = adp.getItems() == null ? 0 : adp.getItems().size();
            List<AlbumInfo> aList = new ArrayList<AlbumInfo>();
            for (int i = 0; i < total; ++i) {
                QingtingItem item = (QingtingItem) adp.getItems().get(i);
                if (item == null) continue;
                AlbumInfo p = QingtingItem.toAlbumInfo(item);
                if (p != null) {
                    aList.add(p);
                }
            }
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.activity = getActivity();
            shareInfo.anchorView = pageContentView;
            shareInfo.position = 0;
            shareInfo.subtitle = "";
            shareInfo.title = album.title;
            shareInfo.index = 0;
            shareInfo.total = 0;
            shareInfo.presetDetail = album.albumArtUri;
            shareInfo.albumList = aList;
            shareInfo.name = album.title + "_#~qingting";
            shareInfo.source = "Qingtingfm";
            shareInfo.showPlayAll = false;
            addPreset(shareInfo);
        }
    }

    @Override
    public void finishPageSetup() {
        // The more button opens the search fragment in the vfrag container.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QingtingSearchFragment sFrag = new QingtingSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, sFrag, true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectAlbum();
            }
        });

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                AlbumInfoDetailFragment.this.onRefreshStart();
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The page index advances only when the previous page returned items, since
                // hasMore is set only on a non-empty page. After an empty or failed page, the same
                // page is requested again. While a request is in flight the index stays too.
                if (hasMore && !loading) {
                    pageIndex++;
                }
                loadMore();
            }
        });
    }

    private void onRefreshStart() {

    }

    /**
     * True when the current device's playing track has the same title, creator and artist as some
     * item in the adapter. playFrom sends creator and artist as the album name, so tracks started
     * from this page match. It returns false with no device, no adapter or no items.
     */
    private boolean isNowPlaying() {
        boolean bFlag = false;
        DeviceInfo curDevice = WAApplication.instance.currentDevice;
        if (curDevice == null) return false;
        PlayStatus ps = curDevice.playStatus;
        AlbumAdapter<AlbumItem> adp = getAlbumAdapter();
        if (adp == null) return false;

        List<AlbumItem> items = adp.getItems();

        if (items == null || items.size() <= 0) return false;
        for (int i = 0; i < items.size(); i++) {

            AlbumItem t = items.get(i);

            if (ps.albumInfo.title.equals(t.title) &&
                    ps.albumInfo.creator.equals(t.creator) &&
                    ps.albumInfo.artist.equals(t.artist)) {
                bFlag = true;
                break;
            }
        }
        return bFlag;
    }


    /**
     * If this album is already playing, the device's status moves STOPPED or PAUSED_PLAYBACK to
     * PLAYING and PLAYING to PAUSED_PLAYBACK. Any other status is written back unchanged. The new
     * status is stored at once so the icon does not wait for the device to report it. Otherwise
     * playback starts from the first track.
     */
    private void togglePlayback() {
        DeviceInfo curDevice = WAApplication.instance.currentDevice;
        if (curDevice == null) return;
        PlayStatus ps = curDevice.playStatus;
        if (isNowPlaying()) {
            String status = ps.getStatus();
            if (status.equals("STOPPED")) {
                WAApplication.instance.getPlayController().play();
                status = "PLAYING";
            } else if (status.equals("PLAYING")) {
                WAApplication.instance.getPlayController().pause();
                status = "PAUSED_PLAYBACK";
            } else if (status.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getPlayController().play();
                status = "PLAYING";
            }
            ps.setStatusImmediately(status);
            updatePlayButton(status);
        } else {
            playFrom(0);
        }
    }

    /**
     * Maps status to icon: PLAYING shows the play drawable, STOPPED and PAUSED_PLAYBACK show the
     * pause drawable. Any other status leaves the icon as it is.
     */
    private void updatePlayButton(String status) {
        if (status.equals("STOPPED")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (status.equals("PLAYING")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    @Override
    public void bindPageListeners() {
        // This flag comes from app.core.AppConfig, not the Qingting AppConfig imported above.
        if (app.core.AppConfig.hidePreset) {
            presetButton.setVisibility(View.GONE);
        } else {
            presetButton.setVisibility(View.VISIBLE);
        }
        refreshEmptyState();
    }

    private void refreshEmptyState() {

    }

    /**
     * A new adapter is made each time the activity is created. Row clicks go to onItemClicked, and
     * a row's more action starts playback from that row's position.
     */
    private AlbumAdapter<AlbumItem> createAdapter() {
        AlbumAdapter<AlbumItem> adp = new AlbumAdapter<AlbumItem>(getActivity());


        adp.setCoverUrl(album.albumArtUri);
        adp.setAlbumTitle(album.title);
        adp.setOnItemClickListener(new AlbumAdapter.OnItemClickListener<AlbumItem>() {
            @Override
            public void onItemClick(int index, List<AlbumItem> items) {
                onItemClicked(index, items);
            }
        });
        adp.setOnItemMoreListener(new AlbumAdapter.OnItemMoreListener<AlbumItem>() {
            @Override
            public void onItemMore(int nPosition, List<AlbumItem> items) {
                playFrom(nPosition);
            }
        });

        return adp;
    }

    /**
     * Builds the queue from dataList, not from the adapter, and position indexes that list. Each
     * track is given the album cover, and its album, creator and artist are set to the album name,
     * which is what isNowPlaying later compares against. Returns without playing when there is no
     * adapter or no data.
     */
    private void playFrom(int position) {
        AlbumAdapter<AlbumItem> adp = getAlbumAdapter();
        if (adp == null) return;
        int total = 0;
        if (dataList == null) {
            total = 0;
        } else {
            total = dataList.size();
        }

        if (total == 0) return;
        List<AlbumInfo> algList = new ArrayList<AlbumInfo>();
        for (int i = 0; i < total; ++i) {
            AlbumItem item = dataList.get(i);
            if (item == null) continue;
            item.albumArtUrl = album.albumArtUri;

            AlbumInfo p = QingtingItem.toAlbumInfo((QingtingItem) item);

            if (p != null) {
                p.album = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
                p.creator = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
                p.artist = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
                algList.add(p);
            }
        }
        if (algList != null) {

            // The playlist is labelled with the album title and the Qingtingfm source, and is
            // marked as not radio.
            org.teleal.cling.support.c.a.b.e.PlaylistHeader didl = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            didl.listName = album.title;
            didl.sourceName = "Qingtingfm";
            didl.searchUrl = "";
            didl.isRadio = false;


            PlaybackService.playList(didl, algList, position, new Object[0]);
            showAlbum();
        }
    }

    /**
     * After a header view is added, the list wraps its adapter in a HeaderViewListAdapter, so the
     * real AlbumAdapter is taken from inside it. It returns null before the list exists.
     */
    public AlbumAdapter<AlbumItem> getAlbumAdapter() {
        AlbumAdapter<AlbumItem> adp = null;

        if (listView != null) {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                adp = (AlbumAdapter<AlbumItem>) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            } else {
                adp = (AlbumAdapter<AlbumItem>) listView.getAdapter();
            }
        }

        return adp;
    }

    /**
     * Safe to call from any thread: the adapter change runs on the handler's thread. The play icon
     * is refreshed after the data changes.
     */
    public void updateAdapter(final List<AlbumItem> items) {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlbumAdapter<AlbumItem> adp = getAlbumAdapter();
                    if (adp != null) {
                        adp.setItems(items);
                        adp.notifyDataSetChanged();
                        refreshPlayIcon();
                    }
                }
            });
        }
    }

    /**
     * With items present, the icon shows the device's real status if this album is playing, or the
     * stopped icon if not. It returns early when there is no current device.
     */
    public void refreshPlayIcon() {
        AlbumAdapter<AlbumItem> adp = getAlbumAdapter();

        if (adp != null) {
            List<AlbumItem> items = adp.getItems();
            if (items != null && items.size() > 0) {
                DeviceInfo curDevice = WAApplication.instance.currentDevice;
                if (curDevice == null) return;
                PlayStatus ps = curDevice.playStatus;
                if (isNowPlaying()) {
                    updatePlayButton(ps.getStatus());
                } else {
                    updatePlayButton("STOPPED");
                }
            }
            adp.notifyDataSetChanged();
        }

    }

    public void onItemClicked(int index, List<AlbumItem> items) {

    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            FragmentEventType type = event.getType();
            if (type == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayIcon();
                    }
                });
            }
        }
    }

    private AlbumApi.AlbumLoadListener<AlbumItem> loadCallback = new AlbumApi.AlbumLoadListener<AlbumItem>() {
        @Override
        public void onItemsLoaded(int offset, final List<AlbumItem> items) {
            // Loading state and counters are updated on the callback's thread, before the adapter
            // check. A page that arrives while there is no adapter is counted but not shown.
            loading = false;
            finishLoadMore();
            loadedOffset = offset;
            totalLoaded += items == null ? 0 : items.size();

            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            final List<AlbumItem> finalItems = items;
            if (getAlbumAdapter() != null) {

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty page allows the next pull to advance pageIndex. Each
                            // track is tagged with the cover and with the album name as album,
                            // creator and artist before it is merged into dataList.
                            if (items != null && items.size() > 0) {
                                hasMore = true;
                                int total = finalItems.size();
                                for (int i = 0; i < total; ++i) {
                                    AlbumItem item = finalItems.get(i);
                                    item.albumArtUrl = album.albumArtUri;
                                    item.album = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
                                    item.creator = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
                                    item.artist = ((com.galsaza.model.qingting.search.QingtingProgramResult) album).albumName;
                                }
                                if (dataList == null) {
                                    dataList = items;
                                } else {
                                    dataList.addAll(finalItems);
                                }

                                // On the first non-empty page only, the requested header track is
                                // put at index 0 unless an equal track is already loaded. Then
                                // playback starts from index 0, which is that track when it was
                                // inserted.
                                if (pendingHeader) {
                                    pendingHeader = false;
                                    if (isHeaderAbsent(dataList)) {
                                        dataList.add(0, headerItem);
                                    }
                                    playFrom(0);
                                }

                                updateAdapter(dataList);
                            } else {
                                // An empty page after earlier pages leaves the list as it is. The
                                // empty layout and the disabled play and preset buttons appear
                                // only when nothing was ever loaded.
                                hasMore = false;
                                if (dataList != null && dataList.size() > 0) {
                                    return;
                                }
                                setEmptyLayoutShown(true);
                                presetButton.setEnabled(false);
                                playButton.setEnabled(false);

                            }
                        }
                    });
                }

            }
        }

        @Override
        public void onLoadFailed(Throwable error) {
            loading = false;
            hasMore = false;
            finishLoadMore();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            String err = WAApplication.instance.getString(R.string.iheart_radio_loadfail);
            WAApplication.instance.showToast(getActivity(), true, err);
            if (dataList == null || dataList.size() <= 0) {
                setEmptyLayoutShown(true);
                presetButton.setEnabled(false);
                playButton.setEnabled(false);

            }
            updateAdapter(dataList);
        }
    };


}
