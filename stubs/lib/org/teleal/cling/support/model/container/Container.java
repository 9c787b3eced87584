package org.teleal.cling.support.model.container;

/**
 * Stand-in for the UPnP library's Container (the library is not served by any registry): a
 * folder of a media server's ContentDirectory, with its id (getId()), parent id (getParentID()), title (getTitle())
 * and UPnP class (e.g. "object.container.album.musicAlbum").
 */
public class Container {
    private String id = "";
    private String parentId = "";
    private String title = "";
    private String upnpClass = "object.container";
    private String albumArtUri;

    public Container setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public Container setParentID(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getParentID() {
        return parentId;
    }

    public Container setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getUpnpClass() {
        return upnpClass;
    }

    public void setUpnpClass(String upnpClass) {
        this.upnpClass = upnpClass;
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }
}
