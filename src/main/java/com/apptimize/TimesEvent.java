package com.apptimize;

import org.json.JSONObject;

class TimesEvent extends Flags {
  private long startTime;
  private long endTime;
  private long lastTime;

  public static DelayedRequestBuilder<?> createTimes() {
    return new DelayedRequestBuilderImpl(Config.TIMES);
  }

  protected TimesEvent(DelayedRequestBuilder<?> builder) {
    super(builder);
    this.startTime = DelayedRequestBuilder._access$2000(builder);
    this.endTime = DelayedRequestBuilder._access$2100(builder);
    this.lastTime = DelayedRequestBuilder._access$2200(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", this.startTime);
    jsonObject.put("", this.endTime);
    jsonObject.put("", this.lastTime);
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) {
  }
}
