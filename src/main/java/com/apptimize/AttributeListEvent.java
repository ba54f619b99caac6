package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class AttributeListEvent extends Flags {
  private final List<Attribute> attributes;

  public static ItemsRequestBuilder<?> createAttributeList() {
    return new ItemsRequestBuilderImpl(Config.ATTRIBUTE_LIST);
  }

  protected AttributeListEvent(ItemsRequestBuilder<?> builder) {
    super(builder);
    this.attributes = new ArrayList(ItemsRequestBuilder._access$2600(builder));
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", Attribute.toJson(this.attributes));
  }
}
