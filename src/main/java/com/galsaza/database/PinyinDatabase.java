/*
 * Reads and writes hanzi-to-pinyin pairs in tb_pinyin of the application database. insertPinyin
 * checks containsHanzi first, so rows added through it hold each hanzi once. getPinyin looks up a
 * single pair and queryPinyinRange loads a page of pairs into a map. Query errors give an empty or
 * partial result instead of an exception.
 */
package com.galsaza.database;

import android.database.Cursor;

import com.galsaza.app.WAApplication;

import java.util.HashMap;
import java.util.Map;

public class PinyinDatabase
{
    public static Map<String, String> queryPinyinRange(int startIndex, int count)
    {
        Map<String, String> map = new HashMap<String, String>();
        
        // LIMIT offset,count: startIndex 100 and count 50 read the 101st through 150th rows in the
        // order SQLite returns them, since there is no ORDER BY.
        Cursor cursor = WAApplication.instance.database.rawQuery("select hanzi , pinyin from tb_pinyin limit ?,?",new String[] { startIndex + "", count + "" }); 
        
        try
        {
            while (cursor.moveToNext())
            {  
                String hanzi = cursor.getString(cursor.getColumnIndex("hanzi")); 
                String pinyin = cursor.getString(cursor.getColumnIndex("pinyin")); 
                // If a hanzi appears twice in the page, the pinyin of the later row is kept.
                map.put(hanzi, pinyin);
            } 
        }
        catch (Exception ex)
        {
            // Rows read before the failure stay in the returned map.
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        return map;
    }
    
    public static void insertPinyin(String hanzi, String pinyin)
    {
        // An existing hanzi is skipped, so its stored pinyin is never replaced here.
        if (!containsHanzi(hanzi))
        {
            WAApplication.instance.database.execSQL("insert into tb_pinyin(hanzi,pinyin) values(?,?)",
                    new Object[] { hanzi, pinyin });
        }
    }
    
    public static boolean containsHanzi(String hanzi)
    {
        Cursor cursor = WAApplication.instance.database.rawQuery("select id from tb_pinyin where hanzi=?",
                new String[] { hanzi });
        try
        {
            int count = cursor.getCount();
            if (count > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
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

    public static String getPinyin(String hanzi)
    {
        String pinyin = null;
        Cursor cursor = WAApplication.instance.database.rawQuery("select pinyin from tb_pinyin where hanzi=?",
                new String[] { hanzi });

        try
        {
            // If several rows match, the last one read wins; no matching row or an error leaves
            // null.
            while (cursor.moveToNext())
            {
                pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return pinyin;
    }
}
