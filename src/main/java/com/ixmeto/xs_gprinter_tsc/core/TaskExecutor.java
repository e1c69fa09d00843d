/*
 * Wraps one daemon single-thread executor behind an eagerly created singleton. Every task handed
 * to execute or executeAfter joins the same first-in, first-out queue and runs alone on the thread
 * named printer-task. Tasks never overlap, so a long status wait delays everything queued behind
 * it.
 */
package com.ixmeto.xs_gprinter_tsc.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for printer work, so connecting, status queries and printing run in the
 * order they were asked for.
 */
public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * Making the thread a daemon means a queued or blocked printer task does not keep the process
     * alive at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "printer-task");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task after every task already queued. */
    public void executeAfter(Runnable task) {
        executor.execute(task);
    }
}
