package com.galsaza.model.folder;

import com.galsaza.model.AlbumInfo;

/**
 * A song of the phone's media index, with the id and folder it lies in, or a row standing for a
 * whole artist or album (itemCount songs).
 */
public class CategoryItem extends AlbumInfo {

    /** the song's file path */
    public String uniqueKey = "";
    /** the media index id of the song */
    public long itemId = 0;
    /** the path of the folder holding the song */
    public String folderId = "";
    /** the folder's own name */
    public String folderName = "";
    public int itemCount = 0;
    public boolean disabled = false;
}
