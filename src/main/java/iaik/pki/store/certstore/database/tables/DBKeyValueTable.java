package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.sql.SQLException;

/**
 * DBKeyValueTable an SQL table containing a list of index keys generated from certificate
 * key values.
 */
public class DBKeyValueTable extends DBAbstractCertTable
{

  /**
   * Creates a new DBKeyValueTable object.
   */
  public DBKeyValueTable()
  {
    // Only two columns: the public key index key at 0 and the certificate id at 1. The builders
    // use these indexes.
    super("pkim_keyvalue", "pk", new String[] {"keyvalue_id", "cert_id"});
  }
  

  /**
   * Stores certificate data to this table.
   * @param cert_ The certificate.
   * @param certIdString_ Cert identification string.
   * @param tid_ Transaction id.
   * @throws DBStoreException if the row could not be inserted.
   */
  public synchronized void storeCertificate(final X509Certificate cert_,
      final String certIdString_, final TransactionId tid_)
      throws DBStoreException
  {
    // Only the public key feeds the index, so certificates sharing a key share an index key, and a
    // lookup returns all of them.
    PublicKey pk = cert_.getPublicKey();
    log_.debug(tid_, new StringBuilder(
        "inserting certificate into ").append(getTableName()).append(
        " table.").toString(), null);
    try
    {
      // The insert names no columns, so the index key must be bound at position 1 and cert_id at
      // 2.
      insertStmt_.setString(1, KeyValueIndexer.getInstance().getKeyValueIndex(pk));
      insertStmt_.setString(2, certIdString_);
      insertStmt_.execute();
    }
    catch(SQLException exc)
    {
      // This method has a single failure path, marked by suffix ":1".
      throw new DBStoreException(new StringBuilder(
          "Error adding certificate to ").append(getTableName()).append(
          " table.").toString(), exc, new StringBuilder(getClass()
          .getName()).append(":1").toString());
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
    // The key covers both columns: one key per certificate, but many certificates per key.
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
    // Deleting by cert_id removes this certificate's row without touching other certificates with
    // the same key.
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
