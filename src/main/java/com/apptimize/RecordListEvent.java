/*
 * An analytics event carrying a set of ids and a list of event records. The factory returns a
 * chained builder tagged with the record-list config. The constructor takes an unmodifiable copy
 * of the builder's ids and a copy of its items. Summary output is the ids alone; full output
 * writes that summary and then the qualifying records as a JSON array under a decoded key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RecordListEvent extends AnalyticsEvent {
  private final List<EventRecord> records;
  private final Set<Long> ids;
  private final static String recordsKey = decode("");

  // Reverses the XOR encoding of a string literal.
  private static String decode(String encoded) {
    char[] c = encoded.toCharArray();
    for (int i = 0; i < c.length; i++) {
      int mask;
      switch (i % 5) {
        // The mask repeats every five characters; for example, index 9 gives 9 % 5 = 4, so that
        // character is XORed with 98.
        case 0: mask = 71; break;
        case 1: mask = 41; break;
        case 2: mask = 55; break;
        case 3: mask = 39; break;
        default: mask = 98; break;
      }
      c[i] = (char) (c[i] ^ mask);
    }
    return new String(c).intern();
  }

  public static CollectionBuilder<?> createRecords() {
    return new ChainedBuilder(Config.RECORD_LIST);
  }

  protected RecordListEvent(CollectionBuilder<?> builder) {
    super(builder);
    this.ids = Collections.unmodifiableSet(new HashSet(builder.ids));
    this.records = new ArrayList(builder.items);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    int mode = AnalyticsEvent.mode;
    // Reuses the summary writer, so the ids are written the same way in both outputs.
    writeSummaryFields(jsonObject);
    JSONArray recordsArray = new JSONArray();
    Iterator recordIterator = this.records.iterator();
    EventRecord record;
    while (recordIterator.hasNext()) {
      record = (EventRecord)recordIterator.next();
      // Records whose variant id or cycle is -1 are left out of the array.
      if (record.getVariantId() != -1L && record.getCycle() != -1L) {
        recordsArray.put(record.toJson());
      }
      // With a nonzero mode the loop stops after the first record, so at most one record is
      // written, and none if that first record was skipped.
      if (mode != 0) {
        break;
      }
    }
    // When no record qualifies, the key is left out rather than written as an empty array.
    if (recordsArray.length() > 0) {
      jsonObject.put(recordsKey, recordsArray);
    }

  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
    // The id set has no fixed iteration order, so the order of ids in the JSON array can vary.
    jsonObject.put("", new JSONArray(this.ids));
  }
}
