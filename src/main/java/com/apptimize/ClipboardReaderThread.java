/*
 * A thread that runs ClipboardReadTask, with itself as the holder of the context and of the
 * reference that receives the clip.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the primary clip on a thread of its own (the clipboard needs a Looper thread) and stores it in {@code clipRef}.
 */
class ClipboardReaderThread extends Thread {
    final Context context;
    /**
     * Supplied by the creator, so a clip written here is visible to whoever holds the same
     * reference; AtomicReference makes the write visible across threads.
     */
    final AtomicReference<ClipData> clipRef;

    ClipboardReaderThread(Context context, AtomicReference<ClipData> clipRef) {
        this.context = context;
        this.clipRef = clipRef;
    }

    @Override
    public void run() {
        new ClipboardReadTask(this).run();
    }
}
