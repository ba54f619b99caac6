/*
 * Supplies the current configuration snapshot through its single method.
 */
package com.apptimize;

public interface ConfigProvider {
    ConfigSnapshot getConfig();
}
