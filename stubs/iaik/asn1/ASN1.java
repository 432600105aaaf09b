/* Stand-in for the outside toolkit class iaik.asn1.ASN1: only the members this project calls,
   backed by Bouncy Castle. */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Converts between an ASN.1 value and its DER encoding.
 */
public class ASN1 {

    private final ASN1Object value_;

    private final byte[] encoding_;

    /**
     * Creates the DER encoding of a value.
     *
     * @param value the value
     * @throws CodingException if the value cannot be DER encoded
     */
    public ASN1(ASN1Object value) throws CodingException {
        value_ = value;
        try {
            encoding_ = value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CodingException("Cannot DER encode value: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes a DER encoding.
     *
     * @param encoding the DER bytes of one value
     * @throws CodingException if the bytes are no valid value
     */
    public ASN1(byte[] encoding) throws CodingException {
        try {
            value_ = new ASN1Object(ASN1Primitive.fromByteArray(encoding));
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            throw new CodingException("Invalid DER value: " + e.getMessage(), e);
        }
        encoding_ = encoding.clone();
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public ASN1Object toASN1Object() {
        return value_;
    }

    /**
     * Returns the DER encoding.
     *
     * @return the DER bytes
     */
    public byte[] toByteArray() {
        return encoding_.clone();
    }
}
