package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class VariantEvent extends Flags {
  private final String variantName;
  private final Target variant;
  private final Map<String, Object> attributes;

  public static EventRequestBuilder<?> createVariant() {
    return new EventRequestBuilderImpl(Config.VARIANT);
  }

  protected VariantEvent(EventRequestBuilder<?> builder) {
    super(builder);
    this.variantName = EventRequestBuilder._access$800(builder);
    this.variant = EventRequestBuilder._access$900(builder);
    this.attributes = Collections.unmodifiableMap(new HashMap(EventRequestBuilder._access$1000(builder)));
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    writeSummaryFields(jsonObject);
    jsonObject.put("", new JSONObject(this.attributes));
  }

  @Override
  protected void writeSummaryFields(JSONObject jsonObject) {
    jsonObject.put("", this.variantName);
    jsonObject.put("", this.variant.getKey());
  }
}
