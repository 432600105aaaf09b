package iaik.pki.pathvalidation;

import iaik.pki.revocation.TrustResult;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;

/**
 *  class that contains a trust value and the associated public key
 */
public class TrustResultImpl implements TrustResult {
    
    /**
     * trust value
     */
    protected boolean isTrusted_;

    /**
     * the public key
     */
    protected PublicKey pk_;

    /**
     * revocation info list
     */
    protected Collection revocationInfoList_;

    /**
     * Creates an instance of TrustResultImpl.
     */
    public TrustResultImpl(boolean isTrusted, PublicKey pk) {
        isTrusted_ = isTrusted;
        pk_ = pk;
    }

    public boolean isCertificateTrusted() {
        return isTrusted_;
    }

    public PublicKey getPublicKey() {
        return pk_;
    }

    public Collection getRevocationInfoList() {
        return revocationInfoList_;
    }

    public void setRevocationInfoList(Collection revocationInfoList) {
        // Null or empty input leaves the current list in place, which is null if it was never set.
        // Non-empty input replaces it with a copy, so later changes to the caller's collection do
        // not show here.
        if (revocationInfoList != null && !revocationInfoList.isEmpty()) {
            revocationInfoList_ = new ArrayList();
            revocationInfoList_.addAll(revocationInfoList);
        }
    }
}
