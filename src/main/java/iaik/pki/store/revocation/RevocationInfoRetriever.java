package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.util.Collection;

/**
 * Downloads revocation information of one type.
 */
public interface RevocationInfoRetriever {

  /**
   * Downloads the revocation information from the source's URI into the source.
   *
   * @param source the revocation source to fill
   * @param supplementalRequestData further request data; for OCSP it must contain the
   *        {@link iaik.x509.ocsp.OCSPRequest}
   * @param tid the transaction id, for logging
   * @throws RevocationStoreException if the revocation information cannot be downloaded
   */
  public void update(RevocationSource source, Collection supplementalRequestData, TransactionId tid)
      throws RevocationStoreException;

  /**
   * Sets the timeout for establishing the connection.
   *
   * @param timeout the timeout in milliseconds, 0 for none
   */
  public void setConnectTimeout(int timeout);

  /**
   * Sets the timeout for reading data.
   *
   * @param timeout the timeout in milliseconds, 0 for none
   */
  public void setReadTimeout(int timeout);
}
