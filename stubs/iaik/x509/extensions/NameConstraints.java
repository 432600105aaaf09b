/* Stand-in for the outside toolkit class iaik.x509.extensions.NameConstraints: only the members
   this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralSubtree;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The nameConstraints extension (2.5.29.30).
 */
public class NameConstraints extends V3Extension {

    /** The extension OID 2.5.29.30. */
    public static final ObjectID oid = new ObjectID("2.5.29.30");

    private org.bouncycastle.asn1.x509.NameConstraints value_;

    private GeneralSubtree[] permitted_;

    private GeneralSubtree[] excluded_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public NameConstraints() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.NameConstraints constraints =
                org.bouncycastle.asn1.x509.NameConstraints.getInstance(value.toASN1Primitive());
            GeneralSubtree[] permitted = convert(constraints.getPermittedSubtrees());
            GeneralSubtree[] excluded = convert(constraints.getExcludedSubtrees());
            value_ = constraints;
            permitted_ = permitted;
            excluded_ = excluded;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid NameConstraints: " + e.getMessage(), e);
        }
    }

    private static GeneralSubtree[] convert(org.bouncycastle.asn1.x509.GeneralSubtree[] subtrees)
        throws Exception {
        if (subtrees == null) {
            return null;
        }
        GeneralSubtree[] result = new GeneralSubtree[subtrees.length];
        for (int i = 0; i < subtrees.length; i++) {
            result[i] = new GeneralSubtree(new ASN1Object(subtrees[i]));
        }
        return result;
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
     * Returns the permitted subtrees.
     *
     * @return the permitted subtrees, or null if absent
     */
    public GeneralSubtree[] getPermittedSubtrees() {
        return permitted_;
    }

    /**
     * Returns the excluded subtrees.
     *
     * @return the excluded subtrees, or null if absent
     */
    public GeneralSubtree[] getExcludedSubtrees() {
        return excluded_;
    }
}
