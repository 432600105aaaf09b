/*
 * Base of the per-type trust store handlers that TrustStoreFactory selects by getSupportedType.
 * getTrustStore looks up trustStores_ by profile id and calls the subclass's createNewStore only
 * on a miss. Each handler has its own table, so the same id under two types gives two stores.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * Creates the trust stores of one type for {@link TrustStoreFactory}. Each profile id gets one
 * store, which is returned again for later requests with the same id.
 */
public abstract class AbstractTrustStoreHandler {

  /**
   * The stores created so far, keyed by profile id.
   */
  protected Hashtable trustStores_ = new Hashtable();

  /**
   * Gets the trust store type this handler creates stores for.
   *
   * @return the supported trust store type
   */
  public abstract String getSupportedType();

  /**
   * Gets the trust store for the given profile, creating it on the first request for the
   * profile's id.
   *
   * @param profile the trust store profile
   * @param tid the transaction id for logging
   * @return the trust store
   * @throws TrustStoreException if the store can't be created
   */
  public synchronized TrustStore getTrustStore(TrustStoreProfile profile, TransactionId tid)
    throws TrustStoreException
  {
    // Fails early, before profile.getId() would be called on null.
    if (profile == null) {
      throw new NullPointerException("Argument \"profile\" must not be null.");
    }
    // The lookup and the put run under the handler's lock, so two concurrent first requests for
    // one id cannot create two stores. If createNewStore throws, nothing is cached and the next
    // request tries again.
    TrustStore trustStore = (TrustStore) trustStores_.get(profile.getId());
    if (trustStore == null) {
      trustStore = createNewStore(profile, tid);
      trustStores_.put(profile.getId(), trustStore);
    }
    return trustStore;
  }

  /**
   * Creates a new trust store.
   *
   * @param profile the trust store profile
   * @param tid the transaction id for logging
   * @return the new trust store
   * @throws TrustStoreException if the store can't be created
   */
  protected abstract TrustStore createNewStore(TrustStoreProfile profile, TransactionId tid)
    throws TrustStoreException;
}
