package iaik.pki.revocation;

/**
 * The OCSPDistributionPoint is used to store information about
 * a location from which information about the Certificate revocation
 * status can be obtained.
 *
 */
public class OCSPDistributionPointImpl extends DistributionPointImpl implements OCSPDistributionPoint {

    /**
     * Default constructor.
     * Only for internal use.
     *
     */
    protected OCSPDistributionPointImpl() {
        super();
        return;
    }

    /**
     * Creates a new OCSPDistributionPointImpl from the given URI.
     *
     * @param uri   the OCSP URI of the Distribution Point
     */
    public OCSPDistributionPointImpl(String uri) {
        // The type is fixed to "ocsp", which equals compares.
        super("ocsp", uri);
        return;
    }

    /**
     * Returns a hashCode for this DistributionPointImpl.
     *
     * @return the hashCode for this DistributionPointImpl
     */
    public int hashCode() {
        // Hashes the URI only. This is consistent with equals, since equal points share the URI.
        return uri_.hashCode();
    }

    /**
     * Check two OCSP DistributionPoints for equality.
     * Two OCSP DistributionPoints are equal iff both have the same type
     * and have equal OCSP URIs.
     *
     * @param other  the other object.
     * @return boolean, true if objects are equal, otherwise false.
     */
    public boolean equals(Object other) {
        // Accepts any OCSPDistributionPoint implementation, not just this class. A null argument
        // fails instanceof and yields false.
        if (other instanceof OCSPDistributionPoint) {
            final OCSPDistributionPoint dp = (OCSPDistributionPoint) other;
            if (type_.equals(dp.getType()) && uri_.equals(dp.getUri())) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
