package iaik.pki.revocation;

import java.security.cert.X509Certificate;

/**
 * Per-profile settings for revocation checking.
 */
public interface RevocationProfile {

    /**
     * Returns how old revocation information from the given distribution point may be.
     *
     * @param distributionPointUri the URI of the distribution point
     * @return the age in milliseconds; a negative value means the information is always fetched
     *         again, 0 means it is used until its next update time
     */
    public long getMaxRevocationAge(String distributionPointUri);

    /**
     * Returns the order in which the revocation services are asked for the status of the given
     * certificate.
     *
     * @param forCertificate the certificate whose status is checked
     * @return the service types, each one of {@link RevocationSourceTypes#ALL}
     */
    public String[] getPreferredServiceOrder(X509Certificate forCertificate);

    /**
     * Returns the hash algorithm for the certificate identifiers of OCSP requests.
     *
     * @return the name of the hash algorithm
     */
    public String getOCSPRequestHashAlgorithm();
}
