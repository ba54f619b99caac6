/*
 * Debounces upload requests into at most one pending timer and hands the upload work to the
 * sender's executor. Callers attach an ExperimentManager first; until then, and after stop,
 * schedule does nothing. When the timer fires, a task calls the manager's uploadEvents. upload
 * builds one JSON body and tries each URL in order until one answers 2xx. schedule, attach and
 * stop share this instance's lock, which guards manager, pending, pendingAt and stopped.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules the results uploads of an ExperimentManager (on the SDK thread) and performs them:
 * a POST of
 * {"sequence": metadata sequence, "lastVersion": n, "results": {SnapshotData JSON},
 *  "enrolled": [variant ids], "storedAttributes": {...}, "attributes": {...}, "analytics": [payloads]}
 * to the first upload URL that answers 2xx.
 */
public class SyncCoordinator {
    private static final String TAG = SyncCoordinator.class.getSimpleName();

    private final EventSender sender;
    private final long uploadDelayMs;
    /**
     * Private timer thread used only for the delay; the upload work itself runs on the sender.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ExperimentManager manager;
    private ScheduledFuture<?> pending;
    /**
     * Wall-clock time at which the pending upload is due; new requests are compared with it so the
     * earliest due time is kept.
     */
    private long pendingAt;
    private boolean stopped = false;

    public SyncCoordinator(EventSender sender, long uploadDelayMs) {
        this.sender = sender;
        this.uploadDelayMs = uploadDelayMs;
    }

    public synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Uploads as soon as possible. */
    public void requestSync() {
        schedule(0);
    }

    /** Uploads after the upload delay, unless an upload is already due sooner. */
    public void scheduleUpload() {
        schedule(uploadDelayMs);
    }

    private synchronized void schedule(long delayMs) {
        if (stopped || manager == null) {
            return;
        }
        // Due times are wall-clock milliseconds: a 30000 ms delay requested at time t is due at t
        // + 30000.
        long at = System.currentTimeMillis() + delayMs;
        if (pending != null && !pending.isDone()) {
            // The earlier due time wins. A pending upload due at t absorbs a scheduleUpload due at
            // t + 30000, while a requestSync due at t cancels a pending upload due later and takes
            // its place.
            if (pendingAt <= at) {
                return;
            }
            // cancel(false) lets a timer callback that has already started finish.
            pending.cancel(false);
        }
        pendingAt = at;
        // The manager is captured now, so a later attach does not change which manager this timer
        // uploads for.
        final ExperimentManager target = manager;
        pending = scheduler.schedule(() -> {
            try {
                sender.execute(new SdkTask() {
                    @Override
                    public void run() {
                        target.uploadEvents();
                    }
                });
            } catch (RuntimeException e) {
                // Only failures thrown by sender.execute itself reach this catch; they are logged
                // and not propagated.
                SdkLog.warning(TAG, "upload failed", e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** POSTs the results; returns the connection that accepted them, or null (also while offline: nothing is sent). */
    public HttpURLConnection upload(List<String> urls, RuleSet rule, SnapshotData state, Map<String, Object> storedAttributes,
                                    Map<String, Object> allAttributes, long lastVersion, List<JSONObject> analytics,
                                    ExperimentSnapshot snapshot) {
        // Going offline returns null before any body is built, the same result as when every URL
        // fails.
        NetworkMonitor offline = Apptimize.offlineController;
        if (offline != null && offline.isOffline()) {
            return null;
        }
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            json.put("sequence", rule.getVersion());
            json.put("lastVersion", lastVersion);
            json.put("results", state.toJson());
            JSONArray enrolled = new JSONArray();
            // A null snapshot still sends an empty enrolled array.
            if (snapshot != null) {
                for (Long id : snapshot.getIds()) {
                    enrolled.put(id);
                }
            }
            json.put("enrolled", enrolled);
            json.put("storedAttributes", JsonConverter.constructMapFromJSONIgnoringInvalidValues(storedAttributes));
            json.put("attributes", JsonConverter.constructMapFromJSONIgnoringInvalidValues(allAttributes));
            json.put("analytics", new JSONArray(analytics));
            // The body is serialised once and reused for every URL attempt.
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            SdkLog.warning(TAG, "results not serialisable", e);
            return null;
        }
        // URLs are tried in list order, and a non-2xx answer or an IOException moves on to the
        // next one. An empty list returns null.
        for (String url : urls) {
            try {
                // A malformed URL throws MalformedURLException, which is an IOException, so that
                // entry is logged and skipped.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sends the body size as Content-Length and streams the body
                // instead of buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    // The connection is returned still open so the caller can read the response;
                    // the caller then owns disconnecting it.
                    return connection;
                }
                connection.disconnect();
            } catch (IOException e) {
                SdkLog.warning(TAG, "upload to " + url + " failed", e);
            }
        }
        return null;
    }

    public synchronized void stop() {
        stopped = true;
        if (pending != null) {
            pending.cancel(false);
        }
        // shutdown lets a running timer callback finish, and because stopped is set, later
        // schedule calls return before they reach the shut-down scheduler.
        scheduler.shutdown();
    }
}
