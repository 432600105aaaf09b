package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.PathConstructionFactory;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveFactory;

import java.util.Map;

/**
 * Factory class for performing configuration of the PKI module and
 * for retrieving an {@link iaik.pki.PKIModule} object.
 * <p>
 * An <tt>PKIFactory</tt> object is configured using a
 * {@link iaik.pki.PKIConfiguration} object.
 * Configuring must be done before an {@link iaik.pki.PKIModule} object is
 * retrieved via the {@link #getPKIModule(PKIProfile)} method.
 * </p>
 * <p>
 * A client can only access an <tt>PKIFactory</tt> object by
 * calling {@link #getInstance()}
 * </p>
 * <p>
 * Every <tt>PKIFactory</tt> object configures all external APIs
 * needed by the PKI module.
 * </p>
 * 
 */
public class PKIFactory {

    /**
     * Log instance.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The connect timeout (in milliseconds) being used in order to make
     * HTTP and LDAP connections.
     */
    protected static int connectTimeout_ = 60000;

    /**
     * Read timeout (in milliseconds) for HTTP requests and LDAP operations.
     */
    protected static int readTimeout_ = 60000;

    /**
     * The cert info store set as default store of the created
     * <tt>PKIModule</tt> objects.
     */
    protected CertInfoStore certInfoStore_;

    /**
     * Used to configure certificate path validation module.
     */
    protected ValidationFactory validationFactory_;

    /**
     * Used to configure the path construction module.
     */
    protected PathConstructionFactory pathConstructionFactory_;

    /**
     *  Indicates whether this PKIFactory has already been configured.
     */
    protected boolean configured_;

    /**
     * Creates a <tt>PKIFactory</tt> object.
     */
    protected PKIFactory() {
        configured_ = false;
    }

    /**
     * Points to the unique instance of the <tt>PKIFactory</tt> object.
     */
    protected static PKIFactory instance_ = null;

    /**
     * Returns a <tt>PKIModule</tt> object initialized with the specified
     * profile.
     * <p>
     * Only a configured <tt>PKIFactory</tt> object can be used to retrieve
     * and initialize <tt>PKIModule</tt> objects.
     * </p>
     * @param profile
     *                A {@link PKIProfile} instance the new <tt>PKIModule</tt>
     *                object shall work with.
     *
     * @return A <tt>PKIModule</tt> object that was initialized with the
     * specified profile.
     *
     * @exception PKIException If the <tt>PKIFactory</tt> is not yet
     * configured.
     *
     * @see PKIModule
     */
    public synchronized PKIModule getPKIModule(PKIProfile profile)
    throws PKIException {
        // A null profile is reported as a NullPointerException, not as a PKIException.
        if (profile == null) {
            throw new NullPointerException("PKI profile must not be null.");
        }
        // configured_ is set only as the last step of configure. A configure call that throws
        // midway leaves the flag as it was.
        if (!configured_) {
            throw new PKIException(
                    "PKI module not yet configured.",
                    null,
                    getClass().getName() + ":1");
        }
        // Every call returns a new module. The cert info store and the validation factory are
        // shared by all modules. The path constructor is taken from
        // PathConstructionFactory.getInstance() on each call.
        PKIModule pkiModule = new PKIModuleImpl(profile);
        pkiModule.setDefaultCertInfoStore(certInfoStore_);
        CertPathConstructor certPathConstructor =
            PathConstructionFactory.getInstance().getCertPathConstructor();
        pkiModule.setPathConstructor(certPathConstructor);
        pkiModule.setValidationFactory(validationFactory_);
        return pkiModule;
    }

    /**
     * Returns a <tt>CertificateFinder</tt> object working on the configured
     * cert info store.
     * <p>
     * Only a configured <tt>PKIFactory</tt> object can be used to retrieve and
     * initialize <tt>CertificateFinder</tt> objects.
     * </p>
     * <p>
     * If this method is called it is not required to call {@link
     * #getPKIModule(PKIProfile)} before any action with the
     * <tt>CertificateFinder</tt> can be done.
     * </p>
     *
     * @return A <tt>CertificateFinder</tt> object.
     *
     * @exception PKIException If the <tt>PKIFactory</tt> is not yet
     * configured.
     *
     * @see iaik.pki.CertificateFinder
     */
    public CertificateFinder getCertificateFinder() throws PKIException {
        if (!configured_) {
            throw new PKIException("PKI factory not yet configured.", null, getClass().getName() + ":4");
        }
        // A new finder is created on each call over the current cert info store.
        return new CertificateFinder(certInfoStore_);
    }

