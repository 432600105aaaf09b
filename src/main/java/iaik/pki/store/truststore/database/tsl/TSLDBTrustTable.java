/*
 * Trust table backed by a SQL view over TSL service data: the constructor sets name, alias and
 * columns, then builds the SQL strings, including the view definition and a date-bounded trust
 * query that replaces the inherited one. createTable runs the table and view statements, and
 * isCertificateTrusted binds certificate id, trust profile id and date into the trust statement
 * and turns the first row into a result carrying the service extension. The write and listing
 * methods only log.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBTrustTable;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.x509.X509Certificate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class TSLDBTrustTable extends DBTrustTable {
    
  /** Name of the view. */
  public static final String TABLE_NAME = "pkim_trust_tsl";
  
  /** Name alias of the table trust. */
  public static final String TABLE_NAME_ALIAS = "tsl";
  
  /** String for SQL statement that returns true if a certificate is trusted. */
  protected String isTrustedStringTSL_;
  
  /**
   * Null until the constructor fills it; getStringCreateView returns it unchanged once set.
   */
  protected String createViewString_ = null; 
  
  /**
   * Initiates the database table for trusted certificates.
   */
  public TSLDBTrustTable() {
    super();
    tableName_ = TABLE_NAME;
    tableNameAlias_ = TABLE_NAME_ALIAS;
    
    // Order matters: the query builders address columns by index, 0 cert_id, 1 trust_profile_id, 4
    // sExt, 5 startDate, 6 endDate.
    columnNames_ = new String[] { "cert_id", "trust_profile_id", "sType", 
            "status", "sExt" , "startDate" , "endDate"};   
    
    // Get SQL statement strings and prepare statements.
    createTableString_ = getStringCreateTable();
    // These builders read tableName_ and columnNames_, so both must be assigned before this point.
    createViewString_ = getStringCreateView();
    insertString_ = getStringInsert();
    deleteString_ = getStringDelete();
    selectString_ = getStringSelect();   
    setUnTrustedString_ = getStringSetUntrusted();
    isTrustedStringTSL_ = getStringIsTrustedTSL();
    // Overwrites the inherited trust query string with the TSL version, so inherited code using
    // isTrustedString_ gets the date-bounded query.
    isTrustedString_ = isTrustedStringTSL_;
    getTrustProfileIdsString_ = getStringGetTrustProfileIds();
  }
  
  /**
   * Returns a string for the SQL-statement.
   * 
   * @return SQL-string.
   */
  protected String getStringIsTrustedTSL() {
    // Cached value returned after the first build; during the constructor call the field is still
    // null, so the string is built there.
    if (isTrustedStringTSL_ != null) {
      return isTrustedStringTSL_;
    }
    // Builds: SELECT cert_id, sExt FROM pkim_trust_tsl WHERE cert_id = ? AND trust_profile_id = ?
    // AND (startDate <= ? OR startDate is NULL) AND (endDate >= ? OR endDate is NULL) ORDER BY
    // endDate ASC LIMIT 1, so a NULL date column leaves that side open.
    StringBuffer sb = new StringBuffer("SELECT ");
    sb.append(columnNames_[0]);
    sb.append(", ");
    sb.append(columnNames_[4]);
    sb.append(" FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[0]);
    sb.append(" = ? AND ");
    sb.append(columnNames_[1]);
    sb.append(" = ? AND (");
    sb.append(columnNames_[5]);
    sb.append(" <= ? OR ");
    sb.append(columnNames_[5]);
    sb.append(" is NULL) AND (");
    sb.append(columnNames_[6]);
    sb.append(" >= ? OR ");
    sb.append(columnNames_[6]);
    // With ascending order and LIMIT 1 only the matching row with the earliest endDate comes back;
    // SQLite sorts NULL first, so an open-ended row is chosen over dated ones.
    sb.append(" is NULL) ORDER BY ");
    sb.append(columnNames_[6]);
    sb.append(" ASC LIMIT 1");
    return sb.toString();
  }

  /**
   * Returns a string which creates a view on the table trust containing all 
   * appropriate trust services.
   * 
   * 
   * @return SQL-string.
   */
  protected String getStringCreateView() {
    if (createViewString_ != null) {
      return createViewString_;
    } 
    StringBuffer sb = new StringBuffer();
    // IF NOT EXISTS lets createTable run repeatedly without failing on an existing view.
    sb.append("CREATE VIEW IF NOT EXISTS ");
    sb.append(TABLE_NAME);
    sb.append(" AS SELECT\n");
    sb.append("    sv.hash AS cert_id, \n");
    // First branch gives every accredited or undersupervision service a combined id, e.g. sType
    // 'X' yields 'X-accreditedORundersupervision'.
    sb.append("    sType||'-'||'accreditedORundersupervision' AS trust_profile_id,\n");
    sb.append("    sType,\n");
    sb.append("    status,\n");
    sb.append("    sExt,\n");
    sb.append("    startDate,\n");
    sb.append("    endDate\n");
    sb.append("  FROM \n");
    sb.append("    TSL t\n");
    sb.append("  JOIN \n");
    sb.append("    ServiceProvider sp ON sp.tslId = t.id\n");
    sb.append("  JOIN \n");
    sb.append("    ServiceView AS sv ON sv.spId = sp.id\n");
    sb.append("  Where\n");
    // All three branches keep only verified rows whose dTyp is X509Certificate.
    sb.append("    dTyp='X509Certificate' " +
        "AND (status='accredited' OR status='undersupervision') AND verified=1\n");   
   
    // UNION ALL keeps duplicates, so an accredited service of type 'X' appears twice, under the
    // combined id and under 'X-accredited'; an undersupervision one likewise under
    // 'X-undersupervision'.
    sb.append("UNION ALL\n");
    
    sb.append("  SELECT\n");
    sb.append("    sv.hash AS cert_id, \n");
    sb.append("    sType||'-'||status AS trust_profile_id,\n");
    sb.append("    sType,\n");
    sb.append("    status,\n");
    sb.append("    sExt,\n");
    sb.append("    startDate,\n");
    sb.append("    endDate\n");
    sb.append("  FROM \n");
    sb.append("    TSL t\n");
    sb.append("  JOIN \n");
    sb.append("    ServiceProvider sp ON sp.tslId = t.id\n");
    sb.append("  JOIN \n");
    sb.append("    ServiceView AS sv ON sv.spId = sp.id\n");
    sb.append("  Where\n");
    sb.append("    dTyp='X509Certificate' AND status='accredited' AND verified=1\n");
    
    sb.append("UNION ALL\n");
    sb.append("  SELECT\n");
    sb.append("    sv.hash AS cert_id, \n");
    sb.append("    sType||'-'||status AS trust_profile_id,\n");
    sb.append("    sType,\n");
    sb.append("    status,\n");
    sb.append("    sExt,\n");
    sb.append("    startDate,\n");
    sb.append("    endDate\n");
    sb.append("  FROM \n");
    sb.append("    TSL t\n");
    sb.append("  JOIN \n");
    sb.append("    ServiceProvider sp ON sp.tslId = t.id\n");
    sb.append("  JOIN \n");
    sb.append("    ServiceView AS sv ON sv.spId = sp.id\n");
    sb.append("  Where\n");
    sb.append("    dTyp='X509Certificate' AND status='undersupervision' AND verified=1\n");
    return sb.toString();   
  }
  
  public synchronized void createTable() throws DBStoreException {
    // Table first, then view; an SQLException from either statement is wrapped in DBStoreException
    // with suffix ":3".
    try {
      Statement statement = dbConnection_.createStatement();
      statement.execute(getStringCreateTable());
      statement.execute(getStringCreateView());
    } catch (SQLException e) {
      throw new DBStoreException(
          "Error creating " + tableName_ + " database table.", e,
          getClass().getName() + ":3");
    }
  }
  
  public TrustStoreResult isCertificateTrusted(String certId, String trustId, 
      Date date, TransactionId tid) throws DBStoreException {
  
    try {
      // Set and execute check whether certificate is trusted statement.
      
      Timestamp ts = new Timestamp(date.getTime());
      // Indices follow the placeholder order: certificate id, trust profile id, then the same
      // timestamp for the startDate and endDate bounds; date is dereferenced above, so it must be
      // non-null.
      isTrusted_.setString(1, certId);
      isTrusted_.setString(2, trustId);
      isTrusted_.setTimestamp(3, ts);
      isTrusted_.setTimestamp(4, ts);
      ResultSet rs = isTrusted_.executeQuery();

      // Get result and return it.
      TrustStoreResultImpl trustStoreResult; 
      // A row means trusted; column 2 is sExt, attached as additional information only when
      // non-null, and no row gives an untrusted result.
      if (rs.next()) {
        trustStoreResult = new TrustStoreResultImpl(true);
        Object serviceExtension = rs.getObject(2);
        if (serviceExtension != null) {
          trustStoreResult.addAdditionalInformation(serviceExtension);  
        }
      } else {
        trustStoreResult = new TrustStoreResultImpl(false);
      }  
      return trustStoreResult;
    } catch (SQLException e) {
      throw new DBStoreException("Could not prepare/execute statements.", e,
          getClass().getName() + ":3");
    }
  }
  
  public void setCertificateUntrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException {
    log_.info(tid, "Setting certificate untrusted is not supported by this table.", null);
  }
  
  public void storeCertificate(X509Certificate cert, String certIdString, TransactionId tid)
      throws DBStoreException {
    log_.info(tid, "Storing a certificate is not supported by this table.", null);
  }
  
  public synchronized X509Certificate[] getCertificates(DBCertSelector dbCertSelector, TransactionId tid)
      throws DBStoreException {
    log_.info(tid, "Getting all certificates is not supported by this table.", null);
    // Returns null rather than an empty array, so callers must check for null.
    return null;  
  }
  
  public void setCertificateTrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException {
    log_.info(tid, "Setting certificate trusted is not supported by this table.", null);
  }
}
