/*
 * Base fragment for the music-service pages: it logs each lifecycle step, loads artwork, swaps
 * fragments with slide animations, sets up the pull-to-refresh views and handles the numbered
 * popup options for library tracks, favorite tracks, stations, favorite albums, station playback
 * and play-next. Each popup action reads the item at optionsPopup.selectedPosition, sends one
 * RhapsodyApi or PlaybackService request, then dismisses the popup. On success it reloads the
 * matching list and calls an empty hook that subclasses override. The update*Buttons methods read
 * the lists held by RhapsodyApi and set pairs of popup options from them. rhapsodyHandler carries
 * the delayed UI work and is cleared in onPause, and scrollPosition carries the scroll offset from
 * onPause to onActivityCreated.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.wiimu.util.Logger;
import com.galsaza.api.rhapsody.AccountManager;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.message.login.EventType;
import com.galsaza.model.message.login.LoginStatus;
import com.galsaza.model.message.login.LoginStatusEvent;
import com.galsaza.model.rhapsody.AccountStatus;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistItem2;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.galsaza.view.pagesmsccontent.images.BlurBannerHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.http.Header;

/**
 * Subclasses assign whichever of scrollView, ptrListView and ptrGridView their layout uses.
 * onResume configures each one that is non-null, and only scrollView takes part in saving and
 * restoring the scroll offset.
 */
public class RhapsodyBaseFragment extends PresetPageFragment {
    /**
     * Filled in onCreate from the application object, and only when still null, so a subclass that
     * sets it earlier keeps its own value.
     */
    protected Resources resources;
    /**
     * getClass() is resolved at run time, so this holds the simple name of the concrete subclass
     * rather than of this base class.
     */
    protected final String tag = this.getClass().getSimpleName();
    /**
     * Null unless a subclass sets it before onActivityCreated and onResume run; both of those
     * methods skip it when null.
     */
    protected PTRScrollView scrollView;
    protected PTRListView ptrListView;
    protected PTRGridView ptrGridView;
    /**
     * Set true in every onResume. onPause leaves it as it is, so once the fragment has resumed it
     * stays true.
     */
    boolean isResumed = false;
    /**
     * The scroll offset is recorded in onPause and replayed by onActivityCreated. It stays 0 until the first onPause.
     */
    int scrollPosition = 0;
    /**
     * Runnables posted here are all dropped by removeCallbacksAndMessages(null) in onPause. Any
     * delayed hide or refresh that has not run by then is lost: the hides from showToast and
     * setLoading, and the reload from refreshTracksDelayed.
     */
    protected Handler rhapsodyHandler = new Handler();
    /**
     * At most one upgrade dialog is held here: showUpgradeDialog dismisses and drops any showing
     * one before creating the next, and dismissDialogs clears it.
     */
    private MessageDialog confirmDialog = null;
    /**
     * The track whose options are open: set by updateTrackFavoriteButtons, read when a reload
     * recomputes the follow buttons.
     */
    protected CatalogItem selectedItem = new CatalogItem();

    /**
     * Adds nothing to the superclass behaviour; it is kept as a point for subclasses to override.
     */
    @Override
    public void initPageView(View page) {
        super.initPageView(page);
    }

