package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.x509.X509Certificate;

/**
 * A store for X.509 certificates.
 */
public interface CertStore {

  /**
   * Gets all certificates of this store that the given selector selects.
   *
   * @param selector the selector
   * @param tid the transaction id for logging
   * @return the selected certificates, an empty array if there are none
   * @throws CertStoreException if the store can't be searched with this selector
   */
  X509Certificate[] getCertificates(CertSelector selector, TransactionId tid)
    throws CertStoreException;

  /**
   * Stores a certificate.
   *
   * @param cert the certificate to store
   * @param tid the transaction id for logging
   * @throws CertStoreException if the store is read only or the certificate can't be stored
   */
  void storeCertificate(X509Certificate cert, TransactionId tid) throws CertStoreException;

  /**
   * Removes the given certificates.
   *
   * @param certs the certificates to remove
   * @param tid the transaction id for logging
   * @return the certificates that were not removed (all of them if the store is read only), an
   *         empty array if all were removed
   */
  X509Certificate[] removeCertificate(X509Certificate[] certs, TransactionId tid);

  /**
   * Gets the parameters this store was created with.
   *
   * @return the parameters of this store
   */
  CertStoreParameters getParameters();

  /**
   * Tells whether this store is read only.
   *
   * @return <code>true</code> if this store is read only
   */
  boolean isReadOnly();

  /**
   * Gets the id that identifies this store.
   *
   * @return the unique id of this store
   */
  String getUniqueID();
}
