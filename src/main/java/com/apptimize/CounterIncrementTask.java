package com.apptimize;

/**
 * Increments the counter of a {@link MainThreadWatchdog}.
 */
class CounterIncrementTask extends SdkTask {
    final MainThreadWatchdog watchdog;

    CounterIncrementTask(final MainThreadWatchdog watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void run() {
        // Wraps from Integer.MAX_VALUE to 0 instead of overflowing to a negative value, e.g.
        // 2147483647 becomes 0 and 5 becomes 6; the new value is then logged after logPrefix under
        // the StackTraceReporter tag.
        watchdog.counter = (watchdog.counter == Integer.MAX_VALUE) ? 0 : watchdog.counter + 1;
        SdkLog.debugLocal(StackTraceReporter.tag, logPrefix + watchdog.counter);
    }

    private static final String logPrefix = decode("");

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // XORs each character with one of five masks picked by its index modulo 5, so index 6
        // reuses the index-1 mask of 111, then returns the interned string.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
