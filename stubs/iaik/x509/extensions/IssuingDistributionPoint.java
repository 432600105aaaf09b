/* Stand-in for the outside toolkit class iaik.x509.extensions.IssuingDistributionPoint: only the
   members this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.RDN;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ReasonFlags;

/**
 * The issuingDistributionPoint CRL extension (2.5.29.28).
 */
public class IssuingDistributionPoint extends V3Extension {

    /** The extension OID 2.5.29.28. */
    public static final ObjectID oid = new ObjectID("2.5.29.28");

    private org.bouncycastle.asn1.x509.IssuingDistributionPoint value_;

    private ASN1Type distributionPointName_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public IssuingDistributionPoint() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.IssuingDistributionPoint idp =
                org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(
                    value.toASN1Primitive());
            ASN1Type name = null;
            DistributionPointName dpName = idp.getDistributionPoint();
            if (dpName != null) {
                if (dpName.getType() == DistributionPointName.FULL_NAME) {
                    name = new GeneralNames(new ASN1Object(dpName.getName()));
                } else {
                    name = new RDN(new ASN1Object(dpName.getName()));
                }
            }
            value_ = idp;
            distributionPointName_ = name;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid IssuingDistributionPoint: "
                + e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        return new ASN1Object(value_);
    }

    /** {@inheritDoc} */
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Returns the distribution point name.
     *
     * @return a GeneralNames (fullName), an RDN (nameRelativeToCRLIssuer) or null if absent
     */
    public ASN1Type getDistributionPointName() {
        return distributionPointName_;
    }

    /**
     * Tells whether the CRL is indirect.
     *
     * @return the indirectCRL flag
     */
    public boolean getIndirectCRL() {
        return value_.isIndirectCRL();
    }

    /**
     * Tells whether the CRL covers attribute certificates only.
     *
     * @return the onlyContainsAttributeCerts flag
     */
    public boolean getOnlyContainsAttributeCerts() {
        return value_.onlyContainsAttributeCerts();
    }

    /**
     * Tells whether the CRL covers CA certificates only.
     *
     * @return the onlyContainsCACerts flag
     */
    public boolean getOnlyContainsCaCerts() {
        return value_.onlyContainsCACerts();
    }

    /**
     * Tells whether the CRL covers end-entity certificates only.
     *
     * @return the onlyContainsUserCerts flag
     */
    public boolean getOnlyContainsUserCerts() {
        return value_.onlyContainsUserCerts();
    }

    /**
     * Returns the onlySomeReasons flags: bit i of the BIT STRING (keyCompromise = 1, ...) is
     * given as (1 &lt;&lt; i), so keyCompromise = 2, cACompromise = 4.
     *
     * @return the reason flags, or -1 if onlySomeReasons is absent
     */
    public int getReasonFlags() {
        ReasonFlags reasons = value_.getOnlySomeReasons();
        return reasons == null ? -1 : KeyUsage.toFlags(reasons);
    }
}
