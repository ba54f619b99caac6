/*
 * Resolves files in the app's private files directory and reads stored records by running a
 * ReadRecordTask on the SDK's sender, with StrictMode relaxed around the disk access. Both read
 * entry points share readRecordFile and differ only in the rewrite flag passed to the task.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {
    public static final String TAG = StorageUtils.class.getSimpleName();

    // Temporarily permits disk reads while resolving the files directory.
    public static File getFilesDir(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Joins the name onto the files directory and does not check that the file exists.
     */
    public static File getFile(Context context, String name) {
        return new File(getFilesDir(context), name);
    }

    public static FileRecord readRecord(Context context, ActionQueue sdkContext, String name) {
        return readRecordFile(context, sdkContext, name, false);
    }

    public static FileRecord readAndRewriteRecord(Context context, ActionQueue sdkContext, String name) {
        return readRecordFile(context, sdkContext, name, true);
    }

    private static FileRecord readRecordFile(Context context, ActionQueue sdkContext, String name, boolean rewrite) {
        // Holder that the task fills in; it stays null if the task stores nothing.
        final AtomicReference<FileRecord> value = new AtomicReference<>(null);
        // Disk writes are permitted while execute runs, and the old policy is restored in finally
        // even if execute throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            sdkContext.getSender().execute(new ReadRecordTask(context, name, value, rewrite));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Returns whatever the task had stored by the time execute returned, or null.
        return value.get();
    }

}
