/*
 * Fetches the primary clip from the clipboard service for a ClipboardReaderThread and stores it in
 * that thread's clipRef; if no service is returned or a SecurityException is thrown, it logs a
 * forced warning and leaves clipRef untouched.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReadTask extends SdkTask {
    final ClipboardReaderThread thread;
    private static final String[] strings = {"", "", ""};

    ClipboardReadTask(ClipboardReaderThread thread) {
        super();
        this.thread = thread;
    }

    @Override
    public void run() {
        // Looper.prepare throws if the running thread already has a Looper, so each run needs a
        // thread without one.
        Looper.prepare();
        try {
            ClipboardManager clipboard = (ClipboardManager) thread.context.getSystemService(strings[0]);
            if (clipboard == null) {
                SdkLog.warningForced(DeviceUtils.logTag, strings[2]);
                return;
            }
            thread.clipRef.set(clipboard.getPrimaryClip());
        } catch (SecurityException e) {
            SdkLog.warningForced(DeviceUtils.logTag, strings[1]);
        }
    }
}
