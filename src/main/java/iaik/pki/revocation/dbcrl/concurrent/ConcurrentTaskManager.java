package iaik.pki.revocation.dbcrl.concurrent;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that keeps tasks grouped by concrete class. Mutating methods synchronize
 * on the instance.
 */
public class ConcurrentTaskManager {

    /**
     * The number of executor threads used.
     */
    private static final int NUM_EXECUTOR_THREADS = 6;

    /**
     * Task that is used to remove all tasks with the status finished periodically from the task list.
     */
    protected static class CleanupTask extends ScheduledTask {
        /**
         * Creates a new instance.
         * @param tid  for debug output
         */
        public CleanupTask(TransactionId tid) {
            super(tid);
            return; 
        }

        @Override
        protected boolean isSingleton() {
            return true;
        }

        /**
         * First run one hour after creation, then one hour after each run ends, because the delay
         * is fixed rather than the rate.
         */
        protected ScheduledFuture<?> schedule(ScheduledExecutorService scheduledExecutorService) {
            // cleanup every hour
            return scheduledExecutorService.scheduleWithFixedDelay(this, 3600, 3600, TimeUnit.SECONDS);
        }

        /**
         * Goes through getInstance, which locks the class, before cleanup locks the instance.
         */
        protected void executeScheduled() throws Exception {
            ConcurrentTaskManager.getInstance(tid_).cleanup();
            return;
        }

    }

    private static final Log LOGGER = LogFactory.getLog("pki");

    /**
     * The singleton instance.
     */
    private static ConcurrentTaskManager instance_ = null;

    /**
     * Static flag, set by the constructor and cleared by the first shutdown. Later shutdown calls,
     * such as the hook after an explicit shutdown, do nothing.
     */
    private static boolean isActive_ = false;

    /**
     * The internal list of scheduled tasks.
     */
    private final Map<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>> scheduledTasks_ = new HashMap<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>>();

    /**
     * The scheduled executor service used.
     */
    private final ScheduledExecutorService scheduledExecutorService_ = Executors.newScheduledThreadPool(NUM_EXECUTOR_THREADS);

