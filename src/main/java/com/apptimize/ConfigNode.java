/*
 * Lets targeting code read the predicates of any metadata node without knowing its concrete class.
 */
package com.apptimize;

import java.util.List;

/**
 * A metadata node carrying the two lists of targeting predicates
 * that decide whether its subtree applies.
 */
public interface ConfigNode {
    List<Feature> getFeatures();

    List<Feature> getExperiments();
}
