package com.apptimize;

public class StringCharSequenceConverter  implements Converter2<String, CharSequence> {
  @Override
  public String fromCharSequence(CharSequence text) {
    if (text == null) {
      return "";
    }
    return text.toString();
  }

  @Override
  public CharSequence toCharSequence(String text) {
    return text;
  }

  @Override
  public Class<String> getSourceType() {
    return String.class;
  }

  @Override
  public Class<CharSequence> getTargetType() {
    return CharSequence.class;
  }
}
