/*
 * Names the two backing stores a DatabaseProvider can open, each tied to the database file name
 * that getFileName returns.
 */
package com.apptimize;

/**
 * Which backing store a {@link DatabaseProvider} opens.
 */
enum DatabaseType {
    PRIMARY("sdk_primary_store.db"),
    SECONDARY("sdk_secondary_store.db");

    private final String fileName;

    DatabaseType(String fileName) {
        this.fileName = fileName;
    }

    String getFileName() {
        return fileName;
    }
}
