package iaik.pki.revocation.dbcrl.config;

import iaik.x509.X509Certificate;

/**
 * The information needed to download one CRL into the database.
 */
public interface DBCrlConfigEntry {

    /**
     * Returns the primary URL of the CRL.
     *
     * @return the URL of the CRL
     */
    public String getUrl();

    /**
     * Returns further URLs the CRL can be downloaded from.
     *
     * @return the additional URLs, or <code>null</code> if there are none
     */
    public String[] getAdditionalUrls();

    /**
     * Returns the time added after the next update of the most recent CRL before it is downloaded
     * again.
     *
     * @return the maximum revocation age
     */
    public long getMaxRevocationAge();

    /**
     * Returns the certificate of the CRL issuer.
     *
     * @return the certificate that signs the CRL
     */
    public X509Certificate getIssuerCertificate();
}
