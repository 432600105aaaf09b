/* Stand-in for the outside toolkit class iaik.asn1.structures.GeneralSubtree: only the members
   this project calls, backed by Bouncy Castle (org.bouncycastle.asn1.x509.GeneralSubtree). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.math.BigInteger;

/**
 * One subtree of a NameConstraints extension.
 */
public class GeneralSubtree {

    private final org.bouncycastle.asn1.x509.GeneralSubtree subtree_;

    private final GeneralName base_;

    /**
     * Decodes a general subtree.
     *
     * @param obj the GeneralSubtree as ASN.1 SEQUENCE
     * @throws CodingException if obj is no GeneralSubtree
     */
    public GeneralSubtree(ASN1Object obj) throws CodingException {
        try {
            subtree_ = org.bouncycastle.asn1.x509.GeneralSubtree.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid GeneralSubtree: " + e.getMessage(), e);
        }
        base_ = new GeneralName(new ASN1Object(subtree_.getBase()));
    }

    /**
     * Returns the base name.
     *
     * @return the base
     */
    public GeneralName getBase() {
        return base_;
    }

    /**
     * Returns the minimum base distance.
     *
     * @return the minimum, 0 when absent
     */
    public int getMinimum() {
        BigInteger minimum = subtree_.getMinimum();
        return minimum == null ? 0 : minimum.intValue();
    }

    /**
     * Returns the maximum base distance.
     *
     * @return the maximum, -1 when absent
     */
    public int getMaximum() {
        BigInteger maximum = subtree_.getMaximum();
        return maximum == null ? -1 : maximum.intValue();
    }
}
