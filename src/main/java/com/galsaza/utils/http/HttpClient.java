/*
 * Sends asynchronous HTTP requests through one shared OkHttpClient and hands each outcome back on
 * the Android main thread. The request kinds are GET, form POST, text POST, file POST and JSON
 * PUT. Each static call goes to the lazily created singleton, whose enqueue method builds a
 * Request with the matching builder and queues it on OkHttp's threads. On completion it posts
 * either the response body text or the exception through deliverSuccess or deliverError. If
 * HttpUrl cannot parse the URL, the builder returns null and the call is dropped with no callback
 * at all. The body is read for any status code, so an error status reaches onSuccess2 with the
 * server's body text.
 */
package com.galsaza.utils.http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    /**
     * Content type for PUT bodies, declaring UTF-8 JSON.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    private static final MediaType OCTET_STREAM_MEDIA_TYPE
            = MediaType.parse("application/octet-stream");

    /**
     * Built once in the constructor with a 15 s connect, 10 s write and 30 s read timeout. Every
     * request shares its connection pool and dispatcher.
     */
    private OkHttpClient client;

    /**
     * Bound to the main Looper, so callbacks run on the UI thread whichever thread started or
     * finished the request.
     */
    private Handler mainHandler;

    private static HttpClient instance;

    private HttpClient() {
        client = new OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that concurrent first calls from different threads still create only one
     * instance.
     */
    private static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * Queues a GET with no extra headers and returns at once; the result comes later through
     * callback on the main thread.
     */
    public static void get(String url, Callback callback) {
        getInstance().enqueueGet(url, callback);
    }

    /**
     * Same as get(url, callback), but adds each header before sending.
     */
    public static void get(List<NameValue> headers, String url, Callback callback) {
        getInstance().enqueueGet(headers, url, callback);
    }

    /**
     * Posts args as a URL-encoded form body; null headers or null args are treated as empty.
     */
    public static void post(String url, Callback callback, List<NameValue> headers, List<NameValue> args) {
        getInstance().enqueueForm(url, callback, headers, args);
    }

    /**
     * Posts body as raw text that carries no content type of its own, so any Content-Type must be
     * supplied in headers.
     */
    public static void postText(String url, Callback callback, List<NameValue> headers, String body) {
        getInstance().enqueueText(url, callback, headers, body);
    }

    /**
     * Uploads the file's bytes in a POST as application/octet-stream.
     */
    public static void postFile(String url, Callback callback, List<NameValue> headers, File file) {
        getInstance().enqueueFile(url, callback, headers, file);
    }

    /**
     * Sends body in a PUT as UTF-8 JSON.
     */
    public static void put(String url, Callback callback, List<NameValue> headers, String body) {
        getInstance().enqueuePut(url, callback, headers, body);
    }

    /**
     * Returns without calling back when the URL does not parse, so the callback is never invoked
     * for such a call.
     */
    private void enqueueGet(List<NameValue> headers, String url, final Callback callback) {
        Request request = buildRequest(url, headers);
        if (request == null) {
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            return;
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                // Network failures and timeouts arrive here on an OkHttp thread and are moved to
                // the main thread before the callback sees them.
                deliverError(callback, exp);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Like the form, text, file and PUT handlers, any exception while reading is
                // passed to onError2 instead of being thrown.
                try {
                    // string() reads the whole body into memory and closes it, so the response
                    // needs no separate close; a large body is held in full.
                    String result = response.body().string();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * Builds the request inline instead of through buildRequest. The effect matches the header
     * overload with null headers, including the silent return on an unparseable URL.
     */
    private void enqueueGet(String url, final Callback callback) {
        Request request = HttpUrl.parse(url) == null ? null : new Request.Builder()
                .url(url)
                .build();

        if (request == null) {
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            return;
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String result = response.body().string();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * Form POST counterpart of enqueueGet with identical response handling; a change to how
     * results are read belongs in each of the six enqueue methods.
     */
    private void enqueueForm(String url, final Callback callback, List<NameValue> headers, List<NameValue> args) {
        Request request = buildFormRequest(url, headers, args);
        if (request == null) {
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            return;
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * Text POST; the same silent return applies when buildTextRequest gives null.
     */
    private void enqueueText(String url, final Callback callback, List<NameValue> headers, String body) {
        Request request = buildTextRequest(url, headers, body);
        if (request == null) {
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            return;
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * A file that cannot be read fails while OkHttp writes the request, which surfaces through
     * onFailure and then onError2.
     */
    private void enqueueFile(String url, final Callback callback, List<NameValue> headers, File file) {
        Request request = buildFileRequest(url, headers, file);
        if (request == null) {
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            return;
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * PUT counterpart; the body is labelled JSON whatever it contains.
     */
    private void enqueuePut(String url, final Callback callback, List<NameValue> headers, String body) {
        Request request = buildPutRequest(url, headers, body);
        if (request == null) {
            return;
        }

        Call call = client.newCall(request);
        if (call == null) {
            return;
        }

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String result = response.body().string();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * Posts to the main thread instead of calling directly, so onError2 never runs on an OkHttp
     * worker. With a null callback the request is fire-and-forget.
     */
    private void deliverError(final Callback callback, final Exception exp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError2(exp);
                }
            }
        });
    }

    /**
     * The value passed is the body String read in one of the enqueue methods, carried as Object to
     * the raw-typed Callback.
     */
    private void deliverSuccess(final Callback callback, final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess2(result);
                }
            }
        });
    }

    /**
     * Headers are added before the URL check, but an unparseable URL still discards the builder
     * and yields null, which callers treat as skip the request. addHeader appends, so a name
     * repeated in headers is sent twice rather than replaced.
     */
    private Request buildRequest(String url, List<NameValue> headers) {
        Request.Builder builder = new Request.Builder();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.addHeader(item.name, item.value);
            }
        }
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = builder.url(url).build();

        return request;
    }

    /**
     * FormBody.Builder percent-encodes each name and value; with null or empty args the POST
     * carries an empty form body.
     */
    private Request buildFormRequest(String url, List<NameValue> headers, List<NameValue> args) {
        Request.Builder builder = new Request.Builder();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.addHeader(item.name, item.value);
            }
        }

        // Add request body
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (args != null) {
            for (NameValue item : args) {
                formBuilder.add(item.name, item.value);
            }
        }
        FormBody formBody = formBuilder.build();

        // Build request
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = builder.url(url).post(formBody).build();

        return request;
    }

    /**
     * A null media type makes OkHttp encode body as UTF-8 and add no Content-Type for the body.
     */
    private Request buildTextRequest(String url, List<NameValue> headers, String body) {
        Request.Builder builder = new Request.Builder();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.addHeader(item.name, item.value);
            }
        }

        // Add request body
        RequestBody requestBody = RequestBody.create((MediaType) null, body);

        // Build request
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = builder.url(url).post(requestBody).build();
        return request;
    }

    /**
     * The file is not read here; OkHttp streams it when the request is written, so its contents at
     * send time are what get uploaded.
     */
    private Request buildFileRequest(String url, List<NameValue> headers, File file) {
        Request.Builder builder = new Request.Builder();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.addHeader(item.name, item.value);
            }
        }

        // Add request body
        RequestBody requestBody = RequestBody.create(OCTET_STREAM_MEDIA_TYPE, file);

        // Build request
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = builder.url(url).post(requestBody).build();
        return request;
    }

    /**
     * Same steps as buildTextRequest, but with JSON_MEDIA_TYPE and PUT in place of POST.
     */
    private Request buildPutRequest(String url, List<NameValue> headers, String body) {
        Request.Builder builder = new Request.Builder();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.addHeader(item.name, item.value);
            }
        }

        // Add request body
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);

        // Build request
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request request = builder.url(url).put(requestBody).build();

        return request;
    }

    /**
     * Plain pair whose package-private fields the request builders read directly; the empty
     * constructor leaves both fields null.
     */
    public static class NameValue {
        String name;
        String value;

        public NameValue() { }

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Every method is reached from deliverSuccess or deliverError on the main thread. Overriding
     * an upper link without calling super stops the forwarding, so an onSuccess2 override means
     * onSuccess is never called.
     */
    public static abstract class Callback<T> {
        /** The answer; callers override it under any of its names (onSuccess2, onSuccess, onSuccess4). */
        public void onSuccess2(T result) { onSuccess(result); }
        public void onSuccess(T result) { onSuccess4(result); }
        public void onSuccess4(T result) { }
        /** The failure; callers override onError2 or onError. */
        public void onError2(Exception exp) { onError(exp); }
        public void onError(Exception exp) { }
    }
}
