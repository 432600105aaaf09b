/* Stand-in for the outside toolkit class iaik.asn1.structures.PolicyInformation: only the
   members this project calls, backed by Bouncy Castle
   (org.bouncycastle.asn1.x509.PolicyInformation). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * One policy of a CertificatePolicies extension.
 */
public class PolicyInformation {

    private final org.bouncycastle.asn1.x509.PolicyInformation information_;

    private final PolicyQualifierInfo[] qualifiers_;

    /**
     * Decodes a policy information.
     *
     * @param obj the PolicyInformation as ASN.1 SEQUENCE
     * @throws CodingException if obj is no PolicyInformation
     */
    public PolicyInformation(ASN1Object obj) throws CodingException {
        try {
            information_ = org.bouncycastle.asn1.x509.PolicyInformation.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid PolicyInformation: " + e.getMessage(), e);
        }
        ASN1Sequence qualifiers = information_.getPolicyQualifiers();
        if (qualifiers == null) {
            qualifiers_ = null;
        } else {
            qualifiers_ = new PolicyQualifierInfo[qualifiers.size()];
            for (int i = 0; i < qualifiers_.length; i++) {
                qualifiers_[i] = new PolicyQualifierInfo(new ASN1Object(qualifiers.getObjectAt(i)));
            }
        }
    }

    /**
     * Returns the policy identifier.
     *
     * @return the policy OID
     */
    public ObjectID getPolicyIdentifier() {
        return new ObjectID(information_.getPolicyIdentifier().getId());
    }

    /**
     * Returns the policy qualifiers.
     *
     * @return the qualifiers, null if absent
     */
    public PolicyQualifierInfo[] getPolicyQualifiers() {
        return qualifiers_;
    }
}
