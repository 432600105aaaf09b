package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by an email address.
 */
public interface EmailCertSelector extends CertSelector {
}
