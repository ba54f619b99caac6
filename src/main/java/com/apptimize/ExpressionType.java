package com.apptimize;

/**
 * How a {@link Feature}'s operand is read and evaluated; decided by its
 * {@link Operator}.
 */
public enum ExpressionType {
    /** A comparison of the input with one value. */
    SCALAR,
    /** Membership of the input in a list of values. */
    LIST,
    /** Intersection of the input set with a set of strings. */
    SET,
    /** Match of a rule map against a list of maps. */
    MAPS,
    /** A combination of sub-expressions. */
    COMPOUND,
    /** A unary test on a key of the data source. */
    STRING,
    /** An operator this version cannot evaluate. */
    UNSUPPORTED
}
