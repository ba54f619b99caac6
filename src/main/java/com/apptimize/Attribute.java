/*
 * Holds a set of properties in an immutable map and matches them one way: each property of this
 * attribute is a requirement that the other attribute must hold with a matching value. The score
 * counts how many requirements were checked. Values first compare by ValueComparator.deepEquals
 * and then fall back to their string forms, ignoring case when the options ask for it. A list of
 * attributes serializes to a JSON array of objects.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A set of named properties describing something (a view in a view path, a
 * rule, a recorded event), which can be matched against another such set.
 */
public class Attribute {
    private final Map<String, Object> properties;

    public Attribute(Map<String, ?> properties) {
        // Copied into a new HashMap and wrapped unmodifiable, so later changes to the caller's map
        // never reach this attribute; null values are kept.
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
    }

    /**
     * Matches this attribute's properties, taken as requirements, against
     * another attribute.
     *
     * @return the number of properties matched, or -1 if one of them is
     *         missing from or differs in {@code other}
     */
    public int match(Attribute other, MatchOptions options) {
        // Example: requirements {class=Button, index=2} against {class=Button, index=2, kind=x}
        // score 2, since extra properties in other are ignored; against index=3 they give -1. An
        // empty attribute scores 0 against anything.
        int score = 0;
        for (Map.Entry<String, Object> requirement : properties.entrySet()) {
            // Uses containsKey, so a key that is present with a null value still counts as
            // present.
            if (!other.properties.containsKey(requirement.getKey())) {
                return -1;
            }
            if (!valuesMatch(requirement.getValue(), other.properties.get(requirement.getKey()), options)) {
                return -1;
            }
            score++;
        }
        return score;
    }

    private static boolean valuesMatch(Object required, Object actual, MatchOptions options) {
        if (ValueComparator.deepEquals(required, actual)) {
            return true;
        }
        if (required == null || actual == null) {
            return false;
        }
        // Reached only when both values are non-null and deepEquals failed, so for example the
        // Integer 2 and the String "2" match here as text.
        String requiredText = required.toString();
        String actualText = actual.toString();
        return options.isIgnoreCase() ? requiredText.equalsIgnoreCase(actualText) : requiredText.equals(actualText);
    }

    /**
     * @return the attributes as a JSON array of objects
     */
    public static Object serialize(List<Attribute> attributes) {
        JSONArray array = new JSONArray();
        for (Attribute attribute : attributes) {
            array.put(JsonUtils.toJsonObject(attribute.properties));
        }
        return array;
    }

    public static Object toJson(List<Attribute> attributes) {
        return serialize(attributes);
    }
}
