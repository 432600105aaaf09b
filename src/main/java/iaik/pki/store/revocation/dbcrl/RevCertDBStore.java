/*
 * Stores revoked-certificate entries and CRL records through table and view objects supplied by a
 * DBStoreHandler, and answers lookups by issuer and serial number, CRL identity hash, distribution
 * URL and issue-time interval. The constructor takes six table or view objects out of the
 * handler's table map by fixed keys and fails if any is absent. Most public methods first call the
 * inherited initialize(tid) before using dbConnection_. Each write turns auto-commit off, commits,
 * turns it back on, and on any exception rolls back and rethrows as DBStoreException.
 * Revoked-certificate lookups are keyed by a string from IssuerSerialIndexer, and
 * getRevokedCertificateEntry keeps its results in a small in-memory cache that flushDBCache
 * replaces.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.asn1.DerCoder;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreHandler;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevCertDatabaseCacheLinkedHashMap;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Set;

/**
 * DBStore implementation to store revoked certificates and CRLs in a generic
 * database.
 */
public class RevCertDBStore extends DBStore {


  /**
   * Table of revoked-certificate entries, addressed by the issuer/serial index string; taken from
   * the handler map under "revcert_revcerts".
   */
  protected DBRevCertificateTable revCertTable_;

  /**
   * Table of CRL records, addressed by a CRL identity hash; each record holds the file name that
   * getRevokedCertificateEntryFromFile reads.
   */
  protected DBRevCrlTable revCrlTable_;

  /**
   * View used by getNewestCRLInTimeInterval to select the newest CRL for an issuer and
   * distribution point issued between two timestamps.
   */
  protected DBRevCertGetCRLInIntervalView revCrlCRLInIntervalQueryView_;

  /**
   * View used by getCRLLifecycle to return a set of Long values for a URL.
   */
  protected DBRevCertGetCRLLifeCycleView revCrlCRLLifeCylcleView_;

  /**
   * View used by getUniqueCRLUrlsEntry to map each CRL URL, without duplicates, to an
   * X509Certificate.
   */
  protected DBRevCertGetUniqueURLsView revCrlCRLForUniqueURLQueryView_;

  /**
   * View used by getMostRecentCRL to find the latest CRL for a URL and normalized issuer name.
   */
  protected DBRevCertGetMostCurrentCRLView revCrlCRLForMostCurrentForIssuerQueryView_;
  
  // this is needed to calculate the issuer hash
  private final IssuerSerialIndexer indexer_;

  /**
   * Cache of revoked-certificate entries keyed by the issuer/serial index string, created with
   * CACHE_SIZE. Only getRevokedCertificateEntry reads or fills it. The store and remove methods in
   * this class do not touch it, and only flushDBCache resets it.
   */
  private RevCertDatabaseCacheLinkedHashMap crlEntriesCache_;
  
  /**
   * Defines the maximum cache size for commonly requested CRL entries
   */
  public static final int CACHE_SIZE = 5;

