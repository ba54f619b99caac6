/*
 * Runs as a timer tick that logs DebugLog's idle counter and enabled flag on every run. When both
 * SdkFlags.enabled and DebugLog.enabled are true, it also advances the shared static counter. When
 * the counter reaches exactly 2, it logs user info. The state lives in DebugLog, so other code
 * that resets idleSeconds changes when this fires.
 */
package com.apptimize;

import android.util.Log;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    @Override
    public void run() {
        // This runs before the flag check, so every tick is logged even while debugging is off.
        Log.i(DebugLog.TAG, HeartbeatTask.logMessages[2] + DebugLog.idleSeconds + HeartbeatTask.logMessages[1] + DebugLog.enabled);
        if (SdkFlags.enabled && DebugLog.enabled) {
            ++DebugLog.idleSeconds;
            // From 0, the first enabled tick makes 1 and the second makes 2, which calls
            // logUserInfo; the next tick makes 3 and does not call it.
            if (DebugLog.idleSeconds == 2L) {
                DebugLog.logUserInfo();
                DebugLog.idleSeconds = 2L;
                Log.i(DebugLog.TAG, HeartbeatTask.logMessages[0] + DebugLog.idleSeconds);
            }
        }
    }

    private static final String[] logMessages;

    static {
        logMessages = new String[]{decode(""), decode(""), decode("")};
    }

    /**
     * Each character is XOR-ed with a key that repeats every five characters.
     */
    private static String decode(final String encoded) {
        // Uses the same five-key XOR cycle as the other decoders, with its own key values.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0: {
                    key = 22;
                    break;
                }
                case 1: {
                    key = 109;
                    break;
                }
                case 2: {
                    key = 4;
                    break;
                }
                case 3: {
                    key = 73;
                    break;
                }
                default: {
                    key = 42;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
