package com.apptimize;

/**
 * Marker interface without members.
 */
public interface Marker {
}
