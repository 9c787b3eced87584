package org.teleal.cling.support.app.playlist.model.item;

/**
 * The ListName / ListInfo header of a PlayList document that PlaylistXml builds.
 */
public class DidlItem {
    public String listName = "";
    public String sourceName = "";
    public String searchUrl = "";
    public String quality = "0";
    public boolean isRadio = false;
    /** Whether the tracks are listed in the document. */
    public boolean includeTracks = true;
    public String lastPlayIndex = "1";
    public String currentPage = "1";
    public String totalPages = "1";
    public String srcParent = "";
    public String picUrl = "";
}
