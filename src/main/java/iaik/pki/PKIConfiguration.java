package iaik.pki;

import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;

/**
 * The configuration of the PKI module, given to
 * {@link PKIFactory#configure(PKIConfiguration, iaik.logging.TransactionId)}.
 *
 * @see DefaultPKIConfiguration
 */
public interface PKIConfiguration {

    /**
     * Returns the configuration of the cert stores.
     *
     * @return the cert store configuration
     */
    CertStoreConfiguration getCertStoreConfiguration();

    /**
     * Returns the configuration of the revocation checking.
     *
     * @return the revocation configuration
     */
    RevocationConfiguration getRevocationConfiguration();

    /**
     * Returns the configuration of the archive of revocation information.
     *
     * @return the archive configuration, or <code>null</code> if nothing is archived
     */
    ArchiveConfiguration getArchiveConfiguration();

    /**
     * Returns the configuration of the path validation.
     *
     * @return the validation configuration
     */
    ValidationConfiguration getValidationConfiguration();

    /**
     * Returns the connect timeout for HTTP and LDAP connections.
     *
     * @return the timeout in milliseconds
     */
    int getConnectTimeout();

    /**
     * Returns the read timeout for HTTP and LDAP connections.
     *
     * @return the timeout in milliseconds
     */
    int getReadTimeout();
}
