/*
 * Counts a latch down by one while holding the entry manager's lock, so the count-down is ordered
 * with any other code synchronized on that lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class CountDownTask extends SdkTask {
    final EntryManager entryManager;
    final CountDownLatch latch;

    CountDownTask(EntryManager entryManager, CountDownLatch latch) {
        this.entryManager = entryManager;
        this.latch = latch;
    }

    @Override
    public void run() {
        synchronized (EntryManager.getLock(this.entryManager)) {
            this.latch.countDown();
        }
    }
}
