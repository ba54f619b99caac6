package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class TaskScheduler {
    
    private Clock state = new Clock();
    
    public synchronized void setState(Clock state) {
        this.state = state;
    }

    public synchronized Clock getState() {
        return state;
    }
    
    public Timer newTimer() {
        return new Timer();
    }
    
    public synchronized long getElapsed() {
        return state.getElapsed();
    }

    public synchronized long getTime() {
        return state.getTime();
    }
    
    public DelayedTask createDelayedTask(Task2 task, Long maxDelayMs) {
        return new DelayedTask(SchedulerSettings.DEFAULT, task, maxDelayMs, state);
    }
    
    public DelayedScheduler createTask(Task2 task) {
        return new DelayedScheduler(SchedulerSettings.DEFAULT, task);
    }
    
    public void submit(ExecutorService service, Task2 task) {
        service.submit(task);
    }

}
