package com.apptimize;

/**
 * One item of a change set.
 */
public abstract class Entry {
}
