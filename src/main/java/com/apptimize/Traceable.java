/*
 * Parses the experiments JSON into read-only lookups: variants by id and by experiment, override
 * groups with their filters, override values and tracked events. fromJson walks the payload once,
 * requiring key members and rejecting duplicate variant ids and unknown field types. It then hands
 * the lists to the private constructor, which indexes and freezes them. The source JSON is kept,
 * so visual changes are reread from it by variant id when asked for. As a ConditionNode this
 * object is the root of a tree whose children are the groups followed by the variants, and
 * addFilter walks that tree depth first.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The experiments metadata served by the server, as parsed here (every member is optional
 * unless marked required; dates are epoch milliseconds):
 *
 * {
 *   "sequence": 3,                                  // sequence number of the metadata (default 0)
 *   "resultsUrls": ["http://host/results"],         // where results are uploaded (none: no upload)
 *   "experiments": [                                // the A/B tests
 *     { "id": 1, "name": "checkout", "key": "checkout-key",      // id and name required
 *       "cycle": 1, "startDate": 1700000000000, "lastUpdated": 1700000000000,
 *       "filters": [ <Feature JSON>, ... ],          // targeting: all must hold for enrolment
 *       "variants": [
 *         { "id": 11, "name": "control", "weight": 1,            // id and name required; ids unique
 *           "fields": [ <field>, ... ],
 *           "changes": [ <change>, ... ] } ] } ],       // visual changes to the app's views
 *   "overrides": [                                  // instant updates and winners
 *     { "id": 5, "name": "new-color", "key": "iu-key", "kind": "instantUpdate" | "winner",
 *       "winnerVariantId": 11, "startDate": ..., "endDate": ...,
 *       "filters": [ <Feature JSON>, ... ], "fields": [ <field>, ... ] } ],
 *   "values": [ { "key": "flagKey", "source": { "id": 7, "type": "boolean", "value": true } } ],
 *   "trackedEvents": [ { "id": 9, "filters": [ <Feature JSON>, ... ] } ]
 * }
 *
 * <field>: { "key": "color", "type": "string" | "int" | "double" | "boolean" | "code" | "list",
 *            "value": ..., "variant": "name" }
 *   "boolean" is a feature flag (value true/false); "code" is a code block (value names the test
 *   method to run); "list" takes an array of objects, one entry each; "variant" (optional) binds
 *   the field to the app's variable declared for that variant.
 *
 * <change>: { "path": [ { "activity": "com.example.MainActivity" },      // the activity class, then
 *                       { "class": "android.widget.TextView", "index": 0 }, ... ],  // one level per view
 *             "properties": { "name": value, ... }, "kind": "...", "targetId": 11 }  // see JsonRecordHolder
 *   the changes of the variants the user is enrolled in are applied to the views of started activities.
 */

/** Parsed experiments metadata: tests and their variants, overrides, override values, tracked events. */
public class Traceable extends Event implements ConditionNode {
    /**
     * Kept unchanged: toJson returns it and getChanges rereads its "experiments" array.
     */
    private final JSONObject source;
    private final Map<Long, AbVariant> variantsById;
    /**
     * Each experiment id maps to its variants in metadata order; an experiment with no variants
     * gets no entry.
     */
    private final Map<Long, List<AbVariant>> variantsByExperiment;
    private final List<GroupNode> groups;
    /**
     * Keyed by the GroupNode objects created in fromJson, so lookups depend on GroupNode's own
     * equality.
     */
    private final Map<GroupNode, List<Feature>> groupFilters;
    private final RuleList values;
    private final List<TrackedEvent> trackedEvents;

