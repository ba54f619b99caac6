/*
 * Traceable.fromJson throws it for null metadata, duplicate variant ids and unknown field types.
 */
package com.apptimize;

/**
 * Thrown when a metadata update (the experiments payload) cannot be read.
 */
public class UpdateException extends SdkException {
    public UpdateException(String message) {
        super(message);
    }
}
