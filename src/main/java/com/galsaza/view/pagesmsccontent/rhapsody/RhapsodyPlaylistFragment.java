/*
 * Shows the tracks of one Rhapsody playlist in a pull-to-refresh list under a header that holds
 * the playlist image and the option, preset and play buttons. Callers pass in the playlist, an
 * optional preloaded track list, the editable flag and a MyPlaylistsFragment through setters
 * before the view is built; createView builds the views once, and onFragAnimationEnd either shows
 * the preloaded tracks or fetches them with RhapsodyApi.loadTracks into a TrackLoadCallback.
 * Tapping a track or the play button builds a PlaylistHeader whose searchUrl names the playlist's
 * tracks endpoint. It then either queues playback on PlaybackService or, in alarm mode, passes the
 * choice to AlarmMusicSelectActivity. The options popup drives saving to My Music, deleting the
 * playlist and removing one track, and each of these ends in an inner handler that updates the
 * tracks field, the view or the back stack.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackLoader;
import com.wiimu.util.Logger;
import com.galsaza.api.rhapsody.AccountManager;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.ItemCallback;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;
import com.galsaza.view.pagesmsccontent.rhapsody.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.apache.http.Header;

import app.core.AppConfig;

public class RhapsodyPlaylistFragment extends RhapsodyBaseFragment {
   /**
    * Title bar from the root layout, looked up and made visible in initPageViews.
    */
   View headerView;
   /**
    * Set in createView from the host activity before initPageViews runs, and used only by
    * initHeader to inflate the list header.
    */
   private LayoutInflater inflater = null;
   private Button backButton = null;
   private TextView titleView = null;
   private Button moreButton = null;
   /**
    * Must be set before createView, because initPageViews reads playlist.name with no null check;
    * most other paths skip their work when it is null.
    */
   private Playlist playlist = null;
   /**
    * List header row. It stays GONE until showTracks receives a non-empty list.
    */
   private View headerLayout = null;
   private Button optionButton = null;
   private Button presetButton = null;
   private Button playButton = null;
   private ImageView headerImage = null;
   private RhapsodyTrackListAdapter trackAdapter = null;
   /**
    * Current track list, shared by the adapter, the item click listener, togglePlay and the option
    * handlers; showTracks and RemoveTrackHandler replace it as a whole rather than editing it in
    * place.
    */
   private List<CatalogItem> tracks = null;
   /**
    * When true, the delete-playlist and remove-track actions (onNapsterOption1 and
    * onNapsterOption3) are allowed and their popup flags are switched on.
    */
   private boolean editable = false;
   /**
    * Told about a successful delete through updatePlaylist; may stay null, in which case the
    * delete only pops the back stack.
    */
   private MyPlaylistsFragment callback = null;
   RhapsodyTrackLoader.TrackLoadCallback itemSelectListener = new RhapsodyTrackLoader.TrackLoadCallback() {
      // Runs when a track row's options control is used; it fills the shared options popup for
      // that single track and then shows it.
      @Override
      public void onItemOptions(int position, List<CatalogItem> items) {
         if(items != null && items.size() != 0) {
            // Conversion keeps order, so position indexes the converted songs list and items the
            // same way, and showSongList can record the tapped entry.
            List songs = new ArrayList<>();
            for(CatalogItem item : items) {
               songs.add(RhapsodyItem.fromCatalogItem(item));
            }

            RhapsodyPlaylistFragment.this.showSongList(songs, position);
            // Popup flags by index: 0 and 1 are off for a track, 2 is on, and 3 follows editable,
            // the same flag that onNapsterOption3 checks before removing a track.
            RhapsodyPlaylistFragment.this.setOptionChecked(0, false);
            RhapsodyPlaylistFragment.this.setOptionChecked(1, false);
            RhapsodyPlaylistFragment.this.setOptionChecked(2, true);
            RhapsodyPlaylistFragment.this.setOptionChecked(3, RhapsodyPlaylistFragment.this.editable);
            // Each of these helpers gets the tapped CatalogItem, so position must be inside items.
            RhapsodyPlaylistFragment.this.updateTrackFavoriteButtons(items.get(position));
            RhapsodyPlaylistFragment.this.addTrackToFavorites(items.get(position));
            RhapsodyPlaylistFragment.this.updateFollowButtons(items.get(position));
            RhapsodyPlaylistFragment.this.queryTrackStatus(items.get(position));
            RhapsodyPlaylistFragment.this.updatePlayNextOption();
            RhapsodyPlaylistFragment.this.setOptionChecked(9, true);
            RhapsodyPlaylistFragment.this.setOptionChecked(10, true);
            // The popup is anchored to rootView and shown only after every flag and state query
            // above has been set.
            RhapsodyPlaylistFragment.this.showOptions(RhapsodyPlaylistFragment.this.rootView);
         }
      }
   };
   /**
    * One listener serves all five buttons and picks the action by comparing view identity, so it
    * must be bound after initPageViews has assigned those fields.
    */
   private View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if(view == RhapsodyPlaylistFragment.this.backButton) {
            FragmentUtils.popBackStack(RhapsodyPlaylistFragment.this.getActivity());
         } else if(view == RhapsodyPlaylistFragment.this.moreButton) {
            // The more button replaces the content in R.id.vfrag with a new search fragment.
            RhapsodySearchFragment searchFragment = new RhapsodySearchFragment();
            RhapsodyBaseFragment.replaceFragment(RhapsodyPlaylistFragment.this.getActivity(), R.id.vfrag, searchFragment, true);
         } else if(view == RhapsodyPlaylistFragment.this.optionButton) {
            RhapsodyPlaylistFragment.this.onOptionClicked();
         } else if(view == RhapsodyPlaylistFragment.this.playButton) {
            RhapsodyPlaylistFragment.this.togglePlay();
         } else if(view == RhapsodyPlaylistFragment.this.presetButton) {
            RhapsodyPlaylistFragment.this.savePreset();
         }
      }
   };
   /**
    * These handlers and callbacks are created lazily the first time they are needed and reused for
    * later requests.
    */
   DeletePlaylistHandler deleteHandler;
   SaveToMusicHandler saveHandler = null;
   PlaylistLoadCallback playlistLoadCallback;
   TrackLoadCallback tracksLoadCallback = null;

   // Returns true when the device is playing one of the given tracks from Rhapsody, and syncs the play button.
   private boolean isCurrentPlaylistPlaying(List<CatalogItem> list) {
      // Starts false and becomes true only when a track id matches what the device is playing.
      boolean playing = false;
      DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
      // With no current device it returns false and leaves the play button alone.
      if(deviceInfo != null) {
         PlayStatus playStatus = deviceInfo.playStatus;
         // Only a Rhapsody source is checked; for any other source the result is false and the
         // button is not touched.
         if(playStatus.getSource().contains("Rhapsody")) {
            if(list != null && list.size() != 0) {
               for(int i = 0; i < list.size(); i++) {
                  // The first track that isSameStation matches sets the button from the device's
                  // status; for example, if the second of three tracks matches and the device
                  // reports PAUSED_PLAYBACK, the pause icon is shown and the method returns true.
                  if(this.isSameStation(list.get(i).id)) {
                     this.updatePlayButton(playStatus.getStatus());
                     return true;
                  }
               }
               // A non-empty list with no match returns false without resetting the button; only a
               // null or empty list falls through to the STOPPED icon below.
               return playing;
            }
            this.updatePlayButton("STOPPED");
         }
      }

      return playing;
   }

   private void loadHeaderImage() {
      if(this.playlist != null) {
         // The playlist id is put into the montage image path; for an id "abc" the result ends in
         // /playlists/abc/albums/images/500x500.jpeg?montage=1x1.
         String url = String.format(RhapsodyApi.playlistImageBase() + "/playlists/%s/albums/images/500x500.jpeg?montage=1x1",
               this.playlist.id);
         this.loadBitmapInto(this.headerImage, url);
      }
   }

   /**
    * Fills the popup with playlist-level actions: the single entry at position 0 is built from the
    * playlist itself.
    */
   private void onOptionClicked() {
      List<AlbumInfo> items = new ArrayList<>();
      items.add(RhapsodyItem.fromPlaylist(this.playlist));
      this.showSongList(items, 0);
      // Exactly one of flags 0 and 1 is on: 1 for an editable playlist and 0 for one that is not.
      // Flags 2 through 14 are all switched off below.
      this.setOptionChecked(1, this.editable);
      this.setOptionChecked(0, !this.editable);
      this.setOptionsChecked(false, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
      this.showOptions(this.rootView);
   }

   /**
    * Builds an alarm resource that starts at the one-based track position, so the first track
    * (position 0) gives startIndex 1. The cast requires the host to be AlarmMusicSelectActivity,
    * and callers reach this method only in alarm mode.
    */
   private void openAlarmSelection(org.teleal.cling.support.c.a.b.e.PlaylistHeader item, int position) {
      org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource();
      resource.searchUrl = item.searchUrl;
      resource.startIndex = position + 1;
      KeyValueItem keyValueItem = new KeyValueItem("Rhapsody", resource);
      keyValueItem.setLabel(item.listName);
      ((AlarmMusicSelectActivity)this.getActivity()).onMusicItemSelected(keyValueItem);
   }

   private void savePlaylistToMyMusic(List<CatalogItem> list, Playlist target) {
      // A null or empty list sends nothing and leaves the popup open.
      if(list != null && list.size() != 0) {
         // The popup is dismissed through uiHandler, so it is touched on that handler's thread
         // even when this is called from a load callback.
         this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
               if(RhapsodyPlaylistFragment.this.optionsPopup != null && RhapsodyPlaylistFragment.this.optionsPopup.isShowing()) {
                  RhapsodyPlaylistFragment.this.optionsPopup.dismiss();
               }
            }
         });
         if(this.saveHandler == null) {
            this.saveHandler = new SaveToMusicHandler();
         }

         // Writes the whole list into the target playlist, which is the one found by loadPlaylist
         // in PlaylistLoadCallback.
         RhapsodyApi.savePlaylist(this.sourceId, list, target.id, this.saveHandler);
      }
   }

   /**
    * Confirms before deleting. Cancel only closes the dialog; the Delete option closes it and then
    * sends the request for target.id, reusing deleteHandler.
    */
   private void showDeleteDialog(final Playlist target) {
      DialogHelper.show(this.getActivity(),
            StringResources.getString(WAApplication.instance, 0, "napster_Delete_Playlist"),
            StringResources.getString(WAApplication.instance, 0, "napster_Are_you_sure_you_want_to_delete_this_playlist_"),
            StringResources.getString(WAApplication.instance, 0, "napster_Cancel"),
            StringResources.getString(WAApplication.instance, 0, "napster_Delete"),
            new MessageDialog.DialogActionListener() {
               @Override
               public void onCancel() {
                  DialogHelper.dismiss();
               }

               @Override
               public void onOption() {
                  DialogHelper.dismiss();
                  if(RhapsodyPlaylistFragment.this.deleteHandler == null) {
                     RhapsodyPlaylistFragment.this.deleteHandler = new DeletePlaylistHandler();
                  }

                  RhapsodyApi.deletePlaylist(RhapsodyPlaylistFragment.this.sourceId, target.id, RhapsodyPlaylistFragment.this.deleteHandler);
               }
            });
   }

   private void showTracks(List<CatalogItem> list) {
      // For a non-empty list the header is shown, the empty view is hidden, the list is stored and
      // given to the adapter, and the play button is synced against it.
      if(list != null && list.size() != 0) {
         this.headerLayout.setVisibility(View.VISIBLE);
         this.showEmptyView(this.rootView, false, null);
         this.tracks = list;
         this.trackAdapter.setTracks(this.tracks);
         this.isCurrentPlaylistPlaying(this.tracks);
      } else {
         // For a null or empty list the header is hidden and a no-tracks message is shown. The
         // adapter is cleared, and passing null makes isCurrentPlaylistPlaying show the STOPPED
         // icon when the device source is Rhapsody.
         this.headerLayout.setVisibility(View.GONE);
         this.showEmptyView(this.rootView, true, StringResources.getString(WAApplication.instance, 0, "napster_No_tracks_in_this_playlist"));
         this.trackAdapter.setTracks(null);
         this.isCurrentPlaylistPlaying(null);
      }
   }

   /**
    * Builds a ShareInfo for the playlist and hands it to PresetSaver: url is the playlist's tracks
    * endpoint, presetDetail is the same montage image URL as the header, and playback starts at
    * index 0 with offset 0. userName comes from the account for sourceId.
    */
   private void savePreset() {
      if(this.playlist != null) {
         ShareInfo shareInfo = new ShareInfo();
         shareInfo.activity = this.getActivity();
         shareInfo.anchorView = this.rootView;
         shareInfo.presetId = 0L;
         shareInfo.url = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", this.playlist.id,
               "YOUR_RHAPSODY_API_KEY");
         shareInfo.name = this.playlist.name;
         shareInfo.index = 0;
         shareInfo.offset = 0;
         shareInfo.presetDetail = String.format(RhapsodyApi.playlistImageBase() + "/playlists/%s/albums/images/500x500.jpeg?montage=1x1",
               this.playlist.id);
         shareInfo.subtitle = null;
         shareInfo.title = this.playlist.name;
         shareInfo.source = "Rhapsody";
         shareInfo.artist = null;
         shareInfo.metadata = null;
         shareInfo.enabled = false;
         shareInfo.userName = AccountManager.getInstance().getAccount(this.sourceId).name;
         new PresetSaver().savePreset(shareInfo);
      }
   }

   private void togglePlay() {
      // In alarm mode the play button chooses the playlist for the alarm starting at the first
      // track, which openAlarmSelection turns into startIndex 1.
      if(this.isAlarmMode) {
         if(this.playlist != null) {
            org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
            item.listName = this.playlist.name;
            item.sourceName = "Rhapsody";
            item.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", this.playlist.id,
                  "YOUR_RHAPSODY_API_KEY");
            this.openAlarmSelection(item, 0);
         }
      } else {
         DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
         if(deviceInfo != null) {
            PlayStatus playStatus = deviceInfo.playStatus;
            // When the device is already playing this playlist, the status steps through a cycle:
            // STOPPED and PAUSED_PLAYBACK call play and become PLAYING, and PLAYING calls pause
            // and becomes PAUSED_PLAYBACK.
            if(this.isCurrentPlaylistPlaying(this.tracks)) {
               String status = playStatus.getStatus();
               if(status.equals("STOPPED")) {
                  WAApplication.instance.getPlaybackService().play();
                  status = "PLAYING";
               } else if(status.equals("PLAYING")) {
                  WAApplication.instance.getPlaybackService().pause();
                  status = "PAUSED_PLAYBACK";
               } else if(status.equals("PAUSED_PLAYBACK")) {
                  WAApplication.instance.getPlaybackService().play();
                  status = "PLAYING";
               }

               // The new status is written into playStatus and the button right away, without
               // waiting for the device to report it. Any status other than the three above is
               // written back unchanged.
               playStatus.setStatus(status);
               this.updatePlayButton(status);
            } else if(!this.checkSubscription() && this.playlist != null) {
               org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
               item.listName = this.playlist.name;
               item.sourceName = "Rhapsody";
               item.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s", this.playlist.id,
                     "YOUR_RHAPSODY_API_KEY");
               PlaybackService.playQueue(item, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[0]);
               this.setLoading(true);
            }
         }
      }
   }

   /**
    * Has no effect in alarm mode. An unknown status string leaves the background as it is, and
    * status must not be null.
    */
   private void updatePlayButton(String status) {
      if(!this.isAlarmMode) {
         if(status.equals("STOPPED")) {
            this.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
         } else if(status.equals("PLAYING")) {
            this.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
         } else if(status.equals("PAUSED_PLAYBACK")) {
            this.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
         }
      }
   }

   /**
    * Builds the list header and the adapter; ptrListView must already be assigned, which is why
    * initPageViews calls this last.
    */
   private void initHeader() {
      this.headerLayout = this.inflater.inflate(R.layout.rhapsody_header_layout, null);
      // The header spans the full screen width and is px150 tall.
      this.headerLayout.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.screenWidth,
            this.resources.getDimensionPixelOffset(R.dimen.px150)));
      this.headerImage = (ImageView)this.headerLayout.findViewById(R.id.vcontent_header_img);
      this.optionButton = (Button)this.headerLayout.findViewById(R.id.voption);
      // INVISIBLE rather than GONE, so the option button keeps its space in alarm mode.
      this.optionButton.setVisibility(this.isAlarmMode ? View.INVISIBLE : View.VISIBLE);
      this.presetButton = (Button)this.headerLayout.findViewById(R.id.vpreset);
      this.playButton = (Button)this.headerLayout.findViewById(R.id.vplay);
      // When the preset button is hidden, the play button is aligned to the parent's right edge
      // (ALIGN_PARENT_RIGHT) with a fixed margin, so the gap is taken up.
      if(AppConfig.hidePreset || this.isAlarmMode) {
         this.presetButton.setVisibility(View.GONE);
         RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.playButton.getLayoutParams();
         layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         layoutParams.rightMargin = this.resources.getDimensionPixelSize(R.dimen.px40);
         this.playButton.setLayoutParams(layoutParams);
      }

      // The header is added to the inner ListView before the adapter is set, and it stays hidden
      // until showTracks has tracks to show.
      this.ptrListView.getRefreshableView().addHeaderView(this.headerLayout);
      this.headerLayout.setVisibility(View.GONE);
      // The adapter reports per-track option taps back through itemSelectListener.
      this.trackAdapter = new RhapsodyTrackListAdapter(this);
      this.trackAdapter.setAlarmMode(this.isAlarmMode);
      this.trackAdapter.setTrackCallback(this.itemSelectListener);
      this.ptrListView.setAdapter(this.trackAdapter);
      // The image is requested at once, because it needs only the playlist id and not the tracks.
      this.loadHeaderImage();
   }

   @Override
   public void bindPageListeners() {
      this.backButton.setOnClickListener(this.clickListener);
      this.moreButton.setOnClickListener(this.clickListener);
      this.optionButton.setOnClickListener(this.clickListener);
      this.presetButton.setOnClickListener(this.clickListener);
      this.playButton.setOnClickListener(this.clickListener);
      this.ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps do nothing when checkSubscription returns true.
            if(!RhapsodyPlaylistFragment.this.checkSubscription()) {
               // List positions include header rows, so the header count is subtracted; with the
               // one header, tapping position 3 gives track index 2, and tapping the header gives
               // -1, which the range check rejects.
               int index = position - RhapsodyPlaylistFragment.this.ptrListView.getRefreshableView().getHeaderViewsCount();
               if(index >= 0 && index < RhapsodyPlaylistFragment.this.tracks.size()) {
                  Logger.log("RHAPSODY", "pos: " + index);
                  if(RhapsodyPlaylistFragment.this.playlist != null) {
                     org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                     item.listName = RhapsodyPlaylistFragment.this.playlist.name;
                     item.sourceName = "Rhapsody";
                     item.searchUrl = String.format(RhapsodyApi.baseUrl() + "/playlists/%s/tracks?apikey=%s",
                           RhapsodyPlaylistFragment.this.playlist.id, "YOUR_RHAPSODY_API_KEY");
                     if(RhapsodyPlaylistFragment.this.isAlarmMode) {
                        RhapsodyPlaylistFragment.this.openAlarmSelection(item, index);
                     } else {
                        // The queue holds one empty AlbumInfo per loaded track, so the tapped
                        // index falls inside it. Playback then starts at that index of the
                        // playlist named by searchUrl.
                        List<AlbumInfo> queue = new ArrayList<>();
                        for(int i = 0; i < RhapsodyPlaylistFragment.this.tracks.size(); i++) {
                           queue.add(new AlbumInfo());
                        }

                        PlaybackService.playQueue(item, queue, index, new Object[0]);
                        RhapsodyPlaylistFragment.this.setLoading(true);
                     }
                  }
               }
            }
         }
      });
   }

   @Override
   public void initPageViews() {
      this.headerView = this.rootView.findViewById(R.id.vheader);
      this.headerView.setVisibility(View.VISIBLE);
      this.backButton = (Button)this.rootView.findViewById(R.id.vback);
      this.titleView = (TextView)this.rootView.findViewById(R.id.vtitle);
      this.titleView.setEllipsize(TextUtils.TruncateAt.END);
      this.titleView.setText(this.playlist.name.toUpperCase());
      this.moreButton = (Button)this.rootView.findViewById(R.id.vmore);
      this.moreButton.setVisibility(View.VISIBLE);
      this.ptrListView = (PTRListView)this.rootView.findViewById(R.id.vlist);
      // Base page setup runs on rootView before the list divider is styled and the header is
      // built.
      this.initPageView(this.rootView);
      this.ptrListView.getRefreshableView()
            .setDivider(new ColorDrawable(this.resources.getColor(R.color.vlist_sperator_gray)));
      this.ptrListView.getRefreshableView().setDividerHeight(0);
      this.initHeader();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
   }

   /**
    * The view tree is built only once and reused when the fragment returns from the back stack.
    * The inflater must be set before initPageViews, because initHeader inflates the
    * header with it. initPageViews must also run before bindPageListeners, which attaches listeners
    * to the buttons that initPageViews creates.
    */
   @Override
   public View createView(LayoutInflater layoutInflater, ViewGroup group, Bundle bundle) {
      if(this.rootView == null) {
         this.rootView = layoutInflater.inflate(R.layout.frag_rhapsody_listview, null);
         this.inflater = LayoutInflater.from(this.getActivity());
         this.initPageViews();
         this.bindPageListeners();
         this.finishPageSetup();
      }

      return this.rootView;
   }

   @Override
   protected void onFragAnimationEnd() {
      super.onFragAnimationEnd();
      if(this.playlist != null) {
         this.showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);
         this.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               // Tracks given through setTracks are shown directly and the loading indicator is
               // hidden, so no request is made.
               if(RhapsodyPlaylistFragment.this.tracks != null && RhapsodyPlaylistFragment.this.tracks.size() != 0) {
                  RhapsodyPlaylistFragment.this.showTracks(RhapsodyPlaylistFragment.this.tracks);
                  WAApplication.instance.showLoading(RhapsodyPlaylistFragment.this.getActivity(), false, null);
               } else {
                  if(RhapsodyPlaylistFragment.this.tracksLoadCallback == null) {
                     RhapsodyPlaylistFragment.this.tracksLoadCallback = new TrackLoadCallback();
                  }

                  // Otherwise the tracks are fetched with the flag set to true, and
                  // TrackLoadCallback hides the loading indicator and shows the result.
                  RhapsodyApi.loadTracks(RhapsodyPlaylistFragment.this.playlist.id, RhapsodyPlaylistFragment.this.tracksLoadCallback, true);
               }
            }
         }, 150L);
      }
   }

   @Override
   public void onNapsterOption1() {
      if(AccountManager.getInstance().getAccountStatus(this.sourceId).loggedIn && this.editable && this.playlist != null) {
         this.showDeleteDialog(this.playlist);
      }
   }

   @Override
   public void onNapsterOption0() {
      if(AccountManager.getInstance().getAccountStatus(this.sourceId).loggedIn && this.playlist != null) {
         if(this.playlistLoadCallback == null) {
            this.playlistLoadCallback = new PlaylistLoadCallback();
         }

         RhapsodyApi.loadPlaylist(this.sourceId, this.playlist.name, this.playlistLoadCallback);
      }
   }

   // Removes the track selected in the options popup from this playlist.
   @Override
   public void onNapsterOption3() {
      if(AccountManager.getInstance().getAccountStatus(this.sourceId).loggedIn && this.editable && this.tracks != null && this.tracks.size() != 0) {
         // selectedPosition is the position given to showSongList when the track's options were
         // opened.
         int selectedIndex = this.optionsPopup.selectedPosition;
         List<CatalogItem> remaining = new ArrayList<>();
         CatalogItem removed = null;

         // Splits tracks into the selected entry and the rest; for tracks A, B, C with B selected,
         // removed is B and remaining is A, C.
         for(int i = 0; i < this.tracks.size(); i++) {
            if(selectedIndex == i) {
               removed = this.tracks.get(i);
            } else {
               remaining.add(this.tracks.get(i));
            }
         }

         // When the last track is removed, the remainder is empty and the playlist is cleared
         // instead of rewritten through savePlaylist.
         if(remaining.size() == 0) {
            RhapsodyApi.clearPlaylist(this.sourceId, this.playlist.id, new RemoveTrackHandler(remaining, removed));
         } else {
            RhapsodyApi.savePlaylist(this.sourceId, remaining, this.playlist.id, new RemoveTrackHandler(remaining, removed));
         }

         // The popup closes as soon as the request is sent, without waiting for the response.
         if(this.optionsPopup != null && this.optionsPopup.isShowing()) {
            this.optionsPopup.dismiss();
         }
      }
   }

   @Override
   public void finishPageSetup() {}

   /**
    * Set before the view is built; it decides which popup flags and option actions are available.
    */
   public void setEditable(boolean editable) {
      this.editable = editable;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   /**
    * Lets the caller pass tracks it has already loaded, so onFragAnimationEnd shows them instead
    * of requesting them.
    */
   public void setTracks(List<CatalogItem> tracks) {
      this.tracks = tracks;
   }

   @Override
   public void update(Observable observable, Object data) {
      super.update(observable, data);
      if(data instanceof FragmentEvent && ((FragmentEvent)data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
         this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
               RhapsodyPlaylistFragment.this.trackAdapter.notifyDataSetChanged();
               RhapsodyPlaylistFragment.this.isCurrentPlaylistPlaying(RhapsodyPlaylistFragment.this.tracks);
            }
         });
      }
   }

   public void setPlaylistsFragment(MyPlaylistsFragment callback) {
      this.callback = callback;
   }

   /**
    * Handles the delete response. On success it dismisses the popup, tells the playlists fragment
    * which playlist was deleted and leaves this page; nothing runs when uiHandler is null.
    */
   class DeletePlaylistHandler extends StringResponseHandler {

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
         super.onSuccess(statusCode, headers, body);
         if(RhapsodyPlaylistFragment.this.uiHandler != null) {
            RhapsodyPlaylistFragment.this.uiHandler.post(new Runnable() {
               @Override
               public void run() {
                  if(RhapsodyPlaylistFragment.this.optionsPopup != null && RhapsodyPlaylistFragment.this.optionsPopup.isShowing()) {
                     RhapsodyPlaylistFragment.this.optionsPopup.dismiss();
                  }

                  if(RhapsodyPlaylistFragment.this.callback != null) {
                     RhapsodyPlaylistFragment.this.callback.updatePlaylist(RhapsodyPlaylistFragment.this.playlist);
                  }

                  FragmentUtils.popBackStack(RhapsodyPlaylistFragment.this.getActivity());
               }
            });
         }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
         // A failure only reaches the base handler, so the page and popup stay as they are.
         super.onFailure(statusCode, headers, body, error);
      }
   }

   /**
    * Receives the playlist found by name in onNapsterOption0.
    */
   class PlaylistLoadCallback implements ItemCallback<Playlist> {

      @Override
      public void onSuccess(Playlist result) {
         // A null result or an empty track list saves nothing, and the popup is then left open.
         if(result != null && RhapsodyPlaylistFragment.this.tracks != null && RhapsodyPlaylistFragment.this.tracks.size() != 0) {
            RhapsodyPlaylistFragment.this.savePlaylistToMyMusic(RhapsodyPlaylistFragment.this.tracks, result);
         }
      }

      @Override
      public void onFailure(Throwable error) {
         // On failure the popup is dismissed through uiHandler.
         RhapsodyPlaylistFragment.this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
               if(RhapsodyPlaylistFragment.this.optionsPopup != null && RhapsodyPlaylistFragment.this.optionsPopup.isShowing()) {
                  RhapsodyPlaylistFragment.this.optionsPopup.dismiss();
               }
            }
         });
      }
   }

   /**
    * Carries the split made in onNapsterOption3, so a successful response can apply it locally
    * without rebuilding it.
    */
   class RemoveTrackHandler extends StringResponseHandler {

      private List<CatalogItem> remainingTracks;
      private CatalogItem removedTrack;

      public RemoveTrackHandler(List<CatalogItem> remainingTracks, CatalogItem removedTrack) {
         this.remainingTracks = remainingTracks;
         this.removedTrack = removedTrack;
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
         super.onSuccess(statusCode, headers, body);
         // The local list is replaced and redrawn first. Tracks are then fetched again with the
         // flag set to false, so the list comes back from the server as well.
         RhapsodyPlaylistFragment.this.tracks = this.remainingTracks;
         RhapsodyPlaylistFragment.this.showTracks(RhapsodyPlaylistFragment.this.tracks);
         if(RhapsodyPlaylistFragment.this.tracksLoadCallback == null) {
            RhapsodyPlaylistFragment.this.tracksLoadCallback = new TrackLoadCallback();
         }

         RhapsodyApi.loadTracks(RhapsodyPlaylistFragment.this.playlist.id, RhapsodyPlaylistFragment.this.tracksLoadCallback, false);
         // The message joins the removed track's name, the remove-from text and the upper-cased
         // playlists label with spaces between them.
         String message = this.removedTrack.name + " " + StringResources.getString(WAApplication.instance, 0, "napster_remove_from") + " "
               + StringResources.getString(WAApplication.instance, 0, "napster_Playlists").toUpperCase();
         WAApplication.instance.showMessage(RhapsodyPlaylistFragment.this.getActivity(), true, message);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
         // On failure the local list is left unchanged.
         super.onFailure(statusCode, headers, body, error);
      }
   }

   /**
    * Handles the savePlaylist response from savePlaylistToMyMusic and shows a saved message on
    * success; a failure only reaches the base handler.
    */
   class SaveToMusicHandler extends StringResponseHandler {

      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
         super.onSuccess(statusCode, headers, body);
         String message = StringResources.getString(WAApplication.instance, 0, "napster_Playlist_saved_to_My_Music");
         WAApplication.instance.showMessage(RhapsodyPlaylistFragment.this.getActivity(), true, message);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
         super.onFailure(statusCode, headers, body, error);
      }
   }

   /**
    * One instance is shared by every load request, so failureCount counts failed loads in a row
    * across requests.
    */
   class TrackLoadCallback implements DataLoadCallback<CatalogItem> {

      private int failureCount = 0;

      @Override
      public void onSuccess(List<CatalogItem> list) {
         // The loading indicator is hidden on both success and failure. Success resets the failure
         // count and passes the list, even an empty one, to showTracks.
         WAApplication.instance.showLoading(RhapsodyPlaylistFragment.this.getActivity(), false, null);
         this.failureCount = 0;
         RhapsodyPlaylistFragment.this.showTracks(list);
      }

      @Override
      public void onFailure(Throwable error) {
         WAApplication.instance.showLoading(RhapsodyPlaylistFragment.this.getActivity(), false, null);
         this.failureCount++;
         if(this.failureCount >= 3) {
         }
      }
   }
}
