/*
 * Builds database key-value selectors from either a certificate or a bare public key. Both
 * overloads return a new DBKeyValueCertSelector, and the handler reports its type as "database".
 */
package iaik.pki.store.certstore.database.kv;

import iaik.pki.store.certstore.selector.kv.KeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorHandler;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

public class DBKeyValueCertSelectorHandler implements 
    KeyValueCertSelectorHandler {

  public KeyValueCertSelector getCertSelector(X509Certificate cert) {
    return new DBKeyValueCertSelector(cert);
  }

  public KeyValueCertSelector getCertSelector(PublicKey publicKey) {
    return new DBKeyValueCertSelector(publicKey);
  }

  public String getSupportedType() {
    return "database";
  }

}
