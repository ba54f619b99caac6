/*
 * Chain of holders that leads from a sync request to one shared AtomicBoolean. Setting
 * parent.root.syncConfirmed is seen by every owner built on the same Root. The flag starts false
 * and is atomic, so it can be set and read on different threads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The issuer of a sync check: {@link SyncResponseHandler} sets {@code parent.root.syncConfirmed} when the server confirms.
 */
class SyncOwner {

    /** Holds the flag that a confirmed sync sets. */
    static final class Root {
        final AtomicBoolean syncConfirmed = new AtomicBoolean(false);
    }

    /** The request's enclosing scope, which leads to the root. */
    static final class Parent {
        final Root root;

        Parent(Root root) {
            this.root = root;
        }
    }

    final Parent parent;

    SyncOwner(Parent parent) {
        this.parent = parent;
    }
}
