/*
 * Wraps another TrustStore and caches its check results by certificate in a bounded cache. Adds
 * and removes go to the wrapped store and then bump generation_ and drop the certificate's entry.
 * A check that races with such a change does not cache its possibly outdated answer. Listing and
 * the type are passed through without caching.
 */
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Set;

/**
 * Caches the answers of a trust store whose answer doesn't depend on the date, as the database
 * trust store. The answer for a certificate is kept until the certificate is added or removed
 * through this object.
 */
public class TrustStoreCache implements TrustStore {

  /**
   * The maximum number of cached answers.
   */
  public static final int CACHE_SIZE = 100;

  /**
   * The trust store whose answers are cached.
   */
  protected TrustStore trustStore_;

  /**
   * The cached answers, keyed by certificate.
   */
  protected Cache cache_;

  /**
   * Counts the changes made through this object, so that an answer read before a change is not
   * cached after it.
   */
  private int generation_;

  /**
   * Creates a cache for the given trust store.
   *
   * @param trustStore the trust store
   * @throws TrustStoreException if the cache can't be created
   */
  public TrustStoreCache(TrustStore trustStore) throws TrustStoreException {
    if (trustStore == null) {
      throw new NullPointerException("Argument \"trustStore\" must not be null.");
    }
    trustStore_ = trustStore;
    try {
      // The cache holds at most CACHE_SIZE entries.
      cache_ = CacheFactory.getInstance(false, CACHE_SIZE, 0);
    } catch (UtilsException e) {
      throw new TrustStoreException("Could not create trust store cache.", e,
        getClass().getName() + ":1");
    }
  }

  /**
   * Tells whether the given certificate is trusted, from the cache if the answer is there.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return the result
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    // The cache is read without the lock, and on a miss the wrapped store is asked outside the
    // lock so a slow store blocks no one else. Example: thread A sees generation 5 and gets false.
    // Thread B then adds the certificate, which makes the generation 6. A finds 5 ≠ 6 and does not
    // cache false. A change to any certificate, not only this one, prevents caching.
    TrustStoreResult result = (TrustStoreResult) cache_.getFromCache(cert);
    if (result == null) {
      int generation;
      synchronized (this) {
        generation = generation_;
      }
      result = trustStore_.isCertificateTrusted(cert, tid);
      synchronized (this) {
        if (generation == generation_) {
          cache_.addToCache(cert, result);
        }
      }
    }
    return result;
  }

  /**
   * Tells whether the given certificate is trusted, from the cache if the answer is there. The
   * date is not part of the cache key.
   *
   * @param cert the certificate
   * @param date the date, may be <code>null</code>
   * @param tid the transaction id for logging
   * @return the result
   */
  public TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date,
    TransactionId tid) {
    // This method shares its entries with the date-free variant, so an answer cached by either one
    // is returned by both.
    TrustStoreResult result = (TrustStoreResult) cache_.getFromCache(cert);
    if (result == null) {
      int generation;
      synchronized (this) {
        generation = generation_;
      }
      result = trustStore_.isCertificateTrusted(cert, date, tid);
      synchronized (this) {
        if (generation == generation_) {
          cache_.addToCache(cert, result);
        }
      }
    }
    return result;
  }

  /**
   * Gets all trusted certificates from the trust store.
   *
   * @param tid the transaction id for logging
   * @return a set of X509Certificates
   * @throws TrustStoreException if the certificates can't be read
   */
  public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
    // Listing always goes to the wrapped store and is never cached.
    return trustStore_.getTrustedCertificates(tid);
  }

  /**
   * Adds a trusted certificate to the trust store and drops its cached answer.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return the answer of the trust store
   * @throws TrustStoreException if the store can't be changed
   */
  public boolean addCertificate(X509Certificate cert, TransactionId tid)
    throws TrustStoreException {
    try {
      // The finally block also runs when the store throws, so a failed change still clears the
      // cached answer and blocks in-flight checks from caching theirs.
      return trustStore_.addCertificate(cert, tid);
    } finally {
      synchronized (this) {
        generation_++;
        cache_.removeFromCache(cert);
      }
    }
  }

  /**
   * Removes a trusted certificate from the trust store and drops its cached answer.
   *
   * @param cert the certificate
   * @param tid the transaction id for logging
   * @return the answer of the trust store
   * @throws TrustStoreException if the store can't be changed
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId tid)
    throws TrustStoreException {
    try {
      // Same invalidation as for adding, so a removed certificate is never answered from a stale
      // cache entry.
      return trustStore_.removeCertificate(cert, tid);
    } finally {
      synchronized (this) {
        generation_++;
        cache_.removeFromCache(cert);
      }
    }
  }

  /**
   * Gets the type of the trust store.
   *
   * @return the type of the trust store
   */
  public String getType() {
    return trustStore_.getType();
  }
}
