package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReadTask extends Task2 {
    final ClipboardReaderThread outer;
    private static final String[] strings = {"", "", ""};

    ClipboardReadTask(ClipboardReaderThread outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            ClipboardManager clipboard = (ClipboardManager) outer.context.getSystemService(strings[0]);
            if (clipboard == null) {
                SdkLog.warningForced(DeviceUtils.logTag, strings[2]);
                return;
            }
            outer.clipRef.set(clipboard.getPrimaryClip());
        } catch (SecurityException e) {
            SdkLog.warningForced(DeviceUtils.logTag, strings[1]);
        }
    }
}
