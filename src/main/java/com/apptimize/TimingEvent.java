package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingEvent extends AnalyticsEvent {
  private long startTime;
  private long endTime;

  public static TimedBuilder<?> createTimer() {
    return new SimpleTimedBuilder(Config.TIMING);
  }

  protected TimingEvent(TimedBuilder<?> builder) {
    super(builder);
    this.startTime = TimedBuilder.getTimeout(builder);
    this.endTime = TimedBuilder.getInterval(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.startTime);
    jsonObject.put("", this.endTime);
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
  }
}
