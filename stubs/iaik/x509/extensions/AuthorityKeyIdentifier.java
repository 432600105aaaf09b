/* Stand-in for the outside toolkit class iaik.x509.extensions.AuthorityKeyIdentifier: only the
   members this project calls, backed by Bouncy Castle. */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The authorityKeyIdentifier extension (2.5.29.35).
 */
public class AuthorityKeyIdentifier extends V3Extension {

    /** The extension OID 2.5.29.35. */
    public static final ObjectID oid = new ObjectID("2.5.29.35");

    private org.bouncycastle.asn1.x509.AuthorityKeyIdentifier value_;

    private GeneralNames authorityCertIssuer_;

    /**
     * Creates an empty extension, to be filled by {@link #init(ASN1Object)}.
     */
    public AuthorityKeyIdentifier() {
    }

    /** {@inheritDoc} */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.AuthorityKeyIdentifier aki =
                org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(
                    value.toASN1Primitive());
            GeneralNames issuer = null;
            if (aki.getAuthorityCertIssuer() != null) {
                issuer = new GeneralNames(new ASN1Object(aki.getAuthorityCertIssuer()));
            }
            value_ = aki;
            authorityCertIssuer_ = issuer;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid AuthorityKeyIdentifier: " + e.getMessage(),
                e);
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
     * Returns the key identifier.
     *
     * @return the key identifier bytes, or null if absent
     */
    public byte[] getKeyIdentifier() {
        return value_.getKeyIdentifierObject() == null ? null
            : value_.getKeyIdentifierObject().getOctets();
    }

    /**
     * Returns the issuer of the issuing certificate.
     *
     * @return the authorityCertIssuer names, or null if absent
     */
    public GeneralNames getAuthorityCertIssuer() {
        return authorityCertIssuer_;
    }

    /**
     * Returns the serial number of the issuing certificate.
     *
     * @return the authorityCertSerialNumber, or null if absent
     */
    public BigInteger getAuthorityCertSerialNumber() {
        return value_.getAuthorityCertSerialNumber();
    }
}
