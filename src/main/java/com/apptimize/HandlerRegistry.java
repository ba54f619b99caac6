package com.apptimize;

/** Takes the handler that counts the operations in flight. */
public interface HandlerRegistry {
    void register(OperationCounter counter);
}
