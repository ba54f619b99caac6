/*
 * Lets listeners subscribe to the user's identity; each listener receives the identity string
 * through onIdentity.
 */
package com.apptimize;

/**
 * A publisher of the user's identity, to which EventReporter subscribes.
 */
interface EventSource {
    void addListener(IdentityListener listener);

    interface IdentityListener {
        void onIdentity(String identity);
    }
}
