/*
 * Client end of a Messenger channel to ApptimizeService. It binds the service on demand, then
 * sends a handshake carrying this process id and a reply Messenger. After that it forwards session
 * calls, checksums, and start, stop and reset requests as Message objects. IPC sends go to
 * SendMessageTask on a serial executor so callers don't block, but when the sender is local, calls
 * and checksums go straight to the sender. connectedLatch holds sendWithRetry back until a
 * handshake succeeds, and resetConnection re-arms it. Replies arrive through a MessageHandler on
 * the shared handler-thread looper, and the handle methods check checksums against the local
 * session.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class RemoteServiceClient extends ProcessChannel {
    static final String TAG = RemoteServiceClient.class.getSimpleName();
    static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
    private final EventSender sender;
    /**
     * Set by attach(); a later attach replaces the earlier listener.
     */
    Listener callback = null;
    /**
     * Service-side Messenger used by sendHandshake and sendWithRetry; resetConnection sets it back
     * to null.
     */
    Messenger serviceMessenger = null;
    /**
     * Read and written only under synchronized(this); it is true from the first bind() until
     * resetConnection.
     */
    private boolean bound = false;
    /**
     * Makes reset() one-shot: after the first call, later resets send nothing.
     */
    boolean shutdownRequested = false;
    /**
     * Starts at one and reaches zero after a successful handshake, which releases threads blocked
     * in connectAndWait; resetConnection swaps in a fresh latch.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);
    /**
     * Background queue for IPC sends, backed by a single thread, so sendCall, sendChecksum, start,
     * stop and reset return without waiting for the service.
     */
    private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
    final Context context;
    final ClientConfig eventBus;
    private final int pid;
    private HandlerThreadProvider handlerThreadProvider;
    /**
     * Passed as replyTo so the service can answer on the handler thread's looper.
     */
    private Messenger replyMessenger;
    /**
     * Maps a session id to the delayed checksum check scheduled by handleDelayedUpdate, so a newer
     * update can cancel it.
     */
    private Map<String, Future> pendingFutures = new HashMap();
    private ServiceConnection serviceConnection = new ClientServiceConnection(this);

    // String constants are stored XOR-encoded and decoded when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal decoded constants share one instance.
        return new String(chars).intern();
    }

    public RemoteServiceClient(EventSender sender, Context context, ClientConfig eventBus) {
        this.sender = sender;
        this.context = context;
        this.eventBus = eventBus;
        // Captured once and put into the handshake, call and checksum bundles to identify this
        // process.
        this.pid = android.os.Process.myPid();
        this.handlerThreadProvider = HandlerThreadProvider.getInstance();
        this.replyMessenger = new Messenger(new MessageHandler(this, this.handlerThreadProvider.getLooper()));
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bind() {
        // Check-and-set under the lock, so concurrent callers issue only one bindService until
        // resetConnection clears the flag; the bind call itself runs outside the lock.
        synchronized(this) {
            if(this.bound) {
                return;
            }
            this.bound = true;
        }
        this.context.bindService(new Intent(this.context, ApptimizeService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void connectAndWait() throws InterruptedException {
        this.bind();
        // Blocks until sendHandshake counts the current latch down, and returns at once if that
        // has already happened.
        this.connectedLatch.await();
    }

    final void onBind() {
    }

    final void sendHandshake() {
        Bundle data = new Bundle();
        data.putInt(STRINGS[0], this.pid);
        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = this.replyMessenger;
        msg.setData(data);
        boolean shouldRetry = true;
        int attempt = 0;

        // Makes up to three attempts. Only TransactionTooLargeException is retried, after a 30 ms
        // pause; any other remote error is logged and ends the loop. The latch is counted down
        // only on a successful send. Example: two too-large failures followed by a success use all
        // three attempts.
        while(shouldRetry && attempt < 3) {
            shouldRetry = false;

            try {
                this.serviceMessenger.send(msg);
                this.connectedLatch.countDown();
            } catch (RemoteException e) {
                if(TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    shouldRetry = true;

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    SdkLog.errorForced(TAG, STRINGS[1], e);
                }
            }

            ++attempt;
        }

    }

    void sendWithRetry(Message msg) {
        boolean shouldRetry = true;
        int attempt = 0;

        // Follows the handshake's three-attempt rule, but each attempt first binds and waits for
        // the handshake latch. A DeadObjectException resets the connection so a later send
        // rebinds, and this loop stops. An interrupt while waiting is logged and also ends the
        // loop without a retry.
        while(shouldRetry && attempt < 3) {
            shouldRetry = false;

            try {
                this.connectAndWait();
                this.serviceMessenger.send(msg);
            } catch (DeadObjectException e) {
                this.resetConnection();
            } catch (RemoteException e) {
                if(TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    shouldRetry = true;

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    SdkLog.errorForced(TAG, STRINGS[3], e);
                }
            } catch (InterruptedException e) {
                SdkLog.errorForced(TAG, STRINGS[2], e);
            }

            ++attempt;
        }

    }

    @Override
    public void sendCall(String sessionId, String method, long checksum, Object[] args) {
        // The arguments pass through StreamUtils.checkSerializable before they are stored with
        // putSerializable.
        StreamUtils.checkSerializable(args);
        Bundle data = new Bundle();
        data.putString(STRINGS[13], sessionId);
        data.putString(STRINGS[16], method);
        data.putLong(STRINGS[15], checksum);
        data.putInt(STRINGS[12], this.pid);
        data.putSerializable(STRINGS[14], args);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);
        // An in-process sender gets the message directly, with no round trip through the service.
        if(this.sender.isLocal()) {
            this.sender.dispatchEvent(msg);
        } else {
            this.executor.execute(new SendMessageTask(this, msg));
        }

    }

    @Override
    public void sendChecksum(String sessionId, String method, long checksum, Object[] args) {
        StreamUtils.checkSerializable(args);
        Bundle data = new Bundle();
        data.putString(STRINGS[17], sessionId);
        data.putString(STRINGS[20], method);
        data.putLong(STRINGS[21], checksum);
        data.putInt(STRINGS[19], this.pid);
        data.putSerializable(STRINGS[18], args);
        Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(data);
        // Same local shortcut as sendCall, through dispatchChecksum.
        if(this.sender.isLocal()) {
            this.sender.dispatchChecksum(msg);
        } else {
            this.executor.execute(new SendMessageTask(this, msg));
        }

    }

    @Override
    public void attach(Listener listener) {
        this.callback = listener;
    }

    @Override
    public void start() {
        Message msg = Message.obtain();
        // The what code 4 goes with the pid in arg1, and replyTo lets the service answer this
        // client.
        msg.what = 4;
        msg.arg1 = android.os.Process.myPid();
        msg.replyTo = this.replyMessenger;
        this.executor.execute(new SendMessageTask(this, msg));
    }

    @Override
    public void stop() {
        Message msg = Message.obtain();
        // Mirrors start(), but sets no replyTo.
        msg.what = 5;
        msg.arg1 = android.os.Process.myPid();
        this.executor.execute(new SendMessageTask(this, msg));
    }

    @Override
    public void reset() {
        if(!this.shutdownRequested) {
            this.shutdownRequested = true;
            Message msg = Message.obtain();
            msg.what = 6;
            this.executor.execute(new SendMessageTask(this, msg));
        }

    }

    public void resetConnection() {
        this.serviceMessenger = null;
        // A fresh latch makes later sendWithRetry calls wait for a new handshake instead of
        // passing the old latch, which is already released.
        this.connectedLatch = new CountDownLatch(1);
        synchronized(this) {
            this.bound = false;
        }

    }

    final void handleDelayedUpdate(Message msg) {
        Bundle data = msg.getData();
        String sessionId = data.getString(STRINGS[5]);
        long checksum = data.getLong(STRINGS[4]);
        // Locks this session's SyncManager so the refresh, the comparison and the pending-check
        // bookkeeping for this update happen together.
        SyncManager syncManager = this.sender.getSession(sessionId).getSyncManager();
        synchronized(syncManager) {
            syncManager.refresh();
            long localChecksum = syncManager.getChecksum();
            // On a mismatch, any pending check is replaced by one 2000 ms out, so a burst of
            // mismatching updates leads to one check after the last of them. Example: updates at 0
            // ms and 1500 ms cancel the first check, and the second runs at 3500 ms. cancel(false)
            // does not interrupt a check that is already running.
            if(checksum != localChecksum) {
                Future future = this.pendingFutures.get(sessionId);
                if(future != null) {
                    future.cancel(false);
                }

                ChecksumCheckTask checkRunnable = new ChecksumCheckTask(this, sessionId, checksum, localChecksum);
                Future checkReportChecksum = SharedScheduler.DEFAULT.schedule(checkRunnable, 2000L, TimeUnit.MILLISECONDS);
                this.pendingFutures.put(sessionId, checkReportChecksum);
            } else {
                Future future = this.pendingFutures.get(sessionId);
                if(future != null) {
                    future.cancel(false);
                    this.pendingFutures.remove(sessionId);
                }
            }
        }
    }

    final void handleReportMismatch(Message msg) {
        Bundle data = msg.getData();
        String sessionId = data.getString(STRINGS[7]);
        String description = data.getString(STRINGS[11]);
        long clientChecksum = data.getLong(STRINGS[10]);
        Object[] params = (Object[]) data.getSerializable(STRINGS[8]);
        // Recomputes the checksum locally from the reported description and parameters so it can
        // be compared with the client's value.
        long serverChecksum = this.sender.getSession(sessionId).computeChecksum(description, params);
        // A description equal to STRINGS[9] never raises a mismatch, even when the checksums
        // differ.
        if(clientChecksum != serverChecksum && !description.equals(STRINGS[9])) {
            SdkLog.warning(TAG, String.format(STRINGS[6], new Object[]{description, sessionId, Arrays.toString(params), Long.valueOf(clientChecksum), Long.valueOf(serverChecksum)}));
            this.eventBus.dispatch(EventType.CHECKSUM_MISMATCH, new ChecksumMismatchEvent(this, sessionId, description, params, clientChecksum, serverChecksum));
        }

    }
}
