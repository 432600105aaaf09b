package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.util.Date;

/**
 * Decides which signers of revocation information are trusted and finds their certificates.
 */
public interface RevocationTrustProfile {

    /**
     * Checks whether the given certificate is trusted to issue CRLs.
     *
     * @param crlIssuer the certificate of the CRL issuer
     * @param date the date the trust is checked for
     * @param supplementalStatusInformation revocation information given by the caller, may be
     *            <code>null</code>
     * @param tid the transaction id, for logging
     * @return the trust result
     */
    public TrustResult isIssuerTrustedToIssueCRL(X509Certificate crlIssuer, Date date,
            SupplementalRevocationSources supplementalStatusInformation, TransactionId tid);

    /**
     * Checks whether the given certificate is trusted as OCSP responder.
     *
     * @param ocspResponder the certificate of the OCSP responder
     * @param date the date the trust is checked for
     * @param supplementalStatusInformation revocation information given by the caller, may be
     *            <code>null</code>
     * @param noCheck <code>true</code> if the responder certificate carries the OCSP no-check
     *            extension
     * @param tid the transaction id, for logging
     * @return the trust result
     */
    public TrustResult isIssuerTrustedOCSPResponder(X509Certificate ocspResponder, Date date,
            SupplementalRevocationSources supplementalStatusInformation, boolean noCheck,
            TransactionId tid);

    /**
     * Finds candidates for the certificate of the signer of the given revocation information.
     *
     * @param revocationSource the CRL or OCSP response
     * @param issuingDate the date the signer's certificate must be valid at
     * @param tid the transaction id, for logging
     * @return the candidate certificates, never <code>null</code>
     */
    public X509Certificate[] getIssuerCertificate(RevocationSource revocationSource,
            Date issuingDate, TransactionId tid);

    /**
     * Finds candidates for the certificate of an OCSP responder identified by its key hash.
     *
     * @param keyHash the hash of the responder's public key
     * @param keyId the authority key identifier of the response, may be <code>null</code>
     * @param issuingDate the date the responder's certificate must be valid at
     * @param tid the transaction id, for logging
     * @return the candidate certificates, never <code>null</code>
     */
    public X509Certificate[] getIssuerCertificate(byte[] keyHash, AuthorityKeyIdentifier keyId,
            Date issuingDate, TransactionId tid);
}
