/*
 * Turns a string into a typed value and lets JSON parse failures propagate to the caller.
 */
package com.apptimize;

import org.json.JSONException;

public interface Converter<T> {
  T convert(String value) throws JSONException;
}
