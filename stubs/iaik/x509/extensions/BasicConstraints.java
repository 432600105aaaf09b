/* Stand-in for the outside toolkit class iaik.x509.extensions.BasicConstraints: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The basicConstraints extension (2.5.29.19).
 */
public class BasicConstraints extends V3Extension {

    /** The extension OID 2.5.29.19. */
    public static final ObjectID oid = new ObjectID("2.5.29.19");

    private org.bouncycastle.asn1.x509.BasicConstraints value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public BasicConstraints() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(
                value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid BasicConstraints: " + e.getMessage(), e);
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
     * Tells whether the subject is a CA.
     *
     * @return the cA flag
     */
    public boolean ca() {
        return value_.isCA();
    }

    /**
     * Returns the path length constraint.
     *
     * @return the pathLenConstraint, or -1 if absent (no limit)
     */
    public int getPathLenConstraint() {
        BigInteger pathLen = value_.getPathLenConstraint();
        return pathLen == null ? -1 : pathLen.intValue();
    }
}
