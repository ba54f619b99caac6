/*
 * Pair of ints read from and written to a two-element JSON array in [start, end] order.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A half-open range [start, end) of user buckets, stored in JSON as a
 * two-element array.
 */
public class BucketRange {
    private final int start;
    private final int end;

    private BucketRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static BucketRange fromJson(JSONArray jsonArray) throws JSONException {
        // Example: [0, 500] gives start 0 and end 500. getInt throws JSONException for a missing
        // element or one that is not a number.
        return new BucketRange(jsonArray.getInt(0), jsonArray.getInt(1));
    }

    public JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(start);
        jsonArray.put(end);
        return jsonArray;
    }
}
