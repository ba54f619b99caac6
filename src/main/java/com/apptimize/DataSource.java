/*
 * Exposes computed attributes both one key at a time and as a whole map.
 */
package com.apptimize;

import java.util.Map;

/** Supplies attributes computed on demand, consulted during targeting. */
public interface DataSource {
    boolean containsKey(String key);

    Object getValue(String key);

    Map<String, Object> getAttributes();
}
