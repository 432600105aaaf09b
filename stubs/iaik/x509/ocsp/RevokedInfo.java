/* Stand-in for the outside toolkit class iaik.x509.ocsp.RevokedInfo: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.RevokedStatus). */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.ReasonCode;

import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.RevokedStatus;

/**
 * The revocation time and the optional revocation reason of a revoked certificate.
 */
public class RevokedInfo {

    /** The revocation time. */
    private final Date revocationTime_;

    /** The revocation reason, or null. */
    private final ReasonCode revocationReason_;

    /**
     * Wraps a decoded revoked status.
     *
     * @param status the decoded status
     */
    RevokedInfo(RevokedStatus status) {
        revocationTime_ = status.getRevocationTime();
        ReasonCode reason = null;
        if (status.hasRevocationReason()) {
            reason = new ReasonCode();
            try {
                reason.init(new ASN1Object(CRLReason.lookup(status.getRevocationReason())));
            } catch (X509ExtensionException e) {
                reason = null;
            }
        }
        revocationReason_ = reason;
    }

    /**
     * Returns the revocation time.
     *
     * @return the revocation time
     */
    public Date getRevocationTime() {
        return revocationTime_;
    }

    /**
     * Returns the revocation reason.
     *
     * @return the reason, or null if the response gives none
     */
    public ReasonCode getRevocationReason() {
        return revocationReason_;
    }
}
