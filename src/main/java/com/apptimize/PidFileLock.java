/*
 * Takes an exclusive lock on a file by opening it for writing, locking its channel and writing the
 * current Android process id into it. The open stream is the only state: acquire sets it, and
 * release closes and clears it, which also drops the channel lock. If anything fails during
 * acquire, the stream is closed and the original throwable is rethrown unchanged.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A file lock implementation that writes the PID of the current process into the lock file.
 */
public class PidFileLock extends FileLock {
    private File file;
    /**
     * Set by acquire and cleared by release.
     */
    private FileOutputStream stream;

    public PidFileLock(File file) {
        this.file = file;
    }

    @Override
    public void acquire() {
        try {
            // Opening the stream truncates the file, and lock() blocks until no other process
            // holds a lock on it.
            stream = new FileOutputStream(file);
            stream.getChannel().lock();

            // Write out the current process ID.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
            outputStreamWriter.write(String.valueOf(android.os.Process.myPid()));
            outputStreamWriter.flush();

        } catch (Throwable t) {
            // release is called only when a stream is set. If closing fails, that error is
            // attached to the original throwable as suppressed rather than replacing it.
            try {
                if (stream != null) {
                    release();
                }
            } catch (IOException e) {
                t.addSuppressed(e);
            }
            throw rethrow(t);
        }
    }

    @Override
    public void release() throws IOException {
        // Calling release when no stream is held logs an error and returns instead of throwing, so
        // a second release only logs.
        if (stream == null) {
            SdkLog.error(TAG, MESSAGE);
            return;
        }
        stream.close();
        stream = null;
    }

    // Stored XOR-encoded
    private static final String MESSAGE = decode("");

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked throwable passes through without
        // being declared. The RuntimeException return type only lets the caller write throw
        // rethrow(t).
        throw (T) thrown;
    }

    /**
     * XORs each character with one of five fixed keys, chosen by position modulo 5, and interns
     * the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
