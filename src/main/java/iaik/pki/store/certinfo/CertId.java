package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * This class is a record for identifying a certificate. To retrieve the
 * certificate from a certificate store, a certificate selector is needed (see
 * attribute). To identify certificates that are equal, the previously
 * calculated SHA fingerprint of the certificate is used.
 * 
 */
class CertId {

    /**
     * The selector to retrieve the certificate from the certificate store.
     */
    protected SubjectDNCertSelector retrievalInfo_ = null;

    /**
     * The fingerprint of the certificate used to identify the certificate.
     */
    protected byte[] fingerPrint_ = null;

    /**
     * Creates a new CertId that stores a fingerprint of the passed
     * certificate to identify the certificate and a selector that is used
     * to retrieve the certificate.
     * 
     * @param cert
     *            the certificate to create the CertId for
     * @param retrievalInfo
     *            the selector that will be used to retreive the certificate
     *            from the certificate store
     */
    protected CertId(X509Certificate cert, SubjectDNCertSelector retrievalInfo) {
        if (cert == null) {
            throw new NullPointerException(
                    "Argument \"cert\" must not be null.");
        }

        if (retrievalInfo == null) {
            throw new NullPointerException(
                    "Argument \"retrievalInfo\" must not be null.");
        }

        // The fingerprint is taken once here. Identity rests on it alone; the selector is only
        // used for retrieval.
        fingerPrint_ = cert.getFingerprintSHA();
        retrievalInfo_ = retrievalInfo;
    }

    /**
     * Checks the equality of this object and the passed object
     * 
     * @param obj
     *            the object to compare with
     * @return <code>true</code> if both objects represent the same
     *         certificate, otherwise false
     */
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj instanceof CertId) {
            CertId other = (CertId) obj;
            // Two CertIds with equal fingerprints are equal even when their selectors differ.
            equal = (this == other)
                    || Arrays.equals(this.fingerPrint_, other.fingerPrint_);
        }

        return equal;
    }

    /**
     * Retrieves the stored hash. For the CertId it is the cert fingerprint.
     * 
     * @return the hash from the CertId that uniquely identifies the
     *         certificate referenced by this object.
     */
    protected byte[] getHashCode() {
        // The stored array itself is returned; changing its contents changes equals and hashCode
        // of this CertId.
        return fingerPrint_;
    }

    /**
     * Builds the hash code from the first four bytes of the fingerprint.
     * 
     * @return hash code of the certificate.
     */
    public int hashCode() {
        int hash = 0;
        if (fingerPrint_ != null) {
            // Byte i is shifted left by 8*i, so bytes 0x01 0x02 0x03 0x04 give 0x04030201. Shorter
            // fingerprints use only the bytes present; null gives 0. Equal fingerprints always
            // give equal hashes.
            for (int i = 0; (i < 4) && (i < fingerPrint_.length); i++) {
                hash ^= (0xff & fingerPrint_[i]) << ((i % 4) << 3);
            }
        }
        return hash;
    }

}
