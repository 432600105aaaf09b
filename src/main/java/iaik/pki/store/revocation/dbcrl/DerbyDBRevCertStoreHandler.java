package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetCRLInIntervalViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetCRLLifeCycleViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetMostCurrentCRLViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetUniqueURLsViewDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCrlTableDerby;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Implementation of DBRevCertStore for Derby Revocation certificates and CRLs.
 */
class DerbyDBRevCertStoreHandler extends DefaultDBRevCertStoreHandler {
  /*
   * Query prefix to look up a table or view by name in the Derby system catalog.
   * The table name and the closing "')" have to be appended.
   */
  protected static final String SELECT_TABLE_BASE_QUERY = "select t.tablename from sys.systables t where t.tablename = upper('";
  /**
   * Upper-cased to match Derby's catalog names, with "%" matching any rest of the name.
   */
  protected static final String DERBY_TABLE_NAME_PATTERN = "pkim_".toUpperCase() + "%";

  /**
   * Creates a new DerbyDBRevCertStoreHandler.
   */
  public DerbyDBRevCertStoreHandler() {
    super();
  }

  /**
   * Returns the tables to use with the current database in their final form.
   * 
   * @param tables
   *          the tables. should only contain <code>DBTable</code>s
   * @param tid
   *          the transaction id
   * @return the tables which should be used in a final form
   * @throws DBStoreException
   *           if any error occurs extracting the raw tables
   */
  protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException {
    log_.debug(tid, "Initializing SQLiteHandler.", null);

    Map finalTables = new HashMap(tables.size());
    Collection dbTables = tables.values();
    for (Iterator it = dbTables.iterator(); it.hasNext();) {
      DBTable dbTable = (DBTable) it.next();
      // check out the table dbTable
      if (dbTable instanceof DBDummyTable) {
        // Type codes 7 to 12 each map to one fixed key, so two dummies with the same code leave
        // only one entry.
        int tableType = ((DBDummyTable) dbTable).getTableType();
        // instructed to use cert store values
        switch (tableType) {
        case 7:
          finalTables.put("revcert_revcerts", new DBRevCertTableDerby());
          break;
        case 8:
          finalTables.put("revcert_crldown", new DBRevCrlTableDerby());
          break;
        case 9:
          finalTables.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewDerby());
          break;
        case 10:
          finalTables.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewDerby());
          break;
        case 11:
          finalTables.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewDerby());
          break;
        case 12:
          finalTables.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewDerby());
          break;
        default:
          throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":1");

        }
      } else {
        if (dbTable instanceof DBTableSQLite) {
          finalTables.put(dbTable.getTableName(), dbTable);
        } else {
          throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTableSQLite.", null, getClass().getName() + ":2");
        }
      }
    }
    // The result is read-only, so tables cannot be added or replaced after initialization.
    return (Collections.unmodifiableMap(finalTables));
  }

  /**
   * Checks the connection to the DB. Creates the tables (if necessary).
   * 
   * @param tid the TransactionId
   * @throws DBStoreException if any error occurs
   */
  protected void createTables(final TransactionId tid) throws DBStoreException {
    log_.debug(tid, "Creating database tables.", null);

    // If this leaves no connection, nothing is created and the failure is only logged, not thrown.
    getDBConnection(tid);
    if (dbConnection_ == null) {
      log_.error(tid, "Cannot establish database connection to: " + jdbcUrl_, null);
      return;
    }

    try {
      // These two are fetched by fixed keys, so tables_ must hold entries under the keys
      // getFinalTables uses.
      DBTable crlTable = (DBTable) tables_.get("revcert_crldown");
      DBTable certTable = (DBTable) tables_.get("revcert_revcerts");

      Statement stmt = dbConnection_.createStatement();

      DatabaseMetaData dmd = dbConnection_.getMetaData();
      // Derby stores unquoted names in upper case, so the metadata lookup must use the upper-cased
      // name. The crl and cert tables are checked before the loop below, so they exist before the
      // remaining entries are created.
      ResultSet rs = dmd.getTables(null, null, "revcert_crldown".toUpperCase(), new String[] { "TABLE" });
      if (rs.next() == false) {
        crlTable.createTable();
      }

      rs = dmd.getTables(null, null, "revcert_revcerts".toUpperCase(), new String[] { "TABLE" });
      if (rs.next() == false) {
        certTable.createTable();
      }

      Iterator i = tables_.values().iterator();

      while (i.hasNext()) {
        DBTable table = (DBTable) i.next();
        // Skips the two tables already handled above.
        if (!table.getTableName().equals("revcert_crldown") && !table.getTableName().equals("revcert_revcerts")) {
          // upper() in the query does the case folding here, so the lower-case name can be
          // appended as is.
          rs = stmt.executeQuery(SELECT_TABLE_BASE_QUERY + table.getTableName() + "')");
          if (rs.next() == false) {
            table.createTable();
          }
        }
      }
    } catch (SQLException e) {
      throw new DBStoreException("Error creating data base table.", e, getClass().getName() + ":3");
    }

  }

  /**
   * Fetches all tables in the database.
   * 
   * @param tid the TransactionId
   * @return a List of Strings representing the tables in the database
   * @throws SQLException if any SQL error occurs
   */
  protected List getTablesInDB(TransactionId tid) throws SQLException {
    DatabaseMetaData dmd = dbConnection_.getMetaData();
    // Column 3 of DatabaseMetaData.getTables is TABLE_NAME. Names are lower-cased so they compare
    // equal to the lower-case names used as keys.
    ResultSet showTables = dmd.getTables(null, null, DERBY_TABLE_NAME_PATTERN, TABLE_TYPES);

    ArrayList returnList = new ArrayList();
    while (showTables.next()) {
      returnList.add(showTables.getString(3).toLowerCase());
    }
    return returnList;
  }
}
