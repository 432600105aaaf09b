package iaik.pki.store.certstore.database.tables;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

import java.sql.SQLException;

/**
 * DBSubjectDNTable  an SQL table containing a list of index keys generated from certificate
 * SubjectDN.
 */
public class DBSubjectDNTable extends DBAbstractCertTable
{

  /**
   * Creates a new DBSubjectDNTable object.
   */
  public DBSubjectDNTable()
  {
    // Column order is readable DN, index key, certificate id. Parameter positions and builder
    // indexes follow it.
    super("pkim_subjectdn", "psd", new String[] {"subjectdn", "subjectdn_id",
        "cert_id"});
  }


  /**
   * Stores certificate data to this table.
   * @param cert_ The certificate.
   * @param certIdString_ Cert identification string.
   * @param tid_ Transaction id.
   * @throws DBStoreException if the SubjectDN could not be hashed or the row not inserted.
   */
  public synchronized void storeCertificate(final X509Certificate cert_,
      final String certIdString_, final TransactionId tid_)
      throws DBStoreException
  {
    // The cast and the logging sit inside the try, but only the indexer's CertStoreException and
    // SQLException are mapped to DBStoreException.
    try
    {
      Name subjectDN = (Name) cert_.getSubjectDN();
      log_.debug(tid_, new StringBuilder("inserting certificate into ").append(
          getTableName()).append(" table: ").append(subjectDN).append(".")
          .toString(), null);
      insertStmt_.setString(1, subjectDN.getName());
      // If the DN cannot be hashed, the indexer throws before execute runs, so no row is written.
      // That case is reported with suffix ":1".
      insertStmt_.setString(2, SubjectDNIndexer.getInstance().getSubjectIndex(
          subjectDN));
      insertStmt_.setString(3, certIdString_);
      insertStmt_.execute();
    }
    catch(CertStoreException exc)
    {
      throw new DBStoreException(
          "Could not hash SubjectDN (unsupported encoding).", exc,
          new StringBuilder(getClass().getName()).append(":1").toString());
    }
    catch(SQLException exc)
    {
      // Insert failures use suffix ":2", so callers can tell them apart from hashing failures.
      throw new DBStoreException(new StringBuilder(
          "Error adding certificate to ").append(getTableName()).append(
          " table.").toString(), exc, new StringBuilder(getClass()
          .getName()).append(":2").toString());
    }
  }
  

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
    sb.append(" ), CONSTRAINT pk_");
    sb.append(tableNameAlias_);
    // The key covers the index key and cert_id, so many certificates can share one subject.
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
    // Deleting by cert_id removes only this certificate's subject row.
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
    sb.append(" VALUES (? , ?, ?)");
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
    // The lookup matches the index key, not the readable DN, so callers must pass a key built by
    // the same indexer.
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
