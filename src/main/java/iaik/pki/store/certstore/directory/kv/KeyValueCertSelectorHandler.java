/*
 * Factory for public key selectors of stores of type "directory"; both overloads return the
 * package-private KeyValueCertSelector, whose constructor computes the "keyvalue" index. The
 * implemented interface shares this class's simple name, hence the fully qualified types.
 */
package iaik.pki.store.certstore.directory.kv;

import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Creates the public key selectors of the directory cert store (type "directory").
 */
public class KeyValueCertSelectorHandler
  implements iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorHandler {

  /**
   * Gets the store type of this handler.
   *
   * @return "directory"
   */
  public String getSupportedType() {
    // IndexedKeyValueCertSelectorHandler overrides only this method.
    return "directory";
  }

  /**
   * Creates a selector for the public key of the given certificate.
   *
   * @param cert the certificate
   * @return the selector
   */
  public iaik.pki.store.certstore.selector.kv.KeyValueCertSelector getCertSelector(
    X509Certificate cert) {
    return new KeyValueCertSelector(cert);
  }

  /**
   * Creates a selector for the given public key.
   *
   * @param publicKey the public key
   * @return the selector
   */
  public iaik.pki.store.certstore.selector.kv.KeyValueCertSelector getCertSelector(
    PublicKey publicKey) {
    return new KeyValueCertSelector(publicKey);
  }
}
