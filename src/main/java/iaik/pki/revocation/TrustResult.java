package iaik.pki.revocation;

import java.security.PublicKey;
import java.util.Collection;

/**
 * The result of a trust decision about the signer of revocation information (a CRL issuer or an
 * OCSP responder).
 */
public interface TrustResult {

    /**
     * Tells whether the signer's certificate is trusted.
     *
     * @return <code>true</code> if the certificate is trusted
     */
    public boolean isCertificateTrusted();

    /**
     * Returns the public key to verify the signer's signatures with.
     *
     * @return the signer's public key, or <code>null</code> if the certificate is not trusted
     */
    public PublicKey getPublicKey();

    /**
     * Returns the revocation information used while validating the signer's certificate.
     *
     * @return a collection of {@link iaik.pki.store.revocation.RevocationInfo} objects, or
     *         <code>null</code>
     */
    public Collection getRevocationInfoList();
}
