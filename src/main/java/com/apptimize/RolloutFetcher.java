/*
 * fetchAll starts one KeyFetch per SDK key, and every fetch reports to a single
 * FetchResultHandler. That handler holds a counter starting at the key count, the completion task
 * and the failure policy. With no keys, the completion task is dispatched at once on the owner's
 * TaskDispatcher.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the rollout sets of several SDK keys and runs a completion task on the owner's dispatcher after the last one.
 */
class RolloutFetcher {

    /** Runs tasks on the owner's thread. */
    interface TaskDispatcher {
        void dispatch(SdkTask task);
    }

    /** Fetches the rollouts of one SDK key and reports to the listener. */
    interface KeyFetch {
        void fetch(String sdkKey, FetchListener listener);
    }

    /** Receives the rollout ids fetched for each SDK key. */
    abstract static class Owner {
        final TaskDispatcher dispatcher;

        Owner(TaskDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        abstract void onRolloutsFetched(String sdkKey, Set<String> rolloutIds);
    }

    final Owner owner;

    RolloutFetcher(Owner owner) {
        this.owner = owner;
    }

    void fetchAll(Collection<String> sdkKeys, KeyFetch fetch, SdkTask completion, FailurePolicy policy) {
        if (sdkKeys.isEmpty()) {
            owner.dispatcher.dispatch(completion);
            return;
        }
        // An AtomicInteger shares the count across callbacks without locking; three keys start it
        // at 3.
        FetchResultHandler handler = new FetchResultHandler(this, new AtomicInteger(sdkKeys.size()), completion, policy);
        for (String sdkKey : sdkKeys) {
            // Fetches start in iteration order without waiting for one another. Duplicate keys are
            // fetched and counted once per occurrence.
            fetch.fetch(sdkKey, handler);
        }
    }
}
