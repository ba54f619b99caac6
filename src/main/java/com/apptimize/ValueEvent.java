package com.apptimize;

import org.json.JSONObject;

class ValueEvent extends Flags {
  private final String value;

  public static NamedBuilder2<?> createValue() {
    return new NamedBuilder2Impl(Config.VALUE);
  }

  protected ValueEvent(NamedBuilder2<?> builder) {
    super(builder);
    this.value = NamedBuilder2._access$3100(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", this.value);
  }
}
