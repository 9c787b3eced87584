/*
 * Shows the user's favorite Qobuz tracks in a pull-to-refresh list, narrowed to the genres ticked
 * in QobuzFavoritesFragment, and offers per-track actions. refreshList asks QobuzApi for
 * favorites; favoriteCallback stores them in tracks, and updateList runs filterTracks and posts
 * the adapter refresh through handler. Tapping a row starts playback of the list. The row menu
 * button stores selectedIndex, fetches favorites again to set isFavorite, then showOptions opens
 * an action sheet whose choice onMenuItemSelected dispatches by option id. selectedIndex always
 * indexes filteredTracks, so every handler reads that list, and genre filter events re-run
 * updateList.
 */
package com.galsaza.view.pagesmsccontent.qobuz.favorites;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.TrackListAdapter;
import com.galsaza.api.qobuz.PlayerManager;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.api.qobuz.QobuzApi.QobuzApiCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.genre.AlbumItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class QobuzFavoriteTracksFragment extends QobuzBaseFragment
{
    private Resources resources;
    /**
     * Posts UI work from API callbacks to the looper of the thread that constructed the fragment.
     */
    private Handler handler =new Handler();
    private RelativeLayout containerLayout =null;
    private RelativeLayout infoLayout =null;
    private TextView emptyHint =null;
    /**
     * Full favorites list from the last successful fetch, before genre filtering.
     */
    private List<QobuzItem> tracks =new ArrayList<QobuzItem>();
    /**
     * Rows the adapter shows; when no genre list exists this is the same object as tracks, not a
     * copy.
     */
    private List<QobuzItem> filteredTracks =new ArrayList<QobuzItem>();
    private TrackListAdapter adapter =null;
    /**
     * Position in filteredTracks of the row whose menu was opened; read by the async menu code
     * after the tap.
     */
    private int selectedIndex =0;
    /**
     * Set just before the menu is shown; decides whether option 3 deletes or adds the favorite.
     */
    private boolean isFavorite =false;

    /**
     * Used by refreshList; success replaces tracks only when the result is non-null, so a null
     * result keeps the old rows, and both outcomes re-render.
     */
    QobuzApiCallback favoriteCallback =new QobuzApiCallback()
    {
        @Override
        public void onSuccess(List<QobuzItem> items)
        {
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the pull animation and hides the dialog opened by refreshList; runs
                        // on the handler thread because it touches views.
                        listView.onRefreshComplete();
                        WAApplication.instance.showProgressDialog(getActivity(),false, null);
                    }
                });
                if(items!=null){
                    if(tracks==null){
                        tracks =new ArrayList<>();
                    }
                    tracks =items;
                }
                updateList();
            }
        }

        // On failure tracks is kept, so updateList shows the previous rows or the empty hint.
        @Override
        public void onFailure(Throwable ex, int errorId)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    WAApplication.instance.showProgressDialog(getActivity(),false, null);
                }
            });
            updateList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        resources =WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        scrollEnabled =false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is reused when the view is recreated, so views and listeners are set up once;
        // initPageViews must run first because it creates the adapter bindPageListeners uses.
        if (this.rootView == null)
        {
            this.rootView = inflater.inflate(R.layout.frag_qobuz_favorite_tracks, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return this.rootView;
    }

    /**
     * Cached rows are only re-filtered, in case the genre selection changed; with no rows,
     * including an empty favorites list, it fetches again on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(tracks !=null && tracks.size() >0){
            updateList();
        }else{
            refreshList();
        }
    }

    @Override
    public void initPageViews() {
        resources =WAApplication.instance.getResources();
        this.containerLayout =(RelativeLayout)rootView.findViewById(R.id.container);
        this.infoLayout =(RelativeLayout)rootView.findViewById(R.id.vinfolayout);
        this.emptyHint =(TextView)rootView.findViewById(R.id.vemptyHint);
        this.listView =(PTRListView)rootView.findViewById(R.id.vlist);

        // Refresh is started by pulling up past the end of the list, not down from the top.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(rootView);
        adapter =new TrackListAdapter(getActivity(),this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners()
    {
        // A pull reloads the whole favorites list rather than a next page.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshList();
            }
        });
        adapter.setOnItemClickListener(new TrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playTrackAt(position);
            }
        });
        adapter.setOnItemMenuClickListener(new TrackListAdapter.OnItemMenuClickListener() {
            @Override
            public void onMenuClick(int position) {
                // Stored before the fetch because the callback and later menu actions read it.
                selectedIndex =position;
                loadTrackOptions();
            }
        });
    }

    //点击item 播放track position
    private void playTrackAt(int position)
    {
        // Describes the source so the player can load the list itself from searchUrl: tracks
        // favorites, offset 0, at most 500 items, with the user's auth token.
        org.teleal.cling.support.c.a.b.e.PlaylistHeader task =new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        task.sourceName ="Qobuz";
        task.listName =StringResources.getString("qobuz_Qobuz") + " " + resources.getString(R.string.favorite_tracks).toLowerCase();
        task.quality =""+PlayerManager.getInstance().getQuality();
        task.searchUrl =String.format("https://www.qobuz.com/api.json/0.2/favorite/getUserFavorites?app_id=%s&offset=0&limit=500&type=%s&user_auth_token=%s",
                "YOUR_QOBUZ_APP_ID", "tracks", PlayerManager.getInstance().getUserInfo().userAuthToken);

        // One AlbumInfo per row of filteredTracks, so the list size matches the shown rows and
        // position refers to the same row.
        List<com.galsaza.model.AlbumInfo> list =new ArrayList<>();
        for (int i=0; i<filteredTracks.size(); i++){
            list.add(new com.galsaza.model.AlbumInfo());
        }

        PlaybackService.playList(task, list,position);
        showAlbum();
    }

    private void loadTrackOptions()
    {
        // Tells the favorites callback to open the menu when it returns; the menu waits until the
        // track's favorite state is known.
        optionsShown =true;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        loadTracksByType("tracks");
    }

    /**
     * Adds five options in a fixed order with ids 3 to 7; onMenuItemSelected gets an index into
     * songOptions and branches on these ids.
     */
    private void buildTrackMenu()
    {
        SongOption menu1 =new SongOption();
        menu1.checked =true;
        menu1.enabled =true;
        menu1.id =3;
        // Option 3 toggles: delete when the track is already a favorite, add otherwise.
        if(isFavorite){
            menu1.iconResId = R.drawable.icon_option0;
            menu1.title = resources.getString(R.string.Delete_from_Favorites);
        }else{
            menu1.iconResId = R.drawable.icon_option1;
            menu1.title = StringResources.getString("qobuz_Add_to_Favorites");
        }
        songOptions.add(menu1);

        SongOption menu2 =new SongOption();
        menu2.checked =true;
        menu2.enabled =true;
        menu2.id =4;
        menu2.iconResId = R.drawable.icon_option2;
        menu2.title = StringResources.getString("qobuz_Add_to_Playlists");
        songOptions.add(menu2);

        SongOption menu3 =new SongOption();
        menu3.checked =true;
        menu3.enabled =true;
        menu3.id =5;
        menu3.iconResId = R.drawable.icon_option3;
        menu3.title = StringResources.getString("qobuz_Play_next");
        // Play next stays enabled only when a current device reports a network or local song-list
        // capability; with no current device it is disabled.
        DeviceInfo deviceInfo =WAApplication.instance.currentDevice;
        if (deviceInfo!=null && (deviceInfo.status.getPlayCapabilities().contains("SONGLIST-NETWORK") || deviceInfo.status.getPlayCapabilities().contains("SONGLIST-LOCAL")))
            menu3.enabled = true;
        else
            menu3.enabled = false;
        songOptions.add(menu3);

        SongOption menu4 =new SongOption();
        menu4.checked =true;
        menu4.enabled =true;
        menu4.id =6;
        menu4.iconResId = R.drawable.icon_option4_an;
        menu4.title = StringResources.getString("qobuz_See_Artist");
        songOptions.add(menu4);

        SongOption menu5 =new SongOption();
        menu5.checked =true;
        menu5.enabled =true;
        menu5.id =7;
        menu5.iconResId = R.drawable.icon_option5_an;
        menu5.title = StringResources.getString("qobuz_See_Album");
        songOptions.add(menu5);
    }

    /**
     * Does nothing when the fragment is not active; clearing first stops repeated opens from
     * piling up duplicate options.
     */
    @Override
    public void loadOptions()
    {
        if (isActive()) {
            if (songOptions != null)
                songOptions.clear();

            buildTrackMenu();
        }
    }

    @Override
    protected void showOptions(View contentView) {
        // Only TrackParams rows that convert to a non-null AlbumInfo are passed to showSongList.
        List<com.galsaza.model.AlbumInfo> list =new ArrayList<>();
        for (int i=0; i<filteredTracks.size(); i++){
            QobuzItem item =filteredTracks.get(i);
            if(item instanceof TrackParams){
                TrackParams track =(TrackParams)item;
                com.galsaza.model.AlbumInfo info =track.toAlbumInfo(track);
                if(info!=null){
                    list.add(info);
                }
            }
        }
        showSongList(list,this.selectedIndex);
        // Options are rebuilt here so they reflect isFavorite as just set by loadTracksByType.
        loadOptions();
        optionsPopup.setOptions(songOptions);
        optionsPopup.showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Both cancel and select clear optionsShown, so a late fetch result cannot reopen the
        // menu.
        optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
            @Override
            public void onCancel() {
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });

        optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {
            @Override
            public void onItemSelected(int index, List<SongOption> sItems) {
                optionsShown = false;
                onMenuItemSelected(index);
                optionsPopup.dismiss();
            }
        });
    }

    //删除Tracks
    private void removeFromFavorites()
    {
        // selectedIndex must still be a valid index into filteredTracks when this runs.
        QobuzItem item =filteredTracks.get(selectedIndex);
        if(item instanceof TrackParams){
            TrackParams track =(TrackParams)item;
            QobuzApi.deleteFavorite("track_ids",track.id,new QobuzApiCallback(){
                @Override
                public void onSuccess(List<QobuzItem> items) {
                    if(adapter!=null){
                        // Removes by index from the shown list and, when a genre filter made it a
                        // separate list, by equality from tracks too; when both names hold one
                        // list, one removal covers both.
                        QobuzItem removed =filteredTracks.remove(selectedIndex);
                        if(tracks!=null && tracks!=filteredTracks){
                            tracks.remove(removed);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(filteredTracks);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable ex, int errorId) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Failure leaves the lists unchanged and only shows a toast with
                                // the track title.
                                WAApplication.instance.showToast(getActivity(), true, track.title+" "+StringResources.getString("qobuz_Delete_fail").toLowerCase());
                            }
                        });
                    }
                }
            });
        }
    }

    //添加Tracks
    private void addFavorite()
    {
        QobuzItem item =filteredTracks.get(selectedIndex);
        if(item instanceof TrackParams){
            TrackParams track =(TrackParams) item;
            // Copied into finals so the callback's toasts can use them.
            final String id =track.id;
            final String title=track.title;
            // On success the lists are not changed; only a toast is shown.
            QobuzApi.addFavorite("track_ids",id,new QobuzApiCallback(){
                @Override
                public void onSuccess(List<QobuzItem> items) {
                    if(handler!=null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, title+" "+resources.getString(R.string.added_to_favorites).toLowerCase());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable ex, int errorId) {
                    if(handler!=null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, title+" "+StringResources.getString("qobuz_Added_failed").toLowerCase());
                            }
                        });
                    }
                }
            });
        }
    }

    private void onMenuItemSelected(int index)
    {
        // index follows the order options were added in buildTrackMenu, and the branch is chosen
        // by id, not by index.
        SongOption so = songOptions.get(index);
        if (so.id == 3)
        {
            if(isFavorite)removeFromFavorites();
            else addFavorite();
        }
        else if (so.id == 4) {
            // Id 4 opens the playlist manager with an AlbumInfo built from the track and a
            // one-element list holding a TrackParams with only its id and title.
            Intent intent =new Intent(getActivity(), TabQobuzMgtActivity.class);
            QobuzItem item =filteredTracks.get(selectedIndex);
            if(item instanceof TrackParams) {
                TrackParams track = (TrackParams) item;
                AlbumInfo album =new AlbumInfo();
                album.artistName =track.artistName;
                album.title =track.title;
                album.id =track.id;
                TrackParams item2 =new TrackParams();
                item2.id =track.id;
                item2.title =track.title;
                intent.putExtra("TabQobuzMgtActivity_data_item", album);
                intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) Arrays.asList(item2));
                startActivity(intent);
            }
        }
        else if (so.id == 5) {
            // Id 5 fills appendTask with the same source, URL and quality used for playback, then
            // queues the chosen track after the current one.
            appendTask.copyFrom(appendTask);
            appendTask.listName ="CurrentQueue";
            appendTask.sourceName ="Qobuz";
            appendTask.searchUrl =String.format("https://www.qobuz.com/api.json/0.2/favorite/getUserFavorites?app_id=%s&offset=0&limit=500&type=%s&user_auth_token=%s",
                    "YOUR_QOBUZ_APP_ID", "tracks", PlayerManager.getInstance().getUserInfo().userAuthToken);
            appendTask.isRadio =false;
            appendTask.quality =""+PlayerManager.getInstance().getQuality();
            appendTrack(so);
        }else if (so.id == 6) {
            // Id 6 opens the artist page from the track's artist id and name, replacing the
            // fragment in R.id.vfrag.
            QobuzItem item =filteredTracks.get(selectedIndex);
            if(item instanceof TrackParams) {
                TrackParams track = (TrackParams) item;
                ArtistFragment fragArtist = new ArtistFragment();
                AlbumInfo album =new AlbumInfo();
                album.artistName =track.artistName;
                album.artistId =track.artistId;
                fragArtist.setArtist(album);
                replaceFragment(getActivity(), R.id.vfrag, fragArtist, true);
            }
        }else if (so.id == 7) {
            // Id 7 opens album detail built from the track, in the same container.
            QobuzItem item =filteredTracks.get(selectedIndex);
            if(item instanceof TrackParams) {
                AlbumDetailFragment fragmentAlbumDetail = new AlbumDetailFragment();
                TrackParams track =(TrackParams)item;
                com.galsaza.model.qobuz.album.AlbumInfo album =track.toAlbum(track);
                fragmentAlbumDetail.setAlbum(album);
                replaceFragment(getActivity(), R.id.vfrag, fragmentAlbumDetail, true);
            }
        }
    }

    //请求数据
    private void loadTracksByType(final String type)
    {
        // Used to learn whether the selected track is still a favorite; results are ignored if the
        // menu was cancelled meanwhile.
        QobuzApi.getFavorites(type,new QobuzApiCallback(){
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                //optionsShown :在点击menu弹出窗口时候 值为true 不弹窗请求数据返回时候 不刷新show menu
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isCurrentInList(items)){
                                isFavorite =true;
                            }else{
                                isFavorite =false;
                            }
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showOptions(rootView);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable throwable, int i) {
                // A failed fetch treats the track as not a favorite, so the menu still opens,
                // offering Add.
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            isFavorite =false;
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showOptions(rootView);
                        }
                    });
                }
            }
        });
    }

    //刷新数据
    private void refreshList()
    {
        // Hides the empty hint while loading; favoriteCallback hides the progress dialog.
        setEmptyVisible(false);
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.getFavorites("tracks",favoriteCallback);
    }

    /**
     * Matches the selected row's id against the fetched items; with items holding ids A and B and
     * B selected, it returns true at the second item, and it returns false when either list is
     * empty.
     */
    private boolean isCurrentInList(List<QobuzItem> items)
    {
        boolean state =false;
        if(items!=null && items.size() >0){
            if(filteredTracks!=null && filteredTracks.size() >0 ){
                QobuzItem current =filteredTracks.get(selectedIndex);
                if(current instanceof TrackParams){
                    TrackParams item =(TrackParams)current;
                    for(int i =0,j = items.size(); i < j; ++i){
                        QobuzItem ti = items.get(i);
                        if(ti instanceof TrackParams){
                            TrackParams item1 =(TrackParams)ti;
                            if(item.id.equals(item1.id)){
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return state;
    }

    //设置文本显示
    private void setEmptyVisible(boolean visible)
    {
        // Shows the shared no-results text when visible, otherwise hides the whole info area.
        if (visible) {
            infoLayout.setVisibility(View.VISIBLE);
            String s = resources.getString(R.string.global_none_search);
            emptyHint.setText(s);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    //过滤数据
    private void filterTracks(){
        // Keeps a track when any of its genre ids equals the numeric id of any selected AlbumItem
        // in the shared genre list; tracks with no genre ids are dropped while that list is
        // non-empty.
        if(tracks!=null){
            if(filteredTracks == null){
                filteredTracks = new ArrayList<>();
            }
            List<QobuzItem> favorites = QobuzFavoritesFragment.favoriteItems;
            if(favorites!=null && favorites.size() >0 ) {
                List<QobuzItem> items = new ArrayList<QobuzItem>();
                for (int i = 0, j = tracks.size(); i < j; ++i) {
                    QobuzItem item = tracks.get(i);
                    if (item instanceof TrackParams) {
                        TrackParams track = (TrackParams) item;
                        if (track.genreIds != null && track.genreIds.size() != 0) {
                            for (int k = 0; k < track.genreIds.size(); k++) {
                                int genreId = track.genreIds.get(k);
                                for (int m = 0, n = favorites.size(); m < n; ++m) {
                                    QobuzItem favoriteItem = favorites.get(m);
                                    if (favoriteItem instanceof AlbumItem) {
                                        AlbumItem album = (AlbumItem) favoriteItem;
                                        if (album.selected) {
                                            // The contains check stops duplicates: a track with
                                            // genres 10 and 64, both selected, is added once. An
                                            // id that is not a number makes parseInt throw
                                            // NumberFormatException.
                                            if (genreId == Integer.parseInt(album.id) && !items.contains(item))
                                                items.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // If the genre list is non-empty but nothing is selected, this leaves an empty
                // result.
                filteredTracks =items;
            }else{
                //未选择流派 则显示全部数据
                filteredTracks =tracks;
            }
        }
    }

    /**
     * Skipped until initPageViews has made the adapter; filtering runs on the calling thread, the
     * view update is posted.
     */
    private void updateList(){
        if(handler!=null && adapter!=null ){
            filterTracks();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(filteredTracks!=null && filteredTracks.size()!=0){
                        setEmptyVisible(false);
                    }else{
                        setEmptyVisible(true);
                    }
                    adapter.setItems(filteredTracks);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only genre-filter events are handled, and they re-filter the cached tracks without a new
     * fetch.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
        if(data instanceof FilterEvent){
            QobuzEventType type =((FilterEvent)data).getType();
            if(type ==QobuzEventType.Type_Favorites_Filter_Genres){
                updateList();
            }
        }
    }
}
