/*
 * Memory-only trust store backed by a HashSet that starts empty. Its certificates last only as
 * long as the object. The handler keeps one instance per profile id, so all users of that id share
 * the same set.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A trust store that keeps its trusted certificates in memory. It starts empty.
 */
class MemoryTrustStore implements TrustStore {

  /**
   * The trusted certificates.
   */
  protected Set trusted_ = new HashSet();

  /**
   * Creates an empty memory trust store.
   */
  MemoryTrustStore() {
  }

  /**
   * Tells whether the given certificate is in this store.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return the result
   */
  public synchronized TrustStoreResult isCertificateTrusted(X509Certificate cert,
    TransactionId tid) {
    // Membership uses X509Certificate equality, not reference identity.
    return new TrustStoreResultImpl(trusted_.contains(cert));
  }

  /**
   * Tells whether the given certificate is in this store. The date is ignored.
   *
   * @param cert the certificate
   * @param date the date, ignored
   * @param tid the transaction id for logging
   * @return the result
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date,
    TransactionId tid) {
    // The date-free check takes the lock, so this method needs none.
    return isCertificateTrusted(cert, tid);
  }

  /**
   * Gets a copy of the trusted certificates.
   *
   * @param tid the transaction id for logging
   * @return a set of X509Certificates
   */
  public synchronized Set getTrustedCertificates(TransactionId tid) {
    // A copy is returned, so callers can iterate without holding the store's lock.
    return new HashSet(trusted_);
  }

  /**
   * Adds a trusted certificate.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return <code>true</code>
   */
  public synchronized boolean addCertificate(X509Certificate cert, TransactionId tid) {
    // Null is rejected explicitly, since a HashSet would accept it.
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // Adding a certificate that is already present changes nothing and still returns true.
    trusted_.add(cert);
    return true;
  }

  /**
   * Removes a trusted certificate.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate was in this store
   */
  public synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid) {
    // The result comes straight from the set, so it is false for a certificate that was never
    // added.
    return trusted_.remove(cert);
  }

  /**
   * Gets the type of this store.
   *
   * @return "memory"
   */
  public String getType() {
    return "memory";
  }
}
