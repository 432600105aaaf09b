package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.sql.SQLException;

/**
 * Stores encoded certificates keyed by id. The statements below assume column 0 is the key and
 * column 1 is the encoding.
 */
public class DBCertTable extends DBAbstractCertTable {

  public DBCertTable() {
    super("pkim_certs", "pc", new String[] {"cert_id", "cert"});
  }

  /**
   * Encode <code>cert</code> and store it in this table, providing
   * the given certificate ID as key.
   * 
   * @param cert
   *            The <code>X509Certificate</code> to encode and store.
   * @param certId
   *            The ID that is attached to the encoded certficate.
   * @param tid
   *            This transaction ID is used, if a log message is generated.
   * @exception DBStoreException
   *              if adding the certificate to the table was not possible.
   */
  
  public synchronized void storeCertificate(X509Certificate cert,
      String certId, TransactionId tid) throws DBStoreException {
    try {
      // Parameter order must follow the column order cert_id, cert, because the insert string
      // lists no column names.
      insertStmt_.setString(1, certId);
      insertStmt_.setBytes(2, cert.getEncoded());

      // A second insert with an existing id violates the primary key and is reported as
      // DBStoreException.
      insertStmt_.execute();
    } catch (SQLException exc) {
      log_.error(tid, "Error during storing cert.", exc);
      throw new DBStoreException(
          "Error adding certificate to " + getTableName() + " table.",
          exc, getClass().getName() + ":1");
    } catch (CertificateEncodingException exc) {
      log_.error(tid, "Error during encoding cert.", exc);
      throw new DBStoreException("Error during encoding cert.",
          exc, getClass().getName() + ":2");
    }
  }

  /**
  * Get the create table string. This string contains valid SQL syntax
  * for creating this table.<br>
  * NOTE: returns the cached statement if it has already been created.
  */
  protected String getStringCreateTable() {
    // The field is still null when the superclass constructor first calls this, so the string is
    // built there once and reused afterwards.
    if(createTableString_ != null)
      return createTableString_;

    StringBuffer sb = new StringBuffer("CREATE TABLE  ");

    sb.append(tableName_);
    sb.append(" (");

    sb.append(columnNames_[0]);
    // The id column holds 40 characters; for example, a 20-byte id written in hex fills it
    // exactly.
    sb.append(" CHAR(40) NOT NULL PRIMARY KEY, ");

    sb.append(columnNames_[1]);
    sb.append(" BLOB NOT NULL)");

    return sb.toString();
  }

  /**
  * Get the delete string from arrays. This statement contains valid SQL
  * syntax for removing a certificate from this table.<br>
  * NOTE: returns the cached statement if it has already been created.
  */
  protected String getStringDelete() {
    if(deleteString_ != null)
      return deleteString_;

    StringBuffer sb = new StringBuffer("DELETE FROM ");

    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[0]);
    sb.append(" = ?");

    return sb.toString();
  }

  /**
  * Get the insert string from templates. This statement contains a valid
  * SQL statement for inserting a key/value-pair into this table.<br>
  * NOTE: returns the cached statement if it has already been created.
  */
  protected String getStringInsert() {
    if(insertString_ != null)
      return insertString_;

    StringBuffer sb = new StringBuffer("INSERT INTO ");
    sb.append(tableName_);
    // There is no column list, so the two values must match the table's column order.
    sb.append(" VALUES (? , ?)");

    return sb.toString();
  }

  /**
  * Get the select string from templates. This statement contains a valid
  * SQL statement for retrieving a certificate from this table.<br>
  * NOTE: returns the cached statement if it has already been created.
  */
  protected String getStringSelect() {
    if(selectString_ != null)
      return selectString_;

    // Only the cert column is selected, so getCertificates can read it as column 1.
    StringBuffer sb = new StringBuffer("SELECT ");
    sb.append(columnNames_[1]);
    sb.append(" FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[0]);
    sb.append(" = ?");

    return sb.toString();
  }
}
