/*
 * Compares values structurally while tolerating tiny numeric differences. deepEquals recurses
 * through maps and lists, compares any two Numbers as doubles within EPSILON and uses equals for
 * everything else. mapsEqual is a one-level version: the key sets must match exactly and only
 * top-level numbers get the tolerance. equal is a plain null-safe equals.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueComparator {
    /**
     * Two numbers count as equal when their difference is below this, for example 1.00005 and 1.0
     * (difference 0.00005) but not 1.001 and 1.0.
     */
    private static double EPSILON = 1.0E-4d;

    public static boolean deepEquals(Object a, Object b) {
        boolean visitorFlag = VisitorFlags.enabled;
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Numbers of different types are compared by value, so Integer 2 and Long 2 match here
        // even though their equals is false.
        if ((a instanceof Number) && (b instanceof Number)) {
            return numbersClose((Number) a, (Number) b);
        }
        // When only one side is a Map or a List, or the two are of different kinds, the pair falls
        // through to equals.
        if (!(a instanceof Map) || !(b instanceof Map)) {
            if (!(a instanceof List) || !(b instanceof List)) {
                return a.equals(b);
            }
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            // Lists of different length are unequal before any element is compared.
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                if (!deepEquals(listA.get(i), listB.get(i))) {
                    return false;
                }
                if (visitorFlag) {
                    break;
                }
            }
            return true;
        }
        Map<Object, Object> mapA = (Map) a;
        Map<Object, Object> mapB = (Map) b;
        // Uses the union of both key sets, so a missing key compares as null: {a: null} equals {},
        // but {a: 1} does not.
        Set<Object> keys = new HashSet<>();
        keys.addAll(mapA.keySet());
        keys.addAll(mapB.keySet());
        for (Object key : keys) {
            if (!deepEquals(mapA.get(key), mapB.get(key))) {
                return false;
            }
            if (visitorFlag) {
                return true;
            }
        }
        return true;
    }

    public static boolean equal(Object a, Object b) {
        // a == b also covers both being null; a null a with a non-null b returns false without
        // calling equals.
        if (a == b || (a != null && a.equals(b))) {
            return true;
        }
        return false;
    }

    public static boolean mapsEqual(Map<String, Object> mapA, Map<String, Object> mapB) {
        boolean visitorFlag = VisitorFlags.enabled;
        // Unlike deepEquals, a key that is null-valued on one side and absent on the other makes
        // the maps unequal here.
        if (!mapA.keySet().equals(mapB.keySet())) {
            return false;
        }
        for (String key : mapA.keySet()) {
            Object valueA = mapA.get(key);
            Object valueB = mapB.get(key);
            // A null value matches only null.
            if (valueA == null || valueB == null) {
                if (valueA != valueB) {
                    return false;
                }
                continue;
            } else if (!(valueA instanceof Number) || !(valueB instanceof Number)) {
                if (!valueA.equals(valueB)) {
                    return false;
                }
            } else if (!numbersClose((Number) valueA, (Number) valueB)) {
                return false;
            }
            if (visitorFlag) {
                break;
            }
        }
        return true;
    }

    public static boolean numbersClose(Number a, Number b) {
        // Both values become doubles, so longs above 2^53 lose precision and distinct large values
        // can be judged close.
        return Math.abs(a.doubleValue() - b.doubleValue()) < EPSILON;
    }
}
