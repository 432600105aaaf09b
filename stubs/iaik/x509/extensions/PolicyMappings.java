/* Stand-in for the outside toolkit class iaik.x509.extensions.PolicyMappings: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyMapping;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The policyMappings extension (2.5.29.33).
 */
public class PolicyMappings extends V3Extension {

    /** The extension OID 2.5.29.33. */
    public static final ObjectID oid = new ObjectID("2.5.29.33");

    private ASN1Sequence value_;

    private PolicyMapping[] mappings_ = new PolicyMapping[0];

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public PolicyMappings() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(value.toASN1Primitive());
            PolicyMapping[] mappings = new PolicyMapping[seq.size()];
            for (int i = 0; i < mappings.length; i++) {
                mappings[i] = new PolicyMapping(new ASN1Object(seq.getObjectAt(i)));
            }
            value_ = seq;
            mappings_ = mappings;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid PolicyMappings: " + e.getMessage(), e);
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
     * Returns the mappings.
     *
     * @return the issuer/subject domain policy pairs in encoded order
     */
    public PolicyMapping[] getMappings() {
        return mappings_;
    }
}
