/*
 * Holds a distribution point as a source type ("crl" or "ocsp") plus a URI string. Two instances
 * are equal when both values match.
 */
package iaik.pki.revocation;

import iaik.pki.utils.Constants;

/**
 * Collects information about distribution points for CA certificates or CRLs.
 * 
 */
public class DistributionPointImpl implements DistributionPoint {

    /**
     * The type of the distribution point: "crl" or "ocsp".
     */
    protected String type_;

    protected String uri_;

    /**
     * This constructor leaves type_ and uri_ null, so a subclass using it must set both before
     * hashCode, equals or toString is called, because those methods dereference both fields.
     */
    protected DistributionPointImpl() {
        /*
         * Empty constructor for subclasses.
         */
    }

    /**
     * Both arguments must be non-null, and type must be one of RevocationSourceTypes.ALL;
     * otherwise the constructor throws before any field is set.
     */
    protected DistributionPointImpl(String type, String uri) {
        if (type == null) {

            throw new NullPointerException(
                    "Argument \"type\" must not be null.");
        }

        if (uri == null) {

            throw new NullPointerException(
                    "Argument \"uri\" must not be null.");
        }

        if (!RevocationSourceTypes.ALL.contains(type)) {

            throw new IllegalArgumentException("\"" + type
                    + "\" is not permitted " + "for \"type\" parameter. "
                    + "Must be one of \"" + "crl"
                    + "\" or \"" + "ocsp" + "\".");
        }

        type_ = type;
        uri_ = uri;
    }

    public String getType() {

        return type_;
    }

    public String getUri() {

        return uri_;
    }

    /**
     * Only the URI is hashed, which stays consistent with equals: equal objects share the same URI
     * and therefore the same hash.
     */
    public int hashCode() {

        return uri_.hashCode();
    }

    /**
     * This method accepts any DistributionPoint implementation. A CRL distribution point with the
     * same type and URI compares equal here, even though its own equals also checks reason codes
     * and issuer.
     */
    public boolean equals(Object other) {

        if (other instanceof DistributionPoint) {
            DistributionPoint dp = (DistributionPoint) other;
            if (type_.equals(dp.getType()) && uri_.equals(dp.getUri())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a String representation of this object.
     * 
     * @return A String representation of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {

        StringBuffer sb = new StringBuffer("DistributionPoint:");
        sb.append(Constants.LINE_SEPARATOR);

        sb.append("Type: ");
        sb.append(type_);
        sb.append(Constants.LINE_SEPARATOR);
        sb.append("Uri: ");
        sb.append(uri_);

        return sb.toString();
    }
}
