package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class LabelEvent extends Flags {
  private final String label;
  private final Map<String, Object> properties;

  public static ObjectRequestBuilder<?> createLabel() {
    return new ValueBuilder(Config.LABEL);
  }

  protected LabelEvent(ObjectRequestBuilder<?> builder) {
    super(builder);
    this.label = ObjectRequestBuilder._access$1100(builder);
    this.properties = Collections.unmodifiableMap(new HashMap(ObjectRequestBuilder._access$1200(builder)));
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", this.label);
    jsonObject.put("", new JSONObject(this.properties));
  }
}
