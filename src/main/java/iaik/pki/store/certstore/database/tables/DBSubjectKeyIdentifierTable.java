package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.sql.SQLException;

/**
 * DBSubjectKeyIdentifierTable An SQL table containing a list of index keys generated 
 * from certificate SubjectKeyIdentifier.
 */
public class DBSubjectKeyIdentifierTable extends DBAbstractCertTable
{

  /**
   * Creates a new DBSubjectKeyIdentifierTable object.
   */
  public DBSubjectKeyIdentifierTable()
  {
    // Two columns: the key identifier index at 0 and the certificate id at 1. The builders use
    // these indexes.
    super("pkim_subjectkeyid", "psk", new String[] {
        "subjectkey_id",
        "cert_id"});
  }

  
  /**
   * Stores certificate data to this table. Certificates without a
   * SubjectKeyIdentifier extension are skipped.
   * @param cert_ The certificate.
   * @param certIdString_ Cert identification string.
   * @param tid_ Transaction id.
   * @throws DBStoreException if the extension could not be read or the row not inserted.
   */
  public synchronized void storeCertificate(final X509Certificate cert_,
      final String certIdString_, final TransactionId tid_)
      throws DBStoreException
  {
    // The method is synchronized, so threads cannot interleave parameter binding on the shared
    // insert statement. The log line is written even for certificates skipped below.
    log_.debug(tid_, new StringBuilder(
        "inserting certificate into ").append(getTableName()).append(
        " table.").toString(), null);
    SubjectKeyIdentifier ski = null;
    try
    {
      // An extension that is present but cannot be decoded raises X509ExtensionInitException,
      // reported with suffix ":1".
      ski = (SubjectKeyIdentifier) cert_.getExtension(SubjectKeyIdentifier.oid);
      // A missing extension is not an error. The method returns without a row, so such
      // certificates cannot be found through this table.
      if(ski == null)
        return;
      insertStmt_.setString(1, SubjectKeyIdentifierIndexer.getInstance()
          .getSubjectKeyIdentifierIndex(ski));
      insertStmt_.setString(2, certIdString_);
      insertStmt_.execute();
    }
    catch(X509ExtensionInitException exc)
    {
      throw new DBStoreException(new StringBuilder(
          "Error SubjectKeyIdentifier extension: ").append(cert_).toString(),
          exc, new StringBuilder(getClass().getName()).append(":1").toString());
    }
    catch(SQLException exc)
    {
      throw new DBStoreException(new StringBuilder(
          "Error adding certificate to ").append(getTableName()).append(
          " table.").toString(), exc, new StringBuilder(getClass()
          .getName()).append(":2").toString());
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
    sb.append(" CHAR(40) NOT NULL, ");
    sb.append(columnNames_[1]);
    sb.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
    sb.append(columnNames_[1]);
    sb.append(") REFERENCES ");
    sb.append("pkim_certs");
    sb.append(" ( ");
    sb.append("cert_id");
    // The key covers both columns, so certificates sharing an identifier each get their own row.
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
   * Returns String for deleting table rows.
   * @return A string.
   */
  protected String getStringDelete()
  {
    if(deleteString_ != null)
      return deleteString_;
    // Certificates skipped on store have no row here, so this delete simply affects nothing for
    // them.
    StringBuffer sb = new StringBuffer("DELETE FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[1]);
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
    sb.append(" VALUES (? , ?)");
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
    // Returns the cert column of every certificate whose identifier index matches.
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
    sb.append(columnNames_[1]);
    sb.append(" = ");
    sb.append("pc");
    sb.append(".");
    sb.append("cert_id");
    sb.append(" WHERE ");
    sb.append(tableNameAlias_);
    sb.append(".");
    sb.append(columnNames_[0]);
    sb.append(" = ?");
    return sb.toString();
  }
}
