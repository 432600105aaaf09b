/*
 * Plugs database trust stores into the generic handler: it reports the type "database", matching
 * DBTrustStore.getType, and builds each new store as a DBTrustStore wrapped in a TrustStoreCache.
 */
package iaik.pki.store.truststore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreCache;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * Database trust store handler.
 */
public class DBTrustStoreHandler extends AbstractTrustStoreHandler {

  /* (non-Javadoc)
   * @see iaik.pki.store.truststore.AbstractTrustStoreHandler
   *         #getSupportedType()
   */
  public String getSupportedType() {
    return "database";
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.truststore.AbstractTrustStoreHandler
   *         #createNewStore(TrustStoreProfile, TransactionId)
   */
  protected TrustStore createNewStore(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException {
    // Construction errors from DBTrustStore, such as a null or overlong profile id, propagate as
    // TrustStoreException.
    return new TrustStoreCache(new DBTrustStore(profile, tid));
  }
}
