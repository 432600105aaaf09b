package iaik.pki.store.certinfo;

/**
 * A {@link CertInfo} of a certificate that may have issued another certificate, with the status
 * of the checks made so far: -1 invalid, 0 unchecked, 1 name chaining checked (or found through
 * the authority info access), 2 key identifier or issuer checked, 3 signature verified.
 */
public interface CertIssuer extends CertInfo {

    /**
     * Gets the status of this issuer.
     * 
     * @return the status, -1 to 3
     */
    int getStatus();

    /**
     * Sets the status of this issuer.
     * 
     * @param status
     *            the status, -1 to 3
     */
    void setStatus(int status);
}
