/*
 * A holder class with a private constructor, so it is never instantiated.
 */
package com.apptimize;

/**
 * The default value that {@link DefaultParams} puts under each of its keys.
 */
final class Defaults {
    static final String VALUE = "default";

    private Defaults() {
    }
}
