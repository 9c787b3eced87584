/*
 * Shows one album's tracks from the Ximalaya API in a pull-to-refresh list under a blurred banner
 * header. From this list the user can play the tracks on the current device, save them as a
 * preset, or hand them to the alarm picker. onCreateView inflates the view once and runs
 * initPageViews, bindPageListeners and finishPageSetup in that order; later calls return the same
 * root, and onViewCreated then skips reloading. loadTracks requests one page through AnchorApi,
 * and the callback, posted to the handler, appends the converted tracks to the shared tracks list,
 * gives that list to the adapter and refreshes the play button from the device's play status.
 * setAlbum must be called before the view is created, because the title, banner and every request
 * read album without a null check.
 */
package com.galsaza.view.pagesmsccontent.ximalaya;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.xmly.adapter.AnchorDetailAdapter;
import com.galsaza.api.ximalaya.request.AnchorApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.MusicGroup;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.ximalaya.XimalayaTrack;
import com.galsaza.model.ximalaya.util.RawTrack;
import com.galsaza.model.ximalaya.util.XimalayaPage;
import com.galsaza.model.ximalaya.util.XimalayaUtils;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.genre.BaseGenreFragment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class AlbumTracksFragment extends BaseGenreFragment {
    View header;
    private ImageView headerImage;
    private Button presetButton;
    protected TextView title;
    private Button playButton;
    protected Button backButton;
    private Button moreButton = null;
    private Resources resources = null;
    /**
     * Set only through setAlbum, whose cast means the AlbumInfo passed in must be a XimalayaTrack.
     */
    XimalayaTrack album = null;
    /**
     * One-based page number sent with each request; onLoadMore advances it only after a non-empty
     * page.
     */
    private int page =1;
    /**
     * Number of tracks asked for per request; it also goes into the preset's request URL.
     */
    private int pageSize =50;
    /**
     * All tracks loaded so far, across pages; the adapter, playback and preset all receive this
     * same list object.
     */
    private List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
    private AnchorDetailAdapter adapter = null;
    /**
     * True while a request is in flight; loadTracks ignores calls until either callback clears it.
     */
    private boolean loading = false;
    /**
     * True when the last response held at least one raw item, even if it held fewer than pageSize.
     */
    private boolean hasMore = false;
    private boolean viewReused = false;
    private Handler handler = new Handler();
    /**
     * Id returned by AnchorApi.fetchTracks for the latest request; in alarm mode it becomes the
     * playlist's searchUrl.
     */
    private String requestId="";

    public void setAlbum(AlbumInfo item){
        // A null item is ignored and the previous album is kept.
        if(item!=null) {
            this.album = (XimalayaTrack) item;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The root view is kept across calls, for example when the fragment comes back from the
        // back stack. It must be removed from its old parent first, because Android throws
        // IllegalStateException when a view that still has a parent is added again.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.ptr_list_view_basefrag,container,false);
            viewReused = false;
        }else{
            if(rootView.getParent()!=null){
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
            return rootView;
        }
        // Views, listeners and data setup run only when the view is first inflated.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused view keeps its loaded tracks and page number, so only a new view starts
        // loading.
        if(!viewReused) {
            loadTracks();
        }

        // The banner is screen width by two fifths of it, e.g. 1080 px wide gives 1080 x 432, the
        // same size initPageViews gives the list header.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5);
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size)
                .build();
        // On success the bitmap is blurred into the header image; on failure the default banner
        // drawable is shown instead.
        GlideMgtUtil.loadBitmap(getContext(), album.imageUrl, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap resource) {
                BlurBannerHelper.setBlurredImage(headerImage, resource);
            }

            @Override
            public void onError() {
                DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.global_banner);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHeader();
    }

    public void refreshHeader(){
    }

    @Override
    public void initPageViews() {
        resources = WAApplication.instance.getResources();

        // The header is inflated without a parent so it can be added to the list and scroll with
        // the tracks, which is why its layout params are set explicitly as
        // AbsListView.LayoutParams.
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_menu_content_ttpod_viewheader, null);
        headView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
        headerImage = (ImageView) headView.findViewById(R.id.vcontent_header_img);
        presetButton = (Button) headView.findViewById(R.id.vpreset);
        playButton = (Button) headView.findViewById(R.id.vplay);


        header =  rootView.findViewById(R.id.vheader);
        title = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        title.setText(album.title);

        initContentView(rootView);
        adapter = new AnchorDetailAdapter(getActivity());
        // The header is added before setAdapter because older Android ListView versions reject
        // header views added after an adapter is set.
        listView.addHeaderView(headView);
        listView.setAdapter(adapter);
        setEmptyText(rootView,resources.getString(R.string.xmly_search_empty));
        // The empty layout stays hidden until a load callback decides whether any tracks exist.
        setEmptyLayoutVisibility(rootView, false);
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBack(getActivity());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search page is added on top and this fragment is only hidden, so its list
                // and page state survive the return.
                XmlySearchFragment fragment = new XmlySearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                FragmentUtils.hideFragment(getActivity(),AlbumTracksFragment.this);
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildTrackRequest();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        adapter.setOnItemClickListener(new AnchorDetailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position,List<AlbumInfo> items) {
                // The adapter's position indexes tracks directly, because the adapter was handed
                // that same list.
                playTrack(position);
            }
        });

        adapter.setOnMoreClickListener(new AnchorDetailAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(final int position,List<AlbumInfo> items) {

                // The options menu is set up from the clicked item and the adapter's list before
                // it is shown anchored to listView.
                showSongList(items, position);
                setRestricted(false);

                loadOptions();
                setOption4Enabled(true);
                setOption5Enabled(true);
                setOption6Enabled(false);
                setOption7Enabled(false);
                refreshOption3();
                showOptions(listView);
            }
        });


        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down only ends the refresh animation; it does not reload or reset the page.
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Example: page 2 returned items, so this pull asks for page 3. If
                            // page 3 comes back empty or fails, hasMore is false and the next pull
                            // asks for page 3 again.
                            if (hasMore) {
                                page++;
                            }
                            loadTracks();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void finishPageSetup(){
        // The preset button shows only when presets are enabled in AppConfig and the fragment is
        // not choosing alarm music.
        if(!AppConfig.presetDisabled && !isAlarmMode){
            presetButton.setVisibility(View.VISIBLE);
        }else{
            presetButton.setVisibility(View.GONE);
        }
        cancelPending();
    }

    private void cancelPending() {
    }

    private void buildTrackRequest(){
        // Nothing is saved until at least one track has loaded.
        if(tracks!=null && tracks.size()>0){
            ShareInfo info = new ShareInfo();
            // The preset URL uses the last requested page, so after three loads it names page 3
            // while albumList holds every loaded track.
            String url = String.format("http://3rd.ximalaya.com/albums/%s/tracks?i_am=%s&per_page=%s&is_asc=true&page=%s&uni=xxx"
                    , album.albumId,"YOUR_APP_ID",pageSize,page);
            info.activity = getActivity();
            info.anchorView = rootView;
            info.id = 0;
            info.url = url;
            info.title = album.title;
            info.page = page;
            info.type = 1;
            info.presetDetail = album.imageUrl;
            // The preset receives the tracks list itself, so tracks appended later also appear in
            // it.
            info.albumList = tracks;
            info.name = album.title + ShareInfo.getTitleSuffix();//default title
            info.source = "Ximalaya";//source name
            info.editable = false;

            addPreset(info);
        }
    }

    /**
     * Checks whether the currently playing item is one of this album's tracks.
     */
    private boolean isCurrentAlbumPlaying(){
        // A match needs title, album and artist all equal to one adapter item. No current device
        // gives false.
        boolean ret = false;
        final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if(deviceInfo!=null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            List<AlbumInfo> playItems = adapter.getItems();
            if(playItems!=null && playItems.size()>0){
                int size = playItems.size();
                for(int i=0;i<size;i++){
                    AlbumInfo item = playItems.get(i);
                    if(playStatus.albumInfo.title.equals(item.title)
                            && playStatus.albumInfo.album.equals(item.album)
                            && playStatus.albumInfo.artist.equals(item.artist)){
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    private void togglePlayback() {
        final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if(deviceInfo!=null) {
            // In alarm mode the play button always selects the album starting at its first track.
            if(isAlarmMode){
                playTrack(0);
            }else {
                PlayStatus playStatus = deviceInfo.playStatus;
                // If this album is not the one playing, playback starts from track 0. Otherwise
                // the device state cycles: STOPPED to PLAYING, PLAYING to PAUSED_PLAYBACK, and
                // PAUSED_PLAYBACK to PLAYING. Any other status is left unchanged and only redrawn.
                if(isCurrentAlbumPlaying()){
                    String playStatusString = playStatus.getStatus();
                    if (playStatusString.equals("STOPPED")) {
                        WAApplication.instance.getPlayController().play();
                        playStatusString = "PLAYING";
                    } else if (playStatusString.equals("PLAYING")) {
                        WAApplication.instance.getPlayController().pause();
                        playStatusString = "PAUSED_PLAYBACK";
                    } else if (playStatusString.equals("PAUSED_PLAYBACK")) {
                        WAApplication.instance.getPlayController().play();
                        playStatusString = "PLAYING";
                    }
                    // The new status is written to the local PlayStatus at once, so the button
                    // changes without waiting for the device to report back.
                    playStatus.setStatus(playStatusString);
                    updatePlayButton(playStatusString);
                }else{
                    playTrack(0);
                }
            }
        }
    }

    private void playTrack(int position){
        // position must lie within tracks; togglePlayback passes 0, and item clicks pass adapter
        // positions.
        if(tracks!=null && tracks.size()>0){
            PlaylistHeader didlItem = new PlaylistHeader();
            didlItem.listName = album.title;
            didlItem.sourceName = "Ximalaya";
            didlItem.searchUrl = "";
            didlItem.isRadio = false;
            if(isAlarmMode){
                didlItem.searchUrl = requestId;
                // Example: position 0 with track "Intro" in album "Tales" gives the label "Intro -
                // Tales" and lastPlayIndex "1", because the index is one-based.
                didlItem.listName = tracks.get(position).title+" - "+album.title;
                didlItem.lastPlayIndex = ""+(position+1);
                sendToSelector(didlItem,tracks);
            }else {
                // Outside alarm mode the whole loaded list is sent to playback, starting at
                // position.
                PlaybackService.play(didlItem, tracks, position);
                showAlbum();
            }

        }
    }

    private void sendToSelector(PlaylistHeader didlItem,List<AlbumInfo> songInfo){
        MusicGroup region = new MusicGroup(didlItem,songInfo);
        KeyValueItem keyItem = new KeyValueItem("Ximalaya",region);
        // The hosting activity is cast to AlarmMusicSelectActivity, so this path works only when
        // that activity hosts the fragment, as it does in alarm mode.
        keyItem.setLabel(didlItem.listName);
        ((AlarmMusicSelectActivity)getActivity()).onMusicItemSelected(keyItem);
    }

    private void updatePlayButton(final String playStatusString){
        // In alarm mode the play button's drawable is never changed.
        if(isAlarmMode) return;
        if(handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // STOPPED and PAUSED_PLAYBACK both get the select_icon_mymusic_pause drawable,
                    // PLAYING gets select_icon_mymusic_play, and other strings leave the button
                    // unchanged.
                    if (playStatusString.equals("STOPPED")) {
                        playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                    } else if (playStatusString.equals("PLAYING")) {
                        playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                    } else if (playStatusString.equals("PAUSED_PLAYBACK")) {
                        playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                    }
                }
            });
        }
    }

    private void loadTracks(){
        // Calls made while a request is in flight are dropped; onLoadMore may still have advanced
        // page before this check.
        if(!this.loading) {
            loading = true;
            String loadingMessage = resources.getString(R.string.pleasewait);
            WAApplication.instance.showProgressDialog(getActivity(), true, loadingMessage);
            // This fallback hides the dialog after 15 * 1000 = 15000 ms. It is not cancelled, so
            // it still runs after a fast response.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(),false,null);
                }
            },15*1000);
            requestId = AnchorApi.fetchTracks(""+album.albumId,page,pageSize,callback);
        }
    }

    private AnchorApi.AnchorCallback callback = new AnchorApi.AnchorCallback() {
        @Override
        public void onError(Throwable e) {
            // On failure, tracks that were already loaded stay listed. hasMore becomes false, so
            // the next pull repeats the same page number.
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading=false;
                        hasMore=false;
                        WAApplication.instance.showProgressDialog(getActivity(),false,null);
                        finishLoadMore();
                        // With nothing loaded, play and preset are disabled and the empty layout
                        // is shown.
                        if(tracks==null || tracks!=null && tracks.size()<=0){
                            playButton.setEnabled(false);
                            presetButton.setEnabled(false);
                            setEmptyLayoutVisibility(rootView, true);
                        }else{
                            setEmptyLayoutVisibility(rootView, false);
                            adapter.setItems(tracks);
                            adapter.notifyDataSetChanged();
                            refreshPlayState();
                        }
                    }
                });
            }
        }

        @Override
        public void onSuccess(final XimalayaPage page) {
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading=false;
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        // hasMore follows the raw item count, not how many items converted
                        // successfully.
                        if(page.items!=null && page.items.size()>0){
                            hasMore=true;
                        }else{
                            hasMore=false;
                        }
                        finishLoadMore();
                        List<AlbumInfo> newTracks = new ArrayList<AlbumInfo>();

                        int size = page.items!=null ? page.items.size() : 0;
                        for(int i=0;i<size;i++){
                            // Every item is cast to RawTrack; null entries and items
                            // XimalayaUtils.toMusicItem cannot convert are skipped.
                            RawTrack raw = (RawTrack) page.items.get(i);
                            if(raw!=null){
                                AlbumInfo info = XimalayaUtils.toMusicItem(raw);
                                if(info!=null){
                                    newTracks.add(info);
                                }
                            }
                        }
                        List<AlbumInfo> items = tracks;
                        if(items == null){
                            items = newTracks;
                        }else{
                            // New tracks are appended to the existing list object in place, so the
                            // adapter and any saved preset that hold it see the additions.
                            items.addAll(newTracks);
                        }


                        // Play and preset follow whether the whole accumulated list is empty, not
                        // just this page.
                        if(items==null || items!=null && items.size()<=0){
                            // Play and preset are enabled again once a later load returns tracks.
                            playButton.setEnabled(false);
                            presetButton.setEnabled(false);
                            setEmptyLayoutVisibility(rootView, true);
                        }else{
                            playButton.setEnabled(true);
                            presetButton.setEnabled(true);
                            setEmptyLayoutVisibility(rootView, false);
                        }
                        tracks = items;
                        adapter.setItems(tracks);
                        adapter.notifyDataSetChanged();
                        // The play button is refreshed after each load, because this album's
                        // tracks may already be playing on the device.
                        refreshPlayState();
                    }
                });
            }
        }
    };

    private void refreshPlayState(){
        if(handler!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // With no current device, the button is left as it is.
                    final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                    if(deviceInfo!=null) {
                        PlayStatus playStatus = deviceInfo.playStatus;
                        // If another album is playing, the button shows the STOPPED look.
                        if(isCurrentAlbumPlaying()){
                            updatePlayButton(playStatus.getStatus());
                        }else{
                            updatePlayButton("STOPPED");
                        }
                    }
                }
            });
        }
    }

    private void refreshList(){
        if(handler!=null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only TYPE_FRAGMENT_HIDE events redraw the list and refresh the play button; every event
        // still goes to the base class first.
        if(data instanceof FragmentEvent){
            if(((FragmentEvent) data).getType()== FragmentEventType.TYPE_FRAGMENT_HIDE){
                refreshList();
                refreshPlayState();
            }
        }
    }
}
