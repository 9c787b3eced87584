/*
 * Renames a stored alias: the tb_alias_device row whose devssid equals oldssid takes the device's
 * current ssid and name, in the application's shared database.
 */
package com.galsaza.api;

import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;

public class AliasDeviceDao {

    SQLiteDatabase db = WAApplication.instance.database;

    public void updateDeviceAlias(String oldssid, DeviceInfo device) {

        db.execSQL("update tb_alias_device set devssid=?,devname=? where devssid=?"
    			, new Object[]{device.ssid,device.name,oldssid});
    }
}
