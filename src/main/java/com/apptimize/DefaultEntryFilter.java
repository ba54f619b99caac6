/*
 * Filters attribute entries by the namespace of their key.
 */
package com.apptimize;

import java.util.Map;

/** Accepts the attributes the app itself set (the user namespace). */
public class DefaultEntryFilter implements EntryFilter {
    public DefaultEntryFilter() {
    }

    @Override
    public boolean accepts(Map.Entry<String, Object> entry) {
        // An entry passes only when the USER key yields an unqualified key for it; a null result
        // means the key belongs to another namespace.
        return AttributeKey.USER.getUnqualifiedKey(entry.getKey()) != null;
    }
}
