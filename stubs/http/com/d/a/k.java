/*
 * Stand-in for the entry class of the obfuscated HTTP library com.d.a, which no registry serves.
 * Written from its callers in WeChatLogin: a(url) makes a GET request for a JSON object, a() gives
 * the request queue. The work is HttpURLConnection's and org.json's.
 */
package com.d.a;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.d.a.f.l;
import com.d.a.f.o;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class k {
    private static final RequestQueue QUEUE = new RequestQueue();
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * A GET request whose answer is parsed as a JSON object.
     */
    public static l a(String url) {
        return new l(url);
    }

    public static RequestQueue a() {
        return QUEUE;
    }

    /**
     * Runs each request on a worker thread and calls its listener on the main thread: b(what) at
     * the start, then the response or the error, then a(what) at the end.
     */
    public static class RequestQueue {
        private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "http-request");
            thread.setDaemon(true);
            return thread;
        });

        public void a(final int what, final l request, final com.d.a.f.k<JSONObject> listener) {
            final Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(() -> listener.b(what));
            workers.execute(() -> {
                long start = SystemClock.elapsedRealtime();
                int responseCode = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    try {
                        responseCode = connection.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + responseCode + " from " + request.url);
                        }
                        final JSONObject json = new JSONObject(readText(connection.getInputStream()));
                        mainThread.post(() -> {
                            listener.a(what, new o<>(json));
                            listener.a(what);
                        });
                    } finally {
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    final int code = responseCode;
                    final long networkMillis = SystemClock.elapsedRealtime() - start;
                    mainThread.post(() -> {
                        listener.a(what, request.url, null, e, code, networkMillis);
                        listener.a(what);
                    });
                }
            });
        }

        private static String readText(InputStream input) throws IOException {
            try (InputStream in = input) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        }
    }
}
