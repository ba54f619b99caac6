/*
 * Interface a child node uses to reach its parent: for its snapshot, its path from the root and
 * its JSON form, and for collecting and refreshing trackers.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the view-tracking tree as its children see it.
 */
public interface ParentTracker {
    /** The change records still pending below this node. */
    ViewSnapshot getSnapshot();

    /** The path of this node, from the root; a fresh list the caller may extend. */
    List<Attribute> getDescriptors();

    JSONObject toJson() throws JSONException;

    void collectTrackers(Set<ParentTracker> set);

    void refreshTracked(boolean force, Set<ParentTracker> keep);
}
