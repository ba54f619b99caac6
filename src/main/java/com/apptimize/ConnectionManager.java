/*
 * Creates a live-preview reporter whose socket factory adapter refers back to this manager, so the
 * reporter's sockets are made through here.
 */
package com.apptimize;

/**
 * Builds the live-preview connection to the dashboard: the EventReporter whose
 * sockets are opened through this manager's socket factory.
 */
class ConnectionManager {

    EventReporter createReporter(String appKey, String userId, String apiKey, String endpoint,
                                 ExperimentManager experimentManager, ApiClientManager apiClientManager,
                                 ActionQueue context, boolean suspended) {
        EventReporter reporter = new EventReporter(appKey, userId, apiKey, endpoint, new SocketFactoryAdapter(this),
                experimentManager, apiClientManager, context, suspended);
        if (endpoint != null) {
            // With no endpoint, the reporter keeps whatever paused state its constructor gave it.
            reporter.setPaused(false); // unpaused: connects now, or when back online
        }
        return reporter;
    }
}
