/* Stand-in for the outside toolkit class iaik.x509.ocsp.CertStatus: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.CertificateStatus). */
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * The status of a certificate: good (0), revoked (1) or unknown (2).
 */
public class CertStatus {

    /** 0 good, 1 revoked, 2 unknown. */
    private final int status_;

    /** The revocation details if revoked. */
    private final RevokedInfo revokedInfo_;

    /**
     * Wraps a decoded status.
     *
     * @param status the status; null means good
     */
    CertStatus(CertificateStatus status) {
        if (status == CertificateStatus.GOOD) {
            status_ = 0;
            revokedInfo_ = null;
        } else if (status instanceof RevokedStatus) {
            status_ = 1;
            revokedInfo_ = new RevokedInfo((RevokedStatus) status);
        } else {
            status_ = 2;
            revokedInfo_ = null;
        }
    }

    /**
     * Returns the status: 0 good, 1 revoked, 2 unknown.
     *
     * @return the status value
     */
    public int getCertStatus() {
        return status_;
    }

    /**
     * Returns the revocation details.
     *
     * @return the details, or null if the status is not revoked
     */
    public RevokedInfo getRevokedInfo() {
        return revokedInfo_;
    }

    /**
     * Returns the unknown info.
     *
     * @return the unknown info, or null if the status is not unknown
     */
    public UnknownInfo getUnknownInfo() {
        return status_ == 2 ? new UnknownInfo() : null;
    }
}
