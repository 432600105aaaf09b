/* Stand-in for the outside toolkit class iaik.x509.ocsp.Request: only the members this project
   calls, backed by Bouncy Castle. */
package iaik.x509.ocsp;

/**
 * One entry of the request list of an OCSP request.
 */
public class Request {

    /** The certificate asked about. */
    private final ReqCert reqCert_;

    /**
     * Creates a request for the given certificate.
     *
     * @param reqCert the certificate asked about
     */
    public Request(ReqCert reqCert) {
        if (reqCert == null) {
            throw new NullPointerException("ReqCert must not be null.");
        }
        reqCert_ = reqCert;
    }

    /**
     * Returns the certificate asked about.
     *
     * @return the ReqCert
     */
    public ReqCert getReqCert() {
        return reqCert_;
    }

    /**
     * Returns the request as text.
     *
     * @return the text
     */
    public String toString() {
        return "Request: " + reqCert_;
    }
}
