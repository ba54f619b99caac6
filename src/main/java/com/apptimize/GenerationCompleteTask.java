/*
 * Runs, on the current thread and in list order, every continuation registered for one image
 * generation.
 */
package com.apptimize;

import java.util.List;

/**
 * Every image of a generation is cached: runs the continuations waiting for it.
 */
class GenerationCompleteTask extends SdkTask {
    private final BitmapLoader loader;
    private final int generation;

    GenerationCompleteTask(BitmapLoader loader, int generation) {
        this.loader = loader;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Removing the list rather than reading it makes the continuations run only once; a second
        // task for the same generation finds null and returns.
        List<SdkTask> callbacks = loader.callbacksByGeneration.remove(generation);
        if (callbacks == null) {
            return;
        }
        for (SdkTask callback : callbacks) {
            callback.run();
        }
    }
}
