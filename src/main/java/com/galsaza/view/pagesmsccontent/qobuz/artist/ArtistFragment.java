/*
 * Shows an artist page with a blurred header banner, an album count, a grid of the artist's
 * albums, a grid of similar artists, "more" links to the full lists, and an options sheet for
 * favorites and the biography. setArtist must be called first, because every request and the title
 * read that AlbumInfo. After the entry animation ends, two API requests run side by side. Each
 * callback sets its own loaded flag and hides the shared progress dialog once both flags are true,
 * and all view changes are posted through the handler. The options path runs from the more button
 * through loadFavoriteStatus and showOptions to onMenuOptionSelected.
 */
package com.galsaza.view.pagesmsccontent.qobuz.artist;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BitmapBlur;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumAdapter;
import com.galsaza.adapter.qobuz.SimilarArtistAdapter;
import com.galsaza.api.qobuz.QobuzApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.SongOption;
import com.galsaza.model.TrackInfo;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.model.qobuz.artist.Artist;
import com.galsaza.model.qobuz.event.FilterEvent;
import com.galsaza.model.qobuz.event.EventBus;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.dialog.ActionSheet;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.qobuz.BiographyActivity;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzBaseFragment;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;
import com.galsaza.view.pagesmsccontent.qobuz.discography.DiscographyDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/*
 * pages for albums of given artists
 */
public class ArtistFragment extends QobuzBaseFragment {
    /**
     * View fields stay null until onCreateView inflates the layout and initPageViews looks them
     * up.
     */
    private ExpendGridView albumGrid = null;
    private View albumGridLayout = null;
    private TextView emptyText = null;
    private ExpendGridView similarGrid = null;
    private View similarLayout = null;
    private Resources resources = null;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and API callbacks
     * use it to post view updates.
     */
    private Handler handler = new Handler();
    private TextView titleText = null;
    private TextView albumCountText = null;
    private Button backButton = null;
    private ImageView headerImage = null;
    private ImageView iconImage = null;

    private Button moreButton = null;
    private AlbumInfo artist = null;

    /**
     * This must be called before the fragment's view is created. initPageViews reads
     * artist.artistName, and both loaders read artist.artistId, with no null check on artist.
     */
    public void setArtist(AlbumInfo artist) {
        this.artist = artist;
    }

    private TextView similarTitle = null;
    private TextView discographyMore = null;
    private TextView discographyTitle = null;

    private TextView similarMore = null;

    /**
     * Starts as an empty Artist so showOptions can read it before the albums response arrives. It
     * is then replaced by the first item of that response.
     */
    private Artist artistInfo = new Artist();
    /**
     * Replaced wholesale by Artist.albums on success. This same list backs the album grid's click
     * positions and is handed to DiscographyDetailFragment.
     */
    private List<QobuzItem> albums = new ArrayList<QobuzItem>();
    private List<QobuzItem> similarArtists = new ArrayList<QobuzItem>();
    private AlbumAdapter albumAdapter = null;
    private SimilarArtistAdapter similarAdapter = null;

    /**
     * One completion flag per request. The dialog is hidden only when both are true, whichever
     * callback finishes last.
     */
    boolean albumsLoaded = false;
    boolean similarLoaded = false;
    /**
     * Makes the album count and header banner get set once per fragment instance, even if
     * loadAlbums runs again.
     */
    private boolean bannerLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources are taken from the application object before super.onCreate. initPageViews
        // reads dimensions and strings from this field during onCreateView, so it must be set
        // first.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and kept in pageContentView, so a fragment coming back
        // from the back stack reuses it without repeating setup. initPageViews must run before
        // bindPageListeners, because the listeners attach to the views it finds.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_qobuz_seeartist, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onFragAnimationEnd() {
        super.onFragAnimationEnd();

