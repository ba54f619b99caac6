/*
 * Process-wide store over one SharedPreferences file, guarded by a file lock so several processes
 * can share it. init creates the single instance once; getInstance returns null before that. Each
 * read, write, edit or clear wraps its work in a task that runWithLock runs between acquiring and
 * releasing fileLock. The lock starts as NullFileLock until initStorage installs a PidFileLock.
 * Public accessors synchronize on the instance and convert any Context to its application context.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    /**
     * Null until the first init call.
     */
    private static PreferenceStore instance;
    private static final String[] strings;
    private static final String TAG = PreferenceStore.class.getSimpleName();
    private ActionQueue queue = null;
    /**
     * A NullFileLock until initStorage runs, replaced by a PidFileLock on a file in the app's
     * files directory.
     */
    private FileLock fileLock;

    /**
     * Only the first call creates the store; later calls are ignored even if they pass a different
     * queue.
     */
    public static void init(ActionQueue queue) {
        if (instance == null) {
            instance = new PreferenceStore(queue);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(ActionQueue queue) {
        this.queue = queue;
        this.fileLock = new NullFileLock();
    }

    final SharedPreferences getPreferences(Context applicationContext) {
        // allowThreadDiskReads lets this thread read from disk and returns the previous policy,
        // which the finally block restores even if getSharedPreferences throws.
        StrictMode.ThreadPolicy originalReadPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The file name is strings[1] followed by the package name. MODE_MULTI_PROCESS asks
            // the framework to reload the file when another process has changed it.
            return applicationContext.getSharedPreferences(strings[1] + applicationContext.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(originalReadPolicy);
        }
    }

    public synchronized boolean getBoolean(Context context, final String key, final boolean defaultValue) {
        Context applicationContext = context.getApplicationContext();
        // The default is preloaded, so it is what the caller gets if acquiring the lock throws and
        // the read task never runs.
        final AtomicReference<Boolean> result = new AtomicReference<>(defaultValue);
        runWithLock(new BooleanReadTask(this, result, applicationContext, key, defaultValue));
        return result.get();
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        // Writes go through edit, so they run the same locked EditTask path as custom writers.
        edit(context.getApplicationContext(), new PreferenceBooleanWriter(this, key, value));
    }

    public synchronized long getLong(Context context, final String key, final long defaultValue) {
        Context applicationContext = context.getApplicationContext();
        // Same pattern as getBoolean: the caller gets defaultValue unless the locked task stores a
        // value.
        final AtomicReference<Long> result = new AtomicReference<>(defaultValue);
        runWithLock(new LongReadTask(this, result, applicationContext, key, defaultValue));
        return result.get();
    }

    public synchronized void putLong(Context context, String key, long value) {
        edit(context.getApplicationContext(), new LongPreferenceWriter(this, key, value));
    }

    public synchronized String getString(Context context, final String key, final String defaultValue) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> result = new AtomicReference<>(defaultValue);
        // Same pattern as getBoolean: the caller gets defaultValue unless the locked task stores a
        // value.
        runWithLock(new StringReadTask(this, result, applicationContext, key, defaultValue));
        return result.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        edit(context.getApplicationContext(), new StringPreferenceWriter(this, key, value));
    }

    /**
     * The writer runs inside an EditTask under the file lock, so changes from different processes
     * do not interleave.
     */
    public synchronized void edit(Context context, PreferenceWriter writer) {
        Context applicationContext = context.getApplicationContext();
        runWithLock(new EditTask(this, applicationContext, writer));
    }

    public synchronized void clear(Context context) {
        // Clearing uses the ordinary edit path with a writer, so it takes the same lock.
        edit(context.getApplicationContext(), new ClearPreferencesWriter(this));
    }

    public void initStorage(Context applicationContext) {
        // Disk writes are allowed for this thread while the lock file is set up, because
        // getFilesDir may create the directory; the previous policy is restored afterwards.
        StrictMode.ThreadPolicy originalWritePolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.fileLock = new PidFileLock(new File(applicationContext.getFilesDir(), strings[0]));
        } finally {
            StrictMode.setThreadPolicy(originalWritePolicy);
        }
    }

    /**
     * The inner finally releases the lock even if the task throws. An IOException from acquire or
     * release is logged and not rethrown, so callers fall back to their defaults. A runtime
     * exception from the task still propagates once the lock is released.
     */
    private void runWithLock(SdkTask task) {
        try {
            this.fileLock.acquire();
            try {
                task.run();
            } finally {
                this.fileLock.release();
            }
        } catch (IOException e) {
            SdkLog.error(TAG, strings[2], e);
        }
    }

    static {
        // Runs three passes that fill indices 0, 1 and 2 in order, and publishes the array as
        // strings on the pass at step 1.
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int position = 0;
            // XOR each character with a five-value rolling key
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 18;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            String value = new String(chars).intern();
            switch (step) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue decode;
                case 1:
                    decoded[index] = value;
                    strings = decoded;
                    break decode;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue decode;
            }
        }
    }
}
