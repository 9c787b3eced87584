/*
 * Stands in for Teleal Cling 1.x (UPnP library, not served by any registry): a DIDL-Lite item
 * (a track on a media server). Only the members the app calls, under the names it calls them by.
 */
package org.teleal.cling.support.model.item;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.Res;

public class Item {
    private String id;
    private String parentId;
    private String title;
    private String creator;
    private String albumArtUri;
    private String upnpClass;
    private String album;
    private List<Res> resources = new ArrayList<Res>();

    public Item() {
    }

    public Item(String id, String parentId, String title, String creator, Res... res) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.creator = creator;
        for (Res r : res) {
            resources.add(r);
        }
    }

    public Item(String id, String parentId, String title, String creator, String upnpClass) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.creator = creator;
        this.upnpClass = upnpClass;
    }

    public String getId() {
        return id;
    }

    public String getUpnpClass() {
        return upnpClass;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /** Parent container id. */
    public String getParentID() {
        return parentId;
    }

    /** Title. */
    public String getTitle() {
        return title;
    }

    /** Creator (artist). */
    public String getCreator() {
        return creator;
    }

    /** Resources (the track's URIs). */
    public List<Res> getResources() {
        return resources;
    }

    /** upnp:albumArtURI, or null. */
    public String getAlbumArtUri() {
        return albumArtUri;
    }

    public void setAlbumArtUri(String uri) {
        this.albumArtUri = uri;
    }
}
