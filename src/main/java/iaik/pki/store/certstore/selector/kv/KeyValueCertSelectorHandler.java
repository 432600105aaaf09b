package iaik.pki.store.certstore.selector.kv;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Creates {@link KeyValueCertSelector}s for one store type.
 */
public interface KeyValueCertSelectorHandler extends CertSelectorHandler {

  /**
   * Creates a selector for the public key of the given certificate.
   *
   * @param cert the certificate
   * @return the selector
   * @throws CertStoreException if the selector can't be created
   */
  KeyValueCertSelector getCertSelector(X509Certificate cert) throws CertStoreException;

  /**
   * Creates a selector for the given public key.
   *
   * @param publicKey the public key
   * @return the selector
   * @throws CertStoreException if the selector can't be created
   */
  KeyValueCertSelector getCertSelector(PublicKey publicKey) throws CertStoreException;
}
