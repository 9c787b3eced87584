/*
 * Sends vTuner favourite requests through one shared async client and reports them to a
 * RequestCallback, or for lists, parses the XML answer into items for a VtunerListCallback.
 * authorize, addFavorite and removeFavorite go through get, which puts their path behind the
 * configured host or the fixed favourites host. fetchFavorites instead keeps the caller's URL and
 * swaps only its host. Both read the host setting on each call, so a changed setting applies to
 * the next request.
 */
package com.galsaza.api.vtuner;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.galsaza.app.WAApplication;
import com.galsaza.model.vtuner.VTunerToken;
import com.galsaza.model.vtuner.VtunerItem;
import com.galsaza.model.vtuner.VtunerStation;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The vTuner radio service: a listener's favourite stations. The setting "vtuner.host"
 * (scheme://host[:port]; system property, else the "vtuner" preferences) replaces the host a
 * caller names in a URL; without it the caller's own URL is used, and the calls that name none go
 * to the host the player's favourite calls name.
 */
public class NetworkCallManager {

    /**
     * This host is used by get whenever no host is configured.
     */
    private static final String FAV_HOST = "http://iriver.vtuner.com";
    private static final String FAV_PATH = "/setupapp/iriver/asp/browsexml/FavXML.asp";
    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        // the client's requests share one HttpContext, so two at once can take each other's connection
        client.setThreadPool(java.util.concurrent.Executors.newSingleThreadExecutor());
    }

    /**
     * Requires WAApplication.instance to be set whenever the system property is absent or empty.
     */
    static String serviceBase() {
        String base = System.getProperty("vtuner.host");
        // An empty property counts as unset and falls back to the preferences, whose empty default
        // means no host override.
        if (base == null || base.length() == 0) {
            base = WAApplication.instance.getSharedPreferences("vtuner", Context.MODE_PRIVATE).getString("host", "");
        }
        return base;
    }

    /** Checks that the service answers for this listener before a favourites call. */
    public static void authorize(final RequestCallback callback) {
        get(FAV_PATH + "?empty=&mac=" + VTunerToken.getInstance().getMac(), callback);
    }

    /**
     * Sends the same request as authorize.
     */
    public static void prepare(RequestCallback callback) {
        authorize(callback);
    }

    /**
     * The MAC is read on each call; sFavAction=add tells the service to store the station, and del
     * in removeFavorite drops it.
     */
    public static void addFavorite(long stationId, RequestCallback callback) {
        get(FAV_PATH + "?empty=&mac=" + VTunerToken.getInstance().getMac() + "&sFavAction=add&StationId=" + stationId, callback);
    }

    public static void removeFavorite(long stationId, RequestCallback callback) {
        get(FAV_PATH + "?empty=&mac=" + VTunerToken.getInstance().getMac() + "&sFavAction=del&StationId=" + stationId, callback);
    }

    /** The favourites list at url (its path and query at the configured host, else url itself). */
    public static void fetchFavorites(String url, final VtunerListCallback callback) {
        Uri uri = Uri.parse(url);
        String base = serviceBase();
        // With a configured base, scheme, host and port of url are dropped and its encoded path
        // and query are kept, giving <base>/setupapp/.../FavXML.asp?mac=..; a url without a query
        // gets no '?' added.
        client.get(base.length() == 0 ? url : base + uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : ""),
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String text) {
                        try {
                            // A parse error, or an exception thrown by callback.onSuccess, is
                            // reported through onFailure.
                            callback.onSuccess(parseItems(text));
                        } catch (Exception e) {
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String text, Throwable t) {
                        callback.onFailure(t);
                    }
                });
    }

    private static void get(String pathAndQuery, final RequestCallback callback) {
        String base = serviceBase();
        client.get((base.length() == 0 ? FAV_HOST : base) + pathAndQuery, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String text) {
                // The answer text is ignored: any successful status counts as success.
                callback.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String text, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /** <Item><ItemType>Station</ItemType><StationId>12</StationId><StationName>..</StationName></Item> ... */
    static List<VtunerItem> parseItems(String xml) throws Exception {
        List<VtunerItem> items = new ArrayList<VtunerItem>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // These variables hold the fields of the Item being read; they are reset at each Item
        // start tag, so values never carry over from the previous item.
        String type = null, title = "", id = null, tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // tag names the innermost open element and is cleared at every end tag, so text
                // that follows a closing tag is ignored.
                tag = parser.getName();
                if ("Item".equals(tag)) {
                    type = null;
                    title = "";
                    id = null;
                }
            } else if (event == XmlPullParser.TEXT && tag != null) {
                // Text is trimmed; StationName and Title both feed title, and whichever comes
                // later in the item wins.
                String text = parser.getText().trim();
                if ("ItemType".equals(tag)) type = text;
                else if ("StationId".equals(tag)) id = text;
                else if ("StationName".equals(tag) || "Title".equals(tag)) title = text;
            } else if (event == XmlPullParser.END_TAG) {
                // An Item without an ItemType is dropped.
                if ("Item".equals(parser.getName()) && type != null) {
                    VtunerItem item;
                    // A Station with an id becomes a VtunerStation, and Long.parseLong throws on a
                    // non-numeric id, which fails the whole parse; any other type, or a Station
                    // without an id, becomes a plain VtunerItem.
                    if ("Station".equals(type) && id != null) {
                        VtunerStation station = new VtunerStation();
                        station.stationId = Long.parseLong(id);
                        item = station;
                    } else {
                        item = new VtunerItem();
                    }
                    item.type = type;
                    item.title = title;
                    items.add(item);
                }
                tag = null;
            }
        }
        return items;
    }
}
