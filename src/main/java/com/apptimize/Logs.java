package com.apptimize;

/** Log tag of the default attributes. */
class Logs {
    static final String TAG = DefaultAttributes.class.getSimpleName();
}
