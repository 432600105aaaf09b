/* Stand-in for the outside toolkit class iaik.x509.extensions.CRLNumber: only the members this
   project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The cRLNumber CRL extension (2.5.29.20).
 */
public class CRLNumber extends V3Extension {

    /** The extension OID 2.5.29.20. */
    public static final ObjectID oid = new ObjectID("2.5.29.20");

    private org.bouncycastle.asn1.x509.CRLNumber value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public CRLNumber() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = org.bouncycastle.asn1.x509.CRLNumber.getInstance(value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid CRLNumber: " + e.getMessage(), e);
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
     * Returns the CRL number.
     *
     * @return the CRL number
     */
    public BigInteger getCRLNumber() {
        return value_.getCRLNumber();
    }
}
