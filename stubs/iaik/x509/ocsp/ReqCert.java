/* Stand-in for the outside toolkit class iaik.x509.ocsp.ReqCert: only the members this project
   calls, backed by Bouncy Castle. */
package iaik.x509.ocsp;

/**
 * The certificate a request or single response is about. Only the type certID (0) is
 * supported.
 */
public class ReqCert {

    /** The CertID. */
    private final CertID certID_;

    /**
     * Creates a ReqCert.
     *
     * @param type the type; 0 (certID) is the only one supported
     * @param certID the CertID
     * @throws IllegalArgumentException if type is not 0
     */
    public ReqCert(int type, CertID certID) {
        if (type != 0) {
            throw new IllegalArgumentException("Only ReqCert type 0 (certID) is supported.");
        }
        if (certID == null) {
            throw new NullPointerException("CertID must not be null.");
        }
        certID_ = certID;
    }

    /**
     * Returns the certificate identification.
     *
     * @return the CertID
     */
    public Object getReqCert() {
        return certID_;
    }

    /**
     * Returns the certificate identification as text.
     *
     * @return the text
     */
    public String toString() {
        return certID_.toString();
    }
}
