/*
 * Carries a change set down the view tree one level at a time. fromJson and fromRecords build the
 * root snapshot with every record at depth 0. Each resolve call against a child's descriptor
 * yields that child's snapshot: matching records move one path step deeper, those whose path is
 * used up are applied, and the rest are dropped. Every snapshot resolved from one change set keeps
 * that set's id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The change records pending at one level of the view tree. {@link #resolve} matches the
 * next path component of each record against a child's descriptor: records whose path ends
 * at the child are applied to it (their property values go into the child's overrides),
 * the others are passed on to the child's own snapshot.
 */
public final class ViewSnapshot {
    /**
     * incrementAndGet makes the first id 1, and each fromRecords call takes the next id, even
     * across threads.
     */
    private static final AtomicInteger nextId = new AtomicInteger();
    /**
     * EMPTY has a null id and is shared by every level that has nothing left.
     */
    private static final ViewSnapshot EMPTY = new ViewSnapshot(
            Collections.<Pending>emptyList(), Collections.<JsonRecordHolder>emptyList(), null);

    private final List<Pending> pending;
    private final List<JsonRecordHolder> records;
    private final Integer id;

    private static final class Pending {
        final JsonRecordHolder record;
        final int depth;

        Pending(JsonRecordHolder record, int depth) {
            this.record = record;
            this.depth = depth;
        }
    }

    private ViewSnapshot(List<Pending> pending, List<JsonRecordHolder> records, Integer id) {
        this.pending = pending;
        this.records = records;
        this.id = id;
    }

    public static ViewSnapshot empty() {
        return EMPTY;
    }

    /** The snapshot of a whole change set, to be resolved from the root of the tree. */
    public static ViewSnapshot fromRecords(List<JsonRecordHolder> changes) {
        List<Pending> all = new ArrayList<Pending>();
        for (JsonRecordHolder record : changes) {
            // A record with an empty path could never be matched, so it is left out.
            if (!record.getPath().isEmpty()) {
                all.add(new Pending(record, 0));
            }
        }
        return new ViewSnapshot(all, Collections.<JsonRecordHolder>emptyList(), nextId.incrementAndGet());
    }

    /** Reads a JSON array of change records (see {@link JsonRecordHolder}). */
    public static ViewSnapshot fromJson(JSONArray changes) throws JSONException {
        List<JsonRecordHolder> records = new ArrayList<JsonRecordHolder>();
        for (int i = 0; i < changes.length(); i++) {
            records.add(new JsonRecordHolder(changes.getJSONObject(i)));
        }
        return fromRecords(records);
    }

    public boolean isEmpty() {
        return pending.isEmpty() && records.isEmpty();
    }

    /** The records applied at this level. */
    public List<JsonRecordHolder> getRecords() {
        return records;
    }

    /** The records attached at this level, as bindings of the view. */
    public List<BaseRecord> getBindings() {
        return new ArrayList<BaseRecord>(records);
    }

    public Integer getId() {
        return id;
    }

    /**
     * The snapshot of the child that {@code descriptor} describes. With a context, the overrides
     * of the child are reset to the property values of the records that end at it.
     */
    public ViewSnapshot resolve(Attribute descriptor, ViewExpressionContext ctx) {
        if (ctx != null) {
            // Overrides are cleared even when nothing is pending, so a child that no record
            // reaches loses the overrides of an earlier resolve.
            ctx.clearOverrides();
        }
        if (pending.isEmpty()) {
            return EMPTY;
        }
        MatchOptions options = new MatchOptions();
        List<Pending> next = new ArrayList<Pending>();
        List<JsonRecordHolder> here = new ArrayList<JsonRecordHolder>();
        for (Pending p : pending) {
            List<Attribute> path = p.record.getPath();
            // A negative match result means this path component does not match the child, and the
            // record is dropped for this branch.
            if (path.get(p.depth).match(descriptor, options) < 0) {
                continue;
            }
            // Example: a record with path [a, b, c] at depth 0 that matches child a goes on at
            // depth 1; at depth 2 it matches c, and since depth + 1 equals the size 3, it is
            // applied here.
            if (p.depth + 1 < path.size()) {
                next.add(new Pending(p.record, p.depth + 1));
                continue;
            }
            here.add(p.record);
            if (ctx != null) {
                // When several records end at this child, their properties go in record order, and
                // a later value for the same property wins.
                for (Map.Entry<String, Object> property : p.record.getProperties().entrySet()) {
                    ctx.setOverride(property.getKey(), property.getValue());
                }
            }
        }
        if (next.isEmpty() && here.isEmpty()) {
            return EMPTY;
        }
        return new ViewSnapshot(next, here, id);
    }
}
