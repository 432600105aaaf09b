package iaik.pki.revocation;

import iaik.pki.revocation.dbcrl.config.DBCrlConfig;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Configuration of revocation checking.
 */
public interface RevocationConfiguration {

    /**
     * Returns the distribution points to use instead of those named in the certificate.
     *
     * @param cert the certificate whose status is checked
     * @param issuer the issuer certificate of <code>cert</code>
     * @param validationDate the date the status is checked for
     * @return a set of {@link DistributionPoint} objects; empty or <code>null</code> if none are
     *         configured for this certificate
     */
    public Set getAlternativeDistributionPoints(X509Certificate cert, X509Certificate issuer,
            Date validationDate);

    /**
     * Tells whether the checks required for indirect CRLs are skipped for CRLs from alternative
     * distribution points.
     *
     * @return <code>true</code> if these checks are skipped
     */
    public boolean skipIndirectCRLCheckForAlternativeDistributionPoints();

    /**
     * Returns the OCSP responders that must confirm by a CertHash extension that they know the
     * certificate they answer for.
     *
     * @return a set of responder URLs, possibly containing "ALL" for every responder, or
     *         <code>null</code> if there are none
     */
    public Set getPositiveOCSPResponders();

    /**
     * Returns how long the given CRL issuer keeps expired certificates on its CRLs.
     *
     * @param issuerName the (normalized) name of the CRL issuer
     * @return the interval in days; <code>null</code> or 0 if not known, a negative value if
     *         expired certificates are never removed
     */
    public Integer getCrlRetentionInterval(String issuerName);

    /**
     * Tells whether the revocation information used for a status shall be kept and returned with
     * the result.
     *
     * @return <code>true</code> if revocation information shall be kept
     */
    public boolean getKeepRevocationInfo();

    /**
     * Returns the configuration of CRLs kept in a database.
     *
     * @return the database CRL configuration, or <code>null</code> if none
     */
    public DBCrlConfig getDataBaseCRLConfig();

    /**
     * Tells whether revocation information of the given type from the given distribution point
     * shall be archived.
     *
     * @param type the type of the revocation information, "crl" or "ocsp"
     * @param uri the distribution point
     * @return <code>true</code> if the revocation information shall be archived
     */
    public boolean archiveRevocationInfo(String type, String uri);
}
