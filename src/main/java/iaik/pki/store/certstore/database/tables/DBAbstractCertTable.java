package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreTable;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * This class provides some basic functionality for tables, which contain
 * certificates. All SQL statements are pre-compiled.
 */
public abstract class DBAbstractCertTable extends DBAbstractTable
    implements DBStoreTable {
  
  /**
   * The superclass constructor calls the subclass getString methods from inside this call, before
   * any fields declared in the subclass are initialized.
   */
  public DBAbstractCertTable(String tableName,
      String tableNameAlias, String[] columnNames) {
    super(tableName, tableNameAlias, columnNames);
  }

  /**
   * Remove all rows of columns named `table`_id from the table identified by
   * the hex string certIdString. Row is removed from database and further
   * on not accessible by a <code>getCertificates()</code> call.
   * 
   * @param  certId
   *           The hex string identifying the rows in `tables` to remove.
   * @param tid
   *           This TransactionId is used if a log message has to be
   *           generated.
   * @return the number of removed rows
   * @exception  <code>DBStoreException</code>
   *  if removing the certificate was not possible
   */
  public synchronized int removeCertificate(String certId, TransactionId tid)
      throws DBStoreException {
    // Synchronized because deleteStmt_ is one shared prepared statement; concurrent calls would
    // otherwise overwrite each other's parameter.
    try {
      deleteStmt_.setString(1, certId);
      // An id with no rows yields 0 rather than an error.
      return deleteStmt_.executeUpdate();
    } catch (SQLException exc) {
      throw new DBStoreException(
          "Error removing certificate (id = " + certId +
              ") from " + tableName_ + " table.",
              exc, getClass().getName() + ":4");
    }
  }


  /**
   * Returns all <code>X509Certificates</code> from the database, that are
   * valid according to <code>dbSelector</code>.
   * 
   * @param dbSelector
   *           Only return <code>X509Certificates</code> where the
   *           given <code>DBCertSelector.matches()</code> returns
   *           <code>true</code>
   * @param tid
   *          This <code>TransactionId</code> is used if a log message has to be
   *          generated.
   * @return All <code>X509Certificate</code>s that are valid according
   *          to <code>dbSelector</code>.
   *          If none of the certificates stored in the database is valid
   *          according to <code>dbSelector</code>,
   *          this method returns an empty array.
   * @throws DBStoreException
   *           If errors occured in the underlying database.
   */
  
  public synchronized X509Certificate[] getCertificates(
      DBCertSelector dbSelector, TransactionId tid) throws DBStoreException {
    try {
      // The index narrows the rows in SQL; each decoded row is still checked with matches() below
      // before it is returned.
      selectStmt_.setString(1, dbSelector.getIndex());
      ResultSet rs = selectStmt_.executeQuery();
      
      // A set drops certificates equal to one already collected, so the result has no duplicates
      // and no fixed order.
      Set results = new HashSet();
      
      X509Certificate cert = null;
      while (rs.next()) {
        // Column 1 is the first column of the subclass select string and must hold the encoded
        // certificate.
        cert = new X509Certificate(rs.getBytes(1));
        
        try {
          if (dbSelector.matches(cert, tid)) {
            results.add(cert);
          }  
        } catch (CertStoreException exc) {
          // A single failing match aborts the whole lookup instead of skipping that row.
          throw new DBStoreException("Could not check if certificate matches selector.",
                  exc, this.getClass().getName() + ":5");
        }
      }
      
      rs.close();
      
      // When no rows match, this is an empty array, never null.
      X509Certificate[] ret =  new X509Certificate[results.size()];
      return (X509Certificate[]) results.toArray(ret);
      
    } catch (CertificateException exc) {
      throw new DBStoreException("Result returned from database is not a certificate", exc,
          this.getClass().getName() + ":6");
    } catch (SQLException exc) {
          throw new DBStoreException("Could not prepare/execute statement", exc,
              this.getClass().getName() + ":7");
    }
  }

  
  /**
  * Get the create table string. This has to contain valid SQL-syntax for
  * creating the table.<br>
  * NOTE: subclasses SHOULD lazily create the create table string to avoid
  * waste of memory.
  */
  protected abstract String getStringCreateTable();

  /**
  * Get the insert string from templates. This string contains a valid
  * SQL statement for inserting a key/value-pair into the table.<br>
  * NOTE: subclasses SHOULD lazily create the insert string to avoid
  * waste of memory.
  */
  protected abstract String getStringInsert();

  /**
  * Get the select string from templates. If this table does not contain
  * user data, (e.g. database specific, just add some technical values
  * for statistics), the statement SHOULD only be of the form
  * <pre>
  *   SELECT X FROM Y
  * </pre>
  * If the table does contain user data, several values may be available
  * for generating a valid select statement. If these values aren't enough
  * to get a valid select statement, subclasses MUST ORDER THE ARRAY OF
  * COLUMNNAMES in a way so the first column in this array contains the
  * key-value for getting the necessary information. For example: if a
  * a select via the serial number must be possible, the array MUST look
  * like this:
  * <pre>
  *   columns[0] = "serialNumber";
  *   columns[1] = "subjectDN";
  *   columns[2] = "otherColumnName";
  * </pre>
  * NOTE: subclasses SHOULD lazily create the select string to avoid
  * waste of memory.
  */
  protected abstract String getStringSelect();

  /**
  * Get the delete string from arrays. If this table does not contain
  * user data, (e.g. database specific, just add some technical values
  * for statistics), the statement SHOULD NOT delete rows but just
  * log an error (if permitted). Otherwise this message SHOULD contain
  * valid SQL syntax for removing a certificate from this table.<br>
  * NOTE: subclasses SHOULD lazily create the delete string to avoid
  * waste of memory.
  */
  protected abstract String getStringDelete();
}