  /**
   * Creates a new instance of the DBStore, using a DBStoreHandler as
   * connection pool.
   * 
   * @param handler
   *          The handler to be used
   * @throws DBStoreException
   *           if the DB tables cannot be initialized
   */
  public RevCertDBStore(DBStoreHandler handler, TransactionId tid) throws DBStoreException {
    // Sets the inherited handler and table map directly instead of going through a superclass
    // constructor that takes them. A null handler fails here with NullPointerException, before any
    // table lookup.
    super();
    if (handler == null) {
      throw new NullPointerException("DB connection handler mustn't be null");
    }
    dbHandler_ = handler;

    // also mapping with the specific tables defined for this type of DBStore
    tablesUsed_ = handler.getDBTables();
    // Each value is cast to its expected type. An entry of the wrong class gives a
    // ClassCastException rather than a DBStoreException, while a missing entry gives null and is
    // caught by the checks below.
    revCertTable_ = (DBRevCertificateTable) tablesUsed_.get("revcert_revcerts");
    revCrlTable_ = (DBRevCrlTable) tablesUsed_.get("revcert_crldown");
    revCrlCRLInIntervalQueryView_ = (DBRevCertGetCRLInIntervalView) tablesUsed_
        .get("revcert_crlintervalview");
    revCrlCRLLifeCylcleView_ = (DBRevCertGetCRLLifeCycleView) tablesUsed_
        .get("revcert_crllifecycleview");
    revCrlCRLForUniqueURLQueryView_ = (DBRevCertGetUniqueURLsView) tablesUsed_
        .get("revcert_crluniqueurlview");
    revCrlCRLForMostCurrentForIssuerQueryView_ = (DBRevCertGetMostCurrentCRLView) tablesUsed_.get("revcert_mostrecentview");
    // Each missing table or view throws with its own code suffix, from ":1" to ":6", so the log
    // shows which mapping the handler lacked.
    if (revCertTable_ == null) {
      throw new DBStoreException("No proper cert table found.", null, getClass().getName() + ":1");
    }
    if (revCrlTable_ == null) {
      throw new DBStoreException("No proper CRL table found.", null, getClass().getName() + ":2");
    }
    if (revCrlCRLInIntervalQueryView_ == null) {
      throw new DBStoreException("No proper CRL view found.", null, getClass().getName() + ":3");
    }
    if (revCrlCRLLifeCylcleView_ == null) {
      throw new DBStoreException("No proper CRL view found.", null, getClass().getName() + ":4");
    }
    if (revCrlCRLForUniqueURLQueryView_ == null) {
      throw new DBStoreException("No proper CRL view found.", null, getClass().getName() + ":5");
    }
    if (revCrlCRLForMostCurrentForIssuerQueryView_ == null) {
      throw new DBStoreException("No proper CRL view found.", null, getClass().getName() + ":6");
    }

    // getting a reference to the indexer
    indexer_ = IssuerSerialIndexer.getInstance();
    // creating the revoked certificate entries cache
    crlEntriesCache_ = new RevCertDatabaseCacheLinkedHashMap(CACHE_SIZE);
    
  }

  /**
   * Stores the whole set in one transaction. If any single insert throws, the rollback also undoes
   * the entries already inserted in this call. An empty set just commits nothing.
   */
  public synchronized void storeRevokedCertificateEntryBatch(Set<RevokedCertificateDBEntry> entries, TransactionId tid) throws DBStoreException {
    initialize(tid);

    try {
      // With auto-commit off, the loop's inserts become visible only at the commit below.
      dbConnection_.setAutoCommit(false);
      for (RevokedCertificateDBEntry crlEntry: entries) {
        revCertTable_.storeRevokedCertificateEntry(crlEntry, tid);
      }
      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
    }
    // failed, so rollback and throw exception
    catch (Exception ex) {
      // Catches every Exception, runtime ones included, so a failure anywhere in the batch
      // triggers the rollback.
      log_.error(tid, "Certificate insertion failed", ex);
      rollBack(true, tid);
      throw new DBStoreException("Could not store certificate.", ex, getClass().getName() + ":13");
    }

  }
  
  
  /**
   * Always queries the table and never consults or fills the entry cache, so it reflects the
   * database even when a cached entry exists.
   */
  public boolean containsCertificate(BigInteger serialNr, String issuerName, TransactionId tid)
    throws DBStoreException {
    // logging
    log_.debug(tid, "DBStore: check if revoked certificate entries is in DB.", null);
    // ensuring db connectivity and prepared statements, also before anything was written
    initialize(tid);

    // checking if the revocation table has been initialized
    if (revCertTable_ == null) {
      throw new DBStoreException(
          "Database store not yet initialized (contains no revoked certificate table).", null,
          getClass().getName() + ":15");
    }

    RevokedCertificateDBEntry entry = null;
    // identifying issuer and serial
    try {
      // Every lookup here builds the key with the same arguments (issuer name, false, serial), so
      // the contains, get, remove and file methods all address the same row for a given issuer and
      // serial.
      String issuerSerialNrHash = indexer_.getIssuerSerialIndex(issuerName, false, serialNr);

      entry = revCertTable_.getRevokedCertificateEntry(issuerSerialNrHash, tid);
    } catch (CertStoreException ex) {
      throw new DBStoreException("Could get issuer serial number hash.", ex, getClass().getName()
          + ":22");
    }

    if (entry == null) {
      return false;
    }
    return true;
  }

  /**
   * Unlike the public methods, this does not call initialize(tid) before querying the CRL table.
   */
  protected boolean containsCRL(String crlIdHash, TransactionId tid) throws DBStoreException {
    // logging
    log_.debug(tid, "DBStore: check if CRL entry is in DB.", null);

    // checking if the revocation table has been initialized
    if (revCrlTable_ == null) {
      throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
          null, getClass().getName() + ":15");
    }


    RevCertCRLDBEntry entry = revCrlTable_.getCRLEntry(crlIdHash, tid);

