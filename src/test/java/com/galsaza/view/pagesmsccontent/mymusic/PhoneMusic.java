/*
 * Content provider registered under the "media" authority that answers queries from an in-memory
 * SQLite database with an audio table and an albums table. Tests call install() first, then add()
 * and addCover(). Those write real files and insert rows that point at them through _data or
 * album_art. query() picks the table from the URI path, and the write methods change nothing.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test fixture: Android's media index ("media" authority) as an SQLite table the tests fill with
 * songs whose files they write under a temporary folder.
 */
public class PhoneMusic extends ContentProvider {

    /**
     * Static and shared by every provider instance; each install() replaces it.
     */
    public static SQLiteDatabase db;

    /** registers the provider with an empty index */
    public static void install() {
        // Passing null creates an in-memory database, so each install starts with an empty index.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio(_id integer primary key, _data text, title text, artist text, album text,"
                + " album_id integer, duration integer, track integer, genre text, is_music integer, title_key text)");
        db.execSQL("create table albums(_id integer primary key, album_art text)");
        Robolectric.setupContentProvider(PhoneMusic.class, "media");
    }

    /** adds a song whose file holds the given bytes; returns its file */
    public static File add(File folder, long id, String title, String artist, String album, String genre, byte[] content) throws IOException {
        folder.mkdirs();
        // Spaces in the title become underscores, so "Blue Train" is stored as Blue_Train.mp3.
        File file = new File(folder, title.replace(' ', '_') + ".mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_data", file.getAbsolutePath());
        row.put("title", title);
        row.put("title_key", title.toLowerCase());
        row.put("artist", artist);
        row.put("album", album);
        // The album id comes from the album name, so songs of the same album share an id, kept in
        // the range 0 to 65535.
        row.put("album_id", (long) album.hashCode() & 0xffff);
        // Duration and track number come from the id, so each song gets different values.
        row.put("duration", 180000 + id);
        row.put("track", (int) id);
        row.put("genre", genre);
        row.put("is_music", 1);
        // insert reports a duplicate _id with -1 rather than an exception, so re-adding an id
        // leaves the first row in place.
        db.insert("audio", null, row);
        return file;
    }

    /** gives an album a cover file holding the given bytes; returns the file */
    public static File addCover(File folder, long albumId, byte[] content) throws IOException {
        folder.mkdirs();
        File file = new File(folder, "cover" + albumId + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        ContentValues row = new ContentValues();
        // The cover row's _id is the album id, which is what album lookups select on.
        row.put("_id", albumId);
        row.put("album_art", file.getAbsolutePath());
        db.insert("albums", null, row);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Any path containing "/albums" reads the albums table; every other URI reads the audio
        // table.
        String table = uri.getPath().contains("/albums") ? "albums" : "audio";
        if (table.equals("albums") && uri.getLastPathSegment().matches("\\d+")) {
            // For an album URI ending in a number, the caller's selection is replaced by a match
            // on that id.
            selection = "_id=" + uri.getLastPathSegment();
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
