/*
 * Holds an immutable snapshot made of experiments keyed by id, an ordered experiment list and a
 * version number, and converts it to and from JSON. fromJson parses the map, then the list, then
 * the version, applies the optional override object to the map only, and builds the snapshot. The
 * constructors copy both collections into unmodifiable wrappers. toJson writes the map with
 * decimal-string keys, then the list, then the version.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of the experiments and their version, convertible to and from JSON.
 */
public class SnapshotData {

    /**
     * fromJson and its helpers use indexes 0 to 8, and toJson uses 9 to 11.
     */
    private static final String[] keys;

    static {
        keys = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    private final List<ItemEntry> experiments;
    private final Map<Long, ItemEntry> experimentsById;  // kept unmodifiable
    private final long version;

    private static final String TAG = SnapshotData.class.getSimpleName();

    SnapshotData() {
        // The default snapshot is empty and has version 1.
        experimentsById = Collections.unmodifiableMap(new HashMap<Long, ItemEntry>());
        experiments = Collections.unmodifiableList(new ArrayList<ItemEntry>());
        version = 1L;
    }

    SnapshotData(Map<Long, ItemEntry> experimentsById, List<ItemEntry> experiments, long version) {
        if (experimentsById == null || experiments == null) {
            throw new NullPointerException();
        }
        // Copying the collections means later changes to the caller's map or list do not show up
        // in this snapshot.
        this.experimentsById = Collections.unmodifiableMap(new HashMap<Long, ItemEntry>(experimentsById));
        this.experiments = Collections.unmodifiableList(new ArrayList<ItemEntry>(experiments));
        this.version = version;
    }

    /**
     * XOR-decodes an encoded string literal with a repeating five-value mask.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Same scheme as in SettingsStore, with different masks; index 6 uses mask 80.
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Construct a snapshot from a json object
     * 
     * @param jsonObject the root object
     * @param config the configuration used to parse the experiments
     * @return the snapshot
     */
    public static SnapshotData fromJson(JSONObject jsonObject, ActionQueue config) throws JSONException {
        // Overrides are applied after the list has been parsed, so they change only the map and
        // never the list.
        Map<Long, ItemEntry> experimentsById = parseExperimentMap(jsonObject, config);
        List<ItemEntry> experiments = parseExperimentList(jsonObject, config);
        long version = jsonObject.getLong(keys[8]);

        applyOverrides(jsonObject, experimentsById);

        return new SnapshotData(experimentsById, experiments, version);
    }

    private static Map<Long, ItemEntry> parseExperimentMap(JSONObject jsonObject, ActionQueue config) throws JSONException {
        Map<Long, ItemEntry> experimentsById = new HashMap<>();
        // If this section is absent, the map stays empty.
        if (jsonObject.has(keys[0])) {
            JSONObject experimentJsonsByExperimentId = jsonObject.getJSONObject(keys[3]);

            for (Iterator<String> iterator = experimentJsonsByExperimentId.keys(); iterator.hasNext(); ) {
                String experimentId = iterator.next();
                Long experimentIdLong;
                try {
                    experimentIdLong = Long.parseLong(experimentId);
                } catch (NumberFormatException e) {
                    // A key such as "abc" fails parseLong and is rethrown as a JSONException
                    // carrying the key.
                    throw new JSONException(keys[1] + experimentId);
                }

                JSONObject experimentJson = experimentJsonsByExperimentId.getJSONObject(experimentId);
                ItemEntry experiment = ItemEntry.fromJson(experimentJson, config);
                // A key must match its entry's own id: key "42" with record id 43 throws.
                if (!experimentIdLong.equals(experiment.record.getId())) {
                    throw new JSONException(keys[2]);
                }
                experimentsById.put(Long.parseLong(experimentId), experiment);
            }
        }
        return experimentsById;
    }

    private static List<ItemEntry> parseExperimentList(JSONObject jsonObject, ActionQueue config) throws JSONException {
        List<ItemEntry> list = new ArrayList<ItemEntry>();
        // The array is required; getJSONArray throws when it is missing.
        JSONArray jsonArray = jsonObject.getJSONArray(keys[6]);

        for (int i = 0; i < jsonArray.length(); i++) {
            ItemEntry entry;
            try {
                // If an element fails to parse as an ItemEntry, it is logged and parsed again as
                // an ItemSpec. An exception from that second parse propagates.
                entry = ItemEntry.fromJson(jsonArray.getJSONObject(i), config);
            } catch (JSONException e) {
                entry = null;
                SdkLog.debug(TAG, keys[7]);
            }
            if (entry == null) {
                entry = ConfigItemFactory.createItem(ItemSpec.fromJson(jsonArray.getJSONObject(i)));
            }

            // An element is skipped when both ways of building it give null.
            if (entry != null) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Applies each entry of the optional override object to the experiments map.
     * Each entry's key must match the id of the parsed entry.
     */
    private static void applyOverrides(JSONObject jsonObject, Map<Long, ItemEntry> experiments) throws JSONException {
        // When the object is absent or not a JSONObject, the map is left as it is.
        JSONObject overridesJson = jsonObject.optJSONObject(keys[4]);
        if (overridesJson == null) {
            return;
        }

        Iterator<String> itemIt = overridesJson.keys();
        while (itemIt.hasNext()) {
            String featureId = itemIt.next();

            ItemSpec spec = ItemSpec.fromJson(overridesJson.getJSONObject(featureId));
            // Each override's key must equal the id inside its spec.
            if (!featureId.equals(spec.id)) {
                throw new JSONException(keys[5]);
            }
            // The map is still the mutable HashMap at this point; whatever it holds after this
            // call is what the constructor copies.
            ConfigItemFactory.collectById(spec, experiments);
        }
    }

    /**
     * Write this snapshot into a JSON object
     * 
     * @return the JSON version
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(keys[9], experimentsToJson());
        jsonObject.put(keys[10], experimentsListToJson());
        jsonObject.put(keys[11], version);

        return jsonObject;
    }

    private synchronized JSONObject experimentsToJson() throws JSONException {
        JSONObject experimentsJson = new JSONObject();

        for (Map.Entry<Long, ItemEntry> entry : experimentsById.entrySet()) {
            // Ids are written as decimal strings, for example 42 becomes "42", which is what
            // parseExperimentMap turns back into a Long.
            experimentsJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }

        return experimentsJson;
    }

    private synchronized JSONArray experimentsListToJson() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (ItemEntry experiment : experiments) {
            jsonArray.put(experiment.toJson());
        }
        return jsonArray;
    }

    /**
     * @return the experiments keyed by id
     */
    public Map<Long, ItemEntry> getExperimentsById() {
        // Returns the unmodifiable copy, so callers cannot change the snapshot through it.
        return experimentsById;
    }

    public List<ItemEntry> getExperiments() {
        return experiments;
    }

    /**
     * @return the version of this snapshot
     */
    public long getVersion() {
        return version;
    }
}
