/*
 * Gives an owner access to its settings Database without fixing where that Database comes from.
 */
package com.apptimize;

/**
 * Supplies the persistent key/value database that an owner saves its settings to.
 */
public interface ConfigSource {
    Database getDatabase();
}
