/* Stand-in for the outside toolkit class iaik.x509.extensions.KeyUsage: only the members this
   project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1BitString;

/**
 * The keyUsage extension (2.5.29.15). Bit i of the BIT STRING is given as (1 &lt;&lt; i):
 * digitalSignature = 1, nonRepudiation = 2, ..., keyCertSign = 32, cRLSign = 64.
 */
public class KeyUsage extends V3Extension {

    /** The extension OID 2.5.29.15. */
    public static final ObjectID oid = new ObjectID("2.5.29.15");

    private ASN1BitString value_;

    private int usage_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public KeyUsage() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            ASN1BitString bits = ASN1BitString.getInstance(value.toASN1Primitive());
            value_ = bits;
            usage_ = toFlags(bits);
        } catch (RuntimeException e) {
            throw new X509ExtensionException("Invalid KeyUsage: " + e.getMessage(), e);
        }
    }

    /** Gives bit i of the BIT STRING (the first 32 bits) as (1 &lt;&lt; i). */
    static int toFlags(ASN1BitString bits) {
        byte[] bytes = bits.getBytes();
        int flags = 0;
        for (int i = 0; i < bytes.length * 8 && i < 32; i++) {
            if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
                flags |= 1 << i;
            }
        }
        return flags;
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
     * Returns the key usage bits.
     *
     * @return the bits, bit i of the BIT STRING as (1 &lt;&lt; i)
     */
    public int get() {
        return usage_;
    }

    /**
     * Tells whether all given usage bits are set.
     *
     * @param usage the bits to test, e.g. 32 for keyCertSign
     * @return true if all of them are set
     */
    public boolean isSet(int usage) {
        return (usage_ & usage) == usage;
    }
}
