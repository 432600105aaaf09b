package iaik.pki.revocation.dbcrl.concurrent;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Defines contract for tasks that run concurrently.
 *
 */
public abstract class ConcurrentTask<E> implements Callable<E> {
    /**
     * Debug object.
     */
    protected final Log log_ = LogFactory.getLog("pki");

    /**
     * Null until start is called, and kept after completion or cancellation, so isScheduled stays
     * true.
     */
    protected Future<E> future_;

    /**
     * The transaction ID for debug output.
     */
    protected TransactionId tid_;

    /**
     * Creates a new instance.
     *
     * @param tid  for debug output
     */
    public ConcurrentTask(TransactionId tid) {
        super();
        tid_ = tid;
        return;
    }

    /**
     * Starts this task.
     *
     * Package private, as it should only be called from the {@link ConcurrentTaskManager}.
     */
    synchronized void start(ExecutorService executorService, ScheduledExecutorService scheduledExecutorService) {
        // A finished task is not running, so calling start again resubmits it and replaces
        // future_. The scheduled executor is not used here.
        if (!isRunning()) {
            log_.info(tid_, "Starting concurrent task execution...", null);
            future_ = executorService.submit(this);
        }
        else {
            log_.error(tid_, "This task is already running...", null);
        }
    }

    /**
     * Stops this task by cancelling its future.
     *
     * Package private, as it should only be called from the {@link ConcurrentTaskManager}.
     */
    final synchronized void stop() {
        if (isRunning()) {
            log_.warn(tid_, "Scheduled task execution is about to stop...", null);
            // The interrupt flag follows isInteruptable. Finished or never-started tasks are left
            // untouched.
            future_.cancel(isInteruptable());
        }
        else {
            log_.debug(tid_, "This task is not running...", null);
        }
    }

    /**
     * Returns whether this task is scheduled or not.
     * @return whether this task is scheduled or not.
     */
    public final boolean isScheduled() {
        // True once started, even after the task has finished or been cancelled.
        if (future_ != null) {
            return true;
        }
        return false;
    }

    public final boolean isRunning() {
        // A cancelled future counts as done, so a cancelled task is finished, not running.
        if ((future_ != null) && (!future_.isDone())) {
            return true;
        }
        return false;
    }

    public final boolean hasFinished() {
        if ((future_ != null) && (future_.isDone())) {
            return true;
        }
        return false;
    }

    public Future<E> getFuture() {
        return future_;
    }

    /**
     * {@inheritDoc} It executes the abstract method.
     * Note that is must only be called by an {@link ExecutorService};
     */
    public final E call() {
        // Every throwable is caught and logged, so the future never completes exceptionally. A
        // null result may mean failure or a legitimate null.
        try {
            log_.info(tid_, "Executing concurrent task...", null);
            final E result = execute();
            log_.debug(tid_, "Execution of concurrent task completed.", null);
            return result;
        }
        catch (Throwable t) {
            log_.error(tid_, "Failed to execute concurrent task", t);
            return null;
        }
    }

    /**
     * Returns whether this task can be interrupted by calling {@link Future#cancel(boolean)} with <code>true</code>.
     * @return whether this task can be interrupted by calling {@link Future#cancel(boolean)} with <code>true</code>.
     */
    protected boolean isInteruptable() {
        return true;
    }

    /**
     * Returns whether this is task will not be started twice.
     * @return whether this is task will not be started twice.
     */
    protected boolean isSingleton() {
        // The manager refuses a second unfinished instance of a task class that returns true here.
        return false;
    }

    /**
     * Performs the task.
     *
     * @return the result of this concurrent task, may be <code>null</code>.
     * @throws Exception if an error occurs
     */
    protected abstract E execute() throws Exception;
}
