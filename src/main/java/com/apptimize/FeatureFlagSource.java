/*
 * One method returns a map from flag name to its Boolean state.
 */
package com.apptimize;

import java.util.Map;

/** Current feature-flag states, fed into targeting. */
public interface FeatureFlagSource {
    Map<String, Boolean> getFlags();
}
