/*
 * Handles one fetched JSON response on a task thread. If the manager has a response handler, the
 * JSON goes to it first, and when that handler reports completion the fetch ends there with a
 * false flag. Otherwise the JSON becomes a Traceable, a header is read from the connection, and
 * both go with the URL hash to the response processor. The processor's callback later ends the
 * fetch with a true flag. JSON and SDK errors are logged and not rethrown, so in those cases
 * neither finish call is made here.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponseTask extends SdkTask {
    /**
     * Indexed by position: 3 is the header name, 2 the debug message, and 1 and 0 the messages for
     * the JSON and SDK error branches.
     */
    private static final String[] strings;
    final HttpURLConnection connection;
    final ApiClientManager manager;
    final JSONObject response;
    final String urlsHash;

    // XOR-decodes the string table.
    static {
        String[] encoded = {"", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key repeats every five characters, so characters 0 and 5 share the same key.
                switch (i % 5) {
                    case 0:
                        key = 78;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    ApiResponseTask(ApiClientManager apiClientManager, JSONObject response, HttpURLConnection httpURLConnection, String urlsHash) {
        this.manager = apiClientManager;
        this.response = response;
        this.connection = httpURLConnection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            if (this.manager.responseHandler != null) {
                this.manager.responseHandler.handle(this.response);
                if (this.manager.responseHandler.isComplete()) {
                    ApiClientManager.onFetchFinished(this.manager, false);
                    return;
                }
            }
            // Reached when there is no handler or the handler did not report completion.
            Traceable traceable = Traceable.fromJson(this.response, this.manager.context);
            String headerField = this.connection.getHeaderField(strings[3]);
            SdkLog.debugLocal(ApiClientManager.TAG, strings[2]);
            this.manager.responseProcessor.process(traceable, this.urlsHash, headerField, new ApiResponseCallback(this));
        } catch (JSONException e) {
            SdkLog.errorLocal(ApiClientManager.TAG, strings[1], e);
        } catch (SdkException e) {
            SdkLog.errorLocal(ApiClientManager.TAG, strings[0], e);
        }
    }
}
