/*
 * Checked exception that carries the PreviewImageRequester involved, for handlers to read.
 */
package com.apptimize;

class SetupException extends Exception {
    final PreviewImageRequester requester;

    SetupException(PreviewImageRequester requester) {
        this.requester = requester;
    }
}
