/*
 * Public key selector that also yields the "keyvalue" index that the directory store looks up.
 * Each constructor lets the superclass set publicKey_ and then computes the index from that field
 * once.
 */
package iaik.pki.store.certstore.directory.kv;

import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * A {@link DirectoryCertSelector} for the virtual store "keyvalue", with the index as computed
 * by {@link KeyValueIndexer}.
 */
class KeyValueCertSelector extends DefaultKeyValueCertSelector
  implements DirectoryCertSelector {

  /**
   * The index of the public key.
   */
  String index_;

  /**
   * The index comes from the field publicKey_, not from the certificate argument, so both
   * constructors take the same path to the index.
   */
  KeyValueCertSelector(X509Certificate cert) {
    super(cert);
    index_ = KeyValueIndexer.getInstance().getKeyValueIndex(publicKey_);
  }

  /**
   * Neither constructor declares an exception, so computing the index here raises no checked
   * failure.
   */
  KeyValueCertSelector(PublicKey publicKey) {
    super(publicKey);
    index_ = KeyValueIndexer.getInstance().getKeyValueIndex(publicKey_);
  }

  /**
   * Gets the index of the public key.
   *
   * @return the index
   */
  public String getIndex() {
    return index_;
  }

  /**
   * Gets the name of the virtual store to search.
   *
   * @return "keyvalue"
   */
  public String getSelectorName() {
    return "keyvalue";
  }
}
