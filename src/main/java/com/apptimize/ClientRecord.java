/*
 * Holds an app settings object with a key and a name, and converts it to and from JSON, either
 * singly or as arrays. Reading uses field names from the strings table, which the static block
 * fills in order at class load; writing is handed to RecordJson. fromJsonArray keeps only records
 * whose settings carry the current application key, as checked by isValid, which also logs a
 * mismatch under tag.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientRecord {

    /**
     * Simple class name, set at the end of the static block once the table is full.
     */
    private static final String tag;

    public final AppSettings settings;
    public final String key;
    public final String name;

    private ClientRecord(AppSettings settings, String key, String name) {
        this.settings = settings;
        this.key = key;
        this.name = name;
    }

    /**
     * Creates a ClientRecord from JSON
     *
     * @param jsonObject JSONObject, as produced by {@link ClientRecord#toJson}.
     * @return a new ClientRecord object, with all parameters populated from the JSONObject
     */
    public static ClientRecord fromJson(JSONObject jsonObject) throws JSONException {
        // Each get throws JSONException when its field is absent or of the wrong type, so one bad
        // field fails the whole record.
        JSONObject settingsObject = jsonObject.getJSONObject(strings[2]);
        AppSettings settings = AppSettings.fromJson(settingsObject);
        String key = jsonObject.getString(strings[3]);
        String name = jsonObject.getString(strings[1]);
        return new ClientRecord(settings, key, name);
    }

    public JSONObject toJson() throws JSONException {
        // Returns a RecordJson, a JSONObject subtype built from this record.
        return new RecordJson(this);
    }

    /**
     * Creates a list of ClientRecords from a JSONArray of serialized ClientRecords.
     * Records that are not valid are left out.
     *
     * @param jsonArray array of serialized ClientRecords.
     * @return list of the valid ClientRecords from jsonArray.
     */
    public static List<ClientRecord> fromJsonArray(JSONArray jsonArray) throws JSONException {
        // Read once before the loop; when it is true, only the first element is read.
        boolean stop = stopOnFirst;
        List<ClientRecord> records = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A malformed element throws and discards every record read so far, while a
                // well-formed record with another app key is only skipped.
                ClientRecord record = ClientRecord.fromJson(jsonArray.getJSONObject(i));
                if (record.isValid()) {
                    records.add(record);
                }
                if (stop) {
                    break;
                }
            }
        return records;
    }

    public static JSONArray toJsonArray(List<ClientRecord> records) throws JSONException {
        // Same stopOnFirst rule as fromJsonArray; records are written in list order with no
        // validity check.
        boolean stop = stopOnFirst;
        JSONArray array = new JSONArray();
        for (ClientRecord record : records) {
            array.put(record.toJson());
            if (stop) {
                break;
            }
        }
        return array;
    }

    /**
     * Checks the validity of this ClientRecord.  ClientRecords are considered invalid
     * if the key of their settings does not match the current application key.
     * @return true if the settings of this ClientRecord carry the current application key
     */
    public boolean isValid() {
        // A null application key makes the record invalid, while a null appKey throws
        // NullPointerException.
        if (!settings.appKey.equals(ConfigInitializer.getApplicationKey())) {
            // strings[0] is the format; it gets the current key first and the record's key second.
            SdkLog.debugForced(tag, String.format(strings[0], ConfigInitializer.getApplicationKey(), settings.appKey));
            return false;
        }
        return true;
    }


    /**
     * Shared by both array methods; it defaults to false, so every element is processed.
     */
    public static boolean stopOnFirst;

    /**
     * Four entries filled at class load: index 0 is the validity log format, and 1 to 3 are the
     * JSON field names read by fromJson.
     */
    private static final String[] strings;

    // Decodes the string table and sets the log tag
    static {
        // Each pass of the outer loop takes one string, XORs each character with a mask picked by
        // its index mod 5, interns the result and stores it in the next slot; states -1, 0, 1 and
        // 2 fill slots 0, 1, 2 and 3 in that order.
        String[] decoded = new String[4];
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
                        // Masks repeat every five characters: index 7 gives 7 mod 5 = 2 and mask
                        // 25.
                        switch (position % 5) {
                            case 0:
                                mask = 68;
                                break;
                            case 1:
                                mask = 69;
                                break;
                            case 2:
                                mask = 25;
                                break;
                            case 3:
                                mask = 126;
                                break;
                            default:
                                mask = 10;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        position++;
                        // limit is nonzero whenever this loop runs, so each pass changes exactly
                        // one character before the end check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    checkDone = true;
                    continue;
                }
                // Reached once every character has been changed; a one-character string is changed
                // first because checkDone starts false.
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
                            // The table and tag are published only after the last slot is set.
                            strings = decoded;
                            tag = ClientRecord.class.getSimpleName();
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
}
