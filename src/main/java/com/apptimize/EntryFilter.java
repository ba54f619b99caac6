/*
 * A predicate over attribute map entries that returns true for the entries to keep.
 */
package com.apptimize;

import java.util.Map;

/** Chooses attribute entries. */
public interface EntryFilter {
    boolean accepts(Map.Entry<String, Object> entry);
}
