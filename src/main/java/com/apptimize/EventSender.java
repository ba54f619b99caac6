/*
 * Runs all SDK state work on one worker thread and keeps sessions in step across the app's
 * processes. A process counts as primary when its name has no ':'. Every process starts with a
 * LocalChannel, and start() switches a secondary process to a RemoteServiceClient. Registered
 * sessions pair a SyncManager with methods by name. send and sendChecksum push a call or a
 * checksum out through the current channel. dispatchEvent and dispatchChecksum replay the call or
 * refresh the state on the worker thread, and report CHECKSUM_MISMATCH when the local checksum
 * differs; in the primary process, getMessenger and the on* handlers track the reply Messengers of
 * the other processes.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's serial worker and multi-process coordinator.
 * All SDK state work runs on its single worker thread. It knows whether this process
 * is the primary (main) process, owns the channel to the other processes
 * (a LocalChannel, or a RemoteServiceClient when running in a secondary
 * process) and keeps the registered sessions whose methods other processes replay.
 */
public class EventSender {

    private static final String TAG = EventSender.class.getSimpleName();

    private final ClientConfig config;
    private final boolean primary;
    /**
     * The process id, taken once at construction.
     */
    private final int sessionNumber;
    private final Map<String, Session> sessions = new HashMap<>();
    private volatile Thread workerThread;
    private final ExecutorService executor;
    private ProcessChannel channel;
    private volatile boolean channelReady = false;
    /**
     * SaveRequest.build passes it into each task it creates, so its value is read at build time,
     * not when the request is made.
     */
    private ActionQueue context;

