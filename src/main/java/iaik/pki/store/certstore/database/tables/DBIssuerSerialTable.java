package iaik.pki.store.certstore.database.tables;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.sql.SQLException;

/**
 * DBIssuerSerialTable an SQL table containing a list of index keys generated from
 * certificate issuer and serial number.
 */
public class DBIssuerSerialTable extends DBAbstractCertTable
{

  /**
   * Creates a new DBIssuerSerialTable object.
   */
  public DBIssuerSerialTable()
  {
    // Column order is issuer name, serial, index key, certificate id. Parameter positions 1 to 4
    // and the builder indexes all follow it.
    super("pkim_issuerserial", "pis", new String[] {"issuer", "serial_number",
        "issuer_serial_id", "cert_id"});
  }


  /**
   * Stores certificate data to this table.
   * @param cert_ The certificate.
   * @param certIdString_ Cert identification string.
   * @param tid_ Transaction id.
   * @throws DBStoreException if the index could not be created or the row not inserted.
   */
  public synchronized void storeCertificate(final X509Certificate cert_,
      final String certIdString_, final TransactionId tid_)
      throws DBStoreException
  {
    BigInteger serialNumber = cert_.getSerialNumber();
    // The cast relies on the issuer DN being a Name. getName() supplies the text stored in the
    // first column.
    Name issuerDN = (Name) cert_.getIssuerDN();
    log_.debug(tid_, new StringBuilder("inserting certificate into ").append(
        getTableName()).append(" table: ").append(issuerDN).append(", ")
        .append(serialNumber).append(".").toString(), null);
    try
    {
      insertStmt_.setString(1, issuerDN.getName());
      insertStmt_.setLong(2, serialNumber.longValue());
      // The index key is computed inside the try. An indexer failure is reported with suffix ":3",
      // apart from SQL failures with ":2", and no row is written since execute comes later.
      String issuerHash = IssuerSerialIndexer.getInstance()
          .getIssuerSerialIndex(issuerDN, serialNumber);
      insertStmt_.setString(3, issuerHash);
      insertStmt_.setString(4, certIdString_);
      insertStmt_.execute();
    }
    catch(SQLException exc)
    {
      // The suffix appended to the class name tells callers which step failed.
      throw new DBStoreException(new StringBuilder(
          "Error adding certificate to ").append(getTableName())
          .append(" table.").toString(), exc, new StringBuilder(getClass()
          .getName()).append(":2").toString());
    }
    catch(CertStoreException exc)
    {
      throw new DBStoreException("Error creating index.", exc,
          new StringBuilder(getClass().getName()).append(":3").toString());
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
    sb.append(" BIGINT NOT NULL, ");
    sb.append(columnNames_[2]);
    sb.append(" CHAR(40) NOT NULL, ");
    sb.append(columnNames_[3]);
    sb.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
    sb.append(columnNames_[3]);
    sb.append(") REFERENCES ");
    sb.append("pkim_certs");
    sb.append(" ( ");
    sb.append("cert_id");
    // The key covers only the index key and cert_id. Issuer and serial are stored alongside, but
    // the select below matches on the index key alone.
    sb.append(" ), CONSTRAINT pk_");
    sb.append(tableNameAlias_);
    sb.append(" PRIMARY KEY ( ");
    sb.append(columnNames_[2]);
    sb.append(" , ");
    sb.append(columnNames_[3]);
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
    // Deleting by cert_id removes the certificate's single row here.
    StringBuffer sb = new StringBuffer("DELETE FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    sb.append(columnNames_[3]);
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
    sb.append(" VALUES (?, ?, ?, ?)");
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
    // Returns the cert column of pkim_certs for every certificate whose index key matches.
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
    sb.append(columnNames_[3]);
    sb.append(" = ");
    sb.append("pc");
    sb.append(".");
    sb.append("cert_id");
    sb.append(" WHERE ");
    sb.append(tableNameAlias_);
    sb.append(".");
    sb.append(columnNames_[2]);
    sb.append(" = ?");
    return sb.toString();
  }
}
