/* Stand-in for the outside toolkit class iaik.asn1.structures.GeneralNames: only the members
   this project calls, backed by Bouncy Castle (org.bouncycastle.asn1.x509.GeneralNames). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A sequence of GeneralName, compared by value.
 */
public class GeneralNames implements ASN1Type {

    private final Vector names_ = new Vector();

    /**
     * Creates GeneralNames holding one name.
     *
     * @param name the name
     */
    public GeneralNames(GeneralName name) {
        names_.addElement(name);
    }

    /**
     * Decodes GeneralNames.
     *
     * @param obj the GeneralNames as ASN.1 SEQUENCE
     * @throws CodingException if obj is no GeneralNames
     */
    public GeneralNames(ASN1Object obj) throws CodingException {
        org.bouncycastle.asn1.x509.GeneralName[] names;
        try {
            names = org.bouncycastle.asn1.x509.GeneralNames.getInstance(obj.toASN1Primitive()).getNames();
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid GeneralNames: " + e.getMessage(), e);
        }
        for (int i = 0; i < names.length; i++) {
            names_.addElement(new GeneralName(new ASN1Object(names[i])));
        }
    }

    /**
     * Tells whether an equal name is contained.
     *
     * @param name the name to look for
     * @return true if contained
     */
    public boolean contains(GeneralName name) {
        return names_.contains(name);
    }

    /**
     * Returns the names.
     *
     * @return an Enumeration of GeneralName
     */
    public Enumeration getNames() {
        return names_.elements();
    }

    /**
     * Returns the names of one type.
     *
     * @param type the type, e.g. {@link GeneralName#directoryName}
     * @return the names of that type, an empty array if none
     */
    public GeneralName[] getNames(int type) {
        Vector found = new Vector();
        for (int i = 0; i < names_.size(); i++) {
            GeneralName name = (GeneralName) names_.elementAt(i);
            if (name.getType() == type) {
                found.addElement(name);
            }
        }
        GeneralName[] result = new GeneralName[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Compares the names in order.
     *
     * @param obj the object to compare with
     * @return true if obj is a GeneralNames with equal names
     */
    public boolean equals(Object obj) {
        return obj instanceof GeneralNames && names_.equals(((GeneralNames) obj).names_);
    }

    /**
     * Hash code over the names.
     *
     * @return the hash code
     */
    public int hashCode() {
        return names_.hashCode();
    }

    /**
     * Returns the names as text, one per line.
     *
     * @return the text
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names_.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(names_.elementAt(i));
        }
        return sb.toString();
    }
}
