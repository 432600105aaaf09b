package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

/**
 * 
 * Collects information about distribution points of CRLs as specified in the
 * distribution points {@link iaik.x509.extensions.CRLDistributionPoints
 * extension} of certificates.
 * 
 */
public class CRLDistributionPointImpl extends DistributionPointImpl implements
        CRLDistributionPoint {

    /**
     * The reason codes which are handled by this distribution point.
     */
    protected int reasonCode_;

    /**
     * If the CRL of this distribution point is not handled at a uri which is
     * signed by the certification authority specified in the
     * {@link java.security.cert.X509Certificate#getIssuerX500Principal()
     * certificates issuing CA}, the name of the correct certification authority
     * can be specified here.
     */
    protected Name issuerDN_;

    public CRLDistributionPointImpl(int reasonCode, String uri) {
        super("crl", uri);

        reasonCode_ = reasonCode;
        uri_ = uri;
    }

    public CRLDistributionPointImpl(int reasonCode, String uri, Name issuerDN) {
        super("crl", uri);

        reasonCode_ = reasonCode;
        uri_ = uri;
        issuerDN_ = issuerDN;
    }

    public int getReasonCodes() {

        return reasonCode_;
    }

    public Name getIssuerDN() {

        return issuerDN_;
    }

    public int hashCode() {
        // The issuer DN is left out of the hash because two DNs with different text can still be
        // equal after normalization. Equal objects always share a URI and reason codes, so their
        // hashes agree.
        return super.hashCode() + reasonCode_;
    }

    /**
     * Matches any CRLDistributionPoint, not just this class. URI, type and reason codes must match
     * exactly. Issuer DNs match if both are null, if they are equal, or if their normalized forms
     * are equal.
     */
    public boolean equals(Object other) {
        if (other instanceof CRLDistributionPoint) {
            CRLDistributionPoint crlDP = (CRLDistributionPoint) other;
            // do scalars first, issuer DN last
            if (uri_.equals(crlDP.getUri()) && type_.equals(crlDP.getType())
                    && reasonCode_ == crlDP.getReasonCodes()) {
                // A DN is compared in normalized form only after plain equality fails.
                Name issuerDN = crlDP.getIssuerDN();
                if (issuerDN_ == null) {
                    if (issuerDN == null) {
                        return true;
                    }
                } else if (issuerDN != null) {
                    if (issuerDN_.equals(issuerDN)) {
                        return true;
                    }
                    try {
                        if (NameUtils.getNormalizedName(issuerDN_).equals(
                                NameUtils.getNormalizedName(issuerDN))) {
                            return true;
                        }
                    } catch (UtilsException e) {
                        // names that cannot be normalized are treated as different
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a String representation of this object.
     * 
     * @return A String representation of this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        if (issuerDN_ != null) {

            sb.append(Constants.LINE_SEPARATOR);
            sb.append("Issuer: ");
            sb.append(issuerDN_.getName());
        }

        sb.append(Constants.LINE_SEPARATOR);
        sb.append("Reason Code: ");
        sb.append(reasonCode_);

        return sb.toString();

    }
}
