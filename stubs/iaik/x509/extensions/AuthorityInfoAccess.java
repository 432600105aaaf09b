/* Stand-in for the outside toolkit class iaik.x509.extensions.AuthorityInfoAccess: only the
   members this project calls, backed by Bouncy Castle (AuthorityInformationAccess). */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

/**
 * The authorityInfoAccess extension (1.3.6.1.5.5.7.1.1).
 */
public class AuthorityInfoAccess extends V3Extension {

    /** The extension OID 1.3.6.1.5.5.7.1.1. */
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1");

    private AuthorityInformationAccess value_;

    private Vector accessDescriptions_ = new Vector();

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public AuthorityInfoAccess() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            AuthorityInformationAccess aia =
                AuthorityInformationAccess.getInstance(value.toASN1Primitive());
            org.bouncycastle.asn1.x509.AccessDescription[] descriptions =
                aia.getAccessDescriptions();
            Vector list = new Vector();
            for (int i = 0; i < descriptions.length; i++) {
                list.addElement(new AccessDescription(new ASN1Object(descriptions[i])));
            }
            value_ = aia;
            accessDescriptions_ = list;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid AuthorityInfoAccess: " + e.getMessage(), e);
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
     * Returns the access descriptions.
     *
     * @return an Enumeration of AccessDescription
     */
    public Enumeration getAccessDescriptions() {
        return accessDescriptions_.elements();
    }
}
