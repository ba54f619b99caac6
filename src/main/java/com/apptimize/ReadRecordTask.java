/*
 * Loads one record file's modification time and trimmed UTF-8 text into the shared
 * AtomicReference. When rewrite is set, it then empties the file and stamps it with the present
 * time. An I/O failure in either step is only logged locally at debug level and does not stop the
 * other step. A missing or unreadable file leaves the result untouched.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads one record file of the files directory into a {@link FileRecord} (its time and its text).
 * When {@code rewrite} is set, it then (re)writes the file so that it records the present time for the next start.
 */
class ReadRecordTask extends SdkTask {
    private static final String TAG = ReadRecordTask.class.getSimpleName();

    final Context context;
    final String fileName;
    /**
     * Written only after a successful read, so it keeps its earlier value when the file is absent
     * or the read fails.
     */
    final AtomicReference<FileRecord> result;
    final boolean rewrite;

    ReadRecordTask(Context context, String fileName, AtomicReference<FileRecord> result, boolean rewrite) {
        this.context = context;
        this.fileName = fileName;
        this.result = result;
        this.rewrite = rewrite;
    }

    @Override
    public void run() {
        File file = StorageUtils.getFile(context, fileName);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                // Reads the whole stream, decodes it as UTF-8 and trims surrounding whitespace
                // before storing it.
                String details = new String(StreamUtils.readFully(in), StandardCharsets.UTF_8).trim();
                result.set(new FileRecord(new Date(file.lastModified()), details));
            } catch (IOException e) {
                SdkLog.debugLocal(TAG, ConfigInitializer.formatException(e));
            }
        }
        // Directories are skipped because they cannot be opened for output; a missing file is
        // created by the write below.
        if (rewrite && !file.isDirectory()) {
            // Opening without append truncates the file, so the next read finds the new time with
            // empty text.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.flush();
            } catch (IOException e) {
                SdkLog.debugLocal(TAG, ConfigInitializer.formatException(e));
            }
            // Sets the time explicitly instead of relying on the timestamp left by the empty
            // write.
            file.setLastModified(System.currentTimeMillis());
        }
    }
}
