package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of one {@link ApiClient} request: exactly one of the four methods is called.
 *
 * @param <T> the type of the response body (a String, or a JSONObject when the body is JSON)
 */
interface HttpCallback<T> {
    /** The server answered 2xx; {@code body} is the response body. */
    void onSuccess(T body, HttpURLConnection connection);

    /** The server answered with an HTTP error, or the body could not be read or parsed. */
    void onError(HttpURLConnection connection);

    /** The request failed before an answer came (no connection, I/O error). */
    void onCancel();

    /** The request timed out. */
    void onTimeout();
}
