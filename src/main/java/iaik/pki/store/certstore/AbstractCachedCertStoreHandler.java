/*
 * Caches cert stores by store id, so repeated requests for one id share a single store instance.
 * Subclasses supply only the creation step. getCertStore looks up the id in the shared table and
 * calls createNewCertStore only on a miss. The method is synchronized on the handler, so two
 * threads asking for the same new id at once cannot both create a store.
 */
package iaik.pki.store.certstore;

import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * A cert store handler that creates one store per store id and returns that store again for
 * later requests with the same id.
 */
public abstract class AbstractCachedCertStoreHandler implements CertStoreHandler {

  /**
   * The stores created so far, keyed by the id of their parameters.
   */
  protected Hashtable certStores_ = new Hashtable();

  /**
   * Gets the cert store for the given parameters. The store is created by
   * {@link #createNewCertStore(CertStoreParameters, TransactionId)} on the first request for the
   * parameters' id; later requests with the same id get the same store.
   *
   * @param params the parameters of the store
   * @param tid the transaction id for logging
   * @return the cert store
   * @throws CertStoreException if the store can't be created
   */
  public synchronized CertStore getCertStore(CertStoreParameters params, TransactionId tid)
    throws CertStoreException
  {
    if (params == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    // Hashtable rejects null keys, so parameters whose getId() returns null throw a
    // NullPointerException here.
    CertStore certStore = (CertStore) certStores_.get(params.getId());
    if (certStore == null) {
      certStore = createNewCertStore(params, tid);
      // The store is cached only after creation succeeds. If createNewCertStore throws, nothing is
      // stored, and the next request for that id tries again.
      certStores_.put(params.getId(), certStore);
    }
    return certStore;
  }

  /**
   * Creates a new cert store.
   *
   * @param params the parameters of the store
   * @param tid the transaction id for logging
   * @return the new cert store
   * @throws CertStoreException if the store can't be created
   */
  protected abstract CertStore createNewCertStore(CertStoreParameters params, TransactionId tid)
    throws CertStoreException;
}
