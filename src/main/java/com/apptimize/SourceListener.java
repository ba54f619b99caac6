/*
 * Adapter registered with an EventSource that forwards each identity it reports, unchanged, to
 * EventReporter.sendIdentity on the calling thread.
 */
package com.apptimize;

/**
 * Passes identities published by an EventSource on to the dashboard.
 */
class SourceListener implements EventSource.IdentityListener {
    final EventReporter reporter;

    SourceListener(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    @Override
    public void onIdentity(String identity) {
        reporter.sendIdentity(identity);
    }
}
