/* Stand-in for the outside toolkit class iaik.asn1.structures.PolicyMapping: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * One pair of a PolicyMappings extension: SEQUENCE { issuerDomainPolicy, subjectDomainPolicy }.
 */
public class PolicyMapping {

    private final ObjectID issuerDomainPolicy_;

    private final ObjectID subjectDomainPolicy_;

    /**
     * Decodes a policy mapping.
     *
     * @param obj the mapping as ASN.1 SEQUENCE of two OIDs
     * @throws CodingException if obj is no policy mapping
     */
    public PolicyMapping(ASN1Object obj) throws CodingException {
        try {
            ASN1Sequence mapping = ASN1Sequence.getInstance(obj.toASN1Primitive());
            if (mapping.size() != 2) {
                throw new IllegalArgumentException("expected 2 elements, got " + mapping.size());
            }
            issuerDomainPolicy_ = new ObjectID(ASN1ObjectIdentifier.getInstance(mapping.getObjectAt(0)).getId());
            subjectDomainPolicy_ = new ObjectID(ASN1ObjectIdentifier.getInstance(mapping.getObjectAt(1)).getId());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid PolicyMapping: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the issuer domain policy.
     *
     * @return the policy OID
     */
    public ObjectID getIssuerDomainPolicy() {
        return issuerDomainPolicy_;
    }

    /**
     * Returns the subject domain policy.
     *
     * @return the policy OID
     */
    public ObjectID getSubjectDomainPolicy() {
        return subjectDomainPolicy_;
    }
}