    if (entry == null) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the cached entry when the key is present. Otherwise it queries the table and caches
   * the result. Being synchronized, the check-then-put on the cache cannot interleave with another
   * caller or with flushDBCache.
   */
  public synchronized RevokedCertificateDBEntry getRevokedCertificateEntry(BigInteger serialNr,
      String issuerName, TransactionId tid) throws DBStoreException {
    // logging
    log_.debug(tid, "DBStore: get revoked certificate entries fromn DB.", null);
    // ensuring db connectivity and prepared statements, also before anything was written
    initialize(tid);

    // checking if the revocation table has been initialized
    if (revCertTable_ == null) {
      throw new DBStoreException(
          "Database store not yet initialized (contains no revoked certificate table).", null,
          getClass().getName() + ":15");
    }

    // identifying issuer and serial
    try {
      String issuerSerialNrHash = indexer_.getIssuerSerialIndex(issuerName, false, serialNr); 
      // The test is containsKey, not a null check, so a key cached with a null value (an entry not
      // in the table) is answered from the cache as null without another query.
      if (crlEntriesCache_.containsKey(issuerSerialNrHash)) {
        log_.debug(tid, "DBStore: get revoked certificate entry,  found in cache, returning cache result .", null);
        return crlEntriesCache_.get(issuerSerialNrHash);
      } else {
        // get us the requested revoked certificate entry
        RevokedCertificateDBEntry result = revCertTable_.getRevokedCertificateEntry(issuerSerialNrHash, tid);
        // adding it to the cache
        crlEntriesCache_.put(issuerSerialNrHash, result);
        return result;
      }
    } catch (CertStoreException ex) {
      throw new DBStoreException("Could get issuer serial number hash.", ex, getClass().getName()
          + ":21");
    }
  }

  /**
   * Removes one entry inside its own transaction and returns the table's boolean result. Any
   * failure, including from building the index, is logged, rolled back and rethrown with code
   * ":14".
   */
  public synchronized boolean removeRevocedCertificatEntry(BigInteger serialNr, String issuerName,
      TransactionId tid) throws DBStoreException {
    // ensuring db connectivity before accessing the database
    initialize(tid);

    // logging
    log_.debug(tid, "DBStore: remove revoked certificate entries fromn DB.", null);

    // checking if the revocation table has been initialized
    if (revCertTable_ == null) {
      throw new DBStoreException(
          "Database store not yet initialized (contains no revoked certificate table).", null,
          getClass().getName() + ":15");
    }

    // identifying issuer and serial
    boolean result = false;
    try {
      String issuerSerialNrHash = indexer_.getIssuerSerialIndex(issuerName, false, serialNr);
      dbConnection_.setAutoCommit(false);
      result = revCertTable_.removeRevokedCertificateEntry(issuerSerialNrHash, tid);
      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
      return result;
    } catch (Exception ex) {
      log_.error(tid, "DBStore: could not remove revoked certificate entry", ex);
      rollBack(true, tid);
      throw new DBStoreException("could not remove revoked certificate entry.", ex, getClass()
          .getName()
          + ":14");
    }
  }

