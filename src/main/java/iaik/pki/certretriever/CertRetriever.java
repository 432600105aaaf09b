package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.util.Set;

/**
 * Retrieves issuer certificates from the locations named in an AuthorityInfoAccess extension.
 * Retrievers are registered at an {@link IssuerFinder}.
 */
public interface CertRetriever {

    /**
     * Sets the connect timeout for downloading certificates.
     *
     * @param connectTimeout the timeout in milliseconds; 0 means no timeout
     * @throws IllegalArgumentException if the timeout is negative
     */
    void setConnectTimeout(int connectTimeout);

    /**
     * Sets the read timeout for downloading certificates.
     *
     * @param readTimeout the timeout in milliseconds; 0 means no timeout
     * @throws IllegalArgumentException if the timeout is negative
     */
    void setReadTimeout(int readTimeout);

    /**
     * Retrieves the issuer certificates named in the AuthorityInfoAccess extension of a
     * certificate.
     *
     * @param cert the certificate whose issuers are searched
     * @param tid the transaction id for logging, may be <code>null</code>
     * @return a Set of <code>X509Certificate</code> objects, empty if none could be retrieved
     */
    Set getCertificates(X509Certificate cert, TransactionId tid);

    /**
     * Retrieves the issuer certificates named in the AuthorityInfoAccess extension of a CRL.
     *
     * @param crl the CRL whose issuers are searched
     * @param tid the transaction id for logging, may be <code>null</code>
     * @return a Set of <code>X509Certificate</code> objects, empty if none could be retrieved
     */
    Set getCertificates(X509CRL crl, TransactionId tid);

    /**
     * Retrieves the certificates named in an AuthorityInfoAccess extension.
     *
     * @param aia the extension
     * @param tid the transaction id for logging, may be <code>null</code>
     * @return a Set of <code>X509Certificate</code> objects, empty if none could be retrieved
     */
    Set getCertificates(AuthorityInfoAccess aia, TransactionId tid);
}
