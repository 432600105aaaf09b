/* Stand-in for the outside toolkit class iaik.asn1.structures.AccessDescription: only the
   members this project calls, backed by Bouncy Castle
   (org.bouncycastle.asn1.x509.AccessDescription). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * One access description (method and location) of an AuthorityInfoAccess extension.
 */
public class AccessDescription {

    private final org.bouncycastle.asn1.x509.AccessDescription description_;

    private final GeneralName location_;

    /**
     * Decodes an access description.
     *
     * @param obj the AccessDescription as ASN.1 SEQUENCE
     * @throws CodingException if obj is no AccessDescription
     */
    public AccessDescription(ASN1Object obj) throws CodingException {
        try {
            description_ = org.bouncycastle.asn1.x509.AccessDescription.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid AccessDescription: " + e.getMessage(), e);
        }
        location_ = new GeneralName(new ASN1Object(description_.getAccessLocation()));
    }

    /**
     * Returns the access method, e.g. {@link ObjectID#ocsp}.
     *
     * @return the access method
     */
    public ObjectID getAccessMethod() {
        return new ObjectID(description_.getAccessMethod().getId());
    }

    /**
     * Returns the access location.
     *
     * @return the location
     */
    public GeneralName getAccessLocation() {
        return location_;
    }
}
