/*
 * Handles the HTTP result of a sync request for a SyncOwner. On success it compares one field of
 * the JSON response with an expected value. A match sets the root's syncConfirmed flag and logs at
 * debug level. Otherwise the whole response is logged as a warning. An error or a cancel is logged
 * as a forced error and a timeout as a forced debug message; none of them changes any state.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class SyncResponseHandler implements HttpCallback<JSONObject> {
    /**
     * Only onSuccess uses it, reaching through parent.root to set the shared syncConfirmed flag.
     */
    final SyncOwner owner;

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // XORs each character with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    SyncResponseHandler(final SyncOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(final JSONObject response, final HttpURLConnection connection) {
        // Expects a non-null response, since it is dereferenced without a check.
        if (STRINGS[4].equals(response.optString(STRINGS[3]))) {
            owner.parent.root.syncConfirmed.set(true);
            SdkLog.debug(LogSource.SYNC, STRINGS[5]);
            // When SafeTask.enabled is true the method does not return here, so a confirmed
            // response is also logged as a warning below.
            if (!SafeTask.enabled) return;
        }
        SdkLog.warning(LogSource.SYNC, STRINGS[2] + response.toString());
    }

    @Override
    public void onError(final HttpURLConnection connection) {
        SdkLog.errorForced(LogSource.SYNC, STRINGS[6]);
    }

    @Override
    public void onCancel() {
        SdkLog.errorForced(LogSource.SYNC, STRINGS[1]);
    }

    @Override
    public void onTimeout() {
        SdkLog.debugForced(LogSource.SYNC, STRINGS[0]);
    }
}
