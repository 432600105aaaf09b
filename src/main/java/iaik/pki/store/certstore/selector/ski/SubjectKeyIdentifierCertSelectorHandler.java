package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Creates {@link SubjectKeyIdentifierCertSelector}s for one store type.
 */
public interface SubjectKeyIdentifierCertSelectorHandler extends CertSelectorHandler {

    /**
     * Creates a selector for the subject key identifier of the given certificate.
     *
     * @param cert the certificate
     * @return the selector
     * @throws CertStoreException if the selector can't be created
     */
    SubjectKeyIdentifierCertSelector getCertSelector(X509Certificate cert)
            throws CertStoreException;

    /**
     * Creates a selector for the given subject key identifier.
     *
     * @param subjectKeyIdentifier the subject key identifier
     * @return the selector
     * @throws CertStoreException if the selector can't be created
     */
    SubjectKeyIdentifierCertSelector getCertSelector(SubjectKeyIdentifier subjectKeyIdentifier)
            throws CertStoreException;
}
