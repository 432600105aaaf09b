/* Stand-in for the outside toolkit class iaik.x509.ocsp.ResponderID: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.asn1.ocsp.ResponderID). */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The responder id of a basic OCSP response: by name or by the SHA-1 hash of the responder key.
 */
public class ResponderID {

    /** The responder name, or null if by key. */
    private final Name name_;

    /** The key hash, or null if by name. */
    private final byte[] keyHash_;

    /**
     * Decodes a responder id.
     *
     * @param id the ASN.1 structure
     * @throws IOException if the name cannot be decoded
     */
    ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) throws IOException {
        if (id.getName() != null) {
            try {
                name_ = new Name(new ASN1Object(id.getName()));
            } catch (CodingException e) {
                throw new IOException("Invalid responder name: " + e.getMessage(), e);
            }
            keyHash_ = null;
        } else {
            name_ = null;
            keyHash_ = id.getKeyHash();
        }
    }

    /**
     * Tells whether the responder is identified by name.
     *
     * @return true if by name, false if by key hash
     */
    public boolean byName() {
        return name_ != null;
    }

    /**
     * Returns the SHA-1 hash of the responder key.
     *
     * @return the key hash, or null if the responder is identified by name
     */
    public byte[] getKeyHash() {
        return keyHash_ == null ? null : (byte[]) keyHash_.clone();
    }

    /**
     * Returns the responder name.
     *
     * @return the name, or null if the responder is identified by key hash
     */
    public Name getName() {
        return name_;
    }

    /**
     * Tells whether this id names the given certificate: by name, its subject equals the name;
     * by key, the SHA-1 hash of its subjectPublicKey equals the key hash.
     *
     * @param cert the candidate responder certificate
     * @return true if the id matches the certificate
     * @throws NoSuchAlgorithmException if SHA-1 is not available
     */
    public boolean isResponderIdFor(X509Certificate cert) throws NoSuchAlgorithmException {
        if (name_ != null) {
            return name_.equals(cert.getSubjectDN());
        }
        return Arrays.equals(keyHash_,
            CertID.calculateIssuerKeyHash(cert.getPublicKey(), AlgorithmID.sha1));
    }
}
