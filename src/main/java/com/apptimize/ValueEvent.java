/*
 * An analytics event holding one string, taken from the builder's key field and written as a
 * single JSON field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class ValueEvent extends AnalyticsEvent {
  private final String value;

  public static KeyedBuilder<?> createValue() {
    return new ValueBuilder(Config.VALUE);
  }

  protected ValueEvent(KeyedBuilder<?> builder) {
    super(builder);
    this.value = builder.key;
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.value);
  }
}
