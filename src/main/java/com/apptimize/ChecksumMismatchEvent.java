/*
 * Map filled once in the constructor with the session id, a description, the parameters and both
 * checksums.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Diagnostic payload for EventType.CHECKSUM_MISMATCH: a session's checksum as the
 * client computed it differs from the main process's.
 */
class ChecksumMismatchEvent extends HashMap<String, Object> {

    ChecksumMismatchEvent(RemoteServiceClient outer, String sessionId, String description, Object[] params,
                          long clientChecksum, long serverChecksum) {
        put("sessionId", sessionId);
        put("description", description);
        // Arrays.toString flattens the parameters into one string, such as "[a, 3]", or "null" for
        // a null array.
        put("params", Arrays.toString(params));
        put("clientChecksum", clientChecksum);
        put("serverChecksum", serverChecksum);
    }
}
