/* Stand-in for the outside toolkit class iaik.x509.extensions.PolicyConstraints: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The policyConstraints extension (2.5.29.36).
 */
public class PolicyConstraints extends V3Extension {

    /** The extension OID 2.5.29.36. */
    public static final ObjectID oid = new ObjectID("2.5.29.36");

    private org.bouncycastle.asn1.x509.PolicyConstraints value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public PolicyConstraints() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = org.bouncycastle.asn1.x509.PolicyConstraints.getInstance(
                value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid PolicyConstraints: " + e.getMessage(), e);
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
     * Returns requireExplicitPolicy.
     *
     * @return the skip count, or -1 if absent
     */
    public int getRequireExplicitPolicy() {
        BigInteger value = value_.getRequireExplicitPolicyMapping();
        return value == null ? -1 : value.intValue();
    }

    /**
     * Returns inhibitPolicyMapping.
     *
     * @return the skip count, or -1 if absent
     */
    public int getInhibitPolicyMapping() {
        BigInteger value = value_.getInhibitPolicyMapping();
        return value == null ? -1 : value.intValue();
    }
}
