/*
 * Single callback through which an OperationCounter is handed over.
 */
package com.apptimize;

/** Takes the counter of the operations in flight. */
public interface HandlerRegistry {
    void register(OperationCounter counter);
}
