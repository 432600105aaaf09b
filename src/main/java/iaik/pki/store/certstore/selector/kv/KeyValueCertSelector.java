package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.selector.CertSelector;

import java.security.PublicKey;

/**
 * Selects certificates by their public key.
 */
public interface KeyValueCertSelector extends CertSelector {

  /**
   * Gets the public key certificates are selected by.
   *
   * @return the public key
   */
  PublicKey getPublicKey();
}
