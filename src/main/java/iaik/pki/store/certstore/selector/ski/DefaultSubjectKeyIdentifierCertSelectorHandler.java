/*
 * Builds the "DEFAULT" kind of subject key identifier selector, which compares identifier bytes in
 * memory, either from a certificate's extension or from a given identifier.
 */
package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Default implementation of certificate selector handler for SubjectKeyIdentifier attribute extensions.
 */
class DefaultSubjectKeyIdentifierCertSelectorHandler
        implements SubjectKeyIdentifierCertSelectorHandler {

    /**
     * {@inheritDoc}
     */
    public SubjectKeyIdentifierCertSelector getCertSelector(X509Certificate cert)
            throws CertStoreException {
        // Throws CertStoreException when the certificate has no such extension or it cannot be
        // read; a null certificate gives NullPointerException.
        return new DefaultSubjectKeyIdentifierCertSelector(cert);
    }

    /**
     * {@inheritDoc}
     */
    public SubjectKeyIdentifierCertSelector getCertSelector(SubjectKeyIdentifier subjectKeyIdentifier)
            throws CertStoreException {
        // A null identifier raises NullPointerException instead of CertStoreException.
        return new DefaultSubjectKeyIdentifierCertSelector(subjectKeyIdentifier);
    }

    /**
     * {@inheritDoc}
     */
    public String getSupportedType() {
        // The factory also sets this handler as its default handler.
        return "DEFAULT";
    }

}
