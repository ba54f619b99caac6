/*
 * A JSON object built from an AppSettings instance. The constructor writes the settings'
 * attributes, type and value under three keys taken from keyNames, and keeps the settings for
 * later reads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class JsonPayload extends JSONObject {
    private static final String[] keyNames;
    final AppSettings settings;

    JsonPayload(AppSettings settings) throws JSONException {
        this.settings = settings;
        // The attributes pass through JsonConverter before being stored, rather than being put
        // directly. keyNames is already filled here, because the static block completes before any
        // constructor runs.
        put(keyNames[2], JsonConverter.constructMapFromJSONIgnoringInvalidValues(settings.attributes));
        put(keyNames[1], settings.type);
        put(keyNames[0], settings.value);
    }

    static {
        // Fills three slots in turn. Index starts at -1, so the default branch stores slot 0, case
        // 0 stores slot 1, and case 1 stores slot 2 and publishes the array. Each pass XORs the
        // characters with a key chosen by position modulo 5.
        String[] data = new String[3];
        int count = 0;
        int index = -1;
        String hashedString = "";
        decoding:
        while (true) {
            char[] charArray = hashedString.toCharArray();
            int length = charArray.length;
            int counter = 0;
            while (counter < length) {
                int j;
                switch (counter % 5) {
                    case 0:
                        j = 92;
                        break;
                    case 1:
                        j = 123;
                        break;
                    case 2:
                        j = 89;
                        break;
                    case 3:
                        j = 90;
                        break;
                    default:
                        j = 30;
                        break;
                }
                charArray[counter] = (char) (charArray[counter] ^ j);
                counter++;
            }
            String mask = new String(charArray).intern();
            data[count] = mask;
            switch (index) {
                case 0:
                    hashedString = "";
                    count = 2;
                    index = 1;
                    break;
                case 1:
                    keyNames = data;
                    break decoding;
                default:
                    hashedString = "";
                    count = 1;
                    index = 0;
                    break;
            }
        }
    }
}
