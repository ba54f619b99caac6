/*
 * Holds a replaceable Clock behind synchronized accessors and reads time through it. It also
 * creates delayed tasks on SharedScheduler.DEFAULT, passing the clock to DelayedTask, and hands
 * tasks to a given executor.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TaskScheduler {
    
    private Clock clock = new Clock();
    
    public synchronized void setState(Clock clock) {
        this.clock = clock;
    }

    public synchronized Clock getState() {
        return clock;
    }
    
    public Timer newTimer() {
        return new Timer();
    }
    
    public synchronized long getElapsed() {
        return clock.getElapsed();
    }

    public synchronized long getTime() {
        return clock.getTime();
    }
    
    public DelayedTask createDelayedTask(SdkTask task, Long maxDelayMs) {
        return new DelayedTask(SharedScheduler.DEFAULT, task, maxDelayMs, clock);
    }
    
    public DelayedScheduler createTask(SdkTask task) {
        return new DelayedScheduler(SharedScheduler.DEFAULT, task);
    }
    
    public void submit(ExecutorService service, SdkTask task) {
        // The returned Future is dropped, so an exception thrown by the task is not seen here.
        service.submit(task);
    }

}
