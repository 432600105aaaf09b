/*
 * Describes a database certificate selection keyed by a trust store id: getIndex returns the id
 * given at construction, getSelectorName returns the fixed trust table name, and matches accepts
 * every certificate, so the index and name are the only store-specific data it carries.
 */
package iaik.pki.store.truststore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.x509.X509Certificate;

public class DBTrustSelector implements DBCertSelector {
  
  private String trustStoreId_;
  
  /**
   * Not callable from outside, so each instance gets its id through the public constructor; that
   * id itself is not checked for null.
   */
  private DBTrustSelector() {
    // Private default constructor.
  }
  
  public DBTrustSelector(String trustStoreId) {
    trustStoreId_ = trustStoreId;
  }

  public String getIndex() throws DBStoreException {
    return trustStoreId_;
  }

  public String getSelectorName() {
    return "pkim_trust";
  }

  // Select all certificates. Trust profile selection.
  public boolean matches(X509Certificate cert, TransactionId tid) throws CertStoreException {
    return true;
  }
}
