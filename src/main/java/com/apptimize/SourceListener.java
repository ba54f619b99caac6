package com.apptimize;

/**
 * Passes identities published by an EventSource on to the dashboard.
 */
class SourceListener implements EventSource.IdentityListener {
    final EventReporter outer;

    SourceListener(EventReporter outer, Object unused) {
        this.outer = outer;
    }

    @Override
    public void onIdentity(String identity) {
        outer.sendIdentity(identity);
    }
}
