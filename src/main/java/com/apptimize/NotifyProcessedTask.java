/*
 * Calls onExperimentsProcessed on each listener in list order. The list is the one passed in, so
 * its contents at run time are what count.
 */
package com.apptimize;

import java.util.List;

/** Tells the experiments-processed listeners, on the main thread, that new content is available. */
class NotifyProcessedTask extends SdkTask {
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    NotifyProcessedTask(ExperimentManager manager, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
