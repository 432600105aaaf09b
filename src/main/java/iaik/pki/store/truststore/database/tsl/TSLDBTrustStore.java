/*
 * Read-only trust store over TSL data: the constructor opens a DBStore for the profile URI with
 * the SQLite TSL trust table registered under the view name, and both trust checks hand the
 * profile id plus a date, or null, to that store. Adding, removing and listing certificates only
 * log, returning false or an empty set. Database errors during checks are logged at fatal level
 * and reported as untrusted.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreFactory;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TSLDBTrustStore implements TrustStore {

  /** Member variable for logging the class output. */
  protected static Log log_ = LogFactory.getLog("pki");

  /** Database trust store. */
  protected DBStore dbStore_;
  
  /** TrustStore profile id used for this truststore. */
  protected String profileId_;
  
  /** Constructor of a TSL database truststore using a trust store profile and
  * a corresponding transaction id to initialize the database connection.
  */
  public TSLDBTrustStore(final TrustStoreProfile profile, final TransactionId tid) 
          throws TrustStoreException {
    
    //try to get db store instance
    try {
      // Registers a concrete TSLDBTrustTableSQLite under the view name instead of a placeholder,
      // so a SQLite handler keeps it as given.
      Map tables = new HashMap(1);
      //get table of correct type
      tables.put(TSLDBTrustTable.TABLE_NAME, new TSLDBTrustTableSQLite());
      
      dbStore_ = DBStoreFactory.getInstance(profile.getURI(), tables, tid);
    } catch(DBStoreException e) {
      throw new TrustStoreException("Error getting DB store", e,
          getClass().getName() + ":1");
    }
    
    //init profile id
    profileId_ = profile.getId();
    // Same rules as the plain database store: non-null id of at most 60 characters, the width of
    // the trust_profile_id column TSLDBTrustTableSQLite declares; the view forms such ids as
    // service type plus status, e.g. type followed by "-accredited".
    if (profileId_ == null) {
      throw new TrustStoreException(
          "Trust profile id must not be null.",
          null,
          getClass().getName() + ":1"
      );
    }
    
    //check profile id
    if (profileId_.length() > 60){
      throw new TrustStoreException(
          "Trust store id specified within trust store profile must " +
          "not contain more than 60" +
          " characters.",
          null,
          getClass().getName() + ":2"
      );
    }
  }

  public TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date, 
      TransactionId tid) {    
    try {
      // On a DBStoreException the error is logged and an untrusted result returned, so callers see
      // a plain negative answer.
      return (dbStore_.isCertificateTrusted(cert, profileId_, date, tid));
    } catch (DBStoreException e) {
      log_.fatal(tid, "Cannot check trust status of certificate", e);
      return new TrustStoreResultImpl(false);
    }
  }

  public TrustStoreResult isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    try {
      // Passes null as the date, which is all that distinguishes this overload from the dated one.
      return (dbStore_.isCertificateTrusted(cert, profileId_, null, tid));
    } catch (DBStoreException e) {
      log_.fatal(tid, "Cannot check trust status of certificate", e);
      return new TrustStoreResultImpl(false);
    }
  }
  
  public boolean addCertificate(X509Certificate cert, TransactionId tid)
      throws TrustStoreException {
    log_.info(tid, "Adding certificates to TSL truststore is not supported.", null);
    return false;
  }
  
  public boolean removeCertificate(X509Certificate cert, TransactionId tid) 
      throws TrustStoreException {
    log_.info(tid, "Removing certificates from TSL truststore is not supported.", null);
    return false;
  }
  
  public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
    log_.info(tid, "Returning trusted certificates is not supported by this truststore.", null);
    // Returns the shared immutable empty set, so callers must not add to it.
    return Collections.EMPTY_SET;
  }
  
  public String getType() {    
    return "TSL";
  }

}
