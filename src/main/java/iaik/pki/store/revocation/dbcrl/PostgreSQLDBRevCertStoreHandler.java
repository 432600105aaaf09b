package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetCRLInIntervalViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetCRLLifeCycleViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetMostCurrentCRLViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertGetUniqueURLsViewPostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCertTablePostgreSQL;
import iaik.pki.store.revocation.dbcrl.tables.postgresql.DBRevCrlTablePostgreSQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of DBRevCertStore for PostgreSQL Revocation certificates and CRLs.
 */

class PostgreSQLDBRevCertStoreHandler extends DefaultDBRevCertStoreHandler
{
  /** This is the select query synced to PostgreSQL*/
  static final String getTablesString_ = "select tablename from pg_tables where tablename like '" + TABLE_NAME_PATTERN + "'";
  
  /*
   * Query prefix to check whether a table with the given name exists.
   * The table name and the closing quote have to be appended.
   */
  static final String SELECT_TABLE_BASE_QUERY = "SELECT table_name FROM information_schema.tables " +
                                                "WHERE table_name = '";


  /**
   * 
   * Creates a new PostgreSQLHandler.
   */
  public PostgreSQLDBRevCertStoreHandler()
  {
    super();  
  }

  /**
   * Returns the tables to use with the current database in their final form.
   * 
   * 
   * @param tables the tables needs to contain <code>DBTable</code>s
   * @param tid th transaction id
   * @return the prepared tables
   * @throws DBStoreException if any error occurs
   */ 
  protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException
  {
    // Maps type codes 7 to 12 to the PostgreSQL tables and views under fixed keys and keeps other
    // DBTableSQLite entries by name. Any other class or code throws.
    log_.debug(tid, "Initializing SQLiteHandler.", null);
    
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
            finalTables.put("revcert_revcerts", new DBRevCertTablePostgreSQL());
          break;
          
          case 8:
            finalTables.put("revcert_crldown", new DBRevCrlTablePostgreSQL());
          break;
          
          case 9:
            finalTables.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewPostgreSQL());
          break;
          
          case 10:
            finalTables.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewPostgreSQL());
          break;
          
          case 11:
            finalTables.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewPostgreSQL());
          break;
          
          case 12:
            finalTables.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewPostgreSQL());
          break;
          
          default:
            throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":1");
        }
      }
      else
      {
        if(dbTable instanceof DBTableSQLite)
        {
          finalTables.put(dbTable.getTableName(), dbTable);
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
   * Creates the tables for Certstore and Revcert store.
   * 
   * Existing tables are detected by querying information_schema.tables.
   * 
   * @param tid the TransactionId
   * @throws DBStoreException if any error occurs in the creation of tables
   */
  protected void createTables(final TransactionId tid) throws DBStoreException
  {
    log_.debug(tid, "Creating database tables.", null);

    // If no connection results, the method only logs and returns, so no tables exist afterwards.
    getDBConnection(tid);
    if (dbConnection_ == null) {
      log_.error(tid, "Cannot establish database connection to: "+ jdbcUrl_, null);
      return;
    }

    try {
      //create crl table
      DBTable crlTable = (DBTable) tables_.get("revcert_crldown");
      
      Statement stmt = dbConnection_.createStatement();
      
      // The name is compared as stored, and PostgreSQL stores unquoted names in lower case, so the
      // lower-case names match. information_schema.tables also lists views, so an existing view is
      // not created again.
      ResultSet rs = stmt.executeQuery(SELECT_TABLE_BASE_QUERY + crlTable.getTableName() + "'");
      if(rs.next() == false)
      {
        crlTable.createTable();
      }
      
      //create cert table
      DBTable certTable = (DBTable) tables_.get("revcert_revcerts");
      
      // The cert table is created right after the crl table and before the loop, so both exist
      // before the remaining entries are created.
      stmt = dbConnection_.createStatement();
      
      rs = stmt.executeQuery(SELECT_TABLE_BASE_QUERY + certTable.getTableName() + "'");
      if(rs.next() == false)
      {
        certTable.createTable();
      }
      
      //create  all remaining tables
      Iterator i = tables_.values().iterator();
      
      
      while (i.hasNext())
      {
        DBTable table = (DBTable) i.next();
        //test whether or not we have already handled this table
        if(!table.getTableName().equals("revcert_revcerts") && !table.getTableName().equals("revcert_crldown"))
        {
          // Each executeQuery on this statement closes the previous result set, which is safe
          // because rs is read before the next query.
          rs = stmt.executeQuery(SELECT_TABLE_BASE_QUERY + table.getTableName() + "'");
          if(rs.next() == false)
          {
            table.createTable();
          }
        }
      }
    } catch (SQLException e)
    {
      // Any SQL error during the checks or the creation is wrapped with code ":3".
      throw new DBStoreException("Error creating data base table.", e, getClass().getName() + ":3");
    }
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
    PreparedStatement syncStmt = dbConnection_.prepareStatement(getTablesString_);
    ResultSet showTables = syncStmt.executeQuery();
    
    LinkedList returnList = new LinkedList();
    while(showTables.next())
    {
      // pg_tables holds base tables only, not views, and the single selected column is the name as
      // stored.
      returnList.add(showTables.getString(1));
    }
    return returnList;
  }
}
