/*
 * Each constant carries its JSON name. A static map from name to constant is built once from
 * values(), and fromString looks names up in it, falling back to UNRECOGNIZED.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The operator of a {@link Feature} predicate. {@link #toString()} gives the
 * name the operator has in JSON and {@link #fromString} reads it back.
 */
public enum Operator {
    EQUALS("="),
    NOT_EQUALS("!="),
    MATCHES("~"),
    NOT_MATCHES("!~"),
    GREATER_THAN(">"),
    GREATER_OR_EQUAL(">="),
    LESS_THAN("<"),
    LESS_OR_EQUAL("<="),
    IS_TRUE("isTrue"),
    MATCHES_MAPS("matchesMaps"),
    IN_LIST("in"),
    NOT_IN_LIST("notIn"),
    INTERSECTS("intersects"),
    AND("and"),
    OR("or"),
    NOT("not"),
    IS_NULL("isNull"),
    IS_NOT_NULL("isNotNull"),
    VALUE_IS_NULL("valueIsNull"),
    VALUE_IS_NOT_NULL("valueIsNotNull"),
    HAS_VALUE("hasValue"),
    NOT_HAS_VALUE("notHasValue"),
    IS_KNOWN_OPERATOR("isKnownOperator"),
    IS_UNKNOWN_OPERATOR("isUnknownOperator"),
    UNRECOGNIZED("unrecognized");

    private static final Map<String, Operator> byName = new HashMap<String, Operator>();
    static {
        for (Operator operator : values()) {
            // UNRECOGNIZED is left out of the map, yet fromString("unrecognized") still yields it
            // through the fallback.
            if (operator != UNRECOGNIZED) {
                byName.put(operator.wireName, operator);
            }
        }
    }

    private final String wireName;

    Operator(String wireName) {
        this.wireName = wireName;
    }

    /**
     * @return the operator with the given JSON name, or {@link #UNRECOGNIZED}
     */
    public static Operator fromString(String name) {
        Operator operator = byName.get(name);
        // Any name not in the map gives UNRECOGNIZED, for example "==" or null, since
        // HashMap.get(null) finds nothing here. Lookup is case-sensitive, so "IN" does not give
        // IN_LIST.
        return operator == null ? UNRECOGNIZED : operator;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
