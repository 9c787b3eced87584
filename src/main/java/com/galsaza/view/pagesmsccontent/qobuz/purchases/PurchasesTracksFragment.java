/*
 * Shows the user's purchased tracks in a refreshable list and narrows them by the genres selected
 * in QobuzFavoritesFragment.favoriteItems before handing them to a TrackListAdapter. onResume
 * either redraws the cached purchasedTracks or starts loadPurchases. loadListener stores the
 * result and calls refreshList, which filters into displayedTracks and posts the adapter update
 * through the handler. Tapping a row starts playback at that position. Tapping a row's menu
 * records selectedPosition, fetches the favorite tracks to set isFavorite, then shows an action
 * sheet whose choices onOptionSelected dispatches by option id. A genre filter event received in
 * update re-runs refreshList without a network call.
 */
package com.galsaza.view.pagesmsccontent.qobuz.purchases;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.SongOption;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.genre.AlbumItem;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.purchases.AlbumGroup;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;
import com.galsaza.view.pagesmsccontent.qobuz.favorites.QobuzFavoritesFragment;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * Every position coming from the adapter, and selectedPosition, indexes displayedTracks rather
 * than purchasedTracks, so both lists must not be confused when reading a selected track.
 */
public class PurchasesTracksFragment extends QobuzBaseFragment
{
    private Resources resources;
    /**
     * Created when the fragment is constructed and bound to that thread's looper; API callbacks
     * post all view and toast work through it.
     */
    private Handler handler = new Handler();
    private RelativeLayout emptyContainer = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;
    /**
     * Holds the items of the last successful purchases response; it is assigned the response's
     * list itself rather than a copy.
     */
    private List<QobuzItem> purchasedTracks = new ArrayList<>();
    /**
     * Either the same list object as purchasedTracks (no genre selection), a new filtered list, or
     * a new empty list, depending on filterDisplayedTracks.
     */
    private List<QobuzItem> displayedTracks = new ArrayList<>();
    private TrackListAdapter adapter = null;

    /**
     * First entry of the purchases response; its items become purchasedTracks.
     */
    private AlbumGroup selectedItem = null;
    /**
     * Set when a row's menu is tapped and read later, after the asynchronous favorites lookup, by
     * showOptions, containsSelectedTrack and every option handler.
     */
    private int selectedPosition = 0;
    /**
     * Recomputed by loadData before each sheet is shown; it picks the label of option 3 and
     * whether that option adds or removes the favorite.
     */
    private boolean isFavorite = false;

