package com.galsaza.api;

import android.util.Log;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;

public class MultiroomApi {
    public static void getSlaveList(final String ip, final ResponseCallback callback) {
        Log.i("MUZO-UI", ip + " getSlaveList " + ip);
        StaticHttpClient.getWithTimeout(15, "http://" + ip + "/httpapi.asp?command=multiroom:getSlaveList", new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Log.i("MUZO-UI", ip + " getSlaveList onFailure" + error);
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", ip + " getSlaveList onSuccess-content: " + content);
            }
        });
    }

    public static void getStatusEx(final String ip, final ResponseCallback callback) {
        Log.i("MUZO-UI", ip + " getStatusEx " + ip);
        StaticHttpClient.getWithTimeout(15, "http://" + ip + "/httpapi.asp?command=getStatusEx", new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Log.i("MUZO-UI", ip + " getStatusEx onFailure" + error);
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", ip + " getStatusEx onSuccess-content: " + content);
            }
        });
    }


    public static void getDebugInfo(final String ip, final ResponseCallback callback) {


        Log.i("MUZO-UI", ip + " getDebugInfo " + ip);
        StaticHttpClient.getWithTimeout(15, "http://" + ip + "/httpapi.asp?command=getDebugInfo", new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Log.i("MUZO-UI", ip + " getDebugInfo onFailure" + error);
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", ip + " getDebugInfo onSuccess-content: " + content);
            }
        });
    }


    public  interface ResponseCallback {
    }



}
