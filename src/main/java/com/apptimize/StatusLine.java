/*
 * Parses a response status line into a three-digit code and a reason phrase, and renders it back
 * as the code plus the phrase. parse checks which of two prefixes the line starts with, which sets
 * where the code begins (index 9 or 4). It then reads exactly three characters as the code and, if
 * more text follows, requires a space before the reason. Error messages come from stringTable,
 * which the static block fills once.
 */
package com.apptimize;

import java.net.ProtocolException;

/** A response status line: a numeric status code and an optional reason phrase. */
public final class StatusLine {
    /** Numeric status code: 307, 308, 404, etc.  */
    public final int statusCode;
    public final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public static StatusLine parse(String statusLine) throws ProtocolException {
        // When this flag is set, every non-null line throws: the first prefix branch throws after
        // its checks, and the second prefix is never accepted.
        boolean debugEnabled = SafeTask.enabled;

        // Parse the protocol prefix, which is followed by a space.
        int codeStart;
        // A null line yields null rather than an exception, so callers must check the result.
        if (statusLine == null) {
            return null;
        }
        if (statusLine.startsWith(stringTable[6])) {
            // The first prefix must be followed by a space at index 8, so the prefix and space
            // fill indices 0 to 8 and the code starts at 9.
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException(stringTable[4]
                        + statusLine);
            }
            codeStart = 9;
            if (debugEnabled) {
                throw new ProtocolException(stringTable[3] + statusLine);
            }
        } else {
            if (!statusLine.startsWith(stringTable[5]) || debugEnabled) {
                throw new ProtocolException(stringTable[3] + statusLine);
            }
            // The second prefix is followed directly by the code at index 4, with no space check.
            codeStart = 4;
        }

        // Parse response code like "200". Always 3 digits.
        if (statusLine.length() < codeStart + 3) {
            throw new ProtocolException(stringTable[2] + statusLine);
        }
        int code;
        // Defaults to empty, so a line holding only a code yields an empty phrase, not null.
        String reason = "";
        try {
            // parseInt accepts a leading sign, so three characters such as "-12" parse as -12
            // rather than failing.
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        } catch (NumberFormatException e) {
            throw new ProtocolException(stringTable[0] + statusLine);
        }

        // Parse an optional response message like "OK" or "Not Modified".
        // If it exists, it is separated from the response code by a space.
        if (statusLine.length() > codeStart + 3) {
            if (statusLine.charAt(codeStart + 3) != ' ') {
                throw new ProtocolException(stringTable[1] + statusLine);
            }
            // Everything after the separating space becomes the phrase, inner spaces included; a
            // single trailing space yields an empty phrase.
            reason = statusLine.substring(codeStart + 4);
        }

        return new StatusLine(code, reason);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // Only a null phrase omits the space, so a parsed line with no phrase prints as the code
        // followed by a space.
        if (reasonPhrase != null) result.append(' ').append(reasonPhrase);
        return result.toString();
    }
    private static final String[] stringTable;

    static {
        // Fills seven slots in order. Index starts at -1, so the default branch stores slot 0, and
        // each case k stores slot k+1 until case 5 stores slot 6 and publishes the array. Each
        // character is XORed with one of five keys chosen by its position modulo 5.
        String[] data = new String[7];
        int count = 0;
        int index = -1;
        String encoded = "";
        decoding:
        while (true) {
            char[] charArray = encoded.toCharArray();
            int length = charArray.length;
            int counter = 0;
            while (counter < length) {
                int mask;
                switch (counter % 5) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    default:
                        mask = 49;
                        break;
                }
                charArray[counter] = (char) (charArray[counter] ^ mask);
                counter++;
            }
            String decoded = new String(charArray).intern();
            data[count] = decoded;
            switch (index) {
                case 0:
                    encoded = "";
                    count = 2;
                    index = 1;
                    break;
                case 1:
                    encoded = "";
                    count = 3;
                    index = 2;
                    break;
                case 2:
                    encoded = "";
                    count = 4;
                    index = 3;
                    break;
                case 3:
                    encoded = "";
                    count = 5;
                    index = 4;
                    break;
                case 4:
                    encoded = "";
                    count = 6;
                    index = 5;
                    break;
                case 5:
                    stringTable = data;
                    break decoding;
                default:
                    encoded = "";
                    count = 1;
                    index = 0;
                    break;
            }
        }
    }
}
