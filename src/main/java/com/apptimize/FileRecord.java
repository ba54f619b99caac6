/*
 * Immutable pair of a write time and the recorded text; both are stored as given, so the Date
 * object is shared with the caller.
 */
package com.apptimize;

import java.util.Date;

/**
 * The contents of one small record file: when it was written and what it says.
 */
class FileRecord {
    private final Date timestamp;
    private final String details;

    FileRecord(Date timestamp, String details) {
        this.timestamp = timestamp;
        this.details = details;
    }

    /** When the record was written. */
    Date getTimestamp() {
        return timestamp;
    }

    /** What the record says; may be empty. */
    String getDetails() {
        return details;
    }
}
