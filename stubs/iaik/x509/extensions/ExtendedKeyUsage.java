/* Stand-in for the outside toolkit class iaik.x509.extensions.ExtendedKeyUsage: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The extKeyUsage extension (2.5.29.37).
 */
public class ExtendedKeyUsage extends V3Extension {

    /** The extension OID 2.5.29.37. */
    public static final ObjectID oid = new ObjectID("2.5.29.37");

    /** Key purpose id-kp-OCSPSigning (1.3.6.1.5.5.7.3.9). */
    public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9");

    private org.bouncycastle.asn1.x509.ExtendedKeyUsage value_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public ExtendedKeyUsage() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            value_ = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(
                value.toASN1Primitive());
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid ExtendedKeyUsage: " + e.getMessage(), e);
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
     * Returns the key purposes.
     *
     * @return the key purpose OIDs in encoded order
     */
    public ObjectID[] getKeyPurposeIDs() {
        KeyPurposeId[] usages = value_.getUsages();
        ObjectID[] result = new ObjectID[usages.length];
        for (int i = 0; i < usages.length; i++) {
            result[i] = new ObjectID(usages[i].getId());
        }
        return result;
    }
}
