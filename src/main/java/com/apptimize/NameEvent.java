/*
 * An analytics event naming a user: the constructor reads the user id through
 * NamedBuilder.getUserId and writeFields writes it as a single JSON field.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class NameEvent extends AnalyticsEvent {
  private final String name;

  public static NamedBuilder<?> createName() {
    return new SelfTypedBuilder(Config.NAME);
  }

  protected NameEvent(NamedBuilder<?> builder) {
    super(builder);
    this.name = NamedBuilder.getUserId(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.name);
  }
}
