package com.apptimize;

import org.json.JSONObject;

class NameEvent extends Flags {
  private final String name;

  public static NamedBuilder<?> createName() {
    return new NamedBuilderImpl(Config.NAME);
  }

  protected NameEvent(NamedBuilder<?> builder) {
    super(builder);
    this.name = NamedBuilder._access$3000(builder);
  }

  @Override
  protected void writeFields(JSONObject jsonObject) {
    jsonObject.put("", this.name);
  }
}
