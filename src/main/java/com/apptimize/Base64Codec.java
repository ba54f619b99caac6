/*
 * Base64 codec for single groups, built on two 64-entry alphabets and their 128-entry decoding
 * tables, all created once when the class loads. The URL_SAFE bit in the options picks the
 * standard or URL-safe table pair. encode3to4 packs up to three bytes into a 24-bit number and
 * cuts it into four 6-bit indexes. The array form of decode reverses that through the decoding
 * table. decode(String) passes whole texts to android.util.Base64 and never uses these tables.
 */
package com.apptimize;

/**
 * Base64 encoding and decoding of single 3-byte / 4-character groups, for {@link Base64OutputStream}.
 * Option bits: 1 (encode rather than decode), 8 (76-character lines),
 * {@link #URL_SAFE} (the URL- and file-name-safe alphabet).
 */
final class Base64Codec {
    /**
     * Tested with a bitwise AND, so it can be combined with other option bits.
     */
    static final int URL_SAFE = 16;

    /** Decoding-table value of white space: skipped. */
    static final byte WHITE_SPACE = -5;
    /** Decoding-table value of the padding character. */
    static final byte PADDING = -1;
    /** Decoding-table value of a character that is not Base64. */
    static final byte INVALID = -9;

    private static final byte PAD = (byte) '=';

    /**
     * The fill order A-Z, a-z, 0-9, then the two extra characters, is what makes index i the 6-bit
     * value i.
     */
    private static final byte[] STANDARD_ALPHABET = alphabet('+', '/');
    private static final byte[] URL_SAFE_ALPHABET = alphabet('-', '_');
    private static final byte[] STANDARD_DECODABET = decodabet(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_DECODABET = decodabet(URL_SAFE_ALPHABET);

    private Base64Codec() {
    }

    /**
     * Fills indexes 0-25 with A-Z, 26-51 with a-z, 52-61 with 0-9, then 62 and 63 with the two
     * given characters.
     */
    private static byte[] alphabet(char c62, char c63) {
        byte[] a = new byte[64];
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            a[i++] = (byte) c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            a[i++] = (byte) c;
        }
        for (char c = '0'; c <= '9'; c++) {
            a[i++] = (byte) c;
        }
        a[i++] = (byte) c62;
        a[i] = (byte) c63;
        return a;
    }

    private static byte[] decodabet(byte[] alphabet) {
        byte[] d = new byte[128];
        // Every character not set below stays INVALID.
        java.util.Arrays.fill(d, INVALID);
        for (int i = 0; i < alphabet.length; i++) {
            // Maps each character back to its index; all alphabet characters are ASCII, so they
            // fit the 128-entry table.
            d[alphabet[i]] = (byte) i;
        }
        d[' '] = WHITE_SPACE;
        d['\t'] = WHITE_SPACE;
        d['\n'] = WHITE_SPACE;
        d['\r'] = WHITE_SPACE;
        // Padding and white space are set after the alphabet; neither occurs in it, so no value is
        // overwritten.
        d[PAD] = PADDING;
        return d;
    }

    private static byte[] encodingAlphabet(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
    }

    /** The decoding table for the options: indexed by a 7-bit character, it gives the 6-bit value or a negative marker. */
    static byte[] getDecodabet(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_DECODABET : STANDARD_DECODABET;
    }

    /**
     * Encodes the first {@code numSigBytes} (1 to 3) bytes of {@code threeBytes} into four characters, padded with '='.
     *
     * @return {@code b4}
     */
    static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
        byte[] a = encodingAlphabet(options);
        // Missing bytes count as zero. Example: "Man" (77, 97, 110) gives 0x4D616E, whose 6-bit
        // groups 19, 22, 5, 46 encode as "TWFu".
        int in = (numSigBytes > 0 ? (threeBytes[0] & 0xff) << 16 : 0)
                | (numSigBytes > 1 ? (threeBytes[1] & 0xff) << 8 : 0)
                | (numSigBytes > 2 ? (threeBytes[2] & 0xff) : 0);
        b4[0] = a[(in >>> 18) & 0x3f];
        b4[1] = a[(in >>> 12) & 0x3f];
        // With one significant byte only two characters carry data: 'M' alone gives "TQ==".
        b4[2] = numSigBytes > 1 ? a[(in >>> 6) & 0x3f] : PAD;
        b4[3] = numSigBytes > 2 ? a[in & 0x3f] : PAD;
        return b4;
    }

    /**
     * Decodes the four characters at {@code srcOffset} into up to three bytes at {@code destOffset}.
     *
     * @return the number of bytes written (1 to 3)
     */
    static int decode(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        byte[] d = getDecodabet(options);
        // The & 0x7f keeps the index inside the 128-entry table for any byte value.
        int v0 = d[source[srcOffset] & 0x7f];
        int v1 = d[source[srcOffset + 1] & 0x7f];
        // Padding in the third position means a single byte: "TQ==" gives T=19 and Q=16, and (19
        // << 2) | (16 >>> 4) = 77.
        if (source[srcOffset + 2] == PAD) {
            destination[destOffset] = (byte) ((v0 << 2) | (v1 >>> 4));
            return 1;
        }
        int v2 = d[source[srcOffset + 2] & 0x7f];
        if (source[srcOffset + 3] == PAD) {
            // Two full values plus the top four bits of v2 make 16 bits, so out holds two bytes
            // and the low two bits of v2 are dropped.
            int out = (v0 << 10) | (v1 << 4) | (v2 >>> 2);
            destination[destOffset] = (byte) (out >>> 8);
            destination[destOffset + 1] = (byte) out;
            return 2;
        }
        int v3 = d[source[srcOffset + 3] & 0x7f];
        // Four 6-bit values make exactly 24 bits, which are split high to low into three bytes.
        int out = (v0 << 18) | (v1 << 12) | (v2 << 6) | v3;
        destination[destOffset] = (byte) (out >>> 16);
        destination[destOffset + 1] = (byte) (out >>> 8);
        destination[destOffset + 2] = (byte) out;
        return 3;
    }

    /** Decodes a whole Base64 text (standard alphabet, white space allowed). */
    static byte[] decode(String text) {
        // Uses the platform decoder with its default flags.
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
