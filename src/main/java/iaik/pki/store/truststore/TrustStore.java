package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Set;

/**
 * A store of trusted certificates (trust anchors).
 */
public interface TrustStore {

  /**
   * Tells whether the given certificate is trusted.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return the result
   */
  TrustStoreResult isCertificateTrusted(X509Certificate cert, TransactionId tid);

  /**
   * Tells whether the given certificate is trusted at the given date.
   *
   * @param cert the certificate
   * @param date the date, may be <code>null</code>; stores without validity periods ignore it
   * @param tid the transaction id for logging
   * @return the result
   */
  TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date, TransactionId tid);

  /**
   * Gets all trusted certificates.
   *
   * @param tid the transaction id for logging
   * @return a set of X509Certificates
   * @throws TrustStoreException if the certificates can't be read
   */
  Set getTrustedCertificates(TransactionId tid) throws TrustStoreException;

  /**
   * Adds a trusted certificate.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate is trusted now
   * @throws TrustStoreException if the store can't be changed
   */
  boolean addCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException;

  /**
   * Removes a trusted certificate.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate was removed
   * @throws TrustStoreException if the store can't be changed
   */
  boolean removeCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException;

  /**
   * Gets the type of this store.
   *
   * @return the type, e.g. "memory"
   */
  String getType();
}
