/*
 * Shows the tracks of one album from the Qingting API as a list under a blurred cover banner, with
 * header buttons to play the album on the current device and to save it as a preset. setAlbumItem
 * must run before the view is created, because view setup, loading, sharing and playback all read
 * that album. onActivityCreated installs the adapter and either requests the first page or
 * re-shows tracks kept from an earlier view. loadNextPage asks AlbumApi for one page,
 * albumLoadListener appends results to the shared items list, and showItems pushes that list into
 * the adapter through the handler. Playback compares the device's play status with the listed
 * tracks to choose between toggling the current play state and starting a new playlist at the
 * first track.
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
import com.galsaza.api.qingting.UrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.QingtingItem;
import com.galsaza.model.qingting.TrackItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.BackNavigator;
import com.galsaza.view.pagesmsccontent.albumdetail.QingtingBaseFragment;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import app.core.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AlbumDetailFragment extends QingtingBaseFragment implements Observer
{
    /**
     * Header view placed above the track list; it holds the banner image and the play and preset
     * buttons, and is kept across view recreation so it is inflated only once.
     */
    public View rootView = null;
    public TextView titleView = null;
    public Button backButton = null;
    public Button moreButton = null;
    public ImageView headerImage = null;
    public ImageView playButton = null;
    public ImageView presetButton = null;
    public Handler handler = new Handler();

		/**
		 * Album whose tracks are shown; its id, title and cover URL are dereferenced without null
		 * checks during setup, loading, playback and sharing.
		 */
		private com.galsaza.model.qingting.search.AlbumItem albumItem = null;

		public void setAlbumItem(com.galsaza.model.qingting.search.AlbumItem _albumItem)
		{
			albumItem = _albumItem;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is reused when the fragment's view is rebuilt, so it must first be
        // detached from its old parent; adding a view that still has a parent throws
        // IllegalStateException.
        if(pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_qingting_basechoice_albuminfo_detail, null);
        } else {
            if(pageContentView.getParent() != null) {
                ViewGroup v = (ViewGroup)pageContentView.getParent();
                v.removeView(pageContentView);
            }
        }
        // Order matters: initPageViews finds the buttons and list that bindPageListeners wires up
        // and finishPageSetup reads, so neither may run before it.
        initPageViews();
        bindPageListeners();
        finishPageSetup();

    	return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isLoading = false;
        // The adapter is set after initPageViews has added the header, so the list wraps it in a
        // HeaderViewListAdapter, which getAdapter unwraps.
        listView.setAdapter(createAdapter());

        // The bitmap is requested at screen width by the header-height dimension; both the
        // placeholder and the error image use the same banner drawable.
        final ImageLoadConfig.OverrideSize maskSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, (int) getResources().getDimension(R.dimen.ttpod_header_height));
        final ImageLoadConfig radioIconConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(maskSize)
                .build();

        GlideMgtUtil.loadBitmap(getContext(), albumItem.coverUrl, radioIconConfig, new BitmapLoadingListener() {
            @Override
            public void onSuccess(final Bitmap resource) {
                // A successful load is shown blurred; on error the default banner is set instead.
                BlurBannerHelper.setBlurredImage(headerImage, resource);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.global_banner);
            }
        });

        // Tracks loaded before a view recreation are still held in items, so they are shown again
        // without a new request.
        if(items == null) {
            loadNextPage();
        } else {
            showItems(items);
        }
    }

    /**
     * Does nothing while a request is in flight, so repeated load-more gestures cannot start
     * overlapping requests for the same page.
     */
    private void loadNextPage() {
        if(!isLoading) {
           isLoading = true;
           WAApplication.instance.showProgressDialog(getActivity(), true, WAApplication.instance.getResources().getString(R.string.pleasewait));

           // hide the progress dialog after 15 seconds at the latest
           handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
           }, 15000);

           setEmptyLayoutShown(false);
           // everything has been loaded already
           if((totalCount == loadedCount) && (totalCount != 0)) {
                if(null == handler) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                } else {
                    // Clears every pending message on the handler, including the 15-second dialog
                    // timeout, before posting the immediate dismissal and the no-more-results
                    // toast.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, getActivity().getString(R.string.msg_ttpod_search_no_more_results));
                            isLoading = false;
                            finishLoadMore();
                        }
                    });
                }
           } else {
               // The result arrives in albumLoadListener, which clears isLoading and updates the
               // counters.
               AlbumApi.loadAlbumTracks(
                       com.galsaza.api.qingting.AppConfig.getInstance().getSession().token,
                       albumItem.id,
                       page,
                       pageSize, albumLoadListener);
           }
        }
    }

    @Override
    public void initPageViews()
    {
        resources = WAApplication.instance.getResources();

        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        // The title is shown in upper case, so a null album title fails here, before any loading
        // starts.
        titleView.setText(albumItem.title.toUpperCase());
        moreButton.setVisibility(View.VISIBLE);

        initPageView(pageContentView);

        if(rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);
            // Header height is two fifths of the screen width in integer math, e.g. 1080 * 2 / 5 =
            // 432 pixels.
            rootView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
        }

        headerImage = (ImageView) rootView.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView) rootView.findViewById(R.id.vplay);
        presetButton = (ImageView) rootView.findViewById(R.id.vpreset);
        initContentView(pageContentView);

        // The header is added only once, because initPageViews runs again each time the view is
        // recreated.
        if(listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(rootView);
        }

        setEmptyTextRes(pageContentView, R.string.my_music_no_songs_label);
    }

    /**
     * Builds a ShareInfo from the tracks currently in the adapter and passes it to addPreset; does
     * nothing if no adapter is installed yet.
     */
    private void shareAlbum()
    {
        AlbumAdapter<TrackItem> adapter = getAdapter();
        if(null != adapter)
        {
            int count = (adapter.getItems() == null) ? 0 : adapter.getItems().size();
            List<AlbumInfo> albums = new ArrayList<AlbumInfo>();

            for(int i=0; i<count; i++) {
                TrackItem item = adapter.getItems().get(i);
                if(item != null) {
                    // Each track is converted to AlbumInfo; null tracks and tracks whose
                    // conversion returns null are skipped.
                    AlbumInfo album = QingtingItem.toAlbumInfo((QingtingItem) item);
                    if(album != null) {
                        albums.add(album);
                    }
                }
            }

            ShareInfo shareInfo = new ShareInfo();
            // The URL encodes the current page, so it points at the last page requested rather
            // than the first.
            String albumsUrl = UrlBuilder.buildAlbumUrl(
                    com.galsaza.api.qingting.AppConfig.getInstance().getSession().token,
                    albumItem.id,
                    page,
                    pageSize);
            shareInfo.activity = getActivity();
            shareInfo.anchorView = pageContentView;
            shareInfo.id = 0;
            shareInfo.url = albumsUrl;
            shareInfo.title = albumItem.title;
            shareInfo.type = 0;
            shareInfo.subType = 0;
            shareInfo.presetDetail = albumItem.coverUrl;
            shareInfo.albumList = albums;
            // The name is the album title followed by a fixed suffix.
            shareInfo.name = albumItem.title + "_#~qingting";
            shareInfo.source = "Qingtingfm";
            shareInfo.enabled = false;

            addPreset(shareInfo);
        }
    }

    @Override
    public void bindPageListeners()
    {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button opens the search fragment on top of this one, in the vfrag
                // container.
                QingtingSearchFragment frag = new QingtingSearchFragment();
                BackNavigator.addFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               BackNavigator.popBackStack(getActivity());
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
                shareAlbum();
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
                refreshData();
                pullToRefreshLayout.refreshCompleted();

                if(getAdapter() == null) {
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The page number advances only after a non-empty page and while no request is in
                // flight, so a retry after an empty page or a failure asks for the same page again.
                if(hasMore && !isLoading) {
                    page ++;
                }
                // Called even when the page did not advance, so a failed or empty page is
                // requested again.
                loadNextPage();
            }
        });
    }

    /**
     * Returns true if any listed track matches the device's current track on title, album and
     * artist. The album and artist of listed tracks are overwritten with the album title on load,
     * and playFrom sends the same values, so tracks started from this page match.
     */
    private boolean isCurrentPlaying() {
        boolean _result = false;

        DeviceInfo dev = WAApplication.instance.currentDevice;
        if(dev != null) {
           PlayStatus playStatus = dev.playStatus;
           AlbumAdapter<TrackItem> adapter = getAdapter();

           if(null != adapter)
           {
               List<TrackItem> albums = adapter.getItems();
               if(albums != null && albums.size() > 0) {
                   for(int i=0; i<albums.size(); i++) {
                       TrackItem item  = albums.get(i);
                       if(playStatus.albumInfo.title.equals(item.title) &&
                               playStatus.albumInfo.album.equals(item.album) &&
                                playStatus.albumInfo.artist.equals(item.artist)) {
                           return true;
                       }
                   }
               }
           }
        }

        return _result;
    }

    /**
     * Without a current device the tap does nothing.
     */
    private void togglePlayback() {
        DeviceInfo dev = WAApplication.instance.currentDevice;
        if(dev != null) {
            PlayStatus playStatus = dev.playStatus;

            if(isCurrentPlaying()) {
                String status = playStatus.getPlayState();

                // Applies the transition locally right away: STOPPED or PAUSED_PLAYBACK sends play
                // and becomes PLAYING, PLAYING sends pause and becomes PAUSED_PLAYBACK; any other
                // state is stored back unchanged without a command.
                if(status.equals("STOPPED")) {
                    WAApplication.instance.getPlayerController().play();
                    status = "PLAYING";
                } else if(status.equals("PLAYING")) {
                    WAApplication.instance.getPlayerController().pause();
                    status = "PAUSED_PLAYBACK";
                } else if(status.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getPlayerController().play();
                    status = "PLAYING";
                }

                playStatus.setPlayState(status);
                updatePlayButton(status);
            } else {
                // When another album is playing, a tap starts this album from its first track.
                playFrom(0);
            }
        }
    }

    /**
     * Sends every listed track to PlaybackService as one playlist and starts it at the given
     * position.
     */
    private void playFrom(int position) {
        AlbumAdapter<TrackItem> adapter = getAdapter();

        if(null != adapter)
        {
            List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
            int count = (adapter.getItems() == null) ? 0 : adapter.getItems().size();

            // With no tracks loaded, nothing is sent to the playback service.
            if (count == 0) {
                return;
            }

            for(int i=0; i<count; i++) {
                TrackItem item = adapter.getItems().get(i);
                if(item != null) {
                    // Tracks get the album cover as their art, and each converted entry gets the
                    // album title as album, creator and artist, which keeps isCurrentPlaying
                    // matching them later.
                    item.albumArtUrl = albumItem.coverUrl;
                    AlbumInfo album = QingtingItem.toAlbumInfo((QingtingItem) item);
                    if(album != null) {
                        album.album = albumItem.title;
                        album.creator = albumItem.title;
                        album.artist = albumItem.title;
                        albums.add(album);
                    }
                }
            }

            if(albums != null) {
                String albumsUrl = UrlBuilder.buildAlbumUrl(
                        com.galsaza.api.qingting.AppConfig.getInstance().getSession().token,
                        albumItem.id,
                        page,
                        pageSize);

                // The playlist header carries the album's name, cover, source label and the same
                // album URL that shareAlbum builds.
                org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                didlItem.listName = albumItem.title;
                didlItem.sourceName = "Qingtingfm";
                didlItem.searchUrl = albumsUrl;
                didlItem.isRadio = false;
                didlItem.srcParent = albumItem.title;
                didlItem.picUrl = albumItem.coverUrl;

                PlaybackService.playList(didlItem, albums, position);
                showAlbum();
            }
        }
    }

    /**
     * Maps a play state to the button background: PLAYING uses one drawable and STOPPED or
     * PAUSED_PLAYBACK the other; any other string leaves the background unchanged.
     */
    private void updatePlayButton(String state) {
        if(state.equals("STOPPED")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if(state.equals("PLAYING")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if(state.equals("PAUSED_PLAYBACK")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

	@Override
	public void finishPageSetup() {
        // The preset button's visibility follows the app-wide hidePreset setting each time the
        // page is set up.
        if(AppConfig.hidePreset) {
            presetButton.setVisibility(View.GONE);
        } else {
            presetButton.setVisibility(View.VISIBLE);
        }

		refreshViews();
	}

	private void refreshViews() {
	}

	/**
	 * The adapter gets the album cover and title for its rows. A row's more action starts playback
	 * at that row, while item clicks go to onItemClick.
	 */
	private AlbumAdapter<TrackItem> createAdapter()
	{
        AlbumAdapter<TrackItem> adapter = new AlbumAdapter<TrackItem>(getActivity());
        adapter.setCoverUrl(albumItem.coverUrl);
        adapter.setAlbumTitle(albumItem.title);
        adapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener<TrackItem>() {
            @Override
            public void onItemClick(int position, List<TrackItem> albumItems) {
                AlbumDetailFragment.this.onItemClick(position, albumItems);
            }
        });
        adapter.setOnItemMoreListener(new AlbumAdapter.OnItemMoreListener<TrackItem>() {
            @Override
            public void onItemMore(int position, List<TrackItem> albumItems) {
                playFrom(position);
            }
        });

        return adapter;
	}

	public AlbumAdapter<TrackItem> getAdapter()
    {
        if (listView != null)
        {
            // Once a header has been added, the list returns its adapter wrapped in a
            // HeaderViewListAdapter, so the inner AlbumAdapter is taken from the wrapper;
            // otherwise the list adapter is cast directly.
            return listView.getAdapter() instanceof HeaderViewListAdapter ? (AlbumAdapter<TrackItem>) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : (AlbumAdapter<TrackItem>) listView.getAdapter();
        }
        return null;
    }

    private Resources resources = null;
    private List<TrackItem> items = null;

    public void showItems(final List<TrackItem> albums)
    {
        if (null != handler)
        {
            // Adapter changes are posted to the handler, which lets the API listener call this
            // from its callback without touching views directly.
            handler.post(new Runnable()
            {
                public void run()
                {
                    AlbumAdapter<TrackItem> adapter = getAdapter();
                    if(null != adapter)
                    {
                        adapter.setItems(albums);
                        adapter.notifyDataSetChanged();
                        updatePlayState();
                    }
                }
            });
        }
    }

    /**
     * Sets the play button from the device's state when this album is current, and otherwise shows
     * the STOPPED look; the early return on a missing device skips the final adapter refresh.
     */
    public void updatePlayState() {
        AlbumAdapter<TrackItem> adapter = getAdapter();
        if(adapter != null) {
            List<TrackItem> list = adapter.getItems();
            if(list != null && list.size() > 0) {
                DeviceInfo devInfo = WAApplication.instance.currentDevice;
                if (devInfo == null) {
                    return;
                }
                PlayStatus pStatus = devInfo.playStatus;

                if(isCurrentPlaying()) {
                    String status = pStatus.getPlayState();
                    updatePlayButton(status);
                } else {
                    updatePlayButton("STOPPED");
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    public void onItemClick(int position, final List<TrackItem> albumItems )
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * Only fragment-hide events are handled; the play button is refreshed through the handler,
     * whatever thread sends the event.
     */
    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof FragmentEvent
                && ((FragmentEvent)object).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePlayState();
                }
            });
        }
    }

    /**
     * Paging state: isLoading blocks overlapping requests, hasMore allows page to advance on
     * load-more, and totalCount and loadedCount decide in loadNextPage when everything is loaded.
     */
    private boolean isLoading = false;
    private boolean hasMore = false;
    /**
     * Pages start at 1 and grow by one per successful load-more; pageSize stays fixed at 50.
     */
    private int page = 1;
    private final int pageSize = 50;
    private int totalCount = 0;
    private int loadedCount = 0;

    AlbumApi.AlbumLoadListener<TrackItem> albumLoadListener = new AlbumApi.AlbumLoadListener<TrackItem>() {
        @Override
        public void onSuccess(int count, final List<TrackItem> albums) {
            isLoading = false;
            finishLoadMore();
            // totalCount is replaced by the count in each response, while loadedCount adds up the
            // sizes of all pages received, null entries included.
            totalCount = count;
            loadedCount += (albums == null) ? 0 : albums.size();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            // Without an adapter or handler the received page is dropped, although the counters
            // were already updated.
            if(null != getAdapter() && (null != handler)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(albums != null && albums.size() > 0) {
                            hasMore = true;
                            for(TrackItem item: albums) {
                                if(item != null) {
                                    // Each track gets the album cover and title before display,
                                    // which is what isCurrentPlaying and playFrom rely on.
                                    item.albumArtUrl = albumItem.coverUrl;
                                    item.album = albumItem.title;
                                    item.creator = albumItem.title;
                                    item.artist = albumItem.title;
                                }
                            }

                            // The first page becomes the shared items list itself, and later pages
                            // are appended to it in place.
                            if(items == null) {
                                items = albums;
                            } else {
                                items.addAll(albums);
                            }
                            showItems(items);
                        } else {
                            // An empty page ends paging. If nothing has loaded yet, it also
                            // disables play and share, since there is nothing to play or share.
                            hasMore = false;
                            if(items != null && items.size() > 0)
                                return;
                            setEmptyLayoutShown(true);
                            presetButton.setEnabled(false);
                            playButton.setEnabled(false);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(Throwable e) {
            isLoading = false;
            // A failure ends paging for now, so the next load-more requests the same page again
            // instead of skipping it.
            hasMore = false;
            finishLoadMore();
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            String message = WAApplication.instance.getString(R.string.iheart_radio_loadfail);
            WAApplication.instance.showToast(getActivity(), true, message);

            // Play and share are disabled and the empty layout is shown only when nothing has
            // loaded yet; tracks from earlier pages stay usable.
            if(items == null || items.size() <= 0) {
                presetButton.setEnabled(false);
                playButton.setEnabled(false);
                setEmptyLayoutShown(true);
            }
            showItems(items);
        }
    };

    private void refreshData() {
    }
}
