/*
 * Implements a trust store on top of a shared database store: the constructor obtains a DBStore
 * for the profile URI with placeholder certificate and trust tables and fixes the profile id, and
 * every later query or update passes that id to the DBStore. Database errors in trust checks, adds
 * and removes are logged and turned into an untrusted result or false, while construction and
 * listing throw TrustStoreException. The dated trust check simply delegates to the undated one.
 */
package iaik.pki.store.truststore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreFactory;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class DBTrustStore implements TrustStore {
   
  protected static Log log_ = LogFactory.getLog("pki");
  
  protected DBStore dbStore_;
  
  protected String profileId_;
  
  DBTrustStore(TrustStoreProfile profile, TransactionId tid) throws TrustStoreException {
    // Try to get DB store instance.
    try {
      // Placeholder tables for the certificate and trust tables; a store handler such as
      // TSLSQLiteDBStoreHandler turns DBDummyTable entries into concrete tables.
      Map tables = new HashMap(2);
      tables.put("pkim_certs", new DBDummyTable("pkim_certs"));
      tables.put("pkim_trust", new DBDummyTable("pkim_trust"));
      dbStore_ = DBStoreFactory.getInstance(profile.getURI(), tables, tid);
    } catch (DBStoreException e) {
      throw new TrustStoreException("Error getting DB store", e, 
          new StringBuilder(getClass().getName()).append(":1").toString());
    }
    // Initialize profile id.
    profileId_ = profile.getId();
    // The store is obtained before the id is checked, so a bad id fails only after the factory
    // call; the id must be non-null and at most 60 characters, e.g. a 61-character id is rejected
    // with the ":2" suffix.
    if (profileId_ == null) {
      throw new TrustStoreException("Trust profile id must not be null.", null, 
          new StringBuilder(getClass().getName()).append(":1").toString());
    }
    if (profileId_.length() > 60) {
      throw new TrustStoreException("Trust store id specified within trust store profile must " +
          "not contain more than 60 characters.", null, 
          new StringBuilder(getClass().getName()).append(":2").toString());
    }
  }

  public TrustStoreResult isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    try {
      return dbStore_.isCertificateTrusted(cert, profileId_, tid);
    } catch (DBStoreException e) {
      log_.fatal(tid, "Cannot check trust status of certificate", e);
      return new TrustStoreResultImpl(false);
    }
  }

  /**
   * The date argument is ignored, so the result always equals the undated check.
   */
  public synchronized TrustStoreResult isCertificateTrusted(X509Certificate cert, Date date, TransactionId tid) {
    // Just call version without date since this implementation does not support validity date trust checks.
    return isCertificateTrusted(cert, tid);
  }

  public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
    // Get all trusted certificates and create set from it.
    Set s = new HashSet();
    try {
      // Copies the array into a set, so certificates equal under equals collapse into one entry.
      X509Certificate[] certs = dbStore_.getTrustedCertificates(profileId_, tid);
      for (int i = 0; i < certs.length; i++) {
        s.add(certs[i]);
      }
      return s;
    } catch (DBStoreException e) {
      log_.error(tid, "Cannot get set of trusted certificates", e);
      throw new TrustStoreException("Cannot get set of trusted certificates", e, 
          new StringBuilder(getClass().getName()).append(":3").toString());
    }  
  }

  public boolean addCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException {
    try {
      dbStore_.setCertificateTrusted(cert, profileId_, tid);
      return true;
    } catch (DBStoreException e) {
      log_.error(tid, "Cannot add trusted certificate", e);
      return false;
    }
  }

  public boolean removeCertificate(X509Certificate cert, TransactionId tid) throws TrustStoreException {
    try {
      // Returns false without calling setCertificateUntrusted when the certificate is not trusted
      // for this profile; since the trust check swallows errors, a failed lookup also ends here
      // with false.
      if (!isCertificateTrusted(cert, tid).isCertificateTrusted()) {
        return false;
      }
      dbStore_.setCertificateUntrusted(cert, profileId_, tid);
      return true;
    } catch (DBStoreException e) {
      log_.error(tid, "Cannot remove trusted certificate", e);
      return false;
    }
  }
  
  // Implementation for DBTrustStore only.
  
  public DBStore getDBStore() {
    return dbStore_;
  }
 
  public String getType() {    
    return "database";
  }
}
