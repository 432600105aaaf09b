package iaik.pki.store.certstore;

import iaik.logging.TransactionId;

/**
 * Creates the cert stores of one type for {@link CertStoreFactory}.
 */
public interface CertStoreHandler {

  /**
   * Gets the cert store type this handler creates stores for, e.g. "memory".
   *
   * @return the supported cert store type
   */
  String getSupportedCertStoreType();

  /**
   * Gets a cert store for the given parameters.
   *
   * @param params the parameters of the store
   * @param tid the transaction id for logging
   * @return the cert store
   * @throws CertStoreException if the store can't be created
   */
  CertStore getCertStore(CertStoreParameters params, TransactionId tid) throws CertStoreException;
}