  /**
   * Reads one revoked-certificate entry straight from the stored CRL file instead of from the
   * database. It needs the entry row, which supplies a byte offset and the CRL identity hash, and
   * the CRL row, which supplies the file name. The method is not synchronized and does not use the
   * entry cache.
   */
  public RevokedCertificate getRevokedCertificateEntryFromFile(BigInteger serialNr,
      String issuerName, TransactionId tid) throws DBStoreException {
    log_.debug(tid, "DBStore: get revoked certificate entries from a CRL file.", null);
    // ensuring db connectivity and prepared statements, also before anything was written
    initialize(tid);

    // checking if the revocation table has been initialized
    if (revCertTable_ == null) {
      throw new DBStoreException(
          "Database store not yet initialized (contains no revoked certificate table).", null,
          getClass().getName() + ":15");
    }

    RevokedCertificate result = null;

    // identifying issuer and serial
    String issuerSerialNrHash = null;

    try {
      issuerSerialNrHash = indexer_.getIssuerSerialIndex(issuerName, false, serialNr);
    } catch (CertStoreException ex) {
      throw new DBStoreException("Could get issuer serial number hash.", ex, getClass().getName()
          + ":22");
    }

    // If the entry is not in the table, this throws DBStoreException. The file is never opened.
    RevokedCertificateDBEntry dbEntry = revCertTable_.getRevokedCertificateEntry(issuerSerialNrHash, tid);

    if (dbEntry == null) {
      throw new DBStoreException("Revoked Certificate Entry not in DB", null, getClass().getName());
    }

    int offsetInFile = dbEntry.getStartPosition();
    // getting the CRL identity hash
    String crlIdHash = dbEntry.getCRLIdentityHash();
    // If no CRL row matches the hash, entry is null and the call to getFileName below throws
    // inside the try. That exception is wrapped as a DBStoreException.
    RevCertCRLDBEntry entry = revCrlTable_.getCRLEntry(crlIdHash, tid);

    try {

      File crlFile = new File(entry.getFileName());
      try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(crlFile))) {
        // InputStream.skip may skip fewer bytes than asked. The loop keeps skipping the remainder.
        // For example, with an offset of 1000 and a first skip of 600, the remainder becomes 400,
        // and a second skip of 400 ends the loop.
        long skipped = is.skip(offsetInFile);

        // skip may return less than requested, so keep skipping the remainder
        while (skipped < offsetInFile) {
          offsetInFile = (int) (offsetInFile - skipped);
          skipped = is.skip(offsetInFile);
          // A skip of 0 cannot tell a stall from end of file, so one byte is read. A value of -1
          // means the file is shorter than the offset. Otherwise that byte counts as one skipped.
          // For example, with an offset of 3 and skips that return 0, the remainder goes 3, 2, 1
          // one read at a time.
          if (skipped == 0) {
            if (is.read() < 0) {
              throw new EOFException("CRL file ends before the stored offset");
            }
            skipped = 1;
          }
        }

        // reading in the object from the file
        result = new RevokedCertificate(DerCoder.decode(is));
        return result;
      }
    } catch (Exception e) {
      throw new DBStoreException("Problems while retrieving revoked certificate from CRL file", e,
          getClass().getName());
    }
  }

  /**
   * Plain lookup of a CRL record by identity hash. It does not use the cache and returns whatever
   * the table returns for an unknown hash.
   */
  public RevCertCRLDBEntry getCLREntry(String crlIdHash, TransactionId tid) throws DBStoreException {
    // logging
    log_.debug(tid, "DBStore: get CRL entries from DB.", null);
    initialize(tid);

    // checking if the revocation table has been initialized
    if (revCrlTable_ == null) {
      throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
          null, getClass().getName() + ":15");
    }

    return revCrlTable_.getCRLEntry(crlIdHash, tid);
  }

  /**
   * Inserts one CRL record in its own transaction, with rollback and the ":13" error code on any
   * failure.
   */
  public synchronized void storeCRLEntry(RevCertCRLDBEntry dbEntry, TransactionId tid)
      throws DBStoreException {
    initialize(tid);

    try {
      dbConnection_.setAutoCommit(false);
      revCrlTable_.storeCRLEntry(dbEntry, tid);
      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
    }

    // failed, so rollback and throw exception
    catch (Exception ex) {
      log_.error(tid, "DBStore: CRL insertion failed", ex);
      rollBack(true, tid);
      throw new DBStoreException("Could not store CRL.", ex, getClass().getName() + ":13");
    }

  }

  /**
   * Deletes one CRL record in its own transaction and returns the table's result.
   * Revoked-certificate entries that refer to this CRL's hash are not touched here.
   */
  public synchronized boolean removeCRLEntry(String crlEntryIDHash, TransactionId tid)
      throws DBStoreException {
    initialize(tid);

    boolean result = false;
    try {
      dbConnection_.setAutoCommit(false);
      result = revCrlTable_.removeCRLEntry(crlEntryIDHash, tid);

      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
      return result;
    } catch (Exception ex) {
      log_.error(tid, "DBStore: could not remove CRL entry", ex);
      rollBack(true, tid);
      throw new DBStoreException("could not remove CRL entry.", ex, getClass().getName() + ":13");
    }
  }


  /**
   * Updates an existing CRL record in its own transaction. Failures roll back and are rethrown
   * with code ":31".
   */
  public synchronized void updateCRLEntry(RevCertCRLDBEntry dbEntry, TransactionId tid)
  throws DBStoreException {
    initialize(tid);

    // logging
    log_.debug(tid, "DBStore: update a given CRL entry with further information.", null);

    // doing actual updating
    try {
      dbConnection_.setAutoCommit(false);
      revCrlTable_.updateCRLEntry(dbEntry, tid);
      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
    }

    // failed, so rollback and throw exception
    catch (Exception ex) {
      log_.error(tid, "DBStore: CRL entry update failed", ex);
      rollBack(true, tid);
      throw new DBStoreException("Could not update CRL.", ex, getClass().getName() + ":31");
    }

  }

  /**
   * The issuer name is normalized with NameUtils before the view query, so callers may pass any
   * equivalent form of the name. This is a read, yet both failure paths still call rollBack before
   * rethrowing, with codes ":32" and ":33".
   */
  public RevCertCRLDBEntry getNewestCRLInTimeInterval(Timestamp issuedAfter, Timestamp issuedBefore,
      String issuerName, String distributionPoint, TransactionId tid) throws DBStoreException {
    // logging
    log_.debug(tid, "DBStore: getting newest CRL in a given time interval.", null);
    initialize(tid);

    // checking if the revocation table view has been initialized
    if (revCrlCRLInIntervalQueryView_ == null) {
      throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
          null, getClass().getName() + ":17");
    }

    // fetching newest CRL for a given time interval
    try {
      return revCrlCRLInIntervalQueryView_.getNewestCRLInInterval(issuedAfter, issuedBefore,
          NameUtils.getNormalizedName(issuerName), distributionPoint, tid);
    } catch (CertificateException ex) {
      log_.error(tid, "failed getting CRL entry for a given interval", ex);
      rollBack(true, tid);
      throw new DBStoreException("Could not get CRL for given interval.", ex, getClass().getName()
          + ":32");
    } catch (UtilsException ex) {
      log_
      .error(tid,
          "failed to properly normalize issuer name while fetching a CRL entry for a given interval",
          ex);
      rollBack(true, tid);
      throw new DBStoreException(
          "Could not properly normalize the issuer name while fetching the CRL for given interval.",
          ex, getClass().getName() + ":33");
    }

  }

  /**
   * Returns the view's map of CRL URL to certificate as is. It does not use a transaction and does
   * not roll back.
   */
  public HashMap<String, X509Certificate> getUniqueCRLUrlsEntry(TransactionId transactionId)
  throws DBStoreException {
    log_.debug(transactionId, "DBStore: get CRL urls (without duplicates) and newest issuer certs.",
        null);
    initialize(transactionId);

    // checking if the revocation table view has been initialized
    if (revCrlCRLForUniqueURLQueryView_ == null) {
      throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
          null, getClass().getName() + ":17");
    }

    return revCrlCRLForUniqueURLQueryView_.getUniqueCRLUrlsEntry(transactionId);
  }

  /**
   * Delegates to the lifecycle view after initialize. The set's meaning is defined by the view.
   */
  public Set<Long> getCRLLifecycle(String url, TransactionId transactionId) throws DBStoreException {
    log_.debug(transactionId, "DBStore: check if update thread for given url is obsolete.", null);
    // ensuring db connectivity and prepared statements, also before anything was written
    initialize(transactionId);
    // checking if the revocation table view has been initialized
    if (revCrlCRLLifeCylcleView_ == null) {
      throw new DBStoreException("Database store not yet initialized (contains no CRL table).",
          null, getClass().getName() + ":15");
    }

    return revCrlCRLLifeCylcleView_.getCRLLifecycle(url, transactionId);
  }

  /**
   * Like getNewestCRLInTimeInterval it normalizes the issuer name first, but here a UtilsException
   * from normalization propagates to the caller unwrapped instead of becoming a DBStoreException.
   */
  public RevCertCRLDBEntry getMostRecentCRL(String url, String issuerName,
      TransactionId transactionId) throws DBStoreException, UtilsException {
    // logging
    log_.debug(transactionId, "DBStore: get the most recent CRL for the issuer " + issuerName + ".",
        null);
    initialize(transactionId);
    // checking if the revocation table has been initialized
    if(revCrlCRLForMostCurrentForIssuerQueryView_ == null) {
     log_.error(transactionId,"DBStore: db is not yet initialized (contains no CRL table)",null);
      throw new DBStoreException("Database store not yet initialized (contains no CRL table).",null,
          getClass().getName() + ":15");
    }
    return revCrlCRLForMostCurrentForIssuerQueryView_.getMostRecentCRL(url, 
        NameUtils.getNormalizedName(issuerName), transactionId);
    
  }

  /**
   * Replaces the cache with a new empty one of the same size instead of clearing it. Because it is
   * synchronized on the store, it cannot run during a cached lookup in getRevokedCertificateEntry.
   */
  public synchronized void flushDBCache() {
    crlEntriesCache_ = new RevCertDatabaseCacheLinkedHashMap(CACHE_SIZE);
  }
}
