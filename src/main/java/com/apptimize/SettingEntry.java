/*
 * Plain mutable pair of a converter and a stored value; both fields start null until assigned.
 */
package com.apptimize;

/**
 * A setting registered in a {@link SettingsStore}: the stored value and the converter that reads it.
 */
class SettingEntry<T> {
    Converter<T> converter;
    StoredValue<T> setting;
}
