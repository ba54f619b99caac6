/*
 * Describes an int property whose values have names. The JsonValueType base writes the property's
 * name and value, and toJson adds the name-to-value mapping so the editor receives the named
 * choices along with the value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An int property with named values (visibility, gravity...): the mapping from names to
 * values is given to the editor with the property.
 */
public class PropertyInfo extends JsonValueType<Number> {
    static final String KEY_MAPPING = "mapping";

    private final JSONObject mapping;

    public PropertyInfo(JSONObject mapping) {
        // Values are handled as Number under the type name "enum"; the mapping is kept as given.
        super(Number.class, "enum");
        this.mapping = mapping;
    }

    public JSONObject getMapping() {
        return mapping;
    }

    @Override
    public JSONObject toJson(String name, Number value) throws JSONException {
        JSONObject json = super.toJson(name, value);
        json.put(KEY_MAPPING, mapping);
        return json;
    }
}
