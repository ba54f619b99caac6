/*
 * Holds the client configuration, scheduler, event sender and clock that other code reads through
 * getters, plus a list of deferred tasks. Construction gives the clock to the scheduler and
 * registers this object as the sender's context. Start marks the queue running, enqueue appends
 * under a lock on the list, and flush clears the running flag, runs the pending tasks and empties
 * the list. A static initialized flag, shared by all instances, is changed by construction and
 * read by flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionQueue{
    private ClientConfig connection;
    private TaskScheduler scheduler;
    private EventSender sender;
    private Clock clock;

    private AtomicBoolean running = new AtomicBoolean(false);
    private List<SdkTask> pendingTasks = new ArrayList<>();
    public static boolean initialized = false;
    public ActionQueue (ClientConfig connection, TaskScheduler scheduler, EventSender sender) {
        this(connection, scheduler, sender, null);
    }

    public ActionQueue(ClientConfig connection, TaskScheduler scheduler, EventSender sender, Clock clock) {
        boolean wasInitialized = initialized;
        this.connection = connection;
        this.scheduler = scheduler;
        this.sender = sender;
        // A null clock is replaced by a new Clock, so getClock never returns null.
        this.clock = (clock == null ? new Clock() : clock);
        this.scheduler.setState(this.clock);
        this.sender.setContext(this);
        // While the toggle is set, each construction inverts the shared flag: the first instance
        // sets it true, and the second sets it back to false.
        if (SdkTask.toggleFlag) {
            initialized = !wasInitialized;
        }
    }

    public ClientConfig getConnection() {
        return connection;
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public EventSender getSender() {
        return sender;
    }

    public Clock getClock() {
        return clock;
    }

    private final List<StackCacheListener> configListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Registers a listener of this context's settings. */
    public void addListener(StackCacheListener listener) {
        configListeners.add(listener);
    }

    /** Whether stack traces may be cached per thread; no setting turns this on, so each check reads a fresh trace. */
    public boolean shouldCacheStackTraces() {
        return false;
    }

    public void start() {
        // Calling start twice without a flush in between throws; flush clears the flag so start
        // can run again.
        if(running.get()){
            throw new IllegalStateException(alreadyRunningMessage);
        }
        running.set(true);
    }

    public void flush() {
        boolean wasInitialized = initialized;
        running.set(false);
        synchronized (pendingTasks) {
            for (SdkTask task : pendingTasks) {
                task.run();
                // If the shared flag was set on entry, only the first task runs and the clear
                // below drops the rest.
                if (wasInitialized) {
                    break;
                }
            }
            pendingTasks.clear();
        }
    }

    public boolean isRunning(){
        return running.get();
    }

    public void enqueue(SdkTask task){
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }
    private static final String alreadyRunningMessage;

    static {
        // Each character is XORed with a key chosen by its index modulo 5, and the result is
        // interned.
        char[] charArray = "".toCharArray();
        int length = charArray.length;
        int i = 0;
        while (i < length) {
            int n;
            switch (i % 5) {
                case 0:
                    n = 111;
                    break;
                case 1:
                    n = 106;
                    break;
                case 2:
                    n = 122;
                    break;
                case 3:
                    n = 29;
                    break;
                default:
                    n = 11;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ n);
            i++;
        }
        alreadyRunningMessage = new String(charArray).intern();
    }
}
