/* Stand-in for the outside toolkit class iaik.asn1.structures.Name: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.asn1.x500.X500Name). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.500 distinguished name: a sequence of RDNs in encoded order, compared by value.
 * The text form is the RDNs in encoded order joined with "," (e.g. "C=AT,O=Org,CN=Name").
 */
public class Name implements Principal {

    private final Vector rdns_ = new Vector();

    /**
     * Creates an empty name.
     */
    public Name() {
    }

    /**
     * Decodes a name.
     *
     * @param obj the name as ASN.1 SEQUENCE OF RDN
     * @throws CodingException if obj is no name
     */
    public Name(ASN1Object obj) throws CodingException {
        X500Name name;
        try {
            name = X500Name.getInstance(obj.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid name: " + e.getMessage(), e);
        }
        org.bouncycastle.asn1.x500.RDN[] rdns = name.getRDNs();
        for (int i = 0; i < rdns.length; i++) {
            rdns_.addElement(new RDN(rdns[i]));
        }
    }

    /**
     * Appends an RDN.
     *
     * @param rdn the RDN to append
     */
    public void addRDN(RDN rdn) {
        rdns_.addElement(rdn);
    }

    /**
     * Returns the RDNs in encoded order.
     *
     * @return an Enumeration of RDN
     */
    public Enumeration elements() {
        return rdns_.elements();
    }

    /**
     * Returns the RDNs in encoded order.
     *
     * @return the RDNs
     */
    public RDN[] getRDNs() {
        RDN[] rdns = new RDN[rdns_.size()];
        rdns_.copyInto(rdns);
        return rdns;
    }

    /**
     * Tells whether the name has no RDN.
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return rdns_.isEmpty();
    }

    /**
     * Returns the value of the first attribute of the given type, or null.
     *
     * @param type the attribute type
     * @return the value text or null
     */
    public String getRDN(ObjectID type) {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
        for (int i = 0; i < rdns_.size(); i++) {
            String value = ((RDN) rdns_.elementAt(i)).getValue(oid);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Removes every attribute of the given type; RDNs left without attributes are dropped.
     *
     * @param type the attribute type
     * @return true if an attribute was removed
     */
    public boolean removeRDN(ObjectID type) {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
        boolean removed = false;
        for (int i = rdns_.size() - 1; i >= 0; i--) {
            AttributeTypeAndValue[] avas = ((RDN) rdns_.elementAt(i)).getBCRDN().getTypesAndValues();
            Vector kept = new Vector();
            for (int j = 0; j < avas.length; j++) {
                if (!avas[j].getType().equals(oid)) {
                    kept.addElement(avas[j]);
                }
            }
            if (kept.size() != avas.length) {
                removed = true;
                if (kept.isEmpty()) {
                    rdns_.removeElementAt(i);
                } else {
                    AttributeTypeAndValue[] rest = new AttributeTypeAndValue[kept.size()];
                    kept.copyInto(rest);
                    rdns_.setElementAt(new RDN(new org.bouncycastle.asn1.x500.RDN(rest)), i);
                }
            }
        }
        return removed;
    }

    /**
     * Returns the name as ASN.1 SEQUENCE OF RDN.
     *
     * @return the ASN.1 value
     */
    public ASN1Object toASN1Object() {
        org.bouncycastle.asn1.x500.RDN[] rdns = new org.bouncycastle.asn1.x500.RDN[rdns_.size()];
        for (int i = 0; i < rdns.length; i++) {
            rdns[i] = ((RDN) rdns_.elementAt(i)).getBCRDN();
        }
        return new ASN1Object(new X500Name(rdns));
    }

    /**
     * Returns the text form: the RDNs in encoded order joined with ",".
     *
     * @return e.g. "C=AT,O=Org,CN=Name"
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rdns_.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(rdns_.elementAt(i));
        }
        return sb.toString();
    }

    /**
     * Compares the RDNs in order.
     *
     * @param obj the object to compare with
     * @return true if obj is a Name with equal RDNs in the same order
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Name && rdns_.equals(((Name) obj).rdns_);
    }

    /**
     * Hash code over the RDNs.
     *
     * @return the hash code
     */
    public int hashCode() {
        return rdns_.hashCode();
    }

    /**
     * Returns {@link #getName()}.
     *
     * @return the text form
     */
    public String toString() {
        return getName();
    }
}
