/*
 * Ties the task's manager, a fresh empty outcome holder and the task's URL hash together for one
 * request.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The callback of one metadata request made by a {@link FetchUrlsTask}: it reports to the task's manager.
 */
class FetchUrlsCallback extends HashedResponseCallback {
    FetchUrlsCallback(FetchUrlsTask task) {
        super(task.manager, new AtomicReference<RequestOutcome>(), task.urlsHash);
    }
}
