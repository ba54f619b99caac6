/*
 * Builds the per-process state for this SDK instance: it reads a cached config record and a
 * fallback record, looks for a leftover cache file, and loads persisted device-id sets from the
 * preference store. Those inputs set the excluded, allowed and ready flags and a reason string
 * (cachedData). When the device id appears in the allowed set, either at construction or through
 * applyServerResponse, the instance becomes ready and log() starts emitting prefixed messages.
 * flushPending later reports the cached config and the recorded reason to the action queue, once
 * each. The cache file itself is created and removed through writeCache and deleteCache.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the per-process state cache file and the persisted id sets that decide
 * whether this device is excluded or allowed.
 */
public class StateCache {
    // Strings are kept XOR-encoded and decoded once when the class loads.
    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    });

    private static final String TAG = StateCache.class.getSimpleName();

    private final Context appContext;
    private final boolean isDebug;
    private final boolean excluded;
    private String processName = "";
    private final File cacheFile;
    FileRecord cachedConfig = null;
    FileRecord freshConfig = null;
    private String cachedData = null;
    private boolean ready = false;
    private boolean allowed = false;

    /**
     * Each character is XORed with a key picked by its position modulo 5, so applying the same
     * function twice gives back the input. The array is overwritten in place, interned and
     * returned.
     */
    private static String[] decode(String[] encoded) {
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ keyAt(pos));
            }
            encoded[index] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Cycles through five fixed values, so position 7 uses the same key as position 2.
     */
    private static int keyAt(int pos) {
        switch (pos % 5) {
            case 0:
                return 26;
            case 1:
                return 117;
            case 2:
                return 49;
            case 3:
                return 20;
            default:
                return 11;
        }
    }

    /** Loads cached data and the persisted id sets. */
    public StateCache(Context context, ActionQueue actionQueue, boolean firstRun, boolean isDebug) {
        appContext = context.getApplicationContext();
        this.isDebug = isDebug;

        // State is only built on a first run or in debug mode, and only on API 19 or higher.
        // Otherwise the instance is ready at once, with nothing cached and nothing excluded.
        if ((!firstRun && isDebug == false) || Build.VERSION.SDK_INT < 19) {
            // No cache file is used when neither first run nor debug mode, or below API 19.

            this.cacheFile = null;
            excluded = false;
            cachedData = null;
            allowed = false;
            ready = true;

            // The unavailability callback fires only when state was wanted (first run or debug)
            // but the API level is too low.
            if (Build.VERSION.SDK_INT < 19 && (firstRun || isDebug)) {
                Apptimize.stateCacheUnavailable(STRINGS[19]);
            }

            return;
        }

        // Look up the name of this process.
        if (firstRun) {
            try {
                int pid = android.os.Process.myPid();
                // This goes through all running processes and keeps the first one whose pid
                // matches this process. If none matches, or the system call throws, the name stays
                // "".
                ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[28]);
                for (final ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.pid == pid) {
                        processName = process.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // The process name is optional; the default is kept.
            }
        }

        // The record keys depend on processName, which is why the name lookup has to come first.
        cachedConfig = StorageUtils.readRecord(context, actionQueue, getFileKey());
        if (cachedConfig != null) {
            SdkLog.debugLocal(TAG, STRINGS[23] + cachedConfig.getTimestamp().getTime() + " " + cachedConfig.getTimestamp() + STRINGS[21] + cachedConfig.getDetails());
        }

        freshConfig = StorageUtils.readAndRewriteRecord(context, actionQueue, getFallbackKey());
        if (freshConfig != null) {
            SdkLog.debugLocal(TAG, STRINGS[24] + freshConfig.getTimestamp().getTime() + " " + freshConfig.getTimestamp());
        }

        // Disk reads are allowed on this thread only for the file lookup and read. The caller's
        // StrictMode policy is restored in finally, even if reading throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            this.cacheFile = new File(context.getCacheDir(), getCacheFileName());
            cachedData = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }

        // A leftover cache file is recorded and then removed.
        if (cachedData != null) {
            // recordDeviceId logs the current cachedData (here, the leftover file contents) before
            // the file is deleted, so the reason is kept in memory for flushPending.
            recordDeviceId();
            this.cacheFile.delete();
        }

        if (cachedConfig != null && cachedConfig.getDetails() != null
                && cachedConfig.getDetails().length() > 0) {
            String[] parts = cachedConfig.getDetails().split("");
            if (parts.length > 0 && parts[0].equals(STRINGS[18])) {
                cachedData = STRINGS[22];
                recordDeviceId();
            }
        }

        // The cached config is treated as invalid if it is not at least a minute newer than the fallback config.
        if (cachedData == null && cachedConfig != null
                && freshConfig != null && cachedConfig.getTimestamp().getTime() < (freshConfig.getTimestamp().getTime() + 60000)) {
            cachedData = STRINGS[25];
            recordDeviceId();
        }

        Set<String> excludedSet = loadIdSet(STRINGS[17]);

        // excluded is final, so this membership test is the only time the exclusion set affects
        // this instance.
        this.excluded = excludedSet.contains(ConfigInitializer.getDeviceId());
        SdkLog.debugLocal(TAG, STRINGS[26] + this.excluded + STRINGS[27] + excludedSet);

        boolean doRecord = loadIdSet(STRINGS[20]).contains(ConfigInitializer.getDeviceId());
        this.allowed = doRecord;

        // Outside the early-return path, the instance starts ready only if this device id is in
        // the persisted allowed set. Otherwise it waits for applyServerResponse.
        this.ready = doRecord;
    }

    /**
     * Returns null when the file is missing or cannot be read. Read errors are logged rather than
     * thrown, and the scanner is always closed.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }

        String contents = null;
        Scanner fileScanner = null;
        try {
            fileScanner = new Scanner(cacheFile, STRINGS[40]);
            // With the configured delimiter, next() returns the first token. If the file is empty,
            // next() throws, which is caught and gives null.
            contents = fileScanner.useDelimiter(STRINGS[41]).next();
        } catch (Exception e) {
            SdkLog.debugLocal(TAG, STRINGS[39] + ConfigInitializer.formatException(e));
        } finally {
            if (fileScanner != null) {
                fileScanner.close();
            }
        }
        return contents;
    }

    /**
     * Adds this device id to the persisted id set as a JSON array. The HashSet makes repeated
     * calls for the same id harmless.
     */
    private void recordDeviceId() {
        String deviceId = ConfigInitializer.getDeviceId();

        SdkLog.warningForced(TAG, STRINGS[0] + cachedData);
        Set<String> alreadySeen = loadIdSet(STRINGS[2]);
        alreadySeen.add(deviceId);
        saveString(STRINGS[1], new JSONArray(alreadySeen).toString());
    }

    /**
     * The exclusion set is persisted, but the final excluded field of this instance does not
     * change.
     */
    public void applyServerResponse(JSONObject response) {
        final Set<String> allowedUsers = parseIdSet(response, STRINGS[7]);
        try {
            final Set<String> exclusionSet = parseIdSet(response, STRINGS[8]);
            saveString(STRINGS[6], new JSONArray(exclusionSet).toString());
        } finally {
            if (allowedUsers.contains(ConfigInitializer.getDeviceId())) {
                boolean wasConfigReady = false;
                synchronized (StateCache.this) {
                    // This is true only when the instance was not ready before, so stateCacheReady
                    // is called once, on the change from not ready to ready. The callback is made
                    // outside the lock.
                    wasConfigReady = !this.ready;
                    ready = true;
                    allowed = true;
                }
                if (wasConfigReady) {
                    Apptimize.stateCacheReady();
                }
            }
        }
    }

    /**
     * @return The name of the cache file for this process.
     */
    private String getCacheFileName() {
        // With a process name, the file name combines the process name and the device id. Without
        // one, it uses a separate prefix plus the device id, so each process and device gets its
        // own file.
        return !processName.equals("")
                ? STRINGS[29] + processName + "" + ConfigInitializer.getDeviceId()
                : STRINGS[30] + ConfigInitializer.getDeviceId();
    }

    /**
     * Used both to read the cached record and to build getProcessFilePath, so both refer to the
     * same per-process record.
     */
    private String getFileKey() {
        return processName.equals("")
                ? STRINGS[15]
                : STRINGS[16] + processName;
    }

    private String getDefaultKey() {
        return STRINGS[14];
    }

    /**
     * Follows the same per-process pattern as getFileKey, with its own prefixes.
     */
    private String getFallbackKey() {
        return processName.equals("")
                ? STRINGS[12]
                : STRINGS[13] + processName;
    }

    /**
     * @return true iff the StateCache is ready.
     */
    public synchronized boolean isReady() {
        return this.ready;
    }

    public String getProcessFilePath(Context context) {
        return StorageUtils.getFile(context, getFileKey()).getAbsolutePath();
    }

    public String getDefaultFilePath(Context context) {
        // SdkFlags.useExternalDataDir decides whether the default file lives under the external
        // data directory or the normal storage directory.
        return (SdkFlags.useExternalDataDir
                ? new File(DeviceUtils.getExternalDataFile(), getDefaultKey())
                : StorageUtils.getFile(context, getDefaultKey())).getAbsolutePath();
    }

    public synchronized void setReady(boolean updated) {
        ready = updated;
    }

    /**
     * Logs a message with a state prefix if the StateCache is ready.
     *
     * @param logLevel The log level of this message.
     * @param tag      The tag for the Logger.
     * @param message  The message to record.
     * @return True iff the StateCache was ready.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        // Nothing is logged while not ready, and false tells the caller the message was dropped.
        if (isReady()) {
            String userPhrase;

            // The prefix depends on state: allowed devices get one that includes the device id,
            // then debug mode gets its own phrase, then a default phrase. A non-null cachedData
            // adds the cache reason.
            if (allowed) {
                userPhrase = STRINGS[37] + ConfigInitializer.getDeviceId() + STRINGS[32];
            } else if (isDebug) {
                userPhrase = STRINGS[34];
            } else {
                userPhrase = STRINGS[35];
            }
            final String cacheStatus = cachedData != null ? STRINGS[36] + cachedData + "" : "";

            final String logMessage = userPhrase + cacheStatus + STRINGS[33] + message;
            switch (logLevel) {
                case VERBOSE:
                    SdkLog.verboseForcedLocal(tag, logMessage);
                    return true;
                case DEBUG:
                    SdkLog.debugForcedLocal(tag, logMessage);
                    return true;
                case INFO:
                    SdkLog.infoForcedLocal(tag, logMessage);
                    return true;
                case WARNING:
                    SdkLog.warningForcedLocal(tag, logMessage);
                    return true;
                case ERROR:
                    SdkLog.errorForcedLocal(tag, logMessage);
                    return true;
            }

            // A log level not listed in the switch logs nothing but still returns true.
            return true;
        }

        return false;
    }

    /**
     * Returns true only if the open, write and flush all succeed and the close does not throw. A
     * failed close turns an earlier success into false. Disk writes are allowed on this thread
     * only for the length of the call.
     */
    public synchronized boolean writeCache(String revocationStatus) {
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            boolean didWriteFile = false;
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(cacheFile);
                byte[] bytes = revocationStatus.getBytes(STRINGS[31]);
                output.write(bytes, 0, bytes.length);
                output.flush();
                didWriteFile = true;
            } catch (IOException e) {
                didWriteFile = false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        didWriteFile = false;
                    }
                }
            }

            return didWriteFile;
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The result of delete() is ignored, so a missing file is not an error.
            this.cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * @return True iff this device is neither excluded nor ready.
     */
    public synchronized boolean isPending() {
        // An excluded device is never pending. Any other device is pending until it becomes ready.
        return !excluded && !ready;
    }

    /**
     * A missing key gives an empty set. If the JSON is malformed, the error is logged and any ids
     * read before the failure are kept. Each call returns a fresh set that the caller may change.
     */
    private synchronized Set<String> loadIdSet(String key) {
        final Set<String> seenIdList = new HashSet<>();
        final String seenDeviceIds = PreferenceStore.getInstance().getString(appContext, key, null);
        if (seenDeviceIds != null) {
            try {
                JSONArray seenArray = new JSONArray(seenDeviceIds);
                for (int i = 0; i < seenArray.length(); i++) {
                    String seenElement = seenArray.getString(i);
                    seenIdList.add(seenElement);
                }
            } catch (JSONException e) {
                SdkLog.error(TAG, STRINGS[11], e);
            }
        }
        return seenIdList;
    }

    private synchronized void saveString(String key, String keySet) {
        PreferenceStore.getInstance().putString(appContext, key, keySet);
    }

    /**
     * A missing or non-array key gives an empty set. Elements that fail to read are logged and
     * skipped one by one, so one bad entry does not drop the rest.
     */
    private static Set<String> parseIdSet(JSONObject response, String key) {
        final Set<String> idSet = new HashSet<>();
        final JSONArray idList = response.optJSONArray(key);
        if (idList != null) {
            for (int i = 0; i < idList.length(); ++i) {
                try {
                    idSet.add(idList.getString(i));
                } catch (JSONException e) {
                    SdkLog.error(TAG, STRINGS[38], e);
                }
            }
        }
        return idSet;
    }

    /**
     * Reports the cached config and the state of the cache to the ActionQueue.
     *
     * @param actionQueue
     */
    public void flushPending(ActionQueue actionQueue) {

        // Report the cached config once.
        if (cachedConfig != null) {
            Map<String, Object> proceeds = new HashMap<>();
            if (cachedConfig.getDetails() != null && cachedConfig.getDetails().length() > 0) {
                proceeds.put(STRINGS[10], cachedConfig.getDetails());
            }
            actionQueue.getConnection().logEvent(EventType.CACHED_CONFIG, proceeds);
            // Clearing the field makes the cached config be reported at most once per instance.
            cachedConfig = null;
        }

        // Report why the cache was cleared.
        if (cachedData != null) {
            // An empty reason string adds nothing and falls through to the exclusion check.
            if (cachedData.length() != 0) {
                Map<String, Object> revocation = new HashMap<>();
                revocation.put(STRINGS[9], cachedData);
                actionQueue.getConnection().logEvent(EventType.STATE_CACHE_STATUS, revocation);
                // This return means an excluded device that also has a reason reports only the
                // reason.
                return;
            }
        }

        // Otherwise report the exclusion.
        if (excluded) {
            actionQueue.getConnection().logEventWithoutData(EventType.STATE_CACHE_STATUS);
        }
    }

    /**
     * Loads every stored file whose name starts with one of the known prefixes.
     *
     * @param context     Context to find the file directories.
     * @param actionQueue The action queue passed to the storage loader.
     */
    public static void cleanupStaleFiles(Context context, ActionQueue actionQueue) {
        File[] files = StorageUtils.getFilesDir(context).listFiles();
        // listFiles returns null when the directory cannot be listed, and then nothing is done.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getName().startsWith(STRINGS[3])
                    && !file.getName().startsWith(STRINGS[4])
                    && !file.getName().startsWith(STRINGS[5])) {
                continue;
            }
            // The loaded record is discarded. Only names starting with one of the three prefixes
            // are passed to readRecord.
            StorageUtils.readRecord(context, actionQueue, file.getName());
        }
    }
}
