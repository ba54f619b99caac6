package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static PreferenceStore instance;
    private static final String[] strings;
    private static final String TAG = PreferenceStore.class.getSimpleName();
    private ActionQueue config = null;
    private FileLock storage;

    public static void init(ActionQueue config2) {
        if (instance == null) {
            instance = new PreferenceStore(config2);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(ActionQueue config2) {
        this.config = config2;
        this.storage = new NullFileLock();
    }

    final SharedPreferences getPreferences(Context applicationContext) {
        StrictMode.ThreadPolicy originalReadPolicy = StrictMode.allowThreadDiskReads();
        try {
            return applicationContext.getSharedPreferences(strings[1] + applicationContext.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(originalReadPolicy);
        }
    }

    public synchronized boolean getBoolean(Context context, final String key, final boolean defaultValue) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference<Boolean> atomicResult;
        atomicResult = new AtomicReference<>(defaultValue);
        runWithStorage(new BooleanReadTask(this, atomicResult, applicationContext, key, defaultValue));
        return ((Boolean) atomicResult.get()).booleanValue();
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        edit(context.getApplicationContext(), new PreferenceBooleanWriter(this, key, value));
    }

    public synchronized long getLong(Context context, final String key, final long defaultValue) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference<Long> atomicResult;
        atomicResult = new AtomicReference<>(defaultValue);
        runWithStorage(new LongReadTask(this, atomicResult, applicationContext, key, defaultValue));
        return ((Long) atomicResult.get()).longValue();
    }

    public synchronized void putLong(Context context, String key, long value) {
        edit(context.getApplicationContext(), new LongPreferenceWriter(this, key, value));
    }

    public synchronized String getString(Context context, final String key, final String defaultValue) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> atomicResult;
        atomicResult = new AtomicReference<>(defaultValue);
        runWithStorage(new StringReadTask(this, atomicResult, applicationContext, key, defaultValue));
        return (String) atomicResult.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        edit(context.getApplicationContext(), new StringPreferenceWriter(this, key, value));
    }

    public synchronized void edit(Context context, PreferenceWriter callback) {
        Context applicationContext = context.getApplicationContext();
        runWithStorage(new EditTask(this, applicationContext, callback));
    }

    public synchronized void clear(Context context) {
        edit(context.getApplicationContext(), new ClearEditorListener(this));
    }

    public void initStorage(Context applicationContext) {
        StrictMode.ThreadPolicy originalWritePolicy = StrictMode.allowThreadDiskWrites();
        try {
            this.storage = new PidFileLock(new File(applicationContext.getFilesDir(), strings[0]));
        } finally {
            StrictMode.setThreadPolicy(originalWritePolicy);
        }
    }

    private void runWithStorage(Task2 callback) {
        try {
            this.storage.acquire();
            try {
                callback.run();
            } finally {
                this.storage.release();
            }
        } catch (IOException e) {
            Log2.error(TAG, strings[2], e);
        }
    }

    static {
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
