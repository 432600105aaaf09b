/* Stand-in for the outside toolkit class iaik.asn1.ObjectID: only the members this project
   calls, backed by Bouncy Castle. */
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * An ASN.1 OBJECT IDENTIFIER with value semantics.
 */
public class ObjectID {

    /** Names of well-known identifiers, for {@link #getName()}. */
    private static final Map NAMES_ = new HashMap();

    /** Access method id-ad-caIssuers (1.3.6.1.5.5.7.48.2). */
    public static final ObjectID caIssuers = named("1.3.6.1.5.5.7.48.2", "caIssuers");

    /** Access method id-ad-ocsp (1.3.6.1.5.5.7.48.1). */
    public static final ObjectID ocsp = named("1.3.6.1.5.5.7.48.1", "ocsp");

    /** Attribute type emailAddress (1.2.840.113549.1.9.1). */
    public static final ObjectID emailAddress = named("1.2.840.113549.1.9.1", "emailAddress");

    /** Policy qualifier id-qt-cps (1.3.6.1.5.5.7.2.1). */
    public static final ObjectID id_pkix_cps = named("1.3.6.1.5.5.7.2.1", "id-qt-cps");

    /** Policy qualifier id-qt-unotice (1.3.6.1.5.5.7.2.2). */
    public static final ObjectID id_pkix_unotice = named("1.3.6.1.5.5.7.2.2", "id-qt-unotice");

    static {
        String[][] extensions = {
            {"2.5.29.14", "SubjectKeyIdentifier"}, {"2.5.29.15", "KeyUsage"},
            {"2.5.29.17", "SubjectAltName"}, {"2.5.29.18", "IssuerAltName"},
            {"2.5.29.19", "BasicConstraints"}, {"2.5.29.20", "CRLNumber"},
            {"2.5.29.21", "ReasonCode"}, {"2.5.29.28", "IssuingDistributionPoint"},
            {"2.5.29.30", "NameConstraints"}, {"2.5.29.31", "CRLDistributionPoints"},
            {"2.5.29.32", "CertificatePolicies"}, {"2.5.29.33", "PolicyMappings"},
            {"2.5.29.35", "AuthorityKeyIdentifier"}, {"2.5.29.36", "PolicyConstraints"},
            {"2.5.29.37", "ExtendedKeyUsage"}, {"2.5.29.54", "InhibitAnyPolicy"},
            {"1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess"}
        };
        for (int i = 0; i < extensions.length; i++) {
            NAMES_.put(extensions[i][0], extensions[i][1]);
        }
    }

    private final String id_;

    /**
     * Creates an object identifier from its dotted form.
     *
     * @param dottedId the identifier, e.g. "2.5.29.19"
     * @throws IllegalArgumentException if the string is no valid object identifier
     */
    public ObjectID(String dottedId) {
        id_ = new ASN1ObjectIdentifier(dottedId).getId();
    }

    private static ObjectID named(String dottedId, String name) {
        NAMES_.put(dottedId, name);
        return new ObjectID(dottedId);
    }

    /**
     * Returns the object identifier for the dotted form; never null.
     *
     * @param dottedId the identifier, e.g. "2.5.29.19"
     * @return the object identifier
     */
    public static ObjectID getObjectID(String dottedId) {
        return new ObjectID(dottedId);
    }

    /**
     * Returns the dotted form.
     *
     * @return the identifier, e.g. "2.5.29.19"
     */
    public String getID() {
        return id_;
    }

    /**
     * Returns a readable name (for logs); the dotted form if no name is known.
     *
     * @return the name
     */
    public String getName() {
        String name = (String) NAMES_.get(id_);
        if (name == null) {
            name = BCStyle.INSTANCE.oidToDisplayName(new ASN1ObjectIdentifier(id_));
        }
        return name != null ? name : id_;
    }

    /**
     * Compares the dotted forms.
     *
     * @param obj the object to compare with
     * @return true if obj is an ObjectID with the same identifier
     */
    public boolean equals(Object obj) {
        return obj instanceof ObjectID && id_.equals(((ObjectID) obj).id_);
    }

    /**
     * Hash code of the dotted form.
     *
     * @return the hash code
     */
    public int hashCode() {
        return id_.hashCode();
    }

    /**
     * Returns the name and the dotted form.
     *
     * @return e.g. "ocsp (1.3.6.1.5.5.7.48.1)"
     */
    public String toString() {
        String name = getName();
        return name.equals(id_) ? id_ : name + " (" + id_ + ")";
    }
}