    /**
     * Returns the only instance of the <tt>PKIFactory</tt> object.
     *
     * @return The only instance of an <tt>PKIFactory</tt> object.
     */
    public static PKIFactory getInstance() {
        // The second check runs under the class lock, so two threads racing past the first check
        // still create only one instance.
        if (instance_ == null) {
            synchronized (PKIFactory.class) {
                if (instance_ == null) {
                    instance_ = new PKIFactory();
                }
            }
        }
        return instance_;
    }

    /**
     * (Re-)Configures the PKI module.
     * If this <tt>PKIFactory</tt> is already configured when calling this
     * method, the cert stores and the revocation source store are set up
     * anew from the given configuration.
     *
     * @param config
     *               An <tt>PKIConfiguration</tt> object containing all the
     *               configuration data needed by the different API configure
     *               methods.
     * @param tId
     *            TransactionId to keep track of the requests between the
     *            different PKI layers.
     * @exception PKIException Thrown any of the configure methods throws an
     * exception.
     */
    public synchronized void configure(PKIConfiguration config, TransactionId tId)
    throws PKIException {
        // The steps depend on each other in this order. The archive is passed to the revocation
        // factory. The status checker takes the revocation source store from that factory. The
        // validation factory takes the configured status checker factory.
        log_.debug(tId, "Configuring pki module.", null);
        if (config == null) {
            log_.error(tId, "Configuration must not be null.", null);
            throw new NullPointerException("Config must not be null.");
        }
        // Retrieve and configure cert store configuration.
        CertStoreConfiguration csCfg = config.getCertStoreConfiguration();
        if (csCfg == null) {
            log_.error(tId, "Certstore configuration must not be null.", null);
            throw new NullPointerException("Certstore configuration must not be null.");
        }
        CertStoreParameters[] params = csCfg.getParameters();
        if (params == null) {
            log_.error(tId, "Certstore parameters must not be null.", null);
            throw new NullPointerException("Certstore parameters must not be null.");
        } else {
            log_.debug(tId, "Setting up the certstore(s).", null);
            // An empty parameter array is allowed and only logged. The cert info store is then
            // built over zero cert stores.
            if (params.length == 0) {
                log_.warn(tId, "No certstores specified.", null);
            }
            // One cert store is created per parameter entry, in the same order.
            CertStore[] certStores = new CertStore[params.length];
            for (int i = 0; i < certStores.length; i++) {
                certStores[i] = CertStoreFactory.getInstance(params[i], tId);
            }
            log_.debug(tId, "Setting up the cert info store(s).", null);
            certInfoStore_ = CertInfoStoreFactory.getInstance(certStores);
        }
        // configure archive (for later retrieval by RevocationFactory)
        log_.debug(tId, "Setting up the archive.", null);
        ArchiveConfiguration aCfg = config.getArchiveConfiguration();
        Archive archive = null;
        // The archive is optional. Without an archive configuration, null is passed to the
        // revocation factory.
        if (aCfg != null) {
            ArchiveFactory.getInstance().configure(aCfg, tId);
            archive = ArchiveFactory.getInstance().getArchive();
        }
        // setup revocation source store
        log_.debug(tId, "Setting up the revocation source store.", null);
        RevocationConfiguration rCfg = config.getRevocationConfiguration();
        if (rCfg == null) {
            log_.error(tId, "Revocation configuration must not be null.", null);
            throw new NullPointerException("Revocation configuration must not be null.");
        } else {
            // Timeouts are in milliseconds, and zero is accepted; only negative values are
            // rejected. They are static, so they apply to every user of this class.
            connectTimeout_ = config.getConnectTimeout();
            if (connectTimeout_ < 0) {
                throw new PKIException(
                        "Connect timeout specified within PKI configuration" +
                        " must not be negative.",
                        null,
                        getClass().getName() + ":2");
            }
            readTimeout_ = config.getReadTimeout();
            if (readTimeout_ < 0) {
                throw new PKIException(
                        "Read timeout specified within PKI configuration" +
                        " must not be negative.",
                        null,
                        getClass().getName() + ":9");
            }
            // checkDBCrlConfig throws for an incomplete database CRL config and otherwise
            // returns whether one is given.
            boolean supportDBCrls = checkDBCrlConfig(rCfg.getDataBaseCRLConfig());
            RevocationFactory.getInstance(tId, supportDBCrls).configure(rCfg, archive, connectTimeout_, readTimeout_, tId);
        }
        // put revocation store into certificate checker
        log_.debug(tId, "Setting up certificate status checking module.", null);
        // rCfg is non-null here, since a null value threw above. The one-argument getInstance
        // relies on the revocation factory configured just before.
        RevocationSourceStore rss = RevocationFactory.getInstance(tId).getRevocationSourceStore();
        CertificateStatusCheckerFactory.getInstance().configure(rCfg, rss);
        // setup certificate path validation module
        log_.debug(tId, "Setting up certificate path validation module.", null);
        ValidationConfiguration vCfg = config.getValidationConfiguration();
        if (vCfg == null) {
            log_.error(tId, "Validation configuration must not be null.", null);
            throw new NullPointerException("Validation configuration must not be null.");
        }
        validationFactory_ = ValidationFactory.getInstance();
        // The validation configuration must come after the status checker factory is configured,
        // because the validation factory receives that factory.
        validationFactory_.configure(vCfg, CertificateStatusCheckerFactory.getInstance(), tId);
        // setup certificate path construction module
        pathConstructionFactory_ = PathConstructionFactory.getInstance();
        // Path construction reuses the validation configuration and the same timeouts as
        // revocation.
        pathConstructionFactory_.configure(vCfg, connectTimeout_, readTimeout_, tId);

        //set the configured flag to true
        log_.info(tId, "PKI module successfully configured.", null);
        configured_ = true;
    } //void configure(PKIConfiguration)

