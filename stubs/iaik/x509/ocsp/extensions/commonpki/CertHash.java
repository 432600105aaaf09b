/* Stand-in for the outside toolkit class iaik.x509.ocsp.extensions.commonpki.CertHash: only the
   members this project calls, backed by Bouncy Castle (org.bouncycastle.asn1.isismtt.ocsp.CertHash). */
package iaik.x509.ocsp.extensions.commonpki;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The Common PKI CertHash single extension of OCSP responses: the hash of the certificate the
 * response is about (positive responders).
 */
public class CertHash extends V3Extension {

    /** The extension type (1.3.36.8.3.13). */
    public static final ObjectID oid = new ObjectID("1.3.36.8.3.13");

    /** The decoded value. */
    private org.bouncycastle.asn1.isismtt.ocsp.CertHash certHash_;

    /**
     * Creates an empty extension, to be filled by {@link #init}.
     */
    public CertHash() {
    }

    /**
     * Decodes the extension value.
     *
     * @param value the extension value (SEQUENCE of hash algorithm and hash)
     * @throws X509ExtensionException if the value is no CertHash
     */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            certHash_ = org.bouncycastle.asn1.isismtt.ocsp.CertHash.getInstance(
                value.toASN1Primitive());
        } catch (IllegalArgumentException e) {
            throw new X509ExtensionException("Invalid CertHash value: " + e.getMessage());
        }
    }

    /**
     * Returns the extension value.
     *
     * @return the extension value
     */
    public ASN1Object toASN1Object() {
        return new ASN1Object(certHash_);
    }

    /**
     * Returns the extension type.
     *
     * @return {@link #oid}
     */
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Tells whether the hash in this extension is the hash of the given certificate's encoding
     * (with the extension's hash algorithm).
     *
     * @param cert the certificate
     * @return true if the hashes are equal
     * @throws NoSuchAlgorithmException if the hash algorithm is not available
     */
    public boolean identifiesCert(X509Certificate cert) throws NoSuchAlgorithmException {
        byte[] encoded;
        try {
            encoded = cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalArgumentException("Cannot encode certificate: " + e.getMessage(), e);
        }
        byte[] hash;
        try {
            DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build()
                .get(certHash_.getHashAlgorithm());
            OutputStream out = calculator.getOutputStream();
            out.write(encoded);
            out.close();
            hash = calculator.getDigest();
        } catch (Exception e) {
            NoSuchAlgorithmException ex = new NoSuchAlgorithmException("Hash algorithm "
                + certHash_.getHashAlgorithm().getAlgorithm().getId() + " not available");
            ex.initCause(e);
            throw ex;
        }
        return Arrays.equals(hash, certHash_.getCertificateHash());
    }
}
