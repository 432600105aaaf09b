package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.MailIndexer;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

/**
 * DBEmailTable an SQL table containing a list of index keys generated from certificate
 * e-mail addresses.
 */
public class DBEmailTable extends DBAbstractCertTable
{

  /**
   * Creates a new DBEmailTable object.
   */
  public DBEmailTable()
  {
    // Column order fixes the indexes used by the SQL builders and the parameter positions in
    // storeCertificate: 0 holds the address, 1 its index key, 2 the certificate id.
    super("pkim_mail", "pe", new String[] {"email", "email_id",
        "cert_id"});
  }
  

  /**
   * Stores certificate data to this table, one row per e-mail address.
   * @param cert_ The certificate.
   * @param certIdString_ Cert identification string.
   * @param tid_ Transaction id.
   * @throws DBStoreException if a row could not be inserted.
   */
  public synchronized void storeCertificate(final X509Certificate cert_,
      final String certIdString_, final TransactionId tid_)
      throws DBStoreException
  {
    // Each address gets its own row, so a certificate with three addresses yields three rows
    // sharing one cert_id. An empty collection inserts nothing and throws nothing.
    Collection emails = CertUtil.getEmailAddresses(cert_);
    Iterator iter = emails.iterator();
    while(iter.hasNext())
    {
      String emailAddress = (String)iter.next();
      String emailId = MailIndexer.getInstance().getEmailIndex(emailAddress);
      log_.debug(tid_, new StringBuilder(
          "inserting certificate into ").append(getTableName()).append(
          " table: ").append(emailAddress).append(".").toString(), null);
      try
      {
        // The insert names no columns, so positions 1 to 3 must follow the table's column order.
        insertStmt_.setString(1, emailAddress);
        insertStmt_.setString(2, emailId);
        insertStmt_.setString(3, certIdString_);
        insertStmt_.execute();
      }
      catch(SQLException exc)
      {
        // The first failing insert ends the loop. Rows already written for earlier addresses of
        // this certificate are not removed here.
        throw new DBStoreException(new StringBuilder(
            "Error adding certificate to ").append(getTableName()).append(
            " table.").toString(), exc, new StringBuilder(getClass()
            .getName()).append(":2").toString());
      }
    }
  }

  /*********** helper methods ***************/

  /**
   * Get String for creating the table.
   * @return Table create string.
   */
  protected String getStringCreateTable()
  {
    if(createTableString_ != null)
      return createTableString_;
    StringBuffer sb = new StringBuffer("CREATE TABLE ");
    sb.append(tableName_);
    sb.append(" ( ");
    sb.append(columnNames_[0]);
    sb.append(" VARCHAR NOT NULL, ");
    sb.append(columnNames_[1]);
    sb.append(" CHAR(40) NOT NULL, ");
    sb.append(columnNames_[2]);
    sb.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
    sb.append(columnNames_[2]);
    sb.append(") REFERENCES ");
    sb.append("pkim_certs");
    sb.append(" ( ");
    sb.append("cert_id");
    // The key is the index key plus cert_id, so one address on two certificates gives two rows.
    sb.append(" ), CONSTRAINT pk_");
    sb.append(tableNameAlias_);
    sb.append(" PRIMARY KEY ( ");
    sb.append(columnNames_[1]);
    sb.append(" , ");
    sb.append(columnNames_[2]);
    sb.append(" ))");
    return sb.toString();
  }


  /**
   * Returns String for deleting table rows.
   * @return A string.
   */
  protected String getStringDelete()
  {
    if(deleteString_ != null)
      return deleteString_;
    // Deleting by cert_id removes every address row of one certificate at once.
    StringBuffer sb = new StringBuffer("DELETE FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[2]);
    sb.append(" = ?");
    return sb.toString();
  }


  /**
   * Returns String for inserting into table.
   * @return A string.
   */
  protected String getStringInsert()
  {
    if(insertString_ != null)
      return insertString_;
    StringBuffer sb = new StringBuffer("INSERT INTO ");
    sb.append(tableName_);
    sb.append(" VALUES (?, ?, ?)");
    // Once stored, later calls return this string from the check above.
    insertString_ = sb.toString();
    return sb.toString();
  }

  /**
   * Returns String for selecting from the table.
   * @return A string.
   */
  protected String getStringSelect()
  {
    if(selectString_ != null)
      return selectString_;
    // The lookup matches the index key, not the raw address, so callers must pass a key built the
    // same way as in storeCertificate.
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
    sb.append(columnNames_[2]);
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
}
