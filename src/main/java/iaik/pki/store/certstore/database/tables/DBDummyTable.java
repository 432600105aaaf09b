package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.x509.X509Certificate;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is a dummy <code>DBStoreTable</code>. It can be used for simulating
 * the existence of a table without actually having this table in the
 * underlying DBMS. The <code>DBDummyTable</code> provides the table type
 * for a known table name.
 */

public class DBDummyTable implements DBTable {
  
  /**
   * Table type for <code>pkim_certs</code> table.
   */
  public static final int CERT_TABLE = 0;

  /**
   * Table type for <code>pkim_trust</code> table.
   */
  public static final int TRUST_TABLE = 1;

  /**
   * Table type for <code>pkim_subjectdn</code> table.
   */
  public static final int SUBJECT_DN_TABLE = 2;

  /**
   * Table type for <code>pkim_issuerserial</code> table.
   */
  public static final int ISSUER_SERIAL_TABLE = 3;

  /**
   * Table type for <code>pkim_mail</code> table.
   */
  public static final int EMAIL_TABLE = 4;

  /**
   * Table type for <code>pkim_keyvalue</code> table.
   */
  public static final int KEY_VALUE_TABLE = 5;

  /**
   * Table type for <code>pkim_subjectkeyid</code> table.
   */
  public static final int SUBJECT_KEYIDENTIFIER_TABLE = 6;

  /**
   * Table type for <code>revcert_revcerts</code> table.
   */
  public static final int REV_CERT_TABLE = 7;

  /**
   * Table type for <code>revcert_crldown</code> table.
   */
  public static final int CRL_TABLE = 8;

  /**
   * Table type for <code>revcert_crlintervalview</code> table.
   */
  public static final int CRL_INTERVAL_VIEW = 9;

  /**
   * Table type for <code>revcert_crllifecycleview</code> table.
   */
  public static final int CRL_CRL_LIFECYCLE_VIEW = 10;

  /**
   * Table type for <code>revcert_crluniqueurlview</code> table.
   */
  public static final int CRL_CRL_UNIQUE_URL_VIEW = 11;

  /**
   * Table type for <code>revcert_mostrecentview</code> table.
   */
  public static final int CRL_CRL_MOST_CURRENT_FOR_ISSUER_CRL_VIEW = 12;

  /**
   * Maps predefined table names to table types.
   */
  private static Map tableTypes_ = new HashMap(13);

  static {
    // Keys are the predefined table names; the database selectors' getSelectorName values
    // (pkim_mail, pkim_subjectdn and others) are among them.
    tableTypes_.put("pkim_subjectdn", new Integer(SUBJECT_DN_TABLE));
    tableTypes_.put("pkim_issuerserial", new Integer(ISSUER_SERIAL_TABLE));
    tableTypes_.put("pkim_mail", new Integer(EMAIL_TABLE));
    tableTypes_.put("pkim_subjectkeyid", 
        new Integer(SUBJECT_KEYIDENTIFIER_TABLE));
    tableTypes_.put("pkim_keyvalue", new Integer(KEY_VALUE_TABLE));

    tableTypes_.put("pkim_trust", new Integer(TRUST_TABLE));

    tableTypes_.put("pkim_certs", new Integer(CERT_TABLE));

    tableTypes_.put("revcert_revcerts", new Integer(REV_CERT_TABLE));
    tableTypes_.put("revcert_crldown", new Integer(CRL_TABLE));
    tableTypes_.put("revcert_crlintervalview", new Integer(CRL_INTERVAL_VIEW));
    tableTypes_.put("revcert_crllifecycleview", 
        new Integer(CRL_CRL_LIFECYCLE_VIEW));
    tableTypes_.put("revcert_crluniqueurlview", 
        new Integer(CRL_CRL_UNIQUE_URL_VIEW));
    tableTypes_.put("revcert_mostrecentview", 
        new Integer(CRL_CRL_MOST_CURRENT_FOR_ISSUER_CRL_VIEW));
  }

  /**
   * The table name of this <code>DBDummyTable</code> instance.
   */
  String tableName_;

  /**
   * The table type of this <code>DBDummyTable</code> instance.
   */
  int tableType_;
  
  public DBDummyTable(String tableName) {
    tableName_ = tableName;
    Object obj = tableTypes_.get(tableName);
    // Unknown names are rejected here, so getTableType always returns one of the constants 0 to
    // 12.
    if (obj == null) {
      throw new IllegalArgumentException(
          "Table \"" + "tableName" + "\" not supported.");
    }
    tableType_ = ((Integer)obj).intValue();
  }

  /**
   * Every data method of this table does nothing and returns false, null or 0, so no certificates
   * are ever found or stored.
   */
  public boolean containsCertificate(String certId, TransactionId tid)
      throws DBStoreException {
    return false;
  }

  public Set getCertificates(String certId, TransactionId tid)
      throws DBStoreException {
    return null;
  }

  public String getStringCreateTable() {
    return null;
  }

  public String getStringDelete() {
    return null;
  }

  public String getStringInsert() {
    return null;
  }

  public String getStringSelect() {
    return null;
  }

  public String[] getTableColumnNames() {
    return null;
  }

  public String getTableName() {
    return tableName_;
  }

  public int getTableType() {
    return tableType_;
  }

  /**
   * The connection is ignored; initialize and createTable are no-ops as well, so no database is
   * touched.
   */
  public void setDBConnection(Connection conn, TransactionId tid) {
    
  }

  public String getTableNameAlias() {
    return null;
  }

  /**
   * Returns null rather than an empty array, unlike DBAbstractCertTable.getCertificates; callers
   * must check for null.
   */
  public X509Certificate[] getCertificates(
      DBCertSelector dbSelector, TransactionId transactionId)
      throws DBStoreException {
    return null;
  }

  public int removeCertificate(String certId, TransactionId tid)
      throws DBStoreException {
    return 0;
  }

  public void storeCertificate(X509Certificate cert, String certId,
      TransactionId tid) throws DBStoreException {
    
  }

  public void createTable() {}

  public void initialize() throws DBStoreException {}

}
