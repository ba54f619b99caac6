/*
 * A closed set of end states; code that branches on it must handle all four.
 */
package com.apptimize;

/**
 * How one metadata request ended.
 */
enum RequestOutcome {
    SUCCESS,
    ERROR,
    CANCELLED,
    TIMED_OUT
}
