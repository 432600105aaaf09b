package iaik.pki.revocation;

import iaik.asn1.structures.Name;

/**
 * A distribution point from which a CRL can be obtained.
 */
public interface CRLDistributionPoint extends DistributionPoint {

    /**
     * Returns the revocation reasons the CRL of this distribution point covers.
     *
     * @return the reason flags as used by the CRL distribution points extension, or -1 if the CRL
     *         covers all reasons
     */
    public int getReasonCodes();

    /**
     * Returns the name of the CRL issuer, if it differs from the issuer of the certificate.
     *
     * @return the CRL issuer name, or <code>null</code> if the CRL is issued by the certificate's
     *         issuer
     */
    public Name getIssuerDN();
}
