/*
 * Static factory for the path component of a view: forClass stores the class name, kind and index
 * under fixed keys and wraps them in an Attribute.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the path component that identifies a view: its class, its kind and its index
 * in its parent.
 */
final class AttributeFactory {
    static final String KEY_CLASS = "class";
    static final String KEY_KIND = "kind";
    static final String KEY_INDEX = "index";

    private AttributeFactory() {
    }

    static Attribute forClass(Class<?> viewClass, String kind, Integer indexInParent) {
        Map<String, Object> properties = new HashMap<String, Object>();
        // getName gives the binary class name, with $ separating nested classes.
        properties.put(KEY_CLASS, viewClass.getName());
        properties.put(KEY_KIND, kind);
        // The index key is stored even when indexInParent is null.
        properties.put(KEY_INDEX, indexInParent);
        return new Attribute(properties);
    }
}
