/*
 * Registers the TSL trust store type: it reports "TSL", matching TSLDBTrustStore.getType, and
 * creates one TSLDBTrustStore per profile.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * TSL database trust store handler.
 */
public class TSLDBTrustStoreHandler extends AbstractTrustStoreHandler {

  /* (non-Javadoc)
   * @see iaik.pki.store.truststore.AbstractTrustStoreHandler
   *         #getSupportedType()
   */
  public String getSupportedType() {
    return "TSL";
  }

  /* (non-Javadoc)
   * @see iaik.pki.store.truststore.AbstractTrustStoreHandler
   *         #createNewStore(TrustStoreProfile, TransactionId)
   */
  protected TrustStore createNewStore(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException {
    // Unlike DBTrustStoreHandler, the store is returned directly without a TrustStoreCache
    // wrapper, so no caching layer sits in front of it.
    return new TSLDBTrustStore(profile, tid);
  }
}