    /**
     * The view is touched only from onSuccess, where the bitmap is blurred into it with FIT_XY.
     * onError leaves the view as it is. Nothing loads when getActivity() returns null.
     */
    protected void loadBitmapInto(final ImageView imageView, String url) {
        // Glide needs a context, and getActivity() is null while the fragment is detached.
        if (getActivity() != null) {
            // setAsBitmap(true) makes the listener receive a Bitmap, so the image can be blurred
            // before it is shown. Both the placeholder and the error image are the default
            // artwork.
            GlideMgtUtil.loadBitmap(getActivity(), url, ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.defaultrahpsodyartwork_002)
                    .setErrorResId(R.drawable.defaultrahpsodyartwork_002).build(), new BitmapLoadingListener() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    BlurBannerHelper.setBlurredImage(imageView, bitmap, ImageView.ScaleType.FIT_XY);
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Glide loads straight into the view with no listener, so the image is shown as decoded,
     * without blurring. The default artwork fills the view while loading and after a failure, and
     * nothing loads when getActivity() returns null.
     */
    protected void loadResourceInto(ImageView view, String url) {
        if (getActivity() != null) {
            GlideMgtUtil.loadStringRes(getActivity(), view, url, ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                    .setPlaceHolderResId(R.drawable.defaultrahpsodyartwork_002)
                    .setErrorResId(R.drawable.defaultrahpsodyartwork_002).build(), null);
        }
    }

    /**
     * Static so any page can swap in the next one. With addToBackStack true, the back key pops the
     * new fragment and this one returns with the pop animations. A null activity or fragment
     * manager does nothing.
     */
    public static void replaceFragment(FragmentActivity activity, int container, Fragment fragment, boolean addToBackStack) {
        if (activity != null) {
            android.support.v4.app.FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
                // The arguments are enter, exit, pop-enter and pop-exit. Forward navigation
                // therefore enters with frag_left_in, which is the only animation
                // onCreateAnimation attaches its end callback to.
                ft.setCustomAnimations(R.anim.frag_left_in, R.anim.frag_left_out, R.anim.frag_right_in, R.anim.frag_right_out);
                if (null != ft) {
                    ft.replace(container, fragment);
                    if (addToBackStack) {
                        // Entries are added with a null name, so they can only be popped in order
                        // and not by name.
                        ft.addToBackStack((String) null);
                    }
                    // commitAllowingStateLoss does not throw when the activity has already saved
                    // its state, for example when a network callback opens a page after the app
                    // went to the background. The transaction may then be lost if the activity is
                    // recreated.
                    ft.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means the transaction gave no animation resource, so the default from
        // the superclass is used.
        if (nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            // Only an entering fragment that uses frag_left_in gets the end callback. Example: a
            // page opened by replaceFragment enters with frag_left_in and gets onFragAnimationEnd,
            // while a page returning through a back pop enters with frag_right_in and does not.
            if (enter && anim != null && nextAnim == R.anim.frag_left_in) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Logger.log("RHAPSODY", RhapsodyBaseFragment.this.getClass().getSimpleName() + "  onFragAnimationEnd");
                        onFragAnimationEnd();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            return anim;
        }
    }

    /**
     * Empty hook, called only when a forward enter animation ends. Subclasses can use it to delay
     * heavy work until the slide has finished.
     */
    protected void onFragAnimationEnd() {

    }

    /**
     * Works only on layouts that contain the emtpy_layout id; without it nothing changes. An empty
     * hint keeps the text already in emtpy_textview, so callers can toggle visibility without
     * repeating the message.
     */
    protected void showEmptyView(View parentView, boolean show, String hint) {
        RelativeLayout emptyLayout = (RelativeLayout) parentView.findViewById(R.id.emtpy_layout);
        if (emptyLayout != null) {
            emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            TextView hintView = (TextView) parentView.findViewById(R.id.emtpy_textview);
            if (hintView != null && !StringUtils.isEmpty(hint)) {
                hintView.setText(hint);
            }
        }
    }

    /**
     * Despite its name, this drives the progress indicator. With show, it hides after duration ms
     * unless rhapsodyHandler is cleared first; without show, it hides at once.
     */
    protected void showToast(String msg, boolean show, long duration) {
        // The auto-hide is a separate runnable, so calling again with show true before the first
        // delay ends leaves two pending hides. The earlier one hides the newer progress early.
        if (show) {
            WAApplication.instance.showProgress(getActivity(), true, msg);
            rhapsodyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                }
            }, duration);
        } else {
            WAApplication.instance.showProgress(getActivity(), false, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate, unlike the other lifecycle logs, which come after the
        // superclass call.
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onCreate");
        super.onCreate(savedInstanceState);
        // The application's Resources are used rather than the activity's, so the value does not
        // depend on the fragment being attached.
        if (resources == null) {
            resources = WAApplication.instance.getResources();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Adds nothing to the superclass behaviour; the view comes entirely from
        // PresetPageFragment.
        return super.onCreateView(inflater, container, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onActivityCreated");
        // The scroll is posted rather than run at once, so it runs after the current lifecycle
        // step finishes. Example: if onPause recorded a scrollY of 340, the scroll view glides
        // back to y = 340 when the view is created again after a back navigation.
        if (scrollView != null) {
            rhapsodyHandler.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.getRefreshableView().smoothScrollTo(0, scrollPosition);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onResume");

        // The pull modes are set again on every resume, so a subclass that changes them while
        // running gets them reset when it returns to the foreground.
        updateRefreshModes();
        isResumed = true;

        // Pairs with cancelAllTasks in onPause, so image requests run only while the fragment is
        // in the foreground.
        GlideMgtUtil.resumeAllTasks(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onPause");

        // Cleared before anything else in this method, so no delayed hide, reload or scroll posted
        // earlier can run while the fragment is paused.
        rhapsodyHandler.removeCallbacksAndMessages(null);

        // Image loads for the whole activity are cancelled, not just those started by this
        // fragment.
        GlideMgtUtil.cancelAllTasks(getActivity());

        if (scrollView != null) {
            // Read from the inner scrollable view, because the pull-to-refresh wrapper itself does
            // not scroll.
            scrollPosition = scrollView.getRefreshableView().getScrollY();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onDestroy");
        // optionsPopup belongs to the superclass. It is dismissed here so that a popup still
        // showing does not outlive the fragment.
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("RHAPSODY", getClass().getSimpleName() + "  onDetach");
    }

    /**
     * Every wrapper that is present gets Mode.BOTH and setJustScrolling(true). Only the list view
     * also gets its loading text restyled, to the percent_40_white colour at size 14, on the
     * layout proxy selected by (false, true).
     */
    private void updateRefreshModes() {
        if (ptrGridView != null) {
            ptrGridView.setMode(PullToRefreshBase.Mode.BOTH);
            ptrGridView.setJustScrolling(true);
        }
        if (ptrListView != null) {
            ptrListView.setMode(PullToRefreshBase.Mode.BOTH);
            ptrListView.setJustScrolling(true);
            ptrListView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
            ptrListView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
        }
        if (scrollView != null) {
            scrollView.setMode(PullToRefreshBase.Mode.BOTH);
            scrollView.setJustScrolling(true);
            // Moves the scroll view to y = 20 on every resume, independent of the offset saved in
            // onPause.
            scrollView.getRefreshableView().smoothScrollTo(0, 20);
        }
    }

    /**
     * The check is synchronous and uses the list returned by getLibraryTracks. A null or empty
     * list counts as not in the library. Options 4 and 5 are always set as a pair with opposite
     * values. Example: if the library holds ids a and b and the track id is b, the scan stops at
     * b, giving 4 false and 5 true. For a track c, the result is 4 true and 5 false.
     */
    protected void updateTrackFavoriteButtons(final CatalogItem track) {
        selectedItem = track;
        List<CatalogItem> l = RhapsodyApi.getLibraryTracks(sourceId, 999, 0);
        if (l == null || l.size() == 0) {
            setOptionChecked(4, true);
            setOptionChecked(5, false);
            return;
        }
        boolean found = false;
        for (int i = 0; i < l.size(); ++i) {
            CatalogItem item = l.get(i);
            if (item.id.equals(track.id)) {
                found = true;
                break;
            }
        }
        setOptionChecked(4, !found);
        setOptionChecked(5, found);
    }

    /**
     * Despite its name, this sends no add request. It reloads the library tracks and, if the load
     * succeeds, recomputes options 4/5 for the given track and options 7/8 for selectedItem. A
     * failure changes nothing.
     */
    protected void addTrackToFavorites(final CatalogItem track) {
        RhapsodyApi.loadLibraryTracks(sourceId, 999, 0, new DataLoadCallback<CatalogItem>() {
            @Override
            public void onSuccess(List<CatalogItem> list) {
                // The buttons are recomputed when no popup exists or it is still open. A popup
                // that exists but has been closed is left alone.
                if (optionsPopup == null || optionsPopup.isShowing()) {
                    updateTrackFavoriteButtons(track);
                    updateFollowButtons(selectedItem);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        }, false);
    }

    /**
     * A reload with no callback: nothing here waits for it or reacts to its result.
     */
    protected void refreshLibraryTracks() {
        RhapsodyApi.loadLibraryTracks(sourceId, 999, 0, null, false);
    }

    /**
     * This follows updateTrackFavoriteButtons but uses the favorite-track list and options 7/8.
     * Option 7 maps to onNapsterOption7, which adds a favorite, and option 8 to onNapsterOption8,
     * which removes it. A null or empty list sets 7 true and 8 false.
     */
    protected void updateFollowButtons(CatalogItem track) {
        List<CatalogItem> l = RhapsodyApi.getFavoriteTracks(sourceId, 999, 0);
        if (l == null || l.size() == 0) {
            setOptionChecked(7, true);
            setOptionChecked(8, false);
            return;
        }
        boolean found = false;
        for (int i = 0; i < l.size(); ++i) {
            CatalogItem item = l.get(i);
            if (item.id.equals(track.id)) {
                found = true;
                break;
            }
        }
        setOptionChecked(7, !found);
        setOptionChecked(8, found);
    }

    /**
     * The server is asked whether the track is a favorite, and options 7/8 are set from the
     * answer. While the popup is open or absent, updateFollowButtons then rewrites the same pair
     * from the held favorite list for selectedItem, so in that case the last values come from the
     * list.
     */
    protected void queryTrackStatus(final CatalogItem track) {
        RhapsodyApi.checkFavoriteTrack(sourceId, track.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                // An empty body gives no answer, so the options keep their current values and the
                // list-based recheck is skipped.
                if (response == null || response.length == 0) {
                    return;
                }
                // The bytes are decoded with the platform default charset, and both sides are
                // lower-cased so that the id match ignores case.
                String s = new String(response);
                // a body that names the track means it is already a favorite
                if (s.toLowerCase().contains(track.id.toLowerCase())) {
                    setOptionChecked(7, false);
                    setOptionChecked(8, true);
                } else {
                    setOptionChecked(7, true);
                    setOptionChecked(8, false);
                }
                if (optionsPopup == null || optionsPopup.isShowing()) {
                    updateFollowButtons(selectedItem);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A failed request is treated as "not a favorite": option 7 on, option 8 off,
                // before the same list-based recheck.
                super.onFailure(statusCode, headers, bytes, throwable);
                setOptionChecked(7, true);
                setOptionChecked(8, false);
                if (optionsPopup == null || optionsPopup.isShowing()) {
                    updateFollowButtons(selectedItem);
                }
            }
        });
    }

    /**
     * Each call posts its own runnable, so two calls within 2000 ms cause two reloads. The reload
     * passes no callback, so nothing here reacts when it finishes.
     */
    protected void refreshTracksDelayed() {
        rhapsodyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RhapsodyApi.loadFavoriteTracks(sourceId, 999, 0, null, false);
            }
        }, 2000);
    }

    /**
     * This follows the same pattern for stations and options 11/12, matching on ArtistItem2 ids.
     * Option 11 maps to onNapsterOption11, which adds a station, and option 12 to
     * onNapsterOption12, which removes it. A null or empty station list sets 11 true and 12 false.
     */
    protected void updateArtistButtons(ArtistItem2 artist) {
        List<ArtistItem2> l = RhapsodyApi.getStations(sourceId);
        if (l == null || l.size() == 0) {
            setOptionChecked(11, true);
            setOptionChecked(12, false);
            return;
        }

        boolean found = false;
        for (int i = 0; i < l.size(); ++i) {
            ArtistItem2 aitem = l.get(i);
            if (aitem.id.equals(artist.id)) {
                found = true;
                break;
            }
        }
        setOptionChecked(11, !found);
        setOptionChecked(12, found);
    }

    /**
     * Despite its name, this only reloads the stations. Unlike addCollection, it recomputes the
     * buttons only when the reloaded list is non-empty. Example: after the last station is
     * removed, the empty list leaves options 11/12 as they were.
     */
    protected void addArtist(final ArtistItem2 artist) {
        RhapsodyApi.loadStations(sourceId, new DataLoadCallback<ArtistItem2>() {
            @Override
            public void onSuccess(List<ArtistItem2> list) {
                if (list != null && list.size() != 0) {
                    if (optionsPopup == null || optionsPopup.isShowing()) {
                        updateArtistButtons(artist);
                        updateFollowButtons(selectedItem);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     * A station reload with no callback; nothing here waits for it.
     */
    protected void refreshArtists() {
        RhapsodyApi.loadStations(sourceId, null);
    }

    /**
     * This follows the same pattern for favorite albums and options 13/14, matching on AlbumItem
     * ids. Option 13 maps to onNapsterOption13, which adds an album, and option 14 to
     * onNapsterOption14, which removes it. A null or empty list sets 13 true and 14 false.
     */
    protected void updateCollectionButtons(AlbumItem album) {
        List<AlbumItem> l = RhapsodyApi.getFavoriteAlbums(sourceId);
        if (l == null || l.size() == 0) {
            setOptionChecked(13, true);
            setOptionChecked(14, false);
            return;
        }
        boolean found = false;
        for (int i = 0; i < l.size(); ++i) {
            AlbumItem aitem = l.get(i);
            if (aitem.id.equals(album.id)) {
                found = true;
                break;
            }
        }
        setOptionChecked(13, !found);
        setOptionChecked(14, found);
    }

    /**
     * Despite its name, this only reloads the favorite albums. On success it recomputes options
     * 13/14 for the album and options 7/8 for selectedItem, including when the reloaded list is
     * empty.
     */
    protected void addCollection(final AlbumItem album) {
        RhapsodyApi.loadFavoriteAlbums(sourceId, new DataLoadCallback<AlbumItem>() {
            @Override
            public void onSuccess(List<AlbumItem> list) {
                if (optionsPopup == null || optionsPopup.isShowing()) {
                    updateCollectionButtons(album);
                    updateFollowButtons(selectedItem);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        }, false);
    }

    /**
     * An album reload with no callback; nothing here waits for it.
     */
    protected void refreshCollections() {
        RhapsodyApi.loadFavoriteAlbums(sourceId, null, false);
    }

    /**
     * Every popup action follows one pattern. It returns when the fragment is not active, takes
     * the item at optionsPopup.selectedPosition, and ignores anything that is not a RhapsodyItem. It
     * dismisses the popup right after the request starts, not after its response.
     */
    @Override
    public void onNapsterOption9() {
        if (!isActive()) {
            return;
        }
        // The popup's list and selected index are read as they are when the option is tapped.
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        RhapsodyAlbumFragment frg = new RhapsodyAlbumFragment();
        // The album page is opened from the track's album.
        frg.setAlbum(ri.trackItem.album);
        // The album page replaces this page in R.id.vfrag and goes on the back stack, so the back
        // key returns here.
        replaceFragment(getActivity(), R.id.vfrag, frg, true);
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption2() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        MyPlaylistsFragment frg = new MyPlaylistsFragment();
        // The picker page receives the selected track through setPickTarget before it is shown, so
        // it can act on that track once a playlist is chosen.
        frg.setPickTarget(1, ri.trackItem, null);
        replaceFragment(getActivity(), R.id.vfrag, frg, true);
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption4() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // This is the request behind option 4. The toast and library reload happen only on
        // success, and a failure is left to the superclass handler.
        RhapsodyApi.addTrackToLibrary(sourceId, ri.trackItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                String toast = ri.trackItem.name + " " + StringResources.getText("napster_added_to_library");
                WAApplication.instance.showToast(getActivity(), true, toast);
                // Reloading after the toast keeps the library list current, so a later
                // updateTrackFavoriteButtons for this track finds it.
                refreshLibraryTracks();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption5() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // Removal by track id. On success the library is reloaded and subclasses are told through
        // onTrackActionDone with type 2.
        RhapsodyApi.removeTrackFromLibrary(sourceId, ri.trackItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                refreshLibraryTracks();
                onTrackActionDone(ri.trackItem, 2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    /**
     * Empty hook for subclasses, for example to drop a removed row. Shown callers pass type 2
     * after a library removal and 0 after a favorite removal.
     */
    protected void onTrackActionDone(CatalogItem track, int type) {

    }

    @Override
    public void onNapsterOption7() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // Unlike the other requests, this one passes getActivity() and overrides the string callbacks rather
        // than the byte-array ones.
        RhapsodyApi.addFavoriteTrack(sourceId, getActivity(), ri.trackItem.id, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String response) {
                super.handleSuccessText(response);
                // The toast joins the track name, the localized "added to" text and the
                // lower-cased favorites label, separated by spaces.
                String toast = ri.trackItem.name + " " + StringResources.getString(WAApplication.instance, 0, "napster_added_to") + " " + StringResources.getString(WAApplication.instance, 0, "napster_Favorites").toLowerCase();
                WAApplication.instance.showToast(getActivity(), true, toast);
                // The favorite list is reloaded 2000 ms later through rhapsodyHandler, so the reload
                // is skipped if onPause runs first.
                refreshTracksDelayed();
            }

            @Override
            public void handleFailure(Throwable throwable) {
                super.handleFailure(throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption8() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // On success the favorites are reloaded through the same 2000 ms delay as adding, then
        // onTrackActionDone runs at once with type 0.
        RhapsodyApi.removeFavoriteTrack(sourceId, ri.trackItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                refreshTracksDelayed();
                onTrackActionDone(ri.trackItem, 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption12() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // Stations are added and removed by artistItem.id. onNapsterOption10 instead builds its
        // station from trackItem.id.
        RhapsodyApi.removeStation(sourceId, ri.artistItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                refreshArtists();
                // Runs after the station reload has been started, not after it has finished.
                onArtistActionDone(ri.artistItem);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    /**
     * Empty hook, called only after a station removal succeeds.
     */
    protected void onArtistActionDone(ArtistItem2 ri) {

    }

    @Override
    public void onNapsterOption11() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // Adding a station reloads the list before the toast, the reverse of the order in
        // onNapsterOption4. A failure shows nothing beyond the superclass handling.
        RhapsodyApi.addStation(sourceId, ri.artistItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                refreshArtists();
                String msg = ri.artistItem.name + " " + StringResources.getText("napster_Add_to_My_Stations");
                WAApplication.instance.showToast(getActivity(), true, msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption13() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // Adding an album reloads the albums only: no toast and no hook.
        RhapsodyApi.addFavoriteAlbum(sourceId, ri.albumItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                refreshCollections();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    @Override
    public void onNapsterOption14() {
        if (!isActive()) {
            return;
        }
        AlbumInfo album = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (album == null || !(album instanceof RhapsodyItem)) {
            return;
        }
        final RhapsodyItem ri = (RhapsodyItem) album;
        // On success the album list is reloaded, then onAlbumActionDone is called with the removed
        // album.
        RhapsodyApi.removeFavoriteAlbum(sourceId, ri.albumItem.id, new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                super.onSuccess(statusCode, headers, response);
                refreshCollections();
                onAlbumActionDone(ri.albumItem);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(statusCode, headers, bytes, throwable);
            }
        });
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    /**
     * Empty hook, called only after an album removal succeeds.
     */
    protected void onAlbumActionDone(AlbumItem album) {

    }

    @Override
    public void onNapsterOption10() {
        if (!isActive()) {
            return;
        }
        // The subscription check runs before the item is read. A restricted or expired account
        // shows the upgrade dialog and stops here, leaving the popup open.
        if (checkSubscription()) {
            return;
        }
        AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (info == null || !(info instanceof RhapsodyItem)) {
            return;
        }
        RhapsodyItem rhapsodyItem = (RhapsodyItem) info;
        CatalogItem t = rhapsodyItem.trackItem;
        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
        // The station title is the track name plus " Station". Example: a track named Blue gives
        // "Blue Station".
        item.listName = t.name + " Station";
        item.sourceName = "Rhapsody";
        // The track URL takes the track id, not a station id. Example: a track id of x7 gives
        // secureBaseUrl() + "/stations/x7/tracks".
        item.searchUrl = String.format(RhapsodyApi.secureBaseUrl() + "/stations/%s/tracks", t.id);
        item.isRadio = false;
        // playQueue gets a one-element list holding a new, empty AlbumInfo, with start index 0.
        List<AlbumInfo> children = Arrays.asList(new AlbumInfo[]{new AlbumInfo()});
        PlaybackService.playQueue(item, children, 0, new Object[0]);
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
        // Called after the popup is dismissed. The progress shows for up to 4000 ms, since nothing
        // here hides it when playback starts.
        setLoading(true);
    }

    @Override
    public void onNapsterOption6() {
        if (!isActive()) {
            return;
        }
        DeviceInfo di = WAApplication.instance.currentDevice;
        // Play-next works only when the device's play medium names one of the two song-list
        // sources. Otherwise, including when no device is selected, the user gets an "unable"
        // toast.
        if (di == null || (!(di.playStatus.getPlayMedium().contains("SONGLIST-NETWORK") || di.playStatus.getPlayMedium().contains("SONGLIST-LOCAL")))) {
            String toast = StringResources.getString(WAApplication.instance, 0, "napster_Unable_to_complete_this_operation");
            WAApplication.instance.showToast(getActivity(), true, toast);
            if (optionsPopup != null && optionsPopup.isShowing()) {
                optionsPopup.dismiss();
            }
            return;
        }
        final AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
        if (!(info instanceof RhapsodyItem)) {
            if (optionsPopup != null && optionsPopup.isShowing()) {
                optionsPopup.dismiss();
            }
            return;
        }
        // currentDevice is read again here. The check above ensured it was non-null and playing
        // from a song list.
        AlbumInfo current = WAApplication.instance.currentDevice.playStatus.getPlayingItem();
        final RhapsodyItem rhapsodyItem = (RhapsodyItem) info;
        // A track counts as already playing only when title, artist and play URI all match, so a
        // copy from another album with its own URI is still queued.
        if (current.title.equals(rhapsodyItem.title) && current.artist.equals(rhapsodyItem.artist)
                && (current.playUri.equals(rhapsodyItem.playUri))) {
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_The_music_is_playing"));
            if (optionsPopup != null && optionsPopup.isShowing()) {
                optionsPopup.dismiss();
            }
            return;
        }
        // From here each path through the queue callbacks hides this progress, either directly or
        // in a posted runnable.
        WAApplication.instance.showProgress(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Please_wait"));
        PlaybackService.getCurrentQueue(new DeviceChannel.PlaybackListener() {

            @Override
            public void onQueueLoaded(org.teleal.cling.support.c.a.b.b.SpeakerQueue playlist) {
                // queueSongs is cleared and refilled from the device's queue, so the scan below
                // sees the queue as it is now.
                if (queueSongs != null) {
                    queueSongs.clear();
                }
                for (int i = 0; i < playlist.tracks.size(); ++i) {
                    AlbumInfo albumInfo = playlist.tracks.get(i);
                    queueSongs.add(albumInfo);
                }

                if (queueSongs != null) {
                    // 1-based queue position of the track if it is already queued
                    int index = 0;
                    // A queued copy matches on title and artist, plus either the same play URI or
                    // the same album. Example: if the queue holds A, B, C and the item matches B,
                    // the loop stops with index 2 and existing true.
                    boolean existing = false;
                    for (AlbumInfo albumInfo : queueSongs) {
                        ++index;
                        if (albumInfo.title.equals(info.title) && albumInfo.artist.equals(info.artist)
                                && (albumInfo.playUri.equals(info.playUri) || albumInfo.album.equals(info.album))) {
                            existing = true;
                            break;
                        }
                    }
                    if (!existing) {
                        org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                        item.listName = "CurrentQueue";
                        item.sourceName = "Rhapsody";
                        item.searchUrl = "";
                        item.isRadio = false;
                        item.quality = "2";
                        // Not queued yet, so the track is inserted directly with the same header
                        // fields as the remove-then-insert path.
                        PlaybackService.insertIntoQueue(item, info, 1, new DlnaCallback() {
                            @Override
                            public void onSuccess(Map map) {
                                WAApplication.instance.showProgress(getActivity(), false, null);
                                String toast = StringResources.getString(WAApplication.instance, 0, "napster_Next_To_Play") + " " + rhapsodyItem.trackItem.name;
                                WAApplication.instance.showToast(getActivity(), true, toast);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                WAApplication.instance.showProgress(getActivity(), false, null);
                                WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Added_failed"));
                            }
                        });
                    } else {
                        // remove the queued copy first, then insert it as the next track
                        PlaybackService.removeFromQueue(index, index, new DlnaCallback() {
                            @Override
                            public void onSuccess(Map map) {
                                org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                                item.listName = "CurrentQueue";
                                item.sourceName = "Rhapsody";
                                item.searchUrl = "";
                                item.isRadio = false;
                                item.quality = "2";
                                PlaybackService.insertIntoQueue(item, info, 1, new DlnaCallback() {
                                    @Override
                                    public void onSuccess(Map map) {
                                        WAApplication.instance.showProgress(getActivity(), false, null);
                                        String toast = StringResources.getString(WAApplication.instance, 0, "napster_Next_To_Play") + " " + rhapsodyItem.trackItem.name;
                                        WAApplication.instance.showToast(getActivity(), true, toast);
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        WAApplication.instance.showProgress(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Added_failed"));
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Unlike the success paths, the failure handling is posted to
                                // rhapsodyHandler, so it runs on that handler's thread and is
                                // dropped if onPause clears the handler first.
                                rhapsodyHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        WAApplication.instance.showProgress(getActivity(), false, null);
                                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Added_failed"));
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                rhapsodyHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showProgress(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Added_failed"));
                    }
                });
            }
        });

        // The popup closes as soon as the queue request starts, while the progress stays until a
        // callback ends it.
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    /**
     * The host returned by getActivity() must be a MusicContentPagersActivity, or the cast throws. The play
     * view is made visible even when loading is false. Only true shows the progress, which hides
     * after 4000 ms unless rhapsodyHandler is cleared first.
     */
    protected void setLoading(boolean loading) {
        MusicContentPagersActivity frg = (MusicContentPagersActivity) getActivity();
        // The play view is shown before the loading branch, so even setLoading(false) reveals it.
        frg.setPlayViewVisible(true);
        if (loading) {
            WAApplication.instance.showProgress(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "napster_Loading____"));
            rhapsodyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgress(getActivity(), false, null);
                }
            }, 4000);
        }
    }

    /**
     * True only when a device is selected, its track source contains the source name used in the
     * playlist headers, and the playing item is a RhapsodyItem with a stationId equal to the
     * argument. A stationId of "0" never matches, even against "0".
     */
    protected boolean isSameStation(String stationId) {
        DeviceInfo di = WAApplication.instance.currentDevice;
        if (di == null) {
            return false;
        }
        PlayStatus ps = di.playStatus;
        if (!ps.getTrackSource().contains("Rhapsody")) {
            return false;
        }
        if (ps.albumInfo instanceof RhapsodyItem) {
            RhapsodyItem rhapsodyItem = (RhapsodyItem) ps.albumInfo;
            return rhapsodyItem != null && !rhapsodyItem.stationId.equals("0") && rhapsodyItem.stationId.equals(stationId);
        }
        return false;
    }

    /**
     * Option 6 is always visible but is enabled only under the same play-medium test as
     * onNapsterOption6.
     */
    protected void updatePlayNextOption() {
        setOptionChecked(6, true);
        DeviceInfo di = WAApplication.instance.currentDevice;
        // The play-medium test matches the one in onNapsterOption6, so the option is enabled
        // exactly when that handler would go past its first check.
        if (di != null && (di.playStatus.getPlayMedium().contains("SONGLIST-NETWORK") || di.playStatus.getPlayMedium().contains("SONGLIST-LOCAL"))) {
            setOptionEnabled(6, true);
        } else {
            setOptionEnabled(6, false);
        }
    }

    @Override
    protected int getOptionMode() {
        return 1;
    }

    /**
     * Returns true, after opening the upgrade dialog, when the account for sourceId is restricted
     * or its state contains EXPIRED in any letter case. Example: a state of "expired_trial"
     * upper-cases to "EXPIRED_TRIAL" and matches. Callers must stop when this returns true.
     */
    protected boolean checkSubscription() {
        AccountStatus status = AccountManager.getInstance().getAccountStatus(sourceId);
        if (status.restricted || status.state.toUpperCase().contains("EXPIRED")) {
            showUpgradeDialog();
            return true;
        }
        return false;
    }

    /**
     * Any dialog still showing is replaced, so repeated checks leave one dialog on screen.
     */
    private void showUpgradeDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        confirmDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        confirmDialog.show();
        // titleView is adjusted only after show(), and receives a multi-line title with width_10
        // margins on both sides.
        confirmDialog.titleView.setSingleLine(false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirmDialog.titleView.getLayoutParams();
        params.leftMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
        params.rightMargin = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_10);
        confirmDialog.titleView.setLayoutParams(params);

        confirmDialog.setTitle(StringResources.getString(WAApplication.instance, 0, "napster_Upgrade_today_for_unlimited_access_to_endless_music_"));
        String str1 = StringResources.getText("napster_Unlimited_access_to_millions_of_songs");
        String str2 = StringResources.getText("napster_Download_any_song__album_or_playlist");
        String str3 = StringResources.getText("napster_Play_on_mobile__web_and_home_audio_devices");
        // The three localized lines are joined with single spaces into one message.
        String msg = str1 + " " + str2 + " " + str3;
        confirmDialog.setMessage(msg);
        confirmDialog.setCancelText(StringResources.getString(WAApplication.instance, 0, "napster_Not_right_now"));
        confirmDialog.setOptionText(StringResources.getString(WAApplication.instance, 0, "napster_Upgrade"));
        confirmDialog.setTwoButtonMode(true);
        // Touching outside does nothing, so the dialog closes only through the upgrade or cancel
        // button.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onOption() {
                confirmDialog.dismiss();
                // The upgrade button dismisses the dialog and hands a VIEW intent for the account
                // page to startActivity.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://account.rhapsody.com");
                intent.setData(content_url);
                RhapsodyBaseFragment.this.startActivity(intent);
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * This reacts only to a logout event of the login-status type. The dismissal is posted to
     * rhapsodyHandler, so it runs on the looper thread that created the fragment, whichever thread
     * delivers the update.
     */
    @Override
    public void update(Observable observable, Object data) {
        // The superclass handles the update first, and this class then checks for the logout case.
        super.update(observable, data);
        if (data instanceof LoginStatusEvent) {
            LoginStatusEvent event = (LoginStatusEvent) data;
            if (event.getType() == EventType.Type_Napster_Login_Status) {
                LoginStatus status = event.getStatus();
                // Logged for each login-status event of this type, whether it reports logged in or
                // out.
                Logger.log("RHAPSODY", "RHAPSODY logout update：" + status.loggedIn);
                if (!status.loggedIn) {
                    rhapsodyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialogs();
                        }
                    });
                }
            }
        }
    }

    /**
     * Both the options popup and the upgrade dialog are closed. The dialog reference is also
     * dropped, so the next showUpgradeDialog builds a new one.
     */
    protected void dismissDialogs() {
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }
}
