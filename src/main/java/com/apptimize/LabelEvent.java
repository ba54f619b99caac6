/*
 * An analytics event with a label and a property map, both taken from its object request builder.
 * writeFields writes the label first and then the properties as a nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LabelEvent extends AnalyticsEvent {
  private final String label;
  private final Map<String, Object> properties;

  public static ObjectRequestBuilder<?> createLabel() {
    return new LabelBuilder(Config.LABEL);
  }

  protected LabelEvent(ObjectRequestBuilder<?> builder) {
    super(builder);
    this.label = builder.label;
    // The parameters are copied and wrapped as unmodifiable, so later changes to the builder do
    // not reach this event.
    this.properties = Collections.unmodifiableMap(new HashMap(builder.parameters));
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", this.label);
    jsonObject.put("", new JSONObject(this.properties));
  }
}
