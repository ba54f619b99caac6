/*
 * Holds the collaborators and configuration an SDK instance is built with, and runs experiment
 * code on their behalf. Test code is chosen per test id from a BooleanField, then called by
 * reflection with fallbacks to baseline(). Typed variable values are resolved against the
 * ExperimentManager, and attribute, metric and listener calls are forwarded to it. Static helpers
 * check and read a Properties configuration against lookup tables that static initializers build
 * once through toCipherChars and decipher. initializeSdk loads both config databases before
 * clearing preferences, cleaning stale files and setting up image loading.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Instance methods use experimentManager without a null check, while the attribute methods check
 * the event reporter for null before sending variable keys, so a null reporter is tolerated but a
 * null manager is not.
 */
public class ApptimizeSettings {
    private final ExperimentManager experimentManager;
    private final EventReporter eventManager;

    /**
     * Supplies the sender and the connection used to report invalid variables, and is handed to
     * stale-file cleanup during initializeSdk.
     */
    private final ActionQueue coreContext;

    // These are set on initialization:
    private final Context context;
    private final String appKey;
    private final ConfigSource primaryConfig;
    private final ConfigSource secondaryConfig;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    /**
     * Public, static and not final; the static initializer assigns it once, after the message
     * table has been built.
     */
    public static String configKey;
    private static final String logTag = ApptimizeSettings.class.getSimpleName();

