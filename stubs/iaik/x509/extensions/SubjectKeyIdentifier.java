/* Stand-in for the outside toolkit class iaik.x509.extensions.SubjectKeyIdentifier: only the
   members this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The subjectKeyIdentifier extension (2.5.29.14).
 */
public class SubjectKeyIdentifier extends V3Extension {

    /** The extension OID 2.5.29.14. */
    public static final ObjectID oid = new ObjectID("2.5.29.14");

    private org.bouncycastle.asn1.x509.SubjectKeyIdentifier value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public SubjectKeyIdentifier() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(
                value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid SubjectKeyIdentifier: " + e.getMessage(),
                e);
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
     * Returns the key identifier.
     *
     * @return the key identifier bytes
     */
    public byte[] get() {
        return value_.getKeyIdentifier();
    }
}
