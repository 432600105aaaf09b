package iaik.pki.revocation;

import java.util.Collection;

/**
 * The revocation status of a certificate.
 */
public interface RevocationStatus {

    /**
     * Returns the status code.
     *
     * @return "Valid" if the certificate is not revoked, "Invalid" if it is revoked (see
     *         {@link RevocationStatusRevoked}), or "Unknown" if no status could be determined (see
     *         {@link RevocationStatusUnknown})
     */
    public String getStatusCode();

    /**
     * Returns the revocation information the status was determined from.
     *
     * @return a collection of {@link iaik.pki.store.revocation.RevocationInfo} objects, or
     *         <code>null</code> if none has been kept
     */
    public Collection getRevocationInfoList();
}
