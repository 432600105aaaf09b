package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Wrapper class for revoked certificates database table.
 * Contains attributes for revoked certificates.
 * More in-depth reasons for revocation are mapped to the value provided by
 * revocation reason extensions of revoked certificates. The position of the
 * certificate in the revoked certificate enumeration is mapped to the
 * startposition in the attribute. In addition the length of the DER-encoding
 * is mapped to the referring attribute.
 */
public class DBRevCertificateTable extends DBAbstractRevCertTable
{

  /**
   * Builds a new DBRevCertificateTable object.
   * Creates all attributes of a revoked certificate along with the
   * corresponding data types. Also maps the columns to the parental
   * <code>DBAbstractRevCertTable</code> names.
   */
  public DBRevCertificateTable ()
  {
    // The order of these names fixes the column indices used below and the column order of the
    // created table.
    super ("revcert_revcerts", "prc", new String[] {"issuerserialhash", "revdate",
                                     "reasoncode", "unsupcritext", "startpos", "binlength", "crlidhash"});
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringCreateTable () {
    if (createTableString_ != null) {
      return createTableString_;
    }
    // IF NOT EXISTS leaves an existing table untouched, so changes to this definition do not reach
    // databases already created.
    StringBuffer myBuffer = new StringBuffer ("CREATE TABLE IF NOT EXISTS ");
    myBuffer.append(tableName_);
    myBuffer.append(" (");
    myBuffer.append(columnNames_[0]);
    // As the primary key, the hash allows one row each, so inserting the same hash again replaces
    // the earlier row.
    myBuffer.append(" CHAR(64) NOT NULL PRIMARY KEY, ");
    myBuffer.append(columnNames_[1]);
    myBuffer.append(" TIMESTAMP NOT NULL, ");
    myBuffer.append(columnNames_[2]);
    myBuffer.append(" INT NOT NULL, ");
    myBuffer.append(columnNames_[3]);
    myBuffer.append(" BIT NOT NULL, ");
    myBuffer.append(columnNames_[4]);
    myBuffer.append(" INT NOT NULL, ");
    myBuffer.append(columnNames_[5]);
    myBuffer.append(" INT NOT NULL, ");
    myBuffer.append(columnNames_[6]);
    myBuffer.append(" VARCHAR NOT NULL, ");
    // Each entry must refer to a row of the CRL table through that table's primary key, crlidhash.
    myBuffer.append("FOREIGN KEY ");
    myBuffer.append("(");
    myBuffer.append(columnNames_[6]);
    myBuffer.append(")");
    myBuffer.append(" REFERENCES ");
    myBuffer.append("revcert_crldown");
    myBuffer.append("(");
    myBuffer.append("crlidhash");
    myBuffer.append(")");
    myBuffer.append(")");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringInsert () {
    if (insertString_ != null) {
      return insertString_;
    }
    // No column list is given, so the seven parameters bind in the column order of the CREATE
    // statement. Reordering the columns there changes what each parameter fills.
    final StringBuffer sb = new StringBuffer("INSERT OR REPLACE INTO ");
    sb.append(tableName_);
    sb.append(" VALUES (?, ?, ?, ?, ?, ?, ?)");
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringSelect () {
    if (selectString_ != null) {
      return selectString_;
    }
    // The key itself is not returned. Result position 1 is revdate and position 6 is crlidhash.
    StringBuffer myBuffer = new StringBuffer ("SELECT ");
    myBuffer.append(columnNames_[1] + ",");
    myBuffer.append(columnNames_[2] + ",");
    myBuffer.append(columnNames_[3] + ",");
    myBuffer.append(columnNames_[4] + ",");
    myBuffer.append(columnNames_[5] + ",");
    myBuffer.append(columnNames_[6]);
    myBuffer.append(" FROM ");
    myBuffer.append(tableName_);
    myBuffer.append(" WHERE ");
    myBuffer.append(columnNames_[0]);
    myBuffer.append(" = ?");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringDelete () {
    if (deleteString_ != null) {
      return deleteString_;
    }
    StringBuffer myBuffer = new StringBuffer ("DELETE FROM ");
    myBuffer.append(tableName_);
    myBuffer.append(" WHERE ");
    myBuffer.append(columnNames_[0]);
    myBuffer.append(" = ?");
    return myBuffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringUpdate () {
    if (updateString_ != null) {
      return updateString_;
    }
    // no real update statement; selects the whole table
    StringBuffer myBuffer = new StringBuffer ("SELECT * FROM ");
    myBuffer.append(tableName_);
    return myBuffer.toString();
  }
}
