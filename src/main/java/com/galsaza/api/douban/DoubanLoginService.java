package com.galsaza.api.douban;

import com.galsaza.model.DeviceInfo;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.callback.DlnaCallback;

import org.json.JSONObject;
import org.teleal.cling.support.c.a.b.e.DoubanEntry;

import java.util.Map;

/**
 * Signs the speaker in to Douban FM: the speaker holds the account ("Douban:login:user:password",
 * answered {"result": code, "name", "icon"}). The answer's code is handed on as
 * DoubanEntry.resultCode, and on success ("1") the account as DoubanEntry.userName / password with
 * the user's name and picture.
 */
public class DoubanLoginService {

    public void login(DeviceInfo device, final String user, final String password, int page, int size,
                      final DeviceChannel.LoginCallback callback) {
        DeviceChannel channel = device == null ? null : ConnectionManager.getInstance().getChannel(device.uuid);
        if (channel == null) {
            callback.onError(new IllegalStateException("no speaker"));
            return;
        }
        channel.sendCommand("Douban:login:" + user + ":" + password, new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                try {
                    JSONObject json = new JSONObject(String.valueOf(result.get("Result")));
                    DoubanEntry data = new DoubanEntry();
                    data.sourceName = "Douban";
                    data.resultCode = json.optString("result");
                    if ("1".equals(data.resultCode.trim())) {
                        data.userName = user;
                        data.password = password;
                        data.listName = json.optString("name", user);
                        data.userPicture = json.optString("icon");
                    }
                    callback.onSuccess(data);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }
}
