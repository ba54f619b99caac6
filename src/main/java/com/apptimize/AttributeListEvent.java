/*
 * An analytics event carrying a list of attributes: the factory hands out a builder tagged with
 * the attribute-list config, the constructor takes the builder's items, and writeFields serialises
 * them as one JSON field through Attribute.toJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class AttributeListEvent extends AnalyticsEvent {
  private final List<Attribute> attributes;

  public static ItemsRequestBuilder<?> createAttributeList() {
    return new ListBuilder(Config.ATTRIBUTE_LIST);
  }

  protected AttributeListEvent(ItemsRequestBuilder<?> builder) {
    super(builder);
    // A new list is built from the builder's items, so adding to the builder later does not change
    // this event's list.
    this.attributes = new ArrayList(builder.items);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) throws JSONException {
    jsonObject.put("", Attribute.toJson(this.attributes));
  }
}
