/*
 * Reports the outcome of one key's rollout fetch and fires a completion task once every fetch in a
 * batch has finished. All handlers of a batch share one AtomicInteger that starts at the number of
 * fetches. A success passes the new rollout ids to the fetcher's owner and then counts down. A
 * failure counts down only under FailurePolicy.CONTINUE. Whichever handler brings the count to
 * zero dispatches the completion callback through the owner's dispatcher.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchResultHandler implements FetchListener {
    private static final String message;

    final SdkTask completionCallback;
    /**
     * Shared by every handler in the batch, so it has to start at the exact number of fetches for
     * the count to reach zero.
     */
    final AtomicInteger fetchesRemaining;
    final RolloutFetcher fetcher;
    final FailurePolicy failurePolicy;

    FetchResultHandler(final RolloutFetcher fetcher, final AtomicInteger fetchesRemaining, final SdkTask completionCallback, final FailurePolicy failurePolicy) {
        this.fetcher = fetcher;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void onFetchSuccess(final String sdkKey, final Set<String> newRolloutIds) {
        fetcher.owner.onRolloutsFetched(sdkKey, newRolloutIds);

        // if this fetcher has fetched all necessary sdkKeys, then it can call the completion callback
        if (fetchesRemaining.decrementAndGet() == 0) {
            fetcher.owner.dispatcher.dispatch(completionCallback);
        }
    }

    @Override
    public void onFetchFailure(final String message) {
        // Under any other policy the count is left alone, so this handler never dispatches the
        // completion callback.
        if (failurePolicy == FailurePolicy.CONTINUE) {
            SdkLog.warningForced(TagGroups.TAG, FetchResultHandler.message);

            // if this fetcher has fetched all necessary sdkKeys, then it can call the completion callback
            if (fetchesRemaining.decrementAndGet() == 0) {
                fetcher.owner.dispatcher.dispatch(completionCallback);
            }
        }
    }

    static {
        message = decode("");
    }

    /**
     * Each character is XOR-ed with a key that repeats every five characters.
     */
    private static String decode(final String encoded) {
        // XOR undoes itself, so running the same five-key cycle over an encoded string gives back
        // the text, which is then interned.
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0: {
                    key = 53;
                    break;
                }
                case 1: {
                    key = 117;
                    break;
                }
                case 2: {
                    key = 46;
                    break;
                }
                case 3: {
                    key = 23;
                    break;
                }
                default: {
                    key = 110;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
