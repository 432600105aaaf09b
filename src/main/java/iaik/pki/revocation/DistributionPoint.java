package iaik.pki.revocation;

/**
 * A location from which revocation information for a certificate can be obtained.
 */
public interface DistributionPoint {

    /**
     * Returns the type of revocation information served at this distribution point.
     *
     * @return one of {@link RevocationSourceTypes#ALL}, i.e. "crl" or "ocsp"
     */
    public String getType();

    /**
     * Returns the URI of this distribution point.
     *
     * @return the URI of this distribution point
     */
    public String getUri();
}
