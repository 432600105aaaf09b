package iaik.pki.revocation;

import iaik.asn1.structures.Name;

import java.util.List;

/**
 * Provides abstraction for CRL DistributionPoint information.
 * 
 */
public class CRLDistributionPointInfo {
    /**
     * An optional IssuerDN for which this distribution point is valid.
     */
    private Name issuerDN_;

    /**
     * The URLs of this distribution point.
     */
    private List urls_;

    /**
     * The issuer may be null. The list is stored as given, not copied.
     */
    public CRLDistributionPointInfo(Name issuerDN, List urls) {
        issuerDN_ = issuerDN;
        urls_ = urls;
    }

    public Name getIssuerDN() {
        return issuerDN_;
    }

    public List getURLs() {
        return urls_;
    }
}
