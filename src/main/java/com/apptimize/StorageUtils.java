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

    public static File getFile(Context context, String name) {
        return new File(getFilesDir(context), name);
    }

    public static FetchResult getStorageAsync(Context context, ActionQueue sdkContext, String name) {
        return createStorage(context, sdkContext, name, false);
    }

    public static FetchResult getStorageBlocking(Context context, ActionQueue sdkContext, String name) {
        return createStorage(context, sdkContext, name, true);
    }

    private static FetchResult createStorage(Context context, ActionQueue sdkContext, String name, boolean blocking) {
        final AtomicReference<FetchResult> value = new AtomicReference<>(null);
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final EventSender dispatcher = sdkContext.getSender();
            dispatcher.execute(new CreateStorageTask(context, name, value, blocking));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return value.get();
    }

}
