/*
 * A checked exception that carries only a detail message.
 */
package com.apptimize;

public class SdkException extends Exception {
    public SdkException(final String detailMessage) {
        super(detailMessage);
    }
}
