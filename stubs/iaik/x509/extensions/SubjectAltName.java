/* Stand-in for the outside toolkit class iaik.x509.extensions.SubjectAltName: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The subjectAltName extension (2.5.29.17).
 */
public class SubjectAltName extends V3Extension {

    /** The extension OID 2.5.29.17. */
    public static final ObjectID oid = new ObjectID("2.5.29.17");

    private org.bouncycastle.asn1.x509.GeneralNames value_;

    private GeneralNames generalNames_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public SubjectAltName() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.GeneralNames names =
                org.bouncycastle.asn1.x509.GeneralNames.getInstance(value.toASN1Primitive());
            GeneralNames generalNames = new GeneralNames(new ASN1Object(names));
            value_ = names;
            generalNames_ = generalNames;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid SubjectAltName: " + e.getMessage(), e);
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
     * Returns the alternative names.
     *
     * @return the names
     */
    public GeneralNames getGeneralNames() {
        return generalNames_;
    }
}