    /**
     * The cached concurrent executor service used.
     */
    private final ExecutorService cachedExecutorService_ = Executors.newCachedThreadPool();

    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance.
     */
    public static synchronized ConcurrentTaskManager getInstance(final TransactionId tid) {
        // Created lazily under the class lock. The cleanup task is started at once, and a shutdown
        // hook stops both pools at JVM exit. Both reuse the first caller's tid.
        if (instance_ == null) {
            instance_ = new ConcurrentTaskManager();
            instance_.addAndStartTask(new CleanupTask(tid), tid);
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    ConcurrentTaskManager.getInstance(tid).shutdown(new PrintWriter(System.out), tid);
                }
            }, "ScheduledTaskManager-ShutdownHook"));
        }
        return instance_;
    }

    /**
     * Creates a new instance.
     */
    private ConcurrentTaskManager() {
        isActive_ = true;
    }

    /**
     * Adds a new scheduled task.
     * Note that singleton tasks may only be added once!
     *
     * @param newTask  the new task that is added
     * @param tid  for debug output
     *
     * @throws IllegalStateException if the {@link ScheduledExecutorService} has already been shut down or if the new task is already scheduled.
     */
    public synchronized void addTask(ConcurrentTask newTask, TransactionId tid) {
        // Only the scheduled pool is checked. shutdown stops both pools together.
        if (scheduledExecutorService_.isShutdown()) {
            throw new IllegalStateException("The executor service has already been shut down.");
        }
        // A task that was ever started cannot be added again, even after it has finished.
        if (newTask.isScheduled()) {
            throw new IllegalStateException("Each instance can only be added once");
        }

        // For singletons, finished instances are purged first, so only an unfinished one blocks
        // the new task. cleanup returns null for an emptied collection.
        Collection<ConcurrentTask> scheduledTasks = newTask.isSingleton()
                                                    ? cleanup(scheduledTasks_.get(newTask.getClass()))
                                                    : scheduledTasks_.get(newTask.getClass());
        if (scheduledTasks != null) {
            // there already is a collection of the same task instances
            if (newTask.isSingleton()) {
                final String msg = new StringBuilder().append("Scheduled task \"")
                                   .append(newTask.getClass().getName())
                                   .append("\" is implemented as singleton, but already part of the ")
                                   .append(getClass().getSimpleName()).toString();
                LOGGER.error(tid, msg, null);
                throw new IllegalStateException(msg);
            }
            // add to that collection
            scheduledTasks.add(newTask);
        }
        else {
            // brand new task, add a new entry to the list of scheduled tasks
            LOGGER.info(tid, new StringBuilder().append("Adding scheduled task \"")
                             .append(newTask.getClass().getName()).append("\" to the ")
                             .append(getClass().getSimpleName()).toString(),
                        null);
            // Wrapped in ArrayList because Arrays.asList is fixed-size and later add calls would
            // throw UnsupportedOperationException. This also replaces any emptied collection left
            // by the singleton purge.
            scheduledTasks_.put(newTask.getClass(), new ArrayList(Arrays.asList(new ConcurrentTask[] {newTask})));
        }
    }

    /**
     * Holding the manager lock across add and start keeps startTasks from starting the same task
     * in between. For a ScheduledTask, the future returned is the one produced by its schedule
     * method.
     */
    public synchronized <E> Future<E> addAndStartTask(ConcurrentTask <E> newTask, TransactionId tid) {
        addTask(newTask, tid);
        newTask.start(cachedExecutorService_, scheduledExecutorService_);
        return newTask.future_;
    }

    /**
     * Starts the scheduled task(s).
     * Note that they will not be launched until you call this method.
     */
    public synchronized void startTasks() {
        for (Collection<ConcurrentTask> tasks : scheduledTasks_.values()) {
            for (ConcurrentTask task : tasks) {
                // Only never-started tasks are launched. Finished tasks are not rerun.
                if (!task.isScheduled()) {
                    task.start(cachedExecutorService_, scheduledExecutorService_);
                }
            }
        }
        return;
    }

    /**
     * Terminates all scheduled tasks.
     * Blocks until all are cancelled or a timeout occurs, invoking <code>shutdownNow</code> if necessary.
     *
     * @param pw  line-by-line status update goes here.
     * @param tid for debug output
     */
    public synchronized void shutdown(final PrintWriter pw, final TransactionId tid) {
        // The body runs once per process, whether shutdown is called explicitly or by the hook.
        if (isActive_) {
            isActive_ = false;
            final String msg = "Shutting down executor services. Please allow up to 40 seconds to complete running tasks.";
            LOGGER.info(tid, msg, null);
            pw.println(msg);
            pw.flush();
            // Each pool waits in its own thread, up to 20 s and then up to 20 s more after
            // shutdownNow. Running both in parallel bounds the total at about 40 s, as the message
            // says.
            final Thread t1 = shutdownAndAwaitTermination(scheduledExecutorService_, pw, tid);
            final Thread t2 = shutdownAndAwaitTermination(cachedExecutorService_, pw, tid);
            try {
                // Joining keeps the caller, such as the shutdown hook, from returning before both
                // pools end or time out. An interrupt during the first join skips the second.
                t1.join();
                t2.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Thread shutdownAndAwaitTermination(final ExecutorService pool, final PrintWriter pw, final TransactionId tid) {
        // Called on the caller's thread, so new submissions are refused before the waiting thread
        // even starts.
        pool.shutdown(); // Disable new tasks from being submitted
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!pool.awaitTermination(20, TimeUnit.SECONDS)) {
                        String msg;
                        if (pool instanceof ScheduledExecutorService) {
                            msg = new StringBuilder().append("Scheduled executor service shutting down NOW:\n").append(toString()).toString();
                            LOGGER.warn(tid, msg, null);
                            pw.println(msg);
                            pw.flush();

                            pool.shutdownNow(); // Cancel currently executing tasks
                        }
                        else {
                            // shutdownNow returns the tasks that never started, and these are
                            // listed in the message.
                            msg = new StringBuilder().append("Cached executor service shutting down NOW: ").append(pool.shutdownNow()).toString();
                            LOGGER.warn(tid, msg, null);
                            pw.println(msg);
                            pw.flush();
                        }
                        pool.shutdownNow(); // Cancel currently executing tasks
                        // Wait a while for tasks to respond to being cancelled
                        if (!pool.awaitTermination(20, TimeUnit.SECONDS)) {
                            msg = new StringBuilder().append(pool.getClass().getName()).append(" did not terminate").toString();
                            LOGGER.warn(tid, msg, null);
                            pw.println(msg);
                            pw.flush();
                        }
                    }
                }
                catch (InterruptedException ie) {
                    // (Re-)Cancel if current thread also interrupted
                    pool.shutdownNow();
                    // Preserve interrupt status
                    Thread.currentThread().interrupt();
                }
            }
        }, new StringBuilder().append(pool.getClass().getName()).append(" shutdown thread").toString());
        t.start();
        return t;
    }

    /**
     * Clean-up method.
     * Removes all {@link ConcurrentTask} instances from the given collection which have already finished.
     *
     * @param tasks  the collection of tasks to clean up.
     * @return <code>null</code> if the collection is null, empty or only consists of finished tasks; the given collection, if not.
     */
    protected final synchronized Collection<ConcurrentTask> cleanup(final Collection<ConcurrentTask> tasks) {
        if (tasks == null) {
            return null;
        }
        else {
            // Edits the given collection in place. Finished tasks are gathered first because
            // removing while iterating would throw ConcurrentModificationException.
            final Collection<ConcurrentTask> tasksToBeRemoved = new ArrayList<ConcurrentTask>();
            for (ConcurrentTask task : tasks) {
                if (task.hasFinished()) {
                    tasksToBeRemoved.add(task);
                }
            }
            tasks.removeAll(tasksToBeRemoved);
        }
        // Returns null for an empty collection, including one emptied here. Callers treat null as
        // having no active tasks.
        return (tasks.size() == 0) ? null : tasks;
    }

    /**
     * Clean-up method.
     * Removes all {@link ConcurrentTask} instances from the internal list which have already finished.
     *
     * Task classes whose tasks have all finished are removed from the list
     * of scheduled tasks, i.e. they are no longer managed by the {@link ConcurrentTaskManager}.
      */
    protected final synchronized void cleanup() {
        // Keys are gathered first for the same reason; removing during entrySet iteration would
        // fail.
        final Collection<Class<? extends ConcurrentTask>> entriesToBeRemoved = new ArrayList<Class<? extends ConcurrentTask>>();
        for (Map.Entry<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>> entry : scheduledTasks_.entrySet()) {
            if (cleanup(entry.getValue()) == null) {
                entriesToBeRemoved.add(entry.getKey());
            }
        }
        for (Class<? extends ConcurrentTask> clazz : entriesToBeRemoved) {
            scheduledTasks_.remove(clazz);
        }
        return;
    }

    /**
     * Returns a nice string representation.
     * @return a nice string representation.
     */
    public synchronized String toString() {
        if (scheduledTasks_.size() == 0) {
            return "<ScheduledTaskManager />";
        }
        final StringBuilder sb = new StringBuilder("<ScheduledTaskManager>\n");
        for (Map.Entry<Class<? extends ConcurrentTask>, Collection<ConcurrentTask>> entry : scheduledTasks_.entrySet()) {
            sb.append("  <").append(entry.getKey().getName()).append(">\n");
            for (ConcurrentTask task : entry.getValue()) {
                sb.append("    ").append(task).append("\n");
            }
            sb.append("  </").append(entry.getKey().getName()).append(">\n");
        }
        // Runs after the text is built, so the output still lists finished tasks that this call
        // then removes.
        cleanup();
        return sb.append("</ScheduledTaskManager>").toString();
    }
}
