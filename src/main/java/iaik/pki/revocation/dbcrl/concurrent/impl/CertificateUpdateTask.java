package iaik.pki.revocation.dbcrl.concurrent.impl;

import iaik.logging.TransactionId;
import iaik.pki.revocation.dbcrl.concurrent.ScheduledTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.x509.X509Certificate;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Task runs regularly and looks for updates of the certificates in the db.
 * 
 * 
 */
public class CertificateUpdateTask extends ScheduledTask {

    /**
     * Delay before the first run, in seconds.
     */
    private final long initialDelayInSeconds_;

    /**
     * Period between the starts of two runs, in seconds.
     */
    private final long periodicDelayInSeconds_;

    private final RevCertDBStore dbStore_;

    private final DBCrlConfigEntry config_;

    private final X509Certificate issuerCert_;

    private String crlRootDir_;

    /**
     * Constructor for the CertificateUpdateTask class. Default delay times are used
     * (60 seconds initial delay, then every 3 hours).
     * 
     * @param dbStore the interface to the db.
     * @param config differnet values for diffenrent CRLs.
     * @param issuerCert for this CRL, used to decode the values in the CRL.
     * 
     * @param crlRootDir the root directory, to initialize a DB entry of a downloaded CRL.
     * 
     * @param tid the transaction id, used for logging purpose.
     */
    public CertificateUpdateTask(final RevCertDBStore dbStore,
            final DBCrlConfigEntry config,
            final X509Certificate issuerCert,
            final String crlRootDir,
            final TransactionId tid) {

        super(tid);

        dbStore_ = dbStore;
        config_ = config;
        issuerCert_ = issuerCert;
        crlRootDir_ = crlRootDir;
        // 60 seconds before the first run.
        initialDelayInSeconds_ = 60L;
        // 10800 seconds, which is 3 hours between runs.
        periodicDelayInSeconds_ = 10800L;
    }

    /**
     * Constructor for the CertificateUpdateTask class.
     * 
     * @param dbStore
     *            the interface to the DB.
     * @param config
     *            differnet values for diffenrent CRLs.
     * @param issuerCert
     *            for this CRL, used to decode the values in the CRL.
     * @param initialDelayInSeconds
     *            the delay in seconds before the first execution.
     * @param periodicDelayInSeconds
     *            the period in seconds between two executions, used to adapt the download
     *            interval to the CRL's maxRevocation age.
     * @param crlRootDir
     *            the root directory, to initialize a db entry of a downloaded CRL.
     * @param tid
     *            the transaction id, used for logging purpose.
     */
    public CertificateUpdateTask(final RevCertDBStore dbStore,
            final DBCrlConfigEntry config,
            final X509Certificate issuerCert,
            final long initialDelayInSeconds,
            final long periodicDelayInSeconds,
            final String crlRootDir,
            final TransactionId tid) {

        super(tid);

        dbStore_ = dbStore;
        config_ = config;
        issuerCert_ = issuerCert;
        crlRootDir_ = crlRootDir;
        initialDelayInSeconds_ = initialDelayInSeconds;
        periodicDelayInSeconds_ = periodicDelayInSeconds;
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
     * Schedules the task to run at a fixed rate (is executed over and over).
     * 
     * @return the future object created by the scheduling operation.
     * 
     * @param executorService the executorService, which schedules this.
     */
    @Override
    protected ScheduledFuture<?> schedule(
            final ScheduledExecutorService executorService) {

        // With a fixed rate, a run that takes longer than the period delays the next start. Runs
        // of this task never overlap.
        return executorService.scheduleAtFixedRate(this,
                initialDelayInSeconds_,
                periodicDelayInSeconds_,
                TimeUnit.SECONDS);
    }

    /**
     * Execute the task, download the CRL and add it to the db.
     */
    @Override
    protected void executeScheduled() throws Exception {

        dbStore_.getMostRecentCRL(
                config_.getUrl(),
                issuerCert_.getIssuerDN().getName(),
                tid_);

        // A new downloader is built for each run, with the same store, root directory and
        // transaction id.
        RevCertCRLDownloader downloader =
            new RevCertCRLDownloader(dbStore_, crlRootDir_, tid_);

        // The issuer certificate is passed with the config because the CRL signature is checked
        // against its key.
        downloader.downloadCRLAndAddToDB(config_, issuerCert_);
    }
}
