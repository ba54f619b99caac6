/*
 * Parses a visual change from JSON into an immutable view path and property map, and writes both
 * back through fillJson on top of what the base record writes.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change: the path of the view it applies to (one attribute set per level, from the
 * activity down) and the property values to set on that view.
 * <pre>{"path": [{...}, ...], "properties": {"name": value, ...}, "kind": "...", "targetId": n}</pre>
 */
public class JsonRecordHolder extends BaseRecord {
    static final String KEY_PATH = "path";
    static final String KEY_PROPERTIES = "properties";

    private final List<Attribute> path;
    private final Map<String, Object> properties;

    public JsonRecordHolder(JSONObject json) throws JSONException {
        // The base record reads its own keys first; after that the path array is required, while
        // the properties are optional.
        super(json);
        List<Attribute> components = new ArrayList<Attribute>();
        JSONArray jsonPath = json.getJSONArray(KEY_PATH);
        for (int i = 0; i < jsonPath.length(); i++) {
            // Every path element must be a JSON object, and each becomes one Attribute built from
            // its string map.
            components.add(new Attribute(JsonUtils.toStringMap(jsonPath.getJSONObject(i))));
        }
        // LinkedHashMap keeps the properties in the order in which the JSON object iterates its
        // keys.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        JSONObject jsonProperties = json.optJSONObject(KEY_PROPERTIES);
        if (jsonProperties != null) {
            for (Iterator<String> keys = jsonProperties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, jsonProperties.get(key));
            }
        }
        // Both are wrapped as unmodifiable, so the getters can hand them out directly.
        this.path = Collections.unmodifiableList(components);
        this.properties = Collections.unmodifiableMap(values);
    }

    public List<Attribute> getPath() {
        return path;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void fillJson(JSONObject json) {
        super.fillJson(json);
        try {
            json.put(KEY_PATH, Attribute.serialize(path));
            json.put(KEY_PROPERTIES, new JSONObject(properties));
        } catch (JSONException e) {
            // The checked error is rethrown unchecked, since fillJson declares no exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Reports only the path length and the property names, not the values.
        return super.toString() + " path=" + path.size() + " properties=" + properties.keySet();
    }
}
