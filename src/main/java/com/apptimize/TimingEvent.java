package com.apptimize;

import org.json.JSONObject;

class TimingEvent extends Flags {
  private long startTime;
  private long endTime;

  public static TimedBuilder<?> createTimer() {
    return new TimedBuilderImpl(Config.TIMING);
  }

  protected TimingEvent(TimedBuilder<?> builder) {
    super(builder);
    this.startTime = TimedBuilder._access$1800(builder);
    this.endTime = TimedBuilder._access$1900(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", this.startTime);
    jsonObject.put("", this.endTime);
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) {
  }
}
