/*
 * Keeps active and pending id-to-value mappings, saves them through a SettingsStore and reports
 * changes through a CallDispatcher. That dispatcher is built by reflection over two of the class's
 * own private methods. Snapshots and tracking requests go through reportIds and trackValue, which
 * change the mappings and, only when something changed, dispatch a named call with the new
 * Adler-32 checksum. The constructor creates and configures the store, builds the dispatcher and
 * only then loads stored state. Methods that touch the mappings synchronize on the instance.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ChecksumTracker implements SyncManager {
    static final String TAG;
    private static final String[] strings;
    /**
     * Supplies the message sender, which is flushed before saving and reporting, and the clock
     * that timestamps every change.
     */
    private ActionQueue context;
    /**
     * Stays null if either reflective method lookup in the constructor throws.
     */
    private CallDispatcher reporter;
    private SettingsStore store;
    IdMappingStore mappings = new IdMappingStore();

    public ChecksumTracker(ConfigSource source, ActionQueue context) {
        this.context = context;
        this.store = new SettingsStore(this, source, this.context);
        this.store.register(SettingsStore.jsonConverter, new EnrollmentTimesValue(this));
        try {
            // Maps the names strings[0] and strings[2] to reportIds(Set, long) and
            // trackValue(long, long, long). Long.TYPE is the primitive long class, which the
            // lookup needs to match primitive parameters, and getDeclaredMethod also finds private
            // methods.
            this.reporter = new DispatcherBuilder(this).withMethod(strings[0], ChecksumTracker.class.getDeclaredMethod("reportIds", Set.class, Long.TYPE)).withMethod(strings[2], ChecksumTracker.class.getDeclaredMethod("trackValue", Long.TYPE, Long.TYPE, Long.TYPE)).build(this.context.getSender());
        } catch (NoSuchMethodException e) {
            // A failed lookup is logged instead of thrown, so the tracker is still built and
            // refresh still runs.
            SdkLog.error(TAG, strings[1], e);
        }
        // Runs last, after the store has its converter registered and the reporter exists.
        refresh();
    }

    @Override
    public synchronized long getChecksum() {
        // Feeds the checksum of the active map and then that of the pending map into one Adler-32.
        // Because Adler-32 depends on input order, swapping the two calls would give a different
        // value.
        Adler32 result = new Adler32();
        StreamUtils.updateChecksum(result, StreamUtils.mapChecksum(this.mappings.getActive()));
        StreamUtils.updateChecksum(result, StreamUtils.mapChecksum(this.mappings.getPending()));
        return result.getValue();
    }

    @Override
    public void save() {
        // Flushes queued sends before asking the store to save; onSaved flushes again and then
        // reports the checksum of the saved state.
        this.context.getSender().flush();
        this.store.requestSave();
    }

    @Override
    public void onSaved() {
        this.context.getSender().flush();
        this.reporter.dispatch(getChecksum());
    }

    @Override
    public synchronized void refresh() {
        this.store.load();
    }

    protected synchronized void onSnapshot(ExperimentSnapshot snapshot) {
        // A null snapshot is passed on as null ids, timestamped with the current time from the
        // queue's clock.
        reportIds(snapshot == null ? null : snapshot.getIds(), this.context.getClock().now());
    }

    private synchronized void reportIds(Set<Long> ids, long now) {
        // Dispatches only when update reports a change, sending name strings[3], the checksum
        // after the change and the call's own arguments.
        if (this.mappings.update(ids, now)) {
            this.reporter.dispatch(strings[3], getChecksum(), new Object[]{ids, Long.valueOf(now)});
        }
    }

    /**
     * Uses the clock's current time as the timestamp and returns whether trackValue recorded a
     * change.
     */
    protected synchronized boolean trackOnce(long id, long cycle) {
        return trackValue(id, cycle, this.context.getClock().now());
    }

    private synchronized boolean trackValue(long id, long value, long now) {
        // When addPendingIfAbsent returns false, nothing is dispatched; the result reaches the
        // caller either way.
        boolean tracked = this.mappings.addPendingIfAbsent(id, value, now);
        if (tracked) {
            this.reporter.dispatch(strings[4], getChecksum(), new Object[]{Long.valueOf(id), Long.valueOf(value), Long.valueOf(now)});
        }
        return tracked;
    }

    /**
     * Checks the pending mappings, whereas getTracked returns the active ones, so the two methods
     * look at different maps.
     */
    protected synchronized boolean contains(long id) {
        return this.mappings.hasPending(id);
    }

    protected synchronized Map<Long, Long> getTracked() {
        return this.mappings.getActive();
    }

    static {
        // Runs five passes that fill indices 0 to 4 in order; the pass at step 3 stores the last
        // entry, publishes the array and sets TAG to the class's simple name.
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int position = 0;
            // XOR each character with a five-value rolling key
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 99;
                        break;
                    case 3:
                        key = 58;
                        break;
                    default:
                        key = 109;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            String value = new String(chars).intern();
            switch (step) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue decode;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue decode;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue decode;
                case 3:
                    decoded[index] = value;
                    strings = decoded;
                    TAG = ChecksumTracker.class.getSimpleName();
                    break decode;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue decode;
            }
        }
    }
}
