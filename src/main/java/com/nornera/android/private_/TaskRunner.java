package com.nornera.android.private_;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the SDK's work in order on one background thread.
 */
public class TaskRunner
{
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static Future<?> submit( Runnable task )
    {
        return executor.submit( task );
    }

    public static void execute( Runnable task )
    {
        executor.execute( task );
    }
}
