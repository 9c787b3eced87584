/*
 * Keeps search keywords per search type in tb_search_history in the shared database. A keyword and
 * type pair is treated as one entry, so save inserts it the first time and afterwards only updates
 * its search_date. listByType returns the entries for one type, newest first.
 */
package com.galsaza.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.PopupEvent;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDao {

	SQLiteDatabase database;

	public SearchHistoryDao() {
		database = WAApplication.instance.database;
	}
	
	/**
	 * Ordered by search_date descending, so the most recently saved keyword comes first.
	 */
	public List<PopupEvent> listByType(String type) {
		List<PopupEvent> list = new ArrayList<PopupEvent>();
		Cursor cursor = database.rawQuery("select search_key,search_date ,search_type from tb_search_history where search_type=? order by search_date desc", new String[] { type});
		while(cursor.moveToNext()) {
			PopupEvent ev = new PopupEvent();
			ev.keyword = cursor.getString(cursor.getColumnIndex("search_key"));
			ev.date = cursor.getLong(cursor.getColumnIndex("search_date"));
			ev.type = cursor.getString(cursor.getColumnIndex("search_type"));
			list.add(ev);
		}
		cursor.close(); 
		return list;
	}

	/**
	 * Both keyword and type must match; the same keyword under another type is a separate entry.
	 */
	public boolean exists(PopupEvent ev) {
		Cursor cursor = database.rawQuery("select id from tb_search_history where search_key=? and search_type=?", new String[] { ev.keyword, ev.type });
		boolean has = cursor.getCount() != 0;
		cursor.close();
		return has;
	}

	/**
	 * Example: saving "jazz" twice under the same type leaves one row, holding the second call's
	 * date.
	 */
	public void save(PopupEvent ev) {
		if (!exists(ev)) {
			database.execSQL("insert into tb_search_history(search_key,search_date,search_type)values(?,?,?)", new Object[] { ev.keyword, ev.date, ev.type });
		} else{
			updateDate(ev);
		}
	}

	public void remove(PopupEvent ev) {
		database.execSQL("delete from tb_search_history where search_key=? and search_type=?", new Object[]{ev.keyword, ev.type});
	}
	
	/**
	 * Sets the new date on every row with this keyword and type.
	 */
	public void updateDate(PopupEvent ev){
		database.execSQL("update tb_search_history set " +
				" search_date=? where search_key=? and search_type=?", new Object[]{ev.date, ev.keyword, ev.type});
	}
	
	/**
	 * Clears the whole history for one type; other types are untouched.
	 */
	public void removeByType(String type) {
		database.execSQL("delete from tb_search_history where search_type=?", new Object[]{type});
	}
}
