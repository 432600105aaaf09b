/* Stand-in for the outside toolkit class iaik.x509.stream.RevokedCertificatesCRLListener: only the
   members this project calls, written by hand (receives the parts of a CRL from X509CRLStream). */
package iaik.x509.stream;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

/**
 * Receives the parts of a CRL while {@link X509CRLStream} parses it: the header, each revoked
 * entry, the CRL extensions and finally the signature. This base class collects the entries of
 * the given certificates and records whether the signature verifies under the given key.
 */
public class RevokedCertificatesCRLListener {

    /** The certificates whose entries are looked for. */
    private final X509Certificate[] certificates_;

    /** The key the CRL signature is checked with, or null. */
    private final PublicKey issuerKey_;

    /** Considered certificate -> its RevokedCertificate entry. */
    private final Hashtable revokedCertificates_ = new Hashtable();

    /** The CRL issuer from the header. */
    private Name issuer_;

    /** Certificate issuer named by the last entry that named one (indirect CRL), or null. */
    private X500Principal entryIssuer_;

    /** The CRL extensions, or null if the CRL has none. */
    private X509Extensions extensions_;

    /** The signature algorithm. */
    private AlgorithmID signature_;

    /** The signature value. */
    private byte[] signatureValue_;

    /** Whether the signature verified. */
    private boolean verified_;

    /**
     * Creates a listener.
     *
     * @param certificates the certificates whose CRL entries are wanted (may be empty)
     * @param issuerKey the public key of the CRL issuer to verify the CRL signature with
     */
    public RevokedCertificatesCRLListener(X509Certificate[] certificates, PublicKey issuerKey) {
        certificates_ = certificates == null ? new X509Certificate[0] : certificates;
        issuerKey_ = issuerKey;
    }

    /**
     * Called with the header fields of the CRL, before any entry.
     *
     * @param version the encoded version (1 for a v2 CRL, 0 if absent)
     * @param issuer the CRL issuer
     * @param thisUpdate the thisUpdate time
     * @param nextUpdate the nextUpdate time, or null if absent
     */
    public void header(int version, Name issuer, Date thisUpdate, Date nextUpdate) {
        issuer_ = issuer;
        entryIssuer_ = null;
    }

    /**
     * Called for each revoked certificate entry, in the order of the CRL. Keeps the entry if it
     * belongs to one of the considered certificates (same serial number and, for entries of an
     * indirect CRL that name another certificate issuer, the same issuer).
     *
     * @param revokedCertificate the entry
     * @throws CRLException if the entry cannot be handled
     * @throws X509ExtensionException if an entry extension cannot be read
     */
    public void revokedCertificate(RevokedCertificate revokedCertificate)
            throws CRLException, X509ExtensionException {
        X500Principal certificateIssuer = revokedCertificate.getCertificateIssuer();
        if (certificateIssuer != null) {
            entryIssuer_ = certificateIssuer;
        }
        for (int i = 0; i < certificates_.length; i++) {
            X509Certificate cert = certificates_[i];
            if (cert.getSerialNumber().equals(revokedCertificate.getSerialNumber())
                    && (entryIssuer_ == null
                        || entryIssuer_.equals(cert.getIssuerX500Principal()))) {
                revokedCertificates_.put(cert, revokedCertificate);
            }
        }
    }

    /**
     * Called with the CRL extensions after the entries, before {@link #signature}.
     *
     * @param extensions the CRL extensions
     */
    void extensions(X509Extensions extensions) {
        extensions_ = extensions;
    }

    /**
     * Called last, with the signature of the CRL.
     *
     * @param signatureAlgorithm the signature algorithm
     * @param signatureValue the signature value
     * @param verified true if the signature verified under the issuer key
     * @throws CRLException if the signature cannot be handled
     */
    public void signature(AlgorithmID signatureAlgorithm, byte[] signatureValue, boolean verified)
            throws CRLException {
        signature_ = signatureAlgorithm;
        signatureValue_ = signatureValue;
        verified_ = verified;
    }

    /**
     * Returns the entries found for the considered certificates.
     *
     * @return Hashtable from the considered X509Certificate to its RevokedCertificate
     */
    public Hashtable getRevokedCertificates() {
        return revokedCertificates_;
    }

    /**
     * Returns the CRL issuer given to {@link #header}.
     *
     * @return the issuer name
     */
    public Name getIssuer() {
        return issuer_;
    }

    /**
     * Returns the CRL extensions.
     *
     * @return the extensions, or null if the CRL has none
     */
    public X509Extensions getExtensions() {
        return extensions_;
    }

    /**
     * Returns the signature algorithm given to {@link #signature}.
     *
     * @return the signature algorithm
     */
    public AlgorithmID getSignature() {
        return signature_;
    }

    /**
     * Returns the signature value given to {@link #signature}.
     *
     * @return the signature value
     */
    public byte[] getSignatureValue() {
        return signatureValue_;
    }

    /**
     * Tells whether the CRL signature verified under the issuer key.
     *
     * @return true if verified
     */
    public boolean isVerified() {
        return verified_;
    }

    /**
     * Returns the key the CRL signature is checked with.
     *
     * @return the issuer key, or null
     */
    PublicKey getIssuerKey() {
        return issuerKey_;
    }
}