    public EventSender(ClientConfig config) {
        this.config = config;
        // Secondary Android processes have names of the form package:suffix, so "app:sync" is
        // secondary and "app" is primary; a name that cannot be read gives "" and counts as
        // primary.
        this.primary = !currentProcessName().contains(":");
        this.sessionNumber = android.os.Process.myPid();
        // The factory records the thread it creates, which is what lets isOnThread and checkThread
        // recognise the worker.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, TAG);
            workerThread = thread;
            return thread;
        });
        // Every process starts on a local channel; its listener sets channelReady when the channel
        // starts.
        this.channel = new LocalChannel(this);
        this.channel.attach(new ChannelListener());
        this.channel.start();
    }

    /**
     * Opens the channel to the primary process when this is a secondary process.
     * In the primary process the local channel is kept.
     */
    public synchronized void start(Context context) {
        // Takes effect at most once per process: the primary keeps the local channel, and a
        // secondary that has already switched returns here.
        if (primary || channel instanceof RemoteServiceClient) {
            return;
        }
        // The channel is not ready until the new client reports onStart through its own listener.
        channelReady = false;
        RemoteServiceClient client = new RemoteServiceClient(this, context.getApplicationContext(), config);
        client.attach(new ChannelListener());
        // Swapped under this object's lock, the same lock that send and sendChecksum take to read
        // the channel.
        channel = client;
        client.start();
    }

    /** The SDK context that this sender serves (set by ActionQueue). */
    void setContext(ActionQueue context) {
        this.context = context;
    }

    /** A state change of the session's owner in this process: the request to save that owner's state. */
    public SaveRequest eventFor(String sessionId) {
        Session session = getSession(sessionId);
        // With no session for the id, the request carries a null owner, so build creates no task
        // and send does nothing.
        return new SaveRequest(session == null ? null : session.getSyncManager());
    }

    /** Builds, then sends to the SDK thread, the task that saves an owner's state in the main process. */
    public final class SaveRequest {
        private final SyncManager owner;
        private PersistIfNeededTask task;

        SaveRequest(SyncManager owner) {
            this.owner = owner;
        }

        /**
         * Must be called before send; otherwise send finds no task and does nothing.
         */
        public SaveRequest build() {
            if (owner != null) {
                task = new PersistIfNeededTask(context, owner::save);
            }
            return this;
        }

        public void send() {
            if (task != null) {
                // Queued without waiting; the save runs later on the worker thread, in order with
                // other tasks.
                executor.execute(task);
            }
        }
    }

    /** Runs the task on the SDK thread and waits for it; runs inline when already on that thread. */
    public void execute(SdkTask task) {
        // Waiting on the single worker from the worker itself would never finish, so the task runs
        // inline instead.
        if (isOnThread()) {
            task.run();
            return;
        }
        // Blocks until the task ends; a RuntimeException or Error from the task is rethrown here
        // by await.
        await(executor.submit(task));
    }

    /** Waits until every task queued before this call has run. */
    public void flush() {
        // On the worker thread, nothing queued earlier can run until this call returns, so it
        // returns at once.
        if (isOnThread()) {
            return;
        }
        // An empty task queued last finishes only after all earlier tasks, because the executor
        // runs one task at a time.
        await(executor.submit(() -> { }));
    }

    public boolean isOnThread() {
        return Thread.currentThread() == workerThread;
    }

    public void checkThread() {
        if (!isOnThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    /** True in the app's main process, which owns the persisted SDK state. */
    public boolean isPrimary() {
        return primary;
    }

    /** True when calls are handled in this process rather than sent to the primary process. */
    public boolean isLocal() {
        // Returns the same flag as isPrimary and isEnabled.
        return primary;
    }

    /** True when this process may write the SDK's shared storage. */
    public boolean isEnabled() {
        return primary;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public boolean isReady() {
        return channelReady;
    }

    /** Registers an owner whose named methods other processes may replay. */
    public void register(String sessionId, SyncManager owner, Map<String, Method> methods) {
        synchronized (sessions) {
            // A second registration under the same id replaces the first.
            sessions.put(sessionId, new Session(owner, methods));
        }
    }

    public Session getSession(String sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /** Sends a method call with the resulting state checksum to the other processes. */
    public void send(String sessionId, String method, long checksum, Object[] args) {
        ProcessChannel target;
        synchronized (this) {
            // The channel is read under the lock but used outside it, so a slow send does not
            // block start or getMessenger.
            target = channel;
        }
        target.sendCall(sessionId, method, checksum, args);
    }

    /** Sends only the current state checksum of a session to the other processes. */
    public void sendChecksum(String sessionId, String method, long checksum, Object[] args) {
        ProcessChannel target;
        synchronized (this) {
            target = channel;
        }
        target.sendChecksum(sessionId, method, checksum, args);
    }

    /** A method call from another process (what = 1): replay it here and compare checksums. */
    public void dispatchEvent(Message msg) {
        Bundle data = msg.getData();
        // The fields are read from the bundle on the calling thread; the replay is queued to the
        // worker thread so that it runs in order with other SDK work.
        final String sessionId = data.getString(RemoteServiceClient.STRINGS[13]);
        final String method = data.getString(RemoteServiceClient.STRINGS[16]);
        final long checksum = data.getLong(RemoteServiceClient.STRINGS[15]);
        final Object[] args = (Object[]) data.getSerializable(RemoteServiceClient.STRINGS[14]);
        executor.execute(() -> {
            Session session = getSession(sessionId);
            // A call for a session that is not registered is logged and skipped.
            if (session == null) {
                SdkLog.warning(TAG, String.valueOf(sessionId));
                return;
            }
            // Applies the call to the local owner, then compares the resulting checksum with the
            // sender's; for example, a remote checksum of 42 against a local one of 41 dispatches
            // "id method 42 41".
            long local = session.computeChecksum(method, args);
            if (local != checksum) {
                config.dispatch(EventType.CHECKSUM_MISMATCH, sessionId + " " + method + " " + checksum + " " + local);
            }
        });
    }

    /** A checksum notification from another process (what = 3): compare it with the local state. */
    public void dispatchChecksum(Message msg) {
        Bundle data = msg.getData();
        final String sessionId = data.getString(RemoteServiceClient.STRINGS[17]);
        final long checksum = data.getLong(RemoteServiceClient.STRINGS[21]);
        executor.execute(() -> {
            Session session = getSession(sessionId);
            // Unlike dispatchEvent, this ignores an unknown session without logging it.
            if (session == null) {
                return;
            }
            SyncManager owner = session.getSyncManager();
            long local;
            // The refresh and the read happen under the owner's lock, the same lock
            // computeChecksum holds, so a replay cannot run between them.
            synchronized (owner) {
                owner.refresh();
                local = owner.getChecksum();
            }
            if (local != checksum) {
                config.dispatch(EventType.CHECKSUM_MISMATCH, sessionId + " " + checksum + " " + local);
            }
        });
    }

    // Opaque guard read by MessageRouterTask; stays false.
    static boolean flowFlag = false;

    // Service side (main process): the reply Messengers of the RemoteServiceClients in the app's other processes.
    private final Map<Integer, Messenger> clients = new HashMap<>();
    private Messenger serviceMessenger;

    /** The Messenger that ApptimizeService hands to other processes; their messages go to a MessageRouter. */
    public synchronized Messenger getMessenger() {
        if (serviceMessenger == null) {
            // Created on the first call, after which the same Messenger is always returned; its
            // router runs on the shared HandlerThreadProvider looper.
            serviceMessenger = new Messenger(new MessageRouter(this, HandlerThreadProvider.getInstance().getLooper()));
        }
        return serviceMessenger;
    }

    /** Handshake from a client (what = 2): remember its reply Messenger under its pid. */
    void onHandshake(Message msg) {
        // A message without a reply Messenger is ignored, and a repeated pid replaces the earlier
        // Messenger.
        if (msg.replyTo != null) {
            synchronized (clients) {
                clients.put(msg.getData().getInt(RemoteServiceClient.STRINGS[0]), msg.replyTo);
            }
        }
    }

    /** A client started (what = 4, arg1 = pid): remember its reply Messenger. */
    void onClientStarted(Message msg) {
        if (msg.replyTo != null) {
            synchronized (clients) {
                // Keyed by arg1 here, rather than by the bundle value that onHandshake uses.
                clients.put(msg.arg1, msg.replyTo);
            }
        }
    }

    /** A client stopped (what = 5, arg1 = pid): forget it. */
    void onClientStopped(Message msg) {
        synchronized (clients) {
            clients.remove(msg.arg1);
        }
    }

    /** Shutdown (what = 6): forget every client. */
    void reset() {
        synchronized (clients) {
            clients.clear();
        }
    }

    private static void await(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without the task's result; the task itself
            // may still run.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unchecked failures are rethrown as they are, and a checked one is wrapped in a
            // RuntimeException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private static String currentProcessName() {
        // cmdline holds the process name followed by a NUL byte; only the first 256 bytes are
        // read, so longer names are cut short.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            int end = 0;
            // Stops at the first NUL; for an empty file, read returns -1, the loop never runs and
            // the name is "".
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, Math.max(end, 0), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Told by the channel that it is up. */
    private final class ChannelListener implements Listener {
        @Override
        public void onStart() {
            channelReady = true;
        }
    }

    /** A registered owner and the methods that other processes may call on it. */
    public static final class Session {
        private final SyncManager owner;
        private final Map<String, Method> methods;

        Session(SyncManager owner, Map<String, Method> methods) {
            this.owner = owner;
            this.methods = methods;
        }

        public SyncManager getSyncManager() {
            return owner;
        }

        /** Applies the named call to the owner and returns the owner's resulting checksum. */
        public long computeChecksum(String method, Object[] args) {
            synchronized (owner) {
                Method target = methods.get(method);
                // An unknown method name skips the call, but the owner's current checksum is still
                // returned.
                if (target != null) {
                    try {
                        target.setAccessible(true);
                        // A failure, including an exception thrown by the method itself, is
                        // logged, and the checksum is still computed.
                        target.invoke(owner, args);
                    } catch (ReflectiveOperationException e) {
                        SdkLog.warning(TAG, method, e);
                    }
                }
                owner.refresh();
                return owner.getChecksum();
            }
        }
    }
}
