/*
 * Selects certificates in the database by public key. The two constructors only pass a certificate
 * or key to the default selector, and getIndex derives the lookup key from the inherited
 * publicKey_ field.
 */
package iaik.pki.store.certstore.database.kv;

import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

public class DBKeyValueCertSelector extends
    DefaultKeyValueCertSelector implements DBCertSelector {

  public DBKeyValueCertSelector(X509Certificate cert) {
    super(cert);
  }

  public DBKeyValueCertSelector(PublicKey publicKey) {
    super(publicKey);
  }

  public String getSelectorName() {
    return "pkim_keyvalue";
  }

  /**
   * Computed again on every call rather than cached at construction, unlike the e-mail and subject
   * key identifier selectors.
   */
  public String getIndex() throws DBStoreException {
    return KeyValueIndexer.getInstance().getKeyValueIndex(publicKey_);
  }

}
