/*
 * Schedules and runs metadata downloads. refresh marks a download as running and hands a
 * FetchUrlsTask to the executor, which clears the mark when done. Answers come back through
 * handleResponse, which queues parsing and processing on the same executor; failures come back
 * through handleError, handleCancel or handleTimeout. A failure calls scheduleIfSooner with the
 * retry interval, while a finished response sets current and calls rescheduleIfLater with the poll
 * interval. The scheduled task clears current and downloads again unless the app is offline.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Downloads the metadata: {@link #refresh()} requests every metadata URL on the background executor
 * ({@link FetchUrlsTask}); each JSON answer is parsed and handed to the {@link ResponseProcessor}
 * ({@link ApiResponseTask}). One download runs at a time. The next download follows after the poll interval of the
 * {@link AppConfig} in force when one has been dealt with, after its retry interval when one failed.
 */
class ApiClientManager {
    static final String TAG = ApiClientManager.class.getSimpleName();

    /** Takes a response before it is parsed as metadata (the state cache's device gating, {@link DeviceGate}). */
    interface ResponseHandler {
        void handle(JSONObject response);

        /** Whether the last response was consumed, so that it is not processed as metadata. */
        boolean isComplete();
    }

    /** Applies parsed metadata, then runs {@code onDone}. */
    interface ResponseProcessor {
        void process(Traceable metadata, String urlsHash, String headerValue, SdkTask onDone);
    }

    final ActionQueue context;
    final ResponseProcessor responseProcessor;
    final ExperimentConfig config;
    /**
     * Volatile so that a handler set on one thread is seen by the executor's threads.
     */
    volatile ResponseHandler responseHandler;

    private final ApiClient apiClient;
    private final List<String> urls;
    private final String urlsHash;
    private final Executor executor;
    private final AtomicInteger requestsInFlight = new AtomicInteger(0);
    private boolean fetching = false;
    private final DelayedScheduler nextRefresh;
    /** False until a download has been dealt with, and again when the next one is due. */
    private volatile boolean current = false;

    ApiClientManager(ActionQueue context, ApiClient apiClient, List<String> urls, ResponseProcessor responseProcessor, Executor executor,
                     ExperimentConfig config) {
        this.context = context;
        this.apiClient = apiClient;
        this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
        // A hex checksum of the URL list, computed once and passed along with every download and
        // response.
        this.urlsHash = Long.toHexString(StreamUtils.checksum(this.urls));
        this.responseProcessor = responseProcessor;
        this.executor = executor;
        this.config = config;
        this.nextRefresh = context.getScheduler().createTask(new SdkTask() {
            @Override
            public void run() {
                // Cleared before the offline check, so if this run finds the app offline, a later
                // resume() still downloads.
                current = false;
                NetworkMonitor offline = Apptimize.offlineController;
                if (offline == null || !offline.isOffline()) {
                    refresh();
                }
            }
        });
    }

    /** The metadata URL of an app: {@code <serverUrl>/metadata/<appKey>}. */
    static List<String> metadataUrls(String serverUrl, String appKey) {
        // Exactly one trailing slash is dropped, so a serverUrl of x/ or x both give x/metadata/
        // followed by the app key.
        String base = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        return Collections.singletonList(base + "/metadata/" + appKey);
    }

    /** Starts a download of the metadata unless one is running. */
    void refresh() {
        synchronized (this) {
            // An empty URL list never starts a download, and a download already running makes this
            // call return at once instead of queuing a second one.
            if (fetching || urls.isEmpty()) {
                return;
            }
            fetching = true;
        }
        final FetchUrlsTask task = new FetchUrlsTask(this, urls, apiClient, urlsHash);
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (ApiClientManager.this) {
                    fetching = false;
                }
            }
        });
    }

    /** The app is back online: downloads unless the metadata in hand is current (else the next download waits). */
    void resume() {
        // After a failure current stays false, so going back online downloads at once; after a
        // success, the next download waits for the scheduled task.
        if (!current) {
            refresh();
        }
    }

    private void retryLater() {
        nextRefresh.scheduleIfSooner(config.getSettings().getRetryInterval());
    }

    void beginRequest() {
        requestsInFlight.incrementAndGet();
    }

    void finishRequest() {
        requestsInFlight.decrementAndGet();
    }

    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        executor.execute(new ApiResponseTask(this, response, connection, urlsHash));
    }

    void handleError(HttpURLConnection connection) {
        int status = -1;
        try {
            // Also covers a null connection: the NullPointerException is caught and the status is
            // logged as -1.
            status = connection.getResponseCode();
        } catch (Exception e) {
            // the status stays unknown
        }
        SdkLog.warningForced(TAG, "Metadata download failed, HTTP status " + status);
        retryLater();
    }

    void handleCancel() {
        SdkLog.warningForced(TAG, "Metadata download failed: no answer from the server");
        retryLater();
    }

    void handleTimeout() {
        SdkLog.warningForced(TAG, "Metadata download timed out");
        retryLater();
    }

    /**
     * Called when one downloaded response has been dealt with.
     *
     * @param processed true when it was processed as metadata, false when a response handler consumed it
     */
    static void onFetchFinished(ApiClientManager manager, boolean processed) {
        SdkLog.debugLocal(TAG, processed ? "Metadata processed" : "Response consumed by handler");
        // Set for a consumed response too, not only for processed metadata.
        manager.current = true;
        manager.nextRefresh.rescheduleIfLater(manager.config.getSettings().getPollInterval());
    }

    /** Device gating: while the state cache is pending, it reads each answer; once it lets this device in, it consumes them. */
    static final class DeviceGate implements ResponseHandler {
        private final StateCache cache;

        DeviceGate(StateCache cache) {
            this.cache = cache;
        }

        @Override
        public void handle(JSONObject response) {
            cache.applyServerResponse(response);
        }

        @Override
        public boolean isComplete() {
            return cache.isReady();
        }
    }
}
