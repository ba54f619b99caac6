/*
 * Keeps one process-wide registry of variables grouped by key, so registering a variable whose key
 * and qualifier are already present returns the instance registered first. Both methods lock on
 * the class, and register adds to a key's list only when no entry there has the same qualifier.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarRegistry {
    private static final String tag = VarRegistry.class.getSimpleName();

    private static final Map<String, List<ApptimizeVar<?>>> varsByKey =
            new HashMap<String, List<ApptimizeVar<?>>>();

    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> var) {
        String key = Keys.keyOf(var);

        // The warning is logged whenever the key is already known, even when the qualifier differs
        // and the new variable is then added.
        if (varsByKey.containsKey(key)) {
            SdkLog.debugForced(tag, duplicateWarning + Field.describe(key));
        } else {
            varsByKey.put(key, new ArrayList<ApptimizeVar<?>>());
        }

        // A null qualifier matches only a registered null qualifier, otherwise equals decides;
        // callers must use the returned variable, which may not be the one passed in.
        for (ApptimizeVar<?> registered : varsByKey.get(key)) {
            if (Keys.qualifierOf(var) == null) {
                if (Keys.qualifierOf(registered) == null) {
                    return (ApptimizeVar<T>) registered;
                }
            } else if (Keys.qualifierOf(var).equals(Keys.qualifierOf(registered))) {
                return (ApptimizeVar<T>) registered;
            }
        }
        varsByKey.get(key).add(var);
        return var;
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        // Returns the live map rather than a copy, so reads made through it after return happen
        // outside the lock.
        return varsByKey;
    }

    private static final String duplicateWarning = decode("");

    // Strings are kept XOR-encoded and decoded when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
