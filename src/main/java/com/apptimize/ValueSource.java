/*
 * Builds one typed override value from a server JSON object. fromJson reads the id, then picks the
 * concrete source by comparing the type string with the TYPE constants of the field classes. A
 * list is read element by element through ListElement.fromJson, and any other type string throws.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed override value sent by the server, identified by the id of the override.
 * JSON: {"id": 5, "type": "boolean" | "string" | "int" | "double" | "list", "value": ...}
 */
public abstract class ValueSource {
    private final long id;

    protected ValueSource(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public abstract Object getValue();

    static ValueSource fromJson(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String type = json.getString("type");
        if (BooleanField.TYPE.equals(type)) {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // gives a null value instead of letting the typed getter throw.
            return new BooleanValueSource(id, json.isNull("value") ? null : json.getBoolean("value"));
        } else if (StringField.TYPE.equals(type)) {
            return new StringValueSource(id, json.isNull("value") ? null : json.getString("value"));
        } else if (IntegerField.TYPE.equals(type)) {
            return new IntValueSource(id, json.isNull("value") ? null : json.getInt("value"));
        } else if (DoubleField.TYPE.equals(type)) {
            return new DoubleValueSource(id, json.isNull("value") ? null : json.getDouble("value"));
        } else if ("list".equals(type)) {
            List<ListElement> elements = new ArrayList<ListElement>();
            JSONArray array = json.optJSONArray("value");
            // A missing or non-array value gives an empty list, because optJSONArray returns null
            // then; an element that is not an object makes getJSONObject throw.
            for (int i = 0; array != null && i < array.length(); i++) {
                elements.add(ListElement.fromJson(array.getJSONObject(i)));
            }
            return new ListValueSource(id, elements);
        }
        throw new JSONException("unknown value type " + type);
    }
}
