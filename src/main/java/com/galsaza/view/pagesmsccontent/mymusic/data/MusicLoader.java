package com.galsaza.view.pagesmsccontent.mymusic.data;

/**
 * Held by the phone music page while it is shown; the page reads the media index through
 * org.music.library.MusicLibrary itself.
 */
public class MusicLoader {
}
