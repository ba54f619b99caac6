/*
 * Keeps the latest rollout id set for each SDK key and notifies listeners whenever a fetch changes
 * one. Fetch results arrive through onRolloutsFetched from the RolloutFetcher base, and readers
 * get either the live concurrent map or a snapshot copy.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tag groups (rollout id sets by SDK key) the device is in, fed by a RolloutFetcher, for
 * targeting. The groups fetched so far apply to new metadata as it comes (its interceptor
 * holds nothing back).
 */
public class TagGroups extends RolloutFetcher.Owner {
    static String TAG = TagGroups.class.getSimpleName();

    private final Map<String, Set<String>> tagGroups = new ConcurrentHashMap<String, Set<String>>();
    private final List<GroupListener> listeners = new CopyOnWriteArrayList<GroupListener>();

    public TagGroups(RolloutFetcher.TaskDispatcher dispatcher) {
        super(dispatcher);
    }

    public void addListener(GroupListener listener) {
        listeners.add(listener);
    }

    /** Tag groups by SDK key (live view). */
    public Map<String, Set<String>> getGroups() {
        // The live map shows later fetches as they land; the sets inside it are unmodifiable.
        return tagGroups;
    }

    public Map<String, Set<String>> getTagGroups() {
        // Shallow copy: later fetches do not change it, but its sets are the same unmodifiable
        // instances.
        return new HashMap<String, Set<String>>(tagGroups);
    }

    @Override
    void onRolloutsFetched(String sdkKey, Set<String> rolloutIds) {
        // The set is copied before wrapping, so later changes to the caller's set do not show
        // through.
        Set<String> ids = Collections.unmodifiableSet(new HashSet<String>(rolloutIds));
        // An unchanged set skips both the put and the notification; for example, {a, b} followed
        // by {b, a} fires nothing.
        if (ids.equals(tagGroups.get(sdkKey))) {
            return;
        }
        tagGroups.put(sdkKey, ids);
        // Listeners run on the fetching thread, and the copy-on-write list lets listeners be added
        // during notification.
        for (GroupListener listener : listeners) {
            listener.onGroupsChanged();
        }
    }

    public Interceptor getInterceptor() {
        return new Interceptor() {
            @Override
            public void execute(Event event, SdkTask done) {
                done.run();
            }

            @Override
            public void runDirect(Event event, SdkTask done) {
                done.run();
            }
        };
    }
}
