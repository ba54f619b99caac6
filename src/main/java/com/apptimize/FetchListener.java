/*
 * Gets either a key's new rollout ids or a failure message.
 */
package com.apptimize;

import java.util.Set;

/**
 * Hears the result of fetching the rollouts of one SDK key.
 */
interface FetchListener {
    void onFetchSuccess(String sdkKey, Set<String> newRolloutIds);

    void onFetchFailure(String message);
}
