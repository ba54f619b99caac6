/*
 * Holds one log tag, taken from the simple name of the DefaultAttributes class.
 */
package com.apptimize;

/** Log tag of the default attributes. */
class DefaultAttributesLog {
    static final String TAG = DefaultAttributes.class.getSimpleName();
}
