/*
 * An analytics event with no fields of its own; its factory returns a builder tagged with the none
 * config, and writeFields adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class NoneEvent extends AnalyticsEvent {
  public static AbstractBuilder<?> createNone() {
    return new NoneBuilder(Config.NONE);
  }

  protected NoneEvent(AbstractBuilder<?> builder) {
    super(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
  }
}
