/*
 * Creates a thread pool whose core and maximum size are both one more than the processor count,
 * backed by an unbounded queue.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorTask extends SafeTask<ThreadPoolExecutor> {
  @Override
  public ThreadPoolExecutor compute() {
    // For example, 4 processors give 5 core and 5 maximum threads; because the queue is unbounded,
    // the pool never grows past the core size.
    int corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
    ThreadPoolExecutor pool = new ThreadPoolExecutor(corePoolSize, corePoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
    // Idle core threads exit after 60 seconds, so a pool with no work ends up holding no threads.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }
}
