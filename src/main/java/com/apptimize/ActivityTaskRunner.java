/*
 * Runs SDK tasks and activity-bound work for whichever Activity is currently attached. attach
 * records the activity and schedules a drain of pending work on its UI thread; runPending then
 * pulls queued ActivityWork from the holder and executes it. runTask and runPending both mark the
 * calling thread as the running thread and set busy, and runWithActivity, checkThread and
 * assertAttached read that state. ActivityRootTracker.mode selects the behaviour: mode 0 runs work
 * inline when possible and drains the whole queue, while other modes also queue inline work and
 * run one item per dispatch.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityTaskRunner {
    static final String TAG;
    private static final String[] messages;

    /**
     * Holds the current activity and the queue of pending ActivityWork; every activity lookup and
     * poll in this class goes through it.
     */
    private final ActivityHolder activityHolder = new ActivityHolder();
    /**
     * Background queue used by addTask and enqueue, separate from any activity's UI thread.
     */
    private final TaskExecutor taskQueue = new TaskExecutor(Config.visualChangeExecutor);
    /**
     * Thread inside runTask or runPending right now, or null; runWithActivity and checkThread
     * compare it with the caller's thread.
     */
    Thread runningThread = null;
    private boolean busy = false;
    /**
     * Written and restored by runPending but not read anywhere in this class.
     */
    private Activity currentActivity = null;

    /**
     * Attaching also triggers a drain, so work offered while no activity was attached gets a
     * chance to run.
     */
    public void attach(Activity activity) {
        this.activityHolder.attach(activity);
        this.dispatchToUiThread();
    }

    public void detach(Activity activity) {
        this.activityHolder.detach(activity);
    }

    /**
     * On the main thread the task runs at once, and in mode 0 that is all. Off the main thread, or
     * in any other mode, a wrapped copy is also posted to the view's message queue.
     */
    public void postSafely(View view, SdkTask task) {
        if (DeviceUtils.isMainThread()) {
            this.runTask(task);
            if (ActivityRootTracker.mode == 0) {
                return;
            }
        }
        view.post(this.wrapTask(task));
    }

    public void post(View view, SdkTask task) {
        view.post(this.wrapTask(task));
    }

    private SdkTask wrapTask(SdkTask task) {
        return new WrappedTask(this, task);
    }

    /**
     * Saves and restores the previous running thread and busy flag rather than clearing them. A
     * task that calls runTask again on the same thread therefore leaves the outer call still
     * marked busy when it returns.
     */
    public synchronized void runTask(SdkTask task) {
        final Thread prevRunning = this.runningThread;
        this.runningThread = Thread.currentThread();
        final boolean prevBusy = this.busy;
        this.busy = true;

        try {
            TaskExecutor.execute(TAG, task);
        } finally {
            this.runningThread = prevRunning;
            this.busy = prevBusy;
        }

    }

    public void enqueue(SdkTask task) {
        this.addTask(new EnqueueTask(this, task));
    }

    /**
     * Wraps the task and runs it synchronously on the caller's thread, under the same busy
     * bookkeeping as runTask.
     */
    public void runTaskNow(SdkTask task) {
        this.runTask(new RunTask(this, task));
    }

    /**
     * When the caller is already inside runTask or runPending on this thread, the work runs
     * immediately against the current activity, wrapped in tracer begin and end calls. In mode 0
     * nothing more happens. Otherwise, or when called from outside, the work is queued in the
     * holder and a UI-thread drain is requested.
     */
    public void runWithActivity(ActivityWork work) {
        if (this.busy && this.runningThread == Thread.currentThread()) {
            try {
                if (TraceLog.tracer != null) {
                    TraceLog.tracer.beginActivity(work);
                }

                work.run(this.activityHolder.current());
            } finally {
                if (TraceLog.tracer != null) {
                    TraceLog.tracer.endActivity();
                }

            }
            if (ActivityRootTracker.mode == 0) {
                return;
            }
        }
        this.activityHolder.offer(work);
        this.dispatchToUiThread();

    }

    /**
     * With no attached activity it only logs a warning. Queued work then waits for a later attach,
     * which dispatches again.
     */
    private void dispatchToUiThread() {
        final Activity activity = this.activityHolder.current();
        if (activity == null) {
            SdkLog.warning(TAG, messages[0]);
        } else {
            activity.runOnUiThread(new UiDispatch(this, activity));
        }

    }

    /**
     * A UiDispatch can arrive after a different activity was attached, so work is only run when
     * the given activity is still the current one. The mode is read once, so a change during the
     * drain does not alter the loop.
     */
    synchronized void runPending(Activity activity) {
        final int mode = ActivityRootTracker.mode;
        if (this.activityHolder.current() != activity) {
            SdkLog.debug(TAG, messages[7]);
        } else {
            final Thread prevRunning = this.runningThread;
            this.runningThread = Thread.currentThread();
            final boolean prevBusy = this.busy;
            this.busy = true;
            final Activity prevActivity = this.currentActivity;
            this.currentActivity = activity;

            try {
                ActivityWork work = this.activityHolder.poll(activity);
                // The loop repeats only while mode is 0. For example, with three items queued,
                // mode 0 runs all three, but any other mode runs just the first and leaves two for
                // later dispatches.
                do {
                    if (work == null) {
                        return;
                    }
                    TaskExecutor.execute(TAG, new RunWork(this, work, activity));
                    work = this.activityHolder.poll(activity);
                } while (mode == 0);
            } finally {
                this.runningThread = prevRunning;
                this.busy = prevBusy;
                this.currentActivity = prevActivity;
            }

        }
    }

    public void addTask(SdkTask task) {
        this.taskQueue.execute(task);
    }

    /**
     * Enforced only when SdkFlags.enabled is set; it throws unless the caller is the thread
     * currently inside runTask or runPending.
     */
    public void checkThread() {
        if (SdkFlags.enabled && this.runningThread != Thread.currentThread()) {
            SdkLog.errorForced(TAG, messages[3]);
            throw new IllegalStateException(messages[4]);
        }
    }

    public void assertActivity(Activity activity) {
        if (this.activityHolder.current() != activity) {
            SdkLog.errorForced(TAG, messages[5]);
            throw new IllegalStateException(messages[6]);
        }
    }

    /**
     * Requires both the right thread and the busy flag, which means being inside a runTask or
     * runPending call.
     */
    public void assertAttached() {
        this.checkThread();
        if (!this.busy) {
            SdkLog.errorForced(TAG, messages[1]);
            throw new IllegalStateException(messages[2]);
        }
    }

    static {
        // Each entry is XOR-decoded with a repeating five-value key.
        String[] values = new String[8];
        for (int index = 0; index < values.length; index++) {
            char[] chars = "".toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 87;
                        break;
                    case 3:
                        key = 102;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            values[index] = new String(chars).intern();
        }
        messages = values;
        // Log tag is the simple class name, "ActivityTaskRunner".
        TAG = ActivityTaskRunner.class.getSimpleName();
    }
}
