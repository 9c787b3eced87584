package com.galsaza.model.folder;

import org.music.library.MusicQuery;

/**
 * A query for the phone's songs with the folder each lies in (see CategoryItem).
 */
public class FolderQuery extends MusicQuery {

    public FolderQuery(boolean ascending, int pageSize, int page) {
        super(ascending, pageSize, page, TYPE_FOLDER);
    }
}
