/*
 * Turns JSON text into device lists and result codes with org.json. parseDeviceList walks the
 * "list" array and hands each element to parseDevice. Parse errors are printed and give null
 * rather than throwing to the caller.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.util;

import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.ResultResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于解析蓝牙设备列表返回的json数据
 */
public class DeviceListParser {
    /**
     * Returns null for empty content or any JSON error, and an empty list when "list" is missing
     * or empty. Example: {"list":[{"name":"A","ad":"x","ct":1}]} gives one device with address x
     * and state 1.
     */
    public static List<BtDeviceInfo> parseDeviceList(String content) {
        List<BtDeviceInfo> devices = null;
        if (!StringUtils.isEmpty(content)) {
            try {
                List<BtDeviceInfo> parsed = new ArrayList<>();
                JSONObject json = new JSONObject(content);
                if (json.has("list")) {
                    JSONArray array = json.getJSONArray("list");
                    if (array != null && array.length() > 0) {
                        int count = array.length();
                        for (int i = 0; i < count; i++) {
                            // A non-object element throws here, which sends control to the catch,
                            // so the whole call returns null and the devices parsed so far are
                            // discarded.
                            JSONObject devJson = array.getJSONObject(i);
                            BtDeviceInfo dev = parseDevice(devJson);
                            if (dev != null) {
                                parsed.add(dev);
                            }
                        }
                    }
                }
                devices = parsed;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return devices;
    }

    /**
     * Reads "name", "ad" and "ct" into name, address and state; a missing key leaves that field
     * unset. A value of the wrong type makes the result null, which parseDeviceList skips.
     */
    public static BtDeviceInfo parseDevice(JSONObject devJson) {

        BtDeviceInfo device = new BtDeviceInfo();
        try {
            if (devJson.has("name")) {
                device.name = devJson.getString("name");
            }
            if (devJson.has("ad")) {
                device.address = devJson.getString("ad");
            }
            if (devJson.has("ct")) {
                device.state = devJson.getInt("ct");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            device = null;
        }
        return device;
    }

    /**
     * Null for empty or malformed content. A missing "result" key still yields an object with
     * status at its default.
     */
    public static ResultResponse parseResult(String content) {
        ResultResponse response = null;
        if (!StringUtils.isEmpty(content)) {
            try {
                ResultResponse parsed = new ResultResponse();
                JSONObject json = new JSONObject(content);
                if (json.has("result")) {
                    // A "result" value that is not an integer throws, so the whole response
                    // becomes null.
                    parsed.status = json.getInt("result");
                }
                response = parsed;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
