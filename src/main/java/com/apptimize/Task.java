/*
 * Single no-argument callback; unlike SdkTask, it is not a Runnable.
 */
package com.apptimize;

/**
 * Listener run after the experiments have been refreshed.
 */
public interface Task {
    void run();
}
