/*
 * Writes a variable's name, its type from Keys and its value into this JSON object; a null value
 * becomes JSONObject.NULL so the value key is still present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dynamic variable as listed to the dashboard: its name, type and current value.
 */
class VariableEntry extends JSONObject {

    VariableEntry(EventReporter outer, ApptimizeVar var, String name, Object value) throws JSONException {
        put("name", name);
        put("type", Keys.getType(var));
        put("value", value == null ? JSONObject.NULL : value);
    }
}
