/*
 * Keeps one process-wide factory that holds a revocation configuration and a revocation source
 * store, and builds a fresh DefaultCertificateStatusChecker from them on every request. configure
 * must run before getCertificateStatusChecker. Both methods synchronize on the factory, so each
 * checker gets a configuration and a store set by the same configure call.
 */
package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationSourceStore;

/**
 * Hands out configured certificate status checkers. A new checker is created for each call of
 * {@link #getCertificateStatusChecker()}.
 */
public class CertificateStatusCheckerFactory {

    /**
     * The single instance.
     */
    protected static CertificateStatusCheckerFactory instance_ = new CertificateStatusCheckerFactory();

    /**
     * The configuration passed to every checker.
     */
    protected RevocationConfiguration config_;

    /**
     * The store every checker obtains revocation information from.
     */
    protected RevocationSourceStore revocationSourceStore_;

    /**
     * Use {@link #getInstance()}.
     */
    protected CertificateStatusCheckerFactory() {
    }

    /**
     * Returns the single instance of this factory.
     *
     * @return the factory
     */
    public static CertificateStatusCheckerFactory getInstance() {
        // The instance is created when the class is initialized, so every caller shares it and its
        // configuration.
        return instance_;
    }

    /**
     * Configures this factory. A later call replaces the configuration for checkers created
     * afterwards.
     *
     * @param config the revocation configuration
     * @param store the store the checkers obtain revocation information from
     */
    public synchronized void configure(RevocationConfiguration config, RevocationSourceStore store) {
        // Both arguments are checked before either field is assigned, so a rejected call leaves
        // the previous configuration in place.
        if (config == null) {
            throw new NullPointerException("Revocation configuration must not be null.");
        }
        if (store == null) {
            throw new NullPointerException("Revocation source store must not be null.");
        }
        config_ = config;
        revocationSourceStore_ = store;
    }

    /**
     * Creates a new, configured certificate status checker.
     *
     * @return the checker
     * @throws StatusCheckingException if this factory is not yet configured or the checker cannot
     *             be configured
     */
    public synchronized CertificateStatusChecker getCertificateStatusChecker()
            throws StatusCheckingException {
        // Only config_ is tested, because configure never sets it without a non-null store. A set
        // config_ therefore implies a store is present.
        if (config_ == null) {
            throw new StatusCheckingException("Certificate status checker factory not yet configured.",
                    null, getClass().getName() + ":1");
        }
        // A new checker per call also fits the rule that a checker can be configured only once. It
        // is configured before its store is set.
        CertificateStatusChecker checker = new DefaultCertificateStatusChecker();
        checker.configure(config_);
        checker.setRevocationSourceStore(revocationSourceStore_);
        return checker;
    }
}
