package com.apptimize;

public interface Converter<T> {
  T convert(String value);
}
