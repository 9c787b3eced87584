/*
 * Shows the tracks of one named queue below a header row with artwork, a play button and a preset
 * button, and lets the user play them or save them as a list. onResume calls reloadQueue, where
 * the queue name picks the source: USBDiskQueue is fetched from the device channel, the
 * SourceNames.LOCAL_MUSIC name loads nothing, and any other name reads that folder from the
 * inherited favoriteManager. Results go through setQueueItems, which posts to the fragment's
 * handler and pushes them into the AlbumInfoAdapter that sits behind the header wrapper. Play
 * state is shown by checking whether the device's current playUri occurs in this folder. onPause
 * clears the handler and the adapter data.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.adapter.AlbumInfoAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.utils.MediaUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class QueueDetailFragment extends MyMusicBaseFragment {
    private TextView titleView = null;
    /**
     * Restored in onCreate from the key "detailTitle" and written back in onSaveInstanceState,
     * like queueName.
     */
    private String detailTitle = "";
    /**
     * Selects the source in reloadQueue and the favoriteManager folder everywhere else. It must be
     * set through setQueueName or restored state before onResume, because it is dereferenced
     * there.
     */
    private String queueName;
    View headerView;
    private View headerItem = null;
    private ImageView favoriteBg = null;
    private ImageView playButton = null;
    private ImageView presetButton = null;
    private ListView listView;
    private Button backButton;
    private Button moreButton;

    RelativeLayout emptyLayout ;
    ImageView emptyImage;
    TextView  emptyText;
    TextView  emptyTipText ;
    Drawable emptyDrawable ;

    /**
     * A single handler carries the USB progress timeout, the setQueueItems updates and the reload
     * on hide events. Because of that, removeCallbacksAndMessages(null) in onPause and in the USB
     * callbacks drops all of them together.
     */
    private Handler handler = new Handler();

    private Resources resources = null;

    public void setQueueName(String name) {
        queueName = name;
    }

    public void setDetailTitle(String tt) {
        detailTitle = tt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            queueName = savedInstanceState.getString("QueueName");
            detailTitle = savedInstanceState.getString("detailTitle");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse as the device list: inflate once, then detach the cached root from any old
        // parent before returning it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_music_folder_playing_details, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) (rootView.getParent());
                parent.removeView(rootView);
            }
        }

        initViews();
        setListeners();
        setupViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, because onPause empties the adapter data.
        reloadQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending handler posts, including the 5 s progress timeout, are dropped so none of them
        // runs while the page is paused.
        handler.removeCallbacksAndMessages(null);
        AlbumInfoAdapter adapter;
        if (listView.getAdapter() instanceof HeaderViewListAdapter)
            adapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) (listView.getAdapter())).getWrappedAdapter();
        else
            adapter = (AlbumInfoAdapter) listView.getAdapter();
        if (listView != null && adapter != null) {
            adapter.getData().clear();
            adapter.notifyDataSetChanged();
        }

    }

    private void loadDefaultQueue() {
    }

    private void loadUsbQueue() {
        // Shows a progress dialog, with a fallback post 5 * 1000 = 5000 ms later that hides it if
        // neither callback has arrived by then.
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

            }
        }, 5 * 1000);
        if (WAApplication.instance.getDeviceChannel() != null) {

            // Both outcomes cancel the fallback and hide the dialog. Only a non-null track list is
            // forwarded, so a null list leaves the current rows as they are.
            WAApplication.instance.getDeviceChannel().getUsbDiskQueue(new DeviceChannel.PlaybackListener() {
                @Override
                public void onSuccess(org.teleal.cling.support.c.a.b.b.SpeakerQueue res) {

                    handler.removeCallbacksAndMessages(null);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (res.tracks != null) {
                        setQueueItems("USBDiskQueue", res.tracks);
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    handler.removeCallbacksAndMessages(null);
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }

            });
        }
    }

    private void loadFavouriteQueue() {
        // The sender tag "MyFavouriteQueue" sends setQueueItems down the updateItems branch rather
        // than the USB visibility branch.
        setQueueItems("MyFavouriteQueue", favoriteManager.getTracksInFolder(this.queueName));
    }

    /**
     * Nothing loads while there is no device channel. queueName must be non-null here, since
     * equals is called on it. The SourceNames.LOCAL_MUSIC queue name loads nothing.
     */
    private void reloadQueue() {
        if (WAApplication.instance.getDeviceChannel() != null) {
            if (queueName.equals(org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC)) {
                loadDefaultQueue();
            } else if (queueName.equals("USBDiskQueue")) {
                loadUsbQueue();
            } else {
                loadFavouriteQueue();
            }
        }
    }

    /**
     * Runs the update on the handler and ignores a null list. For the USB sender, each item's
     * sourceType is set to "USBDiskQueue" on the caller's own AlbumInfo objects. The list and
     * empty layout are then swapped by emptiness: zero tracks shows emptyLayout and hides
     * listView. Other senders call updateItems and leave visibility unchanged.
     */
    public void setQueueItems(final String sender, final List<AlbumInfo> items) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (items != null) {
                    List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
                    AlbumInfo album;
                    for (int i = 0; i < items.size(); i++) {
                        album = items.get(i);
                        Log.v("albumAction", " old:" + album);
                        if (sender.equals(("USBDiskQueue"))) {
                            album.sourceType = sender;
                        }
                        albums.add(album);
                        System.out.println();
                    }
                    AlbumInfoAdapter adapter;
                    // After addHeaderView the ListView wraps the adapter in a
                    // HeaderViewListAdapter, so it has to be unwrapped to reach the AlbumInfoAdapter.
                    if (listView.getAdapter() instanceof HeaderViewListAdapter)
                        adapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) (listView.getAdapter())).getWrappedAdapter();
                    else
                        adapter = (AlbumInfoAdapter) listView.getAdapter();
                    // The adapter gets the new ArrayList built above, not the caller's list.
                    adapter.setData(albums);
                    if (!sender.equals("USBDiskQueue")) {
                        adapter.updateItems();
                    } else {
                        emptyLayout.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
                        listView.setVisibility(albums.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Runs for every sender after the branch above, so the rows redraw in both
                    // cases.
                    adapter.notifyDataSetChanged();

                }
            }
        });

    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.vheader);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(rootView);

        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyImage  = (ImageView)rootView.findViewById(R.id.img_empty);
        emptyText   = (TextView)rootView.findViewById(R.id.emtpy_textview);
        emptyTipText= (TextView)rootView.findViewById(R.id.emtpy_textview_tip2);

        // This may be null; applyTheme tints it only when it is not.
        emptyDrawable = StringResources.getDrawable(WAApplication.instance ,0 , "sourcemanage_myplaylists_001_an");


        emptyText.setText(StringResources.getString("mymusic_You_haven_t_added_any_songs_yet"));
        emptyText.setTextColor(ThemeColors.pressedText);

        String tip = HtmlTextHelper.getMyMusicAddHint();
        // The hint is set only when it is non-empty; otherwise the layout's own text stays.
        if(!StringUtils.isEmpty(tip)){
            emptyTipText.setText(Html.fromHtml(tip, HtmlTextHelper.getImageGetter(getActivity()), null));
        }

        titleView.setText(detailTitle.toUpperCase());
        headerItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);
        // The header spans the full screen width and is 2/5 as tall. For example, 1080 px wide
        // gives 1080 * 2 / 5 = 432 px.
        headerItem.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth, WAApplication.instance.screenWidth * 2 / 5));
        favoriteBg = (ImageView) headerItem.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView) headerItem.findViewById(R.id.vplay);
        presetButton = (ImageView) headerItem.findViewById(R.id.vpreset);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPlayClick();

            }
        });


        presetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAsCustomList();
            }
        });
        // Added before reloadAdapter calls setAdapter, an order that older Android versions
        // require for header views.
        listView.addHeaderView(headerItem);
        reloadAdapter();
    }

    /**
     * Builds a new adapter from the folder's current tracks on every call. A tap opens the options
     * menu for that song; option 7 is enabled only for a non-blank album, so an album of "  "
     * disables it. A long press plays the adapter's whole list from the pressed index, under a
     * PlaylistHeader whose list and source names are queueName.
     */
    public AlbumInfoAdapter createAdapter() {
        AlbumInfoAdapter adapter = new AlbumInfoAdapter(getActivity());
        adapter.setListType(AlbumInfoAdapter.ListType.TYPE_THIRD);
        adapter.setData(favoriteManager.getTracksInFolder(queueName));
        adapter.setItemClickListener(new AlbumInfoAdapter.ItemClickListener() {

            @Override
            public void onItemClick(int index, List<AlbumInfo> list) {

                showSongList(list, index);
                setOption4Enabled(true);
                loadOptions();

                setOption5Enabled(true);

                if (list.get(index).album != null
                        && list.get(index).album.trim().length() != 0) {
                    setOption7Enabled(true);
                } else {
                    setOption7Enabled(false);
                }

                showOptions(listView);
            }
        });
        adapter.setItemLongClickListener(new AlbumInfoAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(int index, List<AlbumInfo> playLists) {
                // Reads the data of the adapter that is currently set, unwrapping the header
                // adapter inline, and passes it through MediaUtils.copyList before handing it to
                // PlaybackService.
                List<AlbumInfo> infos = MediaUtils.copyList(((AlbumInfoAdapter) (listView.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : listView.getAdapter())).getData());
                org.teleal.cling.support.c.a.b.e.PlaylistHeader dirCtr = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                dirCtr.listName = queueName;
                dirCtr.sourceName = queueName;
                dirCtr.searchUrl = "";
                dirCtr.isRadio = false;
                PlaybackService.playQueue(dirCtr, infos, index);
                showPlayView();
            }
        });


        return adapter;

    }

    /**
     * Maps the device state to a drawable: STOPPED and PAUSED_PLAYBACK both get the pause icon,
     * and PLAYING gets the play icon. Any other state, or a missing header row, leaves the button
     * unchanged.
     */
    private void updatePlayButton(String state) {
        if (headerItem != null) {
            if (state.equals("STOPPED"))
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
            else if (state.equals("PLAYING"))
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
            else if (state.equals("PAUSED_PLAYBACK"))
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }
    /**
     * With an empty folder, shows the empty layout and hides the list once the header exists. With
     * tracks and a current device, it shows the list, sets the play button from the device state
     * only if this queue owns the current track, and loads the header artwork. With tracks but no
     * device, list visibility is left as it is.
     */
    private void updateEmptyState(){
        List<AlbumInfo> recent = favoriteManager.getTracksInFolder(queueName);
        if (recent.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        if(recent.size()>0){
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

            if (deviceInfo != null) {

                PlayStatus playStatus = deviceInfo.playStatus;

                    listView.setVisibility(View.VISIBLE);

                    if(isCurrentQueuePlaying()){
                        updatePlayButton(playStatus.getPlayState());
                    }else{
                        updatePlayButton("STOPPED");
                    }

                // loadHeaderImage reads element 0, which relies on the size check above.
                loadHeaderImage();
            }
        }else{
            if(headerItem != null){
                listView.setVisibility(View.GONE);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same membership test as isCurrentQueuePlaying, but fetches the folder again on each
     * loop step. A track outside this folder forces the STOPPED icon.
     */
    public void refreshPlayState() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

        if (deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            boolean contains = false;
            for (int i = 0; i < favoriteManager.getTracksInFolder(queueName).size(); i++) {
                if (playStatus.albumInfo.playUri.equals(favoriteManager.getTracksInFolder(queueName).get(i).playUri)) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                updatePlayButton(playStatus.getPlayState());
            } else {
                updatePlayButton("STOPPED");
            }
        }
    }

    /**
     * A null listView means initViews has not run yet. The empty state is worked out before the
     * fresh adapter is attached.
     */
    public void reloadAdapter() {
        if(listView != null) {
            updateEmptyState();
            listView.setAdapter(createAdapter());
        }
    }

    private void loadHeaderImage() {
        // Requests the artwork at screen width by the ttpod_header_height dimension. The same
        // banner drawable serves as both placeholder and error image.
        ImageLoadConfig.OverrideSize os = new ImageLoadConfig.OverrideSize(WAApplication.instance.screenWidth, (int) getResources().getDimension( R.dimen.ttpod_header_height));
        ImageLoadConfig imageLoadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(os)
                .build();
        GlideMgtUtil.loadBitmap(getActivity(),
                favoriteManager.getTracksInFolder(queueName).get(0).albumArtUri, imageLoadConfig, new BitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // On success the bitmap is shown blurred behind the header. On error the
                        // plain banner resource is shown instead.
                        BlurBannerHelper.setBlurredImage(favoriteBg, bitmap);
                    }

                    @Override
                    public void onError() {
                        DefaultImageHelper.setImageResource(favoriteBg, getActivity() , R.drawable.global_banner);
                    }
                }
        );
    }

    /**
     * With no playable song, shows the toast and stops. Otherwise it builds a non-editable
     * ShareInfo and passes it to sharePreset, named from the title: for example, "Road" becomes
     * "WiimuCustomList_Road" with listType "WiimuCustomList".
     */
    private void saveAsCustomList() {
        List<AlbumInfo> songModels = getPlayableSongs();
        if (songModels == null || songModels.isEmpty()) {
            Toast.makeText(getActivity(), R.string.idea_home_toast_001, Toast.LENGTH_LONG).show();
        } else {
            List<AlbumInfo> listSongs = new ArrayList<AlbumInfo>();
            boolean contain17 = false;
            Iterator<AlbumInfo> it = songModels.iterator();
            while (it.hasNext()) {
                AlbumInfo songModel = it.next();
                // Blank playUri entries are skipped before the source check.
                if (songModel.playUri.trim().length() <= 0) continue;
                if (songModel.getSourceType().equals(org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC)) {
                    contain17 = true;
                    break;
                }
                listSongs.add(songModel);
            }
            if (contain17) {
                Toast.makeText(getActivity(), R.string.idea_home_toast_001, Toast.LENGTH_LONG).show();
            } else {
                ShareInfo shareInfo = new ShareInfo();
                shareInfo.activity = getActivity();
                shareInfo.anchorView = rootView;
                shareInfo.id = 0;
                shareInfo.subtitle = "";
                shareInfo.title = detailTitle;
                shareInfo.category = 0;
                shareInfo.position = 0;
                shareInfo.presetDetail = "";
                shareInfo.albumList = getPlayableSongs();
                shareInfo.name = "WiimuCustomList_" + detailTitle;
                shareInfo.listType = "WiimuCustomList";
                shareInfo.editable = false;
                sharePreset(shareInfo);
            }
        }
    }

    /**
     * Does nothing without a current device. If this queue holds the current track, it toggles
     * STOPPED or PAUSED_PLAYBACK to play and PLAYING to pause, then writes the expected state into
     * playStatus and the button without waiting for the device. Otherwise it starts the folder
     * from index 0 under the fixed name "MyFavouriteQueue", unlike the long-press path, which uses
     * queueName.
     */
    private void onPlayClick() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;

            if (isCurrentQueuePlaying()) {

                String state = playStatus.getPlayState();
                if (state.equals("STOPPED")) {
                    WAApplication.instance.getDeviceChannel().play();
                    state = "PLAYING";
                } else if (state.equals("PLAYING")) {
                    WAApplication.instance.getDeviceChannel().pause();
                    state = "PAUSED_PLAYBACK";
                } else if (state.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getDeviceChannel().play();
                    state = "PLAYING";
                }
                playStatus.setPlayState(state);
                updatePlayButton(state);
            } else {

                // Playback takes the favoriteManager folder for queueName, not the adapter data
                // used by the long-press path.
                List<AlbumInfo> infos = MediaUtils.copyList(favoriteManager.getTracksInFolder(queueName));
                org.teleal.cling.support.c.a.b.e.PlaylistHeader dirCtr = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                dirCtr.listName = "MyFavouriteQueue";
                dirCtr.sourceName = "MyFavouriteQueue";
                dirCtr.searchUrl = "";
                dirCtr.isRadio = false;
                PlaybackService.playQueue(dirCtr, infos, 0);
                showPlayView();
            }

        }
    }

    /**
     * Returns true as soon as any track in this folder has the same playUri as the device's
     * current track, whatever the play state; for example, a paused track from this folder also
     * counts. Returns false when there is no current device.
     */
    private boolean isCurrentQueuePlaying() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            boolean contains = false;
            List<AlbumInfo> list = favoriteManager.getTracksInFolder(queueName);
            for (int i = 0; i < list.size(); i++) {
                if (playStatus.albumInfo.playUri.equals(list.get(i).playUri)) {
                    contains = true;
                    return contains;
                }
            }

        }
        return false;
    }

    /**
     * Removes the selected track from the selection's list, notifies CurrentDeviceStore,
     * recomputes the empty state from favoriteManager, and redraws the adapter in that order.
     */
    @Override
    public void onDelete() {
        super.onDelete();

        AlbumInfoAdapter adapter;

        if (listView.getAdapter() instanceof HeaderViewListAdapter)
            adapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) (listView.getAdapter())).getWrappedAdapter();
        else
            adapter = (AlbumInfoAdapter) listView.getAdapter();

        selection.list.remove(selection.track);
        CurrentDeviceStore.getInstance().notifyChange();
        updateEmptyState();
        adapter.notifyDataSetChanged();



    }

    /**
     * Playable means a non-blank playUri and a source type other than SourceNames.LOCAL_MUSIC. Reads the adapter's
     * data, not queueStore, and never returns null.
     */
    private List<AlbumInfo> getPlayableSongs() {
        List<AlbumInfo> list = null;
        // Reads the adapter's data behind any header wrapper, so it reflects what is currently
        // shown.
        List<AlbumInfo> songModels = ((AlbumInfoAdapter) (listView.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : listView.getAdapter())).getData();
        list = new ArrayList<AlbumInfo>();
        for (int i = 0; i < songModels.size(); i++) {
            if (songModels.get(i).playUri.trim().length() <= 0) continue;
            if (!songModels.get(i).getSourceType().equals(org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC)) {
                list.add(songModels.get(i));
            }
        }
        return list;
    }

    @Override
    public void setListeners() {
        // Long presses are handled through the adapter's own listener instead of the ListView.
        listView.setLongClickable(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentUtils.goBack(getActivity());

            }
        });

    }

    @Override
    public void setupViews() {

        ViewUtils.applyStyle((ViewGroup) rootView);
        // The preset button is hidden here, after initViews attached its listener, so
        // saveAsCustomList cannot be reached from the header while it stays hidden.
        presetButton.setVisibility(View.GONE);
        applyTheme();

    }

    private void applyTheme() {
        if (emptyDrawable != null) {
            int grayColor = ThemeColors.inactiveGray;

            // The empty image is tinted with the accent color when AppFlags.tintEmptyImage is set,
            // and with inactiveGray otherwise.
            int color = AppFlags.tintEmptyImage ? ThemeColors.accentPrimary : grayColor;

            Drawable drawable = StringResources.tintDrawable(WAApplication.instance, emptyDrawable, color);
            if (drawable != null) {
                emptyImage.setImageDrawable(drawable);
            }
        }
        rootView.findViewById(R.id.emtpy_layout).setBackgroundColor(resources.getColor(R.color.transparent));
        // largeTextStyle is checked first, so when both flags are set the accent text color is not
        // applied.
        if (AppFlags.largeTextStyle) {
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_bigger));
            emptyTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_15));

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_20));
            rootView.setBackgroundColor(ThemeColors.contentBackground);
            headerView.setBackgroundColor(ThemeColors.headerBackground);
        } else if (AppFlags.accentEmptyText) {
            emptyText.setTextColor(ThemeColors.accentPrimary);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("QueueName", queueName);
        outState.putString("detailTitle", detailTitle);
    }

    @Override
    public void onContentChanged() {

    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            // A hide event posts reloadAdapter to the handler, so the list and play button are
            // rebuilt from favoriteManager.
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            reloadAdapter();
                        }
                    });
                }

            }
        }
        else if (data instanceof SettingEvents.PlayerEvent) {
            // Player events call onContentChanged, which has an empty body in this class.
            onContentChanged();
        }
    }
}