    /**
     * Message and key fragments are read by fixed index throughout the class, so reordering the
     * encoded literals changes every message and property key that uses them.
     */
    private static final String[] strings;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each literal is masked by toCipherChars and then by decipher, so strings[i] always
        // corresponds to encoded[i].
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decipher(toCipherChars(encoded[index]));
        }
        configKey = decipher(toCipherChars(""));
    }

    public ApptimizeSettings(ExperimentManager experimentManager,
                             EventReporter eventManager,
                             ActionQueue coreContext,
                             Context context,
                             String appKey,
                             ConfigSource primaryConfig,
                             ConfigSource secondaryConfig,
                             ApptimizeOptions options,
                             Properties properties,
                             boolean enabled) {
        this.experimentManager = experimentManager;
        this.eventManager = eventManager;

        this.coreContext = coreContext;

        this.context = context;
        this.appKey = appKey;
        this.primaryConfig = primaryConfig;
        this.secondaryConfig = secondaryConfig;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;
    }

    /**
     * Resolves a public no-argument method on the test, falling back to strings[30] when field is
     * null, and invokes it. If that method cannot be found or cannot be used, it calls baseline()
     * instead. It never throws a RuntimeException itself; it logs and returns it, leaving the
     * caller to decide whether to rethrow. A null return means the test or its baseline ran, or
     * that a non-runtime failure was logged and swallowed.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, BooleanField field, String id, ExperimentManager experimentManager) {
        /*
         * This function uses the information set in field and actually
         * calls the method defined on test with the name given by field.
         */
        String methodName = strings[30];
        Method m;
        try {
            if (field != null) {
                methodName = field.getMethodName();
            }
            try {
                // getMethod finds only public methods, including inherited ones, and the empty
                // parameter list means an overload that takes arguments is never matched.
                m = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                m = null;
                String alternativeMethodName = null;
                String failName = methodName;
                // On a miss, one alternative spelling is tried by substring replacement. In the
                // second branch failName is switched to the alternative, so the error log reports
                // the rewritten name, while the first branch keeps the original name.
                if (failName.contains(strings[20])) {
                    alternativeMethodName = methodName.replace(strings[31], strings[28]);
                } else if (methodName.contains(strings[18])) {
                    alternativeMethodName = methodName.replace(strings[16], strings[25]);
                    failName = alternativeMethodName;
                }
                if (alternativeMethodName != null) {
                    try {
                        m = test.getClass().getMethod(alternativeMethodName);
                        methodName = alternativeMethodName;
                    } catch (NoSuchMethodException ex1) {
                        m = null;
                    }
                }
                // If neither name resolves, baseline() runs. Any RuntimeException it throws
                // escapes to the outer catch and is returned.
                if (m == null) {
                    SdkLog.errorForced(logTag, strings[29] + failName + strings[43] + id + strings[12]);
                    methodName = strings[26];
                    test.baseline();
                    return null;
                }
            }
            if (field != null) {
                // Only logged for field-driven runs, so the default-method path from runTest with
                // no stored variable stays quiet here.
                SdkLog.infoForced(logTag, strings[38] + id + strings[39] + methodName + strings[19]);
            }

            // A method declaring any checked exception is refused, as is one declaring an Error,
            // because neither is assignable to RuntimeException. For example, a method declaring
            // throws IOException runs baseline() instead. This guarantees that m.invoke can only
            // surface unchecked causes in normal use.
            for (Class exceptionType : m.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    SdkLog.errorForced(logTag, strings[33] + methodName + strings[34] + id
                            + strings[42]);
                    methodName = strings[17];
                    test.baseline();
                    return null;
                }
            }

            // Participation is recorded under an id built from strings[23], which is a different
            // prefix from the one runTest uses for the lookup. It is recorded before invocation,
            // so it still counts when the test method then throws.
            if (field != null && experimentManager != null) {
                String baseTestId = Field.makeId(strings[23], null, id);
                experimentManager.markTestAsParticipated(baseTestId);
            }

            // invoke the code
            try {
                m.invoke(test);
                return null;
            } catch (IllegalAccessException ex) {
                SdkLog.errorForced(logTag, strings[24] + methodName + strings[35] + id
                        + strings[13], ex);
                methodName = strings[27];
                test.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                // A RuntimeException thrown inside the test method is unwrapped and returned. Any
                // other cause, such as an Error, is logged and null is returned without running
                // baseline().
                if (ex.getCause() instanceof RuntimeException) {
                    SdkLog.errorForced(logTag, strings[40] + methodName + strings[36] + id
                            + strings[41], ex);
                    // Let the caller decide how to deal with this.
                    return (RuntimeException)ex.getCause();
                }
                SdkLog.errorForced(logTag, strings[15] + methodName
                        + strings[22] + id
                        + strings[37],
                        ex);
                return null;
            }
        } catch (RuntimeException ex) {
            SdkLog.errorForced(logTag, strings[21] + methodName + strings[14] + id + strings[32], ex);
            return ex;
        }
    }

    /**
     * Only a stored BooleanField selects the method. When the variable is missing or has another
     * type, field stays null and invokeTestMethod falls back to its default method name.
     */
    public RuntimeException runTest(String id, ApptimizeTest test) {
        /*
         * Look up the variable with the given id and invoke the proper method
         * on the test object.
         */
        BooleanField field = null;
        try {
            // The lookup key is built from strings[7] plus the test id and no middle part, so the
            // same id always maps to the same variable.
            String variableId = Field.makeId(strings[7], null, id);
            ValueField existing = experimentManager.getVariable(variableId);
            if (existing == null) {
                SdkLog.debugForced(logTag, strings[8] + id + strings[6]);
            } else if (existing instanceof BooleanField) {
                field = (BooleanField)existing;
            } else {
                SdkLog.infoForced(logTag, strings[4] + id + strings[5]);
            }

        } catch (Exception ex) {
            // Any Exception during lookup, checked ones included, skips reflection entirely and
            // runs baseline(). An unchecked failure from baseline() is returned, matching the
            // invokeTestMethod contract.
            SdkLog.warning(logTag, strings[3], ex);
            try {
                test.baseline();
            } catch (RuntimeException ex2) {
                return ex2;
            }
            return null;
        }
        return invokeTestMethod(test, field, id, experimentManager);
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public EventReporter getEventManager() {
        return eventManager;
    }

    public EventSender getSender() {
        return coreContext.getSender();
    }

    public void setCustomId(String id) {
        setUserId(id);
    }

    public void trackMetric(String name, double value) {
        experimentManager.recordValue(name, value);
    }

    public void setMetric(String name, double value) {
        experimentManager.recordMetric(name, value);
    }

    public void trackEvent(String eventName, EventType eventType, Map<String, Object> attributes) {
        // HashMap's copy constructor takes a shallow copy, so later changes by the caller to the
        // map's structure do not reach the manager. A null attributes map throws a
        // NullPointerException here.
        Map<String, Object> mapCopy = new HashMap<String, Object>(attributes);
        experimentManager.trackTypedEvent(eventName, eventType, mapCopy);
    }

    /**
     * The checks run in a fixed order: the variable must exist, the stored type must equal the
     * declared type, and any declared variant must match. Each failure returns the variable's
     * default value, and the type and variant failures also report INVALID_VARIABLE. Participation
     * is marked only once every check passes.
     */
    public <T> T getVariableValue(ApptimizeVar<T> variable) {

        Object defaultValue = Keys.getDefaultValue(variable);

        String variableName = Keys.getName(variable);
        ValueField existing = experimentManager.getVariable(variableName);

        if (existing == null) {
            SdkLog.debugForced(logTag, strings[64] + Field.describe(variableName) + strings[68]);
            return (T) defaultValue;
        }

        String variableType = existing.getType();
        String expectedType = Keys.getType(variable);
        if (!variableType.equals(expectedType)) {
            SdkLog.errorForced(logTag, strings[63] + Field.describe(variableName) + strings[66] + variableType + strings[61]);
            coreContext.getConnection().report(EventType.INVALID_VARIABLE);
            return (T) defaultValue;
        }

        String localVariant = Keys.getVariant(variable);
        // A variant check applies only when the declared variable names a variant. A stored field
        // that cannot carry a variant then fails, because only VariantValueField exposes one.
        if (localVariant != null) {
            if (existing instanceof VariantValueField) {
                String variant = ((VariantValueField) existing).getVariant();
                if (!localVariant.equals(variant)) {
                    SdkLog.errorForced(logTag, strings[58] + Field.describe(variableName) + strings[62] + variant + strings[65]);
                    coreContext.getConnection().report(EventType.INVALID_VARIABLE);
                    return (T) defaultValue;
                }
            } else {
                SdkLog.errorForced(logTag, strings[69] + Field.describe(variableName) + strings[60]);
                coreContext.getConnection().report(EventType.INVALID_VARIABLE);
                return (T) defaultValue;
            }
        }

        experimentManager.markTestAsParticipated(variableName);

        Object val;

        // Even after participation is recorded, a field flagged to use the default returns the
        // caller's default rather than its stored value.
        if (existing.usesDefaultValue()) {
            val = defaultValue;
        } else {
            val = existing.getValue();
        }

        SdkLog.infoForced(logTag, strings[67] + Field.describe(variableName) + strings[59] + val + "");

        return (T) val;
    }

    /**
     * Each attribute mutator updates the manager first and then asks the reporter, when present,
     * to resend variable keys. Calling sendVariableKeys before the update would send the previous
     * attributes.
     */
    public void applyAttributes(Map<String, Object> attributes) {
        experimentManager.setUserAttributes(attributes);
        EventReporter reporter = getEventManager();
        if (reporter != null) {
            reporter.sendVariableKeys();
        }
    }

    public void setAttribute(AttributeKey keyType, String key, Object value) {
        experimentManager.setAttribute(keyType, key, value);
        EventReporter reporter = getEventManager();
        if (reporter != null) {
            reporter.sendVariableKeys();
        }
    }

    public void setAttributes(AttributeKey keyType, Map<String, Object> attributes) {
        experimentManager.setAttributes(keyType, attributes);
        EventReporter reporter = getEventManager();
        if (reporter != null) {
            reporter.sendVariableKeys();
        }
    }

    public void clearAttributes(AttributeKey keyType) {
        experimentManager.markAttributeChanged(keyType);
        EventReporter reporter = getEventManager();
        if (reporter != null) {
            reporter.sendVariableKeys();
        }
    }

    public Map<String, Object> getAttributes(AttributeKey key) {
        return experimentManager.getAttributesOfType(key);
    }

    public Object getUserAttribute(String key) {
        return getAttributeValue(AttributeKey.USER, key);
    }

    public Object getAttributeValue(AttributeKey keyType, String key) {
        return experimentManager.getAttribute(keyType, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentManager.getTestInfos();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        return experimentManager.getInstantUpdateInfos();
    }

    public Map<Long, Map<String, Object>> getEnrolledTestDetails() {
        return experimentManager.getEnrolledTestDetails();
    }

    /**
     * A null id is logged with a placeholder and still passed to both the device store and the
     * manager. It is persisted to the device before the in-memory manager is updated.
     */
    public void setUserId(String userId) {
        TraceLog.log(strings[52] + (userId == null ? strings[53] : userId));
        DeviceUtils.saveCustomerUserId(context, userId);
        experimentManager.setCustomerUserId(userId);
    }

    public String getVersion() {
        return Apptimize.LIBRARY_VERSION;
    }

    public String getUserId() {
        return experimentManager.getCustomerUserId();
    }

    /**
     * These three forward to set-style methods on the manager, while experiments-processed
     * listeners go through a matching add and remove pair.
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        experimentManager.setExperimentRunListener(experimentRunListener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener testRunListener) {
        experimentManager.setTestRunListener(testRunListener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrollmentChangedListener) {
        experimentManager.setTestEnrollmentChangedListener(enrollmentChangedListener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.addExperimentsProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener
                                                listener) {
        experimentManager.removeExperimentsProcessedListener(listener);
    }

    /**
     * Whitelist for trimProperties, filled by ten add calls; a HashSet collapses any entries that
     * decode to the same text.
     */
    static final Set<String> knownKeys;
    static {
        Set<String> keys = new HashSet<String>();
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        keys.add(decipher(toCipherChars("")));
        knownKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Every property name, including names from the Properties defaults that propertyNames
     * returns, must be whitelisted and must have a String value. getProperty yields null for
     * non-String values, which also rejects the key. Values are trimmed in place, so a failure
     * partway through leaves the earlier keys already trimmed.
     */
    public static void trimProperties(Properties p) {
        Enumeration properties = p.propertyNames();
        while (properties.hasMoreElements()) {
            String key = (String)properties.nextElement();
            String value = p.getProperty(key);
            if (value == null || !knownKeys.contains(key)) {
                throw new ConfigException(strings[71] + key);
            }
            p.setProperty(key, value.trim());
        }
    }

    /**
     * Translates raw configuration values into the environment value callers receive; it has two
     * entries and is read-only after class initialization.
     */
    static final Map<String, String> environmentMap;
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(decipher(toCipherChars("")), decipher(toCipherChars("")));
        map.put(decipher(toCipherChars("")), decipher(toCipherChars("")));
        environmentMap = Collections.unmodifiableMap(map);
    }

    /**
     * A direct key, checked first, returns its raw property value without validation. Only the
     * mapped key goes through the table and can throw.
     */
    public static String getEnvironment(Properties p) {
        if (p.containsKey(strings[2])) {
            return p.getProperty(strings[1]);
        }
        return lookupMapped(p, strings[0], environmentMap);
    }

    static final Map<String, String> modeMap;
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(decipher(toCipherChars("")), decipher(toCipherChars("")));
        map.put(decipher(toCipherChars("")), decipher(toCipherChars("")));
        modeMap = Collections.unmodifiableMap(map);
    }

    /**
     * Mode follows the same two-step pattern as environment. getPollIntervalMs and
     * getUploadIntervalMs depend on it, so a bad mode value makes them throw as well.
     */
    public static String getMode(Properties p) {
        if (p.containsKey(strings[49])) {
            return p.getProperty(strings[48]);
        }
        return lookupMapped(p, strings[47], modeMap);
    }

    static final Map<String, String> regionMap;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(decipher(toCipherChars("")), decipher(toCipherChars("")));
        map.put(decipher(toCipherChars("")), decipher(toCipherChars("")));
        regionMap = Collections.unmodifiableMap(map);
    }

    /**
     * Region uses its own direct key and mapped key, with the same validation and null-when-absent
     * behaviour as the other two.
     */
    public static String getRegion(Properties p) {
        if (p.containsKey(strings[54])) {
            return p.getProperty(strings[56]);
        }
        return lookupMapped(p, strings[55], regionMap);
    }

    /**
     * Returns null when the reference key is absent. When the key is present, its value must be a
     * key of referenceMap, and the canonical mapped value is returned; any other value throws a
     * ConfigException that names both the key and the offending value.
     */
    private static String lookupMapped(Properties p, String referenceKey, Map<String, String> referenceMap) {
        if (p.containsKey(referenceKey)) {
            String value = p.getProperty(referenceKey);
            if (!referenceMap.containsKey(value)) {
                throw new ConfigException(strings[50] + referenceKey + strings[51] + value);
            }
            return referenceMap.get(value);
        } else {
            return null;
        }
    }

    /**
     * The interval is read only when a mode is configured, so without a mode the property is
     * ignored and null is returned. Values below 3000 ms are raised to 3000 with a warning: "500"
     * and "-1" both give 3000, while "5000" gives 5000. Text that does not parse as a long throws
     * a ConfigException.
     */
    public static Long getPollIntervalMs(Properties p) {
        String mode = getMode(p);
        if (mode != null) {
            String value = p.getProperty(strings[45]);
            if (value != null) {
                try {
                    Long ret = Long.parseLong(value);
                    if (ret == null) {
                        return null;
                    }
                    if (ret < 3000L) {
                        ret = 3000L;
                        SdkLog.warningForced(logTag, strings[44]);
                    }
                    return ret;
                } catch (NumberFormatException ex) {
                    throw new ConfigException(strings[46]);
                }
            }
        }
        return null;
    }

    /**
     * Same rules as the poll interval under a different key: it requires a mode, has a 3000 ms
     * floor with a warning, and rejects non-numeric text.
     */
    public static Long getUploadIntervalMs(Properties p) {
        String mode = getMode(p);
        if (mode != null) {
            String value = p.getProperty(strings[11]);
            if (value != null) {
                try {
                    Long ret = Long.parseLong(value);
                    if (ret == null) {
                        return null;
                    }
                    if (ret < 3000L) {
                        ret = 3000L;
                        SdkLog.warningForced(logTag, strings[9]);
                    }
                    return ret;
                } catch (NumberFormatException ex) {
                    throw new ConfigException(strings[10]);
                }
            }
        }
        return null;
    }

    /**
     * Tri-state: null when the key is absent, otherwise true only for "true" in any letter case
     * and false for any other text.
     */
    public static Boolean getFlagValue(Properties p) {
        String value = p.getProperty(strings[57]);
        if (value != null) {
            return Boolean.valueOf(value);
        } else {
            return null;
        }
    }

    public static String getOptionalValue(Properties p) {
        return p.getProperty(strings[72]);
    }

    /**
     * Absent is treated as false, so unlike getFlagValue, a missing key and an explicit non-true
     * value cannot be told apart.
     */
    public static boolean isFlagEnabled(Properties p) {
        String value = p.getProperty(strings[73]);
        if (value != null) {
            return Boolean.valueOf(value);
        } else {
            return false;
        }
    }

    /**
     * Same defaulting as isFlagEnabled, applied to a separate key.
     */
    public static boolean isSettingEnabled(Properties p) {
        String value = p.getProperty(strings[70]);
        if (value != null) {
            return Boolean.valueOf(value);
        } else {
            return false;
        }
    }

    public void initialize() {
        initializeSdk(primaryConfig, secondaryConfig, context, coreContext);
    }

    /**
     * Both config databases are loaded before the preference store is cleared and stale cached
     * files are removed. The image loader is created from the context last and then handed to
     * ConfigInitializer.
     */
    public static void initializeSdk(ConfigSource primaryConfig, ConfigSource secondaryConfig, Context context, ActionQueue coreContext) {
        initializeStores(primaryConfig, secondaryConfig);
        PreferenceStore.getInstance().clear(context);

        StateCache.cleanupStaleFiles(context, coreContext);
        ImageLoader loader = ImageLoader.from(context);
        ConfigInitializer.init(loader);
    }

    public static void initializeStores(ConfigSource primaryConfig, ConfigSource secondaryConfig) {
        // allowThreadDiskWrites permits disk reads and writes on this thread and returns the prior
        // policy. The finally block restores that policy even when a load throws. If the primary
        // load fails, the secondary database is not loaded.
        StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            primaryConfig.getDatabase().load();
            secondaryConfig.getDatabase().load();
        } finally {
            StrictMode.setThreadPolicy(originalThreadPolicy);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds a fresh BooleanField from testKey and methodName instead of looking up a stored
     * variable. Because the field is non-null, the named method is logged and participation is
     * marked whenever experimentManager is set.
     */
    public RuntimeException runTestWithArgs(ApptimizeTest test, String testKey, String methodName) {
        BooleanField field = new BooleanField(testKey, methodName, false, null, null);
        return invokeTestMethod(test, field, testKey, experimentManager);
    }

    // Turns an encoded literal into characters; a single character is additionally masked.
    private static char[] toCipherChars(String s) {
        // Arrays of length zero or two or more return unchanged on the first pass. Only a single
        // character reaches the XOR, and decipher then masks that character again with the index-0
        // key.
        char[] chars = s.toCharArray();
        do {
            if (chars.length >= 2 || chars.length == 0) {
                return chars;
            }
        } while (chars.length == 0);
        chars[0] ^= 0x4a;
        return chars;
    }

    // XORs every character with a repeating five-value key.
    private static String decipher(char[] chars) {
        // The key depends only on position: index 7 gives 7 % 5 = 2 and key 92, and index 4 gives
        // key 74. An empty array skips the loop. Interning makes equal decoded strings share one
        // instance.
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
