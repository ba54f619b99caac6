/*
 * HTTP callback that stores the connection of a successful request in an AtomicReference supplied
 * by the caller, so code holding the same reference can read it once the request finishes. Errors
 * and timeouts do nothing. A cancel writes a forced info log under the ApiClient tag.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCallback implements HttpCallback<String> {
    final AtomicReference successConnection;
    final ApiClient apiClient;

    ConnectionCallback(ApiClient apiClient, AtomicReference successConnection) {
        this.apiClient = apiClient;
        this.successConnection = successConnection;
    }

    @Override
    public void onSuccess(String rawBody, HttpURLConnection conn) {
        // Only success writes the reference, so after an error, cancel or timeout it keeps
        // whatever value the caller put there.
        successConnection.set(conn);
    }

    @Override
    public void onError(HttpURLConnection conn) {
    }

    @Override
    public void onCancel() {
        SdkLog.infoForced(ApiClient.TAG, message);
    }

    @Override
    public void onTimeout() {
    }

    private static final String message = decode("");

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
