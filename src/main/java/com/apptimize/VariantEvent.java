/*
 * An analytics event holding an event name, an event type and an attribute map from its event
 * request builder. Summary output is the name and the type's key. Full output writes that summary
 * and then the attributes as a nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VariantEvent extends AnalyticsEvent {
  private final String eventName;
  private final EventType eventType;
  private final Map<String, Object> attributes;

  public static EventRequestBuilder<?> createVariant() {
    return new SimpleEventRequestBuilder(Config.VARIANT);
  }

  protected VariantEvent(EventRequestBuilder<?> builder) {
    super(builder);
    this.eventName = builder.eventName;
    this.eventType = builder.eventType;
    // The attributes are copied and wrapped as unmodifiable, so later changes to the builder do
    // not reach this event.
    this.attributes = Collections.unmodifiableMap(new HashMap(builder.parameters));
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    // Reuses the summary writer, so the name and type appear the same way in both outputs.
    writeSummaryFields(jsonObject);
    jsonObject.put("", new JSONObject(this.attributes));
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.eventName);
    // Writes the type's key rather than the enum itself; a null event type would throw a
    // NullPointerException here.
    jsonObject.put("", this.eventType.getKey());
  }
}
