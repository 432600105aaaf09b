/*
 * Plugs DirectoryTrustStore into the factory under type "directory". The base class caches one
 * store per profile id, so each directory is read only once.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

/**
 * Creates directory trust stores (type "directory").
 */
public class DirectoryTrustStoreHandler extends AbstractTrustStoreHandler {

  /**
   * Gets the trust store type of this handler.
   *
   * @return "directory"
   */
  public String getSupportedType() {
    return "directory";
  }

  /**
   * Opens the directory trust store of the given profile.
   *
   * @param profile the trust store profile; its URI names the directory
   * @param tid the transaction id for logging
   * @return the trust store
   * @throws TrustStoreException if the URI names no directory
   */
  protected TrustStore createNewStore(TrustStoreProfile profile, TransactionId tid)
    throws TrustStoreException {
    // Reading the whole directory happens here. An exception reaches the caller, and no store is
    // cached.
    return new DirectoryTrustStore(profile, tid);
  }
}
