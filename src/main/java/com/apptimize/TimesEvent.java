/*
 * An analytics event holding three millisecond values (delay, timeout and interval) copied from
 * its delayed request builder. writeFields writes them as three JSON fields in that order.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimesEvent extends AnalyticsEvent {
  private long delayMillis;
  private long timeoutMillis;
  private long intervalMillis;

  public static DelayedRequestBuilder<?> createTimes() {
    return new SimpleDelayedRequestBuilder(Config.TIMES);
  }

  protected TimesEvent(DelayedRequestBuilder<?> builder) {
    super(builder);
    this.delayMillis = builder.delayMillis;
    this.timeoutMillis = builder.timeoutMillis;
    this.intervalMillis = builder.intervalMillis;
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.delayMillis);
    jsonObject.put("", this.timeoutMillis);
    jsonObject.put("", this.intervalMillis);
  }

  /**
   * Writes nothing here, so the three durations are added only by writeFields.
   */
  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
  }
}