        // Both requests start 100 ms after each animation end. Each run resets the loaded flags
        // and sends both requests again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAlbums();
                loadSimilarArtists();
            }
        }, 100);
    }

    @Override
    public void initPageViews() {
        titleText = (TextView) pageContentView.findViewById(R.id.vtitle);
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        emptyText = (TextView) pageContentView.findViewById(R.id.vgridview_empty);
        albumGridLayout = pageContentView.findViewById(R.id.vgridlayout);
        albumGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid);
        similarLayout = pageContentView.findViewById(R.id.vgridlayout01);
        similarGrid = (ExpendGridView) pageContentView.findViewById(R.id.vgrid01);
        discographyMore = (TextView) pageContentView.findViewById(R.id.vgroupmore);
        discographyTitle = (TextView) pageContentView.findViewById(R.id.vgroup1);
        similarTitle = (TextView) pageContentView.findViewById(R.id.vgroup01);
        similarMore = (TextView) pageContentView.findViewById(R.id.vmore01);
        albumCountText = (TextView) pageContentView.findViewById(R.id.vtxt1);
        headerImage = (ImageView) pageContentView.findViewById(R.id.vhead_bg);
        iconImage = (ImageView) pageContentView.findViewById(R.id.vicon);

        moreButton.setVisibility(View.VISIBLE);
        initPageView(pageContentView);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        // Both grids use two columns, with the px20 dimension as spacing and as left and right
        // padding.
        albumGrid.setNumColumns(2);
        albumGrid.setHorizontalSpacing((int) resources.getDimension(R.dimen.px20));
        albumGrid.setVerticalSpacing((int) resources.getDimension(R.dimen.px20));
        albumGrid.setPadding((int) resources.getDimension(R.dimen.px20), 0, (int) resources.getDimension(R.dimen.px20), 0);

        similarGrid.setNumColumns(2);
        similarGrid.setHorizontalSpacing((int) resources.getDimension(R.dimen.px20));
        similarGrid.setVerticalSpacing((int) resources.getDimension(R.dimen.px20));
        similarGrid.setPadding((int) resources.getDimension(R.dimen.px20), 0, (int) resources.getDimension(R.dimen.px20), 0);

        discographyTitle.setText(StringResources.getString("qobuz_Discography"));
        similarMore.setText(StringResources.getString("qobuz_More"));
        similarTitle.setText(StringResources.formatText(StringResources.getString("qobuz_Similar_artists")));
        discographyMore.setText(StringResources.getString("qobuz_More"));
        // The title is the artist name in upper case, and a null name gives an empty title.
        titleText.setText(artist.artistName == null ? "" : artist.artistName.toUpperCase());
        emptyText.setVisibility(View.GONE);
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        albumAdapter = new AlbumAdapter(getActivity());
        albumGrid.setAdapter(albumAdapter);

        similarAdapter = new SimilarArtistAdapter(getActivity(), this);
        similarGrid.setAdapter(similarAdapter);
    }

    @Override
    public void finishPageSetup() {
    }

    /**
     * One listener serves all four buttons, and onViewClicked tells them apart by reference.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClicked(v);
        }
    };

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        discographyMore.setOnClickListener(clickListener);
        similarMore.setOnClickListener(clickListener);

        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlbumDetailFragment frag = new AlbumDetailFragment();
                // This assumes every entry in Artist.albums is an AlbumInfo.
                AlbumInfo album = (AlbumInfo) albums.get(position);
                // The adapter position indexes the albums field directly, so that field must stay
                // the list the adapter was given.
                frag.setAlbum(album.toAlbumInfo(album));
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
        similarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArtistFragment frag = new ArtistFragment();
                // This assumes every similar-artist entry is an SimilarArtistItem. Tapping one opens a
                // new ArtistFragment on top of this one.
                SimilarArtistItem item = (SimilarArtistItem) similarArtists.get(position);
                frag.setArtist(item.toAlbumInfo(item));
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    private void loadAlbums() {
        // The flag is cleared before the request so the dialog cannot be hidden early by the
        // similar-artists callback. Only this loader shows the dialog.
        albumsLoaded = false;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        QobuzApi.getArtistAlbums(artist.artistId, "albums", 0, 50, albumsCallback);
    }

    QobuzApi.QobuzApiCallback albumsCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(List<QobuzItem> items) {
            if (items != null && items.size() > 0) {
                // The first response item is taken as the Artist. Both fields are assigned on the
                // callback thread before the post, so the posted runnable reads the new values.
                artistInfo = (Artist) items.get(0);
                albums = ((Artist) items.get(0)).albums;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showArtistInfo();
                        showAlbums(albums);
                    }
                });
            }
            // Set on every success, even an empty one. When the list is empty nothing is posted,
            // and the grid and empty text keep their current state. Example: albums finish first,
            // albumsLoaded is true and similarLoaded is false, so the dialog stays up until the
            // similar-artists callback sets its flag.
            albumsLoaded = true;
            // the loading dialog is hidden once both requests have finished
            if (albumsLoaded && similarLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

        @Override
        public void onError(Throwable error, int errorCode) {
            albumsLoaded = true;
            if (albumsLoaded && similarLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    };

    private void showArtistInfo() {

        // Guarded so the count text and banner load happen only on the first successful albums
        // response.
        if (!bannerLoaded) {
            bannerLoaded = true;
            // albumCount is a string that is parsed only to choose the word. For example, "1"
            // gives "1 " plus qobuz_album, and "12" gives "12 " plus lowercased qobuz_Albums. "0"
            // also takes the singular branch, because the test is <= 1.
            albumCountText.setText(artistInfo.albumCount + " " + (Integer
                    .parseInt(artistInfo.albumCount) <= 1 ? StringResources.getString("qobuz_album") : StringResources
                    .getString("qobuz_Albums").toLowerCase()));

            // The banner is requested at screen width by the ttpod_header_height dimension, with
            // global_banner as the placeholder and the error image.
            ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(
                    WAApplication.instance.screenWidth,
                    (int) getResources().getDimension(R.dimen.ttpod_header_height));
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false)
                    .setAsBitmap(true).setPlaceHolderResId(R.drawable.global_banner)
                    .setErrorResId(R.drawable.global_banner)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(size).build();

            GlideMgtUtil.loadBitmap(getContext(), artistInfo.imageUrl, config, new BitmapLoadingListener() {
                @Override
                public void onSuccess(final Bitmap source) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (source != null) {
                                // The bitmap is shrunk to a quarter in each direction before
                                // blurring, so 800x400 becomes 200x100, and the blur then works on
                                // one sixteenth of the pixels.
                                Bitmap scaled = Bitmap.createScaledBitmap(source,
                                        source.getWidth() / 4, source.getHeight() / 4, true);
                                Bitmap blur = BitmapBlur.blur(scaled, 15, false);
                                headerImage.setImageBitmap(blur);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the image load fails, the header shows the default banner
                            // through DefaultImageHelper.
                            DefaultImageHelper.setDefaultImage(headerImage, getActivity(), R.drawable.global_banner);
                        }
                    });
                }
            });
        }
    }

    private void loadSimilarArtists() {
        similarLoaded = false;
        QobuzApi.getSimilarArtists(artist.artistId, 0, 50, similarCallback);
    }

    QobuzApi.QobuzApiCallback similarCallback = new QobuzApi.QobuzApiCallback() {
        @Override
        public void onSuccess(final List<QobuzItem> items) {
            // The runnable is posted even for a null or empty list, so showSimilarArtists can hide
            // the section.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSimilarArtists(items);
                }
            });
            similarLoaded = true;
            if (albumsLoaded && similarLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }

        @Override
        public void onError(Throwable error, int errorCode) {
            similarLoaded = true;
            if (albumsLoaded && similarLoaded) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    };

    private void showSimilarArtists(List<QobuzItem> items) {
        // A null or empty list hides the whole similar-artists section. The adapter is still
        // handed the list as is.
        if (items == null || items.size() == 0) {
            similarLayout.setVisibility(View.GONE);
        } else {
            similarLayout.setVisibility(View.VISIBLE);
        }
        // Kept so that item clicks and the "more" screen use the same list the adapter shows.
        similarArtists = items;
        similarAdapter.setItems(items);
        // Both adapters get setMaxCount(4). The full lists are reached through the "more" links.
        similarAdapter.setMaxCount(4);
        similarAdapter.notifyDataSetChanged();
    }

    private void showAlbums(List<QobuzItem> items) {
        if (items == null || items.size() == 0) {
            // With no albums, the empty text replaces the album grid layout.
            emptyText.setVisibility(View.VISIBLE);
            albumGridLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            albumGridLayout.setVisibility(View.VISIBLE);
        }
        albumAdapter.setItems(items);
        albumAdapter.setMaxCount(4);
        albumAdapter.notifyDataSetChanged();
    }

    private void onViewClicked(View view) {
        if (view == moreButton) {
            onMoreClicked();
        } else if (view == backButton) {
            // Back posts a Type_Delete_Artist FilterEvent on the shared EventBus before popping
            // the back stack.
            FilterEvent filterEvent = new FilterEvent(QobuzEventType.Type_Delete_Artist);
            EventBus.getInstance().post(filterEvent);
            FragmentUtils.popBackStack(getActivity());
        } else if (view == discographyMore) {
            DiscographyDetailFragment frag = new DiscographyDetailFragment();
            frag.setAlbums(albums);
            frag.setArtist(artist);
            replaceFragment(getActivity(), R.id.vfrag, frag, true);
            return;
        } else if (view == similarMore) {
            SimilarArtistDetailFragment frag = new SimilarArtistDetailFragment();
            frag.setItems(similarArtists);
            // The similar-artists screen gets the artist and the section title in upper case.
            frag.setArtistAndTitle(artist, similarTitle.getText().toString().toUpperCase());
            replaceFragment(getActivity(), R.id.vfrag, frag, true);
            return;
        }
    }

    private void onMoreClicked() {
        // optionsShown is set before the favorites request. Its callbacks open the sheet only
        // while this flag is still true, and cancel or select clears it.
        optionsShown = true;
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("qobuz_Loading____"));
        // The favorite state is fetched fresh on every menu open, using the "artists" favorites
        // type.
        loadFavoriteStatus("artists");
    }

    private boolean favorited = false;

    @Override
    public void loadOptions() {
        // The songOptions list is reused and cleared on every call, so repeated menu opens do not
        // pile up entries.
        if (songOptions == null) {
            songOptions = new ArrayList<SongOption>();
        }
        songOptions.clear();
        SongOption option = new SongOption();
        option.enabled = true;
        option.checked = true;
        // The ids 3 and 4 are set, but onMenuOptionSelected dispatches by list position. The
        // favorite entry must stay at index 0 and the biography entry at index 1.
        option.id = 3;
        if (favorited) {
            option.iconResId = R.drawable.icon_option0;
            // The remove title comes from Android string resources, while the add title comes from
            // StringResources.
            option.title = resources.getString(R.string.Delete_from_Favorites);
        } else {
            option.iconResId = R.drawable.icon_option1;
            option.title = StringResources.getString("qobuz_Add_to_Favorites");
        }
        songOptions.add(option);

        option = new SongOption();
        option.enabled = true;
        option.checked = true;
        option.id = 4;
        option.iconResId = R.drawable.icon_option10;
        option.title = StringResources.getString("qobuz_Biography");
        songOptions.add(option);
    }

    @Override
    protected void showOptions(View parent) {
        // A single TrackInfo built from artistInfo's title, name and image is added to a list of
        // the model-package AlbumInfo type and passed to showSongList at position 0.
        List<com.galsaza.model.AlbumInfo> infos = new ArrayList<com.galsaza.model.AlbumInfo>();
        TrackInfo currentInfo = new TrackInfo();
        currentInfo.title = artistInfo.title;
        currentInfo.artist = artistInfo.name;
        currentInfo.albumArtUri = artistInfo.imageUrl;
        infos.add(currentInfo);
        showSongList(infos, 0);

        // Rebuilt just before showing, so the first entry matches the favorited value set by
        // loadFavoriteStatus.
        loadOptions();
        optionsPopup.setOptions(songOptions);
        optionsPopup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        optionsPopup.setOnCancelListener(new ActionSheet.OnCancelListener() {
            @Override
            public void onCancel() {
                optionsShown = false;
                optionsPopup.dismiss();
            }
        });
        optionsPopup.setOnActionItemSelectedListener(new ActionSheet.OnActionItemSelectedListener() {
            @Override
            public void onItemSelected(int index, List<SongOption> options) {
                // optionsShown is cleared before the action runs, so a late favorites callback
                // will not reopen the sheet.
                optionsShown = false;
                onMenuOptionSelected(index);
                optionsPopup.dismiss();
            }
        });
    }

    private void onMenuOptionSelected(int index) {
        // Index 1 is the biography entry and index 0 is the favorite toggle, matching the order in
        // loadOptions. Any other index does nothing.
        if (1 == index) {
            Intent intent = new Intent(getActivity(), BiographyActivity.class);
            // putExtra with this value compiles only because Artist is Serializable or Parcelable.
            // BiographyActivity reads it under the key "BiographyActivity".
            intent.putExtra("BiographyActivity", artistInfo);
            startActivity(intent);
        } else if (index == 0) {
            if (favorited) {
                removeFromFavorites();
            } else {
                addFavorite();
            }
        }
    }

    /**
     * A failure is reported with a toast, and favorited is not changed here. The favorite state is
     * fetched again each time the menu is opened.
     */
    private void removeFromFavorites() {
        // The artist is removed under the "artist_ids" key, and success has no visible effect.
        QobuzApi.removeFavorite("artist_ids", artist.artistId, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> items) {
            }

            @Override
            public void onError(Throwable error, int errorCode) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showToast(getActivity(), true, artist.artistName + " " + StringResources.getString("qobuz_Delete_fail").toLowerCase());
                        }
                    });
                }
            }
        });
    }

    private void addFavorite() {
        QobuzApi.addFavorite("artist_ids", artist.artistId, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(List<QobuzItem> items) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The success toast is the artist name followed by the lowercased
                            // added_to_favorites string.
                            WAApplication.instance.showToast(getActivity(), true, artist.artistName + " " + resources.getString(R.string.added_to_favorites).toLowerCase());
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable error, int errorCode) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showToast(getActivity(), true, artist.artistName + " " + StringResources.getString("qobuz_Added_failed").toLowerCase());
                        }
                    });
                }
            }
        });
    }

    private void loadFavoriteStatus(String type) {
        QobuzApi.getFavorites(type, new QobuzApi.QobuzApiCallback() {
            @Override
            public void onSuccess(final List<QobuzItem> items) {
                // The response only reopens the menu if optionsShown is still true. favorited is
                // assigned in the posted runnable, on the handler's thread, before showOptions
                // reads it through loadOptions.
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            favorited = containsCurrentArtist(items);
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showOptions(pageContentView);
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable error, int errorCode) {
                if (optionsShown) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the favorites request fails, the sheet still opens and treats
                            // the artist as not favorited, so it offers "Add to Favorites".
                            favorited = false;
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            showOptions(pageContentView);
                        }
                    });
                }
            }
        });
    }

    /**
     * This returns true only when a SimilarArtistItem entry has an artistId equal to artist.artistId.
     * All other item types are skipped. A null or empty list, or no artist, gives false.
     */
    private boolean containsCurrentArtist(List<QobuzItem> items) {
        if (items == null || items.size() <= 0) {
            return false;
        }
        if (artist == null) {
            return false;
        }
        // This is a linear scan that stops at the first matching id. artistId is the receiver of
        // equals, so a null artistId on a favorite entry just fails to match.
        for (int i = 0, len = items.size(); i < len; i++) {
            QobuzItem o = items.get(i);
            if (o instanceof SimilarArtistItem) {
                SimilarArtistItem sa = (SimilarArtistItem) o;
                if (artist.artistId.equals(sa.artistId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer notifications are passed straight to the base fragment.
        super.update(observable, data);
    }

}
