/*
 * An analytics event with no payload of its own: its factory returns a builder tagged with the
 * empty config, and writeFields adds no fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EmptyEvent extends AnalyticsEvent {
  public static BuilderBase<?> createEmpty() {
    return new SelfBuilder(Config.EMPTY);
  }

  protected EmptyEvent(BuilderBase<?> builder) {
    super(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
  }
}