    private Traceable(JSONObject source, List<String> keys, int sequence, List<AbVariant> variants,
                      List<GroupNode> groups, Map<GroupNode, List<Feature>> groupFilters, RuleList values,
                      List<TrackedEvent> trackedEvents) {
        super(keys, sequence);
        this.source = source;
        // LinkedHashMap keeps variants in the order they appear in the metadata, which is the
        // order getVariants and getChildren expose.
        Map<Long, AbVariant> byId = new LinkedHashMap<Long, AbVariant>();
        Map<Long, List<AbVariant>> byExperiment = new LinkedHashMap<Long, List<AbVariant>>();
        // fromJson has already rejected duplicate ids, so put never replaces a variant here.
        for (AbVariant variant : variants) {
            byId.put(variant.getId(), variant);
            List<AbVariant> siblings = byExperiment.get(variant.getExperimentId());
            if (siblings == null) {
                siblings = new ArrayList<AbVariant>();
                byExperiment.put(variant.getExperimentId(), siblings);
            }
            siblings.add(variant);
        }
        this.variantsById = Collections.unmodifiableMap(byId);
        this.variantsByExperiment = Collections.unmodifiableMap(byExperiment);
        // Defensive copies wrapped as unmodifiable, so later changes to the argument lists do not
        // show through; values is stored as given.
        this.groups = Collections.unmodifiableList(new ArrayList<GroupNode>(groups));
        this.groupFilters = Collections.unmodifiableMap(new HashMap<GroupNode, List<Feature>>(groupFilters));
        this.values = values;
        this.trackedEvents = Collections.unmodifiableList(new ArrayList<TrackedEvent>(trackedEvents));
    }

    /**
     * A missing required member (experiment or variant id and name, field key and type, override
     * id) throws JSONException, and bad content throws UpdateException. Either one aborts the
     * whole parse, so partial metadata is never returned.
     */
    public static Traceable fromJson(JSONObject json, ActionQueue context) throws JSONException, UpdateException {
        if (json == null) {
            throw new UpdateException("no metadata");
        }
        List<String> keys = new ArrayList<String>();
        // Every loop condition tests its array for null, so an absent array such as resultsUrls
        // simply yields no items.
        JSONArray urls = json.optJSONArray("resultsUrls");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            keys.add(urls.getString(i));
        }

        List<AbVariant> variants = new ArrayList<AbVariant>();
        JSONArray experiments = json.optJSONArray("experiments");
        for (int i = 0; experiments != null && i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            long experimentId = experiment.getLong("id");
            String experimentName = experiment.getString("name");
            // The key falls back to the experiment name and the cycle to -1; for example,
            // {"id":1,"name":"checkout"} gives key "checkout", cycle -1 and no start date.
            String experimentKey = experiment.optString("key", experimentName);
            int cycle = experiment.optInt("cycle", -1);
            Long lastUpdated = experiment.has("lastUpdated") ? experiment.getLong("lastUpdated") : null;
            Date startDate = optDate(experiment, "startDate");
            // One filter list is parsed per experiment, and that same list object is passed to
            // each of its variants.
            List<Feature> filters = parseFilters(experiment.optJSONArray("filters"), context);
            JSONArray variantsJson = experiment.optJSONArray("variants");
            for (int j = 0; variantsJson != null && j < variantsJson.length(); j++) {
                JSONObject variant = variantsJson.getJSONObject(j);
                long id = variant.getLong("id");
                // Each id is checked against every variant parsed so far, across all experiments,
                // so ids must be unique in the whole payload; the scan is linear for each new
                // variant.
                if (containsVariant(variants, id)) {
                    throw new UpdateException("duplicate variant id " + id);
                }
                // A missing weight counts as 1 and negative weights are clamped to 0; for example,
                // a weight of -3 becomes 0.
                variants.add(new AbVariant(id, experimentId, experimentName, experimentKey, variant.getString("name"),
                        cycle, lastUpdated, startDate, Math.max(0, variant.optInt("weight", 1)), filters,
                        parseFields(variant.optJSONArray("fields"))));
            }
        }

        List<GroupNode> groups = new ArrayList<GroupNode>();
        Map<GroupNode, List<Feature>> groupFilters = new HashMap<GroupNode, List<Feature>>();
        JSONArray overrides = json.optJSONArray("overrides");
        for (int i = 0; overrides != null && i < overrides.length(); i++) {
            JSONObject override = overrides.getJSONObject(i);
            // Any kind other than "winner", including a missing kind, makes an instant update.
            boolean winner = "winner".equals(override.optString("kind"));
            Long winnerVariantId = override.has("winnerVariantId") ? override.getLong("winnerVariantId") : null;
            // winnerVariantId is passed only for winners; an instant update gets null even when
            // the member is present.
            GroupNode group = new GroupNode(ItemLists.EMPTY, ConfigSettings.DEFAULT, override.getLong("id"),
                    optDate(override, "startDate"), override.optString("key", null), optDate(override, "endDate"),
                    override.optString("name", null), parseFields(override.optJSONArray("fields")),
                    winner ? winnerVariantId : null,
                    winner ? GroupNode.TYPE_TEST : GroupNode.TYPE_INSTANT_UPDATE, 1);
            groups.add(group);
            // Filters are stored beside the group rather than inside it; getFilters reads them
            // back.
            groupFilters.put(group, parseFilters(override.optJSONArray("filters"), context));
        }

