/*
 * Keeps three lists of built analytics entries under one lock. The pending list goes with the next
 * upload, the deferred list with the upload after it, and the inFlight list holds entries handed
 * out but not yet acknowledged. addEntry filters an entry and builds it, and drain moves pending
 * entries to inFlight and deferred entries to pending. handlePostResponse then removes
 * acknowledged entries or puts them back at the front of pending. applyWhitelist sets the allowed
 * event types and prunes the queues; until it is called, every type is allowed.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue of pending analytics entries behind AnalyticsTracker. Its tasks run on its own
 * serial executor: entries are built to JSON when added, entries of event types that are not
 * allowed are dropped, queued entries are handed out for upload and removed once the server
 * has accepted them (or put back when it has not).
 */
class EntryManager {
    private static final String TAG = EntryManager.class.getSimpleName();

    final AnalyticsTracker owner;
    /** Set when event types were requested: the next update must sync with the server. */
    volatile boolean eventTypesRequested = false;

    private final Object lock = new Object();
    /**
     * Single worker thread: tasks given to submit run one at a time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Entry> pending = new ArrayList<>();
    private final List<Entry> deferred = new ArrayList<>();
    private final List<Entry> inFlight = new ArrayList<>();
    private Set<?> allowedTypes = null;
    private boolean ready = false;

    EntryManager(AnalyticsTracker owner) {
        this.owner = owner;
    }

    void submit(SdkTask task) {
        executor.execute(task);
    }

    /**
     * Tasks already queued still run; later submit calls are rejected by the executor.
     */
    void shutdown() {
        executor.shutdown();
    }

    /** True when entries wait to be sent or event types were requested. */
    boolean needsSync() {
        synchronized (lock) {
            return eventTypesRequested || !pending.isEmpty() || !deferred.isEmpty() || !inFlight.isEmpty();
        }
    }

    /**
     * Takes the queued entries out for upload; entries of an earlier upload that was not
     * acknowledged (handlePostResponse) go again, first; deferred entries move up for the next one.
     */
    List<JSONObject> drain() {
        synchronized (lock) {
            // Entries still waiting for an acknowledgement go first, so they are re-sent ahead of
            // newer ones. Example: with inFlight [X], pending [A, B] and deferred [C], drain
            // returns the JSON of X, A and B, and leaves inFlight [X, A, B], pending [C] and
            // deferred empty.
            pending.addAll(0, inFlight);
            inFlight.clear();
            List<JSONObject> out = new ArrayList<>();
            for (Entry entry : pending) {
                out.add(entry.json);
            }
            inFlight.addAll(pending);
            pending.clear();
            pending.addAll(deferred);
            deferred.clear();
            return out;
        }
    }

    /** Removes the posted entries when the server accepted them, or queues them again. */
    void handlePostResponse(List posted, HttpURLConnection connection) {
        int code;
        try {
            // On an IOException the code becomes -1, which falls outside 200–299, so the posted
            // entries are re-queued as a failure.
            code = connection.getResponseCode();
        } catch (IOException e) {
            SdkLog.warning(TAG, String.valueOf(e.getMessage()), e);
            code = -1;
        }
        synchronized (lock) {
            List<Entry> sent = new ArrayList<>();
            for (Entry entry : inFlight) {
                // Only entries whose JSON object is in the posted list count as sent; other
                // inFlight entries stay there, and the next drain sends them again.
                if (posted.contains(entry.json)) {
                    sent.add(entry);
                }
            }
            inFlight.removeAll(sent);
            // Any code outside 200–299 (for example 500 or 304) puts the sent entries back at the
            // front of pending, ahead of newer entries; a code such as 204 drops them for good.
            if (code < 200 || code >= 300) {
                pending.addAll(0, sent);
            }
        }
    }

    /** Loads the queue once (entries are held in memory only; nothing to load). */
    static void ensureReady(EntryManager manager) {
        synchronized (manager.lock) {
            manager.ready = true;
        }
    }

    static Object getLock(EntryManager manager) {
        return manager.lock;
    }

    static void addEntry(EntryManager manager, EventBuilder builder, EntryStore store) {
        synchronized (manager.lock) {
            // Entries of a type that is not allowed are dropped here and never reach a queue.
            if (!manager.isAllowed(builder)) {
                return;
            }
            try {
                // The JSON is built once, when the entry is added; on a JSONException the
                // builder's config is logged and the entry is dropped.
                Entry entry = new Entry(builder, builder.build().toJson());
                if (store == EntryStore.DEFERRED) {
                    manager.deferred.add(entry);
                } else {
                    manager.pending.add(entry);
                }
            } catch (JSONException e) {
                SdkLog.warning(TAG, String.valueOf(builder.getConfig()), e);
            }
        }
    }

    static void applyWhitelist(EntryManager manager, Set allowed) {
        synchronized (manager.lock) {
            manager.allowedTypes = allowed;
            // Receiving the list clears the request flag, so needsSync stops reporting that a sync
            // is needed.
            manager.eventTypesRequested = false;
            // Only pending and deferred are pruned; entries already handed out in inFlight stay.
            removeNotAllowed(manager, manager.pending);
            removeNotAllowed(manager, manager.deferred);
        }
    }

    private static void removeNotAllowed(EntryManager manager, List<Entry> entries) {
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (!manager.isAllowed(iterator.next().builder)) {
                iterator.remove();
            }
        }
    }

    private boolean isAllowed(EventBuilder builder) {
        Object type = builder.getTarget();
        // A builder without a target type always passes, and EventBuilder.getTarget returns null
        // unless a subclass overrides it.
        return type == null || allowedTypes == null || allowedTypes.contains(type);
    }

    /**
     * The builder is kept so that the entry can be filtered again when the allowed types change.
     */
    private static final class Entry {
        final EventBuilder builder;
        final JSONObject json;

        Entry(EventBuilder builder, JSONObject json) {
            this.builder = builder;
            this.json = json;
        }
    }
}
