/*
 * Plugs MemoryTrustStore into the factory under type "memory".
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

/**
 * Creates memory trust stores (type "memory").
 */
public class MemoryTrustStoreHandler extends AbstractTrustStoreHandler {

  /**
   * Gets the trust store type of this handler.
   *
   * @return "memory"
   */
  public String getSupportedType() {
    return "memory";
  }

  /**
   * Creates a new, empty memory trust store.
   *
   * @param profile the trust store profile
   * @param tid the transaction id for logging
   * @return the new trust store
   */
  protected TrustStore createNewStore(TrustStoreProfile profile, TransactionId tid) {
    // The profile and its URI are ignored, so each new id gets an empty store.
    return new MemoryTrustStore();
  }
}
