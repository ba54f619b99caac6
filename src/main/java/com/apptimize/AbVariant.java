/*
 * Immutable record of one test variant as read from the metadata, and a node of the condition
 * tree. matches hands the variant to the visitor, and getChildren exposes the variant's fields as
 * child nodes while the filters stay out of the tree. Several accessors return the same value
 * under different names, so code that speaks of tests, variants or experiments reads the same id
 * and name.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One variant of an A/B test in the downloaded metadata. Its id is unique across the metadata and
 * is the id the enrolment works with (the "test id" of ExperimentManager); the experiment id,
 * name and key are those of the test it belongs to.
 */
public class AbVariant implements ConditionNode {
    private final long id;
    private final long experimentId;
    private final String experimentName;
    private final String experimentKey;
    private final String variantName;
    private final int cycle;
    private final Long lastUpdated;
    private final Date startDate;
    private final int weight;
    private final List<Feature> filters;
    private final List<Field> fields;

    public AbVariant(long id, long experimentId, String experimentName, String experimentKey, String variantName,
                     int cycle, Long lastUpdated, Date startDate, int weight, List<Feature> filters, List<Field> fields) {
        this.id = id;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.experimentKey = experimentKey;
        this.variantName = variantName;
        this.cycle = cycle;
        this.lastUpdated = lastUpdated;
        this.startDate = startDate;
        this.weight = weight;
        // Both lists are copied and wrapped, so later changes to the caller's lists do not reach
        // this variant; a null list throws here.
        this.filters = Collections.unmodifiableList(new ArrayList<Feature>(filters));
        this.fields = Collections.unmodifiableList(new ArrayList<Field>(fields));
    }

    public long getId() {
        return id;
    }

    /**
     * The same value as getId and getVariantId, boxed as a Long.
     */
    public Long getTestId() {
        return id;
    }

    public long getVariantId() {
        return id;
    }

    public long getExperimentId() {
        return experimentId;
    }

    public String getTestName() {
        return experimentName;
    }

    /**
     * The same name as getTestName.
     */
    public String getExperimentName() {
        return experimentName;
    }

    public String getExperimentKey() {
        return experimentKey;
    }

    public String getVariantName() {
        return variantName;
    }

    /** Enrolment cycle of the test; -1 when the test has none. */
    public int getCycle() {
        return cycle;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** Share of the test's users that this variant gets, relative to its sibling variants. */
    public int getWeight() {
        return weight;
    }

    /** Targeting conditions of the test; all must hold for the user to be enrolled. */
    public List<Feature> getFilters() {
        return filters;
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public boolean matches(NodeVisitor event) {
        // Double dispatch: the visitor, not the variant, decides whether this variant matches.
        return event.visit(this);
    }

    @Override
    public List<ConditionNode> getChildren() {
        // Returns a fresh mutable copy on each call. Field must be a ConditionNode subtype for
        // this copy to compile, and the filters are not among the children.
        return new ArrayList<ConditionNode>(fields);
    }
}
