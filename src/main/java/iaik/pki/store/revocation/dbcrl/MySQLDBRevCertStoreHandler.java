package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetCRLInIntervalViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetCRLLifeCycleViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetMostCurrentCRLViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetUniqueURLsViewMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertTableMySQL;
import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCrlTableMySQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of DBRevCertStore for MySQL Revocation certificates and CRLs.
 */

class MySQLDBRevCertStoreHandler extends DefaultDBRevCertStoreHandler
{
  /**
   * 
   * Creates a new MySQLStoreHandler.
   */
  public MySQLDBRevCertStoreHandler()
  {
    super();
  
  }

  /**
   * Returns the tables to use with the current database in their final form.
   * 
   * @param tables the tables needs to contain <code>DBTable</code>s
   * @param tid th transaction id
   * @return the prepared tables
   * @throws DBStoreException if any error occurs
   */ 
  protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException
  {
    log_.debug(tid, "Initializing SQLiteHandler.", null);
    
    // Same type code mapping as the other handlers: codes 7 to 12 become the MySQL tables and
    // views under fixed keys. Other classes or codes throw, and a repeated code keeps one entry.
    Map finalTables = new HashMap(tables.size());
    Collection dbTables = tables.values();
    for (Iterator it = dbTables.iterator(); it.hasNext();)
    {
      DBTable dbTable = (DBTable) it.next();
     
      //check out the table dbTable
      if(dbTable instanceof DBDummyTable)
      {
        int tableType = ((DBDummyTable) dbTable).getTableType();
        
        //instructed to use cert store values
        switch(tableType)
        {
          case 7:
            finalTables.put("revcert_revcerts", new DBRevCertTableMySQL());  
          break;
          
          case 8:
            finalTables.put("revcert_crldown", new DBRevCrlTableMySQL());
          break;
          
          case 9:
            finalTables.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewMySQL());
          break;
          
          case 10:
            finalTables.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewMySQL());
          break;
          
          case 11:
            finalTables.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewMySQL());
          break;
          
          case 12:
            finalTables.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewMySQL());
          break;
          
          default:
           throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":1");
            
        }
      }
      else
      {
        if(dbTable instanceof DBTableSQLite)
        {
          finalTables.put(dbTable.getTableName(), (DBTableSQLite)dbTable);
        }
        else
        {
          throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTableSQLite.", null, getClass().getName() + ":2");
        }
      }
    }
    // Read-only, so the table set is fixed once built.
    return(Collections.unmodifiableMap(finalTables));
  }

 

  
  /**
   * Gets a list of the tables in the database.
   * 
   * @param tid the TransactionId
   * @return a list of all tables in the database.
   * @throws SQLException if any error occurs
   */
  protected List getTablesInDB(TransactionId tid) throws SQLException
  {
    // Table creation is inherited, since this class does not override createTables. SHOW TABLES
    // LIKE yields a single column holding the table name, hence getString(1).
    PreparedStatement syncStmt = dbConnection_.prepareStatement(getTablesString_);
    ResultSet showTables = syncStmt.executeQuery();
    
    // Names are taken as the server reports them, with no case conversion.
    LinkedList returnList = new LinkedList();
    while(showTables.next())
    {
      returnList.add(showTables.getString(1));
    }
    return returnList;
  }
  
  /**
   * String to obtain a list of tables which names match <code>TABLE_NAME_PATTERN</code> 
   */
  final static String getTablesString_ = "SHOW TABLES LIKE '" + TABLE_NAME_PATTERN + "'"; 
}
