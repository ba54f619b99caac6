/*
 * Base for fields that are leaves of the condition tree. Each keeps its two filter lists and its
 * settings exactly as given, hands matching to the visitor and reports no children. The static
 * helpers build and quote the names that fields are looked up and logged by.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A field carried by a test variant or an override group: a dynamic variable, a code block or a
 * list entry. Its two filter lists are the targeting conditions attached to it.
 */
public abstract class Field implements ConditionNode {
    private final ItemLists options;
    private final ConfigSettings settings;

    protected Field(ItemLists options, ConfigSettings settings) {
        this.options = options;
        this.settings = settings;
    }

    /**
     * Builds the name a field is looked up by: the id, preceded by its kind prefix and, when given,
     * the qualifier and a ':' separator.
     */
    public static String makeId(String prefix, String qualifier, String id) {
        // Example: prefix "v_", qualifier "grp" and id "x" give "v_grp:x"; with prefix and
        // qualifier both null the result is just "x".
        StringBuilder name = new StringBuilder();
        if (prefix != null) {
            name.append(prefix);
        }
        if (qualifier != null) {
            name.append(qualifier).append(':');
        }
        name.append(id);
        return name.toString();
    }

    /** Quotes a field name for log messages. */
    public static String describe(String name) {
        return "'" + name + "'";
    }

    public ItemLists getOptions() {
        return options;
    }

    public ConfigSettings getSettings() {
        return settings;
    }

    @Override
    public boolean matches(NodeVisitor event) {
        // Double dispatch: the visitor's visit overload for Field decides the result.
        return event.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        // A field is a leaf, so a tree walk stops here.
        return Collections.emptyList();
    }
}
