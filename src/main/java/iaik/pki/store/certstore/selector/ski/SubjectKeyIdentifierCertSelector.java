package iaik.pki.store.certstore.selector.ski;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by their subject key identifier.
 */
public interface SubjectKeyIdentifierCertSelector extends CertSelector {
}
