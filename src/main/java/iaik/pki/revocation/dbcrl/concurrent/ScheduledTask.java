package iaik.pki.revocation.dbcrl.concurrent;

import iaik.logging.TransactionId;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * A concurrent task that is run by a {@link ScheduledExecutorService}.
 * 
 */
public abstract class ScheduledTask extends ConcurrentTask<Void> implements Runnable {
    public ScheduledTask(TransactionId tid) {
        super(tid);
        return;
    }

    /**
     * Returns the scheduled future.
     * @param scheduledExecutorService the scheduledExecutorService to use for scheduling.
     * @return the scheduled future.
     */
    protected abstract ScheduledFuture<?> schedule(ScheduledExecutorService scheduledExecutorService);

    /**
     * Performs the scheduled task.
     */
    protected abstract void executeScheduled() throws Exception;

    /**
     * Not supported! Throws an exception.
     * Scheduled tasks must be executed by calling executeScheduled() instead.
     *
     * @return nothing
     * @throws UnsupportedOperationException
     */
    protected final Void execute() throws Exception {
        // If submitted to a plain executor, call() catches this exception, logs it and returns
        // null.
        throw new UnsupportedOperationException("This is a scheduled task - only executeScheduled() must be called");
    }

    /**
     * All throwables are caught. A periodic run that throws would stop all later executions of the
     * task.
     */
    public void run() {
        try {
            log_.info(tid_, "Executing scheduled task...", null);
            executeScheduled();
            log_.debug(tid_, "Execution of scheduled task completed.", null);
        }
        catch (Throwable t) {
            log_.error(tid_, "Failed to execute scheduled task", t);
        }
        return;
    }

    /**
     * Schedules on the scheduled pool and ignores the simple one. A periodic future is not done
     * until cancelled, so the task stays running and cleanup keeps it.
     */
    synchronized void start(final ExecutorService simpleExecutorService, final ScheduledExecutorService scheduledExecutorService) {
        if (!isRunning()) {
            log_.info(tid_, "Starting concurrent task execution...", null);
            // Unchecked cast, since schedule is declared to return ScheduledFuture<?>.
            future_ = (ScheduledFuture<Void>) schedule(scheduledExecutorService);
        }
        else {
            log_.error(tid_, "This task is already running...", null);
        }
    }
}
