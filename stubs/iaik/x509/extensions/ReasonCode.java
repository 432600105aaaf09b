/* Stand-in for the outside toolkit class iaik.x509.extensions.ReasonCode: only the members this
   project calls, backed by Bouncy Castle (CRLReason). */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.CRLReason;

/**
 * The reasonCode CRL entry extension (2.5.29.21).
 */
public class ReasonCode extends V3Extension {

    /** The extension OID 2.5.29.21. */
    public static final ObjectID oid = new ObjectID("2.5.29.21");

    private CRLReason value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public ReasonCode() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = CRLReason.getInstance(value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid ReasonCode: " + e.getMessage(), e);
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
     * Returns the reason code.
     *
     * @return the CRLReason value (e.g. 1 = keyCompromise, 6 = certificateHold)
     */
    public int getReasonCode() {
        return value_.getValue().intValue();
    }
}
