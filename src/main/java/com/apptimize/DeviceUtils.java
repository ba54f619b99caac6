/*
 * Static helpers for device and app facts: the device id and customer id kept in PreferenceStore,
 * first-run and version-change flags, debug detection, CPU ABI checks, clipboard text, process
 * names and posting work to the main thread. Several answers are cached in static fields on first
 * use and kept for the life of the process. Every package lookup goes through getPackageInfo, so
 * its failure countdown affects all of them. The string table is filled by the first static
 * initializer, and the later initializers read it, so their textual order must stay as it is.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {

    /**
     * Entries are read only by index throughout the class, as preference keys, reflective names,
     * JSON keys and log messages, so moving an entry changes what every user of that index gets.
     */
    static final String[] strings;

    // each entry is XOR-decoded with a repeating five-value key
    static{
        // For each of the 56 slots, every character is masked with one of five values chosen by
        // its position modulo 5 (a character at position 7 takes the case 2 value), then the
        // result is interned and stored at index i.
        String[] strs = new String[56];
        int xorWith = -1;
        char maskChar = 0x00;
        String nextStr = "";
        for (int i = 0; i < 56; i++) {
            char[] charArr = nextStr.toCharArray();
            for(int j=0; j < charArr.length; j++){
                switch(j % 5){
                    case 0:
                        maskChar = 0x3c;
                        break;
                    case 1:
                        maskChar = 0x1a;
                        break;
                    case 2:
                        maskChar = 0x43;
                        break;
                    case 3:
                        maskChar = 0x26;
                        break;
                    default:
                        maskChar = 0x27;
                        break;
                }
                charArr[j] = (char)(charArr[j] ^ maskChar);
            }
            String str = new String(charArr).intern();
            // Every branch stores str at index i. xorWith starts at -1, so the first pass takes
            // the default branch and later passes step through the numbered cases.
            switch(xorWith){
                case 0:
                    strs[i] = str;
                    xorWith = 1;
                    nextStr = "";
                    break;
                case 1:
                    strs[i] = str;
                    xorWith = 2;
                    nextStr = "";
                    break;
                case 2:
                    strs[i] = str;
                    xorWith = 3;
                    nextStr = "";
                    break;
                case 3:
                    strs[i] = str;
                    xorWith = 4;
                    nextStr = "";
                    break;
                case 4:
                    strs[i] = str;
                    xorWith = 5;
                    nextStr = "";
                    break;
                case 5:
                    strs[i] = str;
                    xorWith = 6;
                    nextStr = "";
                    break;
                case 6:
                    strs[i] = str;
                    xorWith = 7;
                    nextStr = "";
                    break;
                case 7:
                    strs[i] = str;
                    xorWith = 8;
                    nextStr = "";
                    break;
                case 8:
                    strs[i] = str;
                    xorWith = 9;
                    nextStr = "";
                    break;
                case 9:
                    strs[i] = str;
                    xorWith = 10;
                    nextStr = "";
                    break;
                case 10:
                    strs[i] = str;
                    xorWith = 11;
                    nextStr = "";
                    break;
                case 11:
                    strs[i] = str;
                    xorWith = 12;
                    nextStr = "";
                    break;
                case 12:
                    strs[i] = str;
                    xorWith = 13;
                    nextStr = "";
                    break;
                case 13:
                    strs[i] = str;
                    xorWith = 14;
                    nextStr = "";
                    break;
                case 14:
                    strs[i] = str;
                    xorWith = 15;
                    nextStr = "";
                    break;
                case 15:
                    strs[i] = str;
                    xorWith = 16;
                    nextStr = "";
                    break;
                case 16:
                    strs[i] = str;
                    xorWith = 17;
                    nextStr = "";
                    break;
                case 17:
                    strs[i] = str;
                    xorWith = 18;
                    nextStr = "";
                    break;
                case 18:
                    strs[i] = str;
                    xorWith = 19;
                    nextStr = "";
                    break;
                case 19:
                    strs[i] = str;
                    xorWith = 20;
                    nextStr = "";
                    break;
                case 20:
                    strs[i] = str;
                    xorWith = 21;
                    nextStr = "";
                    break;
                case 21:
                    strs[i] = str;
                    xorWith = 22;
                    nextStr = "";
                    break;
                case 22:
                    strs[i] = str;
                    xorWith = 23;
                    nextStr = "";
                    break;
                case 23:
                    strs[i] = str;
                    xorWith = 24;
                    nextStr = "";
                    break;
                case 24:
                    strs[i] = str;
                    xorWith = 25;
                    nextStr = "";
                    break;
                case 25:
                    strs[i] = str;
                    xorWith = 26;
                    nextStr = "";
                    break;
                case 26:
                    strs[i] = str;
                    xorWith = 27;
                    nextStr = "";
                    break;
                case 27:
                    strs[i] = str;
                    xorWith = 28;
                    nextStr = "";
                    break;
                case 28:
                    strs[i] = str;
                    xorWith = 29;
                    nextStr = "";
                    break;
                case 29:
                    strs[i] = str;
                    xorWith = 30;
                    nextStr = "";
                    break;
                case 30:
                    strs[i] = str;
                    xorWith = 31;
                    nextStr = "";
                    break;
                case 31:
                    strs[i] = str;
                    xorWith = 32;
                    nextStr = "";
                    break;
                case 32:
                    strs[i] = str;
                    xorWith = 33;
                    nextStr = "";
                    break;
                case 33:
                    strs[i] = str;
                    xorWith = 34;
                    nextStr = "";
                    break;
                case 34:
                    strs[i] = str;
                    xorWith = 35;
                    nextStr = "";
                    break;
                case 35:
                    strs[i] = str;
                    xorWith = 36;
                    nextStr = "";
                    break;
                case 36:
                    strs[i] = str;
                    xorWith = 37;
                    nextStr = "";
                    break;
                case 37:
                    strs[i] = str;
                    xorWith = 38;
                    nextStr = "";
                    break;
                case 38:
                    strs[i] = str;
                    xorWith = 39;
                    nextStr = "";
                    break;
                case 39:
                    strs[i] = str;
                    xorWith = 40;
                    nextStr = "";
                    break;
                case 40:
                    strs[i] = str;
                    xorWith = 41;
                    nextStr = "";
                    break;
                case 41:
                    strs[i] = str;
                    xorWith = 42;
                    nextStr = "";
                    break;
                case 42:
                    strs[i] = str;
                    xorWith = 43;
                    nextStr = "";
                    break;
                case 43:
                    strs[i] = str;
                    xorWith = 44;
                    nextStr = "";
                    break;
                case 44:
                    strs[i] = str;
                    xorWith = 45;
                    nextStr = "";
                    break;
                case 45:
                    strs[i] = str;
                    xorWith = 46;
                    nextStr = "";
                    break;
                case 46:
                    strs[i] = str;
                    xorWith = 47;
                    nextStr = "";
                    break;
                case 47:
                    strs[i] = str;
                    xorWith = 48;
                    nextStr = "";
                    break;
                case 48:
                    strs[i] = str;
                    xorWith = 49;
                    nextStr = "";
                    break;
                case 49:
                    strs[i] = str;
                    xorWith = 50;
                    nextStr = "";
                    break;
                case 50:
                    strs[i] = str;
                    xorWith = 51;
                    nextStr = "";
                    break;
                case 51:
                    strs[i] = str;
                    xorWith = 52;
                    nextStr = "";
                    break;
                case 52:
                    strs[i] = str;
                    xorWith = 53;
                    nextStr = "";
                    break;
                case 53:
                    strs[i] = str;
                    xorWith = 54;
                    nextStr = "";
                    break;
                case 54:
                    strs[i] = str;
                    break;
                default:
                    strs[i] = str;
                    xorWith = 0;
                    nextStr = "";
            }
        }
        // The field is assigned only after the loop, so the initializers below that read strings
        // see a complete array.
        strings = strs;
    }

    public static final String logTag = DeviceUtils.class.getSimpleName();

    /**
     * Null means not computed yet; checkVersion sets both flags in one pass, and these fields are
     * not guarded by a lock.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;

    private static final Set<String> debugSignatureTokens;

    static {
        // isDebugSigned treats a certificate as debug-signed only when all three of these tokens
        // are present in its subject.
        debugSignatureTokens = new HashSet<>(Arrays.asList(new String[]{ strings[55], strings[54], strings[53] }));
    }

    private static final Handler mainHandler;

    static {
        Handler handler = null;
        // A handler is made only when a main looper exists; otherwise runOnMainThread falls back
        // to the shared executor.
        if (Looper.getMainLooper() != null) {
            handler = new Handler(Looper.getMainLooper());
        }
        mainHandler = handler;
    }

    /**
     * Lazy caches, filled on first call: debuggable is filled under the class lock, cpuAbi without
     * one.
     */
    private static Boolean debuggable = null;
    private static String cpuAbi = null;

    /**
     * Returns the stored device id; when none is stored yet, the preference store is edited to initialize it.
     * @param context Context to be used to access the preferences
     * @return The stored device id.
     */
    public static String fetchDeviceId(Context context, final ActionQueue apptimizeContext) {
        // The application context is used for every store access, rather than whatever context the
        // caller passed.
        context = context.getApplicationContext();
        // The reference lets DeviceIdInitializer hand back the value it read or created during the
        // edit.
        final AtomicReference<String> deviceId = new AtomicReference<String>(null);
        // Fast path: a plain read, with no edit, when an id is already stored.
        deviceId.set(PreferenceStore.getInstance().getString(context, strings[52], null));
        if(deviceId.get() == null){
            // Only when the read finds nothing does an edit run; the initializer reads again
            // inside it, so the returned id may come from another writer rather than from a new
            // UUID.
            PreferenceStore.getInstance().edit(context, new DeviceIdInitializer(deviceId));
        }
        return deviceId.get();
    }

    /**
     * Both flags come from one checkVersion pass, and whichever flag is read first triggers it.
     */
    public static boolean isFirstRun(Context c, ActionQueue apptimizeContext) {
        if (firstRun == null) {
            checkVersion(c, apptimizeContext);
        }
        return firstRun;
    }

    public static boolean hasVersionChanged(Context c, ActionQueue apptimizeContext) {
        if (versionChanged == null) {
            checkVersion(c, apptimizeContext);
        }
        return versionChanged;
    }

    private static void checkVersion(Context c, ActionQueue apptimizeContext) {
        // Both flags are set to false before the lookup, so a failed package lookup reports
        // neither a first run nor a version change, and the cached false answers stay for the rest
        // of the process.
        firstRun = false;
        versionChanged = false;

        PackageInfo packageInfo;
        try {
            packageInfo = getPackageInfo(c, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.error(logTag, strings[11], e);
            return;
        }

        // The version combines name and code, for example "1.2 12", so a new code with the same
        // name still counts as a change.
        String version = packageInfo.versionName + " " + packageInfo.versionCode;
        String savedVersion = PreferenceStore.getInstance().getString(c, strings[10], null);

        // Example: a saved "1.1 11" against a current "1.2 12" gives firstRun false and
        // versionChanged true; no saved value gives both true.
        firstRun = savedVersion == null;
        if(savedVersion == null || !version.equals(savedVersion)){
            versionChanged = true;
            PreferenceStore.getInstance().putString(c, strings[9], version);
        }
    }

    /**
     * Returns the customer user id read from the preferences.
     * @param c Context to be used to access the preferences
     * @return The stored customer user id. Null if none was set.
     */
    public static String getStoredCustomerUserId(Context c) {
        return PreferenceStore.getInstance().getString(c, strings[48], null);
    }

    /**
     * Saves the customer user id through the preference store.
     * @param context Context to be used to access the preferences
     * @param userId The customer user id to store (null removes it).
     */
    public static void saveCustomerUserId(Context context, final String userId) {
        // The write is delegated to a CustomerIdWriter, which runs inside PreferenceStore.edit
        // just as the device id initializer does.
        PreferenceStore.getInstance().edit(context, new CustomerIdWriter(userId));
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it is never taken for the main
        // thread.
        return (Looper.getMainLooper() == Looper.myLooper());
    }

    public static boolean isAppInFocus(Context context) {
        final Activity activity = findActivity(context);
        // Focus can only be reported when an activity can be resolved from the context.
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Tries, in order: the context itself, then the base context of a single wrapper (deeper
     * wrapping is not unwrapped), then a reflective lookup, which runs only while HookManager
     * reports its provider active.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity)context;
        } else if (context instanceof ContextWrapper && ((ContextWrapper)context).getBaseContext() instanceof Activity) {
            return (Activity)((ContextWrapper)context).getBaseContext();
        } else if (HookManager.isProviderActive()) {
            // the context is neither an activity nor wraps one, so the activity records are read reflectively
            try {
                // Loads a class by name, invokes a static no-argument method on it (hence the null
                // receiver) to get an instance, and reads a private map field of that instance.
                final Class<?> threadClass = Class.forName(strings[14]);

                final Method instanceMethod = threadClass.getMethod(strings[15]);
                final Object threadInstance = instanceMethod.invoke(null);

                final Field recordsField = threadClass.getDeclaredField(strings[25]);
                recordsField.setAccessible(true);

                final Map records = (Map)recordsField.get(threadInstance);
                if (records == null) {
                    return null;
                }

                // return the activity of the first record whose boolean field is not set
                for (final Object activityRecord : records.values()) {
                    final Class<?> activityRecordClass = activityRecord.getClass();
                    final Field stateField = activityRecordClass.getDeclaredField(strings[24]);
                    stateField.setAccessible(true);
                    // The record returned is the first in the map's iteration order whose boolean
                    // field is false; if none qualifies, control falls through to return null.
                    if (!stateField.getBoolean(activityRecord)) {
                        final Field activityField = activityRecordClass.getDeclaredField(strings[23]);
                        activityField.setAccessible(true);
                        return(Activity)activityField.get(activityRecord);
                    }
                }
            } catch (ClassNotFoundException e) {
                // Each failure kind is logged locally with its own message, and the method then
                // returns null.
                SdkLog.errorLocal(logTag, strings[19], e);
            } catch (IllegalAccessException e) {
                SdkLog.errorLocal(logTag, strings[13], e);
            } catch (InvocationTargetException e) {
                SdkLog.errorLocal(logTag, strings[21], e);
            } catch (NoSuchFieldException e) {
                SdkLog.errorLocal(logTag, strings[22], e);
            } catch (NoSuchMethodException e) {
                SdkLog.errorLocal(logTag, strings[18], e);
            } catch (ClassCastException e) {
                SdkLog.errorLocal(logTag, strings[20], e);
            } catch (NullPointerException e) {
                SdkLog.errorLocal(logTag, strings[17], e);
            } catch (Exception e) {
                SdkLog.errorLocal(logTag, strings[16], e);
            } finally {
                // Runs after every reflective attempt, whether it returned an activity, returned
                // early on a null map, or failed.
                HookManager.shutdownProvider();
            }
        }
        return null;
    }

    /**
     * Synchronized, so concurrent first calls compute the answer once; the result, false included,
     * is cached for the process.
     */
    public static synchronized boolean isDebuggable(Context c, ActionQueue apptimizeContext) {
        if (DeviceUtils.debuggable == null) {
            debuggable = isDebugSigned(c, apptimizeContext);
        }
        return debuggable;
    }

    private static boolean isDebugSigned(Context context, ActionQueue apptimizeContext) {
        // The manifest debuggable flag alone is enough, and no signatures are read in that case.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        PackageInfo packageInfo = null;
        try {
            // If the package or its signatures cannot be read, the app is reported as not
            // debug-signed, and that false is cached by isDebuggable.
            packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.warningForced(logTag, strings[44], e);
            return false;
        }
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance(strings[43]);
        } catch (CertificateException e) {
            SdkLog.warningForced(logTag, strings[42], e);
            return false;
        }
        // Every signature is checked, and the first certificate whose subject holds all the tokens
        // returns true.
        for (Signature signature : packageInfo.signatures ) {
            X509Certificate cert = null;
            try {
                cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // The subject's X.500 name is split and the pieces gathered into a set, so the
                // test below ignores order and repeats.
                Set<String> actualSubjectTokens = new HashSet<>(Arrays.asList(cert.getSubjectX500Principal().getName().split("")));
                if (actualSubjectTokens.containsAll(debugSignatureTokens)) {
                    return true;
                } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && apptimizeContext != null) {
                    // report the certificate when the package is flagged debuggable
                    apptimizeContext.getConnection().logEvent(EventType.CERTIFICATE, new CertificateDetails(cert));
                }
            } catch (CertificateException e) {
                // A signature that fails to parse is logged and skipped, and the loop goes on to
                // the next.
                SdkLog.warning(logTag, strings[45], e);
            }
        }
        return false;
    }

    public static String getDeviceName(ApptimizeOptions options, String deviceId){
        if(options.getDeviceName() != null){
            return options.getDeviceName();
        }
        else{
            // Without an explicit name, the result is the model, a space and the first six
            // characters of deviceId, so deviceId must hold at least six characters or substring
            // throws.
            return Build.MODEL + " " + deviceId.substring(0,6);
        }
    }

    /**
     * Returns a JSONObject representing the device's information.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean flag) throws JSONException {
        // Five fixed entries: constant values, the OS release, the caller's flag as a boolean, and
        // the app version name, which falls back to a default string when the lookup fails.
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(strings[4], strings[3]);
        deviceInfo.put(strings[5], strings[7]);
        deviceInfo.put(strings[6], Build.VERSION.RELEASE);
        deviceInfo.put(strings[2], flag);
        deviceInfo.put(strings[8], getAppVersionName(context));
        return deviceInfo;
    }

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        // Below API 21 only the single deprecated ABI field exists; from 21 on, the first entry of
        // SUPPORTED_ABIS is the preferred one.
        if (Build.VERSION.SDK_INT < 21) {
            //noinspection deprecation
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isPrimaryAbiFamily() {
        final String mainAbi = getCpuAbi();

        // The secondary family takes precedence: an ABI matching both checks is reported only as
        // secondary.
        return mainAbi.startsWith(strings[31]) && !mainAbi.equals(strings[32]) && !isSecondaryAbiFamily();
    }

    public static boolean isSecondaryAbiFamily() {
        final String mainAbi = getCpuAbi();
        return (mainAbi.equals(strings[30]) || mainAbi.startsWith(strings[29]));
    }

    public static boolean abiHasKnownSuffix() {
        final String abi = getCpuAbi();
        return abi.endsWith(strings[28]);
    }

    public static boolean matchesExactAbi() {
        return getCpuAbi().equals(strings[1]);
    }

    private static ClipData readClipData(final Context context) {
        // Off the main thread, the read is handed to a ClipboardReaderThread and the caller blocks
        // in join until that thread has filled the reference.
        if (DeviceUtils.isMainThread()) {
            try {
                //noinspection ResourceType
                final ClipboardManager clipboardManager =
                        (ClipboardManager)context.getSystemService(strings[33]);
                if(clipboardManager == null) {
                    SdkLog.warningForced(logTag, strings[35]);
                    return null;
                }
                return clipboardManager.getPrimaryClip();
            }
            catch (final SecurityException se) {
                SdkLog.warningForced(logTag, strings[34]);
                return null;
            }
            catch (final NullPointerException npe) {
                // treated as no clip being available
                return null;
            }
        }
        final AtomicReference<ClipData> clipData = new AtomicReference(null);
        final Thread clipboardReader = new ClipboardReaderThread(context, clipData);
        clipboardReader.start();
        try {
            clipboardReader.join();
        } catch (InterruptedException e) {
            SdkLog.infoForced(logTag, strings[36]);
            // The interrupt flag is set again so the caller can still see the interruption, and no
            // clip is returned.
            Thread.currentThread().interrupt();
            return null;
        }
        return clipData.get();
    }

    public static String getClipboardText(final Context context) {
        final ClipData clipData = readClipData(context);
        // Null when no clip can be read or the clip is empty; only the first item is looked at,
        // and an item without text also gives null.
        if (clipData == null || clipData.getItemCount() == 0) {
            SdkLog.verboseForced(logTag, strings[12]);
            return null;
        }

        final CharSequence clipDataText = clipData.getItemAt(0).getText();
        if (clipDataText == null) {
            return null;
        } else {
            return clipDataText.toString();
        }
    }

    /**
     * @return true if the provided Context is running within the target application's main process, as
     * opposed to an external process that's started by e.g. a service or broadcast receiver.
     */
    public static boolean isMainProcess(Context context) {
        try {
            // the default process name declared for the app in the manifest
            String appDefaultProcessName = getPackageInfo(context, 0).applicationInfo.processName;
            // the process running the current context
            String currentProcessName = getCurrentProcessName(context);
            // getCurrentProcessName returns an empty string when the process is unknown, which
            // never equals the manifest name, so that case reports false, as lookup failures do.
            return appDefaultProcessName.equals(currentProcessName);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.errorForced(logTag, strings[41]);
        }
        return false;
    }

    public static boolean hasActivityInOtherProcess(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_ACTIVITIES);
            // A null activities array throws inside the loop and lands in the catch, so failures
            // and unknown answers both return true.
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.errorForced(logTag, strings[0]);
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context) {
        // Matches the running processes by this process's pid; an empty string means the list was
        // unavailable or held no match.
        final ActivityManager am = ( ActivityManager )context.getSystemService(strings[49]);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos == null) {
            SdkLog.warningForced(logTag, strings[51]);
            return "";
        }

        for (final ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.pid == android.os.Process.myPid()) {
                // located the requested process
                return procInfo.processName;
            }
        }

        SdkLog.warningForced(logTag, strings[50]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceClassFullName) {
        try {
            PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SERVICES);
            // Services are matched by exact fully qualified class name; an empty string means not
            // declared or not readable.
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceClassFullName)) {
                        return serviceInfo.processName;
                    }
                }
            }
            SdkLog.warningForced(logTag, strings[39]+serviceClassFullName+strings[38]);
            return "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.errorForced(logTag, strings[37]);
            return "";
        }
    }

    public static String getAppVersionName(Context c) {
        try {
            return getPackageInfo(c, 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            SdkLog.error(logTag, strings[47], e);
            // A fixed fallback string is returned instead of null when the version name cannot be
            // read.
            return strings[46];
        }
    }

    public static String getDeviceModelName(){
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is capitalized, so an empty manufacturer string would throw at
        // charAt(0).
        if(Character.isLowerCase(manufacturer.charAt(0))){
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(final Activity activity){
        // A null activity gives false; the annotation is looked up on the activity's runtime
        // class.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(SdkTask block) {
        // With a main handler the task runs later on the main thread; otherwise it goes to
        // Config.executor and runs on one of that executor's threads instead.
        final TaskRunnable executableRunnable = new TaskRunnable(block);
        if (mainHandler != null) {
            mainHandler.post(executableRunnable);
        } else {
            Config.executor.submit(executableRunnable);
        }
    }

    public static File getExternalDataFile() {
        //StrictMode complains when we do File IO on the main UI thread, so we'll disable here
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(Environment.getExternalStorageDirectory(), strings[40]);
        } finally {
            // The caller's policy is restored in finally, so it returns even when the file lookup
            // throws.
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    public static void tagThreadForStats() {
        int threadId = (int)Thread.currentThread().getId();
        // moves ids lying in the range [-256, -1] out of it before using them as tag
        do{
            // Example: a thread id of -200 becomes -100, then 0, and 0 is used as the tag. The
            // long id is cast to int first, so large ids wrap before this check.
            if(threadId < -256 || threadId > -1){
                TrafficStats.setThreadStatsTag(threadId);
                return;
            }
            threadId += 100;
        }while(true);
    }

    public static String joinStrings(Collection<String> list, String delimiter){
        // Example: a, b, c joined with "," gives "a,b,c"; an empty collection gives an empty
        // string, and no delimiter is ever added at the end.
        StringBuilder result = new StringBuilder();
        Iterator<String> iter = list.iterator();
        while(iter.hasNext()){
            result.append(iter.next());
            if(iter.hasNext()){
                result.append(delimiter);
            }
        }
        return result.toString();
    }

    public static Date toDate(final Long date) {
        return new SafeDate(date);
    }

    /**
     * Every package lookup in this class goes through here. With the countdown at 3, the first two
     * calls lower it to 2 and 1 and succeed, and the third lowers it to 0 and throws; after that
     * it stays 0 and lookups proceed. Callers catch the RuntimeException together with
     * NameNotFoundException.
     */
    public static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        // countdown that simulates a failure once it reaches zero
        if (SdkFlags.packageInfoFailureCountdown > 0 && --SdkFlags.packageInfoFailureCountdown == 0) {
            SdkLog.debugLocal(logTag, strings[27]);
            throw new RuntimeException(strings[26]);
        }

        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }
}
