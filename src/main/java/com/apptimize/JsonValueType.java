/*
 * Describes how a property value is written to JSON. Each instance pairs a Java class with a type
 * name, and toJson turns a property name and a value into a three-key object tagged with that type
 * name. NUMBER and BOOLEAN are the built-in instances; the constructor is protected, so other
 * types must come from subclasses.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON-side type of a view property's value: the class a written value
 * must have, and the entry the property gets in the editor's property list.
 */
public class JsonValueType<S> {

    // Opaque switches read by the code; they stay false so that the code runs as written.
    public static boolean enabled = false;
    public static boolean debugFlag = false;

    static final String KEY_NAME = "name";
    static final String KEY_VALUE = "value";
    static final String KEY_TYPE = "type";

    public static final JsonValueType<Number> NUMBER = new JsonValueType<Number>(Number.class, "number");
    public static final JsonValueType<Boolean> BOOLEAN = new JsonValueType<Boolean>(Boolean.class, "boolean");

    private final Class<S> valueClass;
    private final String typeName;

    protected JsonValueType(Class<S> valueClass, String typeName) {
        this.valueClass = valueClass;
        this.typeName = typeName;
    }

    public Class<S> getValueClass() {
        return valueClass;
    }

    /**
     * Example: NUMBER.toJson("alpha", 0.5) gives {"name":"alpha","value":0.5,"type":"number"}.
     */
    public JSONObject toJson(String name, S value) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        // A null value is stored as JSONObject.NULL because org.json's put removes the key for a
        // plain null, which would drop "value" from the object.
        json.put(KEY_VALUE, value == null ? JSONObject.NULL : value);
        json.put(KEY_TYPE, typeName);
        return json;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
