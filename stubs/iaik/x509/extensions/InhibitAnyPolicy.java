/* Stand-in for the outside toolkit class iaik.x509.extensions.InhibitAnyPolicy: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * The inhibitAnyPolicy extension (2.5.29.54).
 */
public class InhibitAnyPolicy extends V3Extension {

    /** The extension OID 2.5.29.54. */
    public static final ObjectID oid = new ObjectID("2.5.29.54");

    private ASN1Integer value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public InhibitAnyPolicy() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = ASN1Integer.getInstance(value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid InhibitAnyPolicy: " + e.getMessage(), e);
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
     * Returns the skip count.
     *
     * @return the number of further certificates in the path that may assert anyPolicy
     */
    public int getSkipCerts() {
        return value_.getValue().intValue();
    }
}
