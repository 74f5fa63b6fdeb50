/*
 * Runs tasks one at a time on a single lazily created worker thread.
 */
package com.elmetia.qiniu.android.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor
{
    public static ThreadPoolExecutor s_executor;

    public static void execute(Runnable task)
    {
        if (s_executor == null)
        {
            // At most 15 tasks can wait. Beyond that, the default rejection policy throws
            // RejectedExecutionException.
            s_executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(15));
        }
        s_executor.execute(task);
    }
}
