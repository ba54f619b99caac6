/*
 * Both entry points take the event together with the continuation to run once the step is done.
 */
package com.apptimize;

/**
 * A step run on new metadata before it is applied. Each variant calls {@code done} once the step
 * has finished: {@link #execute} may finish later on another thread, {@link #runDirect} finishes
 * before it returns.
 */
public interface Interceptor {
    void execute(Event event, SdkTask done);

    void runDirect(Event event, SdkTask done);
}