    /**
     * Callback for getUserPurchases: hiding the refresh and loading indicators is posted to the
     * handler, while storing the list and filtering run on the thread that delivers the callback.
     */
    QobuzApiCallback loadListener = new QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> list) {
            if(handler == null){
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            });

            // A non-null response is expected to start with an AlbumGroup. When its items are
            // null, purchasedTracks keeps its earlier contents, so the list shown does not change.
            if (list != null) {
                selectedItem = (AlbumGroup)list.get(0);
                if(purchasedTracks == null){
                    purchasedTracks = new ArrayList<QobuzItem>();
                }

                if(selectedItem.items != null){
                    purchasedTracks = selectedItem.items;
                }
            }

            // Runs even when the response is null, so the empty hint can still be shown for an
            // empty cache.
            refreshList();
        }

        @Override
        public void onFailure(Throwable error, int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            });
            // On failure the list is redrawn from whatever purchasedTracks already holds, so
            // tracks loaded earlier stay visible.
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Used later by buildTrackMenu, the favorite toasts and the empty hint.
        resources = WAApplication.instance.getResources();

        super.onCreate(savedInstanceState);
        scrollEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle)
    {
        // contentView is kept across view recreation, so inflation and wiring happen only once.
        // initPageViews must run before bindPageListeners, because the latter uses listView and
        // adapter.
        if(contentView == null)
        {
            contentView = inflater.inflate(R.layout.frag_purcharses_tracks, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A non-empty cache is only redrawn, so returning to this page does not refetch. Only a
        // null or empty cache starts a network load; otherwise the user must pull past the end of
        // the list to reload.
        if(purchasedTracks != null && purchasedTracks.size() > 0){
            refreshList();
        }else{
            loadPurchases();
        }
    }

    @Override
    public void initPageViews()
    {
        emptyContainer = (RelativeLayout) contentView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) contentView.findViewById(R.id.vinfolayout);
        emptyHintView = (TextView) contentView.findViewById(R.id.vemptyHint);
        listView = (PTRListView) contentView.findViewById(R.id.vlist);
        // Only pulling from the end of the list fires onRefresh, which calls loadPurchases.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xFFFFFFFF));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        initPageView(contentView);

        // The adapter must exist before bindPageListeners, which attaches the row and menu
        // listeners to it, and before refreshList, which returns early while it is null.
        adapter = new TrackListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners()
    {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadPurchases();
            }
        });

        adapter.setOnItemClickListener(new TrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is an index into displayedTracks.
                playTrack(position);
            }
        });

        adapter.setOnItemMenuClickListener(new TrackListAdapter.OnItemMenuClickListener() {
            @Override
            public void onMenuClick(int position) {
                // Stored before the asynchronous favorites lookup because every later step of the
                // menu flow reads the selection from this field.
                selectedPosition = position;
                loadTrackOptions();
            }
        });
    }

    private void playTrack(int position)
    {
        // The header describes the new queue. Its list name joins three localized strings, the
        // last two lowercased; for example "Qobuz", "Purchases" and "Tracks" give "Qobuz purchases
        // tracks". The quality comes from PlayerManager, and the search URL embeds the logged-in
        // user's auth token.
        PlaylistHeader item = new PlaylistHeader();
        item.sourceName = "Qobuz";
        item.listName = StringResources.getString("qobuz_Qobuz") + " " + StringResources.getString("qobuz_Purchases").toLowerCase() + " " + StringResources.getString("qobuz_Tracks").toLowerCase();
        item.quality = "" + PlayerManager.getInstance().getQuality();
        item.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/purchase/getUserPurchases?app_id=%s&user_auth_token=%s", "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getLoginInfo().authToken);

        // One entry per displayed track keeps the queue the same length as the list, so position
        // selects the same slot.
        List<AlbumInfo> albumInfoList = new ArrayList<>();
        for(int i = 0 ; i < this.displayedTracks.size() ; i ++){
            AlbumInfo albumInfo = new AlbumInfo();
            albumInfoList.add(albumInfo);
        }

        PlaybackService.play(item, albumInfoList, position);
        ((MusicContentPagersActivity) getActivity()).showPlayView(true);
    }

    private void loadTrackOptions() {
        // Set before the request so loadData's callbacks can tell whether the sheet is still
        // wanted; cancelling or picking an option clears it, and a late result is then dropped.
        this.optionsShown = true;
        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // Fetches the favorite tracks; the result decides isFavorite and then opens the sheet.
        loadData("tracks");
    }

    /**
     * Appends five options in a fixed order with ids 3 to 7, and onOptionSelected dispatches by
     * those ids. It only appends, so songOptions must be cleared first, as loadOptions does, or
     * entries repeat.
     */
    private void buildTrackMenu() {
        SongOption songOption1 = new SongOption();
        songOption1.checked = true;
        songOption1.enabled = true;
        songOption1.id = 3;

        // Both icon and title follow isFavorite, so the first option reads as delete for a
        // favorite track and as add otherwise.
        if (isFavorite) {
            songOption1.iconResId = R.drawable.icon_option0;
            songOption1.title = resources.getString(R.string.Delete_from_Favorites);
        } else {
            songOption1.iconResId = R.drawable.icon_option1;
            songOption1.title = StringResources.getString("qobuz_Add_to_Favorites");
        }
        this.songOptions.add(songOption1);

        SongOption songOption2 = new SongOption();
        songOption2.checked = true;
        songOption2.enabled = true;
        songOption2.id = 4;
        songOption2.iconResId = R.drawable.icon_option2;
        songOption2.title = StringResources.getString("qobuz_Add_to_Playlists");
        this.songOptions.add(songOption2);

        SongOption songOption3 = new SongOption();
        songOption3.checked = true;
        songOption3.enabled = true;
        songOption3.id = 5;
        songOption3.iconResId = R.drawable.icon_option3;
        songOption3.title = StringResources.getString("qobuz_Play_next");
        // Play next is enabled only when a current device exists and its capabilities contain
        // SONGLIST-NETWORK or SONGLIST-LOCAL; a device with neither gets a disabled option.
        DeviceInfo _device = WAApplication.instance.currentDevice;
        if (_device != null && (_device.status.getCapabilities().contains("SONGLIST-NETWORK") || _device.status.getCapabilities().contains("SONGLIST-LOCAL"))) {
            songOption3.enabled = true;
        } else {
            songOption3.enabled = false;
        }
        this.songOptions.add(songOption3);

        SongOption songOption4 = new SongOption();
        songOption4.checked = true;
        songOption4.enabled = true;
        songOption4.id = 6;
        songOption4.iconResId = R.drawable.icon_option4_an;
        songOption4.title = StringResources.getString("qobuz_See_Artist");
        this.songOptions.add(songOption4);

        SongOption songOption5 = new SongOption();
        songOption5.checked = true;
        songOption5.enabled = true;
        songOption5.id = 7;
        songOption5.iconResId = R.drawable.icon_option5_an;
        songOption5.title = StringResources.getString("qobuz_See_Album");
        this.songOptions.add(songOption5);
    }

    @Override
    public void loadOptions() {
        // When the fragment is not active, songOptions is left unchanged, so the popup receives
        // whatever the list held before.
        if (this.isActive()) {
            if (this.songOptions != null) {
                this.songOptions.clear();
            }
            buildTrackMenu();
        }
    }

    @Override
    protected void showOptions(View rootView)
    {
        // Only displayed items that are TrackParams and convert to a non-null AlbumInfo go into
        // the song list handed to showSongList together with selectedPosition.
        List<AlbumInfo> songList = new ArrayList<>();

        for(int i = 0 ; i < displayedTracks.size() ; i ++){
            QobuzItem item = displayedTracks.get(i);
            if(item instanceof TrackParams) {
                TrackParams qTrack = (TrackParams)item;
                AlbumInfo albumInfo = qTrack.toAlbumInfo(qTrack);
                if (albumInfo != null) {
                    songList.add(albumInfo);
                }
            }
        }

        showSongList(songList, selectedPosition);
        // Rebuilds songOptions from the isFavorite value loadData has just set, before they are
        // given to the popup.
        this.loadOptions();

        this.optionsPopup.setItems(songOptions);
        this.optionsPopup.showAtLocation(rootView, 81, 0, 0);
        this.optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
            @Override
            public void onCancel() {
                // Clearing the flag makes any favorites result that is still in flight return
                // without reopening the sheet.
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });
        this.optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {
            @Override
            public void onItemSelected(int index, List<SongOption> options) {
                optionsShown = false;
                // index is the position of the tapped entry in songOptions, which onOptionSelected
                // maps back to an option id.
                onOptionSelected(index);
                optionsPopup.dismiss();
            }
        });
    }

    /**
     * Acts on the track at selectedPosition; items that are not TrackParams are ignored.
     */
    private void removeFromFavorites() {
        QobuzItem item = displayedTracks.get(selectedPosition);
        if (item instanceof TrackParams) {
            TrackParams qobuzTrack = (TrackParams)item;
            // A failure is reported with a toast. isFavorite is only recomputed the next time the
            // sheet is opened through loadData.
            QobuzApi.removeFavorite("track_ids", qobuzTrack.id, new QobuzApiCallback() {
                @Override
                public void onSuccess(List<QobuzItem> list) {

                }

                @Override
                public void onFailure(Throwable error, int errorCode) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.showToast(getActivity(), true, qobuzTrack.title + " " + StringResources.getString("qobuz_Delete_fail").toLowerCase());
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Title and id are copied into finals so the callbacks can build their toasts. Both outcomes
     * post a toast through the handler; a successful add does not update isFavorite, which is
     * recomputed the next time the sheet opens.
     */
    public void addToFavorites() {
        QobuzItem item = displayedTracks.get(selectedPosition);
        if (item instanceof TrackParams) {
            TrackParams qobuzTrack = (TrackParams)item;
            final String title = qobuzTrack.title;
            final String trackId = qobuzTrack.id;

            QobuzApi.addFavorite("track_ids", trackId, new QobuzApiCallback() {
                @Override
                public void onSuccess(List<QobuzItem> list) {
                    if(handler == null){
                        return;
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            WAApplication.instance.showToast(getActivity(), true, title + " " + resources.getString(R.string.added_to_favorites).toLowerCase());
                        }
                    });
                }

                @Override
                public void onFailure(Throwable error, int errorCode) {
                    if(handler == null){
                        return;
                    }

                    handler.post(new Runnable() {
                        public void run() {
                            WAApplication.instance.showToast(getActivity(), true, title + " " + StringResources.getString("qobuz_Added_failed").toLowerCase());
                        }
                    });
                }
            });
        }
    }

    /**
     * position indexes songOptions, and the branch is chosen by the option's id. For example,
     * tapping the second entry gives id 4, which opens the playlist screen; an id outside 3 to 7
     * does nothing.
     */
    protected void onOptionSelected(int position)
    {
        SongOption songOption = this.songOptions.get(position);
        if (songOption.id == 3)  // add to / delete from favorites
        {
            if (isFavorite) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        } else if (songOption.id == 4) { // add to playlist
            // The playlist screen receives the track packed as an album object (its title, artist
            // and id) plus a one-element TrackParams list under the two extra keys shown.
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            QobuzItem item = displayedTracks.get(selectedPosition);
            if (item instanceof TrackParams) {
                TrackParams qobuzTrack = (TrackParams)item;
                com.galsaza.model.qobuz.album.AlbumInfo album = new com.galsaza.model.qobuz.album.AlbumInfo();
                album.artistName = qobuzTrack.artistName;
                album.title = qobuzTrack.title;
                album.id = qobuzTrack.id;

                TrackParams param = new TrackParams();
                param.trackId = qobuzTrack.id;
                param.title = qobuzTrack.title;

                intent.putExtra("TabQobuzMgtActivity_data_item", album);
                // The cast relies on the fixed-size list returned by Arrays.asList being
                // serializable, which the Intent extra requires.
                intent.putExtra("TabQobuzMgtActivity_tracks",(Serializable) Arrays.asList(new TrackParams[]{param}));
                startActivity(intent);
            }
        } else if (songOption.id == 5) { // play next
            appendTask.copyFrom(appendTask);
            appendTask.listName = "CurrentQueue";
            appendTask.sourceName = "Qobuz";
            // The queue entry gets the same purchases search URL and quality as playTrack, with
            // the list name CurrentQueue, before appendTrack adds the track.
            appendTask.searchUrl = String.format("https://www.qobuz.com/api.json/0.2/purchase/getUserPurchases?app_id=%s&user_auth_token=%s", "YOUR_QOBUZ_APP_ID", PlayerManager.getInstance().getLoginInfo().authToken);
            appendTask.isRadio = false;
            appendTask.quality = "" + PlayerManager.getInstance().getQuality();
            appendTrack(songOption);
        } else if (songOption.id == 6) { // see artist
            QobuzItem item = displayedTracks.get(selectedPosition);
            if (item instanceof TrackParams) {
                TrackParams qobuzTrack = (TrackParams)item;
                // The artist page is given only the artist name and id, wrapped in an album
                // object.
                ArtistFragment artistFragment = new ArtistFragment();
                com.galsaza.model.qobuz.album.AlbumInfo album = new com.galsaza.model.qobuz.album.AlbumInfo();
                album.artistName = qobuzTrack.artistName;
                album.artistId = qobuzTrack.artistId;
                artistFragment.setArtist(album);
                replaceFragment(getActivity(), R.id.vfrag, artistFragment, true);
            }
        } else if (songOption.id == 7) { // see album
            QobuzItem item = displayedTracks.get(selectedPosition);
            if (item instanceof TrackParams) {
                AlbumDetailFragment albumDetailFragment = new AlbumDetailFragment();
                TrackParams qobuzTrack = (TrackParams)item;
                // toAlbum builds the album model from the track itself for the detail page.
                albumDetailFragment.setAlbum(qobuzTrack.toAlbum(qobuzTrack));
                replaceFragment(getActivity(), R.id.vfrag, albumDetailFragment, true);
            }
        }
    }

    /**
     * On success isFavorite comes from whether the selected track's id appears among the returned
     * favorites; on failure it is set to false, so the sheet still opens and offers "add". Either
     * way the loading indicator is hidden and showOptions runs on the handler's thread.
     */
    private void loadData(String resource)
    {
        QobuzApi.getFavorites(resource, new QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> list) {
                // The sheet was cancelled or an option was picked while the request ran, so the
                // result is ignored.
                if (optionsShown == false) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (containsSelectedTrack(list)) {
                            isFavorite = true;
                        } else {
                            isFavorite = false;
                        }
                        WAApplication.instance.showLoading(getActivity(), false, null);
                        showOptions(contentView);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
                if (optionsShown == false) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFavorite = false;
                        WAApplication.instance.showLoading(getActivity(), false, null);
                        showOptions(contentView);
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the displayed item at selectedPosition is a TrackParams and some
     * TrackParams in list has an equal id. For example, a selected id "42" against ids "7" and
     * "42" matches at the second element. A null or empty list, or no displayed tracks, gives
     * false.
     */
    private boolean containsSelectedTrack(List<QobuzItem> list) {
        boolean result = false;
        if (list == null || list.size() <= 0) {
            return result;
        }

        if(displayedTracks == null || displayedTracks.size() <= 0) {
           return result;
        }

        QobuzItem item = displayedTracks.get(selectedPosition);
        if (!(item instanceof TrackParams)) {
            return result;
        }

        TrackParams qobuzTrack = (TrackParams)item;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            QobuzItem element = list.get(i);
            if (!(element instanceof TrackParams)) {
               continue;
            }
            TrackParams track = (TrackParams)element;
            // equals is called on the selected track's id, so that id must be non-null; list
            // elements with a null id simply do not match.
            if (qobuzTrack.id.equals(track.id)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Hides the empty hint and shows the loading indicator; loadListener hides the indicator again
     * and redraws the list.
     */
    private void loadPurchases(){
        setEmptyHintVisible(false);
        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.getUserPurchases(loadListener);
    }

    private void setEmptyHintVisible(boolean flag){
        if(flag){
            infoLayout.setVisibility(View.VISIBLE);
            // The localized format string is filled with the lowercased tracks label.
            String hintInfo = String.format(resources.getString(R.string.No_available_in_your), StringResources.getString("qobuz_Tracks").toLowerCase());
            emptyHintView.setText(hintInfo);
        }else{
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With no purchases, displayedTracks becomes a new empty list and the hint is posted. When
     * favoriteItems is non-empty, only tracks with at least one genre id equal to the id of a
     * selected AlbumItem are kept, in purchase order. If none is selected, the result is empty.
     * Items that are not TrackParams are dropped. Example: genreIds [10, 64] with a selected item
     * whose id is "64" keeps the track once.
     */
    private void filterDisplayedTracks(){
        if(purchasedTracks != null && purchasedTracks.size() > 0) {
            if(displayedTracks == null) {
                displayedTracks = new ArrayList<>();
            }

            // Filter by genres
            List<QobuzItem> filteredAlbumItems = QobuzFavoritesFragment.favoriteItems;
            if(filteredAlbumItems != null && filteredAlbumItems.size() > 0){
                List<QobuzItem> newList = new ArrayList<>();
                int size = purchasedTracks.size();
                for(int i = 0 ; i < size ; i ++){
                    QobuzItem item = purchasedTracks.get(i);
                    if(item instanceof TrackParams){
                        TrackParams track = (TrackParams) item;
                        if(track.genreIds != null && track.genreIds.size() != 0){
                            for(int j = 0 ; j < track.genreIds.size() ; j ++) {
                                int genreId = track.genreIds.get(j);
                                int size2 = filteredAlbumItems.size();
                                for(int k = 0 ; k < size2 ; k ++) {
                                    QobuzItem album2 = filteredAlbumItems.get(k);
                                    if (album2 instanceof AlbumItem) {
                                        AlbumItem itemAlbum = (AlbumItem)album2;
                                        if(itemAlbum.selected) {
                                            // Selected genre ids must be numeric strings;
                                            // Integer.parseInt throws NumberFormatException
                                            // otherwise.
                                            int id = Integer.parseInt(itemAlbum.id);
                                            // The contains check keeps a track that matches
                                            // several selected genres from being added more than
                                            // once.
                                            if (genreId == id && !newList.contains(item)) {
                                                newList.add(item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                displayedTracks = newList;
            }else{
                // No selection means displayedTracks and purchasedTracks become the same list
                // object.
                displayedTracks = purchasedTracks;
            }
        }else{
            displayedTracks = new ArrayList<>();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setEmptyHintVisible(true);
                }
            });
        }
    }

    private void refreshList(){
        // This does nothing until onCreateView has built the adapter. Filtering runs on the
        // calling thread; only view updates are posted.
        if(handler == null || adapter == null){
            return;
        }

        filterDisplayedTracks();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Picks the hint's visibility from the freshly filtered list, which also hides a
                // hint left over from an earlier empty state.
                if(displayedTracks == null || displayedTracks.size() == 0) {
                    setEmptyHintVisible(true);
                }else{
                    setEmptyHintVisible(false);
                }

                // The adapter is handed the displayedTracks list itself, so it shows exactly the
                // list later indexed by position.
                adapter.setItems(displayedTracks);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The base class handles the event first. Only a FilterEvent of type
     * Type_Purchases_Filter_Genres triggers a refresh, which refilters the cached purchasedTracks
     * without a network request.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        FilterEvent event = null;
        if (data instanceof FilterEvent) {
            event = (FilterEvent)data;
            if(event.getType() == QobuzEventType.Type_Purchases_Filter_Genres){
                refreshList();
            }
        }
    }
}
