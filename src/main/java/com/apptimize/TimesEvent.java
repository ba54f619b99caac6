package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimesEvent extends AnalyticsEvent {
  private long startTime;
  private long endTime;
  private long lastTime;

  public static DelayedRequestBuilder<?> createTimes() {
    return new SimpleDelayedRequestBuilder(Config.TIMES);
  }

  protected TimesEvent(DelayedRequestBuilder<?> builder) {
    super(builder);
    this.startTime = builder.delayMillis;
    this.endTime = builder.timeoutMillis;
    this.lastTime = builder.intervalMillis;
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.startTime);
    jsonObject.put("", this.endTime);
    jsonObject.put("", this.lastTime);
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
  }
}
