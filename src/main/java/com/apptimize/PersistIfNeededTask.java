/*
 * Persists through the persister only when the queue's sender is primary; otherwise it does
 * nothing.
 */
package com.apptimize;

final class PersistIfNeededTask extends SdkTask {
    final ActionQueue queue;
    final Persister persister;

    PersistIfNeededTask(ActionQueue queue, Persister persister) {
        this.queue = queue;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (this.queue.getSender().isPrimary()) {
            this.persister.persist();
        }
    }
}
