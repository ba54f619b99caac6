package com.apptimize;

import org.json.JSONObject;

class CountEvent extends Flags {
  private int count;

  public static IndexedBuilder<?> createCount() {
    return new IndexedBuilderImpl(Config.COUNT);
  }

  protected CountEvent(IndexedBuilder<?> builder) {
    super(builder);
    this.count = IndexedBuilder._access$2300(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", this.count);
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) {
  }
}
