/*
 * Boolean targeting rule that is read from and written to JSON. It holds a name, a list of Feature
 * conditions, and three flags that decide when an A/B test selection stored under that name
 * settles the result early. evaluate first looks up the selections map by name, then requires
 * every condition to hold, returning the first result that is not true. As a ConditionNode it is a
 * leaf with no children that hands itself to a NodeVisitor. Only fromJson calls the private
 * constructor, and each instance keeps an unmodifiable copy of its conditions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingRule implements ConditionNode {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private String name;
    private List<Feature> conditions;
    private boolean whenTrue;
    private boolean whenFalse;
    private boolean defaultValue;

    // String constants are stored XOR-encoded and decoded when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private TargetingRule(String name, List<Feature> conditions, boolean whenTrue, boolean whenFalse, boolean defaultValue) {
        this.name = name;
        this.conditions = Collections.unmodifiableList(new ArrayList<Feature>(conditions));
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
        this.defaultValue = defaultValue;
    }

    public static TargetingRule fromJson(JSONObject json, ActionQueue apptimizeContext) throws JSONException {
        String name = json.optString(STRINGS[10]);
        // optString yields an empty string when the key is absent, so a missing or empty name
        // falls back to the STRINGS[6] constant.
        if(name == null || name.equals("")) {
            name = STRINGS[6];
        }

        List<Feature> conditions = new ArrayList<Feature>();
        JSONArray conditionsJson = json.optJSONArray(STRINGS[5]);
        // A missing conditions array counts as zero conditions. An element that is not an object
        // makes getJSONObject throw a JSONException to the caller.
        int count = conditionsJson != null?conditionsJson.length():0;

        for(int index = 0; index < count; ++index) {
            JSONObject conditionJson = conditionsJson.getJSONObject(index);
            conditions.add(Feature.fromJson(conditionJson, apptimizeContext));
        }

        // Absent flags default to false.
        boolean whenTrue = json.optBoolean(STRINGS[8], false);
        boolean whenFalse = json.optBoolean(STRINGS[7], false);
        boolean defaultValue = json.optBoolean(STRINGS[9], false);
        return new TargetingRule(name, conditions, whenTrue, whenFalse, defaultValue);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(STRINGS[1], this.name);
            json.put(STRINGS[4], Feature.toJsonArray(this.conditions));
            json.put(STRINGS[2], this.whenTrue);
            json.put(STRINGS[0], this.whenFalse);
            json.put(STRINGS[3], this.defaultValue);
        } catch (JSONException e) {
            // Rethrown unchecked, so toJson declares no checked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * A null override selects defaultValue; otherwise true picks whenTrue and false picks
     * whenFalse. Example: with whenTrue=true and whenFalse=false, a true selection settles the
     * rule and a false one falls through to the conditions.
     */
    public boolean resolveOverride(Boolean override) {
        return override == null?this.defaultValue:(override.booleanValue()?this.whenTrue:this.whenFalse);
    }

    public Boolean evaluate(ConfigSnapshot configSnapshot, Map<String, Boolean> abTestSelectionsMap) {
        // If a selection exists and resolveOverride accepts it, the selection itself is returned.
        // A null stored under the name therefore returns null when defaultValue is true.
        if(abTestSelectionsMap.containsKey(this.name)) {
            Boolean isInAbTest = abTestSelectionsMap.get(this.name);
            if(this.resolveOverride(isInAbTest)) {
                return isInAbTest;
            }
        }

        Iterator<Feature> iterator = this.conditions.iterator();

        Boolean ok;
        // Every condition must be true. With no conditions, or all of them true, the result is
        // true; otherwise the first false or null result is returned and later conditions are not
        // evaluated.
        do {
            if(!iterator.hasNext()) {
                return Boolean.valueOf(true);
            }

            Feature condition = iterator.next();
            ok = condition.evaluate(configSnapshot);
        } while(ok != null && ok.booleanValue());

        return ok;
    }

    public String getName() {
        return this.name;
    }

    public List<Feature> getConditions() {
        return Collections.unmodifiableList(this.conditions);
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        // Leaf node, so there are never any children.
        return Collections.emptyList();
    }
}
