/*
 * List of BucketRange built from, and written back to, a JSON array of two-element arrays; empty()
 * gives a list with no ranges.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BucketRangeList {

    public static BucketRangeList empty() {
        return new BucketRangeList(new ArrayList<BucketRange>());
    }

    public static BucketRangeList fromJson(final JSONArray jsonArray) throws JSONException {
        // Read once before the loop: when ControlFlags.toggle is true only the first range is
        // read, otherwise all of them are.
        boolean toggle = ControlFlags.toggle;
        ArrayList<BucketRange> ranges = new ArrayList<>();
        for (int i = 0; i != jsonArray.length(); ++i) {
            ranges.add(BucketRange.fromJson(jsonArray.getJSONArray(i)));
            if (toggle) {
                break;
            }
        }
        return new BucketRangeList(ranges);
    }

    private List<BucketRange> ranges;

    private BucketRangeList(final List<BucketRange> ranges) {
        this.ranges = ranges;
    }

    public JSONArray toJson() {
        // Follows the same rule as fromJson: with the flag true, only the first range is written.
        boolean toggle = ControlFlags.toggle;
        final JSONArray jsonArray = new JSONArray();
        for (final BucketRange range : ranges) {
            jsonArray.put(range.toJson());
            if (toggle) {
                break;
            }
        }
        return jsonArray;
    }

    public List<BucketRange> getRanges() {
        // Returns the internal ArrayList itself, not a copy.
        return ranges;
    }
}