        // Reading the values array, absent or not, is left entirely to RuleList.fromJson.
        RuleList values = RuleList.fromJson(json.optJSONArray("values"));

        List<TrackedEvent> trackedEvents = new ArrayList<TrackedEvent>();
        JSONArray tracked = json.optJSONArray("trackedEvents");
        for (int i = 0; tracked != null && i < tracked.length(); i++) {
            JSONObject event = tracked.getJSONObject(i);
            // A tracked event without "id" keeps a null id.
            trackedEvents.add(new TrackedEvent(event.has("id") ? event.getLong("id") : null,
                    parseFilters(event.optJSONArray("filters"), context)));
        }

        // The sequence number defaults to 0 when absent.
        return new Traceable(json, keys, json.optInt("sequence", 0), variants, groups, groupFilters, values,
                trackedEvents);
    }

    private static boolean containsVariant(List<AbVariant> variants, long id) {
        for (AbVariant variant : variants) {
            if (variant.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static Date optDate(JSONObject json, String key) throws JSONException {
        // Both a missing member and an explicit JSON null give null; any other value is read as
        // epoch milliseconds.
        return json.has(key) && !json.isNull(key) ? new Date(json.getLong(key)) : null;
    }

    /**
     * An absent array gives an empty list rather than null, so callers need no null check.
     */
    private static List<Feature> parseFilters(JSONArray array, ActionQueue context) throws JSONException {
        List<Feature> filters = new ArrayList<Feature>();
        for (int i = 0; array != null && i < array.length(); i++) {
            filters.add(Feature.fromJson(array.getJSONObject(i), context));
        }
        return filters;
    }

    private static List<Field> parseFields(JSONArray array) throws JSONException, UpdateException {
        List<Field> fields = new ArrayList<Field>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject field = array.getJSONObject(i);
            // key and type are required for every field, list fields included.
            String key = field.getString("key");
            String type = field.getString("type");
            // Each object in a list field's value becomes its own ListItemField wrapped in a
            // JsonEntry. The list adds no field of its own, and a non-object entry throws
            // JSONException.
            if ("list".equals(type)) {
                JSONArray entries = field.getJSONArray("value");
                for (int j = 0; j < entries.length(); j++) {
                    fields.add(new ListItemField(new JsonEntry(entries.getJSONObject(j)), ItemLists.EMPTY,
                            ConfigSettings.DEFAULT));
                }
                continue;
            }
            Object value;
            // A code field's value is read as a string, just like a string field's.
            if (StringField.TYPE.equals(type) || "code".equals(type)) {
                value = field.getString("value");
            } else if (IntegerField.TYPE.equals(type)) {
                value = field.getInt("value");
            } else if (DoubleField.TYPE.equals(type)) {
                value = field.getDouble("value");
            } else if (BooleanField.TYPE.equals(type)) {
                value = field.getBoolean("value");
            } else {
                // An unrecognised type aborts the whole metadata parse.
                throw new UpdateException("unknown field type " + type);
            }
            // With a variant binding the value goes into a VariantValueField, and a code field is
            // recorded under the boolean type.
            if (field.has("variant")) {
                String fieldType = "code".equals(type) ? BooleanField.TYPE : type;
                fields.add(new VariantValueField(key, fieldType, value, field.getString("variant"), ItemLists.EMPTY,
                        ConfigSettings.DEFAULT));
            } else if (StringField.TYPE.equals(type)) {
                fields.add(new StringField(key, (String) value, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
            } else if (IntegerField.TYPE.equals(type)) {
                fields.add(new IntegerField(key, (Integer) value, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
            } else if (DoubleField.TYPE.equals(type)) {
                fields.add(new DoubleField(key, (Double) value, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
            } else {
                fields.add(new BooleanField(key, value, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
            }
        }
        return fields;
    }

    /** The JSON this metadata was parsed from, to store it. */
    public JSONObject toJson() {
        return source;
    }

    /** The variant with the given id (the id ExperimentManager calls a test id). */
    public AbVariant getVariant(long testId) {
        return variantsById.get(testId);
    }

    /**
     * Same lookup as getVariant; returns null when the id is unknown.
     */
    public AbVariant findVariant(long id) {
        return variantsById.get(id);
    }

    public Collection<AbVariant> getVariants() {
        // A read-only view of the variants in metadata order.
        return variantsById.values();
    }

    /** The variants of each test, by experiment id. */
    public Map<Long, List<AbVariant>> getVariantsByExperiment() {
        return variantsByExperiment;
    }

    /** The instant updates and winners. */
    public List<GroupNode> getGroups() {
        return groups;
    }

    /** Targeting conditions of an instant update or winner. */
    public List<Feature> getFilters(GroupNode group) {
        // A group with no stored entry yields an immutable empty list rather than null.
        List<Feature> filters = groupFilters.get(group);
        return filters == null ? Collections.<Feature>emptyList() : filters;
    }

    /** Override values by key. */
    public RuleList getValues() {
        return values;
    }

    public List<TrackedEvent> getTrackedEvents() {
        return trackedEvents;
    }

    /** The visual change records (see JsonRecordHolder) of the given variants, from their "changes". */
    public JSONArray getChanges(Collection<AbVariant> variants) {
        // Matching is by id only. Records come out in metadata order, not in the order of the
        // given variants, and a given variant missing from the metadata contributes nothing.
        List<Long> ids = new ArrayList<Long>();
        for (AbVariant variant : variants) {
            ids.add(variant.getId());
        }
        JSONArray changes = new JSONArray();
        JSONArray experiments = source.optJSONArray("experiments");
        for (int i = 0; experiments != null && i < experiments.length(); i++) {
            JSONArray variantsJson = experiments.optJSONObject(i).optJSONArray("variants");
            for (int j = 0; variantsJson != null && j < variantsJson.length(); j++) {
                JSONArray records = variantsJson.optJSONObject(j).optJSONArray("changes");
                // The id test sits in the loop condition, so a variant not asked for is passed
                // over without entering the body; for example, asking for id 11 copies only the
                // records of the variant whose id is 11.
                for (int k = 0; records != null && ids.contains(variantsJson.optJSONObject(j).optLong("id")) && k < records.length(); k++) {
                    // Records are added by reference, not cloned.
                    changes.put(records.opt(k));
                }
            }
        }
        return changes;
    }

    /** The property values that all variants' visual changes set (the interceptors fetch their images). */
    @Override
    public List<Entry> getEntries() {
        List<Entry> entries = new ArrayList<Entry>();
        // Every variant's changes are scanned, not only those of variants the user is enrolled in.
        JSONArray changes = getChanges(getVariants());
        for (int i = 0; i < changes.length(); i++) {
            JSONObject record = changes.optJSONObject(i);
            // Records that are not objects, or that have no properties object, are skipped.
            JSONObject properties = record == null ? null : record.optJSONObject(JsonRecordHolder.KEY_PROPERTIES);
            for (java.util.Iterator<String> keys = properties == null ? null : properties.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                // One entry is added per property name and value, so the same name in two records
                // yields two entries.
                entries.add(new KeyedEntry(key, properties.opt(key)));
            }
        }
        return entries;
    }

    /** Runs the visitor over the whole metadata tree. */
    public void addFilter(NodeFilter filter) {
        // This object is the root, so the visitor sees it first.
        visit(this, filter);
    }

    private static void visit(ConditionNode node, NodeVisitor visitor) {
        // Children are visited only when matches returns true, so a visitor can prune a subtree by
        // returning false.
        if (node.matches(visitor)) {
            for (ConditionNode child : node.getChildren()) {
                visit(child, visitor);
            }
        }
    }

    @Override
    public boolean matches(NodeVisitor event) {
        // The decision is left to the visitor, which is passed this node.
        return event.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        // Groups come before variants, and a new list is built on each call.
        List<ConditionNode> children = new ArrayList<ConditionNode>(groups);
        children.addAll(variantsById.values());
        return children;
    }
}
