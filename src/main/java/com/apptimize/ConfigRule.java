/*
 * Parses, serialises and visits one ranged branch of the metadata tree. fromJson reads the bucket
 * ranges, the optional SDK parameters and the children, and childrenFromJson picks each child's
 * class from its type tag. toJson and childrenToJson reverse this, adding the tag to every child.
 * Evaluation goes through matches, which hands the rule to a NodeVisitor; getChildren exposes the
 * subtree for further walking.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A branch of a {@link VariantConfig}: the users whose bucket falls in one of
 * its ranges go down this branch. It may carry SDK parameters that apply
 * when the branch is reached, and the nodes below it.
 */
public class ConfigRule implements ConditionNode {
    static final String KEY_RANGES = "ranges";
    static final String KEY_SDK_PARAMETERS = "sdkParameters";
    static final String KEY_CHILDREN = "children";
    static final String KEY_TYPE = "type";
    static final String TYPE_VARIANT_CONFIG = "variantConfig";
    static final String TYPE_ACTION = "action";
    static final String TYPE_TARGETING_RULE = "targetingRule";

    private final BucketRangeList ranges;
    private final AppConfig sdkParameters;
    private final List<ConditionNode> children;

    public ConfigRule(BucketRangeList ranges, AppConfig sdkParameters, List<ConditionNode> children) {
        this.ranges = ranges;
        this.sdkParameters = sdkParameters;
        // The children are copied and wrapped, so the caller's list can change without affecting
        // this rule, and callers of getChildren cannot modify it.
        this.children = Collections.unmodifiableList(new ArrayList<ConditionNode>(children));
    }

    public static ConfigRule fromJson(JSONObject json, ActionQueue context) throws JSONException {
        JSONArray rangesJson = json.optJSONArray(KEY_RANGES);
        // A missing ranges array becomes an empty range list rather than null, so toJson can
        // always write it.
        BucketRangeList ranges = rangesJson != null ? BucketRangeList.fromJson(rangesJson) : BucketRangeList.empty();

        JSONObject parametersJson = json.optJSONObject(KEY_SDK_PARAMETERS);
        // Absent parameters stay null; getSdkParameters then returns null and toJson leaves the
        // key out.
        AppConfig sdkParameters = parametersJson != null ? AppConfig.fromJson(parametersJson) : null;

        return new ConfigRule(ranges, sdkParameters, childrenFromJson(json.optJSONArray(KEY_CHILDREN), context));
    }

    /**
     * Reads the child nodes of a metadata node; each child names its kind under {@link #KEY_TYPE}.
     */
    static List<ConditionNode> childrenFromJson(JSONArray childrenJson, ActionQueue context) throws JSONException {
        List<ConditionNode> children = new ArrayList<ConditionNode>();
        if (childrenJson == null) {
            return children;
        }
        for (int i = 0; i < childrenJson.length(); i++) {
            JSONObject childJson = childrenJson.getJSONObject(i);
            // A missing tag matches none of the kinds and so ends in the exception below.
            String type = childJson.optString(KEY_TYPE);
            if (TYPE_VARIANT_CONFIG.equals(type)) {
                children.add(VariantConfig.fromJson(childJson, context));
            } else if (TYPE_ACTION.equals(type)) {
                children.add(Action.fromJson(childJson, context));
            } else if (TYPE_TARGETING_RULE.equals(type)) {
                children.add(TargetingRule.fromJson(childJson, context));
            } else {
                // One unknown child fails the whole parse, since the exception escapes fromJson.
                throw new JSONException("unknown node type: " + type);
            }
        }
        return children;
    }

    static JSONObject typed(JSONObject json, String type) throws JSONException {
        // Changes and returns the same object, so the child's own JSON gains the tag.
        json.put(KEY_TYPE, type);
        return json;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_RANGES, ranges.toJson());
            if (sdkParameters != null) {
                json.put(KEY_SDK_PARAMETERS, sdkParameters.toJson());
            }
            json.put(KEY_CHILDREN, childrenToJson(children));
        } catch (JSONException e) {
            // Wrapped so that toJson needs no throws clause; callers see an IllegalStateException
            // instead.
            throw new IllegalStateException(e);
        }
        return json;
    }

    static JSONArray childrenToJson(List<ConditionNode> children) throws JSONException {
        JSONArray childrenJson = new JSONArray();
        for (ConditionNode child : children) {
            // A child of any other class is not written, so the output holds only the three tagged
            // kinds that childrenFromJson can read back.
            if (child instanceof VariantConfig) {
                childrenJson.put(typed(((VariantConfig) child).toJson(), TYPE_VARIANT_CONFIG));
            } else if (child instanceof Action) {
                childrenJson.put(typed(((Action) child).toJson(), TYPE_ACTION));
            } else if (child instanceof TargetingRule) {
                childrenJson.put(typed(((TargetingRule) child).toJson(), TYPE_TARGETING_RULE));
            }
        }
        return childrenJson;
    }

    /**
     * @return the SDK parameters this branch sets, or {@code null}
     */
    public AppConfig getSdkParameters() {
        return sdkParameters;
    }

    @Override
    public boolean matches(NodeVisitor visitor) {
        // Double dispatch: the visitor's visit(ConfigRule) overload is chosen here, so the visitor
        // decides what a match means.
        return visitor.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        return children;
    }
}
