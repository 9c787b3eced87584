package com.galsaza.utils.http;

import android.os.Handler;
import android.os.Looper;

import d.aa;
import d.e_2;
import d.f;
import d.p;
import d.u;
import d.v;
import d.y;
import d.z;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * There is one shared instance. Requests run asynchronously and every outcome is posted to the
 * main looper, so Callback methods run on the main thread and must not block.
 */
public class HttpClient {

    public static final u JSON_MEDIA_TYPE
            = u.a("application/json; charset=utf-8");

    private static final u OCTET_STREAM_MEDIA_TYPE
            = u.a("application/octet-stream");

    private v client;

    private Handler mainHandler;

    private static HttpClient instance;

    /**
     * The 30, 10 and 15 second durations are set once for the single client, so changing them
     * affects every request.
     */
    private HttpClient() {
        client = new v.a_2()
                .b(30L, TimeUnit.SECONDS)
                .c(10L, TimeUnit.SECONDS)
                .a(15L, TimeUnit.SECONDS)
                .a();
        // Bound to the main looper whichever thread first calls getInstance.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized, so concurrent first calls create only one instance.
     */
    private static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public static void get(String url, Callback callback) {
        getInstance().enqueueGet(url, callback);
    }

    public static void get(List<NameValue> headers, String url, Callback callback) {
        getInstance().enqueueGet(headers, url, callback);
    }

    public static void post(String url, Callback callback, List<NameValue> headers, List<NameValue> args) {
        getInstance().enqueueForm(url, callback, headers, args);
    }

    public static void postText(String url, Callback callback, List<NameValue> headers, String body) {
        getInstance().enqueueText(url, callback, headers, body);
    }

    public static void postFile(String url, Callback callback, List<NameValue> headers, File file) {
        getInstance().enqueueFile(url, callback, headers, file);
    }

    public static void put(String url, Callback callback, List<NameValue> headers, String body) {
        getInstance().enqueuePut(url, callback, headers, body);
    }

    /**
     * In every enqueue method, a null request or call returns silently and the callback is never
     * invoked.
     */
    private void enqueueGet(List<NameValue> headers, String url, final Callback callback) {
        y request = buildRequest(url, headers);
        if (request == null) {
            return;
        }

        e_2 call = client.a(request);
        if (call == null) {
            return;
        }

        // The IOException overload reports through onError2, and the other overload passes the
        // String result to onSuccess2.
        call.a(new f() {
            @Override
            public void a(e_2 call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void a(e_2 call, aa response) throws IOException {
                // Unlike the form, text, file and PUT handlers, this read has no try/catch. An
                // exception thrown here propagates out of the handler and does not reach onError2.
                String result = response.e().d();

                deliverSuccess(callback, result);
            }
        });
    }

    /**
     * Same flow as the header variant, but the request is built inline with no headers.
     */
    private void enqueueGet(String url, final Callback callback) {
        y request = new y.a_2()
                .a(url)
                .a();

        if (request == null) {
            return;
        }

        e_2 call = client.a(request);
        if (call == null) {
            return;
        }

        call.a(new f() {
            @Override
            public void a(e_2 call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void a(e_2 call, aa response) throws IOException {
                String result = response.e().d();

                deliverSuccess(callback, result);
            }
        });
    }

    private void enqueueForm(String url, final Callback callback, List<NameValue> headers, List<NameValue> args) {
        y request = buildFormRequest(url, headers, args);
        if (request == null) {
            return;
        }

        e_2 call = client.a(request);
        if (call == null) {
            return;
        }

        call.a(new f() {
            @Override
            public void a(e_2 call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void a(e_2 call, aa response) {
                // Any exception while reading, runtime ones included, is passed to onError2
                // instead of being thrown.
                try {
                    String result = response.e().d();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    private void enqueueText(String url, final Callback callback, List<NameValue> headers, String body) {
        y request = buildTextRequest(url, headers, body);
        if (request == null) {
            return;
        }

        e_2 call = client.a(request);
        if (call == null) {
            return;
        }

        call.a(new f() {
            @Override
            public void a(e_2 call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void a(e_2 call, aa response) {
                try {
                    String result = response.e().d();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    private void enqueueFile(String url, final Callback callback, List<NameValue> headers, File file) {
        y request = buildFileRequest(url, headers, file);
        if (request == null) {
            return;
        }

        e_2 call = client.a(request);
        if (call == null) {
            return;
        }

        call.a(new f() {
            @Override
            public void a(e_2 call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void a(e_2 call, aa response) {
                try {
                    String result = response.e().d();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    private void enqueuePut(String url, final Callback callback, List<NameValue> headers, String body) {
        y request = buildPutRequest(url, headers, body);
        if (request == null) {
            return;
        }

        e_2 call = client.a(request);
        if (call == null) {
            return;
        }

        call.a(new f() {
            @Override
            public void a(e_2 call, IOException exp) {
                deliverError(callback, exp);
            }

            @Override
            public void a(e_2 call, aa response) {
                try {
                    String result = response.e().d();
                    deliverSuccess(callback, result);
                } catch (Exception exp) {
                    deliverError(callback, exp);
                }
            }
        });
    }

    /**
     * The post happens even for a null callback. The null check runs later on the main thread, so
     * a null callback makes the request fire-and-forget.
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
     * Every shown caller passes a String here. The parameter is Object only so it can go to the
     * raw Callback.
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
     * Headers are added in list order, and a null list adds none. The same pattern is used in
     * every build method.
     */
    private y buildRequest(String url, List<NameValue> headers) {
        y.a_2 builder = new y.a_2();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.b(item.name, item.value);
            }
        }
        y request = builder.a(url).a();

        return request;
    }

    private y buildFormRequest(String url, List<NameValue> headers, List<NameValue> args) {
        y.a_2 builder = new y.a_2();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.b(item.name, item.value);
            }
        }

        // Add request body
        p.a_2 formBuilder = new p.a_2();
        // A null args list still builds a form body, just with no fields.
        if (args != null) {
            for (NameValue item : args) {
                formBuilder.a(item.name, item.value);
            }
        }
        p formBody = formBuilder.a();

        // Build request
        y request = builder.a(url).a(formBody).a();

        return request;
    }

    /**
     * The body is created with a null media type, unlike the PUT body, which uses JSON_MEDIA_TYPE.
     */
    private y buildTextRequest(String url, List<NameValue> headers, String body) {
        y.a_2 builder = new y.a_2();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.b(item.name, item.value);
            }
        }

        // Add request body
        z requestBody = z.a((u) null, body);

        // Build request
        y request = builder.a(url).a(requestBody).a();
        return request;
    }

    /**
     * The file is sent with OCTET_STREAM_MEDIA_TYPE.
     */
    private y buildFileRequest(String url, List<NameValue> headers, File file) {
        y.a_2 builder = new y.a_2();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.b(item.name, item.value);
            }
        }

        // Add request body
        z requestBody = z.a(OCTET_STREAM_MEDIA_TYPE, file);

        // Build request
        y request = builder.a(url).b(requestBody).a();
        return request;
    }

    /**
     * The caller must supply a JSON string, because the body is labelled with JSON_MEDIA_TYPE.
     */
    private y buildPutRequest(String url, List<NameValue> headers, String body) {
        y.a_2 builder = new y.a_2();

        // Add headers
        if (headers != null) {
            for (NameValue item : headers) {
                builder.b(item.name, item.value);
            }
        }

        // Add request body
        z requestBody = z.a(JSON_MEDIA_TYPE, body);

        // Build request
        y request = builder.a(url).b(requestBody).a();

        return request;
    }

    /**
     * The fields are package-private and are read only by the build methods. The no-argument
     * constructor leaves both null.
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
     * Subclasses should use T = String. Delivery is unchecked, so any other T throws
     * ClassCastException on the main thread when onSuccess2 runs.
     */
    public static abstract class Callback<T> {
        public abstract void onSuccess2(T result);
        public abstract void onError2(Exception exp);
    }
}
