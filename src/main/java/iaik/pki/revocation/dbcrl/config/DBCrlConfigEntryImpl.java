package iaik.pki.revocation.dbcrl.config;

import iaik.x509.X509Certificate;

/**
 * Container class for the information to download one CRLfile.
 * 
 * 
 */
public class DBCrlConfigEntryImpl implements DBCrlConfigEntry {

    /**
     * Amount of time to be added to the back of the most recent CRL.<br>
     * <br>
     * E.g.: If a revocation is ocured at a point in time just after a CRL is published, without
     * adding this interval the checking application will not be able to be aware of this
     * revocation.
     */
    private long maxRevocationAge_ = 0;

    /**
     * The certificate of the issuer of the CRL.
     */
    private X509Certificate issuerCert_ = null;

    /**
     * URL of the CRL file.
     */
    private String url_;

    /**
     * other URLs to be able to download the CRLfile.
     */
    private String[] additionalUrls_ = null;

    /**
     * @return URL to the CRL.
     */
    public String getUrl() {
        return url_;
    }

    /**
     * Returns a list with URLs for the CRL distribution points.
     * 
     * @return a list with URLs for the CRL distribution points.
     */
    public String[] getAdditionalUrls() {
        return additionalUrls_;
    }

    /**
     * Set the URLs for the distribution points.
     * 
     * @param dpUrls
     *            all URLs, first will be used as primary URL all others as additional URLs.
     */
    public void setUrls(final String[] dpUrls) {

        // dpUrls must hold at least one element. A null or empty array throws here.
        url_ = dpUrls[0];

        int length = dpUrls.length;

        // With a single URL there are no additional URLs.
        additionalUrls_ = null;
        if (length > 1) {

            additionalUrls_ = new String[length - 1];
            for (int i = 1; i < length; i++) {
                // Shifts by one. {"a","b","c"} gives url_ "a" and additional URLs {"b","c"}.
                additionalUrls_[i - 1] = dpUrls[i];
            }
        }
    }

    /**
     * Constructor, when an entry is configured the minimum information needed is the issuer
     * certificate and the MaxRevocationDifference.
     * 
     * @param maxRevocationAge
     *            difference of maximum delay, when a CRL is downloaded.
     * 
     * @param issuerCert
     *            which signed the CRL.
     */
    public DBCrlConfigEntryImpl(final long maxRevocationAge,
            final X509Certificate issuerCert) {

        maxRevocationAge_ = maxRevocationAge;
        issuerCert_ = issuerCert;
    }

    /**
     * @return difference of maximum delay, when a CRL is downloaded.
     */
    public long getMaxRevocationAge() {
        return maxRevocationAge_;
    }

    /**
     * Set the maxRevocationAge to a new value.
     * 
     * @param maxRevocationAge
     *            difference of maximum delay, when a CRL is downloaded.
     */
    public void setMaxRevocationAge(final long maxRevocationAge) {
        this.maxRevocationAge_ = maxRevocationAge;
    }

    /**
     * @return the certificate of the CRLs signer.
     */
    public X509Certificate getIssuerCertificate() {
        return issuerCert_;
    }

    /**
     * Sets the issuer certificate to a new certificate.
     * 
     * @param issuerCert
     *            the new issuer certificate.
     */
    public void setIssuerCertificate(final X509Certificate issuerCert) {
        issuerCert_ = issuerCert;
    }
}
