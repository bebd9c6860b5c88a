/*
 * Base for the app's Volley requests. A request collects string params and headers, and execute()
 * builds the Volley request, fixing its method and URL at that moment. It then hands itself to a
 * cached thread pool, where run() calls onBeforeExecute() and adds the request to
 * GlobalApplication.requestQueue. Subclasses can extend onBeforeExecute() to add params or do
 * blocking work before the request is queued. parseNetworkResponse() copies any JSESSIONID cookie
 * into a static field shared by every request, and getHeaders() sends it back. Subclasses turn the
 * body into T in parseResponse(), usually through decodeBody().
 */
package net.valrivio.sail.request;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import net.valrivio.sail.GlobalApplication;
import net.valrivio.sail.Logger2;

import org.json.JSONException;

/**
 * T is the type that parseResponse() produces and that the success listener receives; subclasses
 * must supply parseResponse() and may override getPath(), getMethod() and onBeforeExecute().
 */
public abstract class BaseRequest<T> implements Runnable {
    /**
     * Shared by every request in the process: written on Volley's parse thread and read in
     * getHeaders() for the next request.
     */
    private static String sessionCookie;
    /**
     * run() executes here, so the blocking work in onBeforeExecute() stays off the caller's
     * thread.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Process-wide counter behind the "id" param; the first request gets 0, the next 1, and so on.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * 2500 ms and 1 retry count as the default. Only a different value of either makes execute()
     * install its own com.android.volley.DefaultRetryPolicy.
     */
    protected int timeoutMs = com.android.volley.DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    protected int retryCount = com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    /**
     * Values are stored as strings, and getParams() hands this same map to Volley.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();
    private final HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Set only by BaseRequest.onBeforeExecute(); run() refuses to queue the request if an override
     * never called super.
     */
    private boolean prepared;


    /**
     * Built in execute() and queued in run(), so it stays null until execute() is called.
     */
    protected com.android.volley.Request<T> request;


    protected String getUrl() {
        return getBaseUrl() + getPath();
    }

    protected String getBaseUrl() {
        return ApiServers.baseUrl();
    }

    protected String getPath() {
        return "/api";
    }

    /**
     * A null name is ignored and a null value removes the key. For example, putParam("thread_id",
     * 42L) stores "42", and a later putParam("thread_id", null) drops it.
     */
    public void putParam(String name, Object val) {
        if (name == null) return;
        if (val == null) {
            params.remove(name);
        } else {
            String strVal = val.toString();
            params.put(name, strVal);
            Logger2.log("param[" + name + "] = " + strVal);
        }
    }

    /**
     * getHeaders() later writes Cookie and Accept-Encoding into this same map, replacing any
     * values set here under those names.
     */
    public void putHeader(String name, String val) {
        headers.put(name, val);
    }

