package com.apptimize;

/**
 * Read transaction on a {@link Database}.
 */
public interface StoreReader {
    /** The value stored under the key, or null. */
    String get(String key);

    /** Marks the transaction as successful. */
    void finish();

    /** Ends the transaction. */
    void close();
}
