/* Stand-in for the outside toolkit class iaik.asn1.structures.DistributionPoint: only the
   members this project calls, backed by Bouncy Castle
   (org.bouncycastle.asn1.x509.DistributionPoint). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.x509.DistributionPointName;

/**
 * One distribution point of a CRLDistributionPoints extension.
 */
public class DistributionPoint {

    private final org.bouncycastle.asn1.x509.DistributionPoint point_;

    /** The distributionPoint field: GeneralNames, RDN or null. */
    private final ASN1Type name_;

    /** The cRLIssuer field or null. */
    private final GeneralNames crlIssuer_;

    /**
     * Decodes a distribution point.
     *
     * @param obj the DistributionPoint as ASN.1 SEQUENCE
     * @throws CodingException if obj is no DistributionPoint
     */
    public DistributionPoint(ASN1Object obj) throws CodingException {
        try {
            point_ = org.bouncycastle.asn1.x509.DistributionPoint.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid DistributionPoint: " + e.getMessage(), e);
        }
        name_ = toDistributionPointName(point_.getDistributionPoint());
        crlIssuer_ = point_.getCRLIssuer() == null ? null
            : new GeneralNames(new ASN1Object(point_.getCRLIssuer()));
    }

    /**
     * Converts a DistributionPointName: fullName to GeneralNames, nameRelativeToCRLIssuer to RDN.
     *
     * @param name the name or null
     * @return GeneralNames, RDN or null
     * @throws CodingException if the name cannot be decoded
     */
    static ASN1Type toDistributionPointName(DistributionPointName name) throws CodingException {
        if (name == null) {
            return null;
        }
        if (name.getType() == DistributionPointName.FULL_NAME) {
            return new GeneralNames(new ASN1Object(name.getName()));
        }
        return new RDN(new ASN1Object(name.getName()));
    }

    /**
     * Converts a reason BIT STRING to an int holding bit i of the BIT STRING as (1 &lt;&lt; i).
     *
     * @param bits the BIT STRING or null
     * @return the flags, -1 if bits is null
     */
    static int toReasonFlags(ASN1BitString bits) {
        if (bits == null) {
            return -1;
        }
        byte[] bytes = bits.getBytes();
        int count = Math.min(bytes.length * 8 - bits.getPadBits(), 32);
        int flags = 0;
        for (int i = 0; i < count; i++) {
            if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
                flags |= 1 << i;
            }
        }
        return flags;
    }

    /**
     * Returns the distributionPoint field.
     *
     * @return GeneralNames (fullName), RDN (nameRelativeToCRLIssuer) or null
     */
    public ASN1Type getDistributionPointName() {
        return name_;
    }

    /**
     * Returns the reasons field with bit i of the BIT STRING as (1 &lt;&lt; i), e.g.
     * keyCompromise (1) as 2.
     *
     * @return the reason flags, -1 if absent
     */
    public int getReasonFlags() {
        return toReasonFlags(point_.getReasons());
    }

    /**
     * Returns the cRLIssuer field.
     *
     * @return the CRL issuer names or null
     */
    public GeneralNames getCrlIssuer() {
        return crlIssuer_;
    }

    /**
     * Returns the first directoryName of the cRLIssuer field.
     *
     * @return the CRL issuer name or null
     */
    public Name getCrlIssuerName() {
        if (crlIssuer_ == null) {
            return null;
        }
        GeneralName[] names = crlIssuer_.getNames(GeneralName.directoryName);
        return names.length > 0 ? (Name) names[0].getName() : null;
    }
}
