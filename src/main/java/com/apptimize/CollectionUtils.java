/*
 * Two static helpers with no shared state: one filters a map by value type, the other counts
 * non-null arguments.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers over collections and argument lists.
 */
final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * @return a copy of the map holding the entries whose value is of the given class
     */
    static <T> Map<String, T> castValues(Map<String, ?> map, Class<T> valueClass) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // isInstance is false for null, so null values are dropped too; e.g. {a:1, b:"x",
            // c:null} filtered by Integer gives {a:1}.
            if (valueClass.isInstance(entry.getValue())) {
                result.put(entry.getKey(), valueClass.cast(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * @return how many of the arguments are not null
     */
    static int countNonNull(Object... values) {
        int count = 0;
        // countNonNull("a", null, 3) returns 2; a call with no arguments returns 0.
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
