/*
 * Holds process-wide setup values in static volatile fields that setup writes and any thread then
 * reads. It also offers stateless helpers for comparing values, reading files and formatting
 * exceptions. The getters return null until setIdentity has run.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Process-wide values set at setup (application key, device id, image loader) and small shared helpers.
 */
final class ConfigInitializer {
    private static final String TAG = ConfigInitializer.class.getSimpleName();

    /**
     * volatile, so a value written during setup on one thread is seen by reads on other threads
     * without locking.
     */
    private static volatile String applicationKey;
    private static volatile String deviceId;
    private static volatile ImageLoader imageLoader;

    private ConfigInitializer() {
    }

    /** Keeps the image loader created at setup. */
    static void init(ImageLoader loader) {
        imageLoader = loader;
    }

    /** Sets the application key and the device id of this process; called at setup. */
    static void setIdentity(String appKey, String id) {
        applicationKey = appKey;
        deviceId = id;
    }

    static String getApplicationKey() {
        return applicationKey;
    }

    static String getDeviceId() {
        return deviceId;
    }

    /** Whether two attribute values are equal; numbers, lists and maps compare by value. */
    static boolean valuesEqual(Object a, Object b) {
        return ValueComparator.deepEquals(a, b);
    }

    /** Null-safe equality. */
    static boolean equal(Object a, Object b) {
        return ValueComparator.equal(a, b);
    }

    /** Reads a whole file as UTF-8 text; null when the file is missing or cannot be read. */
    static String readFile(File file) {
        // isFile is false both for a missing path and for a directory, so neither reaches the
        // stream.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // try-with-resources closes the stream even when reading fails.
            return new String(StreamUtils.readFully(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The failure is only logged locally, and the null return makes it look the same as a
            // missing file to callers.
            SdkLog.debugLocal(TAG, formatException(e));
            return null;
        }
    }

    /** The exception's class and message on one line. */
    static String formatException(Exception e) {
        // e.g. a FileNotFoundException with message "x" gives "java.io.FileNotFoundException: x";
        // a null message ends in ": null".
        return e.getClass().getName() + ": " + e.getMessage();
    }
}
