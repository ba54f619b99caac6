/*
 * An analytics event holding a timeout and an interval from its timed builder, written as two JSON
 * fields with timeout first; it adds no summary fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingEvent extends AnalyticsEvent {
  private long timeout;
  private long interval;

  public static TimedBuilder<?> createTimer() {
    return new SimpleTimedBuilder(Config.TIMING);
  }

  protected TimingEvent(TimedBuilder<?> builder) {
    super(builder);
    // Timeout and interval are read through static accessors on TimedBuilder, not through builder
    // fields.
    this.timeout = TimedBuilder.getTimeout(builder);
    this.interval = TimedBuilder.getInterval(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.timeout);
    jsonObject.put("", this.interval);
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
  }
}
