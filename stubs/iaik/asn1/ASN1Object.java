/* Stand-in for the outside toolkit class iaik.asn1.ASN1Object: only the members this project
   calls, backed by Bouncy Castle (wraps an ASN1Primitive). */
package iaik.asn1;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

/**
 * An ASN.1 value, held as a Bouncy Castle primitive.
 */
public class ASN1Object {

    /**
     * Unlike the toolkit, where ASN1Object is an abstract base class with one subclass per ASN.1
     * type (SEQUENCE, INTEGER and so on), this stub is one concrete class that holds any value as
     * a Bouncy Castle primitive. Callers therefore cannot tell the ASN.1 type from the Java class
     * of the object.
     */
    private final ASN1Primitive value_;

    /**
     * Wraps the given ASN.1 value.
     *
     * @param value the ASN.1 value
     */
    public ASN1Object(ASN1Encodable value) {
        if (value == null) {
            throw new NullPointerException("ASN.1 value must not be null.");
        }
        value_ = value.toASN1Primitive();
    }

    /**
     * Returns the wrapped value as Bouncy Castle primitive.
     *
     * @return the ASN.1 primitive
     */
    public ASN1Primitive toASN1Primitive() {
        return value_;
    }

    /**
     * Returns the value: the text for ASN.1 string types, else the ASN.1 primitive.
     *
     * @return the value
     */
    public Object getValue() {
        if (value_ instanceof ASN1String) {
            return ((ASN1String) value_).getString();
        }
        return value_;
    }

    /**
     * Returns the DER encoding of the value.
     *
     * @return the DER bytes
     */
    private byte[] derBytes() {
        try {
            return value_.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot DER encode ASN.1 value: " + e.getMessage(), e);
        }
    }

    /**
     * Compares the DER encodings.
     *
     * @param obj the object to compare with
     * @return true if obj is an ASN1Object with the same DER encoding
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ASN1Object)) {
            return false;
        }
        return Arrays.equals(derBytes(), ((ASN1Object) obj).derBytes());
    }

    /**
     * Hash code of the DER encoding.
     *
     * @return the hash code
     */
    public int hashCode() {
        return Arrays.hashCode(derBytes());
    }

    /**
     * Returns the value as text.
     *
     * @return the text of the value
     */
    public String toString() {
        return String.valueOf(getValue());
    }
}
