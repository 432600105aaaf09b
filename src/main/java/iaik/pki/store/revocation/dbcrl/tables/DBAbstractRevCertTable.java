/*
 * Stores revocation data in one database table through JDBC prepared statements, serving both
 * tables of revoked certificate entries and tables of CRL entries; concrete subclasses supply the
 * SQL text through the abstract methods. The insert, select and delete statements are inherited
 * from the base table class, while initialize adds a prepared update statement, so initialize must
 * run before updateCRLEntry. Each public method binds its parameters onto one of these shared
 * statements, executes it and maps the first row, or all rows, into an entry object, a map or a
 * set. Several methods reuse the same select statement with different parameter lists, so a
 * subclass can only use the methods whose bindings match its select SQL. JDBC, encoding and
 * parsing failures are rethrown as DBStoreException, tagged with the class name and a short code.
 */
package iaik.pki.store.revocation.dbcrl.tables;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBAbstractTable;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class DBAbstractRevCertTable extends DBAbstractTable {

  /**
   * Configuration key for the VARBINARY length limit. It is looked up only once, when the class is
   * initialized.
   */
  public static final String VARBINARY_MAX_LENGTH_KEY = "Database.VARBINARY.MaxLength";
  public static final int DEFAULT_VARBINARY_MAX_LENGTH = 4096;
  /**
   * Read once at class initialization from the PKI configuration, with 4096 passed as the default.
   * Changing the property later does not change this value.
   */
  public static final int VARBINARY_MAX_LENGTH =
      Configurator.getPKIPropertyAsInt(VARBINARY_MAX_LENGTH_KEY, DEFAULT_VARBINARY_MAX_LENGTH);

  /**
   * Update SQL text from the subclass, captured in the constructor. initialize prepares its
   * statement by calling getStringUpdate again rather than by reading this field.
   */
  protected String updateString_ = null;

  /** Holds the prepared statement that is used to update CRL entries. */
  protected PreparedStatement updateStmt_ = null;

  /**
   * Hands the table name, alias and column names to the base table, then calls the subclass's
   * getStringUpdate. That call runs during construction, before any subclass constructor body has
   * run.
   */
  public DBAbstractRevCertTable(
      final String tableName, final String tableNameAlias, final String[] columnNames) {
    super(tableName, tableNameAlias, columnNames);
    updateString_ = getStringUpdate();
  }

  /**
   * Lets the base class initialize first, because dbConnection_ is inherited and is only checked
   * after that step. updateStmt_ stays null until this method succeeds, so a call to
   * updateCRLEntry made earlier has no statement to work with.
   */
  @Override
  public synchronized void initialize() throws DBStoreException {
    super.initialize();

    // Without a connection, the method fails here before any statement is prepared, and the error
    // is tagged ":1".
    if (dbConnection_ == null) {
      throw new DBStoreException(
          "Cannot initialize prepared statements. Not connected to database.",
          null,
          this.getClass().getName() + ":1");
    }
    // A failure to prepare the update SQL is rethrown with code ":22". Only the message text of
    // the SQLException is kept, not the exception itself.
    try {
      updateStmt_ = dbConnection_.prepareStatement(getStringUpdate());
    } catch (final SQLException e) {
      throw new DBStoreException(
          "Error creating prepared statements: " + e.getMessage(),
          null,
          this.getClass().getName() + ":22");
    }
  }

  @Override
  protected abstract String getStringCreateTable();

  @Override
  protected abstract String getStringInsert();

  @Override
  protected abstract String getStringSelect();

  @Override
  protected abstract String getStringDelete();

  /**
   * Must return SQL with twelve placeholders in the order updateCRLEntry binds them. The eleven
   * column values come first and the entry id hash comes last.
   */
  protected abstract String getStringUpdate();

  /**
   * Looks up one revoked certificate by its issuer and serial number hash, bound as the only
   * select parameter. Returns null when no row matches. When several rows match, only the first
   * row is read.
   */
  public synchronized RevokedCertificateDBEntry getRevokedCertificateEntry(
      final String issuerSerialNrHash, final TransactionId transactionId) throws DBStoreException {
    try {
      selectStmt_.setString(1, issuerSerialNrHash);
      final ResultSet rs = selectStmt_.executeQuery();
      if (!rs.next()) {
        return null;
      }
      // Columns are read by name, so the subclass's select must return reasoncode, revdate,
      // unsupcritext, startpos, binlength and crlidhash. The crlidhash value links the entry to
      // its CRL row.
      final int reasonCode = rs.getInt("reasoncode");
      final Timestamp revocationDate = rs.getTimestamp("revdate");
      final boolean hasUnsupportedCritExtensions = rs.getBoolean("unsupcritext");
      final int startPosition = rs.getInt("startpos");
      final int binaryLenth = rs.getInt("binlength");
      final String crlPointer = rs.getString("crlidhash");
      rs.close();
      return new RevokedCertificateDBEntry(
          issuerSerialNrHash,
          reasonCode,
          revocationDate,
          hasUnsupportedCritExtensions,
          startPosition,
          binaryLenth,
          crlPointer);
    } catch (final SQLException exc) {
      // SQL errors use code ":7". A UtilsException raised while the entry is built uses code ":8".
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":7");
    } catch (final UtilsException exc) {
      throw new DBStoreException(
          "Could normalize issuer name", exc, this.getClass().getName() + ":8");
    }
  }

  /**
   * Inserts one revoked certificate row. The seven parameters must appear in the subclass's insert
   * SQL in exactly this order: hash, revocation date, reason code, critical extension flag, start
   * position, binary length and CRL id hash.
   */
  public synchronized void storeRevokedCertificateEntry(
      final RevokedCertificateDBEntry dbEntry, final TransactionId transactionId)
      throws DBStoreException {
    try {

      // The synchronized methods share these prepared statements. Making them synchronized stops
      // one thread's parameter bindings from being overwritten by another thread before execute
      // runs.
      insertStmt_.setString(1, dbEntry.getIssuerSerialNrHash());
      insertStmt_.setTimestamp(2, dbEntry.getRevocationDate());
      insertStmt_.setInt(3, dbEntry.getReasonCode());
      insertStmt_.setBoolean(4, dbEntry.getHasUnsupportedCritExtensions());
      insertStmt_.setInt(5, dbEntry.getStartPosition());
      insertStmt_.setInt(6, dbEntry.getBinaryLenth());
      insertStmt_.setString(7, dbEntry.getCRLIdentityHash());
      insertStmt_.execute();
    } catch (final SQLException exc) {
      log_.error(transactionId, "Error during storing revoced cert entry.", exc);
      throw new DBStoreException(
          "Error adding certificate to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":1");
    }
  }

  /**
   * Deletes one revoked certificate row by its hash. The method returns true whenever it does not
   * throw, so the boolean never reports failure. Failures show up only as exceptions.
   */
  public synchronized boolean removeRevokedCertificateEntry(
      final String issuerSerialNrHash, final TransactionId transactionId) throws DBStoreException {
    boolean removed = false;
    try {
      deleteStmt_.setString(1, issuerSerialNrHash);
      final int affectedRows = deleteStmt_.executeUpdate();
      // Both zero and several affected rows count as errors. For example, an unknown hash deletes
      // 0 rows and throws with code ":3". This DBStoreException is not a SQLException, so the
      // catch below lets it pass through unchanged.
      if (affectedRows != 1) {
        log_.error(
            transactionId,
            "exactly one row should be affected when deleting a revoked certificate entry, something went wrong ",
            null);
        throw new DBStoreException(
            "Problem when deleting revoked certificate entry " + getTableName() + " table.",
            null,
            this.getClass().getName() + ":3");
      }
    } catch (final SQLException e) {
      throw new DBStoreException(
          "Problem when deleting revoked certificate entry " + getTableName() + " table.",
          e.getCause(),
          this.getClass().getName() + ":4");
    }
    // Reached only after exactly one row was deleted.
    removed = true;
    return removed;
  }

  /**
   * Adds a record to the table using the dbEntry that is passed in. The entry must not be update
   * data.
   *
   * @param dbEntry
   * @param transactionId
   * @throws DBStoreException
   */
  public synchronized void storeCRLEntry(
      final RevCertCRLDBEntry dbEntry, final TransactionId transactionId) throws DBStoreException {

    // CRL entries come in two kinds. Non-update entries carry the basic CRL header and go through
    // this insert, while update entries carry the signature and extension details and go through
    // updateCRLEntry. Passing the wrong kind is rejected before anything is bound.
    if (dbEntry.getIsUpdateData()) {
      log_.error(transactionId, "store CRL entry called with update data.", null);
      throw new DBStoreException(
          "Error storing CRL entry, with data ment for update " + getTableName() + " table.",
          null,
          this.getClass().getName() + ":1");
    }

    try {
      // Binds six parameters in a fixed order: URL, version, normalized issuer, thisUpdate,
      // nextUpdate and entry id hash. This is the same insertStmt_ that
      // storeRevokedCertificateEntry binds with seven parameters, so a given subclass uses only
      // one of the two methods.
      insertStmt_.setString(1, dbEntry.getURL());
      insertStmt_.setInt(2, dbEntry.getVersion());
      // The column receives the issuer name after NameUtils normalization, not the raw issuer
      // string. A normalization failure becomes a DBStoreException with code ":4".
      insertStmt_.setString(3, NameUtils.getNormalizedName(dbEntry.getIssuer()));
      insertStmt_.setTimestamp(4, dbEntry.getThisUpdate());
      // nextUpdate is optional. When it is absent, an explicit SQL NULL of type TIMESTAMP is
      // bound, and readers such as getCRLLifecycle treat a null value as "not set".
      if (dbEntry.getNextUpdate() != null) {
        insertStmt_.setTimestamp(5, dbEntry.getNextUpdate());
      } else {
        insertStmt_.setNull(5, Types.TIMESTAMP);
      }
      insertStmt_.setString(6, dbEntry.getEntryIdHash());
      insertStmt_.execute();
    } catch (final SQLException exc) {
      log_.error(transactionId, "Error during storing revoced cert entry.", exc);
      throw new DBStoreException(
          "Error adding CRL to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":1");
    } catch (final UtilsException exc) {
      log_.error(transactionId, "Error during normalization of the issuer name.", exc);
      throw new DBStoreException(
          "Error adding CRL to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":4");
    }
  }

  /**
   * Updates the CRL entry details of CRL entry which was already there.
   *
   * @param dbEntry
   * @param transactionId
   * @throws DBStoreException
   */
  public synchronized void updateCRLEntry(
      final RevCertCRLDBEntry dbEntry, final TransactionId transactionId) throws DBStoreException {
    // Only update entries are accepted. A header-only entry is rejected with code ":1", so the
    // update statement never runs with missing signature data.
    if (!dbEntry.getIsUpdateData()) {
      log_.error(transactionId, "update CRL entry called with non-update data.", null);
      throw new DBStoreException(
          "Error updating CRL entry, non-update data for " + getTableName() + " table.",
          null,
          this.getClass().getName() + ":1");
    }
    try {
      // Parameters 1 to 11 set the signature verification date, signature bytes, file name,
      // signature flag, critical extension flag, CRL number, issuing distribution point,
      // algorithm, issuer certificate, thisUpdate and nextUpdate, in that order.
      updateStmt_.setTimestamp(1, dbEntry.getSignatureVerificationDate());
      updateStmt_.setBytes(2, dbEntry.getCrlSignature());
      updateStmt_.setString(3, dbEntry.getFileName());
      updateStmt_.setBoolean(4, dbEntry.isSignatureOk());
      updateStmt_.setBoolean(5, dbEntry.getHasUnsupportedCriticalCrlExtension());
      updateStmt_.setInt(6, dbEntry.getCrlNumber());
      // The issuing distribution point is stored as its DER bytes when present and as a SQL NULL
      // of type VARBINARY otherwise. The readers decode the column only when it is non-null, so
      // the two cases round-trip.
      byte[] tmp = new byte[0];
      if (dbEntry.getIssuingDistributionPoint() != null) {
        final ASN1 asn1 = new ASN1(dbEntry.getIssuingDistributionPoint().toASN1Object());
        tmp = asn1.toByteArray();
        updateStmt_.setBytes(7, tmp);
      } else {
        updateStmt_.setNull(7, Types.VARBINARY);
      }
      updateStmt_.setString(8, dbEntry.getSignatureAlgorithm());
      // The issuer certificate is stored in its encoded form. The read methods rebuild it with new
      // X509Certificate from the issuercertificate column.
      updateStmt_.setBytes(9, dbEntry.getIssuerCertificate().getEncoded());
      updateStmt_.setTimestamp(10, dbEntry.getThisUpdate());
      if (dbEntry.getNextUpdate() != null) {
        updateStmt_.setTimestamp(11, dbEntry.getNextUpdate());
      } else {
        updateStmt_.setNull(11, Types.TIMESTAMP);
      }
      // Last parameter: the entry id hash that identifies which existing row the update SQL
      // changes.
      updateStmt_.setString(12, dbEntry.getEntryIdHash());
      updateStmt_.execute();
    } catch (final SQLException exc) {
      log_.error(transactionId, "Error during storing revoced cert entry.", exc);
      throw new DBStoreException(
          "Error adding CRL to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":1");
    } catch (final X509ExtensionException exc) {

      log_.error(
          transactionId,
          "Error during storing revoced cert entry, problem encoding the issuing distribution point.",
          exc);
      throw new DBStoreException(
          "Error adding CRL to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":2");
    } catch (final CodingException exc) {
      log_.error(transactionId, "Error during encoding of the issuing distribution point.", exc);
      throw new DBStoreException(
          "Error adding CRL to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":4");
    } catch (final CertificateEncodingException exc) {
      log_.error(transactionId, "Error during encoding of the issuer certificate.", exc);
      throw new DBStoreException(
          "Error adding CRL to " + getTableName() + " table.",
          exc,
          this.getClass().getName() + ":3");
    }
  }

  /**
   * Deletes one CRL row by its entry id hash. As with removeRevokedCertificateEntry, true is
   * returned on every path that does not throw.
   */
  public synchronized boolean removeCRLEntry(
      final String crlEntryIDHash, final TransactionId transactionId) throws DBStoreException {
    boolean removed = false;
    try {
      deleteStmt_.setString(1, crlEntryIDHash);
      final int affectedRows = deleteStmt_.executeUpdate();
      // Zero or several deleted rows both throw with code ":3". The SQLException catch below does
      // not intercept this exception.
      if (affectedRows != 1) {
        log_.error(
            transactionId,
            "exactly one row should be affected by a CRL entry delete something went wrong ",
            null);
        throw new DBStoreException(
            "Problem when deleting CRL entry " + getTableName() + " table.",
            null,
            this.getClass().getName() + ":3");
      }
    } catch (final SQLException e) {
      throw new DBStoreException(
          "Problem when deleting CRL entry " + getTableName() + " table.",
          e.getCause(),
          this.getClass().getName() + ":3");
    }
    removed = true;
    return removed;
  }

  /**
   * Fetches one CRL entry by its id hash, bound as the only select parameter. Returns null when no
   * row exists and reads only the first row otherwise.
   */
  public synchronized RevCertCRLDBEntry getCRLEntry(
      final String crlIdHash, final TransactionId transactionId) throws DBStoreException {
    try {
      selectStmt_.setString(1, crlIdHash);
      final ResultSet rs = selectStmt_.executeQuery();
      if (!rs.next()) {
        return null;
      }
      final String url = rs.getString("url");
      final String issuer = rs.getString("crlissuer");
      final int version = rs.getInt("version");
      final Timestamp thisUpdate = rs.getTimestamp("thisupdate");
      // nextupdate may be NULL. getTimestamp then returns null, and that null is passed into the
      // entry as it is.
      final Timestamp nextUpdate = rs.getTimestamp("nextupdate");
      final Timestamp sigVerificationDate = rs.getTimestamp("verificationdate");
      final byte[] crlSignature = rs.getBytes("signature");
      final String fileName = rs.getString("filename");
      final String entryIdHash = rs.getString("crlidhash");
      final X509Certificate issuerCertificate =
          new X509Certificate(rs.getBytes("issuercertificate"));
      final String signatureAlgorithm = rs.getString("signaturealgorithm");
      final boolean isSignatureOk = rs.getBoolean("signatureok");
      final boolean hasUnsupportedCriticalCrlExtension = rs.getBoolean("unsupcritcrlextensions");
      final int crlNumber = rs.getInt("crlnumber");
      // The column name is spelled "distibutionpointextension", and the subclass's select must
      // return a column with exactly that name.
      final byte[] tmp = rs.getBytes("distibutionpointextension");
      IssuingDistributionPoint issuingDistributionPoint = null;
      // A NULL column leaves the distribution point null. Otherwise the bytes are parsed as ASN.1
      // and used to initialize a fresh IssuingDistributionPoint.
      if (tmp != null) {
        final ASN1 tmpIssuingDB = new ASN1(tmp);
        issuingDistributionPoint = new IssuingDistributionPoint();
        issuingDistributionPoint.init(tmpIssuingDB.toASN1Object());
      }
      rs.close();
      return new RevCertCRLDBEntry(
          url,
          version,
          issuer,
          thisUpdate,
          nextUpdate,
          sigVerificationDate,
          crlSignature,
          fileName,
          entryIdHash,
          issuerCertificate,
          signatureAlgorithm,
          isSignatureOk,
          hasUnsupportedCriticalCrlExtension,
          crlNumber,
          issuingDistributionPoint);
    } catch (final SQLException exc) {
      // Each failure source gets its own code: ":7" for SQL, ":8" for certificate parsing, ":9"
      // for ASN.1 coding and ":10" for extension parsing.
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":7");
    } catch (final CertificateException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate", exc, this.getClass().getName() + ":8");
    } catch (final CodingException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate / distribution point extension",
          exc,
          this.getClass().getName() + ":9");
    } catch (final X509ExtensionException exc) {
      throw new DBStoreException(
          "Problems while getting the distribution point extension",
          exc,
          this.getClass().getName() + ":10");
    }
  }

  /**
   * Retrieves the first CRL entry of the given distribution point and issuer whose issuing time
   * lies in the given interval.
   *
   * @param issuedAfter
   * @param issuedBefore
   * @param issuerName
   * @param distributionPoint
   * @param tid
   * @throws DBStoreException
   */
  public synchronized RevCertCRLDBEntry getNewestCRLInInterval(
      final Timestamp issuedAfter,
      final Timestamp issuedBefore,
      final String issuerName,
      final String distributionPoint,
      final TransactionId tid)
      throws DBStoreException, CertificateException {
    // Binds four parameters in this order: distribution point, issuer name, lower time bound and
    // upper time bound. The subclass's select must use the same order.
    try {
      selectStmt_.setString(1, distributionPoint);
      selectStmt_.setString(2, issuerName);

      selectStmt_.setTimestamp(3, issuedAfter);
      selectStmt_.setTimestamp(4, issuedBefore);

      // Only the first row is mapped. Which CRL counts as newest is therefore decided by the
      // ordering in the subclass's select SQL.
      final ResultSet rs = selectStmt_.executeQuery();
      if (!rs.next()) {
        return null;
      }
      final String url = rs.getString("url");
      final String issuer = rs.getString("crlissuer");
      final int version = rs.getInt("version");
      final Timestamp thisUpdate = rs.getTimestamp("thisupdate");
      final Timestamp nextUpdate = rs.getTimestamp("nextupdate");
      final Timestamp sigVerificationDate = rs.getTimestamp("verificationdate");
      final byte[] crlSignature = rs.getBytes("signature");
      final String fileName = rs.getString("filename");
      final String entryIdHash = rs.getString("crlidhash");
      final X509Certificate issuerCertificate =
          new X509Certificate(rs.getBytes("issuercertificate"));
      final String signatureAlgorithm = rs.getString("signaturealgorithm");
      final boolean isSignatureOk = rs.getBoolean("signatureok");
      final boolean hasUnsupportedCriticalCrlExtension = rs.getBoolean("unsupcritcrlextensions");
      final int crlNumber = rs.getInt("crlnumber");
      final byte[] tmp = rs.getBytes("distibutionpointextension");
      IssuingDistributionPoint issuingDistributionPoint = null;
      if (tmp != null) {
        final ASN1 tmpIssuingDB = new ASN1(tmp);
        issuingDistributionPoint = new IssuingDistributionPoint();
        issuingDistributionPoint.init(tmpIssuingDB.toASN1Object());
      }
      rs.close();
      return new RevCertCRLDBEntry(
          url,
          version,
          issuer,
          thisUpdate,
          nextUpdate,
          sigVerificationDate,
          crlSignature,
          fileName,
          entryIdHash,
          issuerCertificate,
          signatureAlgorithm,
          isSignatureOk,
          hasUnsupportedCriticalCrlExtension,
          crlNumber,
          issuingDistributionPoint);
    } catch (final SQLException exc) {
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":21");
    } catch (final CertificateException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate", exc, this.getClass().getName() + ":22");
    } catch (final CodingException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate / distribution point extension",
          exc,
          this.getClass().getName() + ":23");
    } catch (final X509ExtensionException exc) {
      throw new DBStoreException(
          "Problems while getting the distribution point extension",
          exc,
          this.getClass().getName() + ":24");
    }
  }

  /**
   * Returns the CRL URLs together with the issuer certificate stored for each of them.
   *
   * @param transactionId
   * @throws DBStoreException
   */
  public synchronized HashMap<String, X509Certificate> getUniqueCRLUrlsEntry(
      final TransactionId transactionId) throws DBStoreException {
    // Runs the select with no parameters bound, so this method fits only a subclass whose select
    // has no placeholders.
    try {
      final ResultSet rs = selectStmt_.executeQuery();
      final HashMap<String, X509Certificate> results = new HashMap<String, X509Certificate>();
      while (rs.next()) {
        final String url = rs.getString("url");
        final X509Certificate issuerCert = new X509Certificate(rs.getBytes("issuercertificate"));
        // Rows are keyed by URL. If two rows share a URL, the certificate from the later row
        // replaces the earlier one, so the map holds one certificate per URL.
        results.put(url, issuerCert);
      }
      rs.close();
      return results;
    } catch (final SQLException exc) {
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":7");
    } catch (final CertificateException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate", exc, this.getClass().getName() + ":27");
    }
  }

  /**
   * Reports whether any row matches the URL and thisUpdate bound as the two select parameters. A
   * single matching row is enough to return true, and no matching row returns false.
   */
  public synchronized boolean getIsUpdaterObsolete(
      final String url,
      final Timestamp thisUpdate,
      final TransactionId transactionId)
      throws DBStoreException {
    try {
      selectStmt_.setString(1, url);
      selectStmt_.setTimestamp(2, thisUpdate);

      // Each matching crlnumber is collected into a set, but only whether a row exists decides the
      // result.
      final ResultSet rs = selectStmt_.executeQuery();
      if (!rs.next()) {
        return false;
      }
      final HashSet<Integer> results = new HashSet<Integer>();
      do {
        final int crlNumber = rs.getInt("crlnumber");
        results.add(crlNumber);
      } while (rs.next());
      rs.close();
      // At this point the set holds at least the first row's number, so the result is true.
      return results.size() != 0;
    } catch (final SQLException exc) {
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":7");
    }
  }

  /**
   * Returns a set with the CRL update timings: thisUpdate, nextUpdate (0 if not set), the
   * signature verification date and nextUpdate - thisUpdate (-1 if nextUpdate is not set).
   *
   * @param url
   * @param transactionId
   * @throws DBStoreException
   */
  public synchronized Set<Long> getCRLLifecycle(
      final String url, final TransactionId transactionId) throws DBStoreException {
    // Reads only the first row matching the URL and returns null when nothing matches.
    try {
      selectStmt_.setString(1, url);
      final ResultSet rs = selectStmt_.executeQuery();
      if (!rs.next()) {
        return null;
      }

      Timestamp thisUpdate = null;
      Timestamp nextUpdate = null;
      Timestamp signatureVerificationTime = null;
      final Set<Long> result = new HashSet<Long>();

      thisUpdate = rs.getTimestamp("thisupdate");
      nextUpdate = rs.getTimestamp("nextupdate");
      signatureVerificationTime = rs.getTimestamp("verificationdate");

      // Times are taken as epoch milliseconds from getTime. For example, thisUpdate 1000 and
      // nextUpdate 4600 add 1000, 4600, the verification time and 3600.
      result.add(thisUpdate.getTime());

      if (nextUpdate != null) {
        result.add(nextUpdate.getTime());
      } else {
        // A missing nextUpdate is recorded as 0 here and as -1 for the interval below.
        result.add(new Long(0));
      }

      result.add(signatureVerificationTime.getTime());

      rs.close();

      // The interval is nextUpdate minus thisUpdate. The values go into a HashSet, so callers get
      // them without any order, and equal values appear only once.
      if (nextUpdate != null) {
        result.add(nextUpdate.getTime() - thisUpdate.getTime());
      } else {
        result.add(new Long(-1));
      }

      return result;
    } catch (final SQLException exc) {
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":7");
    }
  }

  /**
   * Retrieves the most recent CRL, from the set of CRL's with a certain issuer name and
   * distribution point.
   *
   * @param url
   * @param issuerName
   * @param transactionId
   * @throws DBStoreException
   */
  public synchronized RevCertCRLDBEntry getMostRecentCRL(
      final String url,
      final String issuerName,
      final TransactionId transactionId)
      throws DBStoreException {
    // Looks up the most recent CRL for an issuer and distribution point URL. Only the first row is
    // mapped, so the subclass's select SQL decides what "most recent" means.
    try {
      // The issuer name is bound first and the URL second, which is the reverse of the method's
      // parameter order. The placeholders in the select SQL must follow the binding order.
      selectStmt_.setString(1, issuerName);
      selectStmt_.setString(2, url);
      final ResultSet rs = selectStmt_.executeQuery();
      // Returns null when the issuer and URL have no stored CRL. Otherwise the row is mapped just
      // as in getCRLEntry, and the same failure codes are used as in getNewestCRLInInterval.
      if (!rs.next()) {
        return null;
      }
      final String entryUrl = rs.getString("url");
      final String issuer = rs.getString("crlissuer");
      final int version = rs.getInt("version");
      final Timestamp thisUpdate = rs.getTimestamp("thisupdate");
      final Timestamp nextUpdate = rs.getTimestamp("nextupdate");
      final Timestamp sigVerificationDate = rs.getTimestamp("verificationdate");
      final byte[] crlSignature = rs.getBytes("signature");
      final String fileName = rs.getString("filename");
      final String entryIdHash = rs.getString("crlidhash");
      final X509Certificate issuerCertificate =
          new X509Certificate(rs.getBytes("issuercertificate"));
      final String signatureAlgorithm = rs.getString("signaturealgorithm");
      final boolean isSignatureOk = rs.getBoolean("signatureok");
      final boolean hasUnsupportedCriticalCrlExtension = rs.getBoolean("unsupcritcrlextensions");
      final int crlNumber = rs.getInt("crlnumber");
      final byte[] tmp = rs.getBytes("distibutionpointextension");
      IssuingDistributionPoint issuingDistributionPoint = null;
      if (tmp != null) {
        final ASN1 tmpIssuingDB = new ASN1(tmp);
        issuingDistributionPoint = new IssuingDistributionPoint();
        issuingDistributionPoint.init(tmpIssuingDB.toASN1Object());
      }
      rs.close();
      return new RevCertCRLDBEntry(
          entryUrl,
          version,
          issuer,
          thisUpdate,
          nextUpdate,
          sigVerificationDate,
          crlSignature,
          fileName,
          entryIdHash,
          issuerCertificate,
          signatureAlgorithm,
          isSignatureOk,
          hasUnsupportedCriticalCrlExtension,
          crlNumber,
          issuingDistributionPoint);
    } catch (final SQLException exc) {
      throw new DBStoreException(
          "Could not prepare/execute statement", exc, this.getClass().getName() + ":21");
    } catch (final CertificateException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate", exc, this.getClass().getName() + ":22");
    } catch (final CodingException exc) {
      throw new DBStoreException(
          "Problems while getting the issuer certificate / distribution point extension",
          exc,
          this.getClass().getName() + ":23");
    } catch (final X509ExtensionException exc) {
      throw new DBStoreException(
          "Problems while getting the distribution point extension",
          exc,
          this.getClass().getName() + ":24");
    }
  }
}
