/* Stand-in for the outside toolkit class iaik.asn1.structures.RDN: only the members this project
   calls, backed by Bouncy Castle (org.bouncycastle.asn1.x500.RDN). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A relative distinguished name (a SET OF AttributeTypeAndValue), compared by value.
 */
public class RDN implements ASN1Type {

    private final org.bouncycastle.asn1.x500.RDN rdn_;

    /**
     * Decodes an RDN.
     *
     * @param obj the RDN as ASN.1 SET
     * @throws CodingException if obj is no RDN
     */
    public RDN(ASN1Object obj) throws CodingException {
        try {
            rdn_ = org.bouncycastle.asn1.x500.RDN.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid RDN: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps a Bouncy Castle RDN.
     *
     * @param rdn the RDN
     */
    RDN(org.bouncycastle.asn1.x500.RDN rdn) {
        rdn_ = rdn;
    }

    /**
     * Returns the Bouncy Castle RDN.
     *
     * @return the RDN
     */
    org.bouncycastle.asn1.x500.RDN getBCRDN() {
        return rdn_;
    }

    /**
     * Compares the attribute types and the normalised values.
     *
     * @param obj the object to compare with
     * @return true if obj is an RDN with the same attributes
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof RDN && IETFUtils.rDNAreEqual(rdn_, ((RDN) obj).rdn_);
    }

    /**
     * Hash code over the attribute types and normalised values.
     *
     * @return the hash code
     */
    public int hashCode() {
        int hash = 0;
        AttributeTypeAndValue[] avas = rdn_.getTypesAndValues();
        for (int i = 0; i < avas.length; i++) {
            hash += avas[i].getType().hashCode() ^ IETFUtils.canonicalString(avas[i].getValue()).hashCode();
        }
        return hash;
    }

    /**
     * Returns the RDN as text, e.g. "CN=Name" (several attributes joined with "+").
     *
     * @return the text
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        AttributeTypeAndValue[] avas = rdn_.getTypesAndValues();
        for (int i = 0; i < avas.length; i++) {
            if (i > 0) {
                sb.append('+');
            }
            String type = BCStyle.INSTANCE.oidToDisplayName(avas[i].getType());
            sb.append(type != null ? type : avas[i].getType().getId());
            sb.append('=');
            sb.append(IETFUtils.valueToString(avas[i].getValue()));
        }
        return sb.toString();
    }

    /**
     * Returns the text of the first value of the given attribute type, or null.
     *
     * @param type the attribute type
     * @return the value text or null
     */
    String getValue(org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        AttributeTypeAndValue[] avas = rdn_.getTypesAndValues();
        for (int i = 0; i < avas.length; i++) {
            if (avas[i].getType().equals(type)) {
                ASN1Encodable value = avas[i].getValue();
                if (value instanceof org.bouncycastle.asn1.ASN1String) {
                    return ((org.bouncycastle.asn1.ASN1String) value).getString();
                }
                return IETFUtils.valueToString(value);
            }
        }
        return null;
    }
}
