package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.Date;

/**
 * Determines the revocation status of a certificate.
 */
public interface CertificateStatusChecker {

    /**
     * Configures this checker. A checker can be configured only once.
     *
     * @param config the revocation configuration
     * @throws StatusCheckingException if the checker is already configured
     */
    public void configure(RevocationConfiguration config) throws StatusCheckingException;

    /**
     * Sets the store this checker obtains revocation information from.
     *
     * @param store the revocation source store
     */
    public void setRevocationSourceStore(RevocationSourceStore store);

    /**
     * Determines the revocation status of a certificate.
     *
     * @param certificate the certificate whose status is checked
     * @param caBooleanSet <code>true</code> if the certificate is a CA certificate
     * @param issuerCertificate the issuer certificate of <code>certificate</code>
     * @param issuerPublicKey the public key of the issuer
     * @param concernedDate the date the status is checked for
     * @param chainingMode the chaining mode, "pkix" or "chain"
     * @param supplementalRevocationSources revocation information given by the caller, may be
     *            <code>null</code>
     * @param tProfile the profile deciding which signers of revocation information are trusted
     * @param rProfile the revocation profile
     * @param tid the transaction id, for logging
     * @return the revocation status
     * @throws X509ExtensionException if an extension of the certificate cannot be read
     * @throws StatusCheckingException if the status cannot be checked
     */
    public RevocationStatus getCertificateStatus(X509Certificate certificate, boolean caBooleanSet,
            X509Certificate issuerCertificate, PublicKey issuerPublicKey, Date concernedDate,
            String chainingMode, SupplementalRevocationSources supplementalRevocationSources,
            RevocationTrustProfile tProfile, RevocationProfile rProfile, TransactionId tid)
            throws X509ExtensionException, StatusCheckingException;
}
