/*
 * Entry point for analytics. Each public method wraps its work in a task and submits it to the
 * EntryManager, which runs tasks on its own executor. The record methods turn their arguments into
 * an event builder placed in the immediate or the deferred store. needsSync and drainPayloads
 * first wait on a barrier task, so they see everything submitted before them. An upload goes
 * drainPayloads, then a POST by the caller, then onUploaded. After close, every submission is
 * dropped.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Queues analytics records, built with the event builders (RecordListEvent, IdsEvent, TimedRequest,
 * VariantEvent, LabelEvent, AttributeListEvent, NameEvent), in its EntryManager until they are
 * uploaded; the EntryManager's tasks run on its own executor. Tracked events whose type the server
 * has not enabled are dropped.
 */
public class AnalyticsTracker {

    final EntryManager entryManager = new EntryManager(this);
    /**
     * Set once by close and never cleared; submit and awaitTasks both check it.
     */
    private boolean closed = false;
    ActionQueue context;
    /**
     * Forwards entries from a secondary process to the primary one (EntryStoreAddTask). No method is
     * bound: the name it forwards under (EntryStoreAddTask.key) is a blank hidden string.
     */
    RemoteCaller forwarder;

    public AnalyticsTracker(String customerUserId, ActionQueue context) {
        this.context = context;
        this.forwarder = new ReporterBuilder(this).build(context.getSender());
    }

    public synchronized void recordActiveTests(Set<Long> testIds, List<EventRecord> records) {
        add(RecordListEvent.createRecords().setIds(testIds).setItems(records), EntryStore.IMMEDIATE);
    }

    public synchronized void recordTestState(int sequence, Set<Long> testIds, List<EventRecord> records) {
        add(IdsEvent.createIds().setSequence(sequence).setIds(testIds).setItems(records), EntryStore.IMMEDIATE);
    }

    public synchronized void recordParticipation(EventRecord record) {
        // The timestamp is taken when the method is called, not when the task runs.
        add(TimedRequest.createTimedRequest().setTimeMillis(System.currentTimeMillis()).setRecord(record),
                EntryStore.IMMEDIATE);
    }

    public synchronized void setAllowedEventTypes(Set<EventType> types) {
        submit(new ApplyWhitelistTask(entryManager, types));
    }

    /** The enabled event types are not known yet: ask for a sync. */
    public synchronized void requestEventTypes() {
        submit(new RequestEventTypesTask(entryManager));
    }

    /** True when something waits to be sent. */
    public synchronized boolean needsSync() {
        awaitTasks();
        return entryManager.needsSync();
    }

    public synchronized void trackEvent(String name, EventType type, Map<String, Object> attributes) {
        add(VariantEvent.createVariant().setEventName(name).setEventType(type).setParameters(attributes), EntryStore.IMMEDIATE);
    }

    public synchronized void recordAttributes(String name, Map<String, Object> attributes) {
        add(LabelEvent.createLabel().setLabel(name).setParameters(attributes), EntryStore.IMMEDIATE);
    }

    public synchronized void recordEvents(List<Attribute> events) {
        add(AttributeListEvent.createAttributeList().setItems(events), EntryStore.IMMEDIATE);
    }

    public synchronized void recordDeferredEvents(List<Attribute> events) {
        // The only method that puts entries in the DEFERRED store.
        add(AttributeListEvent.createAttributeList().setItems(events), EntryStore.DEFERRED);
    }

    /** The queued entries as JSON, to upload; they are queued again unless onUploaded acknowledges them. */
    public synchronized List<JSONObject> drainPayloads() {
        awaitTasks();
        return entryManager.drain();
    }

    /** The payloads were posted: forget them if the server accepted them. */
    public synchronized void onUploaded(List<JSONObject> payloads, HttpURLConnection connection) {
        submit(new PostEntriesUploadTask(entryManager, payloads, connection));
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        add(NameEvent.createName().setUserId(customerUserId), EntryStore.IMMEDIATE);
    }

    public synchronized void close() {
        closed = true;
        entryManager.shutdown();
    }

    private void add(EventBuilder builder, EntryStore store) {
        submit(new EntryStoreAddTask(entryManager, builder, store));
    }

    private void submit(SdkTask task) {
        // After close the task is dropped without notice.
        if (!closed) {
            entryManager.submit(task);
        }
    }

    /** Waits until the tasks submitted so far have run (CountDownTask is the barrier). */
    private void awaitTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        submit(new CountDownTask(entryManager, latch));
        // Every public method is synchronized, so while this waits the tracker's monitor stays
        // held and other callers block until the latch is counted down.
        try {
            // When closed, the barrier task was never submitted and waiting would never end, so
            // the wait is skipped.
            if (!closed) {
                latch.await();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and the interrupt flag is set again, so the caller
            // may then see entries not yet added.
            Thread.currentThread().interrupt();
        }
    }
}
