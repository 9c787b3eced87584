/*
 * Fetches TuneIn directory pages and station stream lists with one shared OkHttp client, turns
 * them into ItemType trees, and posts every result and error to the main thread through a shared
 * Handler. fetchSection and resolveItem both go through get, which makes paths absolute, enqueues
 * the call and sends HTTP errors, parse errors and throws from onAnswer to the Answer's onFailure.
 * toAlbumInfo and readOutlines are the pure conversions from JSON to rows and from rows to queue
 * tracks.
 */
package com.galsaza.api.tunein;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.AlbumInfo;
import com.galsaza.tunein.browse.ItemType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * TuneIn's OPML directory (render=json) at the address of the setting {@code tunein.api.base}:
 * a page is {head:{title}, body:[outline]}, an outline {element, type link|audio, text, URL,
 * image, subtext, children}. An audio outline's URL (Tune.ashx) answers with the station's
 * streams, body:[{url, media_type}]. Answers are handed over on the main thread.
 */
public class TuneInApi {

    public interface SectionListener {
        void onSectionLoaded(String url, ItemType section);

        void onSectionError(Throwable error);
    }

    public abstract static class ItemListener {
        /** link: the stream address; album: the station as a track, with that address. */
        public abstract void onItemResolved(String link, AlbumInfo album);

        /**
         * The method is empty by default, so a listener that does not override it drops errors
         * silently.
         */
        public void onItemError(Throwable error) {
        }
    }

    /**
     * One client serves all requests, so connections and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Every listener call is posted through this handler, so listeners run on the UI thread even
     * though answers arrive on OkHttp's threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String baseUrl() {
        return System.getProperty("tunein.api.base", "");
    }

    /** A path (ROOT_URL, SEARCH_URL...) goes under the TuneIn address; the links TuneIn hands out are whole. */
    static String absolute(String url) {
        // A path is appended to the configured base as <base>/Browse.ashx...; with an empty base
        // the path stays relative, Request.Builder rejects it, and get reports that as a failure.
        return url.startsWith("/") ? baseUrl() + url : url;
    }

    public static void fetchSection(final String url, final SectionListener listener) {
        get(url, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                // The section is filled completely on the network thread and only then posted, so
                // the listener never sees it half built.
                final ItemType section = new ItemType();
                JSONObject head = json.optJSONObject("head");
                section.title = head == null ? "" : head.optString("title", "");
                // The section keeps the url as the caller gave it, possibly relative, rather than
                // its absolute form.
                section.url = url;
                readOutlines(json.optJSONArray("body"), section);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSectionLoaded(url, section);
                    }
                });
            }

            @Override
            void onFailure(final Throwable error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSectionError(error);
                    }
                });
            }
        });
    }

    /** Asks an audio row's URL for its streams and hands over the station with the first one. */
    public static void resolveItem(final ItemType item, final ItemListener listener) {
        get(item.url, new Answer() {
            @Override
            void onAnswer(JSONObject json) throws Exception {
                JSONArray streams = json.optJSONArray("body");
                // Throwing here lands in get's catch, so an empty stream list reaches onItemError
                // just as a network failure would.
                if (streams == null || streams.length() == 0) {
                    throw new IOException("no stream for " + item.title);
                }
                // Only the first stream is used; getString throws when that stream has no url,
                // which also ends in onItemError.
                final String link = streams.getJSONObject(0).getString("url");
                final AlbumInfo album = toAlbumInfo(item);
                // This replaces the row's Tune.ashx link, which toAlbumInfo copied into playUri,
                // with the actual stream address.
                album.playUri = link;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemResolved(link, album);
                    }
                });
            }

            @Override
            void onFailure(final Throwable error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemError(error);
                    }
                });
            }
        });
    }

    /** The row as a track of the queue: its title, its second line as artist, its logo. */
    public static AlbumInfo toAlbumInfo(ItemType item) {
        AlbumInfo album = new AlbumInfo();
        album.title = item.title;
        album.artist = item.subtitle;
        album.albumArtUri = item.imageUrl;
        album.albumArtUrl = item.imageUrl;
        album.playUri = item.url;
        return album;
    }

    /**
     * Reads children depth first, so the tree keeps the answer's nesting; each row is added to its
     * parent only after its own children are read, and entries that are not objects are skipped.
     */
    static void readOutlines(JSONArray outlines, ItemType parent) {
        if (outlines == null) {
            return;
        }
        for (int i = 0; i < outlines.length(); i++) {
            JSONObject o = outlines.optJSONObject(i);
            if (o == null) {
                continue;
            }
            ItemType item = new ItemType();
            item.title = o.optString("text", "");
            item.url = o.optString("URL", "");
            // type stays null when the key is absent, which tells a row without a type apart from
            // one with an empty type.
            item.type = o.has("type") ? o.optString("type") : null;
            item.imageUrl = o.optString("image", "");
            item.subtitle = o.optString("subtext", "");
            readOutlines(o.optJSONArray("children"), item);
            parent.children.add(item);
        }
    }

    private abstract static class Answer {
        abstract void onAnswer(JSONObject json) throws Exception;

        abstract void onFailure(Throwable error);
    }

    private static void get(String url, final Answer answer) {
        Request request;
        try {
            request = new Request.Builder().url(absolute(url)).build();
        } catch (IllegalArgumentException e) {
            // A malformed address fails at once on the caller's thread, before any request is
            // made; the listeners still post that failure to the main thread.
            answer.onFailure(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read whatever the status; a non-2xx answer then becomes an
                    // IOException with the code, for example "TuneIn answered 404".
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("TuneIn answered " + response.code());
                    }
                    answer.onAnswer(new JSONObject(text));
                } catch (Exception e) {
                    answer.onFailure(e);
                } finally {
                    // Closing in finally releases the response after a success, an HTTP error or a
                    // parse failure alike.
                    response.close();
                }
            }
        });
    }
}
