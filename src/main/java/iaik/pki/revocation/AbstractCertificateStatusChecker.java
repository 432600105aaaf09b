package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.Configurator;
import iaik.pki.store.revocation.RevocationSourceStore;

import java.security.PublicKey;

/**
 * Shared base for status checkers. It allows only one configure call and picks the key parameter
 * checker once, when the class is loaded.
 */
abstract class AbstractCertificateStatusChecker {

    /**
     * The log utility.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    protected RevocationConfiguration config_;
    /**
     * Static, so every checker instance uses the same key parameter checker.
     */
    protected static KeyParamsChecker keyParamsChecker_;

    /**
     * Points to a store where {@link iaik.pki.store.revocation.RevocationSourceInformation}s can be read out (and maybe
     * cached).
     */
    protected RevocationSourceStore revocationSourceStore_;

    static {
        // Determine checker to check key params
        boolean useDefaultChecker = true;

        if (Configurator.isEccelerateInstalled()) {
            try {
                // The class is loaded by name, so this class does not need it to link when it is
                // absent.
                Class clazz = Class
                        .forName("iaik.pki.revocation.J15KeyParamsChecker");

                keyParamsChecker_ = (KeyParamsChecker) clazz.newInstance();
                useDefaultChecker = false;

            } catch (Exception e) {
                log_.warn(null,
                        "Could not install J15 key params checker. Using default one.",
                        null);
            }
        }

        if (useDefaultChecker) {

            keyParamsChecker_ = new DefaultKeyParamsChecker();
        }
    }

    /**
     * A checker can be configured only once. A second call throws even if it passes the same
     * configuration. The method is synchronized so two threads cannot both see config_ as null.
     */
    public synchronized void configure(RevocationConfiguration config) throws StatusCheckingException {
        if (config == null) {

            throw new NullPointerException("Can't configure with null");
        }

        if (config_ == null) {

            config_ = config;

        } else {

            throw new StatusCheckingException(
                    "CRLCertificateStatusChecker already configured", null,
                    DefaultCertificateStatusChecker.class.getName() + ":2");
        }
    }

    public void setRevocationSourceStore(RevocationSourceStore store) {
        if (store == null) {

            throw new NullPointerException("Revocation source store must not be null");
        }

        revocationSourceStore_ = store;
    }

    /**
     * Checks weather a key is appropriate or not.
     * 
     * @param key
     *            the key.
     * @return true in case of a valid key, false otherwise.
     */
    protected boolean checkParams(PublicKey key) {

        return keyParamsChecker_.checkParams(key);
    }

}
