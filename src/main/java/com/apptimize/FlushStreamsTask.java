/*
 * Flushes the trace log's main and secondary outputs, each under its own monitor, and then clears
 * the trace log's flushScheduled flag.
 */
package com.apptimize;

class FlushStreamsTask extends SdkTask {
    private static final String[] strings;

    final TraceLog traceLog;

    // XOR-decodes the string table.
    static {
        String[] encoded = {"", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 59;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }

    FlushStreamsTask(TraceLog traceLog) {
        this.traceLog = traceLog;
    }

    @Override
    public void run() {
        // A null output is skipped. Each flush holds that stream's lock, so it cannot overlap
        // other code synchronized on the same object.
        if (this.traceLog.mainOutput != null) {
            synchronized (this.traceLog.mainOutput) {
                try {
                    this.traceLog.mainOutput.flush();
                } catch (Exception e) {
                    SdkLog.errorForced(TraceLog.TAG, strings[0], e);
                }
            }
        }
        if (this.traceLog.secondaryOutput != null) {
            synchronized (this.traceLog.secondaryOutput) {
                try {
                    this.traceLog.secondaryOutput.flush();
                } catch (Exception e) {
                    SdkLog.errorForced(TraceLog.TAG, strings[1], e);
                }
            }
        }
        // Cleared after both steps, even when a flush failed or both outputs were null.
        this.traceLog.flushScheduled = false;
    }
}
