/*
 * Static wrapper over android.util.Base64 with NO_WRAP, so the output never contains line breaks.
 */
package com.apptimize;

import android.util.Base64;

/**
 * Encodes bytes as Base64 text on one line.
 */
final class ByteEncoder {
    private ByteEncoder() {
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
