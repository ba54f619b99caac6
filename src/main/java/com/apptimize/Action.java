/*
 * Metadata node that pairs targeting items (ItemLists) and settings (ConfigSettings) with a list
 * of child condition nodes; it is read from JSON and written back to it. fromJson and toJson
 * mirror each other: both sections live in the same JSON object, with the children under
 * ConfigRule.KEY_CHILDREN.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metadata node whose subtree applies only to the users its targeting
 * predicates select; unlike a {@link VariantConfig} it does no bucketing.
 */
public class Action implements ConfigNode, ConditionNode {
    private final ItemLists options;
    private final ConfigSettings settings;
    private final List<ConditionNode> children;

    /**
     * The children list is kept as given; only fromJson wraps it as unmodifiable.
     */
    public Action(ItemLists options, ConfigSettings settings, List<ConditionNode> children) {
        this.options = options;
        this.settings = settings;
        this.children = children;
    }

    public static Action fromJson(JSONObject json, ActionQueue context) throws JSONException {
        ItemLists options = ItemLists.fromJson(json, context);
        ConfigSettings settings = ConfigSettings.fromJson(json, context);
        List<ConditionNode> children = ConfigRule.childrenFromJson(json.optJSONArray(ConfigRule.KEY_CHILDREN), context);
        return new Action(options, settings, Collections.unmodifiableList(children));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            options.addToJson(json);
            settings.addToJson(json);
            json.put(ConfigRule.KEY_CHILDREN, ConfigRule.childrenToJson(children));
        } catch (JSONException e) {
            // toJson declares no checked exception, so a JSON write failure surfaces as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public List<Feature> getFeatures() {
        // getFeatures comes from the options section and getExperiments from the settings section.
        return options.getAllItems();
    }

    @Override
    public List<Feature> getExperiments() {
        return settings.getAllItems();
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        return children;
    }
}
