package com.core.app.impl.task;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared executor for the small per-row tasks of the lists.
 */
public class ExecutorHolder {
    // Two threads and a bounded queue: when a fast scroll queues more rows than that, the extra
    // tasks are rejected and their rows retry on their next bind.
    public static final Executor EXECUTOR = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(32));
}
