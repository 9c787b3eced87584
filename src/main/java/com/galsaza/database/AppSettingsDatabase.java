/*
 * Keeps two single-row settings tables in the app's shared SQLite database. One holds the server
 * time of the last upgrade notice and the other a Spotify-help flag. Each writer deletes every row
 * before it inserts, so a table holds only the latest value.
 */
package com.galsaza.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;

public class AppSettingsDatabase
{

    public static void replaceUpgradeNotifyDate(String serverDateTime)
    {
        SQLiteDatabase database = WAApplication.instance.database;
        // Clearing first keeps at most one date stored, so hasUpgradeNotifyDate is true only for
        // the most recently saved date.
        database.execSQL("delete from tb_softupgrade");
        database.execSQL("insert into tb_softupgrade(notifydate) values(?)", new Object[]
            {serverDateTime});
    }

    public static boolean hasUpgradeNotifyDate(String serverDateTime)
    {
        Cursor cursor = WAApplication.instance.database.rawQuery(
                "select id from tb_softupgrade where notifydate=?", new String[]
                    {serverDateTime});

        // A query error counts as "not recorded", so the caller treats the date as new.
        try
        {
            int count = cursor.getCount();
            return count > 0;
        }
        catch (Exception ex)
        {
            return false;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public static void saveSpotifyHelpShown(boolean isSpotifyHelpShown)
    {

        // The flag is stored as the text "1" or "0".
        String hasSpotifyHelpShown = isSpotifyHelpShown ? "1" : "0";
        SQLiteDatabase database = WAApplication.instance.database;
        database.execSQL("delete from tb_appsetting");
        database.execSQL("insert into tb_appsetting(spotifyhelpshow) values(?)", new Object[]
            {hasSpotifyHelpShown});
    }

}
