package org.teleal.cling.support.app.playlist.info;

/**
 * The header of a paged PlayList (a station list or a service list read page by page).
 */
public class DidlResource {
    public String listName = "";
    public String sourceName = "";
    public String searchUrl = "";
    public String quality = "0";
    public String lastPlayIndex = "1";
    public String currentPage = "1";
    public String totalPages = "1";
    public String loginUserName = "";
}
