package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DefaultDBStoreHandler;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles the access to the database.
 */
class DefaultDBRevCertStoreHandler
	extends DefaultDBStoreHandler {

	  /** SQL name pattern matching all revocation tables and views. */
	  public static String TABLE_NAME_PATTERN = "revcert_%";
  
    /**
     * Initialize database connection.
     *
     * @param tid Transaction id.
     * @throws DBStoreException thrown if the connection to the db could not be established or if the db tables
     *                          could not be created.
     */
    public synchronized void initDatabase(TransactionId tid)
    throws DBStoreException {
        // Does nothing when already connected, so tables are checked only on a fresh connection.
        // Synchronized: a reader and the CRL download task may initialize at the same time, and
        // the connection is set before the tables' statements are prepared.
        if (!isConnected()) {
            log_.debug(tid, "Initializing DB at " + jdbcUrl_ + ".", null);
            dbConnection_ = getDBConnection(tid);
            if (isConnected()) {
                log_.debug(tid, "Connected.", null);
                connectTables(tid);
                try {
                    List tableNamesInDBBefore = null;
					// tablesCreated_ is read here but not set in this method.
					if (!tablesCreated_) {
                        // get the tables which already exist in
                        // the database
                        tableNamesInDBBefore = getTablesInDB(tid);
                        try {
                            // Create the database tables/views for the first time
                            createTables(tableNamesInDBBefore, tid);
                        }
                        catch (DBStoreException dbex) {
                            // database must have changed since the last connection to it was made
                            // try again
                            log_.info(tid, "Error creating database tables: " + dbex.getMessage() + " Trying again ...", null);
                            // The fallback creates every configured table without checking the
                            // database first. A failure here is not caught and propagates.
                            createTables(tid);
                        }
					}
                    // modify/init the created tables
                    initTables(tid);
                }
                catch (SQLException sqlex) {
                    // SQLExceptions from getTablesInDB or initTables drop the connection and are
                    // wrapped with code ":3".
                    dbConnection_ = null;
                    throw new DBStoreException("Database init exception", sqlex, getClass().getName()
                                                                                 + ":3");
                }
            }
        }
    }
	

	
    /**
     * Internal method to create the database tables and views.
     *
     * @param tid the transaction id.
     * @throws DBStoreException thrown if the tables could not be created
     */
    protected void createTables(TransactionId tid)
    throws DBStoreException {
        log_.debug(tid, "Creating database tables.", null);

        getDBConnection(tid);
        // Without a connection this logs and returns without throwing, so callers see no error.
        if (dbConnection_ == null) {
            log_.error(tid, "Cannot establish database connection to: " + jdbcUrl_, null);
            return;
        }
        
		// first CRL table/view
        if (tables_.get("revcert_crldown") != null) {
            DBTable crlTable = (DBTable) tables_.get("revcert_crldown");
            crlTable.createTable();
        }
  		// then revoked certificates
        if (tables_.get("revcert_revcerts") != null) {
            DBTable certTable = (DBTable) tables_.get("revcert_revcerts");
            certTable.createTable();
        }
        
        // views for lightweight 'transactions'  
        if (tables_.get("revcert_crlintervalview") != null) {
            DBTable crlTable = (DBTable) tables_.get("revcert_crlintervalview");
            crlTable.createTable();
        }
        
        if (tables_.get("revcert_crllifecycleview") != null) {
            DBTable crlTable = (DBTable) tables_.get("revcert_crllifecycleview");
            crlTable.createTable();
        }
        
        if (tables_.get("revcert_crluniqueurlview") != null) {
            DBTable crlTable = (DBTable) tables_.get("revcert_crluniqueurlview");
            crlTable.createTable();
        }   
        if (tables_.get("revcert_mostrecentview") != null) {
            DBTable crlTable = (DBTable) tables_.get("revcert_mostrecentview");
            crlTable.createTable();
        }          
    }

	 /**
	 * Update the internal map with all tables which should be created. Special tables are prepared and
	 * replaced from the {@link DBDummyTable} type to the revocation tables and views.
	 * 
	 * @param tables All tables which should be updated.
	 * @param transId
	 *          {@link TransactionId} used for logging
	 * @return The updated {@link Map} of final tables.
	 * @throws DBStoreException
	 */
	protected Map getFinalTables(Map tables, TransactionId transId)
	throws DBStoreException {
		// prepare final table set
		Map finalTables = new HashMap(tables.size());

		// iterate through table list and add each to map
		Collection dbTables = tables.values();
		Iterator it = dbTables.iterator();
		while (it.hasNext()) {
			DBTable dbTable = null;
			try {
				// One non-DBTable value aborts the whole build with code ":1".
				dbTable = (DBTable)it.next();
			}
			catch (ClassCastException ccex) {
				throw new DBStoreException("All tables in \"tables\" map must be of type DBTable.",
										   null,
										   getClass().getName()+":1");
			}
			// get full real table type object if dummy is used
			if (dbTable instanceof DBDummyTable) {
				// get table type
				int tableType = ((DBDummyTable)dbTable).getTableType();
				// Type codes map to real classes: 8 to the CRL table, 7 to revoked certificates,
				// and 9 to 12 to the four views. Any other code fails with ":2".
				switch (tableType) {
                    case 8:
                        // create real {@link DBRevCrlTable}
                        finalTables.put("revcert_crldown", new DBRevCrlTable());
                        break;
                    case 7:
                        // create real {@link DBRevCertificateTable}
                        finalTables.put("revcert_revcerts", new DBRevCertificateTable());
                        break;
                    case 9:
                        // create crl interval view
                        finalTables.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalView());
                        break; 
                    case 10:
                        finalTables.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleView());
                        break;                       
                    case 11:
                        final DBRevCertGetUniqueURLsView uv = new DBRevCertGetUniqueURLsView();
                        finalTables.put("revcert_crluniqueurlview", uv);
                        break;    
                    case 12:
                        final DBRevCertGetMostCurrentCRLView uv2 = new DBRevCertGetMostCurrentCRLView();
                        finalTables.put("revcert_mostrecentview", uv2);
                        break;                                            
                        
					default:
						// No internal table found with this name. Throw DBStoreException.
						throw new DBStoreException("Could not handle db table. Unknown table name: "+dbTable.getTableName()+".",
												   null,
												   getClass().getName()+":2");
				}
			}
			else {
				// just add table
				finalTables.put(dbTable.getTableName(), dbTable);
			}
		}
		// return unmodifiable view of final tables
		return Collections.unmodifiableMap(finalTables);
	}

	 /**
	 * Create all database tables, which are not already stored in the database.
	 * 
	 * @param existingTables
	 * @param tid
	 * @throws DBStoreException
	 */
	protected void createTables(List existingTables, TransactionId tid)
	throws DBStoreException {
		log_.debug(tid, "Creating database tables.", null);
		getDBConnection(tid);
		if (dbConnection_ == null) {
			log_.error(tid, "Cannot establish database connection to: "+jdbcUrl_, null);
			return;
		}
        
       // rev cert tables
		if (!existingTables.contains("revcert_crldown") ) {
            DBTable table = (DBTable) tables_.get("revcert_crldown");
            table.createTable();
        }
    
    
		if (!existingTables.contains("revcert_revcerts")) {
            DBTable table = (DBTable) tables_.get("revcert_revcerts");
            table.createTable();
        }
        
        // simple views for lightweight 'transactions'    
		if (!existingTables.contains("revcert_crlintervalview")) {
            DBTable table = (DBTable) tables_.get("revcert_crlintervalview");
            table.createTable();
        }
        if (!existingTables.contains("revcert_crllifecycleview")) {
            DBTable table = (DBTable) tables_.get("revcert_crllifecycleview");
            table.createTable();
        }   
                
         if (!existingTables.contains("revcert_crluniqueurlview")) {
            DBTable table = (DBTable) tables_.get("revcert_crluniqueurlview");
            table.createTable();
        }       
        if (!existingTables.contains("revcert_mostrecentview")) {
            DBTable table = (DBTable) tables_.get("revcert_mostrecentview");
            table.createTable();
        } 
	}
	 
	 
	 /**
	  * Intentionally empty for revocation tables; nothing is synchronized.
	  */
	 protected synchronized void synchronizeTables(List tablesInDBBefore, TransactionId tid)
	 throws DBStoreException {
	 }
	 
	 protected void deleteDBTable(String tableName, TransactionId tid)
		throws SQLException {
			
		// delete table
		if (tableName != null) {			
			// Only names with the revcert_ prefix are dropped. Null and other names are ignored
			// without an error.
			if (tableName.startsWith("revcert_")) {
				PreparedStatement delStmt = dbConnection_.prepareStatement("DROP TABLE "+tableName);
				delStmt.execute();
			}
		}
			
	 }
 }
