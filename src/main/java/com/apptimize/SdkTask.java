/*
 * Abstract Runnable that every library task extends, so executors, queues and TaskExecutor handle
 * one type. It also holds public static switches that other classes read and flip, such as toggle
 * in SdkParametersCollector.
 */
package com.apptimize;

/**
 * Base of the library's units of work: the Runnable handed to executors,
 * {@code View.post}, the task queues and the main-thread helpers.
 */
public abstract class SdkTask implements Runnable {

    // Opaque switches read by the code; they stay false so that the code runs as written.
    public static boolean flag = false;
    public static boolean toggleFlag = false;
    public static boolean active = false;
    public static boolean enabled = false;
    public static boolean counting = false;
    public static boolean toggle = false;

    @Override
    public abstract void run();
}
