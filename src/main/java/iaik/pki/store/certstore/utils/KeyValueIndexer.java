package iaik.pki.store.certstore.utils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * KeyValueIndexer is used to retrieve the required indices from key values
 * for being allowed to query the hashed data by their key values.
 * 
 */
public class KeyValueIndexer extends Indexer {

  protected static KeyValueIndexer instance_ = new KeyValueIndexer();
  
  static public KeyValueIndexer getInstance() {
    return instance_;
  }
  
  public synchronized String getKeyValueIndex(X509Certificate certificate) {
    PublicKey publicKey = certificate.getPublicKey();
    return getKeyValueIndex(publicKey);
  }
  
  /**
   * The index is the digest of the key's encoded form. Synchronized because md_ is shared between
   * callers.
   */
  public synchronized String getKeyValueIndex(PublicKey publicKey) {
    byte[] key = publicKey.getEncoded();
    return Util.toString(md_.digest(key), "");
  }
}
