package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Wrapper class for CRL database table.
 * Contains attributes for distribution points.
 * Attributes are basic CRL Life cycle values.
 * URL is used for downloading CRLs from distribution point. Verification
 * status is used to check whether CRL signature checking was executed.
 * The CRL issuer certificate is stored here for
 * further checks whether the CRL revokes a given certificate.
 */
public class DBRevCrlTable extends DBAbstractRevCertTable
{
  /**
   * Builds a new DBRevCrlTable object.
   * Creates all attributes of a CRL distribution point along with the
   * corresponding data types. Also maps the columns to the parental
   * <code>DBAbstractRevCertTable</code> names.
   */
  public DBRevCrlTable()
  {
    // The position of each name is the index used in every statement below. Index 8, crlidhash, is
    // the row key.
    super("revcert_crldown", "pcrl", new String[]{"url", "version", "crlissuer", "thisupdate","nextupdate",
        "verificationdate","signature","filename","crlidhash","issuercertificate","signaturealgorithm",
        "signatureok", "unsupcritcrlextensions","crlnumber", "distibutionpointextension"});
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringCreateTable ()
  {
    if (createTableString_ != null) {
      return createTableString_;
    }

    // IF NOT EXISTS leaves an existing table as it is, so schema changes made here do not reach
    // databases already created.
    StringBuffer myBuffer = new StringBuffer ("CREATE TABLE IF NOT EXISTS ");
    myBuffer.append(tableName_);
    myBuffer.append(" (");
    // Only url, version, crlissuer and thisupdate are NOT NULL. The insert supplies these,
    // nextupdate and the key, and every other column may stay null.
    myBuffer.append(columnNames_[0]);
    myBuffer.append(" VARCHAR NOT NULL,");
    myBuffer.append(columnNames_[1]);
    myBuffer.append(" INT NOT NULL,");
    myBuffer.append(columnNames_[2]);
    myBuffer.append(" VARCHAR NOT NULL,");
    myBuffer.append(columnNames_[3]);
    myBuffer.append(" TIMESTAMP NOT NULL,");
    myBuffer.append(columnNames_[4]);
    myBuffer.append(" TIMESTAMP,");
    myBuffer.append(columnNames_[5]);
    myBuffer.append(" TIMESTAMP,");
    myBuffer.append(columnNames_[6]);
    myBuffer.append(" VARBINARY,");
    myBuffer.append(columnNames_[7]);
    myBuffer.append(" VARCHAR,");
    // Rows are keyed by crlidhash rather than url, so one url can have several stored CRLs.
    myBuffer.append(columnNames_[8]);
    myBuffer.append(" VARCHAR PRIMARY KEY,");
    myBuffer.append(columnNames_[9]);
    myBuffer.append(" VARBINARY,");
    myBuffer.append(columnNames_[10]);
    myBuffer.append(" VARCHAR,");
    myBuffer.append(columnNames_[11]);
    myBuffer.append(" BIT,");
    myBuffer.append(columnNames_[12]);
    myBuffer.append(" BIT,");
    myBuffer.append(columnNames_[13]);
    myBuffer.append(" INTEGER,");
    myBuffer.append(columnNames_[14]);
    myBuffer.append(" VARBINARY");
    myBuffer.append(")");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringInsert ()
  {
    if (insertString_ != null) {
      return insertString_;
    }
    // Only columns 0 to 4 and 8 are filled, and the update sets the rest later. A row of the
    // same crlidhash (the same CRL loaded again) is kept, with the columns the update had set.
    StringBuffer myBuffer = new StringBuffer ("INSERT OR IGNORE INTO ");
    myBuffer.append(tableName_);
    myBuffer.append("(");
    myBuffer.append(columnNames_[0]);
    myBuffer.append(",");
    myBuffer.append(columnNames_[1]);
    myBuffer.append(",");
    myBuffer.append(columnNames_[2]);
    myBuffer.append(",");
    myBuffer.append(columnNames_[3]);
    myBuffer.append(",");
    myBuffer.append(columnNames_[4]);
    myBuffer.append(",");
    myBuffer.append(columnNames_[8]);
    myBuffer.append(")");
    myBuffer.append(" VALUES (?, ?, ?, ?, ?, ?)");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringSelect ()
  {
    if (selectString_ != null) {
      return selectString_;
    }
    StringBuffer myBuffer = new StringBuffer("SELECT ");
    myBuffer.append("*");
    myBuffer.append(" FROM ");
    myBuffer.append(tableName_);
    myBuffer.append(" WHERE ");
    myBuffer.append(columnNames_[8]);
    // only a complete row: DBEntrysCRLListener sets the issuer certificate after the entries
    myBuffer.append(" = ? AND " + columnNames_[9] + " IS NOT NULL");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringDelete ()
  {
    if ( deleteString_ != null) {
      return deleteString_;
    }
    StringBuffer myBuffer = new StringBuffer ("DELETE FROM ");
        myBuffer.append(tableName_);
    myBuffer.append(" WHERE ");
    myBuffer.append(columnNames_[8]);
    myBuffer.append(" = ?");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringUpdate ()
  {
    if ( updateString_ != null) {
      return updateString_;
    }
    StringBuffer myBuffer = new StringBuffer("UPDATE ");
    myBuffer.append(tableName_);
    myBuffer.append(" SET ");
    // The eleven SET parameters bind in the listed order, not in index order: 5, 6, 7, 11, 12, 13,
    // 14, 10, 9, 3, 4. The twelfth parameter is the crlidhash key.
    myBuffer.append(columnNames_[5] + "=?, ");
    myBuffer.append(columnNames_[6] + "=?, ");
    myBuffer.append(columnNames_[7] + "=?, ");
    myBuffer.append(columnNames_[11] + "=?, ");
    myBuffer.append(columnNames_[12] + "=?, ");
    myBuffer.append(columnNames_[13] + "=?, ");
    myBuffer.append(columnNames_[14] + "=?, ");
    myBuffer.append(columnNames_[10] + "=?, ");
    myBuffer.append(columnNames_[9] + "=?, ");
    myBuffer.append(columnNames_[3] + "=?, ");
    myBuffer.append(columnNames_[4] + "=? ");
    myBuffer.append(" WHERE ");
    myBuffer.append(columnNames_[8]);
    myBuffer.append(" = ?");
    return myBuffer.toString();
  }

}
