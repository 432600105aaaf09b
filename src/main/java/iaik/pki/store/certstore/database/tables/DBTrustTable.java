/*
 * Keeps the link table that records which certificate ids are trusted in which trust profiles, one
 * row per pair. The constructor builds the SQL strings once, initialize() turns them into prepared
 * statements on the open connection, and the query and update methods then reuse those statements.
 * Adding trust first checks for an existing row before inserting. Storing a new certificate copies
 * it into every trust profile already present in the table.
 */
package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.TrustStoreResultImpl;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implementation of the database table storing which certificates are trusted
 * in which trust profiles.
 */
public class DBTrustTable
      extends DBAbstractCertTable
        implements iaik.pki.store.truststore.database.DBTrustTable {

  /** String isTrusted Statement. */
  protected String isTrustedString_ = null;
  /** String prepared setUnTrusted Statement. */
  protected String setUnTrustedString_ = null;
  /** String prepared getTrustProfileIds. */
  protected String getTrustProfileIdsString_ = null;

  /** Prepared isTrusted Statement. */
  protected PreparedStatement isTrusted_ = null;
  /** Prepared setUnTrusted Statement. */
  protected PreparedStatement setUnTrusted_ = null;
  /** Prepared getTrustProfileIds. */
  protected PreparedStatement getTrustProfileIds_ = null;

  /**
   * Creates a new DBTrustTable.
   */
  public DBTrustTable() {
    // The table is named pkim_trust with alias pt, and its column order (cert_id, then
    // trust_profile_id) is what the positional parameters and the INSERT VALUES list below depend
    // on.
    super("pkim_trust",
        "pt", new String[] {
          "cert_id",
          "trust_profile_id"
        });
    // Each builder returns its cached field when that field is set, so these calls build the
    // strings once and later calls reuse them; they read tableName_ and columnNames_, so they must
    // come after the super call.
    setUnTrustedString_ = getStringSetUntrusted();
    isTrustedString_ = getStringIsTrusted();
    getTrustProfileIdsString_ = getStringGetTrustProfileIds();
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void initialize()
      throws DBStoreException {
    // Preparing statements needs a live connection, so initialize() fails fast when none has been
    // set.
    if (dbConnection_ == null) {
      throw new DBStoreException("Cannot initialize prepared statements. "
          + "Not connected to database.", null, getClass().getName() + ":1");
    }

    try {
      // The table's own statements are prepared before super.initialize(); every query method
      // below needs initialize() to have run, since until then these fields are null.
      isTrusted_ = dbConnection_.prepareStatement(getStringIsTrusted());
      setUnTrusted_ = dbConnection_.prepareStatement(getStringSetUntrusted());
      getTrustProfileIds_ = dbConnection_.prepareStatement(getStringGetTrustProfileIds());
    } catch (SQLException e) {
      throw new DBStoreException(
          "Error creating prepared statements.", null, getClass().getName() + ":2");
    }

    super.initialize();
  }

  /**
   * {@inheritDoc}
   */
  public TrustStoreResult isCertificateTrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException {
    try {
      isTrusted_.setString(1, certId);
      isTrusted_.setString(2, trustId);
      ResultSet rs = isTrusted_.executeQuery();
      // A certificate counts as trusted when at least one row matches the (cert_id,
      // trust_profile_id) pair; an empty result gives false.
      return new TrustStoreResultImpl(rs.next());
    } catch (SQLException exc) {
      throw new DBStoreException(
          "Could not prepare/execute statements.", exc, getClass().getName() + ":3");
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setCertificateTrusted(String certId, String trustId, TransactionId tid)
      throws DBStoreException {

    // The primary key covers both columns, so inserting an existing pair would violate it;
    // checking first turns a duplicate request into a logged no-op.
    if (isCertificateTrusted(certId, trustId, tid).isCertificateTrusted()) {
      log_.debug(tid, "Certificate already in trust store " + trustId + ".", null);
    } else {
      log_.debug(tid, "Adding trusted cert into the trust table ...", null);
      try {
        // Parameter 1 is the certificate id and parameter 2 the profile id, matching the column
        // order of the INSERT built by getStringInsert.
        insertStmt_.setString(1, certId);
        insertStmt_.setString(2, trustId);
        insertStmt_.executeUpdate();
      } catch (SQLException exc) {
        throw new DBStoreException("Could not insert values (prepare/executeupdate) failed.",
            exc, getClass().getName() + ":4");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
   public void setCertificateUntrusted(String certId, String trustId, TransactionId tid)
       throws DBStoreException {
     try {
       setUnTrusted_.setString(1, certId);
       setUnTrusted_.setString(2, trustId);
       // Deletes only the single pair; when the pair is absent no row is affected and no error is
       // raised.
       setUnTrusted_.executeUpdate();
     } catch (SQLException exc) {
       throw new DBStoreException("Could not set cert to untrusted (prepare/executeupdate) failed",
           exc, getClass().getName() + ":5");
     }

  }

  /**
   * {@inheritDoc}
   */
  public void storeCertificate(X509Certificate cert, String certIdString, TransactionId tid)
      throws DBStoreException {
    try {
      // Reads every distinct profile id currently in the table, so the certificate becomes trusted
      // in each profile that already holds at least one certificate; if the table is empty,
      // nothing is added.
      ResultSet rs = getTrustProfileIds_.executeQuery();

      while (rs.next()) {
        String trustProfileId = rs.getString(1);
        // Going through setCertificateTrusted skips profiles where the certificate is already
        // present.
        setCertificateTrusted(certIdString, trustProfileId, tid);
      }
      rs.close();
    } catch (SQLException exc) {
      throw new DBStoreException("Error adding certificate to " + getTableName() + " table.",
          exc, getClass().getName() + ":6");
    }
  }

  /**
   * Returns the SQL statement for testing if a certificate is trusted in a
   * trust profile.
   *
   * @return The SQL statement
   */
  protected String getStringIsTrusted() {
    if (isTrustedString_ != null) {
      return isTrustedString_;
    }
    // With the constructor's arguments this yields "SELECT cert_id FROM pkim_trust WHERE cert_id =
    // ? AND trust_profile_id = ? ".
    StringBuffer sb = new StringBuffer("SELECT ");
    sb.append(columnNames_[0]);
    sb.append(" FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[0]);
    sb.append(" = ? AND ");
    sb.append(columnNames_[1]);
    sb.append(" = ? ");

    return sb.toString();
  }

  /**
   * Returns the SQL statement for removing a certificate from a trust profile.
   *
   * @return The SQL statement
   */
  protected String getStringSetUntrusted() {
    if (setUnTrustedString_ != null) {
      return setUnTrustedString_;
    }
    // Yields "DELETE FROM pkim_trust WHERE cert_id = ? AND trust_profile_id = ?", removing one
    // certificate from one profile.
    StringBuffer sb = new StringBuffer("DELETE FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[0]);
    sb.append(" = ? AND ");
    sb.append(columnNames_[1]);
    sb.append(" = ?");

    return sb.toString();
  }

  /**
   * Returns the SQL statement for finding all distinct trust profile ids.
   *
   * @return The SQL statement
   */
  protected String getStringGetTrustProfileIds() {
    if (getTrustProfileIdsString_ != null) {
      return getTrustProfileIdsString_;
    }
    // Yields "SELECT DISTINCT trust_profile_id FROM pkim_trust"; a profile is known here only
    // through the rows it has.
    StringBuffer sb = new StringBuffer("SELECT DISTINCT ");
    sb.append(columnNames_[1]);
    sb.append(" FROM ");
    sb.append(tableName_);

    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringCreateTable() {
    if (createTableString_ != null) {
      return createTableString_;
    }
    // cert_id is a 40-character id that must exist in pkim_certs, and the composite primary key
    // pk_pt allows one row per certificate and profile.
    StringBuffer sb = new StringBuffer("CREATE TABLE ");
    sb.append(tableName_);
    sb.append(" ( ");
    sb.append(columnNames_[0]);
    sb.append(" CHAR(");
    sb.append(40);
    sb.append(") NOT NULL, ");
    sb.append(columnNames_[1]);
    sb.append(" VARCHAR(");
    sb.append(60);
    sb.append(") NOT NULL, ");
    sb.append(" FOREIGN KEY (");
    sb.append(columnNames_[0]);
    sb.append(") REFERENCES ");
    sb.append("pkim_certs");
    sb.append(" ( ");
    sb.append("cert_id");
    sb.append(" ), CONSTRAINT pk_");
    sb.append(tableNameAlias_);
    sb.append(" PRIMARY KEY ( ");
    sb.append(columnNames_[0]);
    sb.append(" , ");
    sb.append(columnNames_[1]);
    sb.append(" ))");

    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringDelete() {
    if (deleteString_ != null) {
      return deleteString_;
    }
    // Matches on cert_id alone, so it removes the certificate from every trust profile at once.
    StringBuffer sb = new StringBuffer("DELETE FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[0]);
    sb.append(" = ?");
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringInsert() {
    if (insertString_ != null) {
      return insertString_;
    }
    StringBuffer sb = new StringBuffer("INSERT INTO ");
    sb.append(tableName_);
    // Values are positional, so callers must bind cert_id first and trust_profile_id second.
    sb.append(" VALUES (? , ?)");

    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringSelect() {
    if (selectString_ != null) {
      return selectString_;
    }
    // Yields "SELECT cert FROM pkim_trust pt INNER JOIN pkim_certs pc ON pt.cert_id = pc.cert_id
    // WHERE pt.trust_profile_id = ?", returning the certificates trusted in one profile.
    StringBuffer sb = new StringBuffer("SELECT ");
    sb.append("cert");
    sb.append(" FROM ");
    sb.append(tableName_);
    sb.append(" ");
    sb.append(tableNameAlias_);
    sb.append(" INNER JOIN ");
    sb.append("pkim_certs");
    sb.append(" ");
    sb.append("pc");
    sb.append(" ON ");
    sb.append(tableNameAlias_);
    sb.append(".");
    sb.append(columnNames_[0]);
    sb.append(" = ");
    sb.append("pc");
    sb.append(".");
    sb.append("cert_id");
    sb.append(" WHERE ");
    sb.append(tableNameAlias_);
    sb.append(".");
    sb.append(columnNames_[1]);
    sb.append(" = ?");
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    super.toString();
    // Appends the three trust-specific statements after the parent's text, each on its own line.
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(Constants.LINE_SEPARATOR);
    sb.append(getStringIsTrusted());
    sb.append(Constants.LINE_SEPARATOR);
    sb.append(getStringSetUntrusted());
    sb.append(Constants.LINE_SEPARATOR);
    sb.append(getStringGetTrustProfileIds());
    return sb.toString();
  }

}
