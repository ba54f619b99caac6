/*
 * Expected call order is any number of puts and removes, then commit, then close; calling close
 * without commit leaves the store as it was.
 */
package com.apptimize;

/**
 * Write transaction on a {@link Database}; the changes are kept only when committed before close.
 */
public interface StoreWriter {
    void put(String key, String value);

    void remove(String key);

    /** Marks the changes made so far as to be kept. */
    void commit();

    /** Ends the transaction. */
    void close();
}
