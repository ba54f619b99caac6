/*
 * Converts between String and CharSequence: toSource turns null text into an empty string and
 * otherwise calls toString, while toTarget returns the string unchanged.
 */
package com.apptimize;

public class StringCharSequenceConverter  implements PropertyConverter<String, CharSequence> {
  @Override
  public String toSource(CharSequence text) {
    if (text == null) {
      return "";
    }
    return text.toString();
  }

  @Override
  public CharSequence toTarget(String text) {
    return text;
  }

  @Override
  public Class<String> getType() {
    return String.class;
  }

  @Override
  public Class<CharSequence> getValueClass() {
    return CharSequence.class;
  }
}
