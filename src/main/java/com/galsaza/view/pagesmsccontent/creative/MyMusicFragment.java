/*
 * Builds a list of music sources (playlists, phone songs, network shares and the speaker's USB or
 * TF storage) and opens a detail fragment for the tapped row. onCreateView wires views, listeners
 * and theme in that order, and every onResume rebuilds menuItems through loadMenuItems. menuItems
 * is handed to MenuAdapter by reference as allItems, and filterVisibleItems copies its visible
 * rows into the list the ListView actually reads. Storage contents arrive later through a
 * DeviceChannel playback listener that retries on failure, and adapter refreshes from callbacks
 * are posted through mainHandler. The fragment registers with CurrentDeviceStore in onCreate,
 * unregisters in onDestroy, and reacts in update to FragmentEvent data.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.LastPlayedDao;
import com.galsaza.api.MusicFolderDao;
import com.galsaza.api.PlaylistDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DlnaDeviceManager;
import com.galsaza.model.MenuItem;
import com.galsaza.model.MenuItemType;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.DeviceChannel;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.galsaza.view.pagesmsccontent.mymusic.DeviceListFragment;
import com.galsaza.view.pagesmsccontent.mymusic.UsbDiskFragment;
import com.galsaza.view.pagesmsccontent.mymusic.search.LocalMusicSearchFragment;

import app.core.AppConfig;
import app.core.ThemeColors;

import org.music.library.MusicLibrary;
import org.teleal.cling.support.c.a.b.b.SpeakerQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class MyMusicFragment extends PresetPageFragment {

    View rootView;
    TextView titleView;
    Button backButton;
    Button moreButton;
    ListView menuListView;
    /**
     * Shared with MenuAdapter as its allItems, not copied: loadMenuItems clears and refills this
     * same object, and the adapter sees the new rows on its next filterVisibleItems.
     */
    List<MenuItem> menuItems = new ArrayList<MenuItem>();
    /**
     * Stays null until initPageViews; refreshWlanBar checks for that before touching it.
     */
    MenuAdapter adapter = null;
    MusicFolderDao playlistStore;
    LastPlayedDao songListManager;
    PlaylistDao playlistSync;
    /**
     * Number of consecutive onFailure calls after which the storage row is given up and hidden.
     */
    private final int maxRetries = 5;
    private int retryCount = 0;
    /**
     * Static and created without an explicit Looper, so it is bound to the thread that initialises
     * the class; all adapter refreshes from callbacks are posted here.
     */
    static Handler mainHandler = new Handler();
    /**
     * Null until initPageViews assigns it.
     */
    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlistStore = new MusicFolderDao();
        songListManager = new LastPlayedDao();
        playlistSync = new PlaylistDao();
        // Registration lets update receive events; onDestroy removes it again.
        CurrentDeviceStore.getInstance().addObserver(this);
        // Request code 10 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors addObserver in onCreate so the store stops calling update on a destroyed
        // fragment.
        CurrentDeviceStore.getInstance().deleteObserver(this);
        ViewUtils.release(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_menu_mymusic_bar, null);
        // Order matters: views and adapter must exist before listeners are bound to them and
        // before the theme is applied to them.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    public void initPageViews() {
        // resources is read by applyTheme and by getView, so this method must run before
        // finishPageSetup.
        resources = WAApplication.instance.getResources();
        menuListView = (ListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView.setText(StringResources.getString("mymusic_My_Music"));
        moreButton.setVisibility(View.VISIBLE);

        // The adapter starts with visibleItems null, so getCount returns 0 and the list is empty
        // until loadMenuItems calls filterVisibleItems.
        adapter = new MenuAdapter(menuItems);
        menuListView.setAdapter(adapter);
    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalMusicSearchFragment fragment = new LocalMusicSearchFragment();
                // Opens the search page in the R.id.vfrag container.
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showArtist();
            }
        });

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes the filtered visibleItems list, not menuItems, because getItem
                // reads visibleItems.
                if (adapter.getItem(position) != null) {
                    MenuItem selectedItem = (MenuItem) adapter.getItem(position);
                    // Each MenuItemType opens its own fragment; USB and TF rows share
                    // UsbDiskFragment.
                    if (selectedItem.type == MenuItemType.TYPE_DEFINED_ALL) {
                        String title = StringResources.getString("mymusic_My_Playlists");
                        MyPlaylistsFragment fragment = new MyPlaylistsFragment();
                        if (fragment != null && getActivity() != null) {
                            fragment.setCurrentTitle(title);
                            FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                        }
                    } else if (selectedItem.type == MenuItemType.TYPE_LOCAL_PHONE) {
                        LocalPhoneFragment fragment = new LocalPhoneFragment();
                        FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                    } else if (selectedItem.type == MenuItemType.TYPE_WLAN) {
                        String title = StringResources.getString("mymusic_Home_Music_Share");
                        DeviceListFragment fragment = new DeviceListFragment();
                        if (fragment != null && getActivity() != null) {
                            fragment.setDetailTitle(title);
                            FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                        }
                    } else if (selectedItem.type == MenuItemType.TYPE_USB_DISK || selectedItem.type == MenuItemType.TYPE_TF_CARD) {
                        if (getActivity() == null) {
                            return;
                        }
                        UsbDiskFragment fragment = new UsbDiskFragment();
                        // loadMenuItems sets count to -1 on the storage row when a device is
                        // present, so tracks are handed over only after something has set a
                        // positive count.
                        if (selectedItem.count > 0) {
                            fragment.setTrackList(selectedItem.tracks);
                        }
                        FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                    }
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    private void applyTheme() {
        // Header and content backgrounds come from fixed colours; the search icon is tinted with a
        // state list built from the two accent colours.
        RelativeLayout headerLayout = (RelativeLayout) rootView.findViewById(R.id.vheader);
        headerLayout.setBackgroundColor(resources.getColor(R.color.color_25252F));
        RelativeLayout contentLayout = (RelativeLayout) rootView.findViewById(R.id.vcontent);
        contentLayout.setBackgroundColor(resources.getColor(R.color.color_17171A));
        Drawable searchIcon = StringResources.tintDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_search));
        ColorStateList tintList = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
        // If either the drawable or the tint list is null, moreButton keeps its layout background.
        if (tintList != null && searchIcon != null) {
            DrawableCompat.setTintList(searchIcon, tintList);
            moreButton.setBackground(searchIcon);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume refreshes the counts after a child fragment is popped.
        loadMenuItems();
    }

    private void loadMenuItems() {
        // Shared "%s Playlists" format for the WLAN and storage rows; getView swaps in the
        // singular word when the count is below 2.
        String playlistsCountFormat = "%s " + StringResources.getString("mymusic_Playlists");
        MenuItem playlistsItem = new MenuItem(MenuItemType.TYPE_DEFINED_ALL, StringResources.getString("mymusic_Playlists"), R.drawable.icon_mymusic_define_song, " %s " + StringResources.getString("mymusic_Playlists"));
        String songLabel = StringResources.getString("mymusic_Song");
        MenuItem phoneItem = new MenuItem(MenuItemType.TYPE_LOCAL_PHONE, StringResources.getString("content_Phone"), R.drawable.icon_mymusic_phone, "%s " + songLabel);
        MenuItem lan = new MenuItem(MenuItemType.TYPE_WLAN, StringResources.getString("mymusic_Home_Music_Share"), R.drawable.icon_mymusic_wlan, playlistsCountFormat);
        MenuItem disk = new MenuItem(MenuItemType.TYPE_USB_DISK, StringResources.getString("spotify_Speaker_s_SD_Card"), R.drawable.icon_mymusic_usb, playlistsCountFormat);

        // Between this clear and filterVisibleItems the ListView still shows the previous filtered
        // copy, since visibleItems is a separate list.
        menuItems.clear();
        // Both counts are read synchronously on the calling thread before the rows are added.
        int playlistCount = playlistStore.listFolders().size();
        int songCount = MusicLibrary.getSongCount();
        playlistsItem.setCount(playlistCount);
        playlistsItem.setVisible(true);
        menuItems.add(playlistsItem);
        phoneItem.setCount(songCount);
        phoneItem.setVisible(true);
        menuItems.add(phoneItem);

        // The WLAN row is added only when AppConfig.wlanEnabled is false and at least one DLNA
        // device is known; refreshWlanBar updates only a row that already exists, so a row left
        // out here stays out until the next rebuild.
        if (!AppConfig.wlanEnabled) {
            int deviceCount = DlnaDeviceManager.getInstance().getDeviceCount();
            lan.setCount(deviceCount);
            if (deviceCount == 0) {
                lan.setVisible(false);
            } else {
                lan.setVisible(true);
                menuItems.add(lan);
            }
        }

        // With no current device, disk keeps the TYPE_USB_DISK item built above, with its default
        // visibility and count, and no load starts.
        DeviceInfo currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice != null) {
            String usbTitle = StringResources.getString("spotify_Speaker_s_SD_Card");
            // With both storages enabled, a matching USB state picks the USB row and a matching
            // MMC state then replaces it with the TF row, so TF wins when both match; if neither
            // matches, the item built above is kept unchanged.
            if (currentDevice.usbEnabled && currentDevice.mmcEnabled) {
                if (currentDevice.usbState.contains("AXX+USB+001")) {
                    disk = new MenuItem(MenuItemType.TYPE_USB_DISK, usbTitle, R.drawable.icon_mymusic_usb, playlistsCountFormat);
                    disk.visible = true;
                }
                if (currentDevice.mmcState.contains("AXX+MMC+001")) {
                    disk = new MenuItem(MenuItemType.TYPE_TF_CARD, StringResources.getString("spotify_Speaker_s_SD_Card"), R.drawable.icon_mymusic_tf, playlistsCountFormat);
                    disk.visible = true;
                }
            } else if (currentDevice.usbEnabled && !currentDevice.mmcEnabled) {
                disk = new MenuItem(MenuItemType.TYPE_USB_DISK, usbTitle, R.drawable.icon_mymusic_usb, playlistsCountFormat);
                disk.visible = true;
            } else if (!currentDevice.usbEnabled && currentDevice.mmcEnabled) {
                disk = new MenuItem(MenuItemType.TYPE_TF_CARD, StringResources.getString("spotify_Speaker_s_SD_Card"), R.drawable.icon_mymusic_tf, playlistsCountFormat);
                disk.visible = true;
            } else {
                disk.visible = false;
            }
            // The source key checks run last and override the choice above: a local songlist
            // forces the USB row and the _tf variant forces the TF row, both visible.
            if (currentDevice.status.getSourceKey().equalsIgnoreCase("songlist-local")) {
                disk = new MenuItem(MenuItemType.TYPE_USB_DISK, StringResources.getString("spotify_Speaker_s_SD_Card"), R.drawable.icon_mymusic_usb, playlistsCountFormat);
                disk.visible = true;
            }
            if (currentDevice.status.getSourceKey().equalsIgnoreCase("songlist-local_tf")) {
                disk = new MenuItem(MenuItemType.TYPE_TF_CARD, StringResources.getString("spotify_Speaker_s_SD_Card"), R.drawable.icon_mymusic_tf, playlistsCountFormat);
                disk.visible = true;
            }
            // -1 makes getView show the loading text for this row instead of a count.
            disk.count = -1;
        }

        if (disk.visible) {
            menuItems.add(disk);
        }
        // Publishes the rebuilt menuItems to the ListView.
        adapter.filterVisibleItems();

        // Loading starts if the device reports USB or TF, or if the row was forced by source key.
        // Each new load starts with a fresh retry count.
        if (currentDevice != null && (currentDevice.usbEnabled || currentDevice.mmcEnabled || disk.visible)) {
            retryCount = 0;
            // The same disk object that sits in menuItems is passed on, so the callback's changes
            // to it show up after the next filterVisibleItems.
            loadDiskItems(disk);
        }
    }

    /**
     * Installs a fresh PlaybackListener on the device channel; a retry is simply another call to
     * this method. With no channel nothing is installed and the row keeps showing the loading
     * text.
     */
    private void loadDiskItems(final MenuItem diskItem) {
        DeviceChannel deviceChannel = WAApplication.instance.getDeviceChannel();
        if (deviceChannel != null) {
            deviceChannel.setPlaybackListener(new DeviceChannel.PlaybackListener() {
                @Override
                public void onSuccess(SpeakerQueue result) {
                    // A success ends any failure streak, so later failures get the full five
                    // attempts again.
                    retryCount = 0;
                    List<AlbumInfo> tracks = result.tracks;
                    // A null track list leaves the row untouched; an empty list still replaces the
                    // tracks but does not change visibility.
                    if (tracks != null) {
                        if (tracks.size() > 0) {
                            diskItem.setVisible(true);
                        }
                        for (AlbumInfo track : tracks) {
                            // Every track is tagged with the USBDiskQueue source type before being
                            // stored on the row.
                            track.sourceType = "USBDiskQueue";
                        }
                        diskItem.setTracks(tracks);
                    }
                    // The refresh is posted to mainHandler instead of running here, so
                    // notifyDataSetChanged runs on the handler's thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.filterVisibleItems();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    retryCount += 1;
                    // On the fifth failure in a row the storage row is hidden with count 0.
                    // retryCount is not reset here; the next load started from the menu resets it.
                    if (retryCount >= maxRetries) {
                        diskItem.setCount(0);
                        diskItem.visible = false;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.filterVisibleItems();
                            }
                        });
                    } else {
                        try {
                            // Blocks the callback's thread for one second before the next attempt;
                            // failures one to four each wait and retry, giving about four seconds
                            // of waits before the fifth failure hides the row.
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        loadDiskItems(diskItem);
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only FragmentEvent data is handled: a TYPE_MDS_CHANGED event refreshes the WLAN count in
        // place, TYPE_LOC_MUSIC_BARS rebuilds the whole menu on mainHandler, and other data is
        // ignored.
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_MDS_CHANGED) {
                refreshWlanBar();
            } else if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_LOC_MUSIC_BARS) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMenuItems();
                    }
                });
            }
        }
    }

    /**
     * Updates the count of the first TYPE_WLAN row from the DLNA device manager and posts a
     * refresh; visibility is not changed, so a count of 0 shows as "0 Playlist" (the "%s
     * Playlists" format gives "0 Playlists", then count < 2 swaps in the singular). Any exception
     * is printed and swallowed.
     */
    private void refreshWlanBar() {
        try {
            if (adapter != null) {
                List<MenuItem> allItems = adapter.getAllItems();
                for (MenuItem item : allItems) {
                    if (item.type == MenuItemType.TYPE_WLAN) {
                        int count = DlnaDeviceManager.getInstance().getDeviceCount();
                        item.setCount(count);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.filterVisibleItems();
                            }
                        });
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps two lists: allItems is the fragment's menuItems object itself, and visibleItems is a
     * new list built on each filterVisibleItems call, which is the one the ListView reads.
     */
    class MenuAdapter extends BaseAdapter {
        List<MenuItem> visibleItems;
        List<MenuItem> allItems;

        public MenuAdapter(List<MenuItem> items) {
            allItems = items;
        }

        @Override
        public int getCount() {
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Recycled rows reuse the holder stored in the view's tag; only new rows inflate the
            // layout and look up the child views.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_mymusic_bar, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            MenuItem item = visibleItems.get(position);
            holder.iconView.setImageResource(item.icon);
            holder.titleView.setText(item.title);
            // For a count of 0 or more the row's format is filled with the count; e.g. count 1
            // with "%s Playlists" gives "1 Playlists", then the plural word is replaced to give "1
            // Playlist".
            if (item.count >= 0) {
                String formatted = String.format(item.format, item.count);
                if (item.count < 2) {
                    formatted = formatted.replace(StringResources.getString("mymusic_Playlists"), StringResources.getString("mymusic_Playlist"));
                }
                holder.sizeView.setText(formatted);
            } else {
                holder.sizeView.setText("");
                if (item.type == MenuItemType.TYPE_TF_CARD || item.type == MenuItemType.TYPE_USB_DISK) {
                    String loading = StringResources.getString("mymusic_Loading____");
                    holder.sizeView.setText(loading);
                }
            }
            // Text sizes, colours, icon margin and row height are set on every bind, so a recycled
            // row never keeps another row's styling.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            holder.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            holder.titleView.setTextColor(resources.getColor(R.color.color_BBBBBB));
            holder.sizeView.setTextColor(resources.getColor(R.color.color_4D4D4F));
            holder.itemView.setBackgroundResource(R.drawable.transparent);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
            layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.px10);
            holder.iconView.setLayoutParams(layoutParams);
            AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    (int) resources.getDimension(R.dimen.px70)
            );
            holder.itemView.setLayoutParams(itemLayoutParams);
            return convertView;
        }

        class ItemViewHolder {
            public View itemView;
            public ImageView iconView;
            public TextView titleView;
            public TextView sizeView;

            public ItemViewHolder(View itemView) {
                this.itemView = itemView;
                this.iconView = (ImageView) itemView.findViewById(R.id.vicon);
                this.titleView = (TextView) itemView.findViewById(R.id.vtitle);
                this.sizeView = (TextView) itemView.findViewById(R.id.vsize);
            }
        }

        /**
         * Returns the same list object as menuItems, so refreshWlanBar iterates the live rows
         * rather than a copy.
         */
        public synchronized List<MenuItem> getAllItems() {
            return allItems;
        }

        /**
         * Rebuilds visibleItems from each row's current visible flag and notifies the ListView;
         * callbacks off the fragment's lifecycle methods reach it through mainHandler.
         */
        public void filterVisibleItems() {
            List<MenuItem> filtered = new ArrayList<MenuItem>();
            for (MenuItem item : allItems) {
                if (item.visible) {
                    filtered.add(item);
                }
            }
            visibleItems = filtered;
            notifyDataSetChanged();
        }
    }
}
