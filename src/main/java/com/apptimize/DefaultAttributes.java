/*
 * A JSONObject that starts with four integer entries whose names come from a five-entry table
 * filled at class load. The remaining table entry is the warning message logged if a put fails.
 * Class initialization runs the static block before the constructor, so the names are set by the
 * time they are used.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultAttributes extends JSONObject {

    /**
     * Slots 0, 1, 3 and 4 name the constructor's entries; slot 2 is the warning text.
     */
    private static final String[]  keys;

    // Decodes the string table
    static {
        // Each pass of the outer loop XORs one string character by character with a mask chosen by
        // index mod 5, interns it and stores it in the next slot; states -1 through 3 fill slots 0
        // through 4, and only the last step assigns keys.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            boolean checkDone = length != 1;
            while (true) {
                if (!checkDone) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // For instance, index 8 gives 8 mod 5 = 3 and mask 94.
                        switch (position % 5) {
                            case 0:
                                mask = 54;
                                break;
                            case 1:
                                mask = 37;
                                break;
                            case 2:
                                mask = 41;
                                break;
                            case 3:
                                mask = 94;
                                break;
                            default:
                                mask = 105;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        position++;
                        // Always nonzero here, so one character is changed per pass.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    checkDone = true;
                    continue;
                }
                // Reached once position has covered the whole string.
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (currentState) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            keys = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                checkDone = false;
            }
        }
    }

    DefaultAttributes() {
        try {
            // Values are set in the order shown; a JSONException from any put skips the rest but
            // keeps the entries already added.
            put(keys[ 1 ], 0);
            put(keys[ 0 ], 1);
            put(keys[ 4 ], 3);
            put(keys[ 3 ], 2);
        } catch (JSONException exception) {
            // The failure is logged with the forced warning rather than rethrown, so a
            // JSONException never escapes the constructor.
            SdkLog.warningForced(DefaultAttributesLog.TAG, keys[ 2 ], exception);
        }
    }

}