    /**
     * Returns the <tt>CertInfoStore</tt>.
     * 
     * @return the <tt>CertInfoStore</tt>
     * 
     * @throws PKIException if no <tt>CertInfoStore</tt> has
     * been configured yet.
     */
    public synchronized CertInfoStore getCertInfoStore() throws PKIException {
        // This checks the store itself rather than configured_. The store is assigned early in
        // configure, so it can be set even when a later step threw.
        if (certInfoStore_ == null) {
            throw new PKIException("PKI Module not yet configured.", null, getClass().getName() + ":3");
        }
        return certInfoStore_;
    }

    /**
     * Returns the configured_ flag of this PKI Factory instance.
     * The flag signals whether the PKI factory instance is already configured
     * or not.
     * 
     * @return <code>True</code> if the this PKI factory instance is already
     * configured and <code>false</code> otherwise.
     */
    public boolean isAlreadyConfigured() {
        return configured_;
    }

    /**
     * Checks that a given database crl config specifies a database url,
     * a crl directory and at least one entry.
     */
    private boolean checkDBCrlConfig(DBCrlConfig dbCrlConfig) throws PKIException {
        // A null database CRL config skips every check.
        if (dbCrlConfig != null) {
        	String dbUrl = dbCrlConfig.getDBUrl();
        	if (dbUrl == null) {
        		throw new PKIException("No database url specified in database crl config.", null, getClass().getName() + ":4");
        	} else {
            	// An empty URL is rejected just like a missing one.
            	if (dbUrl.length() == 0) {
            		throw new PKIException("Database url specified in database crl config is empty.", null, getClass().getName() + ":5");
            	}
        	}
        	String crlRootDirectory = dbCrlConfig.getCrlRootDirectory();
        	if (crlRootDirectory == null) {
        		throw new PKIException("No crl directory specified in database crl config.", null, getClass().getName() + ":6");
        	} else {
        		if (crlRootDirectory.length() == 0) {
        			throw new PKIException("crl directory specified pecified in database crl config is an empty string.", null, getClass().getName() + ":7");
        		}
        	}
        	Map dbCrlEntries = dbCrlConfig.getAllEntries();
        	// A null map and an empty map are both rejected, so at least one entry is required.
        	if (dbCrlEntries == null || dbCrlEntries.isEmpty()) {
        		throw new PKIException("No database crls configured in database crl config.", null, getClass().getName() + ":8");
        	}
        }
        return dbCrlConfig != null;
    }
} //class PKIFactory
