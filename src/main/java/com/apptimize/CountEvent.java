/*
 * An analytics event holding one integer count, taken from the builder's index field and written
 * as a single JSON field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountEvent extends AnalyticsEvent {
  private int count;

  public static IndexedBuilder<?> createCount() {
    return new CountBuilder(Config.COUNT);
  }

  protected CountEvent(IndexedBuilder<?> builder) {
    super(builder);
    this.count = builder.index;
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.count);
  }

  /**
   * Writes nothing here, so the count is added only by writeFields.
   */
  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
  }
}
