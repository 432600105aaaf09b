package iaik.pki.store.truststore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.truststore.TrustStoreResult;

/**
 * A database table recording which certificates are trusted in which trust profiles.
 */
public interface DBTrustTable {

  /**
   * Checks whether the certificate is trusted in the trust profile.
   *
   * @param certId the certificate id
   * @param trustId the trust profile id
   * @param tid the transaction id for logging
   * @return the result of the check
   * @throws DBStoreException if the check fails
   */
  public TrustStoreResult isCertificateTrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException;

  /**
   * Marks the certificate as trusted in the trust profile.
   *
   * @param certId the certificate id
   * @param trustId the trust profile id
   * @param tid the transaction id for logging
   * @throws DBStoreException if the certificate cannot be marked
   */
  public void setCertificateTrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException;

  /**
   * Removes the certificate from the trust profile.
   *
   * @param certId the certificate id
   * @param trustId the trust profile id
   * @param tid the transaction id for logging
   * @throws DBStoreException if the certificate cannot be removed
   */
  public void setCertificateUntrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException;

}
