/* Stand-in for the outside toolkit class iaik.x509.extensions.ocsp.NoCheck: only the members this
   project calls, backed by Bouncy Castle. */
package iaik.x509.extensions.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1Null;

/**
 * The id-pkix-ocsp-nocheck extension (1.3.6.1.5.5.7.48.1.5) of an OCSP responder certificate.
 */
public class NoCheck extends V3Extension {

    /** The extension OID 1.3.6.1.5.5.7.48.1.5. */
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.5");

    private ASN1Null value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public NoCheck() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = ASN1Null.getInstance(value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid NoCheck: " + e.getMessage(), e);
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
}
