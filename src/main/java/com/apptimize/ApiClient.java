/*
 * HTTP helper. requestString sends one request and routes its outcome to one of the callback's
 * four methods. request adds JSON parsing on top through JsonBodyCallback, and requestSync
 * collects the connection of a success. A timeout goes to onTimeout, any other exception to
 * onCancel, a non-2xx status to onError, and a 2xx status to onSuccess with the body text.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP client, on HttpURLConnection. A request with an empty body is a GET; with a body, a POST of
 * UTF-8 JSON. Requests run on the calling thread and end in exactly one call of the given {@link HttpCallback}.
 */
class ApiClient {
    static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    static final int DEFAULT_TIMEOUT_MS = 30000;

    private final int timeoutMs;

    ApiClient() {
        this(DEFAULT_TIMEOUT_MS);
    }

    ApiClient(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Requests {@code url}; a 2xx answer whose body is a JSON object goes to {@code onSuccess}. */
    void request(String url, String body, HttpCallback<JSONObject> callback) {
        requestString(url, body, new JsonBodyCallback(callback));
    }

    /** Requests {@code url}; a 2xx answer goes to {@code onSuccess} with its body as text. */
    void requestString(String url, String body, HttpCallback<String> callback) {
        HttpURLConnection connection = null;
        int status;
        String text = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // A null body and an empty body both mean GET.
            if (body != null && !body.isEmpty()) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length comes from the encoded bytes, not from the string, because UTF-8 may
                // use several bytes per character.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            } else {
                connection.setRequestMethod("GET");
            }
            status = connection.getResponseCode();
            // A 2xx answer with an empty body still gives text an empty string, not null, so it
            // counts as a success.
            if (status >= 200 && status < 300) {
                text = new String(StreamUtils.readFully(connection.getInputStream()), StandardCharsets.UTF_8);
            } else {
                // On a non-2xx answer text stays null; that sends the request to onError below
                // once the error stream is closed.
                closeErrorStream(connection);
            }
        } catch (SocketTimeoutException e) {
            SdkLog.warningLocal(TAG, "Timed out: " + url, e);
            callback.onTimeout();
            return;
        } catch (IOException | RuntimeException e) {
            SdkLog.warningLocal(TAG, "Request failed: " + url, e);
            // Only this path disconnects. On the error and success paths the connection is handed
            // to the callback, so the callback can still read the status and headers.
            if (connection != null) {
                connection.disconnect();
            }
            callback.onCancel();
            return;
        }
        if (text == null) {
            SdkLog.warningLocal(TAG, "HTTP " + status + " from " + url);
            callback.onError(connection);
            return;
        }
        callback.onSuccess(text, connection);
    }

    /**
     * Requests {@code url} and waits for the answer.
     *
     * @return the connection of a 2xx answer (its headers stay readable), or null when the request failed
     */
    HttpURLConnection requestSync(String url, String body) {
        // Stays null unless the callback sets it, so every failure path returns null.
        AtomicReference<HttpURLConnection> successConnection = new AtomicReference<>(null);
        requestString(url, body, new ConnectionCallback(this, successConnection));
        return successConnection.get();
    }

    private static void closeErrorStream(HttpURLConnection connection) {
        InputStream err = connection.getErrorStream();
        if (err != null) {
            try {
                err.close();
            } catch (IOException e) {
                // nothing more to read
            }
        }
    }

    /** Parses a text body into a JSONObject; a body that is no JSON object counts as an error. */
    private static final class JsonBodyCallback implements HttpCallback<String> {
        private final HttpCallback<JSONObject> target;

        JsonBodyCallback(HttpCallback<JSONObject> target) {
            this.target = target;
        }

        @Override
        public void onSuccess(String body, HttpURLConnection connection) {
            JSONObject json;
            try {
                // An empty body or one that is not a JSON object throws here and is reported
                // through onError with the same connection.
                json = new JSONObject(body);
            } catch (JSONException e) {
                SdkLog.warningLocal(TAG, "Response is not a JSON object", e);
                target.onError(connection);
                return;
            }
            target.onSuccess(json, connection);
        }

        @Override
        public void onError(HttpURLConnection connection) {
            target.onError(connection);
        }

        @Override
        public void onCancel() {
            target.onCancel();
        }

        @Override
        public void onTimeout() {
            target.onTimeout();
        }
    }
}
