package com.galsaza.utils;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.galsaza.model.DeviceInfo;

import java.util.List;

public class WifiUtils {
    
    static com.loopj.android.http.SyncHttpClient httpClient = new com.loopj.android.http.SyncHttpClient();
    static com.loopj.android.http.AsyncHttpClient asyncRequester = new com.loopj.android.http.AsyncHttpClient();
    
    /**
     * uuid must be non-null. Any one listed prefix is enough, and matching is case-sensitive.
     */
    public static boolean hasDevicePrefix(String uuid) {
        return (uuid.startsWith("FF31F004")
                || uuid.startsWith("FF310018")
                || uuid.startsWith("FF310003")
                || uuid.startsWith("FF310011")
                || uuid.startsWith("FF310012")
                || uuid.startsWith("FF31F005")
                || uuid.startsWith("FF31A")
                || uuid.startsWith("FF28A"));
    }
    
    /**
     * ip and switchOn are inserted into the query as given. The request runs asynchronously and
     * reports to handler.
     */
    public static void setHideSSID(String ip, String switchOn, com.loopj.android.http.AsyncHttpResponseHandler handler) {
        String url = String.format("http://%s/httpapi.asp?command=setHideSSID:%s", ip, switchOn);
        asyncRequester.get(url, handler);
    }
    
    /**
     * A null device or null devStatus yields false instead of throwing.
     */
    public static boolean isCustomProject(DeviceInfo device) {
        return (device != null
                && device.status != null
                && TextUtils.equals(device.status.modelId, "Creative_Nova"));
    }
    
    /**
     * Returns true whenever GPS state cannot be read or no GPS provider exists, so only a present
     * GPS that is switched off gives false.
     */
    public static boolean isGpsEnabled(Context context){
    	LocationManager locManager = (LocationManager)context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
            if (locManager == null) {
                return true;
            }
            
            List<String> providers = locManager.getAllProviders();
            if (providers == null) {
                return true;
            }
            
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            
            return true;
    }
}
