/*
 * Registers StackTraceFilter overrides with HookManager for two methods: one declared on Throwable
 * under HookManager.THROWABLE_METHOD_NAME and one public method of Thread named by a stored
 * message. Each lookup has its own try, so a missing method only logs a warning and the other
 * registration still runs.
 */
package com.apptimize;

public class ReflectionRegistry {
    static final String TAG = ReflectionRegistry.class.getSimpleName();

    // Messages are kept XOR-masked and unmasked once at class load.
    private static final String[] MESSAGES = unmaskAll("", "", "");

    private static String[] unmaskAll(String... masked) {
        String[] result = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            result[index] = unmask(masked[index]);
        }
        return result;
    }

    /**
     * Uses the same cycling scheme as ConfigManager but with its own five keys; for example,
     * position 4 uses key 84.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    public static void registerMethods() {
        try {
            // getDeclaredMethod finds only methods declared on Throwable itself, including
            // non-public ones, and the lookup takes no parameters.
            HookManager.registerOverride(Throwable.class.getDeclaredMethod(HookManager.THROWABLE_METHOD_NAME), new StackTraceFilter());
        } catch (NoSuchMethodException e) {
            SdkLog.warning(TAG, MESSAGES[1]);
        }
        try {
            // getMethod finds only public methods, inherited ones included, with no parameters.
            HookManager.registerOverride(Thread.class.getMethod(MESSAGES[2]), new StackTraceFilter());
        } catch (NoSuchMethodException e) {
            SdkLog.warning(TAG, MESSAGES[0]);
        }
    }

}