    /**
     * Runs on the executor thread after the Volley request already exists. Overrides must call
     * super, or run() throws instead of queueing.
     */
    protected void onBeforeExecute() throws IOException, JSONException {
        prepared = true;
        putParam("id", requestCounter.getAndIncrement());

        if (Logger2.DEBUG) {
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("api=> ");

            // HashMap order, so the logged order of params varies.
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sbuf.append(entry.getKey());
                sbuf.append(':');
                sbuf.append(entry.getValue());
                sbuf.append(' ');
            }
            Logger2.log(sbuf.toString());
        }
    }

    /**
     * Kept so that run() can report failures that happen before the request reaches Volley.
     */
    private com.android.volley.Response.ErrorListener errorListener;

    /**
     * Both listeners may be null. The retry policy is chosen here, so timeoutMs and retryCount
     * must be set before this call.
     */
    public void execute(final com.android.volley.Response.Listener<T> listener, final com.android.volley.Response.ErrorListener errorListener) {
        if (Logger2.DEBUG) {
            // Wraps the caller's listener to log the error body first
            this.errorListener = new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    byte[] data = null;
                    if (error.networkResponse != null) data = error.networkResponse.data;
                    if (data == null) {
                        Logger2.log("error.networkResponse.data is null. " + error);
                    } else {
                        String errorMsg = new String(data);
                        Logger2.log("error: " + errorMsg);

                    }

                    // With no caller listener the error is only logged.
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }

                }
            };
        } else {
            this.errorListener = errorListener;
        }

        request = new com.android.volley.Request<T>(getMethod(), getUrl(), this.errorListener) {
            // Volley delivers results on the main thread by default.
            @Override
            protected void deliverResponse(T result) {
                if (listener != null) listener.onResponse(result);
            }

            // Runs on a Volley worker thread. The cookie is taken before parseResponse(), so it is
            // updated even when parsing then fails.
            @Override
            protected com.android.volley.Response<T> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                if (Logger2.DEBUG) {
                    String responseStr = decodeBody(response);
                    // The bracket shows raw and decoded sizes, e.g. [812->3040] for a gzip body.
                    Logger2.log("api response(" + getPath() + ") [" + response.data.length + "->" + responseStr.getBytes().length + "]: " + responseStr);
                }

                try {
                    if (response.headers != null) {
                        // Keeps only the part before the first ';', e.g. "JSESSIONID=abc; Path=/"
                        // becomes "JSESSIONID=abc"; a cookie without attributes is kept whole.
                        // Any exception here is logged, and parsing still goes ahead.
                        final String cookie = response.headers.get("Set-Cookie");
                        if (cookie != null && cookie.contains("JSESSIONID=")) {
                            sessionCookie = cookie.indexOf(';') < 0 ? cookie : cookie.substring(0, cookie.indexOf(';'));
                        }
                    }
                } catch (Exception e) {
                    Logger2.logError(e);
                }

                return parseResponse(response);
            }

            // The live map is returned, so params added in onBeforeExecute() after the request was
            // built still go into the body.
            @Override
            protected Map<String, String> getParams() {
                Logger2.log("BaseApi.getParams()");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                if (sessionCookie != null) {
                    headers.put("Cookie", sessionCookie);
                }
                // decodeBody() unzips the body when the server answers with gzip.
                headers.put("Accept-Encoding", "gzip");
                return headers;
            }

            @Override
            public String toString() {
                return (isCanceled() ? "[X] " : "[ ] ") + getPath()
                        + ", id: " + params.get("id")
                        + ", api: " + BaseRequest.this.toString();
            }
        };

        // When both values are the defaults, Volley's own default policy stays in place.
        if (timeoutMs != com.android.volley.DefaultRetryPolicy.DEFAULT_TIMEOUT_MS || retryCount != com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES) {
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(timeoutMs, retryCount, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        executor.execute(this);
    }

    /**
     * Steps run in this order: prepare, check prepared, queue. Any exception, such as a failed
     * image upload in a subclass, is wrapped in a VolleyError and posted to the error listener on
     * the main looper, and the request is never queued.
     */
    @Override
    public void run() {
        try {
            onBeforeExecute();

            if (!prepared) {
                throw new RuntimeException("super.onBeforeExecute() is not called.");
            }
            GlobalApplication.requestQueue.add(request);
        } catch (Exception e) {
            Logger2.logError(e);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        com.android.volley.VolleyError error = new com.android.volley.VolleyError(e);
                        errorListener.onErrorResponse(error);
                    }
                }
            });
        }
    }

    /**
     * Called on Volley's worker thread. It must return either Response.success or Response.error.
     */
    protected abstract com.android.volley.Response<T> parseResponse(com.android.volley.NetworkResponse response);

    protected int getMethod() {
        return com.android.volley.Request.Method.POST;
    }

    /**
     * The body counts as gzip when the exact "Content-Encoding" key holds a value containing
     * "gzip" in any case. If unzipping fails, the raw bytes are decoded instead. The String uses
     * the platform default charset.
     */
    protected static String decodeBody(com.android.volley.NetworkResponse response) {
        boolean zipped = false;
        if (response.headers != null) {
            if (response.headers.containsKey("Content-Encoding")) {
                final String value = response.headers.get("Content-Encoding");
                zipped = value != null && value.toLowerCase(Locale.US).contains("gzip");
            }
        }

        byte[] responseBytes = response.data;
        if (zipped) {
            try {
                final InputStream inStream = new ByteArrayInputStream(responseBytes);
                GZIPInputStream zipStream = new GZIPInputStream(inStream);
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                copyStream(zipStream, bytesOutput);
                zipStream.close();

                responseBytes = bytesOutput.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new String(responseBytes);
    }

    /**
     * Copies in 4 KiB chunks until end of stream and returns the total byte count; neither stream
     * is closed here.
     */
    private static long copyStream(InputStream in, OutputStream out) throws IOException {
        final int BUFFER_SIZE = 4 * 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        long readLen = 0;
        while (true) {
            final int len = in.read(buffer);
            if (-1 == len) break;
            out.write(buffer, 0, len);
            readLen += len;
        }
        return readLen;
    }
}
