/*
 * Single-method callback whose execute() takes no arguments and returns nothing.
 */
package com.apptimize;

public interface Callback {
    void execute();
}
