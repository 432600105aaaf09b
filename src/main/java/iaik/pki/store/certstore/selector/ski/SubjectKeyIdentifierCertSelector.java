package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.selector.CertSelector;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Selects certificates by their subject key identifier.
 */
public interface SubjectKeyIdentifierCertSelector extends CertSelector {

    /**
     * Gets the subject key identifier certificates are selected by.
     *
     * @return the subject key identifier
     */
    SubjectKeyIdentifier getSubjectKeyIdentifier();
}
