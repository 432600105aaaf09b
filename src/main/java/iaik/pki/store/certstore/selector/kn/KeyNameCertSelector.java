package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by a key name.
 */
public interface KeyNameCertSelector extends CertSelector {
}
