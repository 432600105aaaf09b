/*
 * Supplies public-key selectors under the type "DEFAULT": each method wraps the given certificate
 * or key in a DefaultKeyValueCertSelector, which matches certificates whose encoded public keys
 * are equal byte for byte.
 */
package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * A default handler for creating certificate selectors based on public keys.
 */
class DefaultKeyValueCertSelectorHandler implements
    KeyValueCertSelectorHandler {

  @Override
  public KeyValueCertSelector getCertSelector(final X509Certificate cert)
      throws CertStoreException {
    // A null argument makes the selector constructor throw NullPointerException.
    return new DefaultKeyValueCertSelector(cert);
  }

  @Override
  public KeyValueCertSelector getCertSelector(final PublicKey publicKey)
      throws CertStoreException {
    return new DefaultKeyValueCertSelector(publicKey);
  }

  @Override
  public String getSupportedType() {
    return "DEFAULT";
  }

}
