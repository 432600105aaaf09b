package iaik.pki.revocation.dbcrl.concurrent.impl;

import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.concurrent.ConcurrentTaskManager;
import iaik.pki.revocation.dbcrl.concurrent.ScheduledTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.pki.store.revocation.j15.RevocationFactory15;
import iaik.x509.X509Certificate;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Task, which initializes the crl entries in the database. The CRL is downloaded and added
 * to the database. The CRL lifecycle values stored in the database are then used to
 * schedule a <tt>CertificateUpdateTask</tt> with suitable delays between
 * look ups for changes in the CRL. If no lifecycle values are available, the task is
 * rescheduled, up to {@link #NUMBER_OF_TRIES} times.
 * 
 * 
 */
public class DatabaseInitializeTask extends ScheduledTask {

    /**
     * the interface to the DB.
     */
    private final RevCertDBStore dbStore_;

    /**
     * different values for different CRLs.
     */
    private final DBCrlConfigEntry config_;

    /**
     * for this CRL, used to decode the values in the CRL.
     */
    private final X509Certificate issuerCert_;

    /**
     * the maximum revocation age configured for this CRL.
     */
    private final long maxRevocationAge_;

    /**
     * Number of tries before giving up.
     */
    public static final int NUMBER_OF_TRIES = 5;

    /**
     * The delay in seconds before a rescheduled task runs.
     */
    public static final long RESCHEDULE_DELAY_IN_SEC = 60 * 60;

    /**
     * Counts the attempt this task stands for. A retry is only queued while it is below
     * NUMBER_OF_TRIES. A chain started with 1 runs attempts 1 to 5.
     */
    private final int tryNr_;

    private final long initialDelayInSeconds_;

    private String crlRootDir_;

    /**
     * Constructor for the DatabaseInitializeTask class.
     * 
     * @param dbStore interface to DB.
     * 
     * @param config
     *            configuration parameter.
     * 
     * @param issuerCert
     *            for this CRL, used to decode the values in the CRL.
     * @param timesCalled
     *            the number of times this task has been tried.
     * @param initialDelayInSeconds
     *            the delay in seconds before the task runs.
     * 
     * @param crlRootDir
     *            the root directory, to initialize a db entry of a downloaded CRL.
     * 
     * @param tid
     *            the transaction id, used by this task.
     */
    public DatabaseInitializeTask(
            final RevCertDBStore dbStore,
            final DBCrlConfigEntry config,
            final X509Certificate issuerCert,
            final int timesCalled,
            final long initialDelayInSeconds,
            final String crlRootDir,
            final TransactionId tid) {

        super(tid);

        dbStore_ = dbStore;
        config_ = config;
        issuerCert_ = issuerCert;
        // Read once here, so later changes to the config entry do not affect this task.
        maxRevocationAge_ = config.getMaxRevocationAge();
        tryNr_ = timesCalled;
        initialDelayInSeconds_ = initialDelayInSeconds;
        crlRootDir_ = crlRootDir;
    }

    /**
     * Currently not interuptable.
     * 
     * @return always false.
     */
    @Override
    protected boolean isInteruptable() {
        return false;
    }

    /**
     * This class can be scheduled multiple times.
     * 
     * @return always false.
     */
    @Override
    protected final boolean isSingleton() {
        return false;
    }

    /**
     * Schedule this task to run after the initial delay and then every 100000 seconds until
     * it cancels itself.
     * 
     * @return the future object created by the scheduling operation.
     * @param executorService
     *            the executorService, which schedules this.
     */
    @Override
    protected ScheduledFuture<?> schedule(
            final ScheduledExecutorService executorService) {

        // The 100000 second period (about 27.8 hours) only matters if the task is not cancelled.
        // executeScheduled cancels its own future at the end of a run.
        return executorService.scheduleAtFixedRate(this,
                                                   initialDelayInSeconds_,
                                                   (long) 100000,
                                                   TimeUnit.SECONDS);
    }

    /**
     * Downloads the CRL and inserts the information in a new <tt>CertificateUpdateTask</tt> which
     * checks for updates in a data-base-specific amount of time.<br>
     * If no entry is in DB for the lifecycle of this CRL, a new <tt>DatabaseInitializeTask</tt>
     * will be scheduled.
     */
    @Override
    protected void executeScheduled() throws Exception {

        RevCertCRLDownloader downloader =
            new RevCertCRLDownloader(dbStore_, crlRootDir_, tid_);

        log_.debug(tid_,
                   "Going to download the CRL file and add it to the database.", null);
        // The download comes before the lifecycle lookup, so the lookup sees the CRL stored by
        // this run. A failed download is only logged: without a CRL of the URL in the database
        // the lifecycle is then missing, and the task is rescheduled.
        try {
            downloader.downloadCRLAndAddToDB(config_, issuerCert_);
        } catch (Exception e) {
            log_.error(tid_, "Could not download the CRL or add it to the database.", e);
        }

        log_.debug(tid_,
                   "database is initialized, so won't be scheduled any more", null);
        Set<Long> dbResult = null;

        // A store failure is only logged. dbResult then stays null and takes the same retry path
        // as a missing lifecycle.
        try {
            dbResult = dbStore_.getCRLLifecycle(config_.getUrl(), tid_);
        } catch (DBStoreException e) {
            log_.error(tid_,
                       "Could not get values from DB to calculate initialDelayInMinutes and periodicDelayInMinutes for the update threads, using default.",
                       e.getCause());
        }

        if (dbResult != null) {

            // delays[0] is used as the initial delay and delays[1] as the period of the update
            // task, both in seconds.
            long[] delays =
                RevocationFactory15.getDelays(maxRevocationAge_, dbResult);

            ConcurrentTaskManager taskManager =
                ConcurrentTaskManager.getInstance(tid_);

            taskManager.addTask(new CertificateUpdateTask(dbStore_, config_,
                    issuerCert_, delays[0], delays[1], crlRootDir_, tid_),
                                tid_);

            // Starts the newly added update task, which then keeps this CRL current.
            taskManager.startTasks();

        } else {
            if (tryNr_ < DatabaseInitializeTask.NUMBER_OF_TRIES) {
                ConcurrentTaskManager taskManager =
                    ConcurrentTaskManager.getInstance(tid_);

                // The retry waits RESCHEDULE_DELAY_IN_SEC (3600 seconds) and carries the attempt
                // number one higher.
                taskManager.addTask(new DatabaseInitializeTask(dbStore_,
                        config_, issuerCert_, tryNr_ + 1,
                        DatabaseInitializeTask.RESCHEDULE_DELAY_IN_SEC,
                        crlRootDir_,
                        tid_), tid_);

                taskManager.startTasks();
            } else {
                // After the last attempt nothing more is scheduled for this CRL.
                log_.fatal(tid_,
                           "Could not download CRL, used all "
                               + DatabaseInitializeTask.NUMBER_OF_TRIES
                               + " tries, CRL will NOT be in database, this will cause failures .", null);
            }
        }
        // Reached also after a failed download. It stops further fixed-rate runs. false lets
        // the current run finish without an interrupt.
        future_.cancel(false);
    }
}
