/*
 * Immutable description of one test group: its id, key, name, dates, type, optional winner variant
 * and the fields it sets. matches hands the node to a visitor, and getChildren exposes the fields
 * as child nodes so that a walk can go on into them. getFeatures and getExperiments return the
 * lists held by the options and settings given at construction.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One test group of the metadata: a plain test, an instant update or a
 * winner, with the fields (variables and code blocks) it sets.
 */
public class GroupNode implements ConfigNode, ConditionNode {
    /**
     * Only TYPE_INSTANT_UPDATE is tested in this class; any other type makes isInstantUpdate
     * false.
     */
    static final int TYPE_TEST = 1;
    static final int TYPE_INSTANT_UPDATE = 2;

    private final ItemLists options;
    private final ConfigSettings settings;
    private final long id;
    private final Date startDate;
    private final String key;
    private final Date endDate;
    private final String name;
    private final List<Field> fields;
    private final Long winnerVariantId;
    private final int type;

    public GroupNode(ItemLists options, ConfigSettings settings, long id, Date startDate, String key,
                     Date endDate, String name, List<Field> fields, Long winnerVariantId, int type, int version) {
        this.options = options;
        this.settings = settings;
        this.id = id;
        this.startDate = startDate;
        this.key = key;
        this.endDate = endDate;
        this.name = name;
        // Copied into an unmodifiable list, so later changes to the caller's list do not show
        // here; a null list stays null, and getFields then returns null.
        this.fields = fields == null ? null : Collections.unmodifiableList(new ArrayList<Field>(fields));
        this.winnerVariantId = winnerVariantId;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public List<Field> getFields() {
        return fields;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isInstantUpdate() {
        return type == TYPE_INSTANT_UPDATE;
    }

    public Long getInstantUpdateId() {
        // The group id doubles as the instant-update id, and the result is null for any other
        // type.
        return isInstantUpdate() ? id : null;
    }

    public boolean isWinner() {
        // A group is a winner exactly when a winner variant id was given, whatever its type.
        return winnerVariantId != null;
    }

    public Long getWinnerVariantId() {
        return winnerVariantId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public List<Feature> getFeatures() {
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
        List<ConditionNode> children = new ArrayList<ConditionNode>();
        if (fields != null) {
            for (Field field : fields) {
                // Every Field is a ConditionNode, so only null entries are left out; a null field
                // list gives an empty child list.
                if (field instanceof ConditionNode) {
                    children.add((ConditionNode) field);
                }
            }
        }
        return children;
    }
}
