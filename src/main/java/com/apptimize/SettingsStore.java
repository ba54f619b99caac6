/*
 * Keeps a list of settings, each paired with a converter, and moves their values to and from the
 * storage provider's key-value database. load reads every registered key in one read transaction,
 * then converts each string and hands the result to its setting. save copies the current values
 * while holding the owner's lock, then writes them in one write transaction, where a null value
 * removes its key, and notifies the owner afterwards. scheduleSave and requestSave run the same
 * save later through a SaveTask built once in the constructor. After close, load and save do
 * nothing.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    private final ConfigSource storageProvider;
    private final SyncManager owner;

    private ActionQueue config;
    /**
     * Created once in the constructor around a SaveTask for this store; scheduleSave only
     * reschedules this one task and never builds a new one.
     */
    private final DelayedScheduler subscription;

    /**
     * Kept in registration order, and both load and save walk it. An entry registered after load
     * has run is only read on a later load call.
     */
    private List<SettingEntry<?>> entries = new ArrayList<SettingEntry<?>>();

    /**
     * Only load and save check this flag; remove and scheduleSave still run after close.
     */
    private boolean closed = false;

    private static final String[] keys;

    static {
        keys = new String[]{
                decode(""),
                decode(""),
                decode(""),
        };
    }

    /**
     * XOR-decodes an encoded string literal with a repeating five-value mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so index 7 uses mask 79 because 7 % 5 is 2.
            switch (i % 5) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * No duplicate check: two entries with the same key both receive the same stored value on
     * load, and on save the later entry's value overwrites the earlier one in the map.
     */
    public <T> void register(Converter<T> converter, StoredValue<T> setting) {
        SettingEntry<T> entry = new SettingEntry<>();
        entry.converter = converter;
        entry.setting = setting;
        entries.add(entry);
    }

    public SettingsStore(SyncManager owner, ConfigSource storageProvider, ActionQueue config) {
        this.owner = owner;
        this.storageProvider = storageProvider;
        this.config = config;
        this.subscription = config.getScheduler().createTask(new SaveTask(SettingsStore.this));
    }

    private final String TAG = SettingsStore.class.getSimpleName();

    public void load() {
        if (closed) {
            return;
        }
        // All values are read first and only applied after the reader is closed, so converters and
        // setValue run outside the storage transaction.
        Map<String, String> valuesByKey = new HashMap<>();

        // The previous thread policy is returned here and restored in the finally block, even when
        // the read throws.
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StoreReader reader = storageProvider.getDatabase().beginRead();
            try {
                for (SettingEntry<?> entry : entries) {
                    String value = reader.get(entry.setting.getKey());

                    valuesByKey.put(entry.setting.getKey(), value);
                }
                // If a get throws, finish is skipped, but close still runs.
                reader.finish();
            } finally {
                reader.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }

        for (SettingEntry<?> entry : entries) {
            applyValue(valuesByKey.get(entry.setting.getKey()), entry);
        }
    }

    private <T> void applyValue(String value, SettingEntry<T> entry) {
        try {
            // A missing (null) value is passed on as null without calling the converter.
            entry.setting.setValue(value == null ? null : entry.converter.convert(value));
        } catch (JSONException e) {
            SdkLog.warning(TAG, keys[1]
                    + entry.setting.getKey(), e);
        } catch (NumberFormatException e) {
            SdkLog.warning(TAG, keys[2]
                    + entry.setting.getKey(), e);
        }
    }

    final void save() {
        // Nothing is written while closed or while the config's sender is disabled.
        if (closed || !config.getSender().isEnabled()) {
            return;
        }
        Map<String, String> valuesByKey = new HashMap<>();
        // Values are copied under the owner's lock, but the disk write below runs after the lock
        // is released.
        synchronized (owner) {
            for (SettingEntry<?> entry : entries) {
                // An unset setting and a null value are both mapped to null, which removes the key
                // from storage.
                if (entry.setting.isUnset()) {
                    valuesByKey.put(entry.setting.getKey(), null);
                } else {
                    try {
                        Object value = entry.setting.getValue();
                        if (value == null) {
                            valuesByKey.put(entry.setting.getKey(), null);
                        } else {
                            valuesByKey.put(entry.setting.getKey(), value.toString());
                        }
                    } catch (JSONException e) {
                        SdkLog.warning(TAG, keys[0]
                                + entry.setting.getKey(), e);
                        config.getConnection().report(EventType.SETTINGS_SAVE_FAILED, new SaveFailureReport(SettingsStore.this, entry, e));
                    }
                }
            }
        }

        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StoreWriter transaction = storageProvider.getDatabase().beginWrite();
            try {
                // HashMap order is unspecified, but every put and remove goes into the same
                // transaction.
                for (Map.Entry<String, String> entry : valuesByKey.entrySet()) {
                    if (entry.getValue() != null) {
                        transaction.put(entry.getKey(), entry.getValue());
                    } else {
                        transaction.remove(entry.getKey());
                    }
                }
                transaction.commit();
                // onSaved runs only after commit returns; if commit throws, the owner is not
                // notified.
                owner.onSaved();
            } finally {
                transaction.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    /**
     * Removes a single key in its own write transaction. The closed flag is not checked.
     */
    public void remove(String key) {
        if (!config.getSender().isEnabled()) {
            return;
        }

        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StoreWriter transaction = storageProvider.getDatabase().beginWrite();
            try {
                transaction.remove(key);
                transaction.commit();
            } finally {
                transaction.close();
            }
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    public void scheduleSave(long debounceMs) {
        if (!config.getSender().isEnabled()) {
            return;
        }
        // The delay goes to the single task created in the constructor.
        subscription.scheduleIfSooner(debounceMs);
    }

    public void requestSave() {
        // Uses a fixed 2000 ms delay.
        scheduleSave(2000L);
    }

    public void close() {
        this.closed = true;
    }

    static {
        // The field declarations below have no initializers, so these assignments from this second
        // static block stay in place.
        jsonConverter = new JsonObjectConverter();
        jsonArrayConverter = new JsonArrayConverter();
        longConverter = new LongConverter();
    }

    public static Converter<JSONObject> jsonConverter;
    public static Converter<JSONArray> jsonArrayConverter;
    public static Converter<Long> longConverter;

}
