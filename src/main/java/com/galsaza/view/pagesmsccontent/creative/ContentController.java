package com.galsaza.view.pagesmsccontent.creative;

import android.support.v4.app.Fragment;

import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.MediaUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.skin.StringResources;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * "Play on" for a list of tracks shown by a page: offers the option, lets the user pick another
 * speaker (DevicesFragment) and plays the list there from the chosen track, under the list's name.
 */
public class ContentController {

    private final Fragment host;
    private final String listName;

    public ContentController(Fragment host, String listName) {
        this.host = host;
        this.listName = listName;
    }

    /** offers "Play on" for the track at position */
    public void showOptions(List items, int position) {
        OptionsDialog dialog = new OptionsDialog(host.getActivity());
        List<OptionsDialog.OptionItem> options = new ArrayList<OptionsDialog.OptionItem>();
        options.add(new OptionsDialog.OptionItem(0, StringResources.getString("content_Play_on"),
                PlayOnOptionForwarder.create(this, items, position, dialog)));
        dialog.setOptions(options);
        dialog.show();
    }

    static void handleOption(ContentController owner, List items, int position, OptionsDialog dialog, int which) {
        dialog.dismiss();
        DevicesFragment devices = new DevicesFragment();
        devices.setOnDeviceSelectListener(DeviceSelectForwarder.create(owner, items, position));
        FragmentUtils.addFragment(owner.host.getActivity(), R.id.vfrag, devices, true);
    }

    static void handleDeviceSelection(ContentController owner, List items, int position, DeviceInfo device) {
        PlaylistHeader header = new PlaylistHeader();
        header.listName = owner.listName;
        header.sourceName = owner.listName;
        header.searchUrl = "";
        header.isRadio = false;
        List<AlbumInfo> songs = MediaUtils.resolveMediaUrls(new ArrayList<AlbumInfo>((List<AlbumInfo>) items));
        PlaybackService.playQueueOnDevice(device, header, songs, position);
        owner.host.getView().post(RefreshRunnable.create(owner));
    }

    /** back from the speaker list to the page, which shows the new play state */
    void refresh() {
        FragmentUtils.popBackStack(host.getActivity());
        CurrentDeviceStore.getInstance().notifyChanged();
    }
}
