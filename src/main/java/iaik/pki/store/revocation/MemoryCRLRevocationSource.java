package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

/**
 * Revocation information from a CRL held in memory.
 */
public interface MemoryCRLRevocationSource extends CRLRevocationSource {

  /**
   * Returns the CRL.
   *
   * @return the CRL, or <code>null</code> if not yet read
   */
  public X509CRL getCRL();

  /**
   * Sets the CRL.
   *
   * @param crl the CRL
   * @param tid the transaction id, for logging
   * @throws RevocationStoreException if the CRL cannot be used
   */
  public void setCRL(X509CRL crl, TransactionId tid) throws RevocationStoreException;
}
