/*
 * An immutable, serializable triple of test, variant and cycle ids, which toJson writes as one
 * object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The test / variant / cycle key attached to analytics records.
 * A variant or cycle of -1 marks an unknown test.
 */
public class EventRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long testId;
    private final long variantId;
    private final long cycle;

    /**
     * No checks are made: any value, -1 included, is stored as given.
     */
    public EventRecord(long testId, long variantId, long cycle) {
        this.testId = testId;
        this.variantId = variantId;
        this.cycle = cycle;
    }

    /** The variant id. */
    public long getVariantId() {
        return variantId;
    }

    /** The cycle. */
    public long getCycle() {
        return cycle;
    }

    /**
     * Writes testId, variantId and cycle as numbers; a record of (3, 7, 1) gives
     * {"testId":3,"variantId":7,"cycle":1}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("testId", testId);
        json.put("variantId", variantId);
        json.put("cycle", cycle);
        return json;
    }
}
